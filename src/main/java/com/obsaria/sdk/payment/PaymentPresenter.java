/*
 * Forwards PaymentActivity's WebView events to a HostInteractor and page results to a
 * PaymentInteractor, both built from the same context and extras. Each call also hands over the
 * view, so both interactors report back through PaymentView.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * Sits between PaymentActivity and the interactors: page events go to HostInteractor, a result
 * read from the page to PaymentInteractorImpl.
 */
public class PaymentPresenter {

    private final PaymentView view;
    private final Bundle extras;
    private final HostInteractor host;
    private final PaymentInteractor interactor;

    /**
     * Both collaborators are created here, so each presenter owns its own pair for the life of the
     * screen.
     */
    public PaymentPresenter(Context context, PaymentView view, Bundle extras) {
        this.view = view;
        this.extras = extras;
        host = new HostInteractor(context, extras);
        interactor = new PaymentInteractorImpl(context, extras);
    }

    public void loadPayment() {
        host.loadPaymentPage(view);
    }

    public void onPageStarted(WebView webView, String url) {
        host.onPageStarted(webView, url, extras, view);
    }

    public void onPageFinished(WebView webView, String url) {
        host.onPageFinished(webView, url, extras, view);
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        host.onReceivedError(webView, errorCode, description, failingUrl, extras, view);
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        host.onReceivedSslError(webView, handler, error, extras, view);
    }

    public void onResult(String content, String formContent) {
        interactor.handleResultContent(content, formContent, view);
    }

    /**
     * Back does not leave at once; the view is asked to confirm, and leaving then goes through
     * exitPayment.
     */
    public void onBackPressed() {
        view.showExitConfirmation();
    }

    /** Leaving the page: the gateway is asked how the payment stands, and its answer is the result. */
    public void exitPayment(String currentUrl, String cancelUrl) {
        // The host is stopped first; the status query then reports its answer to the view.
        host.stop();
        interactor.queryPaymentStatus(extras, view);
    }

    public void onDestroy() {
        // Stops the host when the screen goes away, the same step exitPayment takes first.
        host.stop();
    }
}
