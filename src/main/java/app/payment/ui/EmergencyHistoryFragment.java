/*
 * Shows a two-page emergency history screen, with both pages hosted as child fragments in a
 * ViewPager. onCreate reads the logged-in user's details from the session. onCreateView builds the
 * pager, selects the tab index passed in the arguments and links the tab strip to the pager. The
 * caller's "FRAGMENT_FROM" value is kept in a field, and the inner adapter copies it into each
 * page's arguments, so both pages receive the same origin tag.
 */
package app.payment.ui;

import android.content.SharedPreferences;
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

import app.visitor.PanicHistoryFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class EmergencyHistoryFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabLayoutPagerBinder tabHelper;
    /**
     * Page count shared by the adapter's getCount and the offscreen limit. With 2 pages and a
     * limit of 2, both pages stay alive once created instead of being rebuilt on swipe.
     */
    private int tabCount = 2;
    private String companyId = "", condoId = "", userType;
    /**
     * Starts as an empty string, so pages receive "" when no arguments bundle was passed.
     */
    private String fromFragment = "";
    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences permissions = getActivity().getSharedPreferences
                ("permissionStatus", getActivity().MODE_PRIVATE);

        // checkLogin runs before getUserDetails, so the details are read only after the session's
        // login check.
        session = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        String token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        switch (userType) {
            case "RESIDEENCEOWNER":
                break;
            case "RESIDENCE":
                break;
            case "SECADMIN":
                break;
            case "SECGUARD":
                break;
            case "SECGUARDHS":
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child fragment manager makes the pages owned by this fragment, so they are torn down
        // with it rather than with the activity.
        viewPager.setAdapter(new EmergencyPagerAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(tabCount);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        tvTitle.setText(this.getResources().getString(R.string.txt_emergency_history));

        ImageButton imgBack = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //get from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            // getInt gives 0 when the key is absent, so the first tab is chosen by default. This
            // call must follow setAdapter, because the pager has no pages to select before it.
            int pos = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(pos);
        }

        // Posting defers linking until the queued runnable runs on the UI thread after
        // onCreateView returns. setupWithViewPager then builds one tab per page, titled from
        // getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                tabHelper.setCentered(true);
            }
        });

        return rootView;
    }

    /**
     * Supplies the two pages and their titles; the page count comes from the outer tabCount.
     */
    private class EmergencyPagerAdapter extends FragmentPagerAdapter {

        EmergencyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives PanicHistoryFragment and position 1 the visitor-package class. That
            // class shares this class's simple name, so it is written fully qualified. Each page
            // gets its own fresh Bundle carrying the outer fromFragment.
            switch (position) {
                case 0:
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", EmergencyHistoryFragment.this.fromFragment);
                    Fragment fragment = new PanicHistoryFragment();
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    Bundle args2 = new Bundle();
                    args2.putString("FRAGMENT_FROM", EmergencyHistoryFragment.this.fromFragment);
                    Fragment fragment2 = new app.visitor.EmergencyHistoryFragment();
                    fragment2.setArguments(args2);
                    return fragment2;
            }
            // Reached only for positions outside 0 and 1, which getCount never reports.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem, so tab 0 labels the panic history
            // page.
            switch (position) {
                case 0:
                    return EmergencyHistoryFragment.this.getResources().getString(R.string.txt_personal);
                case 1:
                    return EmergencyHistoryFragment.this.getResources().getString(R.string.txt_emergency_contact);
            }
            return null;
        }
    }

}
