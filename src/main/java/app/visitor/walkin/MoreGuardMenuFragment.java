/*
 * Builds a scrollable, expandable menu for the signed-in user and opens a screen when a menu entry
 * is tapped. onCreate reads the user's details from the session and calls refreshMenuState, which
 * checks shared policy, view and layout maps in CommonUtilities and swaps coloured icons for grey
 * ones. onCreateView then calls buildMenu, which fills CommonUtilities' static group list and
 * child map and installs a shared adapter. After that it calls loadAnnouncementCount, which
 * fetches a count in the background and writes it into the announcements entry of that shared map.
 * A child tap is resolved by group and child position in openMenuItem, which either shows a dialog
 * or adds a new fragment on top of this one with a back-stack entry.
 */
package app.visitor.walkin;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.MoreMenuAdapter;
import app.tree.NodeData;
import app.visitor.AnnouncementNewFragment;
import app.visitor.BlacklistedVisitorFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.EmergencyHistoryFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.SecurityCompanyFragment;
import app.visitor.SettingFragment;
import app.visitor.VisitorPreRegisterFragment;
import app.visitor.favourite.VisitorHistoryFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields carry session values and icon choices from onCreate into onCreateView and
 * buildMenu. Every icon field starts with its coloured drawable, and refreshMenuState only ever
 * replaces one with its grey variant.
 */
public class MoreGuardMenuFragment extends Fragment {
    /**
     * Created in onCreate and read only there; the user details it returns fill the string fields
     * below.
     */
    SessionManager session;
    private String token = "";
    /**
     * Each field keeps its default when the user is not logged in. accountCount stays "1" unless
     * the session holds a "useraccountcount" value.
     */
    private String userType = "", userPhotoUrl = "", userName = "", userGender = "", accountCount = "1";
    /**
     * Written by the background task in loadAnnouncementCount and read by buildMenu and
     * onPostExecute. buildMenu runs before the task finishes, so the first menu is built with the
     * starting value 0.
     */
    private int announcementCount = 0;
    private ExpandableListView menuList;
    /**
     * Set in buildMenu; stays null there when userPhotoUrl is null, and the profile row is then
     * built with a null bitmap.
     */
    private Bitmap userPhoto = null;
    MultipartParams params = new MultipartParams();
    /**
     * Shared ImageLoader singleton; buildMenu uses its synchronous load for the profile photo.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so a value set by other code before this fragment's view is created lasts across
     * instances; onCreateView uses it only to decide whether the back button shows.
     */
    public static String fromFragment = "";

