/*
 * Hosts the lightbox in the base activity's WebView and acts as the presenter's view. onCreate
 * reads the launch extras, falls back to string resources for the exit dialog text, and installs a
 * client that forwards page events to the presenter. It then starts the presenter, which loads the
 * filled template. Results come back through finishWithResult, which sets the activity result and
 * closes the screen. The back key asks for confirmation rather than leaving directly.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import sdk.core.common.SdkBaseActivity;
import sdk.core.common.SdkLogger;
import com.ixririx.ioicommunity.R;

public class MasterPassActivity extends SdkBaseActivity implements MasterPassView {

    LightboxPresenter presenter;
    private Bundle extras;
    String exitTitle = "";
    String exitMessage = "";

    @Override
    public void showSslErrorDialog(final SslErrorHandler handler) {
        SdkLogger.error("MasterPassActivity", "onReceivedSSLError: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eghl_ssl_error_dialog_title);
        builder.setMessage(R.string.eghl_ssl_error_dialog_message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        String negativeText = "Cancel";
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void loadHtml(String html) {
        // The template is loaded as data rather than from a URL, so its contents are passed as an
        // HTML string with UTF-8 encoding.
        getWebView().loadData(html, "text/html", "UTF-8");
    }

    @Override
    public void showExitDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);

        String positiveText = "Exit";
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit finishes the activity through the presenter with the
                        // buyer-cancelled code -999.
                        presenter.cancelPayment();
                    }
                });

        String negativeText = "Cancel";
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCancel() {
        // Reached on every page finish through the presenter. The work is done by onPageLoaded
        // from SdkBaseActivity.
        onPageLoaded();
    }

    @Override
    public void onBackPressed() {
        // The base back behaviour is not called, so the screen only closes after Exit is
        // confirmed.
        presenter.onExitRequested();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkLogger.debug("MasterPassActivity", "onCreate: ");
        // The launch intent must carry extras; a null bundle would make the getString calls below
        // throw.
        extras = getIntent().getExtras();
        // The client is installed before the presenter exists. This is fine only because no page
        // loads until presenter.start() runs below, after the presenter field is set.
        getWebView().setWebViewClient(new MasterPassWebViewClient());

        exitTitle = extras.getString("ExitTitle");
        exitMessage = extras.getString("ExitMessage");

        // An empty or missing ExitTitle or ExitMessage falls back to the built-in cancel-dialog
        // strings.
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        // The activity acts as both the view and the Context that the interactor uses for asset
        // reading and the network check.
        presenter = new LightboxPresenter(this, this, extras);
        presenter.start();

    }

    @Override
    public void showNoInternetMessage() {
        Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void finishWithResult(int requestCode, Intent data) {
        // The parameter named requestCode is actually the result code, for example 555, -999,
        // -5454 or -6767.
        setResult(requestCode, data);
        finish();
    }

    /**
     * Inner class, so each callback reads the activity's current presenter field and forwards the
     * event to it without extra logic.
     */
    class MasterPassWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            presenter.onPageStarted(view, url);
        }

        public void onPageFinished(WebView view, String url) {
            presenter.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            presenter.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            presenter.onReceivedSslError(view, handler, error);
        }
    }


}
