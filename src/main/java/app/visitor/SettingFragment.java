/*
 * Shows the settings screen: app and device version details, a language picker, a card-reader
 * choice for security guard roles, links to help and legal pages, and an update button driven by a
 * Play Store version check. onCreate copies the logged-in user's session data into fields.
 * onCreateView then binds the views and sets up the language spinner, version text, saved reader,
 * update check and click handlers, in that order. A language change is saved in app preferences.
 * For a logged-in user, LanguageUpdateTask also sends it to the server, then rebuilds the session
 * and returns to the role's home screen. The reader choice is kept in a separate preferences file
 * that loadReaderPreference reads and the reader dialog writes.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import app.admin.booking.AdminMenuFragment;
import app.visitor.favourite.AccountStatementFragment2;
import app.visitor.walkin.OcrSettingsFragment;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.util.HashMap;
import java.util.Locale;

/**
 * Sub-screens opened from here are added to frame_container while this fragment is hidden, so it
 * stays alive underneath and reappears when their back stack entry is popped.
 */
public class SettingFragment extends Fragment {

    public SettingFragment() {
        // Required empty public constructor
    }
    /**
     * One parameter object is shared by every LanguageUpdateTask run; each run writes its four
     * keys into it before sending.
     */
    MultipartParams requestParams = new MultipartParams();

    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private LinearLayout ocrSettingsLayout, userGuideLayout, termsLayout, readerLayout, helpLayout, privacyLayout, aboutLayout;
    private View viewLine;
    private ImageView cardReaderImage;
    private TextView cardReaderText, androidVersionText, appVersionText;
    private TextView mobileIdText;
    /**
     * These start as empty strings so the role checks in onCreateView and navigateToHome still run
     * without a session; onCreate overwrites them from the session when the user is logged in.
     */
    private String userType = "", accountsInfo="", unitNo = "", unitId = "";
    private String accountCount;
    /**
     * The values are the short codes stored under languageCode ("EN", "SC", ...), not locale
     * languages. selectedLanguageCode must be set before changeLanguage runs, and
     * savedLanguageCode holds the stored value that changeLanguage compares it with.
     */
    private String currentLanguageCode,selectedLanguageCode, savedLanguageCode;
    private String companyName,companyType, companyPropertyType, companyId, cloudCompanyId, userName, userGender, token, condoId, userDisplayName, userPhoto,companyLogo, userId, profileId;
    private Button updateButton;
    private ImageView updateGreenIcon, updatePendingIcon;
    private Spinner languageSpinner;
    private SharedPreferences appPrefs;
    private String[] languageNames = null;
    /**
     * Decides in changeLanguage whether a new language is sent to the server or the visitor home
     * screen is restarted.
     */
    Boolean loggedIn = false;
    private Locale locale;

    private String selectedReaderName = "";
    /**
     * Holds 1, 2 or 3, matching the dialog's three buttons in order; loadReaderPreference
     * subtracts 1 to index its name array.
     */
    private int readerType;
    private AlertDialog readerDialog;

    /**
     * A preferences file separate from appPrefs. prefsEditor is created in loadReaderPreference,
     * which onCreateView calls before any reader button can be tapped.
     */
    private SharedPreferences settingsPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Written by LanguageUpdateTask on its worker thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    

