/*
 * Turns what the payment page reports into a final result for a PaymentView. handlePageLoaded
 * judges a loaded URL and an optional result URL. handleResultContent parses a result taken from
 * the page either as JSON or as form markup. queryPaymentStatus asks the gateway for the status,
 * and StatusQueryCallback and StatusPollTimer query again while it is pending. The
 * paymentCompleted flag makes handlePageLoaded ignore repeat results; it is set here and by
 * markCompleted, and cleared by resetPending and the poll callback, while queryAttempts counts
 * polls.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sdk.core.common.PaymentGateway;
import sdk.core.common.PaymentUtils;
import sdk.core.common.SdkLogger;
import sdk.core.common.request.PaymentRequest;

/**
 * PaymentInteractorImpl.java
 * Deals the logic for the payment
 */
public class PaymentInteractorImpl implements PaymentInteractor {
    boolean paymentCompleted = false;
    private boolean isMpe = false;
    private boolean mpeCancelled = false;
    private Bundle bundle;
    private PaymentGateway sdkManager;
    private Context context;
    /**
     * Holds the gateway URL from getGatewayUrl; handlePageLoaded treats URLs containing it as
     * belonging to the gateway.
     */
    private String returnUrlMarker;
    final boolean triggerReturnUrl;
    int queryAttempts = 0;

    public PaymentInteractorImpl(Context context, Bundle paymentBundle) {
        this.context = context;
        bundle = paymentBundle;

        sdkManager = PaymentGateway.getInstance();
        returnUrlMarker = sdkManager.getGatewayUrl(context, paymentBundle);
        // With an MPE token, every handlePageLoaded call before onResume only shows a warning and
        // records a pending cancel.
        isMpe = paymentBundle.getString("TokenType").equalsIgnoreCase("MPE");
        triggerReturnUrl = paymentBundle.getBoolean("TriggerReturnURL");
    }


    @Override
    public void markCompleted() {
        this.paymentCompleted = true;
    }

    private void parseJsonResult(String bundle, PaymentView view) {
        try {
            SdkLogger.debug("PaymentInteractorImpl", "returnJSONResult: " + bundle);
            // Expects TxnStatus as a numeric string plus a TxnMessage, e.g.
            // {"TxnStatus":"0","TxnMessage":"OK"}. Bad JSON, a missing key or a non-numeric status
            // is caught and reported as a parse failure.
            JSONObject jsonObject = new JSONObject(bundle);


            /*get result*/
            int txnStatus = Integer.parseInt(jsonObject.getString("TxnStatus"));
            String txnMessage = jsonObject.getString("TxnMessage");

            SdkLogger.debug("PaymentInteractorImpl", "result " + jsonObject.toString());
            // The whole JSON object is returned as the result data.
            Intent intent = PaymentUtils.buildResultIntent(txnStatus, txnMessage, jsonObject.toString());
            view.finishWithResult(txnStatus, intent, triggerReturnUrl);
        } catch (Exception e) {
            view.showParseFailure();

        }
    }

    @Override
    public void handlePageLoaded(PaymentView view, String url, String resultBundle) {
        //intercept result bundled in merchantReturnUrl
        if (isMpe) {
            // The cancel result itself is delivered by onResume.
            view.showPreventExitToast();
            mpeCancelled = true;
            return;
        }
        // Ignore results after the payment has completed

        if (!paymentCompleted) {
            // With no result, a URL outside the gateway counts as a failure and blocks later
            // results, while an empty URL or a gateway URL ends as a buyer cancel with -999.
            if (TextUtils.isEmpty(resultBundle)) {
                if (!TextUtils.isEmpty(url) && !url.contains(returnUrlMarker)) {
                    // Unknown return URL from gateway
                    paymentCompleted = true;
                    view.showParseFailure();
                } else {
                    Intent intent = PaymentUtils.buildResultIntent(-999, "Buyer cancelled", "");
                    view.finishWithResult(-999, intent, false);
                }
            } else {
                // Check whether merchant return URL contain result
                if (url.contains(returnUrlMarker) && !TextUtils.isEmpty(resultBundle)) {
                    // Parse get parameters from Result Bundle
                    Uri myUri = Uri.parse(resultBundle);
                    // The result must carry an all-digit TxnStatus query parameter, e.g.
                    // ...?TxnStatus=1&TxnMessage=Failed; otherwise the buyer is treated as having
                    // cancelled.
                    if ((myUri.getEncodedQuery() == null) || TextUtils.isEmpty(myUri.getQueryParameter("TxnStatus"))
                            || !TextUtils.isDigitsOnly(myUri.getQueryParameter("TxnStatus"))) {
                        // Query parameter does not exist
                        Intent failIntent = PaymentUtils.buildResultIntent(-999, "Buyer cancelled", "");
                        view.finishWithResult(-999, failIntent, false);
                    } else {

                        // When the return URL is to be followed, the result URL is loaded in the
                        // WebView instead of finishing here.
                        if (triggerReturnUrl) {
                            view.loadUrl(resultBundle);
                        } else {
                            SdkLogger.debug("PaymentInteractorImpl", "onPageStarted: Query params exist");
                            int statusCode = Integer.parseInt(myUri.getQueryParameter("TxnStatus"));
                            Intent paramsIntent = PaymentUtils.buildResultIntent(statusCode, myUri.getQueryParameter("TxnMessage"), PaymentUtils.getQueryParameters(myUri));
                            view.finishWithResult(statusCode, paramsIntent, false);
                        }
                    }
                } else {
                    // A result arriving on a page outside the gateway is a failure and blocks
                    // later results.
                    paymentCompleted = true;
                    view.showParseFailure();
                }
            }

        } else {
            // ignore second result
            view.ignoreDuplicateResult();
        }
    }


