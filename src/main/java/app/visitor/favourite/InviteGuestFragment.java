/*
 * Runs the screen where a logged-in resident fills in one visitor's details, submits an invitation
 * to the web service, and then shares or cancels it. onCreate reads the session and the visit
 * details passed in the arguments, onCreateView binds the views and wires the listeners, and the
 * save button starts CreateInvitationTask. When that task reports success, it opens the share
 * dialog. Sharing launches a chooser with request code 1, which onActivityResult handles.
 * Cancelling goes through the reason dialog and CancelInvitationTask. Most exits clear the back
 * stack and show either the favourite visitor list or the calendar, depending on rootFavourite.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields that the UI callbacks and the two background tasks share. The tasks
 * write the server results into fields, and the dialogs read them later, so the order submit,
 * share, cancel matters. For example, cancelling needs the visitorId and visitorToken that only a
 * successful create response fills in.
 */
public class InviteGuestFragment extends Fragment {

    private ImageButton backButton;
    private RelativeLayout favouriteLayout;
    private TextView hostNameView, favouriteLabel;
    private EditText nameField, idLicenseField, vehicleNoField;
    private Spinner groupSpinner;
    private Button saveButton;
    private LinearLayout visitorLayout;
    private ScrollView scrollView;
    /**
     * Holds whichever of the share dialog or the cancel-reason dialog was shown last, because both
     * methods assign it. onActivityResult dismisses whatever it holds when a share returns.
     */
    private AlertDialog dialog;
    SessionManager session;
    private String token;
    private String cancelReason;
    private ImageView exitImage;
    /**
     * One parameter object serves both tasks. Each task puts its own keys into this same instance
     * before sending it.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * success, responseData, errorMessage and dataArray are written in doInBackground on the
     * worker thread and read in onPostExecute on the main thread. AsyncTask makes the background
     * writes visible to onPostExecute.
     */
    Boolean success;
    HashMap<String, Object> responseData;
    String errorMessage;
    JSONArray dataArray;
    /**
     * Action names sent as the sAction parameter, one for creating the invitation and one for
     * changing the visitor's status to cancelled.
     */
    private String inviteAction = "sendInvitationToVisitor3", cancelAction = "updtVisitorStatus2";
    /**
     * Visit details that arrive in the fragment arguments and are passed on unchanged to the
     * request or to the favourites screen. rootFavourite decides where the screen goes after it
     * finishes: the value FavouriteVisitor, compared without regard to case, leads to the
     * favourites list, and anything else, including the empty default, leads to the calendar.
     */
    private String neighbourhoodName, visitType, visitPurpose, arrivalDateTime, departureDateTime,
            invitationType, visitorList, rootFavourite = "";
    /**
     * unitNo and the name of the neighbourhood come from the session. shareLink, visitorToken and
     * visitorId are filled only from a successful create response. visitorName, idLicense and
     * vehicleNo are captured from the form when save is pressed.
     */
    private String prefillName, unitNo, qrCode, shareLink, visitorToken, visitorId,
            visitorName, idLicense, vehicleNo;
    /**
     * Number of visitors in the group. It starts at 1 and the spinner sets it to the chosen
     * position plus one. It is sent as a decimal string.
     */
    private int visitorGroupCount = 1;
    private String[] visitorGroupNumbers = null;

