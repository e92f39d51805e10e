/*
 * Shows an information screen with the installed app's version and build, the Android release and
 * SDK level, and the device's ANDROID_ID, then checks the store listing for a newer published
 * version. onCreate reads the caller name from the arguments. onCreateView binds every view and
 * then runs showDeviceInfo, readAppVersionName, checkForUpdate and setupClickListeners in that
 * order, so the fields must be bound before those calls. checkForUpdate starts VersionCheckTask,
 * which scrapes a version string in the background and then shows either the update button with a
 * pending image or a green image. Row taps stack child screens over this one, while the back
 * button replaces it.
 */
package app.visitor.favourite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.AboutFragment;
import app.visitor.HelpFragment;
import app.visitor.TermsOfUseFragment;
import app.visitor.UserGuideFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;

import org.jsoup.Connection;

import java.util.HashMap;

public class InformationFragment extends Fragment {


    /**
     * View references assigned in onCreateView; they stay null until then, so every helper that
     * touches them must run after binding.
     */
    private TextView androidVersionText;
    private TextView appVersionText;
    private TextView mobileIdText;
    private LinearLayout faqLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout privacyNoticeLayout;
    private LinearLayout rateUsLayout;
    private LinearLayout aboutLayout;
    private LinearLayout userGuideLayout;
    private LinearLayout termsLayout;
    private TextView hostNameText;
    private ImageButton backButton;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * input arrives through setArguments instead.
     */
    public InformationFragment() {
        new MultipartParams();
    }

    /**
     * Name of the screen that opened this one, overwritten in onCreate from the FRAGMENT_FROM
     * argument; the back button matches it case-insensitively against two known names.
     */
    private String fragmentFrom = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        // hide keyboard when the fragment opens
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        androidVersionText = (TextView) view.findViewById(R.id.tv_android_version);
        appVersionText = (TextView) view.findViewById(R.id.tv_application_version);
        mobileIdText = (TextView) view.findViewById(R.id.tv_mobile_id);
        faqLayout = (LinearLayout) view.findViewById(R.id.linear_faq);
        feedbackLayout = (LinearLayout) view.findViewById(R.id.linear_feedback);
        privacyNoticeLayout = (LinearLayout) view.findViewById(R.id.linear_privacy_notice);
        rateUsLayout = (LinearLayout) view.findViewById(R.id.linear_rateus);
        aboutLayout = (LinearLayout) view.findViewById(R.id.linear_about);
        userGuideLayout = (LinearLayout) view.findViewById(R.id.linear_user_guide);
        termsLayout = (LinearLayout) view.findViewById(R.id.linear_terms_of_use);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        updateButton = (Button) view.findViewById(R.id.btn_system_update);
        updateGreenImage = (ImageView) view.findViewById(R.id.img_update_green);
        updatePendingImage = (ImageView) view.findViewById(R.id.img_update_pending);


        hostNameText.setText(getResources().getString(R.string.txt_information));
        // The feedback and rate-us rows are hidden, and their click handlers below are empty, so
        // nothing can start from them.
        feedbackLayout.setVisibility(View.GONE);
        rateUsLayout.setVisibility(View.GONE);

        // These calls rely on the bindings above; setupClickListeners also needs updateButton,
        // which is why it is bound with the rest rather than later.
        showDeviceInfo();
        readAppVersionName();
        checkForUpdate();
        setupClickListeners();


