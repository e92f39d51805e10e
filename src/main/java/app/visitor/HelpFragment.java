/*
 * Shows a help page in a WebView, picked by the signed-in user's role and the saved language.
 * onCreateView reads the user type from the session and maps it to a user group. It reads the
 * language code from shared preferences and puts both into the query string of the help URL before
 * loading it. The back button pops this fragment off the activity's back stack.
 */
package app.visitor;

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

public class HelpFragment extends Fragment {

    private TextView titleView;
    private ImageButton toolbarIcon;

    /**
     * Starts empty, not null, so that when no one is logged in the switch below still gets a
     * string; a switch on a null String throws NullPointerException.
     */
    private String userType = "";

    // Shared Preferences
    private SharedPreferences prefs;

    private String languageCode, userGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);

        // Get shared preferences
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);

        SessionManager userSession = new SessionManager(getActivity());

        // Of the values read from the session here, only usertype is kept, in the userType field,
        // for the role mapping below.
        if (userSession.isLoggedIn()) {

            // get user data
            HashMap<String, String> user = userSession.getUserDetails();

            // get name
            String username = user.get("username");
            // get user token
            String token = user.get("token");
            // get company id
            String companyid = user.get("companyid");
            // get company name
            String companyname = user.get("companyname");
            // get loggedinuser type
            userType = user.get("usertype");
            // get company logo
            String companylogo = user.get("companylogo");
            // get condo id
            String condoid = user.get("condoid");
            // get user id
            String userid = user.get("userid");
            // get company type
            String companytype = user.get("companytype");
            // get user's photo
            String userphoto = user.get("userphoto");
        }

        toolbarIcon = rootView.findViewById(R.id.toolbar_icon);
        // The shared web view layout has a toolbar icon that this screen hides.
        toolbarIcon.setVisibility(View.GONE);

        titleView = rootView.findViewById(R.id.tv_host_name);
        titleView.setText(getString(R.string.txt_help));

        Bundle bundle = getArguments();
        // Arguments are optional; when they are present they are only logged.
        if (bundle != null) {
            String fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("HelpFragment", "bundle: "+bundle);
        }

        ImageButton imgBtnBack = rootView.findViewById(R.id.img_navigate_back);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top entry of the activity's fragment back stack, going back to the
                // screen that added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Gives an empty string when no language has been saved, so sLang is then sent with no
        // value.
        languageCode = prefs.getString("languageCode", "");

        // Nine user types fall into four groups: resident and resident owner become RESIDENT,
        // visitor becomes VISITOR, the three guard and admin types become SECURITY, and owner,
        // staff and committee become MANAGEMENT; for example SECADMIN gives SECURITY.
        switch (userType) {
            case "RESIDENT":
                userGroup = "RESIDENT";
                break;
            case "RESIDENTOWNER":
                userGroup = "RESIDENT";
                break;
            case "VISITOR":
                userGroup = "VISITOR";
                break;
            case "SECGUARD":
                userGroup = "SECURITY";
                break;
            case "SECADMIN":
                userGroup = "SECURITY";
                break;
            case "OWNER":
                userGroup = "MANAGEMENT";
                break;
            case "STAFF":
                userGroup = "MANAGEMENT";
                break;
            case "SECGUARDHS":
                userGroup = "SECURITY";
                break;
            case "COMMITTEE":
                userGroup = "MANAGEMENT";
                break;
        }

        // For example, a STAFF user with the language code "en" gets a query ending in
        // sUserType=MANAGEMENT&sLang=en.
        String url = "https://www.portal.example/mobile/help?sUserType=" + userGroup + "&sLang=" + languageCode;

        WebView webView = rootView.findViewById(R.id.webView);
        webView.loadUrl(url);
        // Zoom, a wide viewport and overview mode let the page scale to the screen width, and
        // JavaScript is turned on for the page's scripts.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();

        return rootView;
    }

}
