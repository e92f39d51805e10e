/*
 * Shows pending and resolved reports in two pager tabs, with a toolbar add button. onCreate runs
 * only for a logged-in user. It reads the user type, parses four incident settings from the global
 * settings JSON, may show a notice, and applies the incident-report policy. onCreateView uses
 * those fields to set the add button's visibility and its click action. The click opens an
 * external app or web form when the incident link setting is "Y", and otherwise pushes
 * AddReportFragment over this fragment. Both tab pages get the same FRAGMENT_FROM and
 * FRAGMENT_FROM_ROOT arguments, and the tabs are linked to the pager in a posted runnable.
 */
package app.visitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Fragment used for tab layout
 */
public class ReportTabsFragment extends Fragment {


    /**
     * Serves as the log tag, the FRAGMENT_FROM value passed to child screens and the back stack
     * entry name.
     */
    private final String TAG = ReportTabsFragment.class.getSimpleName();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ReportTabsFragment.ReportPagerAdapter pagerAdapter;
    SessionManager userSession;
    private TabLayoutPagerBinder tabsHelper;
    /**
     * Used both as the adapter count and the offscreen limit. getItem and getPageTitle only handle
     * positions 0 and 1, so raising it needs new cases there.
     */
    private int pageCount = 2;
    /**
     * Stays empty until onCreateView reads the FRAGMENT_FROM argument.
     */
    private String fromRoot = "";
    /**
     * Stays empty when no user is logged in, which sends onCreateView to the branch that always
     * shows the add button.
     */
    private String userType = "";
    private AccountSettingManager globalSettings;

    /**
     * Filled from the global settings JSON in onCreate(). Each stays null if its key is missing or
     * parsing fails. The "Y" checks put the literal first, so a null reads as disabled.
     */
    private String incidentLinkEnabled,incidentRemarkEnabled,incidentLinkType,incidentRemarkText;

