/*
 * Shows the signed-in user's favourite visitors, loaded from the web service, and when a row is
 * tapped and confirmed, sends a request that updates that favourite with the visitor id given in
 * the fragment arguments. onCreateView calls loadFavourites, which runs LoadFavouritesTask. Its
 * onPostExecute builds FavouriteContactAdapter over favouriteList and adds a row-click listener
 * that opens showUpdateDialog, whose Yes button runs UpdateFavouriteTask through updateFavourite.
 * Both tasks fill the one shared requestParams object and store their outcome in the shared
 * response and success fields, which their onPostExecute reads back on the UI thread.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that expects its activity to be a FragmentActivity, because both the back button and a
 * successful update leave the screen by popping the support fragment manager's back stack.
 */
public class FavouriteVisitorUpdateExistingFragment extends Fragment {
    private SessionManager sessionManager;

    private AVLoadingIndicatorView loadingIndicator;
    private ListView favouriteListView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout noFavouriteLayout;
    private ImageButton navigateBackButton;
    AlertDialog dialog;

    /**
     * Action names sent as sAction. LoadFavouritesTask parses list data only when its action is
     * listAction, and UpdateFavouriteTask is always started with updateAction.
     */
    private String listAction = "getMyFavouriteLists";
    /**
     * Id of the favourite record being parsed; it is copied into each row map under "id" and later
     * read back by the row-click listener.
     */
    private String favouriteId;
    /**
     * Visitor id taken from the "visitorId" argument; the update request sends it whichever row
     * was tapped.
     */
    private String visitorId;
    private String updateAction = "updtMyFavouriteList";

    /**
     * Session values read in onCreate; token is sent as sToken with every request.
     */
    private String token = "", userType = "";
    /**
     * Scratch values filled in while one list record is parsed and then copied into that record's
     * row map; the two *Json strings hold the nested PERSONAL and VEHICLE objects as text before
     * they are parsed again.
     */
    private String personalName = "", personalGender = "", personalPhoto = "", personalMobile = "", personalEmail = "",
            personalNationality = "", personalIdentityType = "", personalIdentityNo = "", vehicleType = "", vehicleNo = "",
            vehicleColor = "", personalJson = "", vehicleJson = "";
    /**
     * Caller tag from the FRAGMENT_FROM argument, sent unchanged as sType in the update request;
     * without arguments it stays empty.
     */
    private String fragmentFrom = "";

    /**
     * Single request object shared by both task types; each task puts its own keys into this
     * instance in doInBackground before calling send.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written by a task's doInBackground on a worker thread and read by its onPostExecute on the
     * UI thread to choose which views to show.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray dataArray;
    Boolean hasUpdated;
    /**
     * Chooses the loading feedback: "first" uses the inline loading indicator, and any other value
     * uses a modal progress dialog.
     */
    private String loadState = "first";

    /**
     * Backing list handed to the adapter. LoadFavouritesTask appends one map per favourite and
     * never clears it, so a reload must clear it first or rows appear twice.
     */
    ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<HashMap<String, Object>>();
    private FavouriteContactAdapter favouriteAdapter;

    /**
     * Touches the ImageLoader singleton; each adapter later takes the same instance to load row
     * photos.
     */
    public FavouriteVisitorUpdateExistingFragment() {
        ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is checked for login before the stored user details are read below.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();

        // The keys "token", "userid", "companyid" and "usertype" come from the session store; only
        // token and userType are kept in fields.
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        String userId = userDetails.get("userid");
        String companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");

        // Arguments are optional; without them fragmentFrom stays "" and visitorId stays null, and
        // both values are later sent in the update request.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            visitorId = bundle.getString("visitorId");
            Log.d("FavouriteVisitorUpdateExistingFragment", "bundle: " + bundle);
        }

