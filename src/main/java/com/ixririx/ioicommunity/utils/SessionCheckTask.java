/*
 * Checks on a background thread whether the stored session token is still valid, by sending the
 * "checkSession2" action with the token from SessionManager. On success, the status of the first
 * data object decides the active flag, and an "Active" status also stores "belongsTo" in
 * CommonUtilities.appTag. On the UI thread, a valid but inactive session is logged out. An active
 * non-visitor whose appTag is not "IOI" gets a non-cancelable session dialog, with
 * CommonUtilities.isDebugMode keeping more than one from showing. An unsuccessful response leads
 * to no action.
 */
package com.ixririx.ioicommunity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCheckTask extends AsyncTask<Void, Void, Boolean> {

    private SessionManager sessionManager;
    private String logTag = "CheckSession";
    private String sessionAction = "checkSession2";
    private String token = "";
    private String userType = "";
    Activity activity;

    HashMap<String, Object> response;
    Boolean sessionValid;
    /**
     * Stays false for any status other than Active, and when the JSON cannot be read, so a valid
     * session with unreadable data is logged out.
     */
    private boolean active = false;
    MultipartParams requestParams = new MultipartParams();
    JSONArray dataArray;

    public SessionCheckTask(Activity activity){
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        sessionManager = new SessionManager(activity.getApplicationContext());
        AccountSettingManager accountSettingManager = new AccountSettingManager(activity.getApplicationContext());
        sessionManager.checkLogin();
        // Get user detail from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // These values are kept in fields because onPostExecute and the dialog need them after the
        // background step.
        token = user.get("token");
        userType = user.get("usertype");

        requestParams = new MultipartParams();
        requestParams.putString("sAction", sessionAction);
        requestParams.putString("sToken", token);

        WebServiceClient client = new WebServiceClient();
        response = client.send(requestParams);

        // A response without a "success" key throws NullPointerException here.
        sessionValid = Boolean.parseBoolean(response.get("success").toString());

        if(sessionValid){

            try {

                dataArray = new JSONArray(response.get("data").toString());
                // Only the first element is read; an empty array throws JSONException, which is
                // caught and leaves active false.
                JSONObject obj = dataArray.getJSONObject(0);
                String status = obj.getString("status");
                if(status.equalsIgnoreCase("Inactive")){
                    active = false;
                }else if(status.equalsIgnoreCase("Active")){
                    active = true;
                    // If "belongsTo" is missing, active is already true but getString throws, so
                    // appTag keeps its earlier value.
                    CommonUtilities.appTag = obj.getString("belongsTo");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(logTag, "Fail to catch json data. ");
            }

        }
        // The return value is unused; results reach onPostExecute through the fields.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(sessionValid) {
            if (active) {
                {
                    // userType and CommonUtilities.appTag must be non-null; for example, userType
                    // "RESIDENT" with appTag "abc" shows the dialog, while appTag "ioi" shows
                    // nothing.
                    if(!userType.equalsIgnoreCase("VISITOR") && !CommonUtilities.appTag.equalsIgnoreCase("IOI")){
                        // Only one session dialog is shown at a time
                        if(!CommonUtilities.isDebugMode){
                            CommonUtilities.isDebugMode = true;
                            String title = activity.getApplicationContext().getResources().getString(R.string.txt_session_expired);
                            String message = activity.getApplicationContext().getResources().getString(R.string.txt_failed_to_login_msg);

                            showSessionDialog(token, activity, title, message);

                        }
                    }
                }
            } else {
                CommonUtilities.logoutAndCleanup(token, activity);
            }
        }
    }

    /**
     * Static, so it can be shown without a task; the dialog is not cancelable, so OK is its only
     * exit.
     */
    public static void showSessionDialog(final String token, final Activity activity, String title, String message){

        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);

        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout)mView.findViewById(R.id.layout_root);
        final android.app.AlertDialog dialog = mBuilder.create();

        Button btnOK = (Button)mView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView)mView.findViewById(R.id.tv_msg);
        TextView tvTitle = (TextView)mView.findViewById(R.id.tv_title);

        try {
            tvTitle.setText(title);
            tvMsg.setText(message);

        }catch (Exception e){
            Log.e("CommonUtilities", ""+e.getMessage());
        }

        //Show dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final SessionManager sessionManager = new SessionManager(activity.getApplicationContext());
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    dialog.dismiss();
                // Logs out only if still logged in, so a sign-out that happened elsewhere
                // meanwhile is not repeated.
                if(sessionManager.isLoggedIn()){
                    CommonUtilities.logoutAndCleanup(token, activity);
                }
                // Clearing the guard lets a later check show the dialog again.
                CommonUtilities.isDebugMode = false;
            }
        });
    }

}
