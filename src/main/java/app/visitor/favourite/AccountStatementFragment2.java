/*
 * Displays a document whose URL arrives in the fragment arguments inside a WebView. It is titled
 * as a privacy notice when opened from InformationFragment or SettingFragment, and as an account
 * statement otherwise. onCreate reads the arguments, and onCreateView builds the views, which show
 * a loader for one second before the URL is loaded. StatementWebViewClient reacts to page events:
 * for account statements a finished page also queues a DownloadManager download of the same URL,
 * and load, HTTP or SSL errors swap the WebView for a no-document layout. initViews reads
 * fromFragment and htmlUrl, so onCreate must fill them first.
 */
package app.visitor.favourite;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.HashMap;

public class AccountStatementFragment2 extends Fragment {

    private com.loopj.android.http.RequestParams apiRequest = new com.loopj.android.http.RequestParams();
    private SessionManager sessionManager;
    private TextView hostNameText;
    private String userType = "";
    private String fromFragment = "";
    private WebView webView;
    private String htmlUrl = "";
    private String fileName = "";
    private boolean hasError = false;
    private ImageButton backButton;
    private AVLoadingIndicatorView loadingIndicator;
    private RelativeLayout noDocumentLayout;
    private LinearLayout loadingLayout;
    public AccountStatementFragment2(){

    }

    /**
     * Must run after initViews, which assigns backButton; a click pops the activity's fragment
     * back stack, returning to the fragment shown before this one.
     */
    public void initBackButton(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Enables pinch zoom with the on-screen controls hidden and fits the page to the screen width.
     * Needs fromFragment to be non-null: if the arguments lack FRAGMENT_FROM, getString returns
     * null and the equalsIgnoreCase call throws.
     */
    public void initViews(View rootView){
        backButton = rootView.findViewById(R.id.img_navigate_back);
        hostNameText = rootView.findViewById(R.id.tv_host_name);
        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        webView = (WebView) rootView.findViewById(R.id.wv_account_statement);
        noDocumentLayout = rootView.findViewById(R.id.rl_no_document);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        if(fromFragment.equalsIgnoreCase("InformationFragment") || fromFragment.equalsIgnoreCase("SettingFragment")){
            hostNameText.setText(getResources().getString(R.string.txt_privacy_notice));
        }else{
            hostNameText.setText(getResources().getString(R.string.txt_account_statement));
        }

        CommonUtilities.startLoadingIndicator(loadingIndicator);
        // A Handler built with no Looper binds to the calling thread, here the main thread, so the
        // runnable may touch views. After 1000 ms it attaches the client before calling loadUrl,
        // so the first page's events reach StatementWebViewClient.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
                webView.setWebViewClient(new StatementWebViewClient());
                webView.loadUrl(htmlUrl);
                webView.setVisibility(View.VISIBLE);
                noDocumentLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        String token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String username = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("EAccountStatementFragment", "usertype: " + userType);

        // FRAGMENT_FROM picks the title and whether pages get downloaded, and html is the URL to
        // show; without a bundle both keep their empty defaults.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            htmlUrl = bundle.getString("html");

            Log.d("EAccountStatementFragment", "bundle: " + bundle + fromFragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_e_account_statement, container, false);

        initViews(v);
        initBackButton();

        return v;
    }

    /**
     * Non-static inner class, so its callbacks read the fragment's fromFragment, htmlUrl and views
     * directly.
     */
    public class StatementWebViewClient extends WebViewClient{
        public StatementWebViewClient(){

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            if(fromFragment.equalsIgnoreCase("InformationFragment") || fromFragment.equalsIgnoreCase("SettingFragment")){
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(htmlUrl));
            }else{
                // Account statement path: the page URL is also fetched as a file unless a file of
                // the derived name is already in Downloads.
                Log.d("EAccountStatementFragment", "onpagefinished");
                fileName = htmlUrl.substring(htmlUrl.lastIndexOf('/') + 1, htmlUrl.lastIndexOf('.'));
                Log.d("EAccountStatementFragment", "file name: " + fileName);

                // Checks the same path that setDestinationInExternalPublicDir writes to below, so
                // a statement saved earlier under this name is not queued again.
                String fileNamePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator +  fileName ;
                File file =  new File(fileNamePath);
                if (!file.exists()){
                    DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(htmlUrl));
                    // Creates the Downloads folder if it is absent, so the download has a
                    // directory to write to.
                    Environment
                            .getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS)
                            .mkdirs();
                    mRequest.allowScanningByMediaScanner();
                    mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            fileName);
                    // getActivity() supplies the system service, so this needs the fragment to
                    // still be attached.
                    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    long lol = manager.enqueue(mRequest);

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_document_downloading), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // onReceivedError and onReceivedHttpError can be called for subresources as well as
            // the main page; in each case the WebView is hidden and noDocumentLayout shown in its
            // place.
            Log.d("EAccountStatementFragment", "onreceivederror");
            hasError = true;
            if(hasError){
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d("EAccountStatementFragment", "onreceivedhttperror");
            hasError = true;
            if(hasError){
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("EAccountStatementFragment", "onreceivedsslerror");
            hasError = true;
            if(hasError){
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
