/*
 * Shows the user's account as three swipeable tabs: profile, unit residents and payments.
 * onCreateView inflates a shared tab layout, attaches the inner pager adapter, sets the toolbar
 * title and hides the toolbar icon. Linking the tab strip to the pager, and jumping to the tab
 * named by the "selectedTab" argument, are put in a Runnable posted to the tab layout, so they run
 * after onCreateView has returned the view. The adapter reads tabCount from the outer fragment, so
 * the page count and the offscreen limit always agree.
 */
package app.payment.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.profile.UserProfileResidentFragment;
import app.visitor.favourite.MyPaymentFragment;
import app.visitor.favourite.MyUnitResidentsFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionCheckTask;

public class AccountTabsFragment extends Fragment {
    private TabLayout tabLayout;
    private TabLayoutPagerBinder tabHelper;
    private ViewPager viewPager;
    /**
     * Must match the positions handled in getItem and getPageTitle (0 to 2); any position past
     * those cases gets null.
     */
    private int tabCount = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtilities.executeAsyncTask(new SessionCheckTask(getActivity()));
        View rootView = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new AccountPagerAdapter(getChildFragmentManager()));
        // A limit of 3 covers every other page of a three-page pager, so once created no tab's
        // fragment is torn down while swiping.
        viewPager.setOffscreenPageLimit(tabCount);
        TextView screenTitle = rootView.findViewById(R.id.toolbar_title);
        screenTitle.setText(getResources().getString(R.string.txt_my_account));
        ImageButton toolbarIcon = rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        final Bundle args = getArguments();
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                tabHelper.setCentered(true);

                if (args != null)
                {
                    // Bundle.getInt gives 0 when the key is absent, so a missing value opens the
                    // profile tab; for example, selectedTab 2 opens payments.
                    int value = args.getInt("selectedTab");
                    viewPager.setCurrentItem(value);
                }
            }
        });

        return rootView;
    }

    /**
     * FragmentPagerAdapter keeps each created page in the child fragment manager and calls getItem
     * only when no fragment exists yet for that position.
     */
    private class AccountPagerAdapter extends FragmentPagerAdapter {
        AccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new UserProfileResidentFragment();
                case 1:
                    return new MyUnitResidentsFragment();
                case 2:
                    return new MyPaymentFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_my_profile);
                case 1:
                    return getResources().getString(R.string.txt_my_unit);
                case 2:
                    return getResources().getString(R.string.txt_my_payment);
            }
            return null;
        }
    }
}
