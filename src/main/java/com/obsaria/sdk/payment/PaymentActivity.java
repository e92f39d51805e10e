/*
 * Hosts the gateway payment page in a WebView and hands the transaction outcome back to the caller
 * through setResult. onCreate normalizes the intent extras. It then either starts card entry and
 * waits for that screen's result, or goes straight to initPayment, which builds the
 * PaymentPresenter, configures the WebView and loads the page. The WebView client forwards page,
 * error and SSL events to the presenter, and it substitutes local content for requests to the
 * merchant return URL while the return-URL trigger flag is off. Injected scripts report the page's
 * cancel link and result form through the HtmlViewer JavaScript bridge, and the presenter calls
 * back into the PaymentView methods here, which end in finishWithResult.
 */
package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.DecimalFormat;

import sdk.core.common.PaymentUtils;
import sdk.core.common.SdkBaseActivity;
import sdk.core.common.SdkLogger;
import com.ixririx.ioicommunity.R;

/**
 * PaymentActivity.java
 * Activity hosting the payment gateway page
 *
 * Description
 * Captures data provided via intent data for payment operation and loads the gateway page in a WebView.
 * Shows exit confirmation dialog and returns the transaction result.
 */
public class PaymentActivity extends SdkBaseActivity implements PaymentView {

    /**
     * Created in initPayment; when card entry runs first it stays null until the card screen
     * returns a result other than -999.
     */
    PaymentPresenter presenter;
    /**
     * Set by showVerificationMessage; from then on finished pages are neither recorded in
     * currentUrl nor forwarded to the presenter.
     */
    private boolean interrupted = false;
    /**
     * Requests whose normalized URL contains the normalized form of this URL are intercepted while
     * returnUrlTriggered is false.
     */
    private String merchantReturnUrl = "";
    /**
     * Last finished page URL, handed with cancelUrl to presenter.exitPayment when the user
     * confirms exit.
     */
    private String currentUrl = "";
    /**
     * Href of the page's acancel element, written by the JavaScript bridge; stays empty if no page
     * had one.
     */
    private String cancelUrl = "";
    private Bundle paymentExtras;
    /**
     * When true, return URL requests load normally instead of being replaced.
     */
    private boolean returnUrlTriggered;
    //JavaScript browser hidden form to json
    String getFormContentScript = "function getFormContent(formName) {" +
            "var form = document.getElementsByName(formName)[0];" +
            "if (typeof form != \"undefined\") {" +
            "return form.innerHTML;}" +
            "return '';}";
    /**
     * Returns the named form's inputs as a JSON object of name to value, or an empty string when
     * the form is absent. The loop runs backwards, so for duplicate names the first input in the
     * document wins.
     */
    String convertFormScript = "function convertFormToJson(formName) {" +
            "if (typeof document.forms[formName] != \"undefined\") {" +
            "var inputs = document.forms[formName].getElementsByTagName('input');" +
            "var resultObj = {};" +
            "for (var i = inputs.length - 1; i >= 0; i--) {" +
            "resultObj[inputs[i].name] = inputs[i].value;" +
            "}" +
            "return JSON.stringify(resultObj);" +
            "} return ''" +
            "}";
    /**
     * Calls HtmlViewer.getCancelURL only when the acancel element exists, so pages without it
     * leave cancelUrl unchanged.
     */
    String cancelUrlScript = "javascript:if (document.getElementById(\"acancel\") !== null) { window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href) };";

    String exitTitle = "";
    String exitMessage = "";
    /**
     * Decides in onDestroy whether the presenter is torn down or only the WebView cache is
     * cleared.
     */
    private boolean cardPageLaunched = false;
    /**
     * True only when the PaymentGateway extra equals one fixed gateway address, ignoring case;
     * configureWebView passes it to the WebView settings.
     */
    private boolean multipleWindowsSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentExtras = getIntent().getExtras();
        multipleWindowsSupported = (paymentExtras.getString("PaymentGateway").equalsIgnoreCase("https://securepay.gateway.example/ipg/payment.aspx"));

