/*
 * Sits between the activity and the interactor. It forwards WebView events to the interactor
 * together with the launch extras and itself as the callback. Callback results are turned into
 * view calls: HTML to load, a dialog to show, or finishing with a code. start() must be called
 * once the view can load HTML, because it triggers the template load.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import sdk.core.common.PaymentUtils;
import sdk.core.common.listener.PaymentPageListener;

public class LightboxPresenter implements LightboxCallback {

    private final MasterPassView view;
    private final Bundle extras;
    private PaymentPageListener interactor;

    public LightboxPresenter(MasterPassView view, Context context, Bundle extras) {
        this.view = view;
        this.extras = extras;
        interactor = new LightboxInteractorImpl(context, extras);
    }

    /**
     * Both page events pass the presenter's own extras, so checkCallbackUrl reads the same bundle
     * that built the template.
     */
    public void onPageFinished(WebView view, String url) {
        interactor.onPageFinished(view, url, extras, this);
    }

    public void onPageStarted(WebView view, String url) {
        interactor.onPageStarted(view, url, extras, this);
    }

    @Override
    public void onLightboxClosed() {
        view.onCancel();
    }

    public void onExitRequested() {
        view.showExitDialog();
    }

    /**
     * Called from the exit dialog's Exit button. It finishes with -999, using the same code in the
     * intent.
     */
    public void cancelPayment() {
        setResult(-999, PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""));
    }

    @Override
    public void setResult(int code, Intent data) {
        view.finishWithResult(code, data);
    }

    public void start() {
        interactor.loadLightbox(this);
    }

    /**
     * The WebView and SslError are ignored. Only the handler reaches the dialog, which decides
     * whether loading continues.
     */
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        this.view.showSslErrorDialog(handler);

    }

    @Override
    public void onNoInternetConnection() {
        view.showNoInternetMessage();
        // The toast is shown before finishing, and then the screen closes with -5454.
        view.finishWithResult(-5454, PaymentUtils.createResultIntent(-5454, "No Internet connection", ""));
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void loadHtml(String html) {
        view.loadHtml(html);
    }

    /**
     * Only an errorCode of -11 turns into a finish with -6767. Every other code is logged and
     * ignored.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        interactor.onReceivedError(view, errorCode, description, failingUrl, extras, this);
    }

}
