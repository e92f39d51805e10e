/*
 * Reacts to WebView events for the hosted payment page on behalf of a PaymentView. Page starts are
 * checked against the merchant approval, unapproval and return URLs in the bundle, and the code
 * then finishes with a result read from the URL query or asks the view to pull the result from the
 * page by script. Page finishes notify the view, may start a countdown and inject the cancel-link
 * script. SSL problems either proceed for excluded hosts, go to the user in a dialog, or, for
 * handshake failures reported as load errors, end the payment. The countdown is shared state:
 * timerRunning keeps a second one from starting while one runs, and stop cancels it.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sdk.core.common.PaymentGateway;
import sdk.core.common.PaymentUtils;
import sdk.core.common.SdkLogger;
import sdk.core.common.listener.PaymentPageListener;

/**
 * HostInteractor.java
 * Deals the logic for the payment
 *
 */
public class HostInteractor implements PaymentPageListener<PaymentView> {
    private final Bundle paymentBundle;
    private final PaymentGateway sdkManager;
    /**
     * Gateway URL resolved once from the bundle; loadPaymentPage combines it with the bundle into
     * the URL actually loaded.
     */
    private final String requestUrl;
    private final Context context;
    private CountDownTimer paymentTimer;
    /**
     * Set when the countdown starts and cleared when it finishes or is cancelled, so
     * onPageFinished does not start a second countdown over a running one.
     */
    private boolean timerRunning = false;
    /**
     * Passed through to finishWithResult only when the result comes from the return URL query.
     */
    private boolean triggerReturnUrl;

    public HostInteractor(Context context, Bundle paymentBundle) {
        this.context = context;
        this.paymentBundle = paymentBundle;
        sdkManager = PaymentGateway.getInstance();
        requestUrl = sdkManager.getGatewayUrl(context, paymentBundle);
        triggerReturnUrl = paymentBundle.getBoolean("TriggerReturnURL");
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle paymentBundle,
                  PaymentView view) {
        SdkLogger.debug("HostInteractor", "onPageStarted:" + url);

        // The unapproval URL is only checked when no approval URL is set. A match on either asks
        // the view to extract the result by script, and the return URL check below still runs for
        // every page start.
        if (!TextUtils.isEmpty(paymentBundle.getString("MerchantApprovalURL"))) {
            if (url.contains(paymentBundle.getString("MerchantApprovalURL"))) {
                SdkLogger.debug("HostInteractor", "Got approval url ");
                view.extractResultFromPage(webView);
            }
        } else if (!TextUtils.isEmpty(paymentBundle.getString("MerchantUnApprovalURL"))) {
            if (url.contains(paymentBundle.getString("MerchantUnApprovalURL"))) {
                SdkLogger.debug("HostInteractor", "Got unapproval url ");
                view.extractResultFromPage(webView);
            }
        }
        handleReturnUrl(webView, url, paymentBundle, view);
    }


    @Override
    public void onPageFinished(WebView webView, String url, Bundle paymentBundle, PaymentView view) {

        SdkLogger.debug("HostInteractor", "onPageFinished: " + url);
        view.onPageLoaded();
        //Start the payment timer if a time-out is set
        int paymentTimeout = paymentBundle.getInt("PaymentTimeOut");
        if (paymentTimeout > -1 && !timerRunning) {
            startPaymentTimer(paymentTimeout, view);
        }
        // Runs after every finished page so the cancel link of each new page is reported through
        // the script bridge.
        view.injectCancelScript(webView);


    }

