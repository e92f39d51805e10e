/*
 * Drives the checkout lightbox page. loadLightbox fills an HTML asset template with tokens from
 * the launch extras and passes it to the callback for loading. WebView events then come back
 * through the page listener methods. A page whose URL starts with the configured callback URL has
 * its query parameters turned into a result intent with code 555. An SSL-handshake failure ends
 * the flow with code -6767.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import sdk.core.common.PaymentUtils;
import sdk.core.common.SdkLogger;

import java.io.IOException;
import java.util.Set;

public class LightboxInteractorImpl implements LightboxInteractor {

    private final Context context;
    private final Bundle extras;

    public LightboxInteractorImpl(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle extra, LightboxCallback callback) {
        checkCallbackUrl(webView, url, extra, callback);
    }

    @Override
    public void onPageFinished(WebView view, String url, Bundle extra, LightboxCallback callback) {
        SdkLogger.debug("LightboxInteractor", "onPageFinished: " + url);
        // This runs for every finished page, including the locally loaded template, not only the
        // last one.
        callback.onLightboxClosed();
    }

    /**
     * Reads every token from the constructor's extras, not from a per-call bundle. Each ${...}
     * placeholder in lightbox.html is replaced literally, and replace() replaces all occurrences.
     * If a string extra is absent, String.replace receives null and throws a NullPointerException,
     * which the IOException catch does not handle.
     */
    private void proceedPairing(LightboxCallback callback) {
        try {
            String reqToken = extras.getString("ReqToken");
            String pairingToken = extras.getString("PairingToken");
            String checkoutId = extras.getString("MasterPassCheckoutId");
            String callbackUrl = extras.getString("MasterPassLightBoxCallBackURL");
            String lightboxjs = extras.getString("MasterPassLightBoxJSURL");
            boolean basicCheckout = extras.getBoolean("MasterPassLightBoxRequestBasic");

            SdkLogger.debug("LightboxInteractor", "proceedPairing:: reqToken: *** pairingToken: ***");

            String html = PaymentUtils.readAssetFile(context, "lightbox.html");

            html = html.replace("${requestToken}", reqToken);
            html = html.replace("${pairingRequestToken}", pairingToken);
            html = html.replace("${merchantCheckoutId}", checkoutId);
            // A missing MasterPassLightBoxRequestBasic key gives false, so the template gets the
            // text "false".
            html = html.replace("${requestBasicCheckout}", ((Boolean) basicCheckout).toString());
            html = html.replace("${callbackURL}", callbackUrl);
            html = html.replace("${lightboxJS}", lightboxjs);
            SdkLogger.debug("FINAL", "lightbox html length: " + html.length());

            callback.loadHtml(html);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void loadLightbox(LightboxCallback callback) {
        // Without a network, nothing is read from assets and the callback decides how to finish.
        if (PaymentUtils.isNetworkAvailable(context)) {
            proceedPairing(callback);
        } else {
            callback.onNoInternetConnection();
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle extra, LightboxCallback callback) {
        SdkLogger.error("LightboxInteractor", "onReceivedError: " + errorCode + ":: description: " + description);
        // The result intent is built for every error, but only code -11 ends the flow. Other
        // codes, such as -2, are only logged.
        Intent dataIntent = PaymentUtils.createResultIntent(-6767, errorCode + ":" + description, "");
        // -11: the SSL handshake failed
        if (errorCode == -11) {
            callback.setResult(-6767, dataIntent);
        }
    }

    /**
     * LightboxPresenter sends SSL errors straight to its view and never calls this method.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error, Bundle extra, LightboxCallback callback) {
    }

    @Override
    public void onConnectionRestored() {

    }

    /**
     * Same key that proceedPairing reads to fill ${callbackURL}.
     */
    private static final String EXTRA_KEY_CALLBACKURL = "MasterPassLightBoxCallBackURL";

    /**
     * Matches by prefix. With callback URL X, loading X?status=ok&id=7 produces extras status=ok
     * and id=7 and result 555. Any other URL produces no result. Each value is copied as a String.
     */
    public void checkCallbackUrl(WebView webView, String url, Bundle extra, LightboxCallback callback) {
        SdkLogger.debug("LightboxInteractor", "beforePageStarted: " + url);
        String stringCallbackUrl = extra.getString(EXTRA_KEY_CALLBACKURL);
        // A bundle without the callback key yields null here, and startsWith(null) throws a
        // NullPointerException.
        if (url.startsWith(stringCallbackUrl)) {
            SdkLogger.debug("LightboxInteractor", "onPageStarted: got the lightbox callback");
            Uri uri = Uri.parse(url);

            Set<String> keys = uri.getQueryParameterNames();
            Intent dataIntent = new Intent();
            for (String key : keys) {
                String value = uri.getQueryParameter(key);
                dataIntent.putExtra(key, value);
                SdkLogger.debug("LightboxInteractor", "key: " + key + " value: " + value);
            }
            callback.setResult(555, dataIntent);

        }

    }


}