        userType.equalsIgnoreCase("Owner");
        userType.equalsIgnoreCase("Staff");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourite_visitor_update_existing, container, false);

        this.loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        this.favouriteListView = (ListView) rootView.findViewById(R.id.lv_favourite);
        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        this.noFavouriteLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_fav_list);
        TextView noFavText = (TextView) rootView.findViewById(R.id.tv_no_fav_contact);
        this.navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // Back arrow leaves the screen by popping the back stack instead of finishing the
        // activity.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Pull-to-refresh repeats the connectivity checks that loadFavourites also makes, then
        // reloads. The spinner is turned off right after the task is started, not when it
        // finishes, because loadFavourites returns as soon as the task is queued.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefresh.setRefreshing(true);

                        // Cleared before reloading because LoadFavouritesTask appends to this
                        // list; without it, three favourites would show as six rows after one
                        // refresh.
                        favouriteList.clear();
                        loadFavourites();
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // The list is loaded every time the view is created, including when the fragment returns
        // from the back stack.
        loadFavourites();

        return rootView;
    }

    /**
     * Starts LoadFavouritesTask only when a network is available and the host is reachable.
     * Otherwise it closes any progress dialog and shows a message naming which check failed. It
     * does not clear favouriteList, so callers that reload must do that first.
     */
    public void loadFavourites() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                LoadFavouritesTask loadFavouritesTask = new LoadFavouritesTask(listAction, token);
                loadFavouritesTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Same connectivity gate as loadFavourites. When the checks pass it starts UpdateFavouriteTask
     * with updateAction, the session token, fragmentFrom as the type, and the given ids.
     */
    public void updateFavourite(String favId, String visitorId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                UpdateFavouriteTask updateFavouriteTask = new UpdateFavouriteTask(updateAction, token, fragmentFrom, favId, visitorId);
                updateFavouriteTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();

                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();

            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Builds a non-cancelable confirmation dialog from the shared two-button layout, so it can
     * only be closed with its Yes or Cancel button.
     */
    private void showUpdateDialog(String favId,String visitorName) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        TextView textViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // If setting the texts fails, the error is only logged, so the dialog still opens.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            // The "[visitor_name]" placeholder in the message is replaced with the tapped row's
            // name; for a row named "A B" the text "... [visitor_name] ..." becomes "... A B ...".
            textViewMsg.setText(getResources().getString(R.string.txt_update_existing_confirm_msg).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e("FavouriteVisitorUpdateExistingFragment", "" + e.getMessage());
        }

        // The window background is made transparent so that only the custom layout's own
        // background and shape show around the content.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Yes sends the update with the tapped row's favourite id and the fragment's visitorId
        // field, then closes the dialog; the request itself runs in the background after this.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFavourite(favId,visitorId);
                dialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the favourite list, turns each JSON record into a row map in favouriteList on a
     * worker thread, then shows the list or the empty-state layout on the UI thread.
     */
    public class LoadFavouritesTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;

        LoadFavouritesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The action and token are put into the shared requestParams object before each send.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            response = client.send(requestParams);
            // Boolean.parseBoolean ignores case, so only a success value whose text is "true" in
            // any case counts as success; anything else, such as "1", leads to the empty-state
            // layout.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This compares object references, so list parsing runs only when the task was
                    // built with the listAction field itself, as loadFavourites does.
                    if (action == listAction) {
                        // The "data" value is parsed from its string form as a JSON array; each
                        // element is one favourite.
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);

                            // An empty id, PERSONAL or VEHICLE string leaves the corresponding
                            // field as it was, and the values already held are the ones copied
                            // into this row's map.
                            if (!object.getString("id").equalsIgnoreCase("")) {
                                favouriteId = object.getString("id");
                            }

                            if (!object.getString("PERSONAL").equalsIgnoreCase("")) {
                                personalJson = object.getString("PERSONAL");
                            }

                            if (!object.getString("VEHICLE").equalsIgnoreCase("")) {
                                vehicleJson = object.getString("VEHICLE");
                            }

                            // PERSONAL is a JSON object stored as a string, so it is parsed a
                            // second time here; every listed key must be present, or a
                            // JSONException stops the loop.
                            if (!personalJson.equalsIgnoreCase("")) {
                                JSONObject objPersonal = new JSONObject(personalJson);

                                personalName = objPersonal.getString("name");
                                personalGender = objPersonal.getString("gender");
                                personalPhoto = objPersonal.getString("photo");
                                personalMobile = objPersonal.getString("mobile");
                                personalEmail = objPersonal.getString("email");
                                personalNationality = objPersonal.getString("nationality");
                                personalIdentityType = objPersonal.getString("identityType");
                                personalIdentityNo = objPersonal.getString("identityNo");
                            }

                            if (!vehicleJson.equalsIgnoreCase("")) {
                                JSONObject objVehicle = new JSONObject(vehicleJson);

                                vehicleType = objVehicle.getString("vehicleType");
                                vehicleNo = objVehicle.getString("vehicleNo");
                                vehicleColor = objVehicle.getString("vehicleColor");
                            }

                            // These keys are what FavouriteContactAdapter.getView and the
                            // row-click listener read back; renaming one here requires the same
                            // change there.
                            HashMap<String, Object> items = new HashMap<String, Object>();
                            items.put("id", favouriteId);
                            items.put("name", personalName);
                            items.put("gender", personalGender);
                            items.put("photo", personalPhoto);
                            items.put("mobile", personalMobile);
                            items.put("email", personalEmail);
                            items.put("nationality", personalNationality);
                            items.put("identityType", personalIdentityType);
                            items.put("identityNo", personalIdentityNo);
                            items.put("vehicleType", vehicleType);
                            items.put("vehicleNo", vehicleNo);
                            items.put("vehicleColor", vehicleColor);

                            favouriteList.add(items);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorUpdateExistingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Loading feedback is chosen by loadState before the request starts; onPostExecute
            // uses the same test to hide it again.
            if (loadState.equalsIgnoreCase("first")) {
                CommonUtilities.showLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (loadState.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // Views and resources are touched only while the fragment is still attached, because
            // the task can finish after the user has left the screen.
            if (isAdded()) {
                if (success) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noFavouriteLayout.setVisibility(View.GONE);

                    try {
                        if (getActivity() != null) {
                            // A new adapter is created over the same favouriteList on every
                            // successful load. The from/to arrays are empty because getView binds
                            // each field itself instead of using SimpleAdapter's mapping.
                            favouriteAdapter = new FavouriteContactAdapter(
                                    getActivity(),
                                    favouriteList,
                                    R.layout.list_single_favourite_contact_item,
                                    new String[]{},
                                    new int[]{}
                            );

                            favouriteListView.setAdapter(favouriteAdapter);
                            favouriteListView.setTextFilterEnabled(true);
                            favouriteAdapter.notifyDataSetChanged();

                            // Tapping a row reads that row's "id" and "name" from its map and asks
                            // for confirmation before any update is sent.
                            favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        HashMap<String, Object> item = (HashMap<String, Object>) favouriteAdapter.getItem(position);

                                        String favId = (String)item.get("id");
                                        String visitorName = (String)item.get("name");

                                        showUpdateDialog(favId,visitorName);
                                    } catch (IndexOutOfBoundsException e) {
                                        Log.e("FavouriteVisitorUpdateExistingFragment", "Index out of bound Error :" + e.getMessage());
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
                    }

                    hasUpdated = false;
                } else {
                    // Failed request: the list is hidden and the empty-state layout is shown, even
                    // if rows loaded earlier are still in favouriteList.
                    swipeRefresh.setVisibility(View.GONE);
                    noFavouriteLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends one update request for a chosen favourite and visitor, then either leaves the screen
     * on success or switches to the empty-state layout on failure.
     */
    public class UpdateFavouriteTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final String favouriteId;
        private final String visitorId;

        UpdateFavouriteTask(String action, String token, String type, String favouriteId, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.favouriteId = favouriteId;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The update sends five keys through the shared requestParams: action, token, type
            // from the caller tag, favourite id and visitor id.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putString("iFavouriteId", favouriteId);
            requestParams.putString("iVisitorId", visitorId);

            response = client.send(requestParams);
            // Success is parsed the same way as in the list task; here it only decides which
            // branch onPostExecute takes.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal progress dialog blocks the screen while the update request runs.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // On success the fragment pops itself off the back stack, returning to the previous
            // screen. On failure the list is hidden and the empty-state layout is shown instead.
            if (success) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                swipeRefresh.setVisibility(View.GONE);
                noFavouriteLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds each row map to the favourite contact row layout: the name and mobile text, and a
     * photo loaded from its URL or a placeholder icon.
     */
    public class FavouriteContactAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        /**
         * Progress bars collected by position as rows are first bound, so they are filled in
         * order: index n is added only while the list holds n entries.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public FavouriteContactAdapter(Context context, List<? extends Map<String, ?>> listItem, int resource, String[] from, int[] to) {
            super(context, listItem, resource, from, to);

            this.context = context;
            // The adapter keeps the caller's list object itself; the cast holds here because
            // favouriteList is an ArrayList.
            this.items = (ArrayList<HashMap<String, Object>>) listItem;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            try {
                ContactViewHolder holder;

                // On a new row, the layout is inflated and its views are stored in a holder kept
                // as the view's tag; recycled rows fetch that holder instead of looking the views
                // up again.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_favourite_contact_item, null);

                    holder = new ContactViewHolder();
                    holder.mobileText = (TextView) view.findViewById(R.id.tv_mobile);
                    holder.nameText = (TextView) view.findViewById(R.id.tv_name);
                    holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
                    holder.photoProgress = (ProgressBar) view.findViewById(R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_reveal);

                    view.setTag(holder);

                    // For example, with three items, binding a new view at position 0 adds its bar
                    // at index 0; a recycled view at position 1 then adds at index 1 because the
                    // list size equals the position.
                    if (progressBars.size() < items.size()) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                } else {
                    holder = (ContactViewHolder) view.getTag();

                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.photoProgress);
                    }
                }

                // Swipe settings and a listener are applied on every bind, including for recycled
                // rows; the listener only logs events.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartOpen");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int curX, int curY) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onUpdate");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartClose");
                    }
                });

                // Swiping is turned off, so the right-edge bottom_wrapper set up above is never
                // revealed by dragging.
                holder.swipeLayout.setSwipeEnabled(false);

                // The row map is read from the data list given to SimpleAdapter, which is the same
                // favouriteList built by LoadFavouritesTask.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String id = (String) item.get("id");
                String name = (String) item.get("name");
                String gender = (String) item.get("gender");
                String photo = (String) item.get("photo");
                String mobile = (String) item.get("mobile");
                String email = (String) item.get("email");
                String nationality = (String) item.get("nationality");
                String identityType = (String) item.get("identityType");
                String identityNo = (String) item.get("identityNo");
                String vehicleType = (String) item.get("vehicleType");
                String vehicleNo = (String) item.get("vehicleNo");
                String vehicleColor = (String) item.get("vehicleColor");

                holder.nameText.setText(CommonUtilities.toDisplayText(name));
                holder.mobileText.setText(CommonUtilities.toDisplayText(mobile));

                // A photo string that is "null" in any case or empty shows the grey user icon
                // instead of starting an image load.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {
                    if (gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                } else {
                    // If the image view still has no drawable right after displayImage is called,
                    // the grey icon is set so the row is not left blank.
                    imageLoader.displayImage(photo, holder.photoView);

                    if (holder.photoView.getDrawable() == null) {
                        if (gender.equalsIgnoreCase("M")) {
                            holder.photoView.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            holder.photoView.setImageResource(R.drawable.icn_user_gray);
                        }
                    }
                }

                // A final copy of the holder for the delayed Runnable. One second after binding,
                // the photo is shown and the progress bar hidden, whether or not the image load
                // has finished.
                final ContactViewHolder viewHolder = holder;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.photoView.setVisibility(View.VISIBLE);
                        viewHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);
            } catch (Exception e) {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
            }

            return view;
        }

        /**
         * Holds the looked-up child views of one row so recycled rows can be bound without calling
         * findViewById again.
         */
        private class ContactViewHolder {
            TextView nameText;
            TextView mobileText;
            ImageView photoView;
            ProgressBar photoProgress;
            SwipeLayout swipeLayout;
        }
    }
}
