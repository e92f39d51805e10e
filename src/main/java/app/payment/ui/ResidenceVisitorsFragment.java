/*
 * Shows a three-page visitors screen (upcoming, checked-in and history fragments) in a view pager
 * with a tab strip and a toolbar. onCreate copies company, condo and user type from the session
 * into fields. onCreateView wires the toolbar: the plus icon hides this fragment and adds a
 * multiple-invitation fragment to the activity's container on the back stack, and the back button
 * pops that stack. It then picks the starting page from the arguments and posts the tab binding.
 * The nested adapter builds pages tagged with this screen's root name and supplies their titles.
 */
package app.payment.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.visitor.favourite.MultipleInvitationFragment;
import app.visitor.favourite.VisitorCheckedInFragment;
import app.visitor.favourite.VisitorHistoryFragment;
import app.visitor.favourite.VisitorUpcomingFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class ResidenceVisitorsFragment extends Fragment {


    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutPagerBinder pagerHelper;
    //number of tab
    private int pageLimit = 3;
    //used for storing login session token
    private SessionManager sessionManager;
    /**
     * Set in onCreate from the session; the empty defaults are overwritten by the session values,
     * which may be null.
     */
    private String userType, companyId = "", condoId = "";
    private View toolbarLayout;
    private ImageButton backButton, iconButton;
    private TextView toolbarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkSession();

        //get session details from sessionManager
        HashMap<String, String> user = sessionManager.getUserDetails();

        String token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // Switching on a null String throws NullPointerException, so the session must supply
        // "usertype" before this fragment is created.
        switch (userType) {
            case "RESIDENCE":
                break;
            case "SECGUARD":
                break;
            case "SECGUARDHS":
                break;
            case "RESIDEENCEOWNER":
                break;
            case "SECADMIN":
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);


        viewPager.setAdapter(new VisitorsPagerAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageLimit);

        toolbarLayout = view.findViewById(R.id.layout_toolbar);

        backButton = view.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        iconButton = view.findViewById(R.id.toolbar_icon);

        // Forced visible here, whatever the layout declares for the toolbar.
        toolbarLayout.setVisibility(View.VISIBLE);

        toolbarTitle.setText(getResources().getString(R.string.txt_visitors));
        iconButton.setVisibility(View.VISIBLE);
        iconButton.setBackgroundResource(R.drawable.icn_plus_black);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new invitation fragment; its arguments name this screen as the
                // root and request the Multiple invitation type.
                Fragment multipleInvitationFragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM_ROOT", "TabResidenceVisitorsFragment");
                b.putString("invitation_type", "Multiple");
                multipleInvitationFragment.setArguments(b);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hidden rather than removed, so this fragment keeps its view and pager state;
                // popping the "HomeFragment" entry reverses the whole transaction and shows it
                // again.
                fragmentTransaction.hide(ResidenceVisitorsFragment.this);
                fragmentTransaction.add(R.id.frame_container, multipleInvitationFragment);
                fragmentTransaction.addToBackStack("HomeFragment");
                fragmentTransaction.commit();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's top back-stack entry, undoing the transaction that put this
                // screen on top.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key reads as 0, the upcoming page; a value of 2 opens the history page.
            int previousTab = arguments.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }

        // Runs after onCreateView returns, so the tabs bind to a pager that already has its
        // adapter and starting page.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                // pagerHelper lives on the fragment instance, so only the first run creates the
                // binder, centres it and widens the tab layout to MATCH_PARENT; if the view is
                // recreated, later runs only redo setupWithViewPager.
                if (pagerHelper == null) {
                    pagerHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                    pagerHelper.setCentered(true);

                    tabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }
        });
        return view;
    }

    private class VisitorsPagerAdapter extends FragmentPagerAdapter {
        VisitorsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return pageLimit;
        }

        /**
         * A fresh Bundle is built on each call so no two pages share one arguments object; getItem
         * runs only when the child fragment manager does not already hold that page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            args.putString("FRAGMENT_FROM_ROOT", "TabResidenceVisitorsFragment");
            switch (position) {
                case 0:
                    fragment = new VisitorUpcomingFragment();
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    fragment = new VisitorCheckedInFragment();
                    fragment.setArguments(args);
                    return fragment;
                case 2:
                    fragment = new VisitorHistoryFragment();
                    fragment.setArguments(args);
                    return fragment;
            }
            // Positions outside 0..2 return null; getCount keeps the pager from asking for them.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles are returned only while isAdded() is true. Otherwise every position gets null.
            if (isAdded()) {
                if (position == 0) {
                    return getResources().getString(R.string.txt_upcoming);
                } else if (position == 1) {
                    return getResources().getString(R.string.txt_checked_in2);
                } else if (position == 2) {
                    return getResources().getString(R.string.txt_history);
                }
            }
            return null;
        }
    }
}