    /**
     * Finishes with the result from the return URL query, or extracts the result from the page.
     *
     * @param paymentBundle
     * @param webView
     * @param url
     * @param view
     */
    public void handleReturnUrl(WebView webView, String url, Bundle paymentBundle, PaymentView view) {

        /*To handle return url*/
        if (PaymentUtils.normalizeUrl(url).contains(PaymentUtils.normalizeUrl(paymentBundle.getString("MerchantReturnURL")))) {
            Uri uri = Uri.parse(url);
            // Only an all-digit TxnStatus is taken from the query. For
            // ...?TxnStatus=0&TxnMessage=OK the code finishes with status 0 and all query
            // parameters, while a missing, empty or signed value such as -1 falls back to reading
            // the page.
            if ((uri.getEncodedQuery() != null) && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus"))
                    && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    SdkLogger.debug("HostInteractor", "beforePageStarted: Query params exist");
                    int txnStatus = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    Intent intent = PaymentUtils.buildResultIntent(txnStatus, uri.getQueryParameter("TxnMessage"), PaymentUtils.getQueryParameters(uri));
                    view.finishWithResult(txnStatus, intent, this.triggerReturnUrl);
                } catch (NumberFormatException e) {
                    SdkLogger.debugException("HostInteractor", "TxnStatus is not numerical ", e);
                    view.extractResultFromPage(webView);
                }

            } else {
                SdkLogger.debug("HostInteractor", "Got return url ");
                view.extractResultFromPage(webView);
            }
        }
    }

    /**
     * Helper method to cancel payment timer
     */
    public void cancelPaymentTimer() {
        if (paymentTimer != null) {
            paymentTimer.cancel();
            timerRunning = false;
        }

    }

    @Override
    public void onReceivedError(WebView webView, int error, String description, String failingUrl, Bundle paymentBundle, PaymentView view) {
        // Only SSL handshake failures end the payment; other load errors are left to the WebView.
        // The error code and description go back with the flag false, so the activity stops
        // loading before finishing.
        if (error == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            SdkLogger.info("HostInteractor", "SSL handshake error");
            view.finishWithResult(-6767,
                    PaymentUtils.buildResultIntent(-6767, error + ":" + description, ""), false);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error, Bundle paymentBundle, PaymentView view) {
        boolean excluded = false;
        // An SSL error is let through when the normalized failing URL contains any URLExcluded
        // entry as a substring. Otherwise the user decides in a dialog that proceeds or cancels
        // the handler.
        for (String hostname : (paymentBundle.getStringArray("URLExcluded"))) {
            if (PaymentUtils.normalizeUrl(error.getUrl())
                    .contains(hostname)) {
                excluded = true;
                break;
            }
        }

        if (excluded) {
            handler.proceed();
        } else {
            view.showSslErrorDialog(handler);
        }

    }

    /**
     * Checks connectivity and loads the payment page
     *
     * @param webView
     */
    @Override
    public void loadPaymentPage(PaymentView webView) {
        // Without connectivity the page is never loaded and the view only shows an error.
        if (!PaymentUtils.hasInternetConnection(context)) {
            webView.showNoInternetError();
            return;
        }

        webView.loadUrl(PaymentUtils.buildPaymentUrl(context, paymentBundle, requestUrl));


    }

    /**
     * Method to start the payment timer
     *
     * @param timeout
     * @param paymentPageListener
     */

    public void startPaymentTimer(final int timeout, final PaymentView paymentPageListener) {
        // Converts seconds to milliseconds with one-second ticks, e.g. 120 gives 120000 ms; ticks
        // only log.
        paymentTimer = new CountDownTimer(timeout * 1000, 1000) {

            @Override
            public void onFinish() {
                SdkLogger.debug("HostInteractor", "goFinish():: payment timer");

                // When the countdown ends only a toast is shown, and the payment page stays open.
                paymentPageListener.showPreventBackToast();
                timerRunning = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                SdkLogger.debug("HostInteractor", "onTick():: payment timer");
            }
        };
        // The exit confirmation dialog appears as soon as the countdown starts, not when it ends.
        paymentPageListener.showExitConfirmation();
        SdkLogger.debug("HostInteractor", "payment time-out started");
        paymentTimer.start();
        timerRunning = true;
    }


    /**
     * Stops the payment timer
     */
    @Override
    public void stop() {
        cancelPaymentTimer();
    }
}
