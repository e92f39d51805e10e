/*
 * Adds a resident to a unit. onCreate reads the session token, user type and company name plus the
 * unit arguments, and onCreateView builds the form and then asks the server for account settings
 * to decide whether the approval rules panel is shown. The relationship spinner hides entries
 * according to unit status, owner relation and whether a master tenant exists. Send validates the
 * form and starts a background request with the name and relationship; on success a dialog either
 * offers to share the returned activation link or, when approval is required, only acknowledges,
 * and both paths open the unit residents list. The two tasks share the params, response and
 * success fields, and the approval flag fetched first decides which dialog variant appears later.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddResidentFragment extends Fragment {

  private ImageButton backButton;
  private EditText nameField;
  private EditText emailField;
  private Spinner relationshipSpinner;
  private Button sendButton;
  private LinearLayout residentLayout;
  private TextView hostNameView;
  private LinearLayout approvalRulesLayout;

  /**
   * Six entries in a fixed order: blank, family, friend, maid, master tenant, tenant. The send
   * handler maps positions 1 to 5 onto server codes by this order and the dropdown filter hides
   * rows by these positions, so a reorder here must be mirrored in both.
   */
  private String[] relationshipOptions = null;
  private String role;
  private String companyName;
  private String unitId;
  private String unitStatus;
  private String masterTenantExist;
  private String ownerRelation;
  private String residentName;
  private String residentEmail;
  private String ownerRelationship;
  /**
   * Filled from the account setting response. "Y" in any case shows the approval panel and
   * switches the success dialog to its OK-only form; null or any other value is treated as not
   * required.
   */
  private String approvalRequired;
  /**
   * Set by AddResidentTask from the response data and appended to the share message.
   */
  String activationLink;

  /**
   * Each task compares its action to these fields with ==, which matches because these same String
   * instances are passed to the task constructors.
   */
  private String addResidentAction = "addMyUnitResident";
  private String accountSettingAction = "getAccountSetting";
  private String userType = "";
  private String tokenValue = "";
  private AlertDialog dialog;

  /**
   * Written by whichever task runs doInBackground; AddResidentTask.onPostExecute reads success and
   * response after its own request. Both tasks also add their keys to the same params object.
   */
  HashMap<String, Object> response;
  MultipartParams params = new MultipartParams();
  Boolean success;
  String error;
  JSONArray data;
  private SessionManager session;

  /**
   * Pops back to the first back stack entry inclusively, emptying the whole stack; with no entries
   * it does nothing.
   */
  private void popBackStack() {
    FragmentManager manager = getActivity().getSupportFragmentManager();
    if (manager.getBackStackEntryCount() > 0) {
      FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
      manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  /**
   * Builds the confirmation dialog shown after a successful add. Both messages come from string
   * resources with the [resident_name] placeholder replaced by the entered name.
   */
  private void showAddedDialog() {

    View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_resident, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(inflatedView);
    builder.setCancelable(false);
    Button shareButton = inflatedView.findViewById(R.id.btn_share);
    Button doneButton = inflatedView.findViewById(R.id.btn_done);
    Button okButton = inflatedView.findViewById(R.id.btn_ok);
    TextView messageView = inflatedView.findViewById(R.id.tv_msg);
    ImageView imageView = inflatedView.findViewById(R.id.img_icon);
    LinearLayout rootLayout = inflatedView.findViewById(R.id.layout_root);

    String strMessage = getResources().getString(R.string.txt_new_resident_added).replace("[resident_name]", residentName);
    String strMessage2 = getResources().getString(R.string.txt_new_resident_added2).replace("[resident_name]", residentName);

    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Combines the company name from the session with the activation link returned by the add
        // request.
        String linkMessage = "Hi there! I have added you as a resident for our unit at " + companyName + ". Activate your account by clicking the link below. The Maplewood Living App will allow you to send and accept visitations in the future.  \n" + activationLink;
        shareLink(linkMessage);
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears the back stack, queues a replacement with the residents list under the
        // "AddResidentFragment" tag, then pops again. The OK button below does the same without
        // the second pop.
        popBackStack();

        Fragment fragment = new UnitResidentsFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.addToBackStack("AddResidentFragment");
        ft.commit();

        popBackStack();
        dialog.dismiss();
      }
    });
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popBackStack();

        Fragment fragment = new UnitResidentsFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.addToBackStack("AddResidentFragment");
        ft.commit();

        dialog.dismiss();
      }
    });

    // When approval is required there is no link to share yet, so only OK and the approval message
    // show; otherwise Share and Done show with the plain added message.
    if ("Y".equalsIgnoreCase(approvalRequired)) {
      shareButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.GONE);
      okButton.setVisibility(View.VISIBLE);
      messageView.setText(strMessage2);
    } else {
      shareButton.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.VISIBLE);
      okButton.setVisibility(View.GONE);
      messageView.setText(strMessage);
    }

    // The dialog field is assigned before show, so the button listeners above, which read it only
    // when clicked, can dismiss it. With setCancelable and setCanceledOnTouchOutside both false,
    // only those buttons close it.
    dialog = builder.create();
    // A transparent window background lets the inflated layout's own background define the
    // dialog's shape.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  public void setupListeners() {

    // Returning false lets the touch continue to children; the keyboard is hidden only when the
    // layout itself holds focus.
    residentLayout.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (v.hasFocus()) {
          hideKeyboard(v);
        }
        return false;
      }
    });

    // Hides the keyboard whenever the field loses focus, for example when the user moves to the
    // spinner.
    nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          hideKeyboard(v);
        }
      }
    });

    emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          hideKeyboard(v);
        }
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pops only the top entry, returning to whatever screen opened this one.
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        residentName = nameField.getText().toString();
        residentEmail = emailField.getText().toString();
        int relationshipPosition = relationshipSpinner.getSelectedItemPosition();
        boolean cancel = false;
        View focusView = null;

        // Position 0 is the blank placeholder and counts as missing. Positions 1 to 5 map to
        // FAMILY, FRIEND, MAID, MASTERTENANT and TENANT, following the order of
        // relationshipOptions.
        if (relationshipPosition == 0) {
          focusView = relationshipSpinner;
          cancel = true;
        } else {
          if (relationshipPosition == 1) {
            ownerRelationship = "FAMILY";
          }
          if (relationshipPosition == 2) {
            ownerRelationship = "FRIEND";
          }
          if (relationshipPosition == 3) {
            ownerRelationship = "MAID";
          }
          if (relationshipPosition == 4) {
            ownerRelationship = "MASTERTENANT";
          }
          if (relationshipPosition == 5) {
            ownerRelationship = "TENANT";
          }
        }

        residentName = nameField.getText().toString();
        // The error text is wrapped in a serif font tag. Example: with both the spinner on
        // position 0 and the name empty, focusView ends as nameField, so the name gets focus and
        // no toast appears.
        if (TextUtils.isEmpty(residentName)) {
          String string = getString(R.string.error_field_required);
          Spanned result = Html.fromHtml("<font face='serif'>" + string + "</font>");
          nameField.setError(result);
          focusView = nameField;
          cancel = true;
        }

        // The spinner case uses requestFocusFromTouch and a toast, since the spinner shows no
        // inline error.
        if (cancel) {
          if (focusView == nameField) {
            focusView.requestFocus();
          } else if (focusView == relationshipSpinner) {
            focusView.requestFocusFromTouch();
            CharSequence text = getActivity().getResources().getString(R.string.error_field_required);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(getActivity(), text, duration).show();
          }
        } else {

          // Network availability is checked first, then the device check; either failure dismisses
          // any open progress dialog and shows a message instead of sending.
          boolean isNetworkAvailableFlag = CommonUtilities.isNetworkAvailable(getActivity());
          if (isNetworkAvailableFlag) {
            boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckPassed) {
              new AddResidentTask(addResidentAction, tokenValue, residentName, ownerRelationship).execute();
              // Cleared right after the task starts, without waiting for its result.
              CommonUtilities.isLoggedInFlag = false;
            } else {
              CommonUtilities.dismissProgressDialog();
              String message = getResources().getString(R.string.lost_connection_to_host);
              CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
          } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
          }
        }
      }
    });
  }


  /**
   * Maps the session user type to a role, for example "COMMITTEE" to "ADMIN" and "SECADMIN" to
   * "SECGUARDHS". Any other type leaves role as it was, null on the first call, before the same
   * network and device checks as send.
   */
  public void loadAccountSetting() {
    switch (userType) {

      case "RESIDENT":
      case "RESIDENTOWNER": {
        role = "RESIDENT";
        break;
      }
      case "OWNER":
      case "COMMITTEE":
      case "STAFF": {
        role = "ADMIN";
        break;
      }
      case "SECGUARD":
      case "SECGUARDHS":
      case "SECADMIN": {
        role = "SECGUARDHS";
        break;
      }
    }

    boolean isNetworkAvailableFlag = CommonUtilities.isNetworkAvailable(getActivity());
    if (isNetworkAvailableFlag) {
      boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
      if (isDeviceCheckPassed) {
        new AccountSettingTask(accountSettingAction, tokenValue, role).execute();
        CommonUtilities.isLoggedInFlag = false;
      } else {
        CommonUtilities.dismissProgressDialog();
        String message = getResources().getString(R.string.lost_connection_to_host);
        CommonUtilities.showCommonDialog(getActivity(), message, false);
      }
    } else {
      CommonUtilities.dismissProgressDialog();
      String message = getResources().getString(R.string.no_internet_connection);
      CommonUtilities.showCommonDialog(getActivity(), message, false);
    }
  }

  /**
   * Position 0 is an empty string so the spinner opens on a blank choice that send rejects.
   */
  public void setupRelationshipSpinner() {
    String itemFirst = "";
    String itemFamily = getResources().getString(R.string.txt_family);
    String itemFriend = getResources().getString(R.string.txt_friend);
    String itemMaid = getResources().getString(R.string.txt_maid);
    String itemMasterTenant = getResources().getString(R.string.txt_master_tenant);
    String itemTenant = getResources().getString(R.string.txt_tenant);

    relationshipOptions = new String[]{itemFirst, itemFamily, itemFriend, itemMaid, itemMasterTenant, itemTenant};
    // Only the dropdown rows are filtered; the closed spinner still draws any selected position
    // through the normal view.
    ArrayAdapter<String> relationshipArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, relationshipOptions) {
      // Rows not allowed for the unit status / owner relation are collapsed to an invisible empty view
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View mView = null;
        TextView mTextView = null;

        // Example: for unit status "O" only family, friend and maid stay visible, since the master
        // tenant and tenant rows are hidden.
        if (unitStatus.equalsIgnoreCase("O")) {
          if (position == 0 || position == 4 || position == 5) {
            mTextView = new TextView(getContext());
            mView = mTextView;
            mTextView.setHeight(0);
            mTextView.setVisibility(View.GONE);
          } else {
            mView = super.getDropDownView(position, null, parent);
          }
        }

        // For a rented unit: an OWNER with a master tenant ("Y") sees only tenant, an OWNER
        // without one sees only master tenant, and a MASTERTENANT sees only tenant.
        if (unitStatus.equalsIgnoreCase("R")) {
          if (ownerRelation.equalsIgnoreCase("OWNER")) {
            if (masterTenantExist.equalsIgnoreCase("Y")) {
              if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                mTextView = new TextView(getContext());
                mView = mTextView;
                mTextView.setHeight(0);
                mTextView.setVisibility(View.GONE);
              } else {
                mView = super.getDropDownView(position, null, parent);
              }
            } else {
              if (position == 0 || position == 1 || position == 2 || position == 3 || position == 5) {
                mTextView = new TextView(getContext());
                mView = mTextView;
                mTextView.setHeight(0);
                mTextView.setVisibility(View.GONE);
              } else {
                mView = super.getDropDownView(position, null, parent);
              }
            }

          }

          if (ownerRelation.equalsIgnoreCase("MASTERTENANT")) {
            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
              mTextView = new TextView(getContext());
              mView = mTextView;
              mTextView.setHeight(0);
              mTextView.setVisibility(View.GONE);
            } else {
              mView = super.getDropDownView(position, null, parent);
            }
          }

        }

        // The scrollbar is turned off because the collapsed rows make the list length misleading.
        parent.setVerticalScrollBarEnabled(false);
        return mView;
      }
    };

    relationshipArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    relationshipSpinner.setAdapter(relationshipArrayAdapter);
  }

  /**
   * Fetches account settings for the role chosen in loadAccountSetting and sets approvalRequired,
   * which controls the approval panel here and the dialog variant after a later add.
   */
  private class AccountSettingTask extends AsyncTask<Void, Void, Void> {

    WebServiceClient client = new WebServiceClient();
    private final String action;
    private final String token;
    private final String type;

    AccountSettingTask(String action, String token, String type) {

      this.action = action;
      this.token = token;
      this.type = type;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      String strLoading = getResources().getString(R.string.loading_progress);
      CommonUtilities.showProgressDialog(getActivity(), strLoading);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

      params.putString("sAction", action);
      params.putString("sToken", token);
      params.putString("sType", type);

      response = client.send(params);
      // parseBoolean yields true only for "true" in any case; every other value counts as failure.
      success = Boolean.parseBoolean( response.get("success").toString());
      error   = response.get("error").toString();
      Log.d("RESPONSE", String.valueOf(response));
      if (success) {
        try {
          // Each data entry holds RESIDENT_SETTING as a JSON string that needs a second parse. The
          // loop overwrites approvalRequired, so with two entries the second one's
          // requiredApproval wins.
          if (action == accountSettingAction) {
            data = new JSONArray(response.get("data").toString());
            for (int i = 0; i < data.length(); i++) {
              String strResidentSetting = data.getJSONObject(i).getString("RESIDENT_SETTING");
              JSONObject residentSettingJsonObj = new JSONObject(strResidentSetting);
              approvalRequired = residentSettingJsonObj.getString("requiredApproval");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Log.d("AddResidentFragment", "Fail to catch json data. ");
        }
      } else {
        Log.e("AddResidentFragment", "Couldn't get any data from the url");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      CommonUtilities.dismissProgressDialog();
      // Runs on the main thread after the request, so the panel visibility can be changed here.
      if ("Y".equalsIgnoreCase(approvalRequired)) {
        approvalRulesLayout.setVisibility(View.VISIBLE);
      } else {
        approvalRulesLayout.setVisibility(View.GONE);
      }

    }
  }

  /**
   * Sends the entered name and relationship code to the server and keeps the activation link from
   * the response for sharing.
   */
  private class AddResidentTask extends AsyncTask<Void, Void, Void> {

    WebServiceClient client = new WebServiceClient();
    private final String action;
    private final String token;
    private final String name;
    private final String relationship;

    AddResidentTask(String action, String token, String name, String relationship) {

      this.action = action;
      this.token = token;
      this.name = name;
      this.relationship = relationship;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      String strLoading = getResources().getString(R.string.loading_progress);
      CommonUtilities.showProgressDialog(getActivity(), strLoading);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

      params.putString("sAction", action);
      params.putString("sToken", token);
      params.putString("sName", name);
      params.putString("sOwnerRelationship", relationship);

      response = client.send(params);
      success = Boolean.parseBoolean( response.get("success").toString());
      Log.d("RESPONSE", String.valueOf(response));
      if (success) {
        try {
          // Data here is a single JSON object, not an array as in the settings response.
          if (action == addResidentAction) {
            JSONObject addResidentJsonObj = new JSONObject(response.get("data").toString());
            activationLink = addResidentJsonObj.getString("activationLink");
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Log.d("AddResidentFragment", "Fail to catch json data. ");
        }
      } else {
        Log.e("AddResidentFragment", "Couldn't get any data from the url");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      CommonUtilities.dismissProgressDialog();

      // On failure the server's error text is shown in the common dialog; on success the
      // confirmation dialog is built and shown.
      if (success) {
        showAddedDialog();
      } else {
        String strErrorMessage = String.valueOf(response.get("error").toString());
        CommonUtilities.showCommonDialog(getActivity(), strErrorMessage, false);
      }

    }
  }

  /**
   * Opens the system chooser for a plain-text ACTION_SEND carrying the message as EXTRA_TEXT.
   */
  private void shareLink(String link) {
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.putExtra(Intent.EXTRA_SUBJECT, "Share Link");
    share.putExtra(Intent.EXTRA_TEXT, link);
    startActivity(Intent.createChooser(share, "Share link"));
  }

  /**
   * bindViews must run first because setupListeners and setupRelationshipSpinner use the bound
   * views, and loadAccountSetting starts the settings request once the approval panel exists.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_add_resident, container, false);

    bindViews(rootView);
    setupListeners();
    setupRelationshipSpinner();

    loadAccountSetting();
    return rootView;
  }

  /**
   * checkLogin runs before the user details are read. Each argument falls back to the field's
   * current value, which is null on a fresh instance, so an absent key leaves the field null.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    session = new SessionManager(getActivity().getApplicationContext());
    session.checkLogin();
    HashMap<String, String> user = session.getUserDetails();

    tokenValue   = user.get("token");
    String strUserId  = user.get("userid");
    userType     = user.get("usertype");
    String strCompanyId = user.get("companyid");
    companyName  = user.get("companyname");

    Bundle bundle = this.getArguments();
    // Needs arguments to be set on the fragment, since getString is called on the bundle directly.
    unitId           = bundle.getString("UNIT_ID", unitId);
    unitStatus       = bundle.getString("UNIT_STATUS", unitStatus);
    masterTenantExist = bundle.getString("MASTER_TENANT_EXIST", masterTenantExist);
    ownerRelation    = bundle.getString("OWNER_RELATION", ownerRelation);
    Log.d("AddResidentFragment", "bundle: " + bundle);
  }

  /**
   * Flag 0 hides the keyboard without restrictions, using the given view's window token.
   */
  public void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Looks up the form views in the inflated layout and sets the header text to the add resident
   * title.
   */
  private void bindViews(View rootView) {
    backButton = rootView.findViewById(R.id.img_navigate_back);
    nameField = rootView.findViewById(R.id.edt_name);
    emailField = rootView.findViewById(R.id.edt_email);
    relationshipSpinner = rootView.findViewById(R.id.spin_relationship);
    sendButton = rootView.findViewById(R.id.btn_send);
    residentLayout = rootView.findViewById(R.id.ll_resident);
    hostNameView = rootView.findViewById(R.id.tv_host_name);
    approvalRulesLayout = rootView.findViewById(R.id.ll_approval_rules);

    Button shareButton = rootView.findViewById(R.id.btn_share);

    String strAddResident = getResources().getString(R.string.txt_add_resident);

    hostNameView.setText(strAddResident);
  }
}
