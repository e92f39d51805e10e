/*
 * Shows a two-page security screen, a company page and a guard-list page, and loads the security
 * company's profile so a permitted user can edit it. onCreateView reads the session's user type
 * and token and clears tab and edit flags from module permissions. It then attaches the adapter,
 * chooses the starting page and posts the tab binding, which also swaps a forbidden page's tab for
 * a custom disabled-tab view. Last it calls loadSecurityCompany, whose background task fills the
 * shared response fields and the company object. The task's completion shows the edit icon only
 * after a successful load, and that icon passes the company object to an edit fragment.
 */
package app.payment.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import app.defect.model.Company;
import app.visitor.SecurityCompanyFragment;
import app.visitor.SecurityGuardListFragment;
import app.admin.booking.EditSecurityCompanyFragment;

import com.ixririx.ioicommunity.utils.network.MultipartParams;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DisableScrollingViewPager;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityTabFragment extends Fragment {

    //tag for debugging
    public final String TAG = SecurityTabFragment.class.getSimpleName();
    private DisableScrollingViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutPagerBinder pagerHelper;
    private ImageButton backButton, iconButton;
    private TextView titleText;
    //used for storing login session token
    private SessionManager sessionManager;
    private String userType, token;
    /**
     * Sent as the sAction field of the request built by the fetch task.
     */
    private String action = "getSecurityCompany2";
    private MultipartParams apiRequest = new MultipartParams();
    /**
     * success, response, data and securityCompany are written by the fetch task on its background
     * thread, then read in onPostExecute and the edit icon's click handler on the UI thread.
     */
    private Boolean success;
    private HashMap<String, Object> response;

    private JSONObject data;
    /**
     * Stays null until a fetch succeeds and its data parses; the edit icon passes whatever it
     * holds at click time.
     */
    private Company securityCompany;
    //number of tab
    private int pageLimit = 2;
    //manage local preferences
    private AccountSettingManager localPrefs;
    /**
     * Defaults to 1 when no arguments arrive; with arguments present, a missing PERVIOUS_TAB key
     * sets it to 0.
     */
    private int previousTab = 1;

    /**
     * All three flags start true and are cleared only by the module-permission checks in
     * onCreateView, so without those checks both tabs and editing stay allowed.
     */
    private boolean canEditCompany = true;
    private boolean companyTabAllowed = true;
    private boolean guardsTabAllowed = true;

    /**
     * Starts the company fetch only when both the network check and the reachability check pass;
     * either failure hides the progress dialog and shows the no-connection message, and no retry
     * follows.
     */
    private void loadSecurityCompany() {
        // Make sure user is connected to the internet
        boolean connectedToInternet = CommonUtilities.isNetworkConnected(getActivity());

        if (connectedToInternet) {
            // Run the task only if the internet is reachable
            boolean isGoogleAccessible = CommonUtilities.isInternetReachable();
            if (isGoogleAccessible) {
                /** Execute the background task */
                new SecurityCompanyFetchTask(action, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessage(getActivity(), message, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessage(getActivity(), message, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer_security, null);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        //For getting usertype and token
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkSession();
        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");
        token = user.get("token");

        // Getting preferences for the first time
        localPrefs = new AccountSettingManager(getActivity().getApplicationContext());
        // load the preference
        localPrefs.loadSettings();

        // Permissions apply only when isFormatChecked is set and modulePermissions is non-empty:
        // view on SECURITY_COMPANY_PROFILE controls the company tab, view on
        // SECURITY_SECURITY_GUARDS the guard tab, and edit on SECURITY_COMPANY_PROFILE the edit
        // icon.
        if (CommonUtilities.isFormatChecked) {
            if (!CommonUtilities.modulePermissions.isEmpty() && !CommonUtilities.modulePermissions.get("SECURITY_COMPANY_PROFILE").canView()) {
                companyTabAllowed = false;
            }

            if (!CommonUtilities.modulePermissions.isEmpty() && !CommonUtilities.modulePermissions.get("SECURITY_SECURITY_GUARDS").canView()) {
                guardsTabAllowed = false;
            }

            if (!CommonUtilities.modulePermissions.isEmpty() && !CommonUtilities.modulePermissions.get("SECURITY_COMPANY_PROFILE").canEdit()) {
                canEditCompany = false;
            }

        }

        // Both pages are always in the adapter; a forbidden page is kept out of reach by turning
        // paging off and blocking tab touches, not by removing it.
        viewPager.setAdapter(new SecurityCompanyPagerAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(pageLimit);

        //for title
        backButton = view.findViewById(R.id.toolbar_back_btn);
        titleText = view.findViewById(R.id.toolbar_title);
        iconButton = view.findViewById(R.id.toolbar_icon);
        iconButton.setBackgroundResource(R.color.white);

        titleText.setText(getResources().getString(R.string.txt_security));

        backButton.setOnClickListener(view1 -> getActivity().getSupportFragmentManager().popBackStack());

        iconButton.setOnClickListener(view12 -> {
            Fragment editSecurityCompanyFragment = new EditSecurityCompanyFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Bundle b = new Bundle();
            b.putSerializable("securityCompanyObj", securityCompany);
            b.putString("FRAGMENT_FROM", TAG);
            editSecurityCompanyFragment.setArguments(b);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frame_container, editSecurityCompanyFragment);
            fragmentTransaction.hide(SecurityTabFragment.this);
            fragmentTransaction.addToBackStack(TAG);
            fragmentTransaction.commit();
        });
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This selection is overridden below whenever at least one tab is allowed; it stands
            // only when both are forbidden.
            previousTab = arguments.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }

        // Example: both tabs allowed with PERVIOUS_TAB 2 opens page 1, the guard list, while 0 or
        // 1 opens page 0. Company only pins page 0 and guards only pins page 1, with swiping off
        // in both cases.
        if (companyTabAllowed) {
            if (guardsTabAllowed) {
                viewPager.setPagingEnabled(true);
                if (previousTab == 2) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
            } else {
                viewPager.setPagingEnabled(false);
                viewPager.setCurrentItem(0);
            }
        } else {
            if (guardsTabAllowed) {
                viewPager.setPagingEnabled(false);
                viewPager.setCurrentItem(1);
            }
        }

        // Posted so the tabs exist before addDisabledTab looks them up; setupWithViewPager creates
        // them from the adapter, so it must run first.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {

                tabLayout.setupWithViewPager(viewPager);
                pagerHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                pagerHelper.setCentered(true);

                // When both tabs or neither are allowed, no tab is swapped for the disabled view.
                if (companyTabAllowed && !guardsTabAllowed) {
                    addDisabledTab(1, getResources().getString(R.string.txt_security_guards));
                } else if (!companyTabAllowed && guardsTabAllowed) {
                    addDisabledTab(0, getResources().getString(R.string.txt_security_company));
                }
            }
        });

        // Each onCreateView call starts a new fetch, so a recreated view reloads the company.
        loadSecurityCompany();

        return view;
    }

    /**
     * Makes every tab ignore touches, not only the one at index, so with one page forbidden the
     * user cannot switch tabs at all. It then sets the tab at index to show the text view from
     * custom_disable_tab with the given title. It relies on the TabLayout's first child being its
     * LinearLayout tab strip and on a tab existing at index.
     */
    private void addDisabledTab(int index, String title) {
        // block touches on every tab
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes each touch event, so the tab's own click handling
                    // never receives it.
                    return true;
                }
            });
        }

        View tabView = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_disable_tab, null);

        TextView tv = tabView.findViewById(R.id.tab);
        tv.setText(title);

        tabLayout.getTabAt(index).setCustomView(tv);
    }

    /**
     * Sends the company request off the UI thread; action and token are copied in at construction,
     * while results go into the fragment's fields for onPostExecute to read.
     */
    private class SecurityCompanyFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        SecurityCompanyFetchTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new params object on each run, so entries from an earlier request do not carry
            // over.
            apiRequest = new MultipartParams();
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);

            // Running the request given the url
            response = apiClient.sendRequest(apiRequest);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other success value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // If parsing fails, success stays true but securityCompany keeps its earlier
                    // value, null on the first run.
                    data = new JSONObject(response.get("data").toString());
                    securityCompany = new Company(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On failure the edit icon is left as onCreateView set it.
            if (success) {

                // STAFF and OWNER get a visible, enabled edit icon only when canEditCompany holds;
                // any other user type, and these two without edit permission, get it hidden and
                // disabled. userType must be non-null here, as switching on a null String throws
                // NullPointerException.
                switch (userType) {
                    case "STAFF":
                        if (canEditCompany) {
                            iconButton.setVisibility(View.VISIBLE);
                            iconButton.setBackgroundResource(R.drawable.icn_edit_blue);
                            iconButton.setEnabled(true);
                        } else {
                            iconButton.setVisibility(View.GONE);
                            iconButton.setEnabled(false);
                        }

                        break;
                    case "OWNER":
                        if (canEditCompany) {
                            iconButton.setVisibility(View.VISIBLE);
                            iconButton.setBackgroundResource(R.drawable.icn_edit_blue);
                            iconButton.setEnabled(true);
                        } else {
                            iconButton.setVisibility(View.GONE);
                            iconButton.setEnabled(false);
                        }
                        break;
                    default:
                        iconButton.setVisibility(View.GONE);
                        iconButton.setEnabled(false);
                        break;
                }
            }
        }
    }

    private class SecurityCompanyPagerAdapter extends FragmentPagerAdapter {
        SecurityCompanyPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return pageLimit;
        }

        /**
         * Called only when the child fragment manager does not already hold the page; positions
         * past 1 return null, which getCount prevents.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SecurityCompanyFragment();
                case 1:
                    return new SecurityGuardListFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_security_company);
                case 1:
                    return getResources().getString(R.string.txt_security_guards);
            }
            return null;
        }
    }

}
