// Stand-in for the payment gateway SDK's page listener (billing, not rebuilt): the page events a
// payment page or lightbox interactor handles for its view V.
package sdk.core.common.listener;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface PaymentPageListener<V> {

    void onPageStarted(WebView webView, String url, Bundle extras, V view);

    void onPageFinished(WebView webView, String url, Bundle extras, V view);

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle extras, V view);

    void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error, Bundle extras, V view);

    default void loadPaymentPage(V view) {
    }

    default void loadLightbox(V view) {
    }

    default void onConnectionRestored() {
    }

    default void stop() {
    }
}
