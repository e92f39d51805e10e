/*
 * Shows an advertisement page, loaded from the "advertisement_link" extra, in a WebView and
 * reveals its layout one second after creation. The cancel button goes back with a fade and passes
 * the "advertisement_frag" extra to CommonUtilities.closeFragment. AdWebViewClient logs when a
 * page finishes and sets hasError on load, HTTP or SSL errors. AdWebChromeClient adds no behaviour
 * of its own. onCreate also reads the stored session details and the device's ANDROID_ID.
 */
package com.ixririx.ioicommunity.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class ViewAdvertisementActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Both are read from intent extras in onCreate. adFragment is later handed to closeFragment
     * when cancel is pressed.
     */
    private String adLink, adFragment;
    private RelativeLayout adLayout;
    /**
     * Set to true by any of AdWebViewClient's three error callbacks; the code shown here never
     * sets it back to false.
     */
    private boolean hasError;
    private ImageButton cancelButton;

    private String tag = "ViewAdvertisementActivity";


    /**
     * On each broadcast it acquires and then at once releases a wake lock through WakeLockHelper.
     */
    private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLockHelper.acquire2(getApplicationContext());
            WakeLockHelper.release();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_advertisement);

        CommonUtilities.setOrientationByScreenSize(this);

        SessionManager sm = new SessionManager(getApplicationContext());
        HashMap<String, String> loginHM = sm.getUserDetails();
        String email = loginHM.get("username");
        String company_name = loginHM.get("companyname");
        String userType = loginHM.get("usertype");
        String company_logo = loginHM.get("companylogo");
        String user_ID = loginHM.get("userid");
        String token = loginHM.get("token");
        String user_photo = loginHM.get("userphoto");
        String user_gender = loginHM.get("usergender");
        String cloudCompanyId = loginHM.get("cloudcompanyid");

        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        cancelButton = (ImageButton) findViewById(R.id.img_cancel);
        webView = (WebView) findViewById(R.id.webView);
        adLayout = (RelativeLayout) findViewById(R.id.rl_advertisement);
        adLink = getIntent().getExtras().getString("advertisement_link");
        String adType = getIntent().getExtras().getString("advertisement_type");
        adFragment = getIntent().getExtras().getString("advertisement_frag");


        Log.d("actFrag", "advlink: "+adLink);

        // JavaScript is on so that script-driven ad pages can run.
        webView.getSettings().setJavaScriptEnabled(true);
        // With built-in controls on, on-screen controls hidden and zoom support off, the user gets
        // neither zoom buttons nor pinch zoom.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // Overview mode together with a wide viewport scales the page so its full width fits the
        // screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new AdWebChromeClient(this));
        webView.setWebViewClient(new AdWebViewClient());
        // Clearing the cache, including disk files, and the history makes each opening fetch the
        // ad anew, and back navigation cannot return to earlier pages.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(adLink);

        // With 1000 ms in the future and a 1000 ms interval, onFinish runs once about one second
        // after start. onTick has nothing to do.
        CountDownTimer mCountDownTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // The ad layout appears only at this point, giving the page about a second to
                // start loading first.
                adLayout.setVisibility(View.VISIBLE);
            }
        }.start();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default back handling finishes the activity. The fade resource is then used
                // for both the enter and the exit animation, and the fragment tag goes to
                // CommonUtilities.
                onBackPressed();
                overridePendingTransition(R.anim.fadeout2, R.anim.fadeout2);
                CommonUtilities.closeFragment(adFragment);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Only logs page completion. It records load, HTTP and SSL errors in the activity's hasError
     * flag.
     */
    public class AdWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(tag, "onpagefinished: "+url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d(tag, "onreceivederror");
            hasError = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d(tag, "onreceivedhttperror");
            hasError = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(tag, "onreceivedsslerror");
            hasError = true;
        }
    }

    /**
     * The constructor ignores its argument and the class overrides nothing, so the WebView gets
     * default chrome behaviour.
     */
    private class AdWebChromeClient extends WebChromeClient {

        public AdWebChromeClient(Context requestingActivity) {
        }

    }


}