    @Override
    public void handleResultContent(String jsonBundle, String formBundle, PaymentView view) {
        //Get response from form or json directly
        if (!TextUtils.isEmpty(jsonBundle)) {
            // JSON built from the form's inputs is preferred; raw form markup is only parsed when
            // the JSON is empty.
            parseJsonResult(jsonBundle, view);

        } else {
            if (!TextUtils.isEmpty(formBundle)) {
                parseFormContent(formBundle, view);

            } else {
                view.showParseFailure();

            }
        }
    }

    @Override
    public void queryPaymentStatus(Bundle paymentBundle, final PaymentView view) {
        PaymentGateway sdkManager = PaymentGateway.getInstance();
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setAmount(paymentBundle.getString("Amount"));
        builder.setCurrencyCode(paymentBundle.getString("CurrencyCode"));
        builder.setPaymentId(paymentBundle.getString("PaymentID"));
        builder.setServiceId(paymentBundle.getString("ServiceID"));
        builder.setPaymentMethod(paymentBundle.getString("PymtMethod"));
        builder.setPaymentGateway(paymentBundle.getString("PaymentGateway"));
        builder.setPassword(paymentBundle.getString("Password"));
        Bundle queryBundle = builder.build();
        // The callback keeps this interactor and the original bundle and view, so a pending status
        // can be queried again with the same data.
        sdkManager.queryStatus(context, queryBundle, new StatusQueryCallback(this, paymentBundle, view));
    }

    @Override
    public void onResume(PaymentView view) {
        // Only page loads before the first resume are treated as MPE; afterwards pages are handled
        // normally.
        isMpe = false;
        if (mpeCancelled) {
            Intent failIntent = PaymentUtils.buildResultIntent(-999, "Buyer cancelled", "");
            view.finishWithResult(-999, failIntent, false);
            mpeCancelled = false;
        }
    }

    @Override
    public void resetPending() {
        paymentCompleted = false;
    }

    public void parseFormContent(String content, PaymentView view) {
        SdkLogger.debug("PaymentInteractorImpl", "parseContent " + content);

        try {
            String lines[] = content.split("\n");
            JSONObject jsonObject = new JSONObject();

            // The first line is skipped. Each later line with name="..." followed by value="..."
            // adds that pair, e.g. <input type="hidden" name="TxnStatus" value="0"> gives
            // TxnStatus = 0.
            for (int i = 1; i < lines.length; i++) {
                String item = lines[i].trim();
                Pattern searchString = Pattern.compile("name=\"(.+)\".+value=\"(.*)\"");
                Matcher matcher = searchString.matcher(item);

                if (matcher.find()) {
                    SdkLogger.debug("PaymentInteractorImpl", item + " matches true");
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    jsonObject.put(key, value);

                }

            }

            /*get result*/
            int txnStatus = Integer.parseInt(jsonObject.getString("TxnStatus"));
            String txnMessage = jsonObject.getString("TxnMessage");
            SdkLogger.debug("PaymentInteractorImpl", "result " + jsonObject.toString());

            Intent intent = PaymentUtils.buildResultIntent(txnStatus, txnMessage, jsonObject.toString());
            // As on the JSON path, a missing or non-numeric TxnStatus ends in a parse failure
            // through the catch.
            view.finishWithResult(txnStatus, intent, triggerReturnUrl);
        } catch (Exception e) {
            view.showParseFailure();
        }

    }

}