    /**
     * Shows the success dialog after an invitation is created, offering to share it or cancel it.
     * The dialog cannot be dismissed by back or outside touch. Its exit image starts hidden, so
     * the first way out is to share or to cancel. onActivityResult reveals the exit image if a
     * share does not come back with RESULT_OK.
     */
    private void showShareDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common_close_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        // Kept in a field rather than a local so that onActivityResult can make it visible later.
        exitImage = (ImageView) dialogView.findViewById(R.id.img_exit2);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // If any of these lookups fails, the error is logged and the dialog still opens, showing
        // the layout's default texts.
        try {
            exitImage.setVisibility(View.GONE);
            cancelBtn.setText(getResources().getString(R.string.txt_cancel_invitation));
            okBtn.setText(getResources().getString(R.string.txt_send_invitation));
            messageText.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
        } catch (Exception e) {
            Log.e("InviteGuestFragment", ""+e.getMessage());
        }
        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Leaving from here abandons the flow but keeps the invitation that was already created,
        // then routes to the favourites list or the calendar.
        exitImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    // Clears the back stack first, so the replacement below becomes the base
                    // screen and back does not return to this form.
                    popBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    popBackStack(0);
                    Fragment fragment = new CalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });

        // Shares without dismissing the dialog. The outcome is handled in onActivityResult under
        // request code 1.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // arrivalDateTime is expected as day-abbreviated month-year, a comma, then a
                // 12-hour time with AM/PM, in English. It is split into a date shown as day month
                // year and a time shown as hour:minute with AM/PM.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                String strTime = "";
                String strDate = "";
                Date mDate = null;

                // On a parse failure both strings stay empty, so the arrival placeholder becomes
                // just ", " in the shared text.
                try {
                    mDate = sdf.parse(arrivalDateTime);
                    strDate = sdfDate.format(mDate);
                    strTime = sdfTime.format(mDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Fills the template's bracketed placeholders. Each replacement value must be
                // non-null, because String.replace throws on a null replacement. shareLink is only
                // set by a successful create response.
                String shareText = getResources().getString(R.string.txt_share_text_url)
                        .replace("[visitor name]", visitorName)
                        .replace("[unit no., street name]", unitNo)
                        .replace("[neighbourhood name]", neighbourhoodName)
                        .replace("[arrival date, arrival time]", strDate+", "+strTime)
                        .replace("[formlink]", shareLink);
                shareText(shareText);
            }
        });

        // Dismisses the share dialog before opening the reason dialog. That dialog reuses the same
        // dialog field.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                hideKeyboard(v);
                showCancelReasonDialog();
            }
        });
    }

    /**
     * Starts the create request only when the network is up and the device check passes. In the
     * other two cases it dismisses any progress dialog and shows a message, and nothing is sent.
     * It reads the form values that the save listener stored just before calling it.
     */
    public void submitInvitation() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new CreateInvitationTask(inviteAction, token, "ANDROID",
                        visitType, visitPurpose, arrivalDateTime, departureDateTime,
                        visitorName, idLicense, vehicleNo, String.valueOf(visitorGroupCount)
                ).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Same two checks as submitInvitation. It sends the visitorId and visitorToken taken from the
     * create response, together with the reason typed in the reason dialog.
     */
    public void cancelInvitation() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new CancelInvitationTask(cancelAction, token, visitorId, "CANCEL_VISITOR",
                        cancelReason, visitorToken).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            }
        } else {
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, true);
        }
    }

    /**
     * Needs bindViews to have run first, because every view it touches is assigned there.
     */
    public void setUpListeners(){
        // touch listeners to hide the keyboard
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard when a text field loses focus. Each of the three fields gets the same
        // handler.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { hideKeyboard(v); }
            }
        });
        idLicenseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { hideKeyboard(v); }
            }
        });
        vehicleNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { hideKeyboard(v); }
            }
        });

        // Leaves the screen by popping one back stack entry, without clearing the stack as the
        // dialog exits do.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opens the favourite visitor list. It forwards the visit details received in onCreate and
        // the rootFavourite marker, so the values stay available after this fragment is removed.
        favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new FavouriteVisitorListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                bundle.putString("FRAGMENT_ROOT_FAV", rootFavourite);
                bundle.putString("visit_type", visitType);
                bundle.putString("visit_purpose", visitPurpose);
                bundle.putString("arrival_datetime", arrivalDateTime);
                bundle.putString("departure_datetime", departureDateTime);
                bundle.putString("invitation_type", invitationType);
                bundle.putString("visitor_list", visitorList);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The transaction is added to the back stack under the name InviteGuestFragment,
                // so back from the list pops this transaction.
                fragmentTransaction.remove(InviteGuestFragment.this);
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("InviteGuestFragment");
                fragmentTransaction.commit();
            }
        });

        // Validates the form and submits it. Only the name is required. The ID and vehicle fields
        // may be empty and are sent as empty strings.
        saveButton.setOnClickListener(new View.OnClickListener() { //submit invitation
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Reset errors.
                nameField.setError(null);

                // These are stored in fields rather than locals, because submitInvitation builds
                // the task from the fields and the share text later uses visitorName.
                idLicense = idLicenseField.getText().toString();
                visitorName = nameField.getText().toString();
                vehicleNo = vehicleNoField.getText().toString();

                View focusView = null;
                boolean cancel = false;

                // Check for a valid name.
                if (TextUtils.isEmpty(visitorName)) {
                    // The message is wrapped in serif-font HTML so the field's error text uses
                    // that typeface.
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameField;
                    cancel = true;
                }

                // focusView is non-null whenever cancel is true, because both are set in the same
                // branch.
                if (!cancel) {
                    submitInvitation();
                } else if (cancel) {
                    // There was an error; don't attempt new invite and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                }

            }
        });
    }

    /**
     * Fills the group-size spinner with the labels 1 to 10 and keeps visitorGroupCount in step
     * with the selection. It is called from bindViews, after groupSpinner is bound.
     */
    public void setUpGroupSpinner() {
        // Group no spinner dropdown elements
        visitorGroupNumbers = new String[10];
        visitorGroupNumbers[0] = "1";
        visitorGroupNumbers[1] = "2";
        visitorGroupNumbers[2] = "3";
        visitorGroupNumbers[3] = "4";
        visitorGroupNumbers[4] = "5";
        visitorGroupNumbers[5] = "6";
        visitorGroupNumbers[6] = "7";
        visitorGroupNumbers[7] = "8";
        visitorGroupNumbers[8] = "9";
        visitorGroupNumbers[9] = "10";

        // Maps the selected position to a count: position i gives i + 1, so picking the fourth
        // entry, position 3, sets 4. Positions outside 0 to 9 leave the count unchanged, as does
        // onNothingSelected.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        visitorGroupCount = 1;
                        break;

                    case 1:
                        visitorGroupCount = 2;
                        break;

                    case 2:
                        visitorGroupCount = 3;
                        break;

                    case 3:
                        visitorGroupCount = 4;
                        break;

                    case 4:
                        visitorGroupCount = 5;
                        break;

                    case 5:
                        visitorGroupCount = 6;
                        break;

                    case 6:
                        visitorGroupCount = 7;
                        break;

                    case 7:
                        visitorGroupCount = 8;
                        break;

                    case 8:
                        visitorGroupCount = 9;
                        break;

                    case 9:
                        visitorGroupCount = 10;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The closed spinner uses the custom item layout, and the drop-down rows use the platform
        // layout set below.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitorGroupNumbers) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Passing null instead of convertView inflates a fresh row each time, instead of
                // reusing one. The drop-down list's vertical scrollbar is turned off each time a
                // row is built.
                View view = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(dataAdapter);
    }

    /**
     * Asks for a cancellation reason. Yes sends the cancel request only when the reason is
     * non-empty. No and the exit image both leave the screen without cancelling, so the invitation
     * that was created stays in place.
     */
    public void showCancelReasonDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout vpLayout = (LinearLayout) dialogView.findViewById(R.id.ll_visitor_pass);
        Button noBtn = (Button) dialogView.findViewById(R.id.btn_check_in_cancel);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_check_in1);
        final EditText reasonEdit = (EditText) dialogView.findViewById(R.id.edt_txt_dialog);
        // Limits the reason to 100 characters as the user types.
        reasonEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        TextView title = (TextView) dialogView.findViewById(R.id.tv_title_dialog);
        ImageView exitImg = (ImageView) dialogView.findViewById(R.id.img_exit2);

        try {
            yesBtn.setText(getResources().getString(R.string.txt_action_yes));
            noBtn.setText(getResources().getString(R.string.txt_action_cancel));
            title.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
        } catch (Exception e) {
            Log.e("InviteGuestFragment", ""+e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Called after show, and together with setCancelable(false) it means only the buttons or
        // the exit image can close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        // Same exit path as the share dialog: clear the back stack, then show the favourites list
        // or the calendar according to rootFavourite.
        exitImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    popBackStack(0);
                    Fragment fragment = new CalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelReason = String.valueOf(reasonEdit.getText());

                // An empty reason keeps the dialog open with an error on the field. The reason is
                // stored in cancelReason, which cancelInvitation reads.
                if (TextUtils.isEmpty(cancelReason)) {
                    reasonEdit.setError(getString(R.string.error_field_required));
                } else {
                    dialog.dismiss();
                    hideKeyboard(v);
                    cancelInvitation();
                }
            }
        });

        // Declining to give a reason ends the flow the same way as the exit image, without calling
        // the server.
        noBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    popBackStack(0);
                    Fragment fragment = new CalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Pops back to the back stack entry at the given position, that entry included, looking it up
     * by its name. Every caller passes 0, which pops to the bottom entry. With an empty stack
     * nothing happens.
     */
    private void popBackStack(int position) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(position).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Only reads data here, with no view work. The view is built later in onCreateView from the
     * fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if session is created or not
        session = new SessionManager(getActivity());
        // When the session is not logged in, token, unitNo and the neighbourhood name stay null,
        // and they are later sent or put into the share text as null.
        if (session.isLoggedIn()) {
            session.refreshSession();

            // get user data from session
            HashMap<String, String> user = session.getUserDetails();

            String id = user.get("companyid");
            neighbourhoodName = user.get("companyname");
            unitNo = user.get("unitno");
            token = user.get("token");
        }

        // The arguments come either from the screen that started the flow or from the favourites
        // list that this screen forwarded them to. When there are no arguments, the visit fields
        // stay null and rootFavourite keeps its empty default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String from = bundle.getString("FRAGMENT_FROM");
            visitType = bundle.getString("visit_type");
            visitPurpose = bundle.getString("visit_purpose");
            arrivalDateTime = bundle.getString("arrival_datetime");
            departureDateTime = bundle.getString("departure_datetime");
            visitorList = bundle.getString("visitor_list");
            invitationType = bundle.getString("invitation_type");

            // When the key is absent, rootFavourite is set to the empty string, so the routing
            // checks fall through to the calendar.
            if (bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFavourite = bundle.getString("FRAGMENT_ROOT_FAV");
            } else {
                rootFavourite = "";
            }
        }

        Log.d("InviteGuestFragment", "bundle: "+bundle);
    }

    /**
     * bindViews must run before setUpListeners, because the listeners are attached to the views
     * that bindViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_guest, container, false);
        bindViews(rootView);
        setUpListeners();
        return rootView;
    }

    /**
     * Looks up the views, sets the header and label texts, installs the input filters and fills
     * the spinner.
     */
    public void bindViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        favouriteLayout = (RelativeLayout) view.findViewById(R.id.rl_select_favourite);
        favouriteLabel = (TextView) view.findViewById(R.id.tv_select_fav);
        nameField = (EditText) view.findViewById(R.id.edt_name);
        idLicenseField = (EditText) view.findViewById(R.id.edt_id_license);
        vehicleNoField = (EditText) view.findViewById(R.id.edt_vehicle_no);
        groupSpinner = (Spinner) view.findViewById(R.id.spin_visitor_group_no);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        LinearLayout visitorNumLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_num);
        visitorLayout = (LinearLayout) view.findViewById(R.id.ll_visitor);
        scrollView = (ScrollView) view.findViewById(R.id.sv_visitor);

        TextInputLayout tilName = (TextInputLayout) view.findViewById(R.id.til_name);
        TextInputLayout tilIdLicense = (TextInputLayout) view.findViewById(R.id.til_id_license);
        TextInputLayout tilVehicleNo = (TextInputLayout) view.findViewById(R.id.til_car_plate_no);

        hostNameView.setText(getResources().getString(R.string.txt_invitation));
        // Prefixes the label text from the layout with "+ ".
        favouriteLabel.setText("+ "+favouriteLabel.getText().toString());

        nameField.setText(prefillName);
        // AllCaps turns typed letters into capitals. setFilters replaces any filters the layout
        // had already set.
        idLicenseField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vehicleNoField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        setUpGroupSpinner();
    }

    /**
     * Sends the create-invitation request off the main thread. Its results reach the fragment only
     * through shared fields: success, responseData, errorMessage, dataArray and the four values
     * taken from the response.
     */
    private class CreateInvitationTask extends AsyncTask<Void, Void, Void> {
        // WebServiceClient class object
        WebServiceClient apiClient = new WebServiceClient();
        /**
         * The constructor copies the fragment's values, so later edits to the form do not change a
         * request that is already running.
         */
        private final String action, token, platform, visitType, visitPurpose, visitDateTime,
                departDateTime, visitorName, identityNo, vehicleNo, totalVisitor;

        CreateInvitationTask(String action, String token, String platform, String visitType,
                             String visitPurpose, String visitDateTime, String departDateTime,
                             String visitorName, String identityNo, String vehicleNo, String totalVisitor) {
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the main thread before the request starts, and it is
            // closed in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys and their values form the request that the web service client sends.
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sPlatform", platform);
            requestParams.putString("sVisitType", visitType);
            requestParams.putString("sVisitPurpose", visitPurpose);
            requestParams.putString("sVisitDateTime", visitDateTime);
            requestParams.putString("sDepartDateTime", departDateTime);
            requestParams.putString("sName", visitorName);
            requestParams.putString("sIdentityNo", identityNo);
            requestParams.putString("sVehicleNo", vehicleNo);
            requestParams.putString("sTotalVisitor", totalVisitor);

            responseData = apiClient.send(requestParams);
            // Boolean.parseBoolean is true only for the text "true", in any letter case. Any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {
                try {
                    dataArray = new JSONArray(responseData.get("data").toString());
                    // Only the first object of the data array is read. It supplies the share link,
                    // the QR code and the identifiers that a later cancel request needs.
                    JSONObject jsonObject = dataArray.getJSONObject(0);
                    qrCode = jsonObject.getString("qrcode");
                    shareLink = jsonObject.getString("sharelink");
                    visitorToken= jsonObject.getString("visitorToken");
                    visitorId = jsonObject.getString("visitorId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InviteGuestFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("InviteGuestFragment", "Couldn't get any data from the url");
                errorMessage = responseData.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Skips the dialog when the fragment has been detached while the request ran.
            if (isAdded()) {
                if (success) {
                    try {
                        showShareDialog();
                    } catch (Exception e) {
                        Log.e("InviteGuestFragment", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Sends the status change that cancels the visitor created earlier. On the main thread it then
     * shows either a confirmation dialog or a short toast.
     */
    private class CancelInvitationTask extends AsyncTask<Void, Void, Void> {
        // WebServiceClient class object
        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token, visitorId, type, reason, visitorToken;

        CancelInvitationTask(String action, String token, String visitorId, String type, String reason,
                             String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike the create task, no request type key is put here. The same requestParams
            // instance is reused.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sType", type);
            requestParams.putString("sReason", reason);
            requestParams.putString("sVisitorToken", visitorToken);

            responseData = apiClient.send(requestParams);
            // Only the success flag is read from this response.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Checks both the activity and the attachment, because showCancelledDialog and Toast
            // need a live activity.
            if (getActivity() != null && isAdded()) {
                if (success) {
                    showCancelledDialog(getActivity());
                } else {
                    Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles the return from the share chooser that shareText starts with request code 1. Other
     * request codes are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("InviteGuestFragment", "request code: "+requestCode+" resultcode: "+resultCode+" data: "+data);
        if (requestCode == 1) { // Share Invitation
            if (resultCode == Activity.RESULT_OK) {
                // Dismisses the dialog held in the field, which is the share dialog here, because
                // the chooser is launched only from that dialog.
                dialog.dismiss();
                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    popBackStack(0);
                    Fragment fragment = new CalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            } else {
                // When the share does not report RESULT_OK, the dialog stays open and its exit
                // image appears, so the user can share again or leave.
                exitImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the given view's window token, so any attached view in the same window works. The flag
     * 0 requests no special hide behaviour.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Confirms the cancellation and then leaves the screen the same way as the other dialogs. It
     * uses the activity passed in, which CancelInvitationTask has checked is non-null.
     */
    public void showCancelledDialog(Activity activity){
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView message = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            message.setText(getResources().getString(R.string.txt_invitation_cancelled_successfully));
        } catch (Exception e) {
            Log.e("CommonUtilities", ""+e.getMessage());
        }

        // A local dialog, not the shared dialog field, so onActivityResult never dismisses it.
        final AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog1.show();

        // After the dialog is dismissed, it clears the back stack and shows the favourites list or
        // the calendar according to rootFavourite.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog1.dismiss();

                if (rootFavourite.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStack(0);
                    Fragment fragment = new FavouriteVisitorListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    popBackStack(0);
                    Fragment fragment = new CalendarFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    //Share intent
    private void shareText(String shareText) {
        // Sends the invitation text through the system chooser as plain text, with a subject line.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.txt_share_link)), 1);
        } catch (ActivityNotFoundException e) {
            // If no activity can take the chooser, the failure is only logged, and the share
            // dialog stays open with its exit image still hidden.
            Log.d("InviteGuestFragment", "Activity Not found: "+e.getMessage());
        }
    }

}
