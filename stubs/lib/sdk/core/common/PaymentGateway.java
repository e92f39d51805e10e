// Stand-in for the payment gateway SDK's entry point (billing, not rebuilt). It opens the app's
// payment screen (com.obsaria.sdk.payment.PaymentActivity) for request code 321 and answers status
// queries. No payment is ever made here: a status query answers "1" (failed, not paid) unless a
// test has set another answer with setStatusAnswer.
package sdk.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import sdk.core.common.listener.StatusCallback;
import sdk.core.common.response.PaymentStatusResponse;

public class PaymentGateway {

    private static final PaymentGateway instance = new PaymentGateway();
    private static String answerStatus = "1";
    private static String answerMessage = "Transaction failed";

    public static PaymentGateway getInstance() {
        return instance;
    }

    /** For tests only: the status the next queries answer. */
    public static void setStatusAnswer(String txnStatus, String txnMessage) {
        answerStatus = txnStatus;
        answerMessage = txnMessage;
    }

    /**
     * Opens the payment screen. The result goes to the fragment on screen (the one that asked,
     * which handles request code 321), else to the activity.
     */
    public void launch(Bundle payment, Activity activity) {
        Intent intent = new Intent().setClassName(activity, "com.obsaria.sdk.payment.PaymentActivity").putExtras(payment);
        Fragment shown = activity instanceof FragmentActivity ? shownFragment(((FragmentActivity) activity).getSupportFragmentManager()) : null;
        if (shown != null) {
            shown.startActivityForResult(intent, 321);
        } else {
            activity.startActivityForResult(intent, 321);
        }
    }

    public void startPayment(Bundle payment, Activity activity) {
        launch(payment, activity);
    }

    public void requestPayment(Bundle payment, Activity activity) {
        launch(payment, activity);
    }

    /** The innermost visible fragment, following the pages a pager shows. */
    private static Fragment shownFragment(FragmentManager fm) {
        Fragment shown = null;
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden() && f.isMenuVisible() && f.getView() != null) {
                shown = f;
            }
        }
        if (shown == null) {
            return null;
        }
        Fragment child = shownFragment(shown.getChildFragmentManager());
        return child != null ? child : shown;
    }

    public String getGatewayUrl(Context context, Bundle payment) {
        String url = payment.getString("PaymentGateway");
        return url == null ? "" : url;
    }

    public String getPaymentUrl(Context context, Bundle payment) {
        return getGatewayUrl(context, payment);
    }

    /** Answers on the main thread with the set answer: not paid unless a test said otherwise. */
    public void queryStatus(Context context, final Bundle query, final StatusCallback callback) {
        final PaymentStatusResponse response = new PaymentStatusResponse(answerStatus, answerMessage,
                "{\"PaymentID\":\"" + query.getString("PaymentID") + "\",\"TxnStatus\":\"" + answerStatus + "\"}");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }
}
