/*
 * Shows a two-page screen, CallAssistanceFragment and SecurityGuardFragment, in a view pager under
 * a tab strip and a toolbar. onCreate copies the session's company, condo and user type into
 * fields. onCreateView inflates the layout, attaches the pager adapter and rereads the user type
 * to decide whether the toolbar edit icon shows. It then picks the starting page from the
 * arguments and posts the tab binding. The nested adapter builds each page fragment and its title
 * by position.
 */
package app.payment.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.visitor.favourite.CallAssistanceFragment;
import app.visitor.favourite.SecurityGuardFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class ResidenceSecurityFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutPagerBinder pagerHelper;
    //used for storing login session token
    private SessionManager sessionManager;
    /**
     * Filled from the session in onCreate; companyId and condoId start empty but are replaced by
     * whatever the session map holds for their keys, which may be null.
     */
    private String userType, companyId = "", condoId = "";
    //number of tab
    private int pageLimit = 2;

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

        // Switching on a null String throws NullPointerException, so the session must supply a
        // "usertype" entry before this fragment is created.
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
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);

        viewPager.setAdapter(new SecurityPagerAdapter(getChildFragmentManager()));
        // With an offscreen limit equal to the page count, the pager keeps every page's fragment
        // alive, not just the neighbours of the current page.
        viewPager.setOffscreenPageLimit(pageLimit);

        //For getting usertype
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkSession();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // userType is read again here and overwrites the value set in onCreate(). The switch below needs
        // it non-null.
        userType = user.get("usertype");

        TextView title = view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_security));
        ImageButton BtnToolbarEdit = view.findViewById(R.id.toolbar_icon);
        ImageButton backBtn = view.findViewById(R.id.toolbar_back_btn);

        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's top back-stack entry, undoing the transaction that put this
                // screen on top.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //only staff and owners get the edit button
        switch (userType) {
            case "STAFF":
                BtnToolbarEdit.setVisibility(View.VISIBLE);
                BtnToolbarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
                break;
            case "OWNER":
                BtnToolbarEdit.setVisibility(View.VISIBLE);
                BtnToolbarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
                break;
            default:
                BtnToolbarEdit.setVisibility(View.GONE);
                break;
        }


        // PERVIOUS_TAB selects the first page shown; for example 1 opens SecurityGuardFragment,
        // and a missing key reads as 0, the first page.
        Bundle arguments = getArguments();
        if (arguments != null) {
            int previousTab = arguments.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }
        // Posted so the binding runs after onCreateView has returned, when the pager already has
        // its adapter and starting page; the tabs then take their text from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                pagerHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                pagerHelper.setCentered(true);
            }
        });
        return view;
    }


    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment the child fragment
     * manager does not already hold, so each page is built once per manager.
     */
    private class SecurityPagerAdapter extends FragmentPagerAdapter {
        SecurityPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return pageLimit;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new CallAssistanceFragment();
                case 1:
                    return new SecurityGuardFragment();
            }
            // Positions outside 0..1 return null; getCount keeps the pager from asking for them.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_guard_house);
                case 1:
                    return getResources().getString(R.string.txt_security_guards);
            }
            return null;
        }
    }
}
