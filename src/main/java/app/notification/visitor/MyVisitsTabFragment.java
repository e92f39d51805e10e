/*
 * Shows a visitor's visits as a three-page swipeable tab screen: Upcoming, Checked in and History.
 * onCreateView inflates the layout, attaches a pager adapter built on the child fragment manager,
 * reads the caller's arguments, and wires the toolbar. The search button opens the advanced
 * visitor search on top of this screen. The back button pops the activity's back stack. The pager
 * is first moved to the tab index passed in the arguments, and only afterwards linked to the tab
 * strip in a posted task.
 */
package app.notification.visitor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.CommonUtilities;

public class MyVisitsTabFragment extends Fragment {
    /**
     * Static, so every instance shares these views and each call to onCreateView overwrites them
     * with the newest layout's views.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    /**
     * The adapter also returns this as its page count, so changing it changes the number of tabs
     * as well as how many pages stay alive. With 3, all three pages are kept in memory.
     */
    public static int offscreenPageLimit = 3;

    private TabLayoutPagerBinder tabLinker;

    /**
     * Stays empty when no arguments were passed, so the back button is then shown.
     */
    private String fromScreen = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Uses the child fragment manager so the page fragments belong to this fragment rather
        // than to the activity.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
        tabLinker = new TabLayoutPagerBinder(tabLayout, viewPager);
        tabLinker.setCentered(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromScreen = bundle.getString("FRAGMENT_FROM");
            Log.d("TabMyVisitsInfoFragmentForVisitor", "bundle: " + bundle + fromScreen);
        }

        TextView txt_title = (TextView) rootView.findViewById(R.id.toolbar_title);
        txt_title.setText(getResources().getString(R.string.txt_my_visit));

        ImageButton btn_menu = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        btn_menu.setVisibility(View.GONE);
        btn_menu.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.navigateToHomeByRole(getActivity(), "IAmVisitor");
                AdvanceSearchVisitorFragment sendOrInviteFragment = new AdvanceSearchVisitorFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Adds the search screen and hides this one instead of replacing it, so this
                // fragment keeps its view and current tab. The back stack entry lets a back press
                // pop back to it.
                fragmentTransaction.add(R.id.frame_container, sendOrInviteFragment, null);
                fragmentTransaction.hide(MyVisitsTabFragment.this);
                fragmentTransaction.addToBackStack("fragment_advance_search");
                fragmentTransaction.commit();

            }
        });

        ImageButton btn_back = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);

        // No back button when opened from the visitor home screen
        if(fromScreen.equalsIgnoreCase("IAmVisitorHomeActivityBM")) {
            btn_back.setVisibility(View.GONE);
        }else {
            btn_back.setVisibility(View.VISIBLE);
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top entry of the activity's fragment back stack, then shows the
                // activity's support action bar again.
                getActivity().getSupportFragmentManager().popBackStack();

                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });

        Bundle dataBundle = getArguments();

        if (dataBundle != null) {
            // getInt returns 0 when the key is missing, so the pager then opens on Upcoming.
            int perviousScreen = dataBundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(perviousScreen);
        }

        // Linking is posted to run after onCreateView returns. By then the pager already holds the
        // restored current item, which the tab strip then reflects.
        tabLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.setupWithViewPager(viewPager);
                    }
                }
        );

        return rootView;
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return offscreenPageLimit;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to Upcoming, Checked in and History. Keep this order in
            // step with getPageTitle and with the page count.
            switch (position) {
                case 0:
                    return new MyVisitUpcomingForVisitorFragment();
                case 1:
                    return new VisitCheckedInFragment();
                case 2:
                    return new VisitHistoryForVisitorFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in);
                case 2:
                    return getResources().getString(R.string.txt_history);
            }
            return null;
        }
    }
}
