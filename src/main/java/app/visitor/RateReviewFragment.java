/*
 * Lets a user rate a ticket from one to five stars, add an optional remark and send both to the
 * web service, then leave by a route that depends on which screen opened it. onCreate reads the
 * token and user type from the session, and the ticket id and source screen name from the
 * arguments. onCreateView binds the views and then wires the listeners. A valid submit runs
 * SubmitRatingTask in the background, and on success a dialog's OK button navigates away and may
 * broadcast a refresh. Leaving by back, by close, or by OK when the source is the activity calls
 * clearRatingPrefs, which trims or wipes the shared preferences.
 */
package app.visitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

public class RateReviewFragment extends Fragment {

    private ImageButton backButton, closeButton;
    private View toolbarLayout;
    private TextView titleView, ratingErrorView, ratingDescView, charCountView;
    private RatingBar ratingBar;
    private EditText suggestionInput;
    private ScrollView contentScroll;
    private Button submitButton;
    private LinearLayout rootLayout;

    /**
     * sourceFragment is compared case-insensitively in bindViews, on back and in the success
     * dialog to choose layout and navigation; ticketId is sent as iTicketId. Both come only from
     * the arguments.
     */
    private String sourceFragment, ticketId;

    private SessionManager userSession;
    private String token = "", userType = "";
    /**
     * The action name stays fixed; rating and remark are filled in by the submit click just before
     * the task is built.
     */
    private String actionName = "addDefectRating", rating = "", remark = "";

    /**
     * Written in doInBackground and read in onPostExecute, which runs afterwards on the main
     * thread.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private MultipartParams request = new MultipartParams();
    private String errorMessage;
    /**
     * Hold the last flag values that clearRatingPrefs read from preferences.
     */
    private boolean rateOpened = false, keyCollected = false;
    private android.app.AlertDialog dialog;

    // Shared Preferences
    private SharedPreferences prefs;
    /**
     * Kept in a field so clearRatingPrefs can reuse it; every change there is written with commit,
     * which writes synchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    public RateReviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSession = new SessionManager(getActivity().getApplicationContext());

        userSession.checkSession();

        // get user data
        HashMap<String, String> user = userSession.getUserDetails();

        // get user token
        token = user.get("token");

        // get loggedinuser type
        userType = user.get("usertype");

        // get user id
        String userid = user.get("userid");
        String username = user.get("username");

        String condoid = user.get("condoid");
        String companyid = user.get("companyid");


        Log.d("DRRateReviewFragment", "usertype: "+userType);

        Bundle bundle = getArguments();
        if (bundle != null) {
            sourceFragment = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRRateReviewFragment", "bundle: "+bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_rate_review, container, false);

        // Get shared preferences
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        prefsEditor = prefs.edit();

        // bindViews must run first: the listeners attach to the fields it assigns, and it reads
        // sourceFragment, which onCreate set earlier in the lifecycle.
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    private void setupListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRatingPrefs();

                // From the close-ticket screen, back goes two screens up. The entry at count minus
                // 2 is popped inclusively, so with five named entries, index 3 and the entry above
                // it are removed and three remain.
                if (sourceFragment.equalsIgnoreCase("DRCloseTicketFragment")) {
                    int index = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
                    popBackStackTo(index);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRatingPrefs();

                // Close clears the preferences first, then hands over to the activity's own back
                // handling.
                getActivity().onBackPressed();
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = v;
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                // Returning false means the touch is not consumed, so normal handling such as
                // scrolling still happens after the keyboard is hidden.
                return false;
            }
        });

        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = v;
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        suggestionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Moving focus away from the remark field also hides the keyboard.
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                Log.d("DRRateReviewFragment", "rating: "+ v);

                String ratingDesc = "";
                int choice = -1;
                // The float rating is turned into a string and matched against "1.0" to "5.0" to
                // get an index from 0 to 4. Any other value, such as 0.0 or a half step like 2.5,
                // leaves choice at -1, so the description is set empty.
                switch (String.valueOf(v)) {
                    case "1.0":
                        choice = 0;
                        break;
                    case "2.0":
                        choice = 1;
                        break;
                    case "3.0":
                        choice = 2;
                        break;
                    case "4.0":
                        choice = 3;
                        break;
                    case "5.0":
                        choice = 4;
                        break;
                }
                switch (choice) {
                    case 0:
                        // The one to three star messages have their periods removed; the four and
                        // five star messages are used as they are.
                        ratingDesc = getString(R.string.txt_one_star_msg).replace(".", "");
                        break;
                    case 1:
                        ratingDesc = getString(R.string.txt_two_star_msg).replace(".", "");
                        break;
                    case 2:
                        ratingDesc = getString(R.string.txt_three_star_msg).replace(".", "");
                        break;
                    case 3:
                        ratingDesc = getString(R.string.txt_four_star_msg);
                        break;
                    case 4:
                        ratingDesc = getString(R.string.txt_five_star_msg);
                        break;
                }

                // Picking any rating hides the error that an empty submit shows.
                ratingErrorView.setVisibility(View.GONE);
                ratingDescView.setText(ratingDesc);
                ratingDescView.setVisibility(View.VISIBLE);
            }
        });

        suggestionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Updated on every edit; for example 42 typed characters show "42 / 100
                // characters".
                charCountView.setText(String.valueOf(charSequence.length()) + " / 100 characters");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                // The cast truncates, so 0.5 counts as 0 and shows the error instead of
                // submitting, while 3.5 would be sent as "3".
                int rateClick = (int) ratingBar.getRating();
                if (rateClick == 0) {
                    ratingErrorView.setVisibility(View.VISIBLE);
                } else {
                    rating = String.valueOf(rateClick);

                    remark = suggestionInput.getText().toString();

                    if (remark == null) {
                        remark = "";
                    }

                    submitRating();

                }

            }
        });

    }

    private void submitRating() {
        // The network is checked first, then the host. If either fails, any progress dialog is
        // dismissed and a message dialog is shown instead of starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SubmitRatingTask(actionName, token, ticketId, rating, remark).execute();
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

    private void popBackStackTo(int index){
        FragmentManager fm= getActivity().getSupportFragmentManager();

        // Only an empty stack is guarded against; index must still be a valid position for
        // getBackStackEntryAt.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a progress dialog, posts the rating fields in the background, then on the main thread
     * dismisses the dialog and reports the result.
     */
    private class SubmitRatingTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String ticketId;
        private final String rating;
        private final String remark;

