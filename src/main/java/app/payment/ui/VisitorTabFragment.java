/*
 * Shows four visitor-list pages (pre-registration, checked in, checked out and blacklisted) as
 * tabs over a ViewPager with a toolbar. It loads the session's user type and reads the fragment
 * arguments: "FRAGMENT_FROM" decides whether the back button is shown, and "PERVIOUS_TAB" picks
 * the starting page. The tabs are bound to the pager in a posted runnable, after the view has been
 * attached. The pager adapter creates a new page fragment per position and takes its count from
 * pageLimit.
 */
package app.payment.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.visitor.BlacklistedVisitorFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.CheckedOutVisitorFragment;
import app.visitor.VisitorPreRegisterFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class VisitorTabFragment extends Fragment {
    /**
     * Because the field is static, it holds the value written by the most recently created
     * instance, and it is reset to "" when there are no arguments.
     */
    public static String fragmentFrom = "";

    private String userType;

    private SessionManager sessionPrefs;
    private ViewPager viewPager = null;
    private TabLayout tabLayout = null;

    /**
     * Used both as the offscreen page limit and as the adapter's page count, so changing it
     * changes both.
     */
    private int pageLimit = 4;
    private TabLayoutPagerBinder tabHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.common_tab_viewer, null);

        // Assign the TabLayout reference
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Assign the ViewPager reference
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // Create an adapter that knows which fragment should be shown on each
        // page
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter);

        // A limit of 4 keeps up to four pages on each side of the current one alive, so with four
        // pages none is destroyed while swiping.
        viewPager.setOffscreenPageLimit(pageLimit);

        // load() runs before getUserDetails so that the details map is read from the loaded
        // session.
        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        sessionPrefs.load();
        HashMap<String, String> paramUser = sessionPrefs.getUserDetails();
        userType = paramUser.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("TabVisitorFragment", "bundle: " + bundle);
        } else {
            fragmentFrom = "";
        }

        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_today_visitor_listing));

        ImageButton icon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        icon.setVisibility(View.GONE);

        ImageButton back_btn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // The comparison ignores case. Any origin other than this one, including the "" default,
        // shows the back button.
        if (fragmentFrom.equalsIgnoreCase("SecurityHomeActivityBM")) {
            back_btn.setVisibility(View.GONE);
        } else {
            back_btn.setVisibility(View.VISIBLE);
        }
        getActivity().getSupportFragmentManager().getBackStackEntryCount();

        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the latest entry of the activity's back stack, not the child fragment
                // manager used by the pager.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // The toolbar icon is already hidden above. The three security roles leave it untouched
        // and every other type hides it again.
        switch (userType) {
            case "SECGUARD":
            case "SECGUARDHS":
            case "SECADMIN":
                break;
            default:
                icon.setVisibility(View.GONE);
                break;
        }

        //set current item of viewpager
        Bundle bundlePrevious = getArguments();
        if (bundlePrevious != null) {

            // getInt returns 0 when the key is missing, so the first page is shown by default.
            int tabPrevious = bundlePrevious.getInt("PERVIOUS_TAB");
            if (tabPrevious != 4) {
                viewPager.setCurrentItem(tabPrevious);
            } else {

                // Page index 4 is past the last page (3), and ViewPager clamps it to the last
                // page, i.e. the blacklisted tab.
                viewPager.setCurrentItem(4);
            }
        }
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Bind the tabs to the pager once the TabLayout is posted
                tabLayout.setupWithViewPager(viewPager);

                // Created only after setupWithViewPager, so it receives a tab layout that already
                // has tabs.
                tabHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                tabHelper.setCentered(true);
            }
        });
        return view;
    }

    // This class returns a new fragment for each tab/page
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * A FragmentPagerAdapter asks getItem for each position only once and then reuses that
         * fragment through the fragment manager.
         */
        TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles must stay in the same order as the fragments returned by getItem(); any other
            // position gets no title.
            switch (position) {
                case 0:
                    return VisitorTabFragment.this.getResources().getString(R.string.txt_registration);
                case 1:
                    return VisitorTabFragment.this.getResources().getString(R.string.txt_checked_in);
                case 2:
                    return VisitorTabFragment.this.getResources().getString(R.string.txt_checked_out);
                case 3:
                    return VisitorTabFragment.this.getResources().getString(R.string.txt_blacklisted);
            }

            return null;
        }

        @Override
        public Fragment getItem(int position) {

            VisitorTabFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();

            switch (position) {
                case 0:
                    return new VisitorPreRegisterFragment();
                case 1:
                    return new CheckInVisitorFragment();
                case 2:
                    return new CheckedOutVisitorFragment();
                case 3:
                    return new BlacklistedVisitorFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Returns 4, which matches the four cases in getItem and getPageTitle.
            return pageLimit;
        }
    }

}
