/*
 * Sends one request per call to the app server's single web-service endpoint through OkHttp and
 * turns the JSON reply into a map whose string keys are success, data and error, plus reason in
 * one case. The constructor records the current home activity as context and the name of the class
 * that created the client, which is used only in log lines. send picks GET or POST from the params
 * object. It then parses either a reply keyed by message or one keyed by status, and the action
 * name decides whether data is kept as a plain string, a serialized JSON array or, for the two
 * login actions, a map of fields. When the server reports DB_ERROR outside the splash and login
 * screens, showMaintenanceDialog shows a blocking dialog and sets the shared
 * CommonUtilities.retryCount to 1; every dialog check needs it to be 0, so the dialog does not
 * appear again until something resets it.
 */
package com.ixririx.ioicommunity.utils.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Per-call state lives in instance fields, so calls to send on one instance must not overlap;
 * result and values are reused by each send, not recreated.
 */
public class WebServiceClient {

    /**
     * Tag for every Log call in this class; the caller name is added to some messages instead of
     * the tag.
     */
    private static final String logTag = "c";
    /**
     * Map returned by send; it is created once per instance, so each send overwrites success, data
     * and error in the same object, and a caller holding an earlier result sees it change. A
     * reason entry, once put, is not cleared by later calls.
     */
    HashMap<String, Object> result = new HashMap<>();
    /**
     * Fields of a login reply, filled by the Login and wsLogin cases and stored as result's data;
     * it is the same map object on every call.
     */
    HashMap<String, String> values = new HashMap<>();
    /**
     * Set only when the delayed runnable in showMaintenanceDialog builds the dialog; the OK
     * button's listener reads it to dismiss.
     */
    private AlertDialog dialog;
    /**
     * Simple class name of whoever constructed this client, used only in log output.
     */
    String caller = "";
    /**
     * Action name from the params object; it selects how a successful reply's data is stored.
     */
    String action = "";
    /**
     * Overwritten at the start of each send; only the exact string GET takes the GET branch, and
     * any other value goes to POST.
     */
    String method = "GET";
    /**
     * Home activity at construction time; the maintenance dialog is built against it, and the OK
     * button casts it to Activity to finish it, so it must be an Activity when that dialog
     * appears.
     */
    Context context;

    /**
     * Captures the home activity and the creating class before any request. The class name comes
     * from a fixed stack index, 3, so the result depends on the frames the runtime puts above this
     * constructor and on the constructor being called directly; a subclass constructor or a helper
     * method would shift which frame is read.
     */
    public WebServiceClient() {
        context = CommonUtilities.getCurrentHomeActivity();
        // Example: a frame class a.b.Foo$3 becomes Foo$3 here and Foo after the next line.
        caller = stripPackage(Thread.currentThread().getStackTrace()[3].getClassName());
        caller = stripInnerClass(caller);
    }

    /**
     * Returns the text after the last dot, so a.b.Foo$1 gives Foo$1; a name with no dot is
     * returned as it is, and null or empty gives an empty string.
     */
    private String stripPackage(String clazz) {
        if (clazz == null || "".equals(clazz)) {
            return "";
        }

        int i = clazz.lastIndexOf('.');
        if (i < 0) {
            return clazz;
        }

        return clazz.substring(i + 1);
    }

