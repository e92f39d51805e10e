/*
 * Shows the committee home dashboard and routes each dashboard tap to a destination screen.
 * onCreate reads the session and account settings and works out per-module access flags and button
 * drawables from the shared policy, view and layout maps in CommonUtilities. onCreateView inflates
 * the layout, applies those drawables, switches between the online and offline panels by
 * CommitteeHomeActivityBM.offlineMode, and only then wires the click handlers, because the
 * handlers use the views it finds. Each handler checks the flags and either pushes a fragment over
 * this one or shows a dialog. When opened from CommitteeHomeActivityBM with sound enabled,
 * openPendingFragment pushes a pending screen straight away.
 */
package app.admin.booking;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import app.visitor.LiftAccessListingFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.AnnouncementNewFragment;
import app.visitor.CommitteeMemberFragment;

import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class CommitteeHomeBottomMenuFragment extends Fragment {

    private TextView title;
    private ImageView icn;
    /**
     * Filled from the session in onCreate. userName feeds the welcome title, userType is passed to
     * navigateToHomeByRole, and property_type must be non-null in offline mode because
     * equalsIgnoreCase is called on it there.
     */
    private String userName, userType, property_type;
    private Button btnManageUnit, btnVisitor, btnCommittee, btnDocuments, btnContact, btnOnlineSetting;

    private RelativeLayout rlOnlineMode;
    private LinearLayout llOfflineMode, llLiftAccess, llDoorAccess;

    /**
     * Holds the last destination fragment built by a click handler or by openPendingFragment; each
     * navigation replaces it.
     */
    Fragment currentFragment;


    /**
     * Built in onCreate and queried again inside the click handlers, so module restriction is
     * checked both when icons are chosen and at tap time.
     */
    private AccountSettingManager accountPreference;
    /**
     * Availability switches from the account settings. Each becomes true only when its setting
     * equals "Y" ignoring case; a missing, empty or "null" value leaves it false.
     */
    private boolean blnSmartLockEnable = false, blnBLELift= false, blnBLE = false;
    /**
     * Policy-level permissions, true by default; each turns false only when its
     * CommonUtilities.adPolicyMap entry reports disabled.
     */
    private boolean admin_manageunit = true, admin_committee_members_neighbour = true, admin_contact_neighbour = true, admin_document_neighbour = true, admin_visitor_neighbour = true;
    /**
     * View-level permissions, true by default; onCreate turns them false from adViewMap, and from
     * adLayoutMap for the lift flag.
     */
    private boolean blnCommittee = true, blnDocuments = true , blnContact = true, blnSmartAccess = true, blnBLELiftAccess = true, blnVisitor = true;
    /**
     * Drawable ids applied to the dashboard buttons in onCreateView; onCreate swaps an entry for
     * its _grey drawable when that module is restricted or denied.
     */
    private int iManageUnitAccess = R.drawable.icn_dashboard_manageunit, iCommitteeAccess = R.drawable.icn_dashboard_committee, iVisitorAccess = R.drawable.icn_dashboard_visitor, iDocumentAccess = R.drawable.icn_dashboard_document, iContactAccess = R.drawable.icn_dashboard_contacts;
    /**
     * Static, so every instance shares it. It is only overwritten when the arguments contain
     * FRAGMENT_FROM, so an instance opened without that key sees the value an earlier instance
     * left.
     */
    public static String fragmentFrom="";
    /**
     * Both default to empty strings so the equalsIgnoreCase checks in openPendingFragment can run
     * when no arguments were given.
     */
    private String fragmentFromRoot="";
    private String panicId="";

    public CommitteeHomeBottomMenuFragment() {
        // Required empty public constructor
        new com.loopj.android.http.RequestParams();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get user data from session
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        // Session values are read by key; a key that is absent gives null for that field.
        HashMap<String, String> user = session.getUserDetails();

        // get data
        userName = user.get("username");
        String companyname = user.get("companyname");
        userType = user.get("usertype");
        String logoPath = user.get("companylogo");
        String userID = user.get("userid");
        String accessToken = user.get("token");
        property_type = user.get("companypropertytype");


        // get account flag settings
        accountPreference = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> ag = accountPreference.getAccountSettings();

        // The null and emptiness checks run before the "Y" test, so a value such as "y" sets the
        // flag and "N", "" or "null" leave it false.
        if (ag.get("smartlock_availability") != null && !ag.get("smartlock_availability").isEmpty() && !ag.get("smartlock_availability").equalsIgnoreCase("null")) {
            if (ag.get("smartlock_availability").equalsIgnoreCase("Y")) {
                blnSmartLockEnable = true;
            }
        }

        if (ag.get("blelift_availability") != null && !ag.get("blelift_availability").isEmpty() && !ag.get("blelift_availability").equalsIgnoreCase("null")) {
            if (ag.get("blelift_availability").equalsIgnoreCase("Y")) {
                blnBLELift = true;
            }
        }


        // The ble2_availability setting drives blnBLE, which together with blnSmartLockEnable
        // decides whether the offline door access panel can appear.
        if (ag.get("ble2_availability") != null && !ag.get("ble2_availability").isEmpty() && !ag.get("ble2_availability").equalsIgnoreCase("null")) {
            if (ag.get("ble2_availability").equalsIgnoreCase("Y")) {
                blnBLE = true;
            }
        }

        if (true){

            // A restricted account only greys the icon here; admin_manageunit stays true, and the
            // click handler checks the restriction first and shows the no-module-access dialog.
            if (accountPreference.isModuleAccessRestricted()) {
                iManageUnitAccess = R.drawable.icn_more_manageunit_grey;
            }else {
                // Unlike the later checks, this lookup has no null guard, so whenever the policy
                // map is non-empty it must contain NEIGHBOUR_MANAGE_UNIT.
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    // Receive flag from policy map
                    admin_manageunit = CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_UNIT").isEnabled();
                    if(admin_manageunit) {

                    }else{
                        admin_manageunit = false;
                        iManageUnitAccess = R.drawable.icn_more_manageunit_grey;
                    }

                }

            }

            if (accountPreference.isModuleAccessRestricted()) {
                iVisitorAccess = R.drawable.icn_more_visitor_grey;
            }else {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    // Receive flag from policy map
                    admin_visitor_neighbour = CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled();
                    if(admin_visitor_neighbour) {

                    }else{
                        admin_visitor_neighbour = false;
                        iVisitorAccess = R.drawable.icn_more_visitor_grey;
                    }

                }

            }

            // A module passes the view check only when its entry is both enabled and allowed; a
            // missing entry or an empty map leaves blnCommittee true.
            if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("COMMITTEE_MEMBERS") != null) {
                if (CommonUtilities.adViewMap.get("COMMITTEE_MEMBERS").isEnabled() && CommonUtilities.adViewMap.get("COMMITTEE_MEMBERS").isAllowed()) {


                } else {
                    blnCommittee = false;
                    iCommitteeAccess = R.drawable.icn_more_committee_grey;
                }
            }

            // The policy check runs only if the view check passed. So a view-denied module keeps
            // its policy flag true and its handler shows the no-module-access dialog rather than
            // the admin-not-allowed one.
            if (blnCommittee) {

                if (!CommonUtilities.adPolicyMap.isEmpty() && CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER") != null) {
                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {


                    } else {
                        admin_committee_members_neighbour = false;
                        iCommitteeAccess = R.drawable.icn_more_committee_grey;
                    }
                }
            }

            // Example: a VISITOR entry that is enabled and allowed and a VISITOR_MANAGE_VISITOR
            // policy that is disabled leave blnVisitor true and admin_visitor_neighbour false, so
            // the icon is grey and a tap shows the admin-not-allowed dialog.
            if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("VISITOR") != null) {
                if (CommonUtilities.adViewMap.get("VISITOR").isEnabled() && CommonUtilities.adViewMap.get("VISITOR").isAllowed()) {


                } else {
                    blnVisitor = false;
                    iVisitorAccess = R.drawable.icn_more_visitor_grey;
                }
            }

            if (blnVisitor) {

                if (!CommonUtilities.adPolicyMap.isEmpty() && CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR") != null) {
                    if (CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {


                    } else {
                        admin_visitor_neighbour = false;
                        iVisitorAccess = R.drawable.icn_more_visitor_grey;
                    }
                }
            }


            // E-DOCUMENTS follows the same two stages as the committee module: view entry first,
            // then NEIGHBOUR_DOCUMENTS policy only if the view passed.
            if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("E-DOCUMENTS") != null) {
                if (CommonUtilities.adViewMap.get("E-DOCUMENTS").isEnabled() && CommonUtilities.adViewMap.get("E-DOCUMENTS").isAllowed()) {


                } else {
                    blnDocuments = false;
                    iDocumentAccess = R.drawable.icn_more_edocument_grey;
                }
            }

            if (blnDocuments) {

                if (!CommonUtilities.adPolicyMap.isEmpty() && CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS") != null) {
                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {


                    } else {
                        admin_document_neighbour = false;
                        iDocumentAccess = R.drawable.icn_more_edocument_grey;
                    }
                }
            }

            // CONTACTS and NEIGHBOUR_CONTACTS gate the contact button in the same two stages.
            if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("CONTACTS") != null) {
                if (CommonUtilities.adViewMap.get("CONTACTS").isEnabled() && CommonUtilities.adViewMap.get("CONTACTS").isAllowed()) {


                } else {
                    blnContact = false;
                    iContactAccess = R.drawable.icn_more_contact_grey;
                }
            }

            if (blnContact) {

                if (!CommonUtilities.adPolicyMap.isEmpty() && CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS") != null) {
                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {


                    } else {
                        admin_contact_neighbour = false;
                        iContactAccess = R.drawable.icn_more_contact_grey;
                    }
                }
            }

            // Smart access stays true if any one of SMART_BARRIER, SMART_LOCK or SMART_TURNSTILE
            // is allowed. All three keys must be present whenever the view map is non-empty,
            // because they are dereferenced without null checks.
            if (!CommonUtilities.adViewMap.isEmpty() ) {
                if (CommonUtilities.adViewMap.get("SMART_BARRIER").isAllowed() || CommonUtilities.adViewMap.get("SMART_LOCK").isAllowed() || CommonUtilities.adViewMap.get("SMART_TURNSTILE").isAllowed()) {

                } else {
                    blnSmartAccess= false;
                }

            }

            // Lift access needs the blelift_availability layout entry to be enabled and then
            // BLE_LIFT allowed in the view map. A disabled layout entry turns it off, and an empty
            // layout map leaves it true.
            if (!CommonUtilities.adLayoutMap.isEmpty()) {
                if (CommonUtilities.adLayoutMap.get("blelift_availability").isEnabled()) {
                if (!CommonUtilities.adViewMap.isEmpty() ) {
                    if (CommonUtilities.adViewMap.get("BLE_LIFT").isAllowed()) {

                    } else {
                        blnBLELiftAccess = false;
                    }

                }
                } else {
                    blnBLELiftAccess = false;
                }

            }


        }

        // Get fragment arguments
        Bundle i = getArguments();
        // Arguments are optional. Each key is copied only if present, so absent keys keep the
        // defaults, or for the static fragmentFrom the previous value.
        if (i != null) {
            if (i.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = i.getString("FRAGMENT_FROM");
            }
            if (i.containsKey("FRAGMENT_FROM_ROOT")) {
                fragmentFromRoot = i.getString("FRAGMENT_FROM_ROOT");
            }
            if (i.containsKey("PanicId")) {
                panicId = i.getString("PanicId");
            }

            Log.d("CommitteeHomeBottomMenuFragment","bundle: "+i);

        }
    }

    /**
     * Must run after onCreateView has found the buttons and layouts, since every listener is
     * attached to those fields.
     */
    public void setClickListeners() {

        btnManageUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check order decides which dialog appears: account restriction first, then the
                // policy flag; only when both pass is the unit list pushed.
                if (!accountPreference.isModuleAccessRestricted()) {
                    if (admin_manageunit) {

                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);

                        // Every navigation here adds the new fragment to frame_container, hides
                        // this one and records the transaction on the back stack. Popping the
                        // stack reverses it and shows this fragment again.
                        currentFragment = new UnitBlockStreetListFragment();
                        if (currentFragment != null) {


                            Bundle bundle = new Bundle();
                            bundle.putString("caller", "HomeActivity");
                            currentFragment.setArguments(bundle);

                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.frame_container, currentFragment);
                            // The qualified this is needed inside the anonymous listener, where
                            // plain this would be the listener itself.
                            ft.hide(CommitteeHomeBottomMenuFragment.this);
                            ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                            ft.commit();

                        }
                    } else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);

                    }
                } else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }

            }
        });

        btnVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three gates in order: account restriction, then the view flag blnVisitor, then
                // the policy flag admin_visitor_neighbour. Only the policy failure gives the
                // admin-not-allowed dialog.
                if (!accountPreference.isModuleAccessRestricted()) {
                    if (blnVisitor) {
                        if (admin_visitor_neighbour) {
                            CommonUtilities.navigateToHomeByRole(getActivity(),userType);

                            currentFragment = new CheckInVisitorFragment();
                            if (currentFragment != null) {


                                Bundle bundle = new Bundle();
                                // The visitor screen is told it was opened from this fragment
                                // through both the caller and FRAGMENT_FROM keys.
                                bundle.putString("caller", "CommitteeHomeBottomMenuFragment");
                                bundle.putString("FRAGMENT_FROM","CommitteeHomeBottomMenuFragment");
                                currentFragment.setArguments(bundle);

                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.frame_container, currentFragment);
                                ft.hide(CommitteeHomeBottomMenuFragment.this);
                                ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                                ft.commit();

                            }
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);

                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                }else{
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnCommittee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The committee, documents and contact buttons skip the account restriction check
                // and rely only on their view and policy flags.
                if (blnCommittee) {
                    if (admin_committee_members_neighbour) {

                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);

                        currentFragment = new CommitteeMemberFragment();
                        if (currentFragment != null) {

                            Bundle bundle = new Bundle();
                            bundle.putString("caller", "HomeActivity");
                            currentFragment.setArguments(bundle);

                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.frame_container, currentFragment);
                            ft.hide(CommitteeHomeBottomMenuFragment.this);
                            ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                            ft.commit();

                        }
                    } else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);

                    }
                } else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blnDocuments) {
                    if (admin_document_neighbour) {
                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);

                        // The documents and contact screens receive no arguments, unlike the other
                        // destinations.
                        currentFragment = new ImportantDocumentFragment();
                        if (currentFragment != null) {

                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.frame_container, currentFragment);
                            ft.hide(CommitteeHomeBottomMenuFragment.this);
                            ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                            ft.commit();

                        }
                    } else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);

                    }
                } else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blnContact) {
                    if (admin_contact_neighbour) {
                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);

                        currentFragment = new ImportantContactTabFragment();
                        if (currentFragment != null) {

                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.frame_container, currentFragment);
                            ft.hide(CommitteeHomeBottomMenuFragment.this);
                            ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                            ft.commit();

                        }
                    } else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);

                    }
                } else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        // The lift and door handlers check no flags; they are only reachable when onCreateView
        // makes their offline panels visible.
        llLiftAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new LiftAccessListingFragment();
                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "CommitteeHomeBottomMenuFragment");

                    // set Fragment class Arguments
                    currentFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, currentFragment);
                    ft.hide(CommitteeHomeBottomMenuFragment.this);
                    ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                    ft.commit();

                }
            }
        });

        llDoorAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new DoorAccessListingFragment();
                if (currentFragment != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "CommitteeHomeBottomMenuFragment");

                    // set Fragment class Arguments
                    currentFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, currentFragment);
                    ft.hide(CommitteeHomeBottomMenuFragment.this);
                    ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                    ft.commit();

                }
            }
        });

        // Opens the system Wi-Fi settings screen so the user can get back online from the offline
        // panel.
        btnOnlineSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_committee_home_bottom_menu, container, false);

        // Replaces the calling thread's StrictMode policy with one that permits everything; the
        // setting stays on that thread after this view is built.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // change toolbar title and icon
        title = (TextView) rootView.findViewById(R.id.toolbar_home_title);
        // The toolbar icon view is cast to ImageButton and held in an ImageView field; only
        // visibility and background are changed on it.
        icn = (ImageButton) rootView.findViewById(R.id.toolbar_home_icon);


        // In offline mode the toolbar icon is shown with the Wi-Fi-off drawable; online it is
        // hidden with the profile drawable as background.
        if (CommitteeHomeActivityBM.offlineMode) {
            icn.setVisibility(View.VISIBLE);
            icn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_blue));
        } else {
            icn.setVisibility(View.GONE);
            icn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_neighbourhood_profile));
        }

        ImageView logo = (ImageView)rootView. findViewById(R.id.img_logo);

        btnManageUnit = (Button) rootView.findViewById(R.id.btn_manageunit);
        btnVisitor = (Button) rootView.findViewById(R.id.btn_visitor);
        btnCommittee = (Button) rootView.findViewById(R.id.btn_committee);
        btnDocuments = (Button) rootView.findViewById(R.id.btn_documents);
        btnContact = (Button) rootView.findViewById(R.id.btn_contact);

        rlOnlineMode = (RelativeLayout) rootView.findViewById(R.id.rl_online_mode);
        llOfflineMode = (LinearLayout) rootView.findViewById(R.id.ll_offline_mode);

        llLiftAccess = (LinearLayout) rootView.findViewById(R.id.ll_lift_access_offline);
        llDoorAccess = (LinearLayout) rootView.findViewById(R.id.ll_door_access_offline);

        btnOnlineSetting = (Button) rootView.findViewById(R.id.btn_online_setting);


        // The "[name]" placeholder in the welcome text is replaced with userName, which must not
        // be null for replace to succeed; for userName "abc", "Hi [name]" becomes "Hi abc".
        title.setText(getResources().getString(R.string.txt_welcome_msg).replace("[name]", userName));
        // The drawables chosen in onCreate are applied here, so onCreate must have run first or
        // the default icons would show.
        btnManageUnit.setBackgroundResource(iManageUnitAccess);
        btnVisitor.setBackgroundResource(iVisitorAccess);
        btnCommittee.setBackgroundResource(iCommitteeAccess);
        btnDocuments.setBackgroundResource(iDocumentAccess);
        btnContact.setBackgroundResource(iContactAccess);


        // Offline mode hides the module grid and shows only the lift and door access panels, each
        // gated below.
        if (CommitteeHomeActivityBM.offlineMode) {
            rlOnlineMode.setVisibility(View.GONE);
            llOfflineMode.setVisibility(View.VISIBLE);

            // Door access shows only when smart lock or ble2 is available and at least one smart
            // access type is allowed; for example smart lock on but all three types disallowed
            // hides it.
            if (blnSmartLockEnable || blnBLE) {

                if(blnSmartAccess) {
                    llDoorAccess.setVisibility(View.VISIBLE);
                }else{
                    llDoorAccess.setVisibility(View.GONE);
                }

            } else {
                llDoorAccess.setVisibility(View.GONE);

            }

            // Lift access needs property type HIGHRISE or BOTH, BLE lift available and BLE lift
            // access allowed. A type of "LANDED", for instance, hides the panel whatever the
            // flags.
            if (property_type.equalsIgnoreCase("HIGHRISE") || property_type.equalsIgnoreCase("BOTH")) {

                if(blnBLELift) {

                    if(blnBLELiftAccess) {
                        llLiftAccess.setVisibility(View.VISIBLE);
                    }else{
                        llLiftAccess.setVisibility(View.GONE);
                    }
                }else{
                    llLiftAccess.setVisibility(View.GONE);
                }

            }else{
                llLiftAccess.setVisibility(View.GONE);
            }


        } else {
            llOfflineMode.setVisibility(View.GONE);
            rlOnlineMode.setVisibility(View.VISIBLE);
        }

        // Called after every view lookup because the listeners dereference those fields.
        setClickListeners();


        boolean offlineMode = CommitteeHomeActivityBM.offlineMode;

        // mark the account settings as updating
        if (!CommonUtilities.isSettingsUpdating) {

            CommonUtilities.isSettingsUpdating = true;
        }


        // if opened from CommitteeHomeActivityBM, trigger function openPendingFragment()
        if (fragmentFrom.equalsIgnoreCase("CommitteeHomeActivityBM")) {
            // The pending screen opens only when CommonUtilities.isSoundEnabled is also true;
            // otherwise the dashboard stays on top.
            if(CommonUtilities.isSoundEnabled){
                openPendingFragment();
            }

        }

        return rootView;
    }

    private void openPendingFragment(){

        // Called first, before either pending screen is pushed, just as the click handlers do
        // before navigating.
        CommonUtilities.navigateToHomeByRole(getActivity(),userType);

        // opened from CommitteeHomeActivityBM with a pending announcement
        if (fragmentFrom.equalsIgnoreCase("CommitteeHomeActivityBM") && CommonUtilities.isSoundEnabled) {

            // announcement
            if (CommonUtilities.pendingMessage.contains("ANNOUNCEMENT")) {
                currentFragment = new AnnouncementNewFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "CommitteeHomeBottomMenuFragment");
                    currentFragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, currentFragment);
                    ft.hide(this);
                    ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                    ft.commit();
                }

            }
        }

        // opened from a notification dialog: show the panic event details
        if(fragmentFromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
            if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                Fragment panicFragment = new PanicEventDetailsFragment();
                Bundle bundle = new Bundle();
                // add key index and value to bundle
                bundle.putString("PanicId", panicId);
                bundle.putString("FRAGMENT_FROM","CommitteeHomeBottomMenuFragment");
                bundle.putString("FRAGMENT_FROM_ROOT",fragmentFromRoot);

                // set fragment arguments
                panicFragment.setArguments(bundle);

                // show the fragment in the frame container
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Unlike the other transactions, this one does not hide the dashboard, so the
                // panic details are added on top of it in the same container.
                ft.add(R.id.frame_container, panicFragment);
                ft.addToBackStack("CommitteeHomeBottomMenuFragment");
                ft.commit();
            }
        }
    }

}