        boolean cardPageEnabled = paymentExtras.getBoolean("cardPageEnabled");
        String paymentMethod = paymentExtras.getString("PymtMethod");
        // Normalization runs before either branch so the card screen and initPayment both receive
        // the adjusted Amount, CustIP and consent fields.
        normalizePaymentBundle();
        // Card entry runs only when the card page flag is set and the method is cc in any case;
        // its outcome arrives in onActivityResult.
        if (cardPageEnabled && paymentMethod.equalsIgnoreCase("cc")) {
            launchCardEntry(paymentExtras, this);
            cardPageLaunched = true;
        } else {
            initPayment(paymentExtras);
        }
    }

    private void configureWebView() {
        getWebView().setWebViewClient(new PaymentWebViewClient());

        // Exposes PaymentJsBridge to page scripts as window.HtmlViewer, the name every injected
        // script calls.
        getWebView().addJavascriptInterface(new PaymentJsBridge(), "HtmlViewer");

        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
        // Relies on multipleWindowsSupported having been set in onCreate before initPayment runs.
        getWebView().getSettings().setSupportMultipleWindows(multipleWindowsSupported);


    }

    private void normalizePaymentBundle() {
        DecimalFormat decim = new DecimalFormat("0.00");

        // A non-empty amount is rewritten to two decimals through a float, e.g. 12.5 becomes 12.50
        // and 100 becomes 100.00.
        if (paymentExtras.getString("Amount").length() > 0) {
            paymentExtras.putString("Amount", decim.format(Float.parseFloat(paymentExtras.getString("Amount"))));
        }
        //for SOP tokens without CustIP, fall back to PaymentID
        if (paymentExtras.getString("TokenType").equalsIgnoreCase("SOP") && !paymentExtras.getString("Token").isEmpty()
                && paymentExtras.getString("CustIP").isEmpty()) {
            paymentExtras.putString("CustIP", paymentExtras.getString("PaymentID"));
        }

        //If customer consent is given, set CustOCP to ON and PMEntry to 1
        if (paymentExtras.getBoolean("CustConsent")) {
            paymentExtras.putString("CustOCP", "ON");
            paymentExtras.putString("PMEntry", "1");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is only destroyed when card entry was never launched; otherwise only the
        // WebView cache is cleared.
        if (!cardPageLaunched) {
            presenter.onDestroy();
        } else {
            getWebView().clearCache(true);
        }
    }

    /**
     * WebViewClient forwarding page events to the presenter and intercepting the merchant return URL
     */
    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, String url) {
            SdkLogger.debug("PaymentActivity", "onPageFinished: " + url);
            SdkLogger.debug("PaymentActivity", "onPageFinished: interrupt:" + interrupted);

            // After the verification message is shown, later page finishes stop here, while page
            // starts still reach the presenter.
            if (interrupted) {
                return;
            }
            currentUrl = url;
            presenter.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            presenter.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SdkLogger.info("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            presenter.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SdkLogger.info("PaymentActivity", "onReceivedSSLError: " + error.toString());
            presenter.onReceivedSslError(view, handler, error);

        }

        /**
         * Serves the bundled sdk.html asset as the response. If the asset cannot be opened it
         * returns null, which lets the WebView fetch the request itself.
         */
        private WebResourceResponse loadSdkPage() {
            try {
                return buildCssResponse(getAssets().open("sdk.html"));
            } catch (IOException e) {
                // fall through and return null
            }
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            //only intercept if return url not triggered and on return url
            if (!returnUrlTriggered && PaymentUtils.normalizeUrl(url).contains(PaymentUtils.normalizeUrl(merchantReturnUrl))) {
                // String-URL variant: a short placeholder text declared as text/css is returned
                // instead of fetching the return URL.
                return buildCssResponse(new StringBufferInputStream("In progress..."));
            }

            return super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse buildCssResponse(InputStream inputStream) {
            return new WebResourceResponse("text/css", "UTF-8", inputStream);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            //only intercept if return url not triggered and on return url
            if (!returnUrlTriggered && PaymentUtils.normalizeUrl(request.getUrl().toString()).contains(PaymentUtils.normalizeUrl(merchantReturnUrl))) {
                // Request-based variant: the sdk.html asset is returned instead, with the same
                // text/css MIME type from buildCssResponse.
                return loadSdkPage();
            }

            return super.shouldInterceptRequest(view, request);
        }


    }

    /**
     * Inject Javascript into the loaded page
     */

    private void runScriptOnUiThread(final WebView webView) {

        // Page scripts must run on the WebView's thread. Calls from elsewhere, such as JavaScript
        // bridge methods, which Android runs on a background thread, are posted to the WebView.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLogger.info("PaymentActivity", "Run js w/d thread");
            injectFormScripts(webView);

        } else {
            SdkLogger.info("PaymentActivity", "Run js In thread");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The posted task uses the activity's WebView rather than the one passed in.
                    injectFormScripts(getWebView());
                }
            });
        }

    }

    /**
     * Defines both helper functions and calls HtmlViewer.getResult with the JSON and the raw
     * innerHTML of the frmProcessPayment form; either may be an empty string when the form is
     * absent.
     */
    private void injectFormScripts(WebView webView) {
        // Send the gateway form as JSON and raw content to the JavaScript bridge
        webView.loadUrl("javascript: " + convertFormScript + ";" + getFormContentScript + ";window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))");
        webView.clearCache(true);
    }

    private void loadCancelScript(WebView l) {
        l.loadUrl(cancelUrlScript);
    }

    /**
     * JavaScript Bridge for HTML Viewer to get Cancel URL and transaction result
     */
    public class PaymentJsBridge {

        @JavascriptInterface
        public void getCancelURL(String cancelURL) {
            SdkLogger.debug("PaymentActivity", "cancelURL read: " + cancelURL);
            // The latest reported link replaces any earlier one.
            cancelUrl = cancelURL;
        }


        @JavascriptInterface
        public void getResult(final String content, final String formContent) {
            SdkLogger.debug("PaymentActivity", "content read: " + content + " content " + formContent);
            // Passes both strings straight to the presenter from the bridge thread, which is why
            // finishWithResult and script injection check the calling thread.
            presenter.onResult(content, formContent);

        }
    }

    private void launchCardEntry(Bundle bundle, Activity context) {
        Intent cardEntryIntent = new Intent(context, CardEntryActivity.class);
        cardEntryIntent.putExtras(bundle);
        // onActivityResult does not check the request code, so it handles any result from this
        // launch.
        context.startActivityForResult(cardEntryIntent, 322);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.debug("PaymentActivity", "Payment Activity-onActivityResult: " + requestCode);

        // -999 is the cancelled result code
        if (resultCode != -999) {
            // Any other code restarts the payment with the extras returned by the card screen,
            // replacing the original ones.
            initPayment(data.getExtras());
        } else {
            // A cancel goes straight back to the caller with the card screen's data.
            setResult(-999, data);
            finish();
        }
    }


    @Override
    public void showPaymentExpired() {
        Toast.makeText(this, "Payment expired.", Toast.LENGTH_SHORT).show();


    }

    @Override
    public void showPreventExitToast() {
        Toast.makeText(this, R.string.eghl_masterpass_prevent_exit, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void extractResultFromPage(WebView webView) {
        runScriptOnUiThread(webView);
    }

    @Override
    public void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    @Override
    public void injectCancelScript(WebView webView) {
        loadCancelScript(webView);
    }

    @Override
    public void showNoInternetError() {
        Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishWithResult(int resultCode, Intent result, final boolean triggerReturnURL) {
        SdkLogger.debug("PaymentActivity", "finish: " + triggerReturnURL);
        // Loading is stopped only when the return URL is not meant to be followed; otherwise the
        // page keeps loading while the activity finishes.
        if (!triggerReturnURL) {
            // stopLoading must run on the UI thread, so callers on other threads, such as the
            // bridge, post it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getWebView().stopLoading();
            } else {
                getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        getWebView().stopLoading();
                    }
                });
            }
        }
        setResult(resultCode, result);
        finish();

    }

    @Override
    public void removeInterrupt() {

    }

    @Override
    public void showSslErrorDialog(final SslErrorHandler handler) {
        final SslErrorHandler hndl = handler;
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(R.string.eghl_ssl_error_dialog_title);
        builder.setMessage(R.string.eghl_ssl_error_dialog_message);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hndl.proceed();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hndl.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void showVerificationMessage() {
        // Blocks further onPageFinished handling; removeInterrupt does not clear it.
        interrupted = true;
        showMessageView();
        getMessageView().setText(R.string.eghl_verification_message);
    }

    @Override
    public void onPageLoaded() {

        // Called by HostInteractor on every finished page.
        showExitDialog();
    }

    @Override
    public void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);
        // Not cancelable, so only Exit or Cancel closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the most recent finished URL and the reported cancel link, either
                        // of which may still be empty.
                        presenter.exitPayment(currentUrl, cancelUrl);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SdkLogger.debug("PaymentActivity", "onCancel back confirmation : ");
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onBackPressed() {
        // super is not called, so back presses never close the activity directly; the presenter
        // decides.
        presenter.onBackPressed();
    }

    @Override
    public void showPreventBackToast() {
        Toast.makeText(this, R.string.eghl_prevent_back_toast_message, Toast.LENGTH_SHORT).show();
    }

    private void initPayment(Bundle intentExtras) {
        // The presenter must exist before loadPayment and before any WebView callback, since all
        // of them forward to it.
        presenter = new PaymentPresenter(this, this, intentExtras);
        configureWebView();
        exitTitle = intentExtras.getString("ExitTitle");
        exitMessage = intentExtras.getString("ExitMessage");
        // Read from these extras, which after card entry are the ones the card screen returned.
        returnUrlTriggered = intentExtras.getBoolean("TriggerReturnURL");
        merchantReturnUrl = PaymentUtils.trimUrl(intentExtras.getString("MerchantReturnURL"));
        // Empty or missing dialog texts fall back to string resources.
        if (TextUtils.isEmpty(exitTitle))
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        if (TextUtils.isEmpty(exitMessage))
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        // Load the payment page
        presenter.loadPayment();
    }

}
