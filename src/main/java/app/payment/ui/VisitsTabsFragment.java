/*
 * Shows the user's visits as three tabs: upcoming, checked in and history. onCreate reads the
 * logged-in user's company, user type and condo from the session store, and the "FRAGMENT_FROM"
 * argument that names the screen this one was opened from. onCreateView builds the pager and its
 * tabs and shrinks the title on low-density screens. It hides the back button when the screen was
 * opened from the home screen checked in the code. Its add button swaps this screen for the
 * neighbourhood search. The "PERVIOUS_TAB" argument picks the first tab shown, and linking the tab
 * strip is posted to run later, only while the fragment is still attached.
 */
package app.payment.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.profile.MyVisitCheckedInFragment;
import app.profile.MyVisitHistoryFragment;
import app.profile.MyVisitUpcomingFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class VisitsTabsFragment extends Fragment {
    private TabLayout tabLayout;
    private TabLayoutPagerBinder tabHelper;
    private ViewPager viewPager;
    /**
     * Read by the adapter's getCount and used as the offscreen limit; it must stay in step with
     * the cases in getItem and getPageTitle.
     */
    private int tabCount = 3;
    private SessionManager sessionPrefs;
    private String condoId = "", companyId = "", userType = "";
    /**
     * Stays empty when the fragment gets no arguments, and an empty value leaves the back button
     * visible.
     */
    private String fromScreen = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        sessionPrefs.initialize();
        // User details come from the session store after initialize(); the map values for
        // "companyid", "usertype" and "condoid" replace the empty defaults set in the field
        // declarations.
        HashMap<String, String> user = sessionPrefs.getUserDetails();
        String token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");


        Bundle bundle = getArguments();
        if (bundle != null) {
            // handle the arguments
            fromScreen = bundle.getString("FRAGMENT_FROM");
            Log.d("TabMyVisitsInfoFragment", "bundle: " + bundle + fromScreen);

        }

        switch (userType) {
            case "SECGUARDHS":
                break;
            case "SECADMIN":
                break;
            case "SECGUARD":
                break;
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
                break;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence, null);
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new VisitsPagerAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(tabCount);
        TextView screenTitle = rootView.findViewById(R.id.toolbar_title);
        screenTitle.setText(getResources().getString(R.string.txt_my_visit));
        // smaller title on low-density screens
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dens = metrics.densityDpi;
        // setTextSize takes scaled pixels. A 240 dpi screen (at or below 265) gets a 25sp title,
        // while a 320 dpi screen keeps the size from the layout.
        if (dens <= 265) {
            screenTitle.setTextSize(25);
        }

        ImageButton imageButton = rootView.findViewById(R.id.toolbar_back_btn);

        // The comparison ignores case, so any casing of this origin tag hides the back button.
        if (fromScreen.equalsIgnoreCase("VisitorMemberHomeActivityBM")) {
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
        }
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This pops the activity's back stack, not the child manager that holds the
                // pager's pages.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        ImageButton settingBtn = rootView.findViewById(R.id.toolbar_icon);
        settingBtn.setBackgroundResource(R.drawable.ic_action_add);
        settingBtn.setVisibility(View.VISIBLE);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment fragment;
                final FragmentManager fragmentManager;
                fragment = new SearchNeighbourhoodFragment();
                fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabMyVisitsInfoFragment");
                bundle.putString("invitation_type", "Multiple");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The add action removes this fragment and puts the search screen in
                // frame_container in one transaction. Because the transaction is added to the back
                // stack, pressing back reverses both steps. The search screen receives the origin
                // tag and the invitation type "Multiple".
                transaction.remove(VisitsTabsFragment.this);
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("HomeFragment");
                transaction.commit();
            }
        });

        Bundle args = getArguments();
        int value;
        if (args != null) {
            // getInt gives 0 when the key is absent, so the upcoming tab is shown by default. The
            // pager is moved here, before the posted tab linking runs.
            value = args.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(value);

        }

        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // a tab switch can take this screen away before the posted set-up runs
                if (!isAdded()) {
                    return;
                }
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                tabHelper.setCentered(true);
            }
        });
        return rootView;
    }

    private class VisitsPagerAdapter extends FragmentPagerAdapter {
        VisitsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * Every call builds a new Bundle, so no two pages share one arguments object. Each page is
         * tagged with this screen as its root origin.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM_ROOT", "TabMyVisitsInfoFragment");


            switch (position) {
                case 0:
                    fragment = new MyVisitUpcomingFragment();
                    fragment.setArguments(bundle);
                    return fragment;

                case 1:
                    fragment = new MyVisitCheckedInFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                case 2:
                    fragment = new MyVisitHistoryFragment();
                    fragment.setArguments(bundle);
                    return fragment;

            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in2);
                case 2:
                    return getResources().getString(R.string.txt_history);

            }
            return null;
        }
    }


}
