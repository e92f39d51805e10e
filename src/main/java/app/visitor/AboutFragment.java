/*
 * Shows an about-us web page inside a shared web-view layout, choosing the page language from a
 * code kept in app-wide shared preferences. The fragment hides the host activity's toolbar icon
 * and sets a fixed heading from a string resource. It pops the activity's fragment back stack when
 * its own back button is tapped.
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

public class AboutFragment extends Fragment {

    private SharedPreferences pref;
    private String languageCode;
    private TextView hostNameView;
    private ImageButton backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_common_webview, container, false);

        pref = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0); // 0 - for private mode

        TextView titleView = getActivity().findViewById(R.id.toolbar_title);
        // The toolbar icon belongs to the host activity's layout, not to v, so it is found through
        // getActivity(). Nothing in this class makes it visible again after this fragment leaves.
        backButton = getActivity().findViewById(R.id.toolbar_icon);
        backButton.setVisibility(View.GONE);

        hostNameView = v.findViewById(R.id.tv_host_name);

        hostNameView.setText(getString(R.string.txt_about_us));

        Bundle b = getArguments();
        if (b != null) {
            b.getString("FRAGMENT_FROM");
            Log.d("AboutFragment", "bundle: " + b);
        }

        ImageButton backBtn = v.findViewById(R.id.img_navigate_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // If no code has been stored, the empty default gives the URL an sLang parameter with no
        // value.
        languageCode = pref.getString("languageCode", "");
        String webUrl = "https://www.community-portal.example/mobile/aboutus?sLang=" + languageCode;

        WebView webView = v.findViewById(R.id.webView);
        webView.loadUrl(webUrl);
        // Zoom support, a wide viewport and overview mode let a page wider than the screen open
        // fitted to the screen and then be pinch-zoomed. JavaScript is switched on so the page's
        // scripts can run.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();

        return v;
    }
}