        WebServiceClient webServiceClient = new WebServiceClient();

        SubmitRatingTask(String action, String token, String ticketId, String rating, String remark) {

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.rating = rating;
            // Only the remark goes through encodeString, once, when the task is built; the other
            // values are sent as they are.
            this.remark = CommonUtilities.encodeString(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A fresh parameter set on each run, so no fields from an earlier submission are
            // carried over.
            request = new MultipartParams();

            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("iTicketId", ticketId);
            request.putString("iRating", rating);
            request.putString("sRemark", remark);

            response = webServiceClient.send(request);

            // Expects both a success key and an error key in the response map and reads each
            // value's string form.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("DRRateReviewFragment", "Couldn't get any data from the url");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed whatever the outcome, before the attachment check.
            CommonUtilities.dismissProgressDialog();

            // If the fragment was detached while the request ran, it has no activity or resources
            // to use, so no result is shown.
            if (isAdded()) {

                if (success) {
                    showSuccessDialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showSuccessDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_common, null);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        // Not cancelable, so only the OK button closes it and runs the navigation below.
        alertDialogBuilder.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button dialog_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // If setting the icon or message fails, the error is logged and the dialog is still shown.
        try {
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(getResources().getString(R.string.txt_rating_successfully_added));
        } catch (Exception e) {
            Log.e("DRRateReviewFragment", "" + e.getMessage());
        }
        dialog = alertDialogBuilder.create();

        // The transparent window lets the custom layout's own background show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // From the activity source, the activity's back handling runs and then the
                // preferences are cleared. Any other source gets a refresh broadcast with
                // show_progress false. The listing source then pops one entry, and the
                // close-ticket source pops two.
                if (sourceFragment.equalsIgnoreCase("DefectReportRateReviewActivity")) {

                    getActivity().onBackPressed();

                    clearRatingPrefs();
                } else {

                    // Send broadcast actions
                    Intent sendReportListAction = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                    sendReportListAction.putExtra("show_progress", false);
                    getActivity().sendBroadcast(sendReportListAction);

                    if (sourceFragment.equalsIgnoreCase("DRListingFragment")) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        if (sourceFragment.equalsIgnoreCase("DRCloseTicketFragment")) {
                            int index = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
                            popBackStackTo(index);
                        }
                    }
                }
            }
        });
    }

    /**
     * When isRateOpened and isKeyCollect are both true, only isDefect and ticketId are removed. In
     * every other case, including a missing flag (read as false), the whole preferences file is
     * cleared.
     */
    private void clearRatingPrefs(){

        Log.d("DRRateReviewFragment", "rate pref all2: "+prefs.getAll());
        rateOpened = prefs.getBoolean("isRateOpened", false);
        if (rateOpened) {

            // keep the other preferences when the key was already collected
            keyCollected = prefs.getBoolean("isKeyCollect", false);
            if (keyCollected) {
                prefsEditor.remove("isDefect");
                prefsEditor.remove("ticketId");
                prefsEditor.commit();

            } else {
                prefsEditor.clear();
                prefsEditor.commit();
            }

        } else {
            prefsEditor.clear();
            prefsEditor.commit();
        }
        Log.d("DRRateReviewFragment", "rate pref all3: "+prefs.getAll());
    }

    private void bindViews(View rootView) {
        toolbarLayout = rootView.findViewById(R.id.layout_toolbar);

        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = rootView.findViewById(R.id.ll_root);
        closeButton = rootView.findViewById(R.id.toolbar_icon);
        titleView = toolbarLayout.findViewById(R.id.toolbar_title);

        ratingErrorView = rootView.findViewById(R.id.tv_rating_error);

        ratingDescView = rootView.findViewById(R.id.tv_rating_desc);
        charCountView = rootView.findViewById(R.id.tv_suggestion_char_count);

        ratingBar = rootView.findViewById(R.id.rb_feebback);
        suggestionInput = rootView.findViewById(R.id.edt_suggestion);
        contentScroll = rootView.findViewById(R.id.sv_content);
        submitButton = rootView.findViewById(R.id.btn_submit);

        titleView.setText(getResources().getString(R.string.txt_rate_and_review2));

        // When opened from the activity, back is hidden and close is shown with a close icon, so
        // close is the only way out of the screen.
        if (sourceFragment.equalsIgnoreCase("DefectReportRateReviewActivity")) {
            backButton.setVisibility(View.GONE);

            closeButton.setBackgroundResource(R.drawable.icon_close_image_preview);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the soft keyboard for the window of the given view; flag 0 applies no special hide
     * conditions.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