    /**
     * Runs the request on the calling thread with OkHttp's blocking execute, so a call can wait up
     * to the timeouts below. On Android it must run off the main thread, where a network call
     * raises an exception that the outer catch turns into an error entry. Once the request is
     * under way, failures are reported in the error entry rather than thrown.
     */
    public HashMap<String, Object> send(MultipartParams data) {

        // Defaults for this call: success becomes true only when a later branch sets it, and data
        // stays null unless a case stores it.
        result.put("success", "false");
        result.put("data", null);
        result.put("error", "");

        this.method = data.getRequestType();
        this.action = data.getAction();
        String url = CommonUtilities.appServerUrl;
        // data.post receives the endpoint, and its return value becomes the URL that is logged and
        // used by the GET branch; the POST branch builds the plain endpoint again itself.
        url = data.post(url + "/webService/ioi_webservice.php");
        Log.d(logTag, this.caller + ": " + url);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Connect, read and write each allow 120000 ms, two minutes, before OkHttp gives up with
        // an exception that lands in the outer catch.
        builder.connectTimeout(120000, TimeUnit.MILLISECONDS);
        builder.readTimeout(120000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(120000, TimeUnit.MILLISECONDS);

        // A new client is built on every send, so calls share no connection pool.
        OkHttpClient client = builder.build();
        Request httpRequest;

        if (this.method.equals("GET")) {
            Request.Builder httpRequestbuilder = new Request.Builder();
            httpRequestbuilder.url(url);
            httpRequest = httpRequestbuilder.build();

            try {
                Response httpResponse = client.newCall(httpRequest).execute();
                // isSuccessful means a 2xx code; any other code goes to the status-code messages
                // further down, and the body is not read.
                if (httpResponse.isSuccessful()) {
                    try {
                        // string() reads the whole body into memory; a body that is not a JSON
                        // object makes the constructor throw, and the inner catch records it with
                        // success still false.
                        String jsonString = httpResponse.body().string();
                        JSONObject json = new JSONObject(String.valueOf(jsonString));

                        Log.i(logTag, "caller:" + this.caller);

                        // The server answers in one of two shapes, one with a message key, checked
                        // here, and one with a status key, handled in the else branch; both then
                        // read data, whose expected type depends on the action.
                        if (json.has("message")) {

                            if (json.getString("message").equals("Success")) {
                                result.put("success", "true");

                                // The action decides how data is kept. Example: for
                                // getMyStatementSQL the data value is stored as a string, while an
                                // action not listed must carry a JSON array, which is stored as
                                // its serialized text; a plain string there makes getJSONArray
                                // throw.
                                switch (action) {

                                    // Login copies fourteen named fields; if any one is missing,
                                    // getString throws and the inner catch records the error, with
                                    // data left null.
                                    case "Login":
                                        values.put("token", json.getString("token"));
                                        values.put("userid", json.getString("userid"));
                                        values.put("companyid", json.getString("companyid"));
                                        values.put("companytype", json.getString("companytype"));
                                        values.put("companypropertytype", json.getString("companypropertytype"));
                                        values.put("usertype", json.getString("usertype"));
                                        values.put("username", json.getString("username"));
                                        values.put("usergender", json.getString("usergender"));
                                        values.put("companyname", json.getString("companyname"));
                                        values.put("condoid", json.getString("condoid"));
                                        values.put("companylogo", json.getString("companylogo"));
                                        values.put("userphoto", json.getString("userphoto"));
                                        values.put("language", json.getString("language"));
                                        values.put("profilenumber", json.getString("profilenumber"));
                                        result.put("data", values);
                                        break;

                                    // Only the token is read, but values is the shared field, so
                                    // keys from an earlier Login call on the same instance are
                                    // still in the map.
                                    case "wsLogin":
                                        values.put("token", json.getString("token"));
                                        result.put("data", values);
                                        break;

                                    case "setActiveEmergencyContacts":
                                    case "updtUser":
                                    case "updtCompany":
                                    case "updtUnitStatus":
                                    case "updtVisitorStatus":
                                    case "updtSecurityCompanyInfo":
                                    case "sendEmailVisitorOneTime":
                                    case "sendEmailVisitorMultiple":
                                    case "sendEmailCheckInOut":
                                    case "sendEmailPreRegRegular":
                                    case "sendEmailVisitorRegular":
                                    case "sendEmailPreRegMultiple":
                                    case "sendEmailPreRegOneTime":
                                    case "createRegularVisitLog":
                                    case "addPreVisitor":
                                    case "addResident":
                                    case "addWalkInVisitor":
                                    case "deleteResident":
                                    case "deletePendingResident":
                                    case "addDropOffVisitor":
                                    case "addExtraField":
                                    case "addVisitorPhoto":
                                    case "updtPushNotification":
                                    case "updtPersonalNotes":
                                    case "sendACSPushNotification":
                                    case "sendPushNotification":
                                    case "sendInvitationtoVisitor":
                                    case "stopPanicAlert":
                                    case "updtAndCheckinVisitor":
                                    case "checkinVisitor":
                                    case "deleteEmergencyLink":
                                    case "updtSecurityGuard":
                                    case "approveRejectVisitor":
                                    case "signupNeighbourhood":
                                    case "sendBuzzToManagement":
                                    case "updtGPSLocation":
                                    case "updtNotificationStatus":
                                    case "resetPassword": //same output with updtNotificationStatus
                                    case "Logout": //same output with updtNotificationStatus
                                    case "getCompanyImportantDocuments2": //same output with updtNotificationStatus
                                    case "getCompanyImportantContacts2": //same output with updtNotificationStatus
                                    case "getSecurityCompany2": //same output with updtNotificationStatus
                                    case "getSecurityGuard2": //same output with updtNotificationStatus
                                    case "updtUserPassword": //same output with updtNotificationStatus
                                    case "getMyStatementSQL":
                                        result.put("data", json.getString("data"));
                                        break;

                                    // Lowercase logout differs from the Logout case above: it
                                    // stores the literal Success without reading data, so this
                                    // reply needs no data key.
                                    case "logout":
                                        result.put("data", "Success");
                                        break;

                                    default:
                                        result.put("data", String.valueOf(json.getJSONArray("data")));
                                        break;
                                }

                            } else {
                                // The message text becomes the error, and data is then read as a
                                // code string; a missing data key throws into the inner catch with
                                // success already false.
                                result.put("success", "false");
                                result.put("error", json.getString("message"));
                                switch (json.getString("data")) {
                                    case "DB_ERROR":
                                            // The dialog appears only while retryCount is 0 and
                                            // the home activity is neither the splash screen nor
                                            // the login screen; showMaintenanceDialog sets
                                            // retryCount to 1, so later DB_ERROR replies skip it.
                                            if(CommonUtilities.retryCount == 0 && !CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                                showMaintenanceDialog();
                                        break;
                                    default:
                                        break;
                                }
                                Log.e(logTag, "JSON response:" + result.get("error"));
                            }

                        } else {

                            // A reply with neither a message key nor a status key makes getString
                            // throw here, which ends in the inner catch.
                            if (json.getString("status").equals("Success")) {
                                result.put("success", "true");

                                // Same rule as the message shape, with its own list: listed
                                // actions keep data as a string, and all others must carry a JSON
                                // array.
                                switch (action) {
                                    case "getResident":
                                    case "addResidentEntry":
                                    case "updtVisitorStatus2":
                                    case "checkInVisitor2":
                                    case "editReport2":
                                    case "addDefectTicket":
                                    case "addDefectRating":
                                    case "setDefectCompleted":
                                    case "addDefectSignature":
                                    case "addDefectCase":
                                    case "getDefectReportDetail":
                                    case "updtDefectCase":
                                    case "getGreetingMessage":
                                    case "updtGreetingMessage":
                                    case "getCompanyDocuments":
                                    case "updtDefectTicketStatus":
                                    case "reOpenUnsolvedCase":
                                    case "addAnnouncement3":
                                    case "editAnnouncement3":
                                    case "addMyUnitResident":
                                    case "getNotificationCount2":
                                    case "updtMyVehicle":
                                    case "setSelectedLogin":
                                    case "deleteUnitContact":
                                    case "addUnitContact":
                                    case "acknowledgePanicIncident":
                                    case "updtAnnouncementStatus2":
                                    case "deleteEventAttachment":
                                    case "updtPushNotification":
                                    case "validateActivationCode":
                                    case "getPendingUnitOwner":
                                    case "Logout":
                                    case "getNeighbourhoodInfo2":
                                    case "getAssistanceNumbers2":
                                    case "getCompanyImportantDocuments2":
                                    case "getCompanyImportantContacts2":
                                    case "getActivationCode":
                                    case "validateEmail2":
                                    case "activateROWithExAcc":
                                    case "activateResidentOwnerAcc3":
                                    case "checkOutVisitor2":
                                    case "getSecurityCompany2":
                                    case "getSecurityGuard2":
                                    case "checkInOutVisitorSecondEntry":
                                        result.put("data", json.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(json.getJSONArray("data")));
                                        break;
                                }

                            } else {
                                result.put("success", "false");
                                // In this shape the data value is the error code itself, such as
                                // NOT_BELONGS or DB_ERROR, and it becomes the error.
                                result.put("error", json.getString("data"));
                                // NOT_BELONGS also copies a reason key, which must exist or
                                // getString throws; send never resets this entry, so it stays in
                                // result for later calls on this instance.
                                if(json.getString("data").equals("NOT_BELONGS"))
                                    result.put("reason", json.getString("reason"));
                                else if(json.getString("data").equals("DB_ERROR")){
                                    // Same splash, login and retryCount conditions as the message
                                    // shape, written as nested ifs.
                                    if(!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                        if(CommonUtilities.retryCount == 0)
                                            showMaintenanceDialog();
                                }
                                Log.e(logTag, "JSON response:" + result.get("error"));
                            }
                        }

                    } catch (Exception e) {
                        // Catches JSON errors from parsing or from a missing key; success keeps
                        // the last value put, and error takes the exception message.
                        result.put("error", e.getMessage());
                        Log.e(logTag, "exception", e);
                    }
                } else {

                    // Maps the HTTP code to a fixed message. Example: 404 gives the not-found
                    // text, 500 gives the server-end text, and 401 gives the generic text starting
                    // with Error(401).
                    int statusCode = httpResponse.code();
                    try {
                        if (statusCode == 404) {
                            result.put("error", "Requested resource not found");
                        } else if (statusCode == 500) {
                            result.put("error", "Something went wrong at server end");
                            if(!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                if(CommonUtilities.retryCount == 0) {
                                    // no maintenance dialog is shown for server errors
                                }

                        } else {
                            result.put("error", "Error(" + String.valueOf(statusCode) +
                                    ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                        }
                        Log.e(logTag, "" + result.get("error"));
                    } catch (Exception e) {
                        result.put("error", e.getMessage());
                        Log.e(logTag, "exception", e);
                    }
                }
            } catch (Exception e) {
                // Outer catch for the call itself: connection failures, timeouts and a network
                // call on the main thread all end here, with error set to the exception's message,
                // which may be null.
                result.put("error", e.getMessage());
                Log.e(logTag, "exception", e);
            }
        } else {
            // POST ignores the URL returned by data.post above, sends to the plain endpoint and
            // carries the parameters in the body built by toRequestBody.
            url = CommonUtilities.appServerUrl;
            Request.Builder httpRequestbuilder = new Request.Builder();
            httpRequestbuilder.url(url + "/webService/ioi_webservice.php");
            RequestBody requestBody = data.toRequestBody();
            httpRequestbuilder.post(requestBody);
            httpRequest = httpRequestbuilder.build();

            try {
                Response httpResponse = client.newCall(httpRequest).execute();
                if (httpResponse.isSuccessful()) {

                    // Unlike GET, the body is parsed without an inner try, so parse errors and
                    // missing keys fall to the outer catch; the effect on result is the same.
                    String jsonString = httpResponse.body().string();
                    JSONObject json = new JSONObject(String.valueOf(jsonString));

                    if (json.has("message")) {

                        if (json.getString("message").equals("Success")) {
                            result.put("success", "true");

                            // Only two actions keep data as a string in this shape; every other
                            // action needs a JSON array.
                            switch (action) {
                                case "uploadEmergencyPhotos":
                                case "activateResidentOwnerAcc":
                                    result.put("data", json.getString("data"));
                                    break;
                                default:
                                    result.put("data", String.valueOf(json.getJSONArray("data")));
                                    break;
                            }

                        } else {
                            result.put("success", "false");
                            result.put("error", json.getString("message"));
                            // Same DB_ERROR dialog conditions as the GET branch.
                            switch (json.getString("data")) {
                                case "DB_ERROR":
                                        if(CommonUtilities.retryCount == 0 && !CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                            showMaintenanceDialog();
                                    break;
                                default:
                                    break;
                            }
                            Log.e(logTag, "JSON response:" + result.get("error"));
                        }

                    } else {
                        // A reply with neither key throws here and reaches the outer catch.
                        String status = json.getString("status");
                        if (status.equals("Success")) {
                            result.put("success", "true");

                            // Listed actions keep data as a string; any other action must carry a
                            // JSON array.
                            switch (action) {
                                case "addDefectAttachment":
                                case "addAnnouncementAttachment":
                                case "addAnnouncement3":
                                case "editAnnouncement3":
                                case "addVisitor3":
                                case "addEventAttachment":
                                case "uploadEmergencyPhotos":
                                case "addReportAttachment":
                                case "activateResidentOwnerAcc":
                                case "updtUser2":
                                case "updtNeighbourhoodInfo":
                                case "editVisitor":
                                    result.put("data", json.getString("data"));
                                    break;
                                default:
                                    result.put("data", String.valueOf(json.getJSONArray("data")));
                                    break;
                            }

                        } else {
                            result.put("success", "false");
                            // Unlike the GET status shape, the error here is the status text, not
                            // the data code. data is read only when the screen is neither splash
                            // nor login, and a missing data key then throws to the outer catch
                            // after the error is set.
                            result.put("error", json.getString("status"));
                            if (!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                if (json.getString("data").equals("DB_ERROR"))
                                    if (CommonUtilities.retryCount == 0)
                                        showMaintenanceDialog();
                            Log.e(logTag, "JSON response:" + result.get("error"));
                        }
                    }
                } else {
                    // Same code-to-message mapping as the GET branch.
                    int statusCode = httpResponse.code();

                    try {

                        if (statusCode == 404)
                            result.put("error", "Requested resource not found");
                        else if (statusCode == 500) {
                            result.put("error", "Something went wrong at server end");
                            if(!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity"))
                                if(CommonUtilities.retryCount == 0) {
                                    // no maintenance dialog is shown for server errors
                                }
                        }
                        else
                            result.put("error", "Error(" + String.valueOf(statusCode) +
                                    ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                        Log.e(logTag, "" + result.get("error"));

                    } catch (Exception e) {
                        result.put("error", e.getMessage());
                        Log.e(logTag, "exception", e);
                    }
                }
            } catch (Exception e) {

                // Connection failures and timeouts end here with error set to the exception
                // message.
                result.put("error", e.getMessage());
                Log.e(logTag, "exception", e);

            }
        }

        // Returns the instance's own map, not a copy.
        return result;
    }

    /**
     * Cuts at the last dollar sign, so only one level of nesting goes: Foo$1 gives Foo, but
     * Foo$1$2 gives Foo$1; null or empty gives an empty string.
     */
    private String stripInnerClass(String clazz) {
        if (clazz == null || "".equals(clazz)) {
            return "";
        }

        int i = clazz.lastIndexOf('$');
        if (i < 0) {
            return clazz;
        }

        return clazz.substring(0, i);
    }

    /**
     * Builds a dialog that cannot be cancelled and whose OK button closes the captured activity.
     * Inflating and setting the views happen on the calling thread, while create and show are
     * posted to the main looper with a 1000 ms delay, so they run on the main thread whichever
     * thread calls this.
     */
    public void showMaintenanceDialog() {

        // The layout is inflated from the current home activity, which may differ from the context
        // captured at construction if the screen has changed since.
        final View addDialog = LayoutInflater.from(CommonUtilities.getCurrentHomeActivity()).inflate(R.layout.dialog_action_success, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(addDialog);
        // setCancelable(false) blocks dismissal by back press or by a tap outside, so the OK
        // button is the only way out.
        builder.setCancelable(false);

        final Button btnOk = (Button) addDialog.findViewById(R.id.btn_ok) ;
        final TextView tvMsg = (TextView) addDialog.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) addDialog.findViewById(R.id.layout_root);

        // Set before the delayed show, so any later DB_ERROR check, including one during the 1000
        // ms wait, fails the retryCount == 0 test and shows no second dialog.
        CommonUtilities.retryCount = 1;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog = builder.create();
                // Replaces the window's default background with a transparent one, so only the
                // layout's own drawing shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        }, 1000);

        // The text is set before the dialog exists; the view is already in the builder, so the
        // text appears with it. The message is two string resources joined by a newline.
        tvMsg.setText(context.getResources().getString(R.string.txt_server_under_maintenance) + "\n" + context.getResources().getString(R.string.txt_under_maintenance_msg));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog, then finishes the context, which must be an Activity or
                // the cast throws; retryCount stays 1, so no maintenance dialog appears again
                // until other code resets it.
                dialog.dismiss();
                ((Activity) context).finish();
                CommonUtilities.retryCount = 1;
            }
        });
    }



    // Other names the screens call send by.

    public HashMap<String, Object> sendRequest(MultipartParams data) {
        // Delegates unchanged, so the returned map and shared state behave exactly as in send.
        return send(data);
    }

    /**
     * Same delegation as sendRequest; the method here is still chosen by the params object, not by
     * this name.
     */
    public HashMap<String, Object> post(MultipartParams data) {
        return send(data);
    }
}
