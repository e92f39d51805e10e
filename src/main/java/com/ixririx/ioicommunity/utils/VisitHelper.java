/*
 * Builds multipart requests that ask the web service to email about a pre-registered visit, then
 * sends them off the calling thread. Each public overload starts from params, which fills the
 * fields all three visit types share, including the logged-in user's token. The overload then adds
 * the fields of its own visit type and hands the result to send. Requests are fire and forget:
 * nothing is returned to the caller, and the response is only written to the debug log.
 */
package com.ixririx.ioicommunity.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

/**
 * Asks the web service to email the host about a pre-registered visit, one action for each visit
 * type. The request runs on a background thread, so it may be called from the main thread.
 */
public class VisitHelper {

    /** A one-time visit, with up to five visitors of a group. */
    public void sendVisitEmail(String registrationType, String email, String trackingNo, String hostName,
                               String visitorName, String purpose, String visitDate, String visitTime,
                               String visitor1, String visitor2, String visitor3, String visitor4, String visitor5,
                               String visitorToken, String companyName, String groupNo) {
        // The action name chooses how the server handles the request; the common fields go in
        // first, then the one-time fields below, each under its own key.
        MultipartParams params = params("sendEmailPreRegOneTime", registrationType, email, trackingNo, hostName,
                visitorName, purpose, visitorToken, companyName);
        params.putString("sVisitDate", visitDate);
        params.putString("sVisitTime", visitTime);
        params.putString("sVisitor1", visitor1);
        params.putString("sVisitor2", visitor2);
        params.putString("sVisitor3", visitor3);
        params.putString("sVisitor4", visitor4);
        params.putString("sVisitor5", visitor5);
        params.putString("sGroupNo", groupNo);
        // The call returns as soon as the task is queued, so whether the email went out shows only
        // in the log.
        send(params);
    }

    /** A visit over several days, from the visit date to the departure date. */
    public void sendVisitEmail(String registrationType, String email, String trackingNo, String hostName,
                               String visitorName, String purpose, String visitDate, String visitTime,
                               String departDate, String departTime, String visitorToken, String companyName) {
        // Same common fields as the one-time case, under the multi-day action; dates and times are
        // passed as given, with no format check here.
        MultipartParams params = params("sendEmailPreRegMultiple", registrationType, email, trackingNo, hostName,
                visitorName, purpose, visitorToken, companyName);
        params.putString("sVisitDate", visitDate);
        params.putString("sVisitTime", visitTime);
        params.putString("sDepartDate", departDate);
        params.putString("sDepartTime", departTime);
        send(params);
    }

    /** A regular visit: a Y/N flag and a time for each weekday, between the start and end dates. */
    public void sendVisitEmail(String registrationType, String email, String trackingNo, String hostName,
                               String visitorName, String purpose, String sunday, String monday, String tuesday,
                               String wednesday, String thursday, String friday, String saturday,
                               String sundayTime, String mondayTime, String tuesdayTime, String wednesdayTime,
                               String thursdayTime, String fridayTime, String saturdayTime,
                               String startDate, String endDate, String visitorToken, String companyName) {
        MultipartParams params = params("sendEmailPreRegRegular", registrationType, email, trackingNo, hostName,
                visitorName, purpose, visitorToken, companyName);
        // The three arrays are read by the same index, so their orders must match: at i = 1 the
        // keys are "sMonday" with the monday flag and "sMondayTime" with mondayTime.
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String[] flags = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        String[] times = {sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime};
        for (int i = 0; i < days.length; i++) {
            params.putString("s" + days[i], flags[i]);
            params.putString("s" + days[i] + "Time", times[i]);
        }
        params.putString("sStartDate", startDate);
        params.putString("sEndDate", endDate);
        send(params);
    }

    private MultipartParams params(String action, String registrationType, String email, String trackingNo,
                                   String hostName, String visitorName, String purpose, String visitorToken,
                                   String companyName) {
        MultipartParams params = new MultipartParams();
        params.putString("sAction", action);
        // The session token is read here, on the calling thread and at the time of the call, not
        // when the request runs; SessionManager is built on the current home activity that
        // CommonUtilities holds.
        params.putString("sToken", new SessionManager(CommonUtilities.getCurrentHomeActivity()).getUserDetails().get("token"));
        params.putString("sType", registrationType);
        params.putString("sEmail", email);
        params.putString("sTrackingNo", trackingNo);
        params.putString("sOwnerName", hostName);
        params.putString("sVisitorName", visitorName);
        params.putString("sVisitPurpose", purpose);
        params.putString("sVisitorToken", visitorToken);
        params.putString("sCompanyName", companyName);
        return params;
    }

    /**
     * Only the network call moves to the background; the params are complete before the task
     * starts and are not changed after.
     */
    private void send(final MultipartParams params) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The response map is not checked or passed on; it is logged next to the action so
                // each request can be matched to its answer.
                HashMap<String, Object> response = new WebServiceClient().send(params);
                Log.d("VisitHelper", params.getAction() + ": " + response);
                return null;
            }
        }.execute();
    }
}
