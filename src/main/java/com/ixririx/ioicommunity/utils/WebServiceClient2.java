/*
 * Sends one request to the merchant web service, blocks until it is handled, and returns a map
 * with the keys success, data and error. send first resets those three entries, then scans the
 * encoded parameters for sRequestType and sAction. The request type picks a GET or a POST, and the
 * action decides how a GET's data field is stored. The response handlers write into the same
 * results map that send returns, and this works because the synchronous client runs them before
 * send continues. The results map and the caller, action and requestType fields belong to the
 * instance, so their values carry over between calls on one object.
 */
package com.ixririx.ioicommunity.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient2 {

    /**
     * Shared by send and every handler. The same map object is returned on each call, so a map
     * kept from an earlier send changes when send runs again.
     */
    HashMap<String,Object> results = new HashMap<String,Object>();
    /**
     * Outer class name of the caller, used only in a log line of the GET success handler.
     */
    String caller = "";
    /**
     * action and requestType are overwritten only when the payload names them, so a payload
     * without sAction keeps the action from the previous call on this instance.
     */
    String action = "";
    /**
     * Any value other than exactly GET, including get in lower case, leads to a POST.
     */
    String requestType  = "GET";

    public HashMap<String,Object> send(RequestParams p ){
        // Reset before each request so that a failure path, which writes only error, leaves
        // success as false and data as null.
        results.put("success","false");
        results.put("data",null);
        results.put("error","");

        // Takes the class name from a frame above send in the current stack trace, then trims the
        // package and the inner-class suffix, so com.x.HomeActivity$2 becomes HomeActivity.
        caller = outerClassName(simpleName(String.valueOf(Thread.currentThread().getStackTrace()[3].getClassName())));

        try {
// Parse Payload for request type
            String[] prms = String.valueOf(p).split("&");
            // Relies on the text form of RequestParams being key=value pairs joined by &; for
            // example, sAction=getList&sRequestType=POST gives action getList and requestType
            // POST.
            String[][] result = new String[prms.length][];
            int r = 0;
            for (String row : prms) {
                // A pair with no = yields a one-element row. If such a key matches, reading its
                // second column throws, and the catch below logs it while send carries on with the
                // earlier values.
                result[r++] = row.split("=");
            }

            for (String[] columns : result) {
                if(columns[0].equals("sRequestType")) {
                    requestType = columns[1];
                }
                if(columns[0].equals("sAction")) {
                    action = columns[1];
                }
            }
        }
        catch (Exception ex) {
            Log.e("iMerchantWebService","error:" + ex);
        }
        // SyncHttpClient runs the handler on the calling thread before get or post returns, so
        // results is filled by the time it is returned, and the caller stays blocked for up to the
        // timeout.
        AsyncHttpClient httpClientGet = new SyncHttpClient();
        // The timeout is in milliseconds: 120 * 1000 = 120 seconds.
        httpClientGet.setTimeout(120 * 1000);
        Log.d("iMerchantWebService", CommonUtilities.merchantUrl + "/webService/ineighbour.php?" + p);

        // Making a request to url and getting response

        if (requestType.equals("GET")) {

            // The parameters are passed separately from the URL, and the client adds them to the
            // request.
            httpClientGet.get(CommonUtilities.merchantUrl + "/webService/ineighbour.php?" ,p, new AsyncHttpResponseHandler() {
                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {

                    String resp = "";
                    try {

                        resp =  new String(response, "UTF-8");
                        JSONObject res = new JSONObject(resp);

                        Log.i("iMerchantWebService","caller:" +caller);
                        // Two reply shapes are handled. In one, a message field equal to Success
                        // means success and any other message is the error text. In the other, a
                        // status field decides success and the error text comes from data.
                        if(res.has("message")) {
                            if (res.getString("message").equals("Success")) {
                                results.put("success", "true");
                    switch (action) {
                                default:
                                    // getJSONArray throws if data is missing or is not an array;
                                    // the JSONException handler then sets error, while success has
                                    // already been set to true.
                                    results.put("data",String.valueOf(res.getJSONArray("data")));
                            }
                            }else {
                                results.put("success", "false");
                                results.put("error",res.getString("message"));
                                Log.e("iMerchantWebService", "JSON response:" +results.get("error"));
                            }
                        }else {
                            // If the reply has no message key and also lacks status, getString
                            // throws and control lands in the JSONException handler.
                            if (res.getString("status").equals("Success")) {
                                results.put("success", "true");
                                switch (action) {
                                    // For updateReview, data is kept as a plain string; every
                                    // other action expects a JSON array and stores its text form.
                                    case "updateReview":
                                        results.put("data",res.getString("data"));
                                        break;
                                    default:
                                        results.put("data",String.valueOf(res.getJSONArray("data")));
                                }
                            } else {
                                results.put("success", "false");
                                results.put("error",res.getString("data"));
                                Log.e("iMerchantWebService","JSON response:"  +results.get("error"));
                            }
                        }
                    } catch (JSONException e) {
                        // success is not touched here, so it keeps whatever value was written
                        // before the exception.
                        results.put("error","Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("iMerchantWebService",results.get("error")+"");
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // When the response returned by REST has Http response code other than '200'
                @Override
                public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable e) {

                    // Only the error entry is written on failure, so success and data keep their
                    // reset values of false and null.
                    if (status == 404) {
                        results.put("error", "Requested resource not found");
                    } else if (status == 500) {
                        results.put("error", "Something went wrong at server end");
                    } else {
                        results.put("error", "Error(" + String.valueOf(status) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("iMerchantWebService",results.get("error")+"");
                }
            });
        }else {
            // POST replies set only success and error, so data stays null.
            httpClientGet.post(CommonUtilities.merchantUrl + "/webService/ineighbour.php?" ,p, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    String resp = "";
                    try {

                        resp =  new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        // If decoding failed, resp is still empty, and parsing it throws into the
                        // JSONException handler below.
                        JSONObject res = new JSONObject(resp);
                        if(res.has("message")) {
                            if (res.getString("message").equals("Success")) {
                                results.put("success", "true");
                            }else {
                                results.put("success", "false");
                                results.put("error",res.getString("message"));
                                Log.e("iMerchantWebService", "JSON response:" +results.get("error"));
                            }
                        }else {
                            if (res.getString("status").equals("Success")) {
                                results.put("success", "true");
                            } else {
                                results.put("success", "false");
                                // Unlike the GET path, the error text here is the status value
                                // itself, not the data field.
                                results.put("error",res.getString("status"));
                                Log.e("iMerchantWebService","JSON response:"  +results.get("error"));
                            }
                        }
                    } catch (JSONException e) {
                        results.put("error","Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                        Log.e("iMerchantWebService",results.get("error") + " response=" + resp);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                    // When the response returned by REST has Http response code other than '200'
                    if (status == 404) {
                        results.put("error", "Requested resource not found");
                    } else if (status == 500) {
                        results.put("error", "Something went wrong at server end");
                    } else {
                        results.put("error", "Error(" + String.valueOf(status) + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well");
                    }
                    Log.e("iMerchantWebService",results.get("error")+"");
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {

                }
            });
        }

        return results;
    }

    /**
     * Returns the part after the last dot, so com.a.Main$1 gives Main$1; null or empty input gives
     * an empty string.
     */
    private static String simpleName(String fqcn) {
		if (fqcn == null || "".equals(fqcn)) {
			return "";
		}
		// Strip the package name.
		int ix = fqcn.lastIndexOf('.');
		if (ix < 0) {
			return fqcn;
		}
		return fqcn.substring(ix + 1);
	}

	/**
	 * Cuts at the last $ only, so Main$1 gives Main, but Main$Inner$1 gives Main$Inner.
	 */
	private static String outerClassName(String fullClassName) {
		if (fullClassName == null || "".equals(fullClassName)) {
			return "";
		}
		int ix = fullClassName.lastIndexOf('$');
		if (ix < 0) {
			return fullClassName;
		}
		return fullClassName.substring(0, ix);
	}
}