        return view;
    }

    // read current version name
    private void readAppVersionName() {
        // Looks up this app's own package info; on NameNotFoundException the stack trace is
        // printed and the empty default string stays.
        PackageManager manager = getActivity().getPackageManager();
        String appVersionNameAfterV = "";
        try {
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            appVersionNameAfterV = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update indicators; which of them becomes visible is decided only in
     * VersionCheckTask.onPostExecute.
     */
    private Button updateButton;
    private ImageView updateGreenImage;
    private ImageView updatePendingImage;

    /**
     * Starts the version check only when both the network check and the host check pass; otherwise
     * it hides the loading indicator, shows an alert with the matching message and leaves the
     * update views untouched.
     */
    public void checkForUpdate() {
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isHostReachable()) {
                // execute runs the task asynchronously, so the flag below is cleared before any
                // result arrives.
                new InformationFragment.VersionCheckTask().execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideLoading();
                String errorMessageRetriveValues = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), errorMessageRetriveValues, false);
                return;
            }
        } else {
            CommonUtilities.hideLoading();
            String errorMessageNoInternetConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), errorMessageNoInternetConnection, false);
            return;
        }
    }

    /**
     * Fetches the published version off the main thread and applies the result on the main thread;
     * as an inner class it reaches the fragment's views and getActivity directly.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            try {
                Log.d("InformationFragment", "doInBackground: " + getActivity().getPackageName());
                // read the published version from the store page
                Connection connection = org.jsoup.Jsoup.connect(new StringBuilder().append("https://play.google.com/store/apps/details?id=").append(getActivity().getPackageName()).append("&hl=en").toString());
                // 30000 ms gives a 30 second limit for connecting and reading; a timeout throws,
                // and the catch below turns it into null.
                connection.timeout(30000);
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                // Returns the own text of the eighth element matching both class selectors; if the
                // page has fewer matches, get throws and the method returns null.
                return connection.get().select(".hAyfc .htlgb").get(7).ownText();
            } catch (Exception e) {

                // Any failure ends here and yields null, including a NullPointerException when
                // getActivity returns null after the fragment has been detached.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);

            // The task can finish after the fragment is removed; returning early keeps getActivity
            // and getResources from being used without a host.
            if (!isAdded()) {
                return;
            }

            // A missing result, an empty one or the literal text null is replaced by a fixed
            // fallback version, so the comparison below always has a value.
            if (onlineVersion == null || TextUtils.isEmpty(onlineVersion) || onlineVersion.equalsIgnoreCase("null")) {
                onlineVersion = "2.11.2";
            }

            String onlineVersionLength;
            String currentVersionLength;
            // Both lengths become strings and compare character by character, so a length of 10
            // sorts before a length of 9.
            onlineVersionLength = String.valueOf(onlineVersion.length());
            currentVersionLength = String.valueOf(CommonUtilities.getAppVersionName(getActivity()).length());

            // versions are compared as strings; when the installed one is shorter the comparison is reversed
            if (currentVersionLength.compareTo(onlineVersionLength) < 0) {
                // Example: installed 2.9 (length 3) against online 2.11.2 (length 6): "3" sorts
                // before "6", and "2.9" compares greater than "2.11.2" because '9' follows '1', so
                // the update button and the pending image are shown.
                if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) > 0) {
                    updateButton.setVisibility(View.VISIBLE);
                    updatePendingImage.setVisibility(View.VISIBLE);
                } else {

                    updateButton.setVisibility(View.GONE);
                    updateGreenImage.setVisibility(View.VISIBLE);
                }
            } else if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) < 0) {
                updateButton.setVisibility(View.VISIBLE);
                updatePendingImage.setVisibility(View.VISIBLE);
            } else {

                updateButton.setVisibility(View.GONE);
                updateGreenImage.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Fills the three info rows; for versionName 1.4 and versionCode 12 the version text reads
     * v1.4 ( Build 12 ), and if the package lookup fails that text is left as laid out.
     */
    public void showDeviceInfo() {
        PackageManager manager = getActivity().getPackageManager();
        String version = "";
        int currentVersionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
            currentVersionCode = info.versionCode;
            appVersionText.setText("v" + version + " ( Build " + currentVersionCode + " )");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidVerionRelease = android.os.Build.VERSION.RELEASE;
        int androidVersionSDK = android.os.Build.VERSION.SDK_INT;
        // Shows the release string followed by the SDK level, for example 11 (30).
        androidVersionText.setText(androidVerionRelease + " " + "(" + androidVersionSDK + ")");

        // The ANDROID_ID value from secure settings is shown unchanged in the mobile id row.
        String macAddress = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mobileIdText.setText(macAddress);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.ixririx.ioicommunity.utils.SessionManager sessionManager = new com.ixririx.ioicommunity.utils.SessionManager(getActivity());
        // The session lookup runs only for a logged-in user; any key the map does not hold comes
        // back as null.
        if (sessionManager.isLoggedIn()) {
            HashMap<String, String> user = sessionManager.getUserDetails();

            String getUserName = user.get("username");
            String getUserGender = user.get("usergender");
            String getToken = user.get("token");
            String getCompanyId = user.get("companyid");
            String getCompanyName = user.get("companyname");
            String getUserType = user.get("usertype");
            String getCompanyLogo = user.get("companylogo");
            String getConDoID = user.get("condoid");
            String getUserID = user.get("userid");
            String getCompanyType = user.get("companytype");
            String getCompanyPropertyType = user.get("companypropertytype");
            String getUserPhoto = user.get("userphoto");

        }

        // The fragment must be created with an arguments bundle: a null bundle throws here, and a
        // missing FRAGMENT_FROM leaves fragmentFrom null, which the back button then calls
        // equalsIgnoreCase on.
        Bundle b = getArguments();
        fragmentFrom = b.getString("FRAGMENT_FROM");
        Log.d("InformationFragment", "bundle: " + b);

    }


    /**
     * Wires every row and button. Child screens are added on top while this fragment is hidden,
     * and each transaction goes on the back stack under this class name, so popping it shows this
     * same instance again with its views intact.
     */
    public void setupClickListeners() {
        userGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fnDetailScreen = new UserGuideFragment();
                Bundle data = new Bundle();
                // Each child receives the same FRAGMENT_FROM key that this fragment itself expects
                // from its caller.
                data.putString("FRAGMENT_FROM", "InformationFragment");
                fnDetailScreen.setArguments(data);

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(InformationFragment .this);
                fragmentManager.add(R.id.frame_container, fnDetailScreen);
                fragmentManager.addToBackStack("InformationFragment");
                fragmentManager.commit();
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fnDetailScreen = new TermsOfUseFragment();
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", "InformationFragment");
                fnDetailScreen.setArguments(data);

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(InformationFragment .this);
                fragmentManager.add(R.id.frame_container, fnDetailScreen);
                fragmentManager.addToBackStack("InformationFragment");
                fragmentManager.commit();
            }
        });

        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fnDetailScreen = new HelpFragment();
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", "InformationFragment");
                fnDetailScreen.setArguments(data);

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(InformationFragment .this);
                fragmentManager.add(R.id.frame_container, fnDetailScreen);
                fragmentManager.addToBackStack("InformationFragment");
                fragmentManager.commit();
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        privacyNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InformationFragment");
                // The privacy row passes a page address under the html key to the statement
                // fragment instead of opening a local screen.
                bundle.putString("html", "https://www.residences.example/privacynotice");
                Fragment fragment = new AccountStatementFragment2();
                fragment.setArguments(bundle);
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(InformationFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("InformationFragment");
                fragmentManager.commit();
            }
        });

        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fnDetailScreen = new AboutFragment();
                Bundle data = new Bundle();
                data.putString("FRAGMENT_FROM", "InformationFragment");
                fnDetailScreen.setArguments(data);

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(InformationFragment.this);
                fragmentManager.add(R.id.frame_container, fnDetailScreen);
                fragmentManager.addToBackStack("InformationFragment");
                fragmentManager.commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the two names below are handled, and any other caller value makes the
                // button do nothing. Both branches replace the container content without a back
                // stack entry.
                if (fragmentFrom.equalsIgnoreCase("ProfileFragment")) {
                    ProfileFragment fnDetailScreen;
                    fnDetailScreen = new ProfileFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, fnDetailScreen);
                    fragmentManager.commit();
                } else if (fragmentFrom.equalsIgnoreCase("MoreResidenceMenuFragment")) {
                    ResidenceMenuFragment fnDetailScreen = new ResidenceMenuFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, fnDetailScreen);
                    fragmentManager.commit();
                }
            }
        });

        // Tries the store app's market scheme first, then the web store page, and shows an alert
        // with an icon if no activity can open either one.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    // no store app: fall back to the web page
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anf) {
                        CommonUtilities.showAlertWithIcon(getActivity(), getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
                    }
                }
            }
        });
    }


}