    /**
     * Builds the reader-choice dialog from its own layout; the three reader buttons save a choice
     * through readerOptionListener, and cancel only closes the dialog.
     */
    private void showReaderDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogView = li.inflate(R.layout.dialog_cardreader_option, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        Button btnACSMobile = (Button) dialogView.findViewById(R.id.btn_acs_mobile);
        Button btnFeiTianIR = (Button) dialogView.findViewById(R.id.btn_feitian_ir);
        Button btnFeiTianBR = (Button) dialogView.findViewById(R.id.btn_feitian_br);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        LinearLayout linearRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        readerDialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show.
        readerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        readerDialog.show();
        // This is called after show(). Enabling outside-tap cancel also turns Dialog's cancelable
        // flag back on, overriding the builder's setCancelable(false).
        readerDialog.setCanceledOnTouchOutside(true);

        // All three reader buttons share one listener, which tells them apart by view id.
        btnACSMobile.setOnClickListener(readerOptionListener);

        btnFeiTianIR.setOnClickListener(readerOptionListener);

        btnFeiTianBR.setOnClickListener(readerOptionListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readerDialog.dismiss();
            }
        });
    }

    /**
     * Closes the dialog, records the tapped reader's display name and type, saves the type to
     * settingsPrefs and updates the label.
     */
    private View.OnClickListener readerOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readerDialog.dismiss();
            // An id outside these cases leaves both fields at their earlier values.
            switch (v.getId()) {
                case R.id.btn_acs_mobile:
                    selectedReaderName = "ACS Mobile Card Reader";
                    readerType = 1;
                    break;

                case R.id.btn_feitian_ir:
                    selectedReaderName = "FeiTian IR301-U";
                    readerType = 2;
                    break;

                case R.id.btn_feitian_br:
                    selectedReaderName = "FeiTian BR301-U";
                    readerType = 3;
                    break;
            }
            // None of the names assigned above equals "Select Reader", so after any reader button
            // the condition holds and the choice is saved.
            if(!selectedReaderName.equalsIgnoreCase("Select Reader") || selectedReaderName.equalsIgnoreCase("")){
                prefsEditor.remove("saveReader");
                prefsEditor.putBoolean("saveReader", true);
                prefsEditor.putInt("readerType", readerType);
                // commit writes synchronously, so a later loadReaderPreference sees the new type,
                // for example readerType 2 with saveReader true.
                prefsEditor.commit();
            }
            cardReaderText.setText(selectedReaderName);
        }
    };

    private void getAppVersionName() {
        PackageManager pManager = getActivity().getPackageManager();
        String appVersionName = null;
        try {
            PackageInfo pInfo = pManager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the store version check only when a network is available and the device check passes;
     * otherwise it dismisses any progress dialog and shows a matching message.
     */
    public void checkForUpdate() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCheckPassed()) {
                // The check runs asynchronously; the result reaches the update views only in
                // onPostExecute.
                new VersionCheckTask().execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnToHostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), lostConnToHostMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String no_internet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), no_internet, false);
        }
    }

    /**
     * Fetches the app's Play Store page with jsoup on a worker thread, returning the text found
     * there, or null, to onPostExecute, which shows either the update button with the pending icon
     * or the green icon.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                // getActivity() is called on the worker thread; if the fragment has detached, the
                // resulting exception is caught below and the task yields null.
                Log.d("SettingFragment", "doInBackground: " + getActivity().getPackageName());
                Connection connection = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=en");
                // Timeout in milliseconds, so 30 seconds for connect and read.
                connection.timeout(30000);
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                // Returns the own text of the match at index 7 for this selector; too few matches
                // throws and is caught, giving null.
                String html = connection.get()
                        .select(".hAyfc .htlgb")
                        .get(7)
                        .ownText();
                return html;
            } catch (Exception e) {
                return newVersion;
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // Skips all view updates once the fragment is detached, since getActivity() and the
            // bound views are then unusable.
            if (isAdded()) {
                // An empty result or the literal text "null" is treated the same as no result.
                if (onlineVersion != null && !TextUtils.isEmpty(onlineVersion) && !onlineVersion.equalsIgnoreCase("null")) {
                    // The lengths are compared as decimal strings, then the versions as plain
                    // strings, character by character. Example: local "2.9.1" (length 5) against
                    // online "2.11.2" (length 6) gives "5" < "6", so this branch is taken.
                    if (String.valueOf(CommonUtilities.getAppVersionName(getActivity()).length()).compareTo(String.valueOf(onlineVersion.length())) < 0) {
                        // Continuing the example, "2.9.1".compareTo("2.11.2") is positive because
                        // '9' > '1' at index 2, so the update button and pending icon are shown.
                        if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) > 0) {
                            updateButton.setVisibility(View.VISIBLE);
                            updatePendingIcon.setVisibility(View.VISIBLE);
                        } else {
                            updateButton.setVisibility(View.GONE);
                            updateGreenIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For equal-length or longer local strings, an update is shown only when
                        // the local version sorts before the online one. For example, "2.11.1"
                        // against "2.11.2" is negative, so the button appears.
                        if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) < 0)  {
                            updateButton.setVisibility(View.VISIBLE);
                            updatePendingIcon.setVisibility(View.VISIBLE);
                        } else {
                            updateButton.setVisibility(View.GONE);
                            updateGreenIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // No version from the store page: compare against the fallback version
                    onlineVersion = "2.11.2";
                    // The same two-step string comparison as above, now against the fixed version
                    // assigned just before.
                    if (String.valueOf(CommonUtilities.getAppVersionName(getActivity()).length()).compareTo(String.valueOf(onlineVersion.length())) < 0) {
                        if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) > 0) {
                            updateButton.setVisibility(View.VISIBLE);
                            updatePendingIcon.setVisibility(View.VISIBLE);
                        } else {
                            updateButton.setVisibility(View.GONE);
                            updateGreenIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (CommonUtilities.getAppVersionName(getActivity()).compareTo(onlineVersion) < 0)  {
                            updateButton.setVisibility(View.VISIBLE);
                            updatePendingIcon.setVisibility(View.VISIBLE);
                        } else {
                            updateButton.setVisibility(View.GONE);
                            updateGreenIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the three info rows from PackageManager, Build.VERSION and Settings.Secure.
     */
    public void showVersionInfo() {
        PackageManager pManager = getActivity().getPackageManager();
        String appVersionName;
        int versionCode;
        try {
            PackageInfo pInfo = pManager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            // For example, versionName "3.1.0" with versionCode 45 shows "v3.1.0 ( Build 45 )"; if
            // the package lookup fails, the text is left unchanged.
            appVersionText.setText("v"+appVersionName+" ( Build "+versionCode+" )");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String android_version = Build.VERSION.RELEASE;
        int versioncode = Build.VERSION.SDK_INT;
        // For example, release "13" on SDK 33 shows "13 (33)".
        String str = android_version + " ("+versioncode+")";

        androidVersionText.setText(str);

        // ANDROID_ID is a per-device value read from secure settings and shown as the mobile id.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mobileIdText.setText(android_id);

    }

    /**
     * Picks the home activity for userType and starts it with CLEAR_TOP and a caller extra; roles
     * not listed, including the empty default, start nothing.
     */
    public void navigateToHome() {

        Intent i = null;
        Log.d("SettingFragment", userType);
        switch (userType) {
            case "SECGUARDHS":
            case "SECGUARD":
                i = new Intent( getActivity(), SecurityHomeActivityBM.class);
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                i = new Intent( getActivity(), ResidenceHomeActivityBM.class);
                break;

            case "COMMITTEE":
            case "OWNER":
            case "STAFF":
                // For these roles, a PARTNER company type leaves the intent null, so no navigation
                // happens.
                if(companyType.equalsIgnoreCase("PARTNER")){

                }else{
                    i = new Intent( getActivity(), CommitteeHomeActivityBM.class);
                }

                break;
            case "VISITOR":
                i = new Intent( getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if (i != null) {
            // CLEAR_TOP reuses an existing instance of the target activity in the task and
            // finishes the activities above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("caller", "SettingFragment");
            i.putExtras(bundle);
            startActivity(i);
            // Zero animation resources switch screens without a transition.
            getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Attaches handlers to the info rows, reader image and update button. Each row hides this
     * fragment and adds its target over it under the "SettingFragment" back stack name, so Back
     * pops the target and re-shows this screen.
     */
    public void setupClickListeners() {
        ocrSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new OcrSettingsFragment();
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                // hide() rather than replace() keeps this fragment's views and state intact while
                // the sub-screen is on top.
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        userGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new UserGuideFragment();
                Bundle bundle = new Bundle();
                // FRAGMENT_FROM tells the opened screen which fragment launched it.
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        cardReaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReaderDialog();
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new TermsOfUseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new HelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                // The privacy notice is a web address handed to the statement screen under the
                // "html" key.
                bundle.putString("html", "https://www.residence-portal.example/privacynotice");
                Fragment fragment = new AccountStatementFragment2();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new AboutFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager12 = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager12.beginTransaction();
                fragmentTransaction.hide(SettingFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("SettingFragment");
                fragmentTransaction.commit();
            }
        });

        // Opens the app's store listing, first through the market scheme; if no app handles that,
        // the web listing is opened instead.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    // When the market intent fails, the http listing is started, then the market
                    // intent is tried again. The alert dialog appears only if that second market
                    // attempt also fails.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName));
                        startActivity(i);
                    } catch (ActivityNotFoundException e1) {
                        String allert_no_app_to_perform_this_action = getResources().getString(R.string.txt_no_available_application);
                        CommonUtilities.showCommonDialogWithIcon(getActivity(), allert_no_app_to_perform_this_action, R.drawable.icon_alert);
                    }
                }
            }
        });

    }

    /**
     * Creates settingsPrefs and prefsEditor, which the reader dialog needs, then restores the
     * saved reader's name into the label.
     */
    public void loadReaderPreference() {
        final String[] arrayReaderName = {"ACS Mobile Card Reader","FeiTian IR301-U","FeiTian BR301-U"};
        settingsPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        prefsEditor = settingsPrefs.edit();
        if (Boolean.valueOf(settingsPrefs.getBoolean("saveReader", false))) {
            int readerType = settingsPrefs.getInt("readerType", 0);

            // Relies on the stored type being 1 to 3 as the reader listener writes it; for
            // example, type 3 gives index 2, the third name.
            int readerPosition = readerType - 1;
            cardReaderText.setText(arrayReaderName[readerPosition]);
        }
    }

    /**
     * Fills a fixed list of twelve language names, maps each spinner position to a stored code and
     * a locale language, and selects the position matching the stored code.
     */
    public void setupLanguageSpinner() {
        // The order of this array must match both the position branches in onItemSelected and the
        // setSelection chain below.
        languageNames = new String[12];
        languageNames[0] = "Arabic";
        languageNames[1] = "Chinese Simplified";
        languageNames[2] = "Chinese Traditional";
        languageNames[3] = "English";
        languageNames[4] = "Hindi";
        languageNames[5] = "Indonesian";
        languageNames[6] = "Malay";
        languageNames[7] = "Nepali";
        languageNames[8] = "Spanish";
        languageNames[9] = "Thai";
        languageNames[10] = "Turkish";
        languageNames[11] = "Vietnamese";

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                ((TextView) parentView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_sub_tittle_size_new));
                // For example, position 1 stores selectedLanguageCode "SC" and applies locale
                // language "zh". changeLanguage then acts only if "SC" differs from the stored
                // code.
                if (position == 0) {
                    selectedLanguageCode = "AR";
                    changeLanguage("ar");
                } else if (position == 1) {
                    selectedLanguageCode = "SC";
                    changeLanguage("zh");
                } else if (position == 2) {
                    selectedLanguageCode = "TC";
                    changeLanguage("za");
                } else if (position == 3) {
                    selectedLanguageCode = "EN";
                    changeLanguage("en");
                } else if (position == 4) {
                    selectedLanguageCode = "HI";
                    changeLanguage("hi");
                } else if (position == 5) {
                    selectedLanguageCode = "IN";
                    changeLanguage("in");
                } else if (position == 6) {
                    selectedLanguageCode = "MY";
                    changeLanguage("ms");
                } else if (position == 7) {
                    selectedLanguageCode = "NE";
                    changeLanguage("ne");
                } else if (position == 8) {
                    selectedLanguageCode = "SP";
                    changeLanguage("es");
                } else if (position == 9) {
                    selectedLanguageCode = "TH";
                    changeLanguage("th");
                } else if (position == 10) {
                    selectedLanguageCode = "TK";
                    changeLanguage("tr");
                } else if (position == 11) {
                    selectedLanguageCode = "VI";
                    changeLanguage("vi");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // A stored code of "", meaning none saved, falls through to the English default below.
        currentLanguageCode = appPrefs.getString("languageCode", "");
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, languageNames) {
        };
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);


        currentLanguageCode = appPrefs.getString("languageCode", "");

        // Selecting the stored code's position can reach onItemSelected and then changeLanguage.
        // For example, stored "TH" selects position 9, which reproduces "TH", so nothing is saved
        // or restarted. An empty stored code selects "EN", which differs and triggers the change
        // path.
        if (currentLanguageCode.equalsIgnoreCase("AR")) {
            languageSpinner.setSelection(0);
        } else if (currentLanguageCode.equalsIgnoreCase("SC")) {
            languageSpinner.setSelection(1);
        } else if (currentLanguageCode.equalsIgnoreCase("TC")) {
            languageSpinner.setSelection(2);
        } else if (currentLanguageCode.equalsIgnoreCase("EN")) {
            languageSpinner.setSelection(3);
        } else if (currentLanguageCode.equalsIgnoreCase("HI")) {
            languageSpinner.setSelection(4);
        } else if (currentLanguageCode.equalsIgnoreCase("IN")) {
            languageSpinner.setSelection(5);
        } else if (currentLanguageCode.equalsIgnoreCase("MY")) {
            languageSpinner.setSelection(6);
        } else if (currentLanguageCode.equalsIgnoreCase("NE")) {
            languageSpinner.setSelection(7);
        } else if (currentLanguageCode.equalsIgnoreCase("SP")) {
            languageSpinner.setSelection(8);
        } else if (currentLanguageCode.equalsIgnoreCase("TH")) {
            languageSpinner.setSelection(9);
        } else if (currentLanguageCode.equalsIgnoreCase("TK")) {
            languageSpinner.setSelection(10);
        } else if (currentLanguageCode.equalsIgnoreCase("VI")) {
            languageSpinner.setSelection(11);
        } else {
            languageSpinner.setSelection(3);
        }
    }

    /**
     * Runs before onCreateView, so userType and the other session values are ready when the view
     * decides which rows to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        SessionManager session = new SessionManager(getActivity());
        // Without a login, every field keeps its default and loggedIn stays false.
        if (session.isLoggedIn()) {
            loggedIn = true;
            // get user data from session
            HashMap<String, String> user = session.getUserDetails();

            userName = user.get("username");

            userGender = user.get("usergender");

            token = user.get("token");

            companyId = user.get("companyid");

            cloudCompanyId = user.get("cloudcompanyid");

            companyName = user.get("companyname");

            userType = user.get("usertype");

            companyLogo = user.get("companylogo");

            condoId = user.get("condoid");

            userId = user.get("userid");

            companyType = user.get("companytype");

            companyPropertyType = user.get("companypropertytype");

            userPhoto = user.get("userphoto");

            accountsInfo = user.get("useraccountsinfo");

            accountCount = user.get("useraccountcount");

            unitNo = user.get("unitno");

            unitId = user.get("unitid");

            profileId = user.get("profileid");

        }
    }

    /**
     * Applies the locale to this app's Resources and, when the chosen code differs from the stored
     * one, saves it. A logged-in user then gets a server update; otherwise the visitor home screen
     * is restarted.
     */
    public void changeLanguage(String language) {
        locale = new Locale(language);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        savedLanguageCode = appPrefs.getString("languageCode", "");
        // This guard stops the initial spinner selection of the already stored code from repeating
        // the save and restart.
        if (!savedLanguageCode.equals(selectedLanguageCode)) {
            // commit runs before the task or restart, so the next screen reads the new code.
            appPrefs.edit().putString("languageCode", selectedLanguageCode).commit();
            if(loggedIn){
                new LanguageUpdateTask("updtLanguage", token, userId, selectedLanguageCode).execute();

            }else{
                // Not logged in: restarting the visitor home with CLEAR_TOP reloads its screens
                // with the new locale.
                Intent i = new Intent( getActivity(), IAmVisitorHomeActivityBM.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("caller", "SettingFragment");
                i.putExtras(bundle);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);

            }

        }

    }

    /**
     * Sends the chosen language code to the server with the user's token and id, showing a
     * progress dialog meanwhile. It then rebuilds the session and navigates home by role.
     */
    public class LanguageUpdateTask extends AsyncTask<String, Context, Void> {
        WebServiceClient parser = new WebServiceClient();
        private final String action;
        private final String token;
        private final String userId;
        private final String language;

        public LanguageUpdateTask(String action, String token, String userId, String language) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(String... args) {

            // These writes go into the fragment's shared requestParams, replacing any values left
            // by an earlier run.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sLanguage", language);

            response = parser.send(requestParams);

            // Expects the response map to contain a "success" entry; its text is parsed with
            // Boolean.parseBoolean, so anything other than "true", ignoring case, gives false.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts and dismissed first thing in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void unused) {
            CommonUtilities.dismissProgressDialog();

            // Replaces the stored session with one rebuilt from the values onCreate read, passed
            // in createLoginSession's argument order.
            SessionManager session = new SessionManager(getActivity());
            session.clearSession();
            session.createLoginSession(SettingFragment.this.token, SettingFragment.this.userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType, userName,
                    userGender, userDisplayName, companyName, condoId, companyLogo, userPhoto, accountsInfo, accountCount, unitNo, unitId, profileId);

            // The role's home activity is started here, then CommonUtilities is also asked to
            // navigate by role.
            navigateToHome();
            CommonUtilities.navigateToHomeByRole(getActivity(), userType);
        }
    }

    /**
     * Inflates the layout and binds the views. appPrefs must be assigned before
     * setupLanguageSpinner, and loadReaderPreference must create prefsEditor before the reader
     * dialog can save.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // set toolbar title
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        String settings = getResources().getString(R.string.txt_settings);
        toolbarTitle.setText(settings);

        // set toolbar icon
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.findFragmentById(R.id.frame_container);
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ImageButton imgbtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        imgbtn.setVisibility(View.VISIBLE);
        fragmentManager.getBackStackEntryCount();
        // The toolbar back button either opens the admin menu over this screen or pops the most
        // recent back stack entry.
        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Nothing on the back stack: show the menu fragment instead of popping
                if(fragmentManager.getBackStackEntryCount()==0) {
                    Fragment fragment = new AdminMenuFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(SettingFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // The app-wide preferences file that holds languageCode, read by setupLanguageSpinner and
        // changeLanguage.
        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        Switch switchNotification = (Switch) view.findViewById(R.id.SwitchNotification);
        cardReaderImage = (ImageView) view.findViewById(R.id.img_cardReader);
        ocrSettingsLayout = (LinearLayout) view.findViewById(R.id.linear_ocr_settings);
        languageSpinner = (Spinner) view.findViewById(R.id.spLanguage);
        userGuideLayout = (LinearLayout) view.findViewById(R.id.linear_user_guide);
        termsLayout = (LinearLayout) view.findViewById(R.id.linear_terms_of_use);
        readerLayout = (LinearLayout) view.findViewById(R.id.linear_reader);
        androidVersionText = (TextView) view.findViewById(R.id.tv_android_version);
        appVersionText = (TextView) view.findViewById(R.id.tv_application_version);
        helpLayout = (LinearLayout) view.findViewById(R.id.linear_help);
        privacyLayout = (LinearLayout) view.findViewById(R.id.linear_privacy_notice);
        aboutLayout = (LinearLayout) view.findViewById(R.id.linear_about);
        viewLine = (View) view.findViewById(R.id.viewLine);
        cardReaderText = (TextView) view.findViewById(R.id.tvCardReader);
        mobileIdText = (TextView) view.findViewById(R.id.tv_mobile_id);
        updateButton = (Button) view.findViewById(R.id.btn_system_update);
        updateGreenIcon = (ImageView) view.findViewById(R.id.img_update_green);
        updatePendingIcon = (ImageView) view.findViewById(R.id.img_update_pending);

        // The reader and OCR rows, and their divider, are made visible only for the two security
        // guard roles.
        if (userType.equals("SECGUARD") || userType.equals("SECGUARDHS")) {
            readerLayout.setVisibility(View.VISIBLE);
            ocrSettingsLayout.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }

        setupLanguageSpinner();
        showVersionInfo();
        loadReaderPreference();
        getAppVersionName();

        // Starts the asynchronous store check; the update button's final visibility is set when
        // that task finishes.
        checkForUpdate();

        setupClickListeners();

        return view;
    }
}