    /**
     * Starts true and is cleared only when a policy map has been checked and it disallows incident
     * reports.
     */
    private boolean showIncidentButton = true;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSession = new SessionManager(getActivity());
        // When no user is logged in, this whole block is skipped, leaving globalSettings and all
        // four incident fields null.
        if (userSession.isLoggedIn()) {
            userSession.checkLogin();
            HashMap<String, String> user = userSession.getUserDetails();
            userType = user.get("usertype");

            globalSettings = new AccountSettingManager(getActivity().getApplicationContext());
            globalSettings.getSettingsSnapshot();
            try{
                Log.e(TAG,"Global setting values: "+globalSettings.getGlobalSetting());
                JSONObject jsonObj = new JSONObject(globalSettings.getGlobalSetting());

                // getString throws on a missing key, so assignment stops at the first missing key
                // and that field and every later one stay null.
                incidentLinkEnabled = jsonObj.getString("IOIEnableIncidentLink");
                incidentRemarkEnabled = jsonObj.getString("IOIEnableIncidentRemark");
                incidentLinkType = jsonObj.getString("IOILinkType");
                incidentRemarkText = jsonObj.getString("IOIIncidentRemark");

            }catch (Exception e){
                Log.e(TAG,"Global setting exception: "+e.getMessage());
            }

            // The notice appears only when both flags are "Y", compared case-insensitively, so "y"
            // also counts.
            if("Y".equalsIgnoreCase(incidentLinkEnabled)) {

                if ("Y".equalsIgnoreCase(incidentRemarkEnabled)) {

                    CommonUtilities.showCommonDialogTwoLines(getActivity(), "Notice",
                            incidentRemarkText,
                            false);

                }

            }

            // The policy entry is consulted only after the format check has run and the map holds
            // entries.
            if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty())
                if(!CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isAllowed()){
                    showIncidentButton = false;
                }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.common_tab_viewer, container, false);

        // Set up tabs and pager view.
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);


        // Uses the child fragment manager so the tab pages belong to this fragment rather than to
        // the activity.
        pagerAdapter = new ReportTabsFragment.ReportPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With the limit equal to pageCount, both pages stay created while either one is shown.
        viewPager.setOffscreenPageLimit(pageCount);

        TextView textView = (TextView) rootView.findViewById(R.id.toolbar_title);
        textView.setText(getResources().getString(R.string.txt_report));

        ImageButton findBtn = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        findBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));





        // Only STAFF and OWNER can lose the add button, when the account is terminated or the
        // incident policy disallows it. Every other user type always sees it. globalSettings is
        // set here because userType is only filled after login in onCreate().
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {

            // userType can only be STAFF or OWNER after the logged-in branch of onCreate, which is
            // also where globalSettings is assigned.
            if(globalSettings.isTerminateUse()){
                findBtn.setVisibility(View.GONE);
            }else{

                if(showIncidentButton){

                    findBtn.setVisibility(View.VISIBLE);

                }else{
                    findBtn.setVisibility(View.GONE);
                }

            }


        } else {
            findBtn.setVisibility(View.VISIBLE);
        }


        // Arguments are read here, after the pager adapter was created, so the adapter's getItem
        // sees fromRoot only when it later builds pages.
        Bundle bundle = getArguments();
        if (null != bundle) {

            fromRoot = bundle.getString("FRAGMENT_FROM");
            Log.d(TAG, "bundle: " + bundle);
        }

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);

        // Hide the toolbar back arrow when opened from the committee home screen
        if(fromRoot.equalsIgnoreCase("CommitteeHomeActivityBM"))
            backButton.setVisibility(View.GONE);
        else
            backButton.setVisibility(View.VISIBLE);

        // Pops the activity's back stack, undoing the transaction that showed this fragment.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        findBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The same "Y" flag decides the click. While the link is enabled, the add-report
                // screen is never opened.
                if ("Y".equalsIgnoreCase(incidentLinkEnabled)) {

                    try {

                        // Any link type other than the two matched here makes the click do
                        // nothing.
                        if (incidentLinkType.equalsIgnoreCase("ZOHO")) {
                            Context context = Objects.requireNonNull(getContext());
                            PackageManager manager = context.getPackageManager();
                            // getLaunchIntentForPackage gives null when the app is not installed;
                            // starting a null intent throws, which leads to the store page in the
                            // catch block.
                            Intent i = manager.getLaunchIntentForPackage("com.ioiproperties.ioisupport");


                            ReportTabsFragment.this.startActivity(i);

                        } else if (incidentLinkType.equalsIgnoreCase("WEBFORM")) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://creator.zohopublic.com/example-account/example-portal/form-embed/Customer_Feedback_Form/FORM_EMBED_KEY"));
                            ReportTabsFragment.this.startActivity(browserIntent);

                        }


                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "App is not installed.");


                        // Every exception in the try block ends here and opens the app's store
                        // listing.
                        ReportTabsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.ioiproperties.ioisupport")));

                    }

                }else{


                    CommonUtilities.navigateToHomeByRole(getActivity(), userType);



                    // Open the add report screen
                    Fragment fragment = new AddReportFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", TAG);
                    args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Hiding instead of replacing keeps this fragment and its pager state alive;
                    // the back stack entry named TAG brings it back on back press.
                    fragmentTransaction.hide(ReportTabsFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();

                }

            }
        });




        // Captured as final so the posted runnable can read the arguments.
        final Bundle tabBundle = getArguments();

        // Link the tab layout with the view pager once the layout is ready.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {

                // The posted runnable can run after the fragment is detached, so the check avoids
                // touching views of a removed fragment.
                if (isAdded()) {
                    tabLayout.setupWithViewPager(viewPager);
                    tabsHelper = new TabLayoutPagerBinder(tabLayout, viewPager);

                    tabsHelper.setAutoAdjustEnabled(true);
                    if (null != tabBundle) {
                        // getInt gives 0 when the key is missing, so the first tab (pending) is
                        // selected.
                        int selectedTab = tabBundle.getInt("selectedTab");
                        viewPager.setCurrentItem(selectedTab);
                    }
                }
            }
        });

        return rootView;
    }


    /**
     * Supplies the two tab pages; FragmentPagerAdapter calls getItem only when no fragment yet
     * exists for a position.
     */
    private class ReportPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        ReportPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Both pages get the same origin arguments, so they know they were opened from this
            // tab host and from which root screen.
            Bundle args = new Bundle();
            args.putString("FRAGMENT_FROM", TAG);
            args.putString("FRAGMENT_FROM_ROOT", fromRoot);

            switch (position) {
                case 0:

                    Fragment rf = new ReportFragment();
                    rf.setArguments(args);

                    return rf;

                case 1:
                    Fragment resolvedFragment = new ResolvedReportFragment();
                    resolvedFragment.setArguments(args);
                    return resolvedFragment;


                default:
                    // Any position of 2 or more returns null; getCount keeps the pager from asking
                    // while pageCount is 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ReportTabsFragment.this.getResources().getString(R.string.txt_pending);

                case 1:
                    return ReportTabsFragment.this.getResources().getString(R.string.txt_resolved);
                default:
                    // Titles follow the same position order as getItem: 0 is pending and 1 is
                    // resolved.
                    return null;
            }

        }


    }


}
