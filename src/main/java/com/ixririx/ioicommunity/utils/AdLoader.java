/*
 * Fetches one advertisement record for a company and turns it into a display link. The constructor
 * stores its arguments and immediately calls loadAd, which starts an AdTask only when the network
 * and device checks pass, and otherwise closes the progress dialog and shows an error dialog.
 * AdTask sends the action, token and type in the background and reads advId and advType from the
 * first data record. It then builds adLink on the main thread, so getAdType and getAdLink return
 * null until the task has progressed that far.
 */
package com.ixririx.ioicommunity.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    private String adAction = "getIadv";
    /**
     * adType and adId are written in doInBackground and adLink in onPostExecute; companyId is
     * never sent, only used to build adLink.
     */
    private String token, companyId, type, adType, adId, adLink;;
    private Activity activity;
    /**
     * Static, so it holds the most recently started task across all AdLoader instances; each
     * loadAd call replaces it.
     */
    public static AdTask currentTask;
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    JSONArray dataArray;
    Boolean success;


    /**
     * Constructor
     */
    public AdLoader(Activity activity, String token, String companyId, String type) {

        this.activity = activity;
        this.token = token;
        this.companyId = companyId;
        this.type = type;

        loadAd();

    }

    public String getAdType() {
        return adType;
    }

    public String getAdLink() {
        return adLink;
    }

    public void loadAd() {
        if (CommonUtilities.isNetworkAvailable(activity)) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                currentTask = new AdTask(adAction, token, type);
                currentTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = activity.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(activity, message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = activity.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(activity, message, false);
        }
    }


    public class AdTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, type;
        WebServiceClient caller = new WebServiceClient();

        AdTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);

            response = caller.send(requestParams);

            // The data branch below runs only when the success entry parses as true.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // loadAd passes adAction itself, so this comparison holds for tasks it starts.
                    if (action == adAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Only the first record is used; an empty array makes getJSONObject throw,
                        // which the catch logs, leaving adId and adType unset.
                        JSONObject obj = dataArray.getJSONObject(0);
                        adId = obj.getString("advId");
                        adType = obj.getString("advType");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("iAdWebService", "Fail to catch json data. ");
                }
            } else {
                Log.e("iAdWebService", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // For example, with companyId 42 and advId 7 the link ends in
            // /app/ad.php?iCompany=42&iAdId=7.
            if (success) {
                adLink = CommonUtilities.adhubUrl + "/app/ad.php?iCompany=" + companyId + "&iAdId=" + adId;
                Log.d("frag", "diplaylink: " + adLink + " advtype: " + adType);
            }
        }
    }

}
