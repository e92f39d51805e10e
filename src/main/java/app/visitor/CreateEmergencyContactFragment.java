/*
 * Lets a signed-in user add an emergency contact by typing a name and mobile number, or by picking
 * a number from the device contacts, then sends both to the web service and shows a follow-up
 * dialog. onCreate reads the session token that the save task later sends, and onCreateView wires
 * up the form, the contact picker and the save button. The picker result comes back through
 * onActivityResult, which fills the two fields via loadContact. After a save, the background task
 * stores the returned contact id and link token in fields. The dialog's share button reads those
 * fields to build a signup link, and its done button clears the back stack and opens the contact
 * list.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEmergencyContactFragment extends Fragment {

    /**
     * Written by the save task on its background thread: success holds the parsed success flag and
     * data the parsed data array.
     */
    boolean success;
    JSONArray data;

    /**
     * Raw result map from the most recent save call.
     */
    HashMap<String, Object> response;

    private SessionManager session;

    private EditText edt_name, edt_mobile;
    private LinearLayout ll_root;
    private ImageButton imgButton_navigateBack;
    private TextView tv_title, tv_ece_create;
    private Button btn_save;
    private AlertDialog dialog;

    /**
     * Filled from the session in onCreate and sent as sToken with each save; it is empty until
     * onCreate runs.
     */
    private String token = "";

    /**
     * Replaced with a fresh instance inside each save task, so parameters from an earlier save
     * never carry over.
     */
    MultipartParams request = new MultipartParams();

    /**
     * Starts true and is only read in this class, so the back button takes the broadcast-and-pop
     * branch.
     */
    private boolean refeshOnClose = true;

    /**
     * Both stay null until a save returns them; the share button embeds them in the signup link.
     */
    private String emergencyId;
    private String linkToken;

    public CreateEmergencyContactFragment() {
        // Make sure the image loader singleton exists.
        ImageLoader.getInstance();
    }

    /**
     * Pops back to the first back-stack entry inclusively, which removes every entry on the stack
     * rather than just the top one; with an empty stack nothing happens.
     */
    private void popBackStack() {
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            int id = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(id, fm.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Queries the URI the picker returned and reads only the first row. Any exception, such as a
     * missing column, is caught and printed, and the fields are left as they were.
     */
    private void loadContact(Intent data) {
        try {
            Uri contactData = data.getData();
            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();

            // The picker lists Phone.CONTENT_URI rows, and those rows carry both the phone number
            // and the display name, so one cursor gives both values.
            int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            String number = c.getString(phoneIndex);
            String name = c.getString(nameIndex);

            edt_name.setText(name);
            edt_mobile.setText(number);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        getActivity().getSupportFragmentManager();

        View rootView = inflater.inflate(R.layout.fragment_emergency_create_new, container, false);

        imgButton_navigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        tv_title = (TextView) rootView.findViewById(R.id.tv_host_name);
        edt_name = (EditText) rootView.findViewById(R.id.edt_nec_name);
        edt_mobile = (EditText) rootView.findViewById(R.id.edt_nec_mobile);
        ll_root = (LinearLayout) rootView.findViewById(R.id.ll_root);
        tv_ece_create = (TextView) rootView.findViewById(R.id.tv_ece_create);
        RelativeLayout cnt_new = (RelativeLayout) rootView.findViewById(R.id.layout_create_new);
        btn_save = (Button) rootView.findViewById(R.id.btn_save);

        tv_title.setText(getResources().getString(R.string.txt_add_emergency_contact));

        // Pops only the top entry, unlike popBackStack() in this class. The refresh branch sends a
        // broadcast before popping so a receiver can reload the contacts. The other branch sets
        // the shared isAdvertisementReady flag back to true after popping.
        imgButton_navigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (refeshOnClose) {
                    Intent intent = new Intent("com.epicamera.vms.i_neighbour.refresh_emergency_contact");
                    getActivity().sendBroadcast(intent);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

        // Returning false leaves the touch unconsumed, so child views still receive it; the
        // keyboard is hidden only when the root itself holds focus.
        ll_root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        tv_ece_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from phone data rows so that loadContact can read a number; 0xFFFF is the
                // request code that onActivityResult checks for.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 0xFFFF);
            }
        });

        // Both fields hide the keyboard when they lose focus, using their own window token.
        edt_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edt_mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                edt_name.setError(null);
                edt_mobile.setError(null);

                // Store values at the time of the save attempt.
                final String name = edt_name.getText().toString();
                final String mobile = edt_mobile.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check that name and mobile number are filled in.
                if (TextUtils.isEmpty(name)) {
                    // Html.fromHtml wraps the required-field message in a serif font tag, so the
                    // error popup shows it in that face.
                    edt_name.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edt_name;
                    cancel = true;
                } else if (TextUtils.isEmpty(mobile)) {
                    edt_mobile.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edt_mobile;
                    cancel = true;
                }


                // focusView is non-null here because every branch that sets cancel also sets
                // focusView.
                if (cancel) {
                    // There was an error; don't attempt to save and focus the
                    // form field with the error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // save the emergency contact.

                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            request = new MultipartParams();
                            request.putString("sAction", "addEmergencyContact");
                            request.putString("sToken", token);
                            request.putString("sName", name);
                            request.putString("sMobile", mobile);

                            WebServiceClient apiClient = new WebServiceClient();

                            response = apiClient.send(request);
                            // Boolean.parseBoolean returns true only for the text "true", ignoring
                            // case; any other value counts as failure.
                            success = Boolean.parseBoolean(response.get("success").toString());
                            if (success) {
                                try {
                                    // Only the first element of the data array is read. If a
                                    // JSONException is thrown here, success stays true and the id
                                    // and link token keep their earlier values.
                                    data = new JSONArray(response.get("data").toString());
                                    JSONObject datum = data.getJSONObject(0);

                                    emergencyId = datum.getString("emergencyid");
                                    linkToken = datum.getString("linktoken");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            return success;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Runs on the UI thread before doInBackground, so the shared progress
                            // dialog is showing before the request starts.
                            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                        }

                        @Override
                        protected void onPostExecute(final Boolean success) {
                            // Closes the shared progress dialog, then builds the follow-up dialog
                            // from the name captured when save was tapped.
                            CommonUtilities.dismissProgressDialog();
                            showSuccessDialog(name);
                        }
                    }.execute((Void) null, null, null);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkLogin runs before the user details are read. Of those details, only the token is
        // kept in a field, for the save request.
        session = new SessionManager(getActivity().getApplicationContext());

        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");

    }

    /**
     * Shares plain text through a system chooser; the subject and the chooser title come from the
     * same string resource.
     */
    private void shareLink(String message) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Needs the fragment to be attached, because it reaches the input method service through
     * getActivity().
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Inflates and shows the dialog, then hides its add section and shows its success section. The
     * [Name] placeholder in the message template is replaced by the saved name; for example,
     * "Added [Name]" with the name Ann becomes "Added Ann".
     */
    private void showSuccessDialog(String name) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_new_emergency_contact, null);

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(layout);
        alt_bld.setCancelable(true);
        dialog = alt_bld.create();

        try {
            // A transparent window background lets the inflated layout draw its own edges; the
            // catch covers a dialog that has no window.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException ex) {

        }
        dialog.show();

        RelativeLayout rl_add = (RelativeLayout) layout.findViewById(R.id.rl_nec_add);
        LinearLayout ll_success = (LinearLayout) layout.findViewById(R.id.ll_nec_success);
        Button btn_done = (Button) layout.findViewById(R.id.btn_nec_done);
        Button btn_share = (Button) layout.findViewById(R.id.btn_nec_share);
        Button btn_save = (Button) layout.findViewById(R.id.btn_nec_save);

        TextView tv_success = (TextView) layout.findViewById(R.id.txt_success_dialog);
        LinearLayout cnt_root = (LinearLayout) layout.findViewById(R.id.layout_root);

        String tmp = getResources().getString(R.string.txt_emy_create_new_success_dialog);
        tmp = tmp.replace("[Name]", name);
        tv_success.setText(tmp);

        rl_add.setVisibility(View.GONE);
        ll_success.setVisibility(View.VISIBLE);

        // Done closes the dialog and empties the back stack through popBackStack(). It then
        // replaces the container with the contact list in a transaction recorded under a named
        // back-stack entry.
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment fragment = new EmergencyContactFragment();
                final androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                popBackStack();
                final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack("EmergencyContactCreateNew");
                ft.commit();
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With websiteUrl W, id 12 and link token abc, this gives
                // W/emergency_signup.php?iEmergencyId=12&sToken=abc; the values are inserted as
                // they are, without URL encoding.
                String link = String.format("%s/emergency_signup.php?iEmergencyId=%s&sToken=%s", CommonUtilities.websiteUrl, emergencyId, linkToken);
                String msg = getResources().getString(R.string.txt_emy_contact_msg5);
                // The [link] placeholder in the message resource is replaced by that URL before
                // the text is shared.
                msg = msg.replace("[link]", link);
                shareLink(msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, are ignored, and only the
        // picker's request code leads to loadContact.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0xFFFF) {
                loadContact(data);
            }
        }


    }

}
