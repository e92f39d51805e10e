/*
 * Contract for payment logic: judging loaded pages and page results, querying status from the
 * gateway, handling resume, and setting or clearing the completed flag.
 */
package com.obsaria.sdk.payment;

import android.os.Bundle;

/**
 * Interface definitions for all PaymentInteractor implementation
 */
public interface PaymentInteractor {
    void handlePageLoaded(PaymentView view, String url, String bundle);

    void handleResultContent(String b, String b1, PaymentView view);

    void queryPaymentStatus(Bundle paymentBundle, PaymentView view);

    void onResume(PaymentView view);

    void resetPending();

    void markCompleted();
}
