/*
 * Sends one request to the app server's web service and returns the outcome as a map with success,
 * data and error keys. sendRequest reads sAction and sRequestType from the parameters'
 * query-string form, then issues a GET or POST through loopj's SyncHttpClient, which blocks the
 * calling thread and runs the response handler before returning, so the map is filled by the time
 * it is returned. The handler accepts two reply shapes, one keyed by message and one by status,
 * and stores data either as plain text or as a re-serialized JSON array depending on the action. A
 * DB_ERROR reply can trigger showMaintenanceDialog, whose OK button finishes the current activity.
 * result, loginData, action and requestMethod are instance fields, so their values persist between
 * calls on the same object.
 */
package com.ixririx.ioicommunity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.PanicButtonNewActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NeighbourDetailFragment {
    /**
     * Assigned only inside the delayed runnable in showMaintenanceDialog; the OK button reads it,
     * which can only be clicked after that runnable has shown the dialog.
     */
    private AlertDialog maintenanceDialog;
    /**
     * One map per instance, returned by every sendRequest call, so a caller holding an earlier
     * result sees it overwritten by the next request.
     */
    HashMap<String, Object> result = new HashMap<String, Object>();
    /**
     * Not cleared between calls: after a Login, a later wsLogin on the same instance replaces only
     * token and keeps the other keys.
     */
    HashMap<String, String> loginData = new HashMap<String, String>();

    String callerName = "";
    String action = "";
    /**
     * action and requestMethod keep their last values, so a request without sAction or
     * sRequestType reuses those of the previous request on this instance, or an empty action and
     * GET on the first.
     */
    String requestMethod = "GET";

    /**
     * Captured once when the instance is created; the dialog builder and the OK handler use this
     * context, not the home activity current at display time.
     */
    Context context = CommonUtilities.getCurrentHomeActivity();

    /**
     * Returns the part after the last dot, for example com.example.ui.HomeActivity$1 gives
     * HomeActivity$1; a name without a dot is returned unchanged, and null or empty gives an empty
     * string.
     */
    private static String getSimpleClassName(String actCls_name) {

        if (actCls_name == null || "".equals(actCls_name)) {

            return "";
        }

        int lastDot = actCls_name.lastIndexOf('.');

        if (lastDot < 0) {

            return actCls_name;
        }

        return actCls_name.substring(lastDot + 1);
    }

    public HashMap<String, Object> sendRequest(RequestParams requestParams) {
        // Only these three keys are reset; a reason key left by an earlier NOT_BELONGS reply stays
        // in the map.
        result.put("success", "false"); //Default success: false
        result.put("data", null);       //Default data: null
        result.put("error", "");        //Default error: EMPTY

        // Frame 3 is taken as the method that called sendRequest; for com.example.LoginActivity$2
        // the two helpers yield LoginActivity. callerName is only written to the log in the GET
        // success handler.
        callerName = getOuterClassName(getSimpleClassName(String.valueOf(Thread.currentThread().getStackTrace()[3].getClassName())));

        try {
            // The string form is split into key=value pairs, for example
            // sAction=addResident&sRequestType=POST gives action addResident and method POST.
            String request_query_string = String.valueOf(requestParams);
            String[] pvpArray = request_query_string.split("&");
            String[][] pvpPairs = new String[pvpArray.length][];
            int ixx_wx = 0;
            for (String x : pvpArray) {
                // A pair without = yields a one-element array, so reading x[1] for sAction or
                // sRequestType throws; the catch logs it and the request still goes out with the
                // previous action and method. A value containing = is cut at that sign.
                String[] pvp = x.split("=");
                pvpPairs[ixx_wx] = pvp;
                ixx_wx++;
            }
            for (String[] x : pvpPairs) {
                //x[0] = key; x[1] = value;
                if (x[0].equals("sRequestType")) {
                    requestMethod = x[1];
                }
                if (x[0].equals("sAction")) {
                    action = x[1];
                }
            }
        } catch (Exception e) {
            Log.e("WebService", "error:" + e);
        }

        AsyncHttpClient client;
        if (Build.VERSION.SDK_INT <= 23) {
            // Android 6.0 and older: client with fixNoHttpResponseException enabled and explicit HTTP/HTTPS ports
            client = new SyncHttpClient(true, 80, 443);
        } else {
            client = new SyncHttpClient();
        }
        client.setTimeout(120000); //2 minutes = 120,000ms

        // Logs the query-string URL even when the request will be sent as a POST.
        Log.d("WebService", CommonUtilities.appServerUrl + "/webService/ioi_webservice.php?" + requestParams);

        // Any method text other than exactly GET, including a lowercase get, takes the POST
        // branch.
        if (requestMethod.equals("GET")) {
            // The GET and POST handlers differ in which actions keep data as text and in what a
            // failed status reply puts into error.
            client.get(CommonUtilities.appServerUrl + "/webService/ioi_webservice.php", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK " - Success

                    try {
                        // UTF-8 must be supported by every Java platform, so the
                        // UnsupportedEncodingException catch below exists only because the
                        // exception is checked.
                        String str = new String(responseBody, "UTF-8");
                        JSONObject jObj = new JSONObject(str);
                        Log.i("WebService", "caller:" + callerName);

                        // Replies with a message key use it as the outcome; replies without it
                        // must carry status, or getString throws and the catch records a parse
                        // error.
                        if (jObj.has("message")) {
                            if (jObj.getString("message").equals("Success")) {
                                result.put("success", "true");

                                // success is already true here, so if a key read below is missing,
                                // the JSONException leaves success true, data null and error set
                                // to the parse message.
                                switch (action) {
                                    case "Login":
                                        // All fourteen fields must be present; each is copied as a
                                        // string into loginData, which is then stored as data.
                                        loginData.put("token", jObj.getString("token"));
                                        loginData.put("userid", jObj.getString("userid"));
                                        loginData.put("companyid", jObj.getString("companyid"));
                                        loginData.put("companytype", jObj.getString("companytype"));
                                        loginData.put("companypropertytype", jObj.getString("companypropertytype"));
                                        loginData.put("usertype", jObj.getString("usertype"));
                                        loginData.put("username", jObj.getString("username"));
                                        loginData.put("usergender", jObj.getString("usergender"));
                                        loginData.put("companyname", jObj.getString("companyname"));
                                        loginData.put("condoid", jObj.getString("condoid"));
                                        loginData.put("companylogo", jObj.getString("companylogo"));
                                        loginData.put("userphoto", jObj.getString("userphoto"));
                                        loginData.put("language", jObj.getString("language"));
                                        loginData.put("profilenumber", jObj.getString("profilenumber"));

                                        result.put("data", loginData);
                                        break;

                                    case "wsLogin":
                                        loginData.put("token", jObj.getString("token"));

                                        result.put("data", loginData);
                                        break;

                                    // These actions keep data as text, leaving callers to parse
                                    // it.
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
                                    case "resetPassword":
                                    case "Logout":
                                    case "getCompanyImportantDocuments2":
                                    case "getCompanyImportantContacts2":
                                    case "getSecurityCompany2":
                                    case "getSecurityGuard2":
                                    case "updtUserPassword":
                                    case "getMyStatementSQL":
                                        result.put("data", jObj.getString("data"));
                                        break;
                                    // Lowercase logout stores the literal Success without reading
                                    // data, unlike Logout in the list above.
                                    case "logout":
                                        result.put("data", "Success");
                                        break;
                                    default:
                                        // Every other action expects data to be a JSON array; if
                                        // it is an object or a string, getJSONArray throws and the
                                        // catch records a parse error.
                                        result.put("data", String.valueOf(jObj.getJSONArray("data")));
                                }

                            } else {
                                // In the message shape, the server's message text becomes error.
                                result.put("success", "false");
                                result.put("error", jObj.getString("message"));

                                // The dialog appears only while retryCount is 0 and the home
                                // activity is neither SplashScreen nor LoginActivity;
                                // showMaintenanceDialog sets retryCount to 1, so further DB_ERROR
                                // replies do not show it again.
                                if (jObj.getString("data").equals("DB_ERROR")) {
                                    if (CommonUtilities.retryCount == 0 && !CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) {
                                        showMaintenanceDialog();
                                    }
                                }

                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        } else {
                            // The status shape carries its outcome in status and, on failure, an
                            // error code in data.
                            if (jObj.getString("status").equals("Success")) {
                                result.put("success", "true");

                                // Names such as Logout, updtPushNotification and getSecurityGuard2
                                // appear in both GET switches, so they get text data whichever
                                // shape the server uses.
                                switch (action) {
                                    case "addDefectCase":
                                    case "getDefectReportDetail":
                                    case "updtDefectCase":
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
                                    case "getResident":
                                    case "addResidentEntry":
                                    case "updtVisitorStatus2":
                                    case "checkInVisitor2":
                                    case "editReport2":
                                    case "addDefectTicket":
                                    case "addDefectRating":
                                    case "setDefectCompleted":
                                    case "addDefectSignature":
                                    case "getMyInvoicesSQL":
                                        result.put("data", jObj.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jObj.getJSONArray("data")));
                                }

                            } else {
                                result.put("success", "false");
                                // Here error holds the data code, for example NOT_BELONGS or
                                // DB_ERROR, rather than a message.
                                result.put("error", jObj.getString("data"));
                                if (jObj.getString("data").equals("NOT_BELONGS")) {
                                    // Only NOT_BELONGS copies reason; if the reason key is
                                    // missing, getString throws into the parse-error catch.
                                    result.put("reason", jObj.getString("reason"));
                                } else if (jObj.getString("data").equals("DB_ERROR")) {
                                    if ((!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) && CommonUtilities.retryCount == 0) {
                                        showMaintenanceDialog();
                                    }
                                }

                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        }

                    } catch (JSONException e) {
                        // success keeps whatever value it had when the exception was thrown.
                        result.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("WebService", result.get("error") + "");
                        e.printStackTrace();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                }


                // success stays false from the defaults set at the start of sendRequest; only
                // error is written.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when response HTTP status is "4XX" ( Error ) OR when IOException was thrown or HTTP call can't be made

                    if (statusCode == 404) {
                        result.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        result.put("error", "Something went wrong at server end");
                        if (!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) {
                            if (CommonUtilities.retryCount == 0) {
                                // The maintenance dialog is not shown for server errors
                            }
                        }
                    } else {
                        // Every status other than 404 and 500 ends here, including failures that
                        // produced no HTTP reply.
                        result.put("error", "Error(" + statusCode + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("WebService", result.get("error") + "");
                }
            });
        } else {
            client.post(CommonUtilities.appServerUrl + "/webService/ioi_webservice.php", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK " - Success
                    String str = "";

                    try {
                        // Decoded before parsing so the catch below can log the raw text; if
                        // decoding failed, str stays empty and the JSON parse throws.
                        str = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }

                    try {
                        JSONObject jObj = new JSONObject(str);

                        if (jObj.has("message")) {
                            if (jObj.getString("message").equals("Success")) {
                                result.put("success", "true");

                                // In the POST message shape, only uploadEmergencyPhotos and
                                // activateResidentOwnerAcc keep data as text.
                                switch (action) {
                                    case "uploadEmergencyPhotos":
                                    case "activateResidentOwnerAcc":
                                        result.put("data", jObj.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jObj.getJSONArray("data")));
                                }
                            } else {
                                result.put("success", "false");
                                result.put("error", jObj.getString("message"));

                                if (jObj.getString("data").equals("DB_ERROR")) {
                                    if (CommonUtilities.retryCount == 0) {
                                        if (!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) {
                                            showMaintenanceDialog();
                                        }
                                    }
                                }
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        } else {
                            if (jObj.getString("status").equals("Success")) {
                                result.put("success", "true");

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
                                    case "updtVisitorStatus2":
                                        result.put("data", jObj.getString("data"));
                                        break;
                                    default:
                                        result.put("data", String.valueOf(jObj.getJSONArray("data")));
                                }
                            } else {
                                result.put("success", "false");
                                // Unlike the GET handler, a failed status reply stores the status
                                // text in error rather than the data code.
                                result.put("error", jObj.getString("status"));
                                if (!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) {
                                    // data is read only when the home activity is neither
                                    // SplashScreen nor LoginActivity, so on those screens a
                                    // missing data key causes no parse error.
                                    if (jObj.getString("data").equals("DB_ERROR")) {
                                        if (CommonUtilities.retryCount == 0) {
                                            showMaintenanceDialog();
                                        }
                                    }
                                }
                                Log.e("WebService", "JSON response:" + result.get("error"));
                            }
                        }

                    } catch (JSONException e) {
                        result.put("error", "Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("WebService", result.get("error") + " response=" + str);
                        e.printStackTrace();

                    }


                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Only emergency photo uploads drive the static progress bar on
                    // PanicButtonNewActivity; both longs are cast to int, so sizes above
                    // Integer.MAX_VALUE wrap.
                    if (action.equals("uploadEmergencyPhotos")) {
                        PanicButtonNewActivity.uploadProgressBar.setMax((int) totalSize);
                        PanicButtonNewActivity.uploadProgressBar.setProgress((int) bytesWritten);
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when response HTTP status is "4XX" ( Error ) OR when IOException was thrown or HTTP call can't be made

                    if (statusCode == 404) {
                        result.put("error", "Requested resource not found");
                    } else if (statusCode == 500) {
                        result.put("error", "Something went wrong at server end");
                        if (!CommonUtilities.homeActivityName.equals("SplashScreen") && !CommonUtilities.homeActivityName.equals("LoginActivity")) {
                            if (CommonUtilities.retryCount == 0) {
                                // The maintenance dialog is not shown for server errors
                            }
                        }
                    } else {
                        // Same error texts as the GET handler; success stays false here too.
                        result.put("error", "Error(" + statusCode + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("WebService", result.get("error") + "");
                }
            });
        }
        return result;
    }

    /*
    Strips the inner class part ("$...") from a class name
     */
    private static String getOuterClassName(String act_name) {

        // Cuts at the last $, so HomeActivity$2 gives HomeActivity and Outer$Inner$1 gives
        // Outer$Inner; a name without $ is returned unchanged, and null or empty gives an empty
        // string.
        if (act_name == null || "".equals(act_name)) {

            return "";
        }

        int dollar = act_name.lastIndexOf('$');

        if (dollar < 0) {

            return act_name;
        }

        return act_name.substring(0, dollar);
    }


    /**
     * Shows the server maintenance dialog after a short delay; OK finishes the current activity.
     */
    public void showMaintenanceDialog() {
        // The layout is inflated from the current home activity, while the builder and the finish
        // call use the context captured when this object was created.
        View dialogView = LayoutInflater.from(CommonUtilities.getCurrentHomeActivity()).inflate(R.layout.dialog_action_success, null);

        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(dialogView);
        b.setCancelable(false);

        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout rl_main = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // Set before the dialog appears, so later DB_ERROR checks, which all require retryCount 0,
        // do not queue a second dialog.
        CommonUtilities.retryCount = 1;
        // The dialog is created and shown on the main thread after 1000 ms, because the response
        // handler that calls this method runs on whichever thread called sendRequest.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                maintenanceDialog = b.create();
                maintenanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                maintenanceDialog.show();
            }
        }, 1000);

        // The text is set at once; the view is already attached to the builder, so it is in place
        // when the delayed runnable shows the dialog.
        tv_msg.setText(context
                .getResources()
                .getString(R.string.txt_server_under_maintenance)
                + "\n" + context
                .getResources()
                .getString(R.string.txt_under_maintenance_msg));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires context to be an Activity and throws otherwise.
                maintenanceDialog.dismiss();
                ((Activity) context).finish();
                CommonUtilities.retryCount = 1;
            }
        });
    }
}
