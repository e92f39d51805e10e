/*
 * Loads a user guide page chosen by the session's user type into a WebView. The user type picks
 * one of three guide pages, and the language code saved in shared preferences is appended as the
 * sLang query parameter. The toolbar shows the guide title, and its back button pops the
 * activity's back stack.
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
 * Fragment used for User Guide
 */
public class UserGuideFragment extends Fragment {

    private TextView hostNameText;


    private SharedPreferences prefs;

    /**
     * Read from the shared preferences in onCreateView and appended to the guide URL as sLang.
     */
    private String languageCode;
    /**
     * Stays empty when no user is logged in, so no case of the switch matches.
     */
    private String userType = "";


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);



        // Uses the same private preference file as TermsOfUseFragment, where languageCode is
        // stored.
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // retrieve current user session.
        String userName = "", token = "", companyID = "", companyName = "",
                companyLogo = "", condoID = "", userId = "", companyType = "",
                userPhoto = "";

        //session management
        SessionManager userSession = new SessionManager(getActivity());
        // Only userType from the session affects what this screen shows; the other values are read
        // into locals.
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
        hostNameText.setText(getString(R.string.txt_user_guide));





        Bundle bundle = getArguments();

        if (null != bundle) {

            // The FRAGMENT_FROM argument is read into a local and only the bundle is logged.
            String fromRoot = bundle.getString("FRAGMENT_FROM");


            Log.d("UserGuideFragment", "bundle: " + bundle);
        }


        ImageButton findBtn = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        findBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Back pops the activity's back stack, returning to the screen under this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

         // Defaults to empty, which leaves "sLang=" with no value in the URL.
         languageCode = prefs.getString("languageCode", "");

        String strUrl = "";

        // Matching is case-sensitive and exact, so "owner" matches nothing. For example,
        // "SECADMIN" with language code "en" loads guide_security_guard?sLang=en. OWNER, STAFF and
        // COMMITTEE share one page, the three guard types share another, and the two resident
        // types share a third.
        switch (userType) {

            case "OWNER":

                strUrl = "https://www.community-app.example/implementation_guide?sLang="+languageCode;

                break;
            case "STAFF":

                strUrl = "https://www.community-app.example/implementation_guide?sLang="+languageCode;

                break;
            case "COMMITTEE":

                strUrl = "https://www.community-app.example/implementation_guide?sLang="+languageCode;

                break;
            case "SECGUARD":
                strUrl = "https://www.community-app.example/guide_security_guard?sLang="+languageCode;
                break;

            case "SECGUARDHS":

                strUrl = "https://www.community-app.example/guide_security_guard?sLang="+languageCode;

                break;
            case "SECADMIN":

                strUrl = "https://www.community-app.example/guide_security_guard?sLang="+languageCode;

                break;

            case "RESIDENT":

                strUrl = "https://www.community-app.example/unit_owneruser_guide?sLang="+languageCode;

                break;

            case "RESIDENTOWNER":

                strUrl = "https://www.community-app.example/unit_owneruser_guide?sLang="+languageCode;

                break;
        }




        WebView mWebView = (WebView) rootView.findViewById(R.id.webView);

        mWebView.loadUrl(strUrl);


        // Zoom, wide viewport and overview mode let the guide fit the screen width; JavaScript is
        // enabled for the page.
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().getJavaScriptEnabled();

        // Return the View for the fragment
        return rootView;
    }

}
