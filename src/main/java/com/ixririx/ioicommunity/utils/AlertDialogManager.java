/*
 * Shows two custom dialogs: a one-button message dialog and a yes/no logout confirmation. Choosing
 * yes starts a background LogoutTask that sends the session token to the web service. Meanwhile
 * the UI thread clears account settings, notification settings, notifications, session flags and
 * the session, then finishes the activity. Every LogoutTask shares the static request and result
 * fields below. signOut simply forwards to showLogoutDialog.
 */
package com.ixririx.ioicommunity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.fcm.NotificationHelper;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.defect.model.NotificationSettings;

import java.util.HashMap;

public class AlertDialogManager {
    /**
     * Holds the most recent logout dialog; showDialog uses its own local dialog and never touches
     * this field.
     */
    private AlertDialog dialog;
    /**
     * Static, so each LogoutTask run overwrites the result of the previous one.
     */
    static Boolean logoutSuccess;
    static HashMap<String, Object> response;
    static MultipartParams params = new MultipartParams();

    /**
     * The dialog is not cancelable, so only the OK button closes it; the title and message share
     * one text view.
     */
    public void showDialog(final Context context, String title, String message, Boolean status){
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);

        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout)mView.findViewById(R.id.layout_root);

        final android.app.AlertDialog dialog = mBuilder.create();

        Button btnOK = (Button)mView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView)mView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)mView.findViewById(R.id.img_icon);

        try {
            imgIcon.setImageResource(R.drawable.icn_dashboard_ineighbour);
            // Title and message are inserted into HTML as given, so markup inside them is
            // rendered: title "Error" and message "Try again" become "<b>Error</b><br/><br/>Try
            // again".
            String MSG = "<b>"+title+"</b>" + "<br/><br/>" +message;
            tvMsg.setText(Html.fromHtml(MSG));
        }catch (Exception e){
            Log.e("AlertDialogManager", ""+e.getMessage());
        }

        //Show dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * This dialog is cancelable, so back or an outside tap dismisses it without logging out; the
     * yes button runs the local sign-out.
     */
    public void showLogoutDialog(final Context context, final String token) {
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setCancelable(true);
        mBuilder.setView(mView);

        ImageView imgIcon = (ImageView) mView.findViewById(R.id.img_icon);
        imgIcon.setImageResource(R.drawable.icn_dashboard_ineighbour);

        LinearLayout layout_root = (LinearLayout)mView.findViewById(R.id.layout_root);

        TextView tvMsg = (TextView)mView.findViewById(R.id.tv_msg);
        tvMsg.setText(context.getResources().getString(R.string.txt_logout_dialog));

        Button btnNegative = (Button)mView.findViewById(R.id.btn_negative);
        btnNegative.setText(context.getResources().getString(R.string.txt_action_no));
        Button btnPositive = (Button)mView.findViewById(R.id.btn_positive);
        btnPositive.setText(context.getResources().getString(R.string.txt_action_yes));

        dialog = mBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires context to be an Activity; any other Context throws
                // ClassCastException when yes is tapped.
                Activity activity = (Activity)context;
                // The server request runs in the background and nothing below waits for it, so
                // local sign-out happens even if the request fails.
                new LogoutTask(token).execute();
                SplashScreenActivity.forceLogout = false;
                AccountSettingManager accountSettingManager = new AccountSettingManager(context);
                accountSettingManager.clearAll();
                SessionManager sessionManager = new SessionManager(context);
                CommonUtilities.isFormatChecked = false;
                CommonUtilities.isSessionActive = false;
                dialog.dismiss();
                NotificationHelper.cancelAllNotifications(context);
                NotificationSettings notificationSettings = new NotificationSettings(context);
                notificationSettings.clearAll();
                // Session logout runs after every other store is cleared, and the current activity
                // is finished last.
                sessionManager.logoutUser();
                activity.finish();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Static nested task, so it reaches the outer class only through the static params, response
     * and logoutSuccess fields.
     */
    public static class LogoutTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String token;

        LogoutTask(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These keys go into the static params object that every logout run reuses.
            params.putString("sAction", "Logout");
            params.putString("sToken", token);

            response = client.send(params);

            // A response without a "success" key makes get return null, so toString throws
            // NullPointerException on the background thread.
            logoutSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!logoutSuccess) {
                Log.e("CLEAR SESSION TOKEN", "Clear session token fail.");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread once the request has finished, whether it succeeded or not.
            CommonUtilities.dismissProgressDialog();
        }
    }

    // Other names the screens call these by.

    public void signOut(Context context, String token) { showLogoutDialog(context, token); }
}
