// Stand-in for the payment gateway SDK's base screen (billing, not rebuilt): a WebView for the
// gateway page, a progress bar until the page is up, and a message line over them.
package sdk.core.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SdkBaseActivity extends AppCompatActivity {

    private WebView webView;
    private TextView messageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(this);
        messageView.setVisibility(View.GONE);
        progressBar = new ProgressBar(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(messageView);
        root.addView(progressBar);
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void showMessageView() {
        messageView.setVisibility(View.VISIBLE);
    }

    /** The page is up: the progress bar goes. */
    public void onPageLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    /** Asks whether to leave; leaving ends the payment as cancelled by the buyer (-999). */
    public void showExitDialog() {
        progressBar.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setTitle(com.ixririx.ioicommunity.R.string.eghl_cancel_dialog_title)
                .setMessage(com.ixririx.ioicommunity.R.string.eghl_cancel_dialog_message)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(-999, PaymentUtils.buildResultIntent(-999, "Buyer cancelled", ""));
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The page's result could not be read: says so; leaving asks the gateway how it stands. */
    public void showParseFailure() {
        showMessageView();
        messageView.setText("The payment result could not be read.");
    }

    public void ignoreDuplicateResult() {
        SdkLogger.debug("SdkBaseActivity", "duplicate result ignored");
    }
}