    /**
     * Drawable ids that buildMenu passes into the menu rows, read when it runs. refreshMenuState
     * must run first for grey variants to take effect.
     */
    private int checkInVisitorIcon = R.drawable.icn_more_check_in_visitor,
            blacklistedIcon = R.drawable.icn_more_blacklisted,
            visitorIcon = R.drawable.icn_more_visitor,
            emergencyHistoryIcon = R.drawable.icn_more_emergency_history,
            announcementIcon = R.drawable.icn_more_announcement,
            edocumentIcon = R.drawable.icn_more_edocument,
            contactIcon = R.drawable.icn_more_contact,
            bleLiftIcon = R.drawable.icn_more_ble_lift,
            doorAccessIcon = R.drawable.icn_more_door_access;
    /**
     * Read in buildMenu with equalsIgnoreCase, so it must be non-null by then. That holds only
     * after a logged-in onCreate whose session holds "companypropertytype".
     */
    private String propertyType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity());
        // Everything in this block is skipped when no user is logged in, leaving token, userType
        // and the icons at their defaults.
        if (session.isLoggedIn()) {
            session.checkLogin();
            // Fields are filled from the session's detail map by fixed keys; a missing key yields
            // null for that field.
            HashMap<String, String> user = session.getUserDetails();
            userName = user.get("username");
            userGender = user.get("usergender");
            String userCompanyId = user.get("companyid");
            String userCompanyName = user.get("companyname");
            userType = user.get("usertype");
            String userCompanyLogo = user.get("companylogo");
            String userId = user.get("userid");
            token = user.get("token");
            String userCompanyType = user.get("companytype");
            propertyType = user.get("companypropertytype");
            String condoId = user.get("condoid");
            userPhotoUrl = user.get("userphoto");

            // Guarded so that a missing key keeps the default of "1" instead of overwriting it
            // with null.
            if (user.get("useraccountcount")!=null){
                accountCount = user.get("useraccountcount");
            }

            // Runs only for a logged-in user; otherwise every menu icon stays coloured.
            refreshMenuState();

            // Logs only the key names of the session map, not their values.
            Log.d("MoreGuardMenuFragment", "user: " + user.keySet());
        }

        // Arguments are optional; when present the bundle is only logged.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("FRAGMENT_FROM");
            Log.d("MoreGuardMenuFragment", "bundle: " + bundle);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_residence_menu, container, false);

        // Relaxes the main-thread policy to permit everything. buildMenu loads the profile photo
        // synchronously on the main thread, and StrictMode would otherwise be allowed to reject
        // that disk or network access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The history button is hidden with GONE but still gets a listener. If it is made visible,
        // tapping it opens the visitor history screen and passes this fragment's name as
        // FRAGMENT_FROM.
        ImageButton visitor_history_btn = (ImageButton) view.findViewById(R.id.toolbar_icon);
        visitor_history_btn.setBackgroundResource(R.drawable.icn_more_history);
        visitor_history_btn.setVisibility(View.GONE);
        visitor_history_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Uses add rather than replace and does not hide this fragment, so the history
                // screen is drawn over the menu. Popping the back-stack entry removes it again.
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MoreGuardMenuFragment");
                fragmentTransaction.commit();

            }
        });

        ImageButton back_btn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // The case-insensitive match on the static fromFragment decides visibility. Example:
        // "moreadminmenufragment" hides the button; an empty string shows it.
        if (fromFragment.equalsIgnoreCase("MoreAdminMenuFragment")) {
            back_btn.setVisibility(View.GONE);
        }else {
            back_btn.setVisibility(View.VISIBLE);
        }

        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry first, then shows the activity's action bar again.
                // The cast requires the host activity to be an AppCompatActivity.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });

        // Must be assigned before buildMenu, which sets the adapter and the click listener on this
        // list.
        menuList = (ExpandableListView) view.findViewById(R.id.elv_menu);

        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);

        // Runs first so the shared group list, child map and adapter exist before the count task's
        // onPostExecute searches the map and notifies the adapter.
        buildMenu();

        loadAnnouncementCount();

        return view;
    }

    /**
     * Picks grey icons using three static maps: adPolicyMap (permission, isEnabled), adViewMap
     * (module shown, isVisible) and adLayoutMap (feature available, isEnabled). An empty map means
     * its checks are skipped. When a map is not empty, every key looked up here must be present,
     * because get then returns null and the chained call would throw.
     */
    private void refreshMenuState() {
        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            CommonUtilities.adPolicyMap.get("NEIGHBOUR_PROFILE").isEnabled();
        }
        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_UNIT").isEnabled();
        }
        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled();
        }
        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            if (!CommonUtilities.adPolicyMap.get("SECURITY_COMPANY_PROFILE").isEnabled()) {
                CommonUtilities.adPolicyMap.get("SECURITY_SECURITY_GUARDS").isEnabled();
            }
        }

        // One visitor policy governs three rows. When it is disabled, the check-in, blacklisted
        // and expected-arrival icons all turn grey. The walk-in registration row keeps its fixed
        // icon.
        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            if (!CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                checkInVisitorIcon = R.drawable.icn_more_check_in_visitor_grey;
                blacklistedIcon = R.drawable.icn_more_blacklisted_grey;
                visitorIcon = R.drawable.icn_more_visitor_grey;
            }
        }

        if (!CommonUtilities.adPolicyMap.isEmpty()) {
            CommonUtilities.adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isEnabled();
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("MANAGE_EVENT").isVisible()) {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled();
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled();
            }
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("E-POLLING").isVisible()) {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    CommonUtilities.adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled();
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                CommonUtilities.adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled();
            }
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("INCIDENT_REPORT").isVisible()) {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled();
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled();
            }
        }

        // A hidden panic module greys the icon without looking at policy. If the module is shown,
        // the policy decides. If the view map is empty, only the policy decides. Example: empty
        // view map with REPORT_EMERGENCY_EVENT_HISTORY disabled gives the grey icon.
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (!CommonUtilities.adViewMap.get("PANIC_BUTTON").isVisible()) {
                emergencyHistoryIcon = R.drawable.icn_more_history_grey;
            } else if (!CommonUtilities.adPolicyMap.isEmpty()) {
                if (!CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                    emergencyHistoryIcon = R.drawable.icn_more_history_grey;
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                if (!CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                    emergencyHistoryIcon = R.drawable.icn_more_history_grey;
                }
            }
        }

        // Same rule for announcements. A hidden module always greys the icon; a shown one greys it
        // only when the policy is disabled and the policy map is non-empty.
        if (!CommonUtilities.adViewMap.isEmpty()) {
            boolean isAnnouncementShow = CommonUtilities.adViewMap.get("ANNOUNCEMENTS").isVisible();

            if (isAnnouncementShow) {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    boolean isAnnouncementEnabled = CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled();
                    if (!isAnnouncementEnabled) {
                        announcementIcon = R.drawable.icn_more_announcement_grey;
                    }
                }
            } else {
                announcementIcon = R.drawable.icn_more_announcement_grey;
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                boolean isAnnouncementEnabled = CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled();
                if (!isAnnouncementEnabled) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                }
            }
        }

        // E-documents follow the same hidden-module-or-disabled-policy rule, with the policy alone
        // deciding when the view map is empty.
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (!CommonUtilities.adViewMap.get("E-DOCUMENTS").isVisible()) {
                edocumentIcon = R.drawable.icn_more_edocument_grey;
            } else  {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled())
                        edocumentIcon = R.drawable.icn_more_edocument_grey;
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled())
                    edocumentIcon = R.drawable.icn_more_edocument_grey;
            }
        }

        // For contacts, the local boolean holds the negation of the policy flag, so the icon turns
        // grey exactly when NEIGHBOUR_CONTACTS is not enabled or the module is hidden.
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (!CommonUtilities.adViewMap.get("CONTACTS").isVisible()) {
                contactIcon = R.drawable.icn_more_contact_grey;
            } else {
                if (!CommonUtilities.adPolicyMap.isEmpty()) {
                    boolean isContactPrivilegesEnabled = !CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled();
                    if (isContactPrivilegesEnabled)
                        contactIcon = R.drawable.icn_more_contact_grey;
                }
            }
        } else {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                boolean isContactPrivilegesEnabled = !CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled();
                if (isContactPrivilegesEnabled)
                    contactIcon = R.drawable.icn_more_contact_grey;
            }
        }

        // Door access is grey when neither the ble2 nor the smartlock availability flag is
        // enabled. If either flag is enabled, the icon turns grey only when the view map is
        // non-empty and both SMART_BARRIER and SMART_LOCK are hidden. An empty layout map leaves
        // it coloured.
        if (!CommonUtilities.adLayoutMap.isEmpty()) {
            if (CommonUtilities.adLayoutMap.get("ble2_availability").isEnabled()
                    || CommonUtilities.adLayoutMap.get("smartlock_availability").isEnabled()) {
                if (!CommonUtilities.adViewMap.isEmpty()) {
                    if (!CommonUtilities.adViewMap.get("SMART_BARRIER").isVisible() && !CommonUtilities.adViewMap.get("SMART_LOCK").isVisible()) {
                        doorAccessIcon = R.drawable.icn_more_door_access_grey;
                    }
                }
            } else {
                doorAccessIcon = R.drawable.icn_more_door_access_grey;
            }
        }

        // Lift access is grey when blelift_availability is off, or when it is on but BLE_LIFT is
        // hidden in a non-empty view map. An empty layout map leaves the icon coloured.
        if (!CommonUtilities.adLayoutMap.isEmpty()) {

            if (CommonUtilities.adLayoutMap.get("blelift_availability").isEnabled()) {
                if (!CommonUtilities.adViewMap.isEmpty()) {
                    if (!CommonUtilities.adViewMap.get("BLE_LIFT").isVisible())
                        bleLiftIcon = R.drawable.icn_more_ble_lift_grey;
                }
            } else {
                bleLiftIcon = R.drawable.icn_more_ble_lift_grey;
            }
        }
        if (!CommonUtilities.adViewMap.isEmpty()) {
            CommonUtilities.adViewMap.get("FACILITIES").isVisible();
        }
        if (!CommonUtilities.adViewMap.isEmpty()) {
            CommonUtilities.adViewMap.get("E-BILLING").isVisible();
        }
        if (!CommonUtilities.adViewMap.isEmpty()) {
            CommonUtilities.adViewMap.get("ACCOUNT_STATEMENT").isVisible();
        }
    }

    /**
     * Asks the web service for the announcement count on a background thread, then patches the
     * announcements row and redraws the list. The value doInBackground returns is not used;
     * onPostExecute reads the task's own flag field instead.
     */
    private void loadAnnouncementCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            // Set only on the background thread and read in onPostExecute, which runs afterwards
            // on the main thread. It stays false when the request or parsing fails, or when the
            // count is 0.
            boolean hasAnnouncements = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                WebServiceClient wsClient = new WebServiceClient();
                MultipartParams params = new MultipartParams();
                // Sends the action name with the session token and user type, both empty strings
                // when no user was logged in.
                params.putString("sAction", "getAnnouncementCount3");
                params.putString("sToken", token);
                params.putString("sType", userType);

                HashMap<String, Object> data = wsClient.send(params);

                try {
                    // Expects a "data" entry whose string form is a JSON array. If "data" is
                    // missing, toString throws NullPointerException, caught below. Example:
                    // "[{\"count\":3}]" gives announcementCount 3 and hasAnnouncements true. An
                    // empty array makes getJSONObject(0) throw JSONException.
                    JSONArray jsonAnnouncementsCountArray = new JSONArray(data.get("data").toString());

                    JSONObject jsonObject = jsonAnnouncementsCountArray.getJSONObject(0);

                    // Writes the outer fragment's field from the background thread; onPostExecute
                    // and later buildMenu calls read it.
                    announcementCount = jsonObject.getInt("count");

                    hasAnnouncements = announcementCount > 0;

                } catch (JSONException ex) {
                    // Both catches only log, so on failure the count and flag keep their earlier
                    // values and no redraw happens.
                    Log.e("MoreGuardMenuFragment", "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + ex);
                } catch (NullPointerException ex) {
                    Log.e("MoreGuardMenuFragment", "Webservice getAnnouncementCount returns null. Error: " + ex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean o) {
                super.onPostExecute(o);

                // isAdded prevents getString and getActivity from running on a detached fragment.
                // A zero count skips the update, leaving the row's starting value.
                if (isAdded() && hasAnnouncements) {

                    //Add notification counter
                    for (Map.Entry<String, List<NodeData>> entry : CommonUtilities.pendingAdvertisementsByFragment.entrySet()) {
                        String key = entry.getKey();
                        List<NodeData> value = entry.getValue();

                        if (key.equals(getString(R.string.txt_e_info))) {
                            for (NodeData data : value) {
                                if (data.getTitle().equals(getString(R.string.txt_announcements))) {
                                    // Stores the count in the node's index, the same slot
                                    // buildMenu filled with 0 through the three-argument
                                    // constructor.
                                    data.setIndex(announcementCount);
                                }
                            }
                        }
                    }

                    // onPostExecute already runs on the main thread, so runOnUiThread executes the
                    // redraw at once. getActivity is non-null here because isAdded was checked.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtilities.advertisementRepository.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Decides the profile bitmap, rebuilds the shared group list and child map, creates a new
     * shared adapter, expands all groups and installs the child click handler. It requires
     * menuList to be set and propertyType to be non-null.
     */
    public void buildMenu() {

        // A URL that is not the literal "null", not empty and contains ".jpg" is loaded
        // synchronously. Any other non-null URL falls back to the gray user icon; all three gender
        // branches pick the same drawable. Example: "a.png" with gender "F" gives the gray icon.
        if (userPhotoUrl != null) {
            if (!userPhotoUrl.equals("null") && !userPhotoUrl.equals("") && userPhotoUrl.contains(".jpg")) {
                // Blocks the main thread until the image is decoded, which is why onCreateView
                // relaxes StrictMode first.
                userPhoto = imageLoader.loadImageSync(userPhotoUrl);
            } else if (userGender.equalsIgnoreCase("M")) {
                userPhoto = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
            } else if (userGender.equalsIgnoreCase("F")) {
                userPhoto = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
            } else {
                userPhoto = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
            }
        }

        // Clears both static collections so rebuilding does not append duplicate groups or rows.
        // Any other holder of these shared objects sees the reset.
        CommonUtilities.pendingAdvertisementList.clear();
        CommonUtilities.pendingAdvertisementsByFragment.clear();

        // The order of these five groups fixes the groupPosition values 0 to 4 that openMenuItem
        // switches on. Reordering them requires changing that switch too.
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_profile), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_neighbourhood), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_security), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_e_info), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_settings), 0));

        //My Profile
        List<NodeData> childProfile = new ArrayList<>();
        // The single profile row carries the name, bitmap, type, gender, a false flag and the
        // account count string.
        childProfile.add(new NodeData(userName, userPhoto, userType, userGender, false, accountCount));

        //Neighbourhood
        List<NodeData> childNeighbourhood = new ArrayList<>();
        // Row order here fixes childPosition 0 to 6 in openMenuItem's group 1 switch. Rows 1 to 6
        // use the icon fields chosen by refreshMenuState.
        childNeighbourhood.add(new NodeData(getString(R.string.txt_walk_in_registration), R.drawable.icn_more_register));
        childNeighbourhood.add(new NodeData(getString(R.string.txt_checked_in_visitor), checkInVisitorIcon));
        childNeighbourhood.add(new NodeData(getString(R.string.txt_expected_arrival), visitorIcon));
        childNeighbourhood.add(new NodeData(getString(R.string.txt_blacklisted), blacklistedIcon));
        childNeighbourhood.add(new NodeData(getString(R.string.txt_emergency_event_history), emergencyHistoryIcon));

        childNeighbourhood.add(new NodeData(getString(R.string.txt_smart_access), doorAccessIcon));
        // The lift access row is added only for "HIGHRISE" or "BOTH" (any case), so child position
        // 6 exists only for those property types. Smart access is always at position 5.
        if (propertyType.equalsIgnoreCase("HIGHRISE") || propertyType.equalsIgnoreCase("BOTH")) {
            childNeighbourhood.add(new NodeData(getString(R.string.txt_lift_access), bleLiftIcon));
        }

        //Security
        List<NodeData> childSecurity = new ArrayList<>();
        childSecurity.add(new NodeData(getString(R.string.txt_company_profile), R.drawable.icn_more_coprofile));
        childSecurity.add(new NodeData(getString(R.string.txt_security_guards), R.drawable.icn_more_security));

        //e-info
        List<NodeData> childEInfo = new ArrayList<>();
        // Built with the current announcementCount, normally 0 on first build.
        // loadAnnouncementCount later overwrites this node's index when the server reports a
        // positive count.
        childEInfo.add(new NodeData(getString(R.string.txt_announcements), announcementIcon, announcementCount));
        childEInfo.add(new NodeData(getResources().getString(R.string.txt_e_documents), edocumentIcon));
        childEInfo.add(new NodeData(getResources().getString(R.string.txt_contacts), contactIcon));

        //Settings
        List<NodeData> childSettings = new ArrayList<>();
        childSettings.add(new NodeData(getString(R.string.txt_settings), R.drawable.icn_more_settings));
        childSettings.add(new NodeData(getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

        //adding child data in list
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_profile), childProfile);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_neighbourhood), childNeighbourhood);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_security), childSecurity);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_e_info), childEInfo);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_settings), childSettings);

        // Stored in a static field so the count task can notify it. Each buildMenu call replaces
        // the previous adapter.
        CommonUtilities.advertisementRepository = new MoreMenuAdapter(getActivity(), CommonUtilities.pendingAdvertisementList, CommonUtilities.pendingAdvertisementsByFragment);
        menuList.setAdapter(CommonUtilities.advertisementRepository);

        menuList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // Expands every group so all rows are visible without tapping headers.
        for (int i = 0; i < CommonUtilities.pendingAdvertisementList.size(); i++) {
            menuList.expandGroup(i);
        }

        CommonUtilities.advertisementRepository.notifyDataSetChanged();

        // On each child tap, calls navigateToHomeByRole with the user type before openMenuItem. It
        // then attaches listeners to the profile title and photo inside the tapped row. Those
        // listeners only exist after a first tap, so the first tap on the profile row goes through
        // openMenuItem, where group 0 does nothing. Later taps on the title or photo open the user
        // profile screen.
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                openMenuItem(groupPosition, childPosition);

                TextView tvprofiletitle = (TextView) v.findViewById(R.id.child_profile_title);
                // The cast requires the photo view in the row layout to be a CircleImageView.
                ImageView imgProfilePhoto = (CircleImageView) v.findViewById(R.id.child_profile_photo);

                tvprofiletitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("MoreGuardMenuFragment", "tvprofiletitle clicked");
                        Fragment fragment = new UserProfileFragment();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Hides this menu before adding the profile screen on top. Popping the
                        // "MoreGuardMenuFragment" entry undoes both steps and shows the menu
                        // again.
                        fragmentTransaction.hide(MoreGuardMenuFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("MoreGuardMenuFragment");
                        fragmentTransaction.commit();
                    }
                });

                imgProfilePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("MoreGuardMenuFragment", "imgProfilePhoto clicked");
                        Fragment fragment = new UserProfileFragment();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(MoreGuardMenuFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("MoreGuardMenuFragment");
                        fragmentTransaction.commit();
                    }
                });

                // Returning false reports the click as not consumed, so the list still applies its
                // own handling, such as the single-choice selection.
                return false;
            }
        });
    }

    /**
     * Maps a tapped row to a screen. When isFormatChecked is true, each guarded row checks its
     * adPolicyMap flag and shows the no-permission dialog if it is off; when false, the screen
     * opens directly. A hidden module in a non-empty view map shows the module-disabled dialog
     * instead. If any dialog is shown, or no case matches, fragment stays null and nothing is
     * added.
     */
    private void openMenuItem(int groupId, int childPosition) {
        Fragment fragment = null;

        switch (groupId) {
            // The profile group opens nothing here; its title and photo listeners from buildMenu
            // handle profile navigation.
            case 0://MyPrifile

                break;
            case 1://Neighbourhood
                switch (childPosition) {
                    case 0://Walk In registration
                        fragment = new WalkInRegistrationFragment();
                        Bundle bundle = new Bundle();
                        // Walk-in registration is never gated and gets this fragment's name under
                        // the FRAGMENT_FROM_ROOT key.
                        bundle.putString("FRAGMENT_FROM_ROOT", "MoreGuardMenuFragment");
                        fragment.setArguments(bundle);
                        break;

                    case 1://Check-In Visitor
                        // With isFormatChecked true, this lookup requires VISITOR_MANAGE_VISITOR
                        // to be in adPolicyMap even when the map is empty; the same holds for the
                        // next two rows.
                        if (CommonUtilities.isFormatChecked) {
                            if (CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                                fragment = new CheckInVisitorFragment();
                            } else {
                                CommonUtilities.showNoPermissionDialog(getActivity(), false);
                            }
                        } else {
                            fragment = new CheckInVisitorFragment();
                        }
                        break;

                    case 2://Expexted Arrival
                        if (CommonUtilities.isFormatChecked) {
                            if (CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                                fragment = new VisitorPreRegisterFragment();
                            } else {
                                CommonUtilities.showNoPermissionDialog(getActivity(), false);
                            }
                        } else {
                            fragment = new VisitorPreRegisterFragment();
                        }
                        break;

                    case 3://Blacklisted
                        if (CommonUtilities.isFormatChecked) {
                            if (CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                                fragment = new BlacklistedVisitorFragment();
                            } else {
                                CommonUtilities.showNoPermissionDialog(getActivity(), false);
                            }
                        } else {
                            fragment = new BlacklistedVisitorFragment();
                        }
                        break;

                    // Mirrors the icon rule in refreshMenuState. A hidden panic module shows the
                    // module-disabled dialog. Otherwise the policy decides when checks are on, and
                    // an empty view map leaves the policy as the only check.
                    case 4://Emergency Event History
                        if (!CommonUtilities.adViewMap.isEmpty()) {
                            if (CommonUtilities.adViewMap.get("PANIC_BUTTON").isVisible()) {
                                if (CommonUtilities.isFormatChecked) {
                                    if (CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                                        fragment = new EmergencyHistoryFragment();
                                    } else {
                                        CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                    }
                                } else {
                                    fragment = new EmergencyHistoryFragment();
                                }
                            } else {
                                CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                            }
                        } else {
                            if (CommonUtilities.isFormatChecked) {
                                if (CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                                    fragment = new EmergencyHistoryFragment();
                                } else {
                                    CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new EmergencyHistoryFragment();
                            }
                        }
                        break;

                    case 5://Smart Access > Door Access
                        // Reads adLayoutMap without an emptiness check, so both availability keys
                        // must be present. When neither flag is enabled, no dialog is shown and
                        // nothing opens. If either is enabled, an empty view map opens the listing
                        // directly; otherwise at least one of SMART_BARRIER or SMART_LOCK must be
                        // visible.
                        if (CommonUtilities.adLayoutMap.get("smartlock_availability").isEnabled()
                                || CommonUtilities.adLayoutMap.get("ble2_availability").isEnabled()) {
                            if (!CommonUtilities.adViewMap.isEmpty()) {
                                if (CommonUtilities.adViewMap.get("SMART_BARRIER").isVisible()
                                        || CommonUtilities.adViewMap.get("SMART_LOCK").isVisible()) {

                                    fragment = new DoorAccessListingFragment();
                                } else {
                                    CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new DoorAccessListingFragment();
                            }
                        }
                        break;

                    case 6://Lift Access
                        // Reachable only when buildMenu added the lift row. It needs
                        // blelift_availability in adLayoutMap; if that flag is off, the tap does
                        // nothing.
                        if (CommonUtilities.adLayoutMap.get("blelift_availability").isEnabled()) {
                            if (!CommonUtilities.adViewMap.isEmpty()) {
                                if (CommonUtilities.adViewMap.get("BLE_LIFT").isVisible()) {
                                    fragment = new LiftAccessListingFragment();
                                } else {
                                    CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new LiftAccessListingFragment();
                            }
                        }
                        break;
                }
                break;
            case 2://Security
                // Both security rows open their screens with no permission or module checks.
                switch (childPosition) {
                    case 0://Company Profile
                        fragment = new SecurityCompanyFragment();
                        break;
                    case 1://Security Guard
                        fragment = new SecurityGuardsFragment();
                        break;
                }
                break;
            case 3://e-info
                switch (childPosition) {
                    // Announcements, e-documents and contacts share one pattern: hidden module
                    // gives the module-disabled dialog, then the policy flag is checked only when
                    // isFormatChecked is true, and an empty view map skips the module check.
                    case 0://Announcements
                        if (!CommonUtilities.adViewMap.isEmpty()) {
                            if (CommonUtilities.adViewMap.get("ANNOUNCEMENTS").isVisible()) {
                                if (CommonUtilities.isFormatChecked) {
                                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                                        fragment = new AnnouncementNewFragment();
                                        Bundle bundle11 = new Bundle();
                                        bundle11.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                                    } else {
                                        CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                    }
                                } else {
                                    fragment = new AnnouncementNewFragment();
                                    Bundle bundle15 = new Bundle();
                                    bundle15.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                                }
                            } else {
                                CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                            }
                        } else {
                            if (CommonUtilities.isFormatChecked) {
                                if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                                    fragment = new AnnouncementNewFragment();
                                    Bundle bundle14 = new Bundle();
                                    bundle14.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                                } else {
                                    CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new AnnouncementNewFragment();
                                Bundle bundle9 = new Bundle();
                                bundle9.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                            }
                        }
                        break;
                    case 1://E-Documents
                        if (!CommonUtilities.adViewMap.isEmpty()) {
                            if (CommonUtilities.adViewMap.get("E-DOCUMENTS").isVisible()) {
                                if (CommonUtilities.isFormatChecked) {
                                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                                        fragment = new ImportantDocumentFragment();
                                    } else {
                                        CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                    }
                                } else {
                                    fragment = new ImportantDocumentFragment();
                                }
                            } else {
                                CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                            }
                        } else {
                            if (CommonUtilities.isFormatChecked) {
                                if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                                    fragment = new ImportantDocumentFragment();
                                } else {
                                    CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new ImportantDocumentFragment();
                            }
                        }
                        break;
                    case 2://Contacts
                        if (!CommonUtilities.adViewMap.isEmpty()) {
                            if (CommonUtilities.adViewMap.get("CONTACTS").isVisible()) {
                                if (CommonUtilities.isFormatChecked) {
                                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                                        fragment = new ImportantContactTabFragment();
                                    } else {
                                        CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                    }
                                } else {
                                    fragment = new ImportantContactTabFragment();
                                }
                            } else {
                                CommonUtilities.showModuleDisabledDialog(getActivity(), false);
                            }
                        } else {
                            if (CommonUtilities.isFormatChecked) {
                                if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                                    fragment = new ImportantContactTabFragment();
                                } else {
                                    CommonUtilities.showNoPermissionDialog(getActivity(), false);
                                }
                            } else {
                                fragment = new ImportantContactTabFragment();
                            }
                        }
                        break;
                }
                break;
            case 4://Settings
                switch (childPosition) {
                    case 0:
                        // Settings is opened with this fragment's name under FRAGMENT_FROM.
                        fragment = new SettingFragment();
                        Bundle bundle13 = new Bundle();
                        bundle13.putString("FRAGMENT_FROM", "MoreGuardMenuFragment");
                        fragment.setArguments(bundle13);
                        break;
                    case 1:
                        // Sign-out opens no fragment; it shows the logout dialog with the session
                        // token, so fragment stays null and the transaction below is skipped.
                        AlertDialogManager dialogManager = new AlertDialogManager();
                        dialogManager.showLogoutDialog(getActivity(), token);
                        break;

                }
                break;
        }
        // Null here means a dialog was shown, the tap was in the profile group, a gate failed
        // silently, or the position matched no case.
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Hides the menu rather than removing it, and adds the new screen to the same
            // container under one back-stack entry. Pressing back reverses both and shows the menu
            // with its state intact.
            fragmentTransaction.hide(this);
            fragmentTransaction.add(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack("MoreGuardMenuFragment");
            fragmentTransaction.commit();
        }

    }

}
