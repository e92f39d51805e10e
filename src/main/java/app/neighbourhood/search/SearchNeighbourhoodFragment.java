/*
 * Lets a visitor pick a neighbourhood to visit, from recent visits, nearby places or a text
 * search, and sends the choice on to the next screen. onCreate loads the session and asks for
 * location access. With a location fix the device reverse-geocodes its state, then RecentFetchTask
 * runs and, when the state is known, hands over to NearbyFetchTask; both add groups to groupTitles
 * and groupChildren for the expandable list. Pressing Enter runs FilterFetchTask, whose rows fill
 * a flat list. All three tasks share the params, response, success and responseData fields, and
 * every row tap goes through the same status and owner checks.
 */
package app.neighbourhood.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.PreRegistrationFragment;
import app.payment.ui.VisitsTabsFragment;
import app.notification.visitor.MyVisitsTabFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.LocationService;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each screen this fragment opens detaches it instead of replacing it, so the instance stays in
 * the fragment manager. On back, its view is rebuilt by onCreateView while fields such as the
 * filter, the fetched lists and the session ids keep their earlier values; onCreate does not run
 * again.
 */
public class SearchNeighbourhoodFragment extends Fragment {

    /**
     * Result flag of the latest request made by any of the three fetch tasks. It is written in
     * doInBackground and read again in onPostExecute on the main thread.
     */
    Boolean success;
    /**
     * Parsed "data" array of the latest successful reply. Its length decides whether a group is
     * added and whether the visits list is shown.
     */
    JSONArray responseData;
    /**
     * Raw reply map from WebServiceClient.send; the tasks read its "success" and "data" entries
     * through toString.
     */
    HashMap<String, Object> response;

    /**
     * Scratch fields overwritten for each JSON row while a task builds its result maps. Only the
     * maps keep per-row values, so after a loop these hold whatever the last parsed row had.
     */
    private String companyId, companyName, companyArea, propertyType, companyStatus, companyTotalUnit, hasOwner, companyLogo;
    /**
     * Recreated on every searchByLocation call, so each attempt reads the current location state.
     */
    private LocationService locationHelper;
    private Geocoder geocoder;
    /**
     * Reverse-geocoding result. When getFromLocation throws, it stays null or keeps the previous
     * list.
     */
    private List<Address> addresses;
    /**
     * State name from the first geocoded address, sent as sState to the nearby search. When it is
     * empty, or null from getAdminArea, no nearby request is made and RecentFetchTask renders
     * recent visits alone.
     */
    private String adminArea = "";

    private static final String TAG = "SearchNeighbourhoodFragmentNew";

    /**
     * Name of the screen that opened this one, from the FRAGMENT_FROM argument. The back button
     * uses it to choose which visits tab screen to rebuild.
     */
    private String fragmentFrom = "";
    /**
     * Set only when the caller was MyCalendarFragment and empty otherwise. It is passed as
     * "fragment_before" to every screen this one opens.
     */
    private String fragmentBefore = "";

