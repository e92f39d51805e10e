// Stand-in for the payment gateway SDK's result view (billing, not rebuilt): the screen calls a
// payment page or lightbox reports to; each screen takes the calls it has a use for.
package sdk.core.common.listener;

public interface PaymentResultView {

    default void onPageLoaded() {
    }

    default void loadUrl(String url) {
    }

    default void showNoInternetError() {
    }

    default void showPaymentExpired() {
    }

    default void showVerificationMessage() {
    }

    default void removeInterrupt() {
    }

    default void onLightboxClosed() {
    }

    default void onNoInternetConnection() {
    }

    default void onMessage(String message) {
    }
}
