/*
 * Handles the gateway's answer to a status query started by PaymentInteractorImpl. A status of 2,
 * marked pending in the code's own comment, schedules another query through StatusPollTimer until
 * the QueryCount limit is reached. The view then finishes with that pending result and the
 * interactor's counter and completed flag are reset. Any other status, or a failed request,
 * finishes the view at once.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.os.Bundle;

import sdk.core.common.PaymentUtils;
import sdk.core.common.listener.StatusCallback;
import sdk.core.common.response.PaymentStatusResponse;

class StatusQueryCallback implements StatusCallback {
    final PaymentInteractorImpl interactor;
    final Bundle bundle;
    final PaymentView paymentView;

    StatusQueryCallback(PaymentInteractorImpl interactor, Bundle bundle, PaymentView paymentView) {
        this.interactor = interactor;
        this.bundle = bundle;
        this.paymentView = paymentView;
    }

    @Override
    public void onResponse(PaymentStatusResponse response) {
        int statusCode = Integer.parseInt(response.getTxnStatus());
        if (statusCode == 2) {
            // Pending: query again until QueryCount is reached
            if (interactor.queryAttempts < bundle.getInt("QueryCount") - 1) {
                new StatusPollTimer(this, 5000, 100).start();
            } else {
                interactor.queryAttempts = 0;
                interactor.paymentCompleted = false;
                Intent pendingIntent = PaymentUtils.buildResultIntent(statusCode, response.getTxnMessage(), response.getResponseData());
                paymentView.finishWithResult(statusCode, pendingIntent, interactor.triggerReturnUrl);
            }

        } else {
            Intent finalIntent = PaymentUtils.buildResultIntent(statusCode, response.getTxnMessage(), response.getResponseData());
            paymentView.finishWithResult(statusCode, finalIntent, interactor.triggerReturnUrl);
        }
    }

    @Override
    public void onFailure(Exception e) {
        // A failed query ends with -2 and a fixed message, whatever the exception.
        Intent intent = PaymentUtils.buildResultIntent(-2,
                "Getting status from the server failed.", "");
        paymentView.finishWithResult(-2,intent,interactor.triggerReturnUrl);
    }
}