    {
        // Makes sure the shared image loader instance exists
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Loading dialog owned by the fragment and used by RecentFetchTask and NearbyFetchTask;
     * FilterFetchTask uses the CommonUtilities dialog instead.
     */
    ProgressDialog progressDialog;
    /**
     * Held in a field so its own button listeners can dismiss it.
     */
    private AlertDialog retryDialog;

    private TextView titleView, messageView;
    private EditText searchInput;
    private ImageButton backButton, closeFilterButton;
    private ImageView toolbarIcon;
    private RelativeLayout noResultLayout, filterResultBar;
    private ListView resultList;
    private Button addButton, inviteButton, signupButton;
    private TextView filterResultText;
    /**
     * Flat-list adapter for text search results. It is a different class from the inner
     * NeighbourhoodAdapter even though the simple names match, which is why the fully qualified
     * name is used.
     */
    private app.adapter.NeighbourhoodAdapter searchAdapter;
    /**
     * Label shown in the filter bar for neighbourhoodType. It keeps its previous value, null at
     * first, when the type is not ALL, HIGHRISE or LANDED.
     */
    private String filterLabel;

    /**
     * Last screen built for navigation, reused as scratch by the back button, the row tap handlers
     * and openVisitFragment.
     */
    Fragment currentFragment = null;
    private Bitmap highriseIcon, landedIcon;

    private LinearLayout visitorLayout;
    private ScrollView noResultScroll;

    /**
     * Expandable list for the grouped recent and nearby results, fed by the inner
     * NeighbourhoodAdapter.
     */
    private ExpandableListView visitsList;

    /**
     * Values sent as sAction. FilterFetchTask compares its action to searchAction with ==, which
     * matches because performSearch passes this same field.
     */
    String searchAction = "searchNeighbourhoods",
            recentDeviceAction = "getRecentVisitNeighbourhoodByDeviceId",
            recentUserAction = "getRecentVisitNeighbourhoodByUserId",
            nearbyAction = "getNearbyNeighbourhoods";

    /**
     * Filter and date taken from the arguments. onCreateView keeps neighbourhoodType and country
     * only when both are non-empty and otherwise clears both. selectedDate is forwarded to
     * PreRegistrationFragment.
     */
    private String neighbourhoodType = "", country = "", selectedDate = "";

    /**
     * One request parameter object shared by all tasks. Each doInBackground writes sAction and its
     * own keys into it just before sending.
     */
    MultipartParams params = new MultipartParams();

    /**
     * Rows from the text search. performSearch clears it before each new search, and the rows are
     * shown through searchAdapter.
     */
    ArrayList<HashMap<String, Object>> filterResults = new ArrayList<>();
    /**
     * Holds at most five recent visits. This same list object becomes the children of the recent
     * group, so clearing it also empties that group.
     */
    ArrayList<HashMap<String, Object>> recentResults = new ArrayList<>();
    /**
     * Holds every nearby row. Like recentResults, the list object itself is stored as the nearby
     * group's children.
     */
    ArrayList<HashMap<String, Object>> nearbyResults = new ArrayList<>();

    /**
     * Ordered group headers, each a map with a "groupTitle" entry. The recent group comes before
     * the nearby group because NearbyFetchTask starts only after RecentFetchTask finishes.
     */
    ArrayList<HashMap<String, Object>> groupTitles = new ArrayList<>();
    /**
     * Children of each group, keyed by the same title string stored in groupTitles. The adapter
     * and the click handlers find a row by reading the title at the group position and then
     * indexing this map with it.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> groupChildren = new HashMap<>();

    SessionManager userSession;
    /**
     * Company and user ids of the signed-in user, empty for a guest. A tapped row whose CompanyId
     * equals userCompanyId, ignoring case, is blocked with showDisableVisitDialog.
     */
    private String userCompanyId = "", userId = "";
    /**
     * Decides whether recent visits are fetched by user id or by device id.
     */
    private Boolean loggedIn = false;

    /**
     * Settings.Secure.ANDROID_ID of the device. It is read only for guests and sent as sDeviceId,
     * so recent visits can be fetched without a user id.
     */
    private String androidId = "";

    /**
     * Grouped adapter, rebuilt each time visitsList is rendered.
     */
    NeighbourhoodAdapter groupedAdapter = null;

    /**
     * Set when the recent search adds no group or fails. On an empty nearby result,
     * NearbyFetchTask shows the search hint message only when this is true.
     */
    private boolean noResultsShown = false;
    /**
     * Becomes true when the user is sent to the app settings page. While it is true and fine
     * location is granted, onResume retries the location search. Only onActivityResult for request
     * 101 clears it.
     */
    private boolean awaitingSettingsReturn;

    /**
     * Index 0 is fine location and index 1 is coarse; several checks look only at index 0.
     */
    String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The "permissionStatus" preferences record that each permission has already been requested
     * once. That record is what tells a first request apart from a permanently denied one.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Pops every back stack entry from the bottom one upward, inclusive, so the stack is emptied;
     * it does nothing when the stack is already empty. The back button calls it before pushing a
     * fresh visits tab screen, so that screen becomes the only entry.
     */
    private void popBackStackEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Single entry point for every path that regains location access: a permission grant, a return
     * from app settings and a return from location settings.
     */
    private void retryLocationSearch() {
        searchByLocation();
    }

    private AlertDialog dialogDisable;

    /**
     * Tells the user they cannot visit their own neighbourhood. The dialog is not cancelable, so
     * only OK closes it, and the transparent window background lets the custom layout's own shape
     * show.
     */
    private void showDisableVisitDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout llRoot = dialogView.findViewById(R.id.layout_root);
        Button btnOK = dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = dialogView.findViewById(R.id.tv_msg);
        ImageView icon = dialogView.findViewById(R.id.img_icon);

        icon.setImageResource(R.drawable.icon_alert);
        tvMsg.setText(getResources().getString(R.string.txt_disable_visit_own_neighbourhood));

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDisable.dismiss();
            }
        });

        dialogDisable = builder.create();
        dialogDisable.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogDisable.show();
    }

    /**
     * Covers the return from app settings: when fine location was granted there, the location
     * search runs again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (awaitingSettingsReturn &&
                ContextCompat.checkSelfPermission(getActivity(),locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            retryLocationSearch();
        }
    }

    /**
     * Builds a fresh LocationService and, when it has a fix, reverse-geocodes it to one address
     * and stores that address's state in adminArea before loading recent visits. Without a fix the
     * GPS dialog is shown instead.
     */
    public void searchByLocation() {
        locationHelper = new LocationService(getActivity());

        if (locationHelper.isLocationFound()) {

            double currentLatitude = locationHelper.getLatitude();
            double currentLongitude = locationHelper.getLongitude();

            geocoder = new Geocoder(getActivity(), Locale.getDefault());

            // An IOException is only logged and leaves addresses as it was, so the next block may
            // read null or an older list.
            try {
                addresses = geocoder.getFromLocation(currentLatitude, currentLongitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null or empty address list throws here and is caught, which skips
            // fetchRecentVisits entirely. A null admin area is stored as it is and later counts as
            // empty for TextUtils.isEmpty.
            try {
                adminArea = addresses.get(0).getAdminArea();
                Log.d(TAG, "state: " + adminArea);

                // Set before the fetch starts so the flag is already true when RecentFetchTask
                // shows its dialog.
                CommonUtilities.isLoadingVisible = true;
                fetchRecentVisits();

            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            showGpsDisabledDialog();
        }
    }

    /**
     * Starts NearbyFetchTask for adminArea after the network check and
     * CommonUtilities.isDeviceCheckPassed. If either check fails, it closes the common progress
     * dialog and shows a common message dialog instead.
     */
    public void fetchNearbyNeighbourhoods() {
        // Check if user is online, if not show the no internet Alert Dialog
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if(CommonUtilities.isDeviceCheckPassed()) {
                // Cleared first because doInBackground appends to this list.
                nearbyResults.clear();
                new NearbyFetchTask(nearbyAction, adminArea).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnectionStr = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), lostConnectionStr, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noConnectionStr = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noConnectionStr, false);
        }
    }

    /**
     * Loads recent visits by user id when signed in, or by device id for a guest, behind the same
     * network and device checks as the other fetches. Both branches clear recentResults first
     * because the task appends to it.
     */
    public void fetchRecentVisits() {
        if (loggedIn) {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {

                if(CommonUtilities.isDeviceCheckPassed()) {
                    recentResults.clear();
                    // isUserSearch true makes the task send iCompanyUserId, and the empty device
                    // id is then ignored.
                    new RecentFetchTask(recentUserAction, true, "", userId).execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {

                    CommonUtilities.dismissProgressDialog();
                    String lostConnectionStr = getResources().getString(R.string.lost_connection_to_host);

                    CommonUtilities.showCommonDialog(getActivity(), lostConnectionStr, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String noConnectionStr = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), noConnectionStr, false);
            }
        } else {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {

                if(CommonUtilities.isDeviceCheckPassed()) {
                    recentResults.clear();
                    // isUserSearch false makes the task send sDeviceId with androidId instead of a
                    // user id.
                    new RecentFetchTask(recentDeviceAction, false, androidId, "").execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String lostConnectionStr = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), lostConnectionStr, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String noConnectionStr = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), noConnectionStr, false);
            }
        }
    }
    /**
     * Decides how to get location access. With both permissions granted it searches at once.
     * Otherwise a rationale dialog comes before the request when the system allows one. When it
     * does not, but the preferences show an earlier request, the user is sent to app settings
     * because the system prompt would not appear. With no record at all, the system prompt is
     * shown directly.
     */
    public void requestLocationPermission() {

        if (ContextCompat.checkSelfPermission(getActivity(),locationPermissions[0])== PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),locationPermissions[1])== PackageManager.PERMISSION_GRANTED) {
            searchByLocation();

            // Set here as well as inside searchByLocation, so it is true even when no location fix
            // was found.
            CommonUtilities.isLoadingVisible = true;

        } else {
            // This is true after an earlier denial in which the user did not choose "don't ask
            // again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),locationPermissions[0])||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),locationPermissions[1])) {

                AlertDialog.Builder locAlert = new AlertDialog.Builder(getActivity());
                TextView alertMessage = new TextView(getActivity());
                alertMessage.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                alertMessage.setTextColor(getResources().getColor(R.color.common_text_color));
                alertMessage.setTypeface(Typeface.SERIF, Typeface.BOLD);
                alertMessage.setTextSize(18);
                alertMessage.setPadding(60, 50, 0, 0);
                locAlert.setCustomTitle(alertMessage);

                CharSequence description_full = Html.fromHtml("<b>Find nearby places</b>"+
                        "<br/>Neighbour Hub needs access to your location to search for " +
                        "nearbyplaces. You can always change this later from settings.");

                locAlert.setMessage(description_full);
                // ALLOW closes the dialog and repeats the system request under code 100, whose
                // answer arrives in onRequestPermissionsResult.
                locAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(locationPermissions, 100);
                    }
                });
                // DENY goes on without location, loading recent visits only.
                locAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT)
                                .show();
                        fetchRecentVisits();
                    }
                });

                locAlert.show();
            } else if (permissionPrefs.getBoolean(locationPermissions[0],false)) {

                // Reached when no rationale is due but a request was made before. The system
                // prompt would not appear, so app settings is the only place to grant access.
                AlertDialog.Builder locAlert = new AlertDialog.Builder(getActivity());
                TextView alertMessage = new TextView(getActivity());
                alertMessage.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                alertMessage.setTextColor(getResources().getColor(R.color.common_text_color));
                alertMessage.setTypeface(Typeface.SERIF, Typeface.BOLD);
                alertMessage.setTextSize(18);
                alertMessage.setPadding(60, 50, 0, 0);
                locAlert.setCustomTitle(alertMessage);

                CharSequence description_full = Html.fromHtml("<b>Find nearby places</b>"+
                        "<br/>Neighbour Hub needs access to your location to search for"+
                        "nearby places. You can always change this later from settings."+
                        "<br/><br/>To enable this, click App Settings below and activate Location " +
                        "under the Permissions menu.");

                locAlert.setMessage(description_full);

                // Opens this app's details page under request 101 and sets awaitingSettingsReturn,
                // so either onActivityResult or onResume can resume the search on return.
                locAlert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        awaitingSettingsReturn = true;
                        Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getActivity().getPackageName(), null);
                        in.setData(uri);
                        startActivityForResult(in, 101);
                        Toast.makeText(getActivity(),"Go to Permissions to Grant Location",Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                // NOT NOW goes on without location, showing recent visits only.
                locAlert.setNegativeButton("NOT NOW",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT)
                                .show();
                        fetchRecentVisits();
                    }
                });
                locAlert.show();
            } else {
                // First request: the preferences have no record yet, so the system prompt is shown
                // directly.
                requestPermissions(locationPermissions, 100);
            }

            // Recorded in every branch where a permission is missing, after the dialog or prompt
            // has been started. commit writes synchronously, so the next call sees the flag. For
            // example, the first call stores true, and a later call with no rationale due then
            // takes the app settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(locationPermissions[0],true);
            editor.putBoolean(locationPermissions[1],true);
            editor.commit();
        }
    }

    /**
     * Runs a text search when the box has text. An empty box instead resets the screen: it hides
     * the no-result views, the message and the grouped list, clears all three result lists and
     * reloads recent visits.
     */
    public void performSearch() {
        String inputSearchStr = searchInput.getText().toString();
        //Check if searchInput is not empty
        if (!inputSearchStr.equals("")) {
            // Check if user is online, if not show the no internet Alert Dialog
            if (CommonUtilities.isNetworkAvailable(getActivity())) {

                if(CommonUtilities.isDeviceCheckPassed()) {

                    filterResults.clear();
                    // Sends the text together with the current filter; the task turns a type of
                    // "ALL" into an empty type.
                    new FilterFetchTask(searchAction, inputSearchStr, neighbourhoodType, country).execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String lostConnectionStr = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), lostConnectionStr, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String noConnectionStr = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), noConnectionStr, false);
            }

        } else {
            noResultLayout.setVisibility(View.GONE);
            noResultScroll.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            visitsList.setVisibility(View.GONE);
            filterResults.clear();
            recentResults.clear();
            nearbyResults.clear();
            fetchRecentVisits();
        }
    }

    /**
     * Shown when LocationService has no fix. Settings opens the system location settings under
     * request 102, whose result retries the search. Cancel goes on with recent visits only.
     */
    public void showGpsDisabledDialog() {
        AlertDialog.Builder gpsDisableDialog = new AlertDialog.Builder(getActivity());
        gpsDisableDialog.setTitle("GPS is settings");
        gpsDisableDialog.setMessage("GPS is not enabled. Do you want to go to settings menu? \nYou are advised to set location mode as High Accuracy");
        gpsDisableDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 102);
            }
        });
        gpsDisableDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                fetchRecentVisits();
            }
        });
        gpsDisableDialog.show();
    }

    /**
     * The preferences and the session are set up before requestLocationPermission because that
     * call reads permissionPrefs and may start RecentFetchTask, which reads loggedIn, userId and
     * androidId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because the fetch tasks' onPreExecute, which may run during this very
        // onCreate, shows it.
        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs =
                getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        userSession = new SessionManager(getActivity());

        // Signed-in users are identified by their session ids, and guests only by ANDROID_ID.
        if (userSession.isLoggedIn() == true) {
            loggedIn = true;
            userSession.loadSession();
            HashMap<String, String> user = userSession.getSessionDetails();
            userCompanyId = user.get("companyid");
            userId = user.get("userid");
            String userType = user.get("usertype");

        } else {
            androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "android id: "+androidId);
        }

        highriseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_highrise);
        landedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_landed);

        // The arguments below are read after this call; the tasks it may start do not use
        // neighbourhoodType, country or selectedDate.
        requestLocationPermission();

        Bundle bundle = getArguments();

        // FRAGMENT_FROM is read without a containsKey check. The filter and date keys are optional
        // and keep their empty defaults when absent.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            if (bundle.containsKey("neighbourhood_type"))
                neighbourhoodType = bundle.getString("neighbourhood_type");

            if (bundle.containsKey("country"))
                country = bundle.getString("country");

            if (bundle.containsKey("SELECTED_DATE"))
                selectedDate = bundle.getString("SELECTED_DATE");

            Log.d(TAG, "bundle: "+bundle);
        }
    }

    /**
     * Shown when a fetch task is cancelled. action is "FILTER", "RECENT" or "NEARBY" and picks the
     * fetch that OK repeats, while Cancel leaves this screen by popping the back stack. The texts
     * are set inside a try so a failure there is only logged. The listeners are attached after
     * show, which works because the buttons come from the inflated layout.
     */
    private void showRetryDialog(String action) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout llRoot = dialogView.findViewById(R.id.layout_root);
        Button btnCancel = dialogView.findViewById(R.id.btn_negative);
        Button btnOK = dialogView.findViewById(R.id.btn_positive);
        TextView tvMsg = dialogView.findViewById(R.id.tv_msg);
        ImageView icon = dialogView.findViewById(R.id.img_icon);
        try {
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));
            btnOK.setText(getResources().getString(R.string.txt_action_ok));
            tvMsg.setText(getResources().getString(R.string.txt_request_time_out));
            icon.setImageResource(R.drawable.ineighbourlogo);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }
        retryDialog = builder.create();
        retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        retryDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDialog.dismiss();
                if (action.equals("FILTER")) performSearch();
                else if (action.equals("RECENT")) fetchRecentVisits();
                else if (action.equals("NEARBY")) fetchNearbyNeighbourhoods();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Runs on the first attach and again on every return from a screen that detached this
     * fragment, so it rebinds all views and listeners each time. State fields set earlier, such as
     * the filter and fragmentBefore, are reused as they stand.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.fragment_search_neighbourhood_new, cont, false);

        titleView = (TextView) v.findViewById(R.id.tv_title);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        toolbarIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);

        // Keeps the keyboard closed when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);

        addButton = (Button) v.findViewById(R.id.btn_add_neighbourhood);
        inviteButton = (Button) v.findViewById(R.id.btn_invite);
        signupButton = (Button) v.findViewById(R.id.btn_signup);

        filterResultBar = (RelativeLayout) v.findViewById(R.id.rl_filter_result);
        filterResultText = (TextView) v.findViewById(R.id.txt_filter_result);
        closeFilterButton = (ImageButton) v.findViewById(R.id.img_close_filter);
        noResultLayout = (RelativeLayout) v.findViewById(R.id.rl_no_result);
        resultList = (ListView) v.findViewById(R.id.lv_neighbourhood);
        visitorLayout = v.findViewById(R.id.ll_visitor);
        noResultScroll = (ScrollView) v.findViewById(R.id.sv_no_result);

        visitsList = v.findViewById(R.id.lv_visits);

        filterResultBar.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        noResultScroll.setVisibility(View.GONE);

        messageView = (TextView) v.findViewById(R.id.tv_msg);
        titleView.setText(getResources().getString(R.string.txt_pre_registration));
        backButton.setVisibility(View.VISIBLE);

        if (fragmentFrom.equalsIgnoreCase("MyCalendarFragment"))
            fragmentBefore = fragmentFrom;

        searchInput.setHint(getResources().getString(R.string.txt_search));

        // Back always pops this screen. When the caller was a visits tab screen, the whole back
        // stack is then cleared and a new tab screen replaces the container: the first four names
        // lead to VisitsTabsFragment and the other three to MyVisitsTabFragment. Any other caller
        // gets only the single pop.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();

                if(fragmentFrom.equalsIgnoreCase("MyVisitUpcoming") ||
                        fragmentFrom.equalsIgnoreCase("MyVisitCheckedIn") ||
                        fragmentFrom.equalsIgnoreCase("MyVisitorHistory") ||
                        fragmentFrom.equalsIgnoreCase("TabMyVisitsInfoFragment")){
                    currentFragment = new VisitsTabsFragment();
                    popBackStackEntry();
                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.replace(R.id.frame_container, currentFragment);
                    trans.addToBackStack("SearchNeighbourhoodFragmentNew");
                    trans.commit();
                }
                else if(fragmentFrom.equalsIgnoreCase("MyVisitUpcomingForVisitorFragment") ||
                        fragmentFrom.equalsIgnoreCase("MyVisitCheckedInFragment") ||
                        fragmentFrom.equalsIgnoreCase("MyVisitHistoryForVisitorFragment")){

                    currentFragment = new MyVisitsTabFragment();

                    popBackStackEntry();

                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.replace(R.id.frame_container, currentFragment);
                    trans.addToBackStack("SearchNeighbourhoodFragmentNew");
                    trans.commit();
                }
            }
        });

        // Closes the keyboard whenever the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returns false so the touch still reaches the layout and its children after the keyboard
        // is closed.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Enter on key down runs the search and closes the keyboard. Returning true consumes that
        // event, so the box gets no newline. Key up and all other keys return false and pass
        // through.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            performSearch();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Opens the filter screen over this detached fragment. The current filter is forwarded
        // when either the type or the country is set, and fragment_before carries the calendar
        // marker onward.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new SearchNeighbourhoodFilterFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                Bundle bundle = new Bundle();
                bundle.putString("fragment_before", fragmentBefore);

                //Check filter is set
                if (neighbourhoodType != "" && neighbourhoodType != null || country != "" && country != null) {
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", country);
                }

                fragment.setArguments(bundle);

                transaction = fragmentManager.beginTransaction();
                // Detaching, rather than replacing, keeps this instance in the manager; popping
                // the back stack entry reattaches it, and onCreateView runs again.
                transaction.detach(SearchNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("SearchNeighbourhoodFragment");
                transaction.commit();
            }
        });

        // The add, invite and sign-up screens each receive the typed text as input_search, this
        // screen's name as FRAGMENT_FROM and the calendar marker, and each opens over this
        // detached fragment.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new AddNeighbourhoodFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);

                fragment.setArguments(bundle);

                transaction = fragmentManager.beginTransaction();
                transaction.detach(SearchNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new InviteNeighbourhoodFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);

                fragment.setArguments(bundle);

                transaction = fragmentManager.beginTransaction();
                transaction.detach(SearchNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorSignUpAsMasterAdminFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);

                fragment.setArguments(bundle);

                transaction = fragmentManager.beginTransaction();
                transaction.detach(SearchNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        // The filter bar appears only when both type and country are non-empty. A half-set filter
        // is discarded here, so later searches send neither value. For example, type HIGHRISE with
        // a country shows the high-rise label, then "; ", then the country.
        if (neighbourhoodType != "" && neighbourhoodType != null && country != "" && country != null) {
            filterResultBar.setVisibility(View.VISIBLE);

            if (neighbourhoodType.equals("ALL"))
                filterLabel = getResources().getString(R.string.txt_all);

            else if (neighbourhoodType.equals("HIGHRISE"))
                filterLabel = getResources().getString(R.string.txt_high_rise);

            else if (neighbourhoodType.equals("LANDED"))
                filterLabel = getResources().getString(R.string.txt_landed);

            filterResultText.setText(filterLabel + "; " + country);

            // Closing the bar clears both filter values and reruns performSearch. With an empty
            // search box, that reloads recent visits instead of searching.
            closeFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterResultBar.setVisibility(View.GONE);
                    neighbourhoodType = "";
                    country = "";
                    performSearch();
                }
            });
        } else {
            neighbourhoodType = "";
            country = "";
        }

        return v;
    }

    /**
     * Uses the window token of the given view, so any view on screen works.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Opens NeighbourhoodNotReadyResponseFragment for a neighbourhood that cannot be
     * pre-registered now. response is "buzz" or "invite", chosen by the row tap handlers from the
     * owner flag, and is passed on with the company id, name and property type. This fragment is
     * detached, not removed, so back returns to it.
     */
    public void openVisitFragment(String response, String companyId, String companyName, String propertyType) {
        currentFragment = new NeighbourhoodNotReadyResponseFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
        bundle.putString("RESPONSE", response);
        bundle.putString("VISIT_COMPANY_ID", companyId);
        bundle.putString("VISIT_COMPANY_NAME", companyName);
        bundle.putString("VISIT_COMPANY_PROPERTY_TYPE", propertyType);
        bundle.putString("fragment_before", fragmentBefore);

        currentFragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frame_container, currentFragment);
        transaction.detach(SearchNeighbourhoodFragment.this);
        transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
        transaction.commit();
    }

    /**
     * Handles request 100 from either the first prompt or the rationale dialog. allgranted ends
     * true only if every result is granted. For example, [GRANTED, GRANTED] searches, [GRANTED,
     * DENIED] stops at the denial, and an empty array, as when the request is interrupted, leaves
     * it false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }
            if (allgranted) {
                retryLocationSearch();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)) {

                // When a rationale is still allowed, the user is asked once more, this time for
                // fine location only; DENY falls back to recent visits.
                AlertDialog.Builder locAlert = new AlertDialog.Builder(getActivity());
                TextView alertMessage = new TextView(getActivity());
                alertMessage.setText(getResources().getString(R.string.txt_allow_ineighbout_access_location));
                alertMessage.setTextColor(getResources().getColor(R.color.common_text_color));
                alertMessage.setTypeface(Typeface.SERIF, Typeface.BOLD);
                alertMessage.setTextSize(18);
                alertMessage.setPadding(60, 50, 0, 0);
                locAlert.setCustomTitle(alertMessage);

                CharSequence description_full = "This lets you use your location inside of Neighbour Hub";
                locAlert.setMessage(description_full);
                locAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    }
                });
                locAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT)
                                .show();
                        fetchRecentVisits();
                    }
                });

                locAlert.show();
            } else {
                // No rationale is due, so the request will not be shown again and the screen goes
                // on without location.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                fetchRecentVisits();
            }
        }
    }

    /**
     * Request 101 is the app settings page: if fine location is now granted, the settings flag is
     * cleared and the search retried; otherwise recent visits load. Request 102 is the location
     * settings page: the retry is posted one second later on this thread's looper.
     * searchByLocation then builds a new LocationService, so it sees whatever the user just
     * changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(),locationPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                awaitingSettingsReturn = false;
                retryLocationSearch();
            } else {
                fetchRecentVisits();
            }
        } else if (requestCode == 102) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLocationSearch();
                }
            }, 1000);
        }
    }

    /**
     * Loads recent visits for a user or a device, keeps at most five and adds them as the first
     * group. Its onPostExecute either hands over to NearbyFetchTask, which then renders both
     * groups, or renders the recent group itself.
     */
    private class RecentFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String deviceId;
        private final String userId;
        private final Boolean isUserSearch;
        /**
         * Reference to this task, passed to CommonUtilities.cancelTaskAfterTimeout. A cancelled
         * AsyncTask ends in onCancelled, with the retry dialog, instead of onPostExecute.
         */
        private RecentFetchTask self;

        RecentFetchTask(String action, Boolean isUserSearch, String deviceId, String userId) {
            this.action = action;
            this.deviceId = deviceId;
            this.userId = userId;
            this.isUserSearch = isUserSearch;
            self = this;
        }

        /**
         * Runs off the main thread. A failed reply only logs and leaves recentResults empty, and a
         * JSONException keeps the rows parsed before it.
         */
        @Override
        protected Void doInBackground(Void... params1) {

            params.putString("sAction", action);
            if (isUserSearch) params.putString("iCompanyUserId", userId);
            else params.putString("sDeviceId", deviceId);

            response = apiClient.send(params);
            // success is whatever the reply's "success" value prints as; only the text "true", in
            // any letter case, parses to true.
            success = Boolean.parseBoolean(response.get("success").toString());
            String log = String.valueOf(response);
            Log.d("RESPONSE", log);
            if (success) {
                try {

                    responseData = new JSONArray(response.get("data").toString());
                    // Caps the rows taken at five: a reply with 8 rows gives 5, one with 3 gives
                    // 3, and an empty one gives 0.
                    int responseCount = 5;
                    if (responseData.length() <= 5)
                        responseCount = responseData.length();
                    for (int i = 0; i < responseCount; i++) {
                        JSONObject c = responseData.getJSONObject(i);

                        // getString throws JSONException for a missing key and returns the text
                        // "null" for a JSON null. The tap handlers and the adapter treat a "null"
                        // unit count as zero.
                        companyId = c.getString("CompanyId");
                        companyName = c.getString("CompanyName");
                        companyArea = c.getString("CompanyArea");
                        propertyType = c.getString("PropertyType");
                        companyStatus = c.getString("CompanyStatus");
                        companyTotalUnit = c.getString("CompanyTotalUnit");
                        hasOwner = c.getString("hasOwner");
                        companyLogo = c.getString("CompanyLogo");

                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("CompanyId", companyId);
                        resultMap.put("CompanyName", companyName);
                        resultMap.put("CompanyArea", companyArea);
                        resultMap.put("PropertyType", propertyType);
                        resultMap.put("CompanyStatus", companyStatus);
                        resultMap.put("CompanyTotalUnit", companyTotalUnit);
                        resultMap.put("hasOwner", hasOwner);
                        resultMap.put("CompanyLogo", companyLogo);
                        recentResults.add(resultMap);
                    }

                    //INSERT GET RECENT VISIT DATA TO GROUPED LIST

                    if (responseData.length() > 0) {
                        // The group is added only when the reply had rows. Its title is the
                        // localized recent visits string, and its children list is recentResults
                        // itself.
                        HashMap<String, Object> group = new HashMap<>();
                        String groupTitle = getResources().getString(R.string.txt_recent_visits);
                        group.put("groupTitle", groupTitle);
                        groupTitles.add(group);
                        groupChildren.put(groupTitle, recentResults);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Called instead of onPostExecute after a cancel such as the timeout. It closes the common
         * dialog and offers to retry the recent search.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("RECENT");
        }

        /**
         * Shows the fragment's loading dialog. Calling setContentView after show swaps in the
         * custom layout, and the transparent window drops the default frame. The timeout is
         * started once the dialog is up.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

            CommonUtilities.cancelTaskAfterTimeout(self);
        }

        /**
         * Runs on the main thread after the request. The isAdded check covers all view and
         * resource work, so a reply that arrives after the fragment has gone touches nothing.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With the reply back, the timer is cancelled and the advertisement flag raised before
            // any view work.
            CommonUtilities.isAdvertisementReady = true;
            CommonUtilities.cancelTimer();
            if (isAdded()) {

                // With a known state, the progress dialog stays open and NearbyFetchTask takes
                // over: its onPreExecute skips showing the dialog again, and its onPostExecute
                // closes it. noResultsShown records that recent visits added nothing, so the
                // nearby task can show the hint if it adds nothing either.
                if (!TextUtils.isEmpty(adminArea)) {
                    fetchNearbyNeighbourhoods();
                    if (groupChildren.isEmpty())
                        noResultsShown = true;
                } else {

                    // With no state, only recent visits are shown, so this task closes the dialog
                    // and renders them itself.
                    progressDialog.dismiss();

                    if (success) {
                        try {
                            Log.d("Alex",String.valueOf(responseData.length()));
                            if (responseData.length() > 0) {
                                visitsList.setVisibility(View.VISIBLE);
                            } else {
                                visitsList.setVisibility(View.GONE);
                            }

                            //INSERT GET RECENT VISIT DATA TO GROUPED LIST
                            groupedAdapter = new NeighbourhoodAdapter(getActivity(), groupTitles, groupChildren);

                            // The adapter reads groupTitles and groupChildren directly, so the
                            // list shows every group added so far.
                            visitsList.setAdapter(groupedAdapter);
                            visitsList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                            // Expand all Groups
                            for (int i = 0; i < groupTitles.size(); i++) {
                                // Each group starts expanded, so its rows are visible without
                                // tapping the header.
                                visitsList.expandGroup(i);
                            }

                            // Any change of scroll state closes the keyboard.
                            visitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    hideKeyboard(view);

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }


                            });

                            visitsList.setOnChildClickListener(
                                    new ExpandableListView.OnChildClickListener() {
                                        @Override
                                        public boolean onChildClick(ExpandableListView listview, View view, int groupPosition, int i1, long id) {

                                            // The row is found through the group title, because
                                            // groupChildren is keyed by the title string rather
                                            // than by position.
                                            String group = groupTitles.get(groupPosition).get("groupTitle").toString();

                                            HashMap<String, Object> resultp = groupChildren.get(group).get(i1);

                                            String companyId = (String) resultp.get("CompanyId");
                                            String companyName = (String) resultp.get("CompanyName");
                                            String propertyType = (String) resultp.get("PropertyType");
                                            String hasOwner = (String) resultp.get("hasOwner");
                                            // A CompanyTotalUnit of "null" counts as zero units;
                                            // any other text must parse as an int.
                                            int totalUnit;
                                            if(resultp.get("CompanyTotalUnit").toString().equals("null"))
                                                totalUnit = 0;
                                            else
                                                totalUnit = Integer.parseInt(resultp.get("CompanyTotalUnit").toString());
                                            String status = (String) resultp.get("CompanyStatus");

                                            // A user cannot visit their own neighbourhood. For a
                                            // guest, userCompanyId is empty and matches only an
                                            // empty id.
                                            if(userCompanyId.equalsIgnoreCase(companyId)){
                                                showDisableVisitDialog();
                                            }
                                            else {

                                                // Status A with an owner and at least one unit opens
                                                // PreRegistrationFragment. Status A with an owner
                                                // but no units, and status N or P with an owner,
                                                // open the buzz response. Status A, N or P without
                                                // an owner opens the invite response. Status I, any
                                                // other status and any other owner value do nothing.
                                                // For example, A, Y, "12" pre-registers, and A, Y,
                                                // "null" buzzes.
                                                switch (status) {
                                                    case "A":
                                                        if (hasOwner.equalsIgnoreCase("Y")) {
                                                            if (totalUnit > 0) {
                                                                currentFragment = new PreRegistrationFragment();

                                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                                bundle.putString("companyId", companyId);
                                                                bundle.putString("propertyType", propertyType);
                                                                bundle.putString("fragment_before", fragmentBefore);
                                                                bundle.putString("SELECTED_DATE", selectedDate);

                                                                currentFragment.setArguments(bundle);

                                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                                transaction.add(R.id.frame_container, currentFragment);
                                                                transaction.detach(SearchNeighbourhoodFragment.this);
                                                                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                                                                transaction.commit();
                                                            } else
                                                                openVisitFragment("buzz", companyId, companyName, propertyType);

                                                        } else if (hasOwner.equalsIgnoreCase("N"))
                                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                                        break;
                                                    case "N":
                                                        if (hasOwner.equalsIgnoreCase("Y"))
                                                            openVisitFragment("buzz", companyId, companyName, propertyType);
                                                        else if (hasOwner.equalsIgnoreCase("N"))
                                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                                        break;
                                                    case "P":
                                                        if (hasOwner.equalsIgnoreCase("Y"))
                                                            openVisitFragment("buzz", companyId, companyName, propertyType);
                                                        else if (hasOwner.equalsIgnoreCase("N"))
                                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                                        break;
                                                    case "I":
                                                        break;
                                                }
                                            }

                                            // Returning true marks the click as handled.
                                            return true;
                                        }
                                    }
                            );

                        } catch (Exception e) {
                            Log.e(TAG, "Error :" + e.getMessage());
                        }
                    } else {
                        // A failed recent search with no known state shows the search hint message
                        // in place of the list.
                        noResultsShown = true;
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                    }
                }
            }
        }
    }

    /**
     * Fetches every neighbourhood in the state given at construction, adds them as a group after
     * the recent one and renders all groups. It is started by RecentFetchTask's onPostExecute and
     * by the retry dialog.
     */
    private class NearbyFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String state;
        private NearbyFetchTask self;

        NearbyFetchTask(String action, String state) {
            this.action = action;
            this.state = state;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... params1) {

            // sState is the value adminArea had when the task was created.
            params.putString("sAction", action);
            params.putString("sState", state);

            response = apiClient.send(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            String log = String.valueOf(response);
            Log.d("RESPONSE", log);
            if (success) {
                try {
                    responseData = new JSONArray(response.get("data").toString());

                    // Unlike the recent search, every row is kept.
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject c = responseData.getJSONObject(i);

                        companyId = c.getString("CompanyId");
                        companyName = c.getString("CompanyName");
                        companyArea = c.getString("CompanyArea");
                        propertyType = c.getString("PropertyType");
                        companyStatus = c.getString("CompanyStatus");
                        companyTotalUnit = c.getString("CompanyTotalUnit");
                        hasOwner = c.getString("hasOwner");
                        companyLogo = c.getString("CompanyLogo");

                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("CompanyId", companyId);
                        resultMap.put("CompanyName", companyName);
                        resultMap.put("CompanyArea", companyArea);
                        resultMap.put("PropertyType", propertyType);
                        resultMap.put("CompanyStatus", companyStatus);
                        resultMap.put("CompanyTotalUnit", companyTotalUnit);
                        resultMap.put("hasOwner", hasOwner);
                        resultMap.put("CompanyLogo", companyLogo);
                        nearbyResults.add(resultMap);
                    }
                    // Like the recent group, this group is added only for a non-empty reply, with
                    // nearbyResults itself as its children.
                    if (responseData.length() > 0) {
                        HashMap<String, Object> group = new HashMap<>();
                        String groupTitle = getResources().getString(R.string.txt_neighbourhoods_nearby);
                        group.put("groupTitle", groupTitle);
                        groupTitles.add(group);
                        groupChildren.put(groupTitle, nearbyResults);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Called instead of onPostExecute after a cancel; it closes the common dialog and offers
         * to retry the nearby search.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("NEARBY");
        }

        /**
         * The dialog is shown only when adminArea is empty, because with a known state it is still
         * showing from RecentFetchTask. The timeout is started in both cases.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (TextUtils.isEmpty(adminArea)){
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

            CommonUtilities.cancelTaskAfterTimeout(self);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed in every case, which also closes the dialog left open by RecentFetchTask
            // when the two tasks run in a chain.
            progressDialog.dismiss();
            CommonUtilities.isAdvertisementReady = true;
            CommonUtilities.cancelTimer();
            if (isAdded()) {
                try {
                    // groupChildren may hold a recent group, a nearby group or both. When it holds
                    // neither, the list is hidden, and the hint message appears only if the recent
                    // search also came back empty.
                    if (groupChildren.size() > 0) {
                        visitsList.setVisibility(View.VISIBLE);

                        //INSERT GET RECENT VISIT DATA TO GROUPED LIST
                        groupedAdapter = new NeighbourhoodAdapter(getActivity(), groupTitles, groupChildren);

                        visitsList.setAdapter(groupedAdapter);
                        visitsList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                        // Expand all Groups
                        for (int i = 0; i < groupTitles.size(); i++) {
                            visitsList.expandGroup(i);
                        }

                        visitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                hideKeyboard(view);

                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }


                        });

                        // Same routing as in RecentFetchTask's render: status, owner flag and unit
                        // count pick between pre-registration, the buzz or invite response, or
                        // nothing.
                        visitsList.setOnChildClickListener(
                                new ExpandableListView.OnChildClickListener() {
                                    @Override
                                    public boolean onChildClick(ExpandableListView listview, View view, int groupPosition, int i1, long id) {

                                        String group = groupTitles.get(groupPosition).get("groupTitle").toString();

                                        HashMap<String, Object> resultp = groupChildren.get(group).get(i1);

                                        String companyId = (String) resultp.get("CompanyId");
                                        String companyName = (String) resultp.get("CompanyName");
                                        String propertyType = (String) resultp.get("PropertyType");
                                        String hasOwner = (String) resultp.get("hasOwner");
                                        int totalUnit;
                                        // A "null" unit count counts as zero, which sends an
                                        // active owned neighbourhood to the buzz response.
                                        if(resultp.get("CompanyTotalUnit").toString().equals("null"))
                                            totalUnit = 0;
                                        else
                                            totalUnit = Integer.parseInt(resultp.get("CompanyTotalUnit").toString());
                                        String status = (String) resultp.get("CompanyStatus");

                                        // The same own-neighbourhood block as in the recent list.
                                        if(userCompanyId.equalsIgnoreCase(companyId)){
                                            showDisableVisitDialog();
                                        }
                                        else {

                                            switch (status) {
                                                case "A":
                                                    if (hasOwner.equalsIgnoreCase("Y")) {
                                                        if (totalUnit > 0) {
                                                            currentFragment = new PreRegistrationFragment();

                                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                            bundle.putString("companyId", companyId);
                                                            bundle.putString("propertyType", propertyType);
                                                            bundle.putString("fragment_before", fragmentBefore);
                                                            bundle.putString("SELECTED_DATE", selectedDate);

                                                            currentFragment.setArguments(bundle);

                                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                            transaction.add(R.id.frame_container, currentFragment);
                                                            transaction.detach(SearchNeighbourhoodFragment.this);
                                                            transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                                                            transaction.commit();
                                                        } else
                                                            openVisitFragment("buzz", companyId, companyName, propertyType);

                                                    } else if (hasOwner.equalsIgnoreCase("N"))
                                                        openVisitFragment("invite", companyId, companyName, propertyType);
                                                    break;
                                                case "N":
                                                    if (hasOwner.equalsIgnoreCase("Y"))
                                                        openVisitFragment("buzz", companyId, companyName, propertyType);
                                                    else if (hasOwner.equalsIgnoreCase("N"))
                                                        openVisitFragment("invite", companyId, companyName, propertyType);
                                                    break;
                                                case "P":
                                                    if (hasOwner.equalsIgnoreCase("Y"))
                                                        openVisitFragment("buzz", companyId, companyName, propertyType);
                                                    else if (hasOwner.equalsIgnoreCase("N"))
                                                        openVisitFragment("invite", companyId, companyName, propertyType);
                                                    break;
                                                case "I":
                                                    break;
                                            }
                                        }

                                        return true;
                                    }
                                }
                        );

                    } else {
                        visitsList.setVisibility(View.GONE);

                        if(noResultsShown){
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                        }
                    }
                } catch (Exception e) {
                    // Any error while rendering is logged, and the views are left as they were.
                    Log.e(TAG, "Error :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs a text search with the current type and country and shows every match in the flat
     * result list. Unlike the grouped tasks, it uses the CommonUtilities progress dialog and never
     * touches groupTitles or groupChildren.
     */
    private class FilterFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String searchText;
        /**
         * Not final, because "ALL" is rewritten to empty before sending. It shadows the fragment
         * field of the same name, which is why the loop writes
         * SearchNeighbourhoodFragment.this.propertyType.
         */
        private String propertyType;
        private final String country;
        private FilterFetchTask self;

        FilterFetchTask(String action, String searchText, String propertyType, String country) {
            this.action = action;
            this.searchText = searchText;
            this.propertyType = propertyType;
            this.country = country;
            self = this;
        }

        @Override
        protected Void doInBackground(Void... params1) {

            // "ALL" is sent as an empty sPropertyType. For example, HIGHRISE is sent as it is,
            // while ALL goes out as an empty string.
            if (propertyType.equals("ALL")) propertyType = "";
            params.putString("sAction", action);
            params.putString("sSearchString", searchText);
            params.putString("sPropertyType", propertyType);
            params.putString("sCountry", country);

            response = apiClient.send(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            String log = String.valueOf(response);
            Log.d("RESPONSE", log);
            if (success) {
                try {
                    // Only the search action parses rows; any other action string leaves
                    // filterResults empty.
                    if (action == searchAction) {

                        responseData = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < responseData.length(); i++) {
                            JSONObject c = responseData.getJSONObject(i);

                            // CompanyArea is not read here, so search rows carry no area entry.
                            companyId = c.getString("CompanyId");
                            companyName = c.getString("CompanyName");
                            SearchNeighbourhoodFragment.this.propertyType = c.getString("PropertyType");
                            companyStatus = c.getString("CompanyStatus");
                            companyTotalUnit = c.getString("CompanyTotalUnit");
                            hasOwner = c.getString("hasOwner");
                            companyLogo = c.getString("CompanyLogo");

                            HashMap<String, Object> resultMap = new HashMap<String, Object>();
                            resultMap.put("CompanyId", companyId);
                            resultMap.put("CompanyName", companyName);
                            resultMap.put("PropertyType", SearchNeighbourhoodFragment.this.propertyType);
                            resultMap.put("CompanyStatus", companyStatus);
                            resultMap.put("CompanyTotalUnit", companyTotalUnit);
                            resultMap.put("hasOwner", hasOwner);
                            resultMap.put("CompanyLogo", companyLogo);
                            filterResults.add(resultMap);
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Called instead of onPostExecute after a cancel; it closes the common dialog and offers
         * to retry the text search.
         */
        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("FILTER");
        }

        /**
         * Shows the common loading dialog and hides the no-result views and the grouped list, so
         * only the outcome of this search is shown. The timeout is started last.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            noResultLayout.setVisibility(View.GONE);
            noResultScroll.setVisibility(View.GONE);
            visitsList.setVisibility(View.GONE);

            CommonUtilities.cancelTaskAfterTimeout(self);
        }

        /**
         * Shows the rows when the request succeeds and the no-result views when it fails. A
         * successful reply with zero rows shows an empty list, not the no-result views.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementReady = true;
            CommonUtilities.cancelTimer();
            messageView.setVisibility(View.GONE);

            // success here is the value this task's own doInBackground just wrote.
            if (success) {

                Log.d("Alex",String.valueOf(responseData.length()));

                resultList.setVisibility(View.VISIBLE);

                try {

                    // Built anew from filterResults on every search; the key and view id arrays
                    // are passed empty.
                    searchAdapter = new app.adapter.NeighbourhoodAdapter(getActivity(), filterResults,
                            R.layout.list_single_neighbourhood_item,
                            new String[]{},
                            new int[]{});
                    searchAdapter.notifyDataSetChanged();

                    resultList.setAdapter(searchAdapter);
                    resultList.setTextFilterEnabled(true);
                    resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            hideKeyboard(view);

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }


                    });

                    // Reads the tapped row back from searchAdapter and follows the same routing as
                    // the grouped list. The only difference is that the pre-registration bundle
                    // also carries the type as VISIT_COMPANY_PROPERTY_TYPE.
                    resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, Object> resultp;
                            resultp = (HashMap) searchAdapter.getItem(position);

                            String companyId = (String) resultp.get("CompanyId");
                            String companyName = (String) resultp.get("CompanyName");
                            String propertyType = (String) resultp.get("PropertyType");
                            String hasOwner = (String) resultp.get("hasOwner");
                            int totalUnit;
                            // A "null" unit count counts as zero, as in the grouped lists.
                            if(resultp.get("CompanyTotalUnit").toString().equals("null"))
                                totalUnit = 0;
                            else
                                totalUnit = Integer.parseInt(resultp.get("CompanyTotalUnit").toString());
                            String status = (String) resultp.get("CompanyStatus");

                            // The own-neighbourhood block applies to search results too.
                            if(userCompanyId.equalsIgnoreCase(companyId)){
                                showDisableVisitDialog();
                            }
                            else {
                                switch (status) {
                                    case "A":
                                        if (hasOwner.equalsIgnoreCase("Y")) {
                                            if (totalUnit > 0) {
                                                currentFragment = new PreRegistrationFragment();

                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                bundle.putString("companyId", companyId);
                                                bundle.putString("propertyType", propertyType);
                                                bundle.putString("VISIT_COMPANY_PROPERTY_TYPE", propertyType);
                                                bundle.putString("fragment_before", fragmentBefore);
                                                bundle.putString("SELECTED_DATE", selectedDate);

                                                currentFragment.setArguments(bundle);

                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.add(R.id.frame_container, currentFragment);
                                                transaction.detach(SearchNeighbourhoodFragment.this);
                                                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                                                transaction.commit();
                                            } else
                                                openVisitFragment("buzz", companyId, companyName, propertyType);
                                        } else if (hasOwner.equalsIgnoreCase("N"))
                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                        break;
                                    case "N":
                                        if (hasOwner.equalsIgnoreCase("Y"))
                                            openVisitFragment("buzz", companyId, companyName, propertyType);
                                        else if (hasOwner.equalsIgnoreCase("N"))
                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                        break;
                                    case "P":
                                        if (hasOwner.equalsIgnoreCase("Y"))
                                            openVisitFragment("buzz", companyId, companyName, propertyType);
                                        else if (hasOwner.equalsIgnoreCase("N"))
                                            openVisitFragment("invite", companyId, companyName, propertyType);
                                        break;
                                    case "I":
                                        break;
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }
            } else {
                //Show no result layout
                noResultLayout.setVisibility(View.VISIBLE);
                noResultScroll.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expandable adapter over the caller's list of group headers and map of children. It keeps
     * references, not copies, so the rows it reports are whatever those lists hold when the list
     * view asks.
     */
    public class NeighbourhoodAdapter extends BaseExpandableListAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        /**
         * Progress bar of each child row, keyed by "group-child" and written on each bind.
         */
        private HashMap<String,ProgressBar> progressByKey = new HashMap<>();

        private ArrayList<HashMap<String,Object>> groups;
        private HashMap<String,ArrayList<HashMap<String,Object>>> childrenByGroup;

        private final int[] emptyGroupState = {};
        private final int[] expandedGroupState = {android.R.attr.state_expanded};

        /**
         * When activity is null, the inflater stays null.
         */
        public NeighbourhoodAdapter(Activity a, ArrayList<HashMap<String,Object>> groups,
                                             HashMap<String,ArrayList<HashMap<String,Object>>> children) {
            // Makes sure the shared image loader instance exists
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            this.groups = groups;
            this.childrenByGroup = children;
            this.activity = a;

            if (this.activity != null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(TAG, "parentlist: "+this.groups+" childlist: "+this.childrenByGroup);
        }

        /**
         * HIGHRISE maps to the high-rise icon, and every other value, LANDED included, maps to the
         * landed icon; a null type throws.
         */
        private int iconForPropertyType(String type) {
            int img = R.drawable.icn_neighbourhood_highrise;
            if (type.equals("HIGHRISE")) img = R.drawable.icn_neighbourhood_highrise;
            else if (type.equals("LANDED")) img = R.drawable.icn_neighbourhood_landed;
            else img = R.drawable.icn_neighbourhood_landed;
            return img;
        }

        /**
         * Looks up the group's title first, then the row at childPosition in that group's list.
         */
        @Override
        public HashMap<String,Object> getChild(int groupPosition, int childPosition) {
            String group = getGroup(groupPosition).get("groupTitle").toString();
            return childrenByGroup.get(group).get(childPosition);
        }

        /**
         * Ids are positions within the group, and hasStableIds returns false accordingly.
         */
        @Override
        public long getChildId(int groupPos, int childPos) {
            return childPos;
        }

        /**
         * One row view per "group-child" key, kept for the adapter's lifetime. getChildView reuses
         * this view instead of convertView, so each position always gets back its own view and
         * holder.
         */
        HashMap<String,View> viewByKey = new HashMap<>();

        /**
         * Binds the name, picture and status badge for one row. For example, group 1, child 3 uses
         * the key "1-3": the first call inflates and caches a row, and later calls for that key
         * rebind the cached row. Any exception is logged, and the row is returned as it stands.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            String key = groupPosition + "-" + childPosition;
            HashMap<String,Object> childmap = getChild(groupPosition, childPosition);
            String name = (String) childmap.get("CompanyName");
            String type = (String)childmap.get("PropertyType");
            String uStatus = (String) childmap.get("CompanyStatus");
            String hasOwn = (String) childmap.get("hasOwner");
            String compLogo = (String) childmap.get("CompanyLogo");
            String uTotalUnit = (String) childmap.get("CompanyTotalUnit");
            String title = (String) getGroup(groupPosition).get("groupTitle");

            View row = viewByKey.get(key);
            try {
                ChildViewHolder viewHolder = null;

                if (row == null) {
                    viewHolder = new ChildViewHolder();
                    row = inflater.inflate(R.layout.list_single_neighbourhood_item, null);
                    viewHolder.photoView = row
                            .findViewById(R.id.img_photo);
                    viewHolder.progressBar = row.findViewById(R.id.pb_photo);
                    viewHolder.nameView = (TextView) row
                            .findViewById(R.id.tv_neighbourhood_name);
                    viewHolder.statusView = (ImageView) row
                            .findViewById(R.id.iv_status);
                    row.setTag(viewHolder);
                    viewByKey.put(key,row);
                } else {
                    viewHolder = (ChildViewHolder) row.getTag();
                }

                // The picture view is tagged with its row key.
                viewHolder.photoView.setTag(key);
                progressByKey.put(key,viewHolder.progressBar);
                //set the neighbourhood name
                viewHolder.nameView.setText(name);

                // While a logo loads, the property type icon is shown as the placeholder.
                com.nostra13.universalimageloader.core.DisplayImageOptions options;
                com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                builder.showImageOnLoading(iconForPropertyType(type));
                options = builder.build();

                // Only logo strings containing ".jpg" go through the image loader; anything else,
                // including null or empty, gets the fixed type icon.
                if (compLogo != null && !compLogo.isEmpty() && compLogo.contains(".jpg")) {
                    viewHolder.photoView.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.imageLoader.displayImage(compLogo, viewHolder.photoView, options);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.photoView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);

                    if (type.equals("HIGHRISE")) viewHolder.photoView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                    else if (type.equals("LANDED")) viewHolder.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                    else viewHolder.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);

                    viewHolder.photoView.setVisibility(View.VISIBLE);
                }

                //set active status
                int unit = uTotalUnit.equals("null") ? 0:Integer.parseInt(uTotalUnit);
                // The badge marks the rows whose tap opens PreRegistrationFragment: status A, an
                // owner, and more than zero units, with "null" counted as zero. Other rows clear
                // the badge with resource 0.
                if (uStatus.equalsIgnoreCase("A") && hasOwn.equalsIgnoreCase("Y") && unit>0) {
                    viewHolder.statusView.setImageResource(R.drawable.ineighbourlogo);
                } else viewHolder.statusView.setImageResource(0);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return row;
        }

        /**
         * Counts a group's rows by its title; a title missing from the map throws.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            String uname = getGroup(groupPosition).get("groupTitle").toString();
            return childrenByGroup.get(uname).size();
        }

        @Override
        public HashMap<String,Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Unlike child rows, group headers recycle convertView through a GroupViewHolder, and only
         * the title is set. Errors are ignored silently, and the view is returned as it is.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            HashMap<String,Object> groupMap = getGroup(groupPosition) ;
            int groupChild = getChildrenCount(groupPosition);
            View groupView = convertView; // get the reference of previous view
            try {
                GroupViewHolder viewGroupHolder = null;

                if (groupView == null) {
                    groupView = inflater.inflate(R.layout.list_single_neighbourhood_parent, null);
                    viewGroupHolder = new GroupViewHolder();
                    viewGroupHolder.groupLayout = (LinearLayout)groupView.findViewById(R.id.ll_group);
                    viewGroupHolder.titleView = (TextView)groupView.findViewById(R.id.tv_parent_title);
                    groupView.setTag(viewGroupHolder);
                } else {
                    viewGroupHolder = (GroupViewHolder) groupView.getTag();
                }

                String title = (String) groupMap.get("groupTitle");
                viewGroupHolder.titleView.setText(title);
            }catch (Exception ex) {
            }
            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returning true lets ExpandableListView deliver child clicks to the fragment's
         * OnChildClickListener.
         */
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        /**
         * Holds a row's views; each holder fetches the shared ImageLoader instance.
         */
        private class ChildViewHolder {
            private ImageView photoView, statusView;
            private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            private TextView nameView;
            private ProgressBar progressBar;
        }
        /**
         * Header views; groupLayout is looked up, but only titleView is set.
         */
        private class GroupViewHolder {
            private TextView titleView;
           private LinearLayout groupLayout;
        }
    }

}
