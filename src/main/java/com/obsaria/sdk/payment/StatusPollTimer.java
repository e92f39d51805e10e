/*
 * Delay before the next status poll: when the countdown ends it raises the interactor's attempt
 * count, then queries again with the callback's bundle and view; ticks do nothing.
 */
package com.obsaria.sdk.payment;

import android.os.CountDownTimer;

class StatusPollTimer extends CountDownTimer {
    final StatusQueryCallback callback;

    StatusPollTimer(StatusQueryCallback callback, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        callback.interactor.queryAttempts++;
        callback.interactor.queryPaymentStatus(callback.bundle, callback.paymentView);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
