/*
 * Shows the terms of use page from a fixed URL in a WebView, under a titled toolbar whose back
 * button pops the activity's back stack. It also reads the session details, the arguments and the
 * saved language code, but the URL is the same for every user.
 */
package app.visitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

/**
 * Fragment used for Terms of Use
 */
public class TermsOfUseFragment extends Fragment {

    private TextView hostNameText;


    /**
     * Opens the private app preference file "iNeighbourAppPref", the same file UserGuideFragment
     * reads languageCode from.
     */
    private SharedPreferences prefs;



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);



        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // retrieve current user session.
        String userName = "", token = "", companyID = "", companyName = "", userType = "",
                companyLogo = "", condoID = "", userId = "", companyType = "",
                userPhoto = "";

        //session management
        SessionManager userSession = new SessionManager(getActivity());
        // Session values are read into locals only when a user is logged in; otherwise they stay
        // empty strings.
        if (userSession.isLoggedIn()) {
            HashMap<String, String> user = userSession.getUserDetails();
            userName = user.get("username");
            token = user.get("token");
            companyID = user.get("companyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoID = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            userPhoto = user.get("userphoto");

        }


        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);
        // Sets the shared web-view layout's title to the terms of use text.
        hostNameText.setText(getString(R.string.txt_term_of_use));





        Bundle bundle = getArguments();

        // The FRAGMENT_FROM argument is read into a local and only the bundle is logged.
        if (null != bundle) {

            String fromRoot = bundle.getString("FRAGMENT_FROM");


            Log.d("TermsOfUseFragment", "bundle: " + bundle);
        }


        ImageButton findBtn = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        findBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Back pops the activity's back stack, returning to whatever transaction showed
                // this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        String languageCode = prefs.getString("languageCode", "");



        WebView mWebView = (WebView) rootView.findViewById(R.id.webView);

        mWebView.loadUrl("https://www.community-app.example/terms");


        // Zoom support, a wide viewport and overview mode let the page fit the screen width and be
        // zoomed.
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // The page is allowed to run JavaScript.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().getJavaScriptEnabled();

        // Return the View for the fragment
        return rootView;
    }

}
