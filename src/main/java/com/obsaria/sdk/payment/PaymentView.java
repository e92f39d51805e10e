/*
 * Screen operations the interactors call: run page scripts, show dialogs and toasts, and end with
 * a result code and intent, where the boolean tells PaymentActivity whether to leave the page
 * loading.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import sdk.core.common.listener.PaymentResultView;

/**
 * View callbacks used by the payment interactors
 */

interface PaymentView extends PaymentResultView {

    void extractResultFromPage(WebView webView);

    void finishWithResult(int resultCode, Intent result, boolean pollingEnabled);

    void injectCancelScript(WebView l);

    void showPreventBackToast();

    void showExitConfirmation();

    void showSslErrorDialog(SslErrorHandler handler);

    void ignoreDuplicateResult();

    void showPreventExitToast();

    void showParseFailure();

}
