/*
 * Shows the signed-in user's emergency contacts as an expandable list, with one group per contact
 * type and that type's contacts as children, fetched from a web service in pages of 20.
 * loadContacts checks connectivity and starts LoadContactsTask. Its background step appends to the
 * shared groups and childrenByType collections, and its UI step either builds
 * EmergencyContactAdapter over those same collections (first page) or tells the adapter to refresh
 * (later pages). A swipe, a refresh broadcast and scrolling to the end all restart or continue
 * paging through these shared fields, while child rows open a detail fragment. The broadcast
 * receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.helper.ContactItem;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactFragment extends Fragment {

    private String tagName = "EmergencyContact";
    /**
     * Session token read in onCreate and sent as sToken with every page request.
     */
    private String token = "";
    /**
     * Replaced by each LoadContactsTask constructor, so it holds the parameters of the most
     * recently created task when doInBackground sends it.
     */
    MultipartParams apiRequest = new MultipartParams();
    /**
     * response, success and data are written by doInBackground and read in onPostExecute;
     * response's "error" entry decides which empty-list message appears.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray data;
    private LoadContactsTask loadTask = null;
    String errorMessage;
    /**
     * Running total of rows returned by the service, where a row is one contact type, not one
     * contact. It is reset to 0 on every refresh, picks between the empty-list view and the
     * no-more toast, and gates load-more in the scroll listener.
     */
    int loadedCount;

    private SessionManager sessionPrefs;

    /**
     * groups holds one map per type row (key "type" only) in arrival order; childrenByType maps
     * each type string to its parsed contacts. The adapter keeps references to these same objects,
     * so clearing or appending here changes what the list shows after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
    HashMap<String, ArrayList<HashMap<String, Object>>> childrenByType = new HashMap<String, ArrayList<HashMap<String, Object>>>();

    private EmergencyContactAdapter adapter = null;

    ArrayList<ContactItem> selectedItems = new ArrayList<ContactItem>();

    /**
     * Offset sent as iLastId; advanced by 20 for each load-more and reset to 0 on refresh.
     */
    int pageOffset = 0;
    /**
     * Set when the scroll listener starts a next-page load and cleared in onPostExecute after a
     * successful page; while true, scrolling starts no further page loads.
     */
    Boolean loadingMore = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Matches only the action that refreshReceiver checks for, so no other broadcast reaches it.
     */
    private static IntentFilter buildRefreshFilter(){
        IntentFilter i = new IntentFilter();
        i.addAction("com.epicamera.vms.i_neighbour.refresh_emergency_contact");
        return i;
    }

    //Listen to the refresh emergency contact broadcast
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(tagName,"emergency contact received: "+intent.getAction());
            //refresh emergency contact
            if(intent.getAction().equals("com.epicamera.vms.i_neighbour.refresh_emergency_contact")) {
                // Paging restarts from the first page: counters, groups and children are emptied
                // and the adapter is told at once, so the list reflects the empty collections
                // before the reload. Requesting offset 0 then makes onPostExecute build a new
                // adapter.
                pageOffset = 0;
                loadedCount = 0;
                groups.clear();
                childrenByType.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadContacts(pageOffset, 20);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tagName, "DESTROY");
        // Pairs with registerReceiver in onCreate, so refresh broadcasts are still handled while
        // this fragment is hidden behind the screens it opens.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    //Plus button
    private AlertDialog optionDialog;
    private void showAddOptionsDialog() {

        //Inflate the dialog with custom view
        View mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_emergency_contact_option, null);

        //AlertDialogBuilder
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(mDialogView);
        mBuilder.setCancelable(true);

        //Get the view objects
        Button btn_createNew = (Button) mDialogView.findViewById(R.id.btn_create_new);
        Button btn_addFromMyUnit = (Button) mDialogView.findViewById(R.id.btn_add_from_my_unit);
        Button btn_addNeighbour = (Button) mDialogView.findViewById(R.id.btn_add_neighbour);

        LinearLayout layout_root = (LinearLayout) mDialogView.findViewById(R.id.layout_root);

        //Show the dialog
        optionDialog = mBuilder.create();
        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog background.
        optionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionDialog.show();

        //Create new contact
        btn_createNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateEmergencyContactFragment switcher = new CreateEmergencyContactFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(EmergencyContactFragment.this);
                transaction.add(R.id.frame_container, switcher);
                transaction.addToBackStack(tagName);
                transaction.commit();

                optionDialog.dismiss();
            }
        });

        //Add contact from my unit
        btn_addFromMyUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmergencyContactEditFragment switcher = new EmergencyContactEditFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(EmergencyContactFragment.this);
                transaction.add(R.id.frame_container, switcher);
                transaction.addToBackStack(tagName);
                transaction.commit();

                optionDialog.dismiss();
            }
        });

        //Add neighbour contact
        btn_addNeighbour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmergencyAddNeighbourFragment switcher = new EmergencyAddNeighbourFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(EmergencyContactFragment.this);
                transaction.add(R.id.frame_container, switcher);
                transaction.addToBackStack(tagName);
                transaction.commit();

                optionDialog.dismiss();
            }
        });

    }

    //Load a page of emergency contacts
    private void loadContacts(int offset, int limit){
        // Network availability is checked first, then host reachability. Either failure shows a
        // common error dialog and starts no task, leaving pageOffset as the caller already set it.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                CommonUtilities.isLoggedInFlag = false;

                //call background task to load emergency contacts in background
                CommonUtilities.hideProgressDialog();
                // The task keeps its own offset and limit, so onPostExecute can tell a first page
                // (offset 0) from a later one even if pageOffset has changed since.
                loadTask = new LoadContactsTask(offset, limit);
                loadTask.execute((Void) null);
            }else {
                CommonUtilities.hideProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        }else {
            CommonUtilities.hideProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //sessionPrefs instance
        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        sessionPrefs.init();

        //retrieve session
        HashMap<String, String> user = sessionPrefs.getUserDetails();
        // Token from the stored session details, used by every LoadContactsTask request.
        token = user.get("token");

        String userid = user.get("userid");
        String companyid = user.get("companyid");
        String usertype = user.get("usertype");

        //Register receiver for Refresh emergency contact event
        getActivity().registerReceiver(refreshReceiver, buildRefreshFilter());
    }

    private LinearLayout noContactLayout;
    private LinearLayout headerLayout;
    private TextView noContactText;
    private ExpandableListView contactList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView notesText;
    private ImageView navIcon;
    private Button addContactButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contact, container, false);

        //Instantiate layout object
        noContactLayout = (LinearLayout) view.findViewById(R.id.ll_no_emergency_contact);
        headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
        noContactText = (TextView) view.findViewById(R.id.tv_no_emergency_contact);
        contactList = (ExpandableListView) view.findViewById(R.id.lv_emergency_contact);
        addContactButton = (Button) view.findViewById(R.id.btn_add_contact);

        //Notes header
        notesText = (TextView) view.findViewById(R.id.tv_notes);
        navIcon = (ImageView) view.findViewById(R.id.iv_navigation);

        ////Toolbar
        //Set toolbar title
        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_emergency_contacts));

        //Set toolbar icon button
        ImageButton toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));
        toolbarIcon.setVisibility(View.VISIBLE);
        // The toolbar plus icon and the add-contact button both open the same options dialog.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionsDialog();
            }
        });
        //Enable back button
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //OnClickListener
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionsDialog();
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips notesExpanded. The collapsed state shows the navigation icon and
                // hides the notes, and the expanded state does the reverse.
                if(notesExpanded){
                    navIcon.setVisibility(View.VISIBLE);
                    notesText.setVisibility(View.GONE);
                    notesExpanded = false;
                }else{
                    navIcon.setVisibility(View.GONE);
                    notesText.setVisibility(View.VISIBLE);
                    notesExpanded = true;
                }
            }
        });

        //Dragdown to refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //check for network
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    //check for service host connection
                    if (CommonUtilities.isHostReachable()) {
                        // The swipe indicator is switched off right after the task is started,
                        // because loading runs asynchronously and the task shows its own progress
                        // dialog. The indicator is not tied to task completion.
                        swipeRefresh.setRefreshing(true);

                        // Selection and paging state are reset before requesting offset 0, so
                        // onPostExecute builds a fresh adapter over the emptied collections.
                        selectedItems.clear();

                        //prepare for ordinary page load
                        loadedCount = 0;
                        pageOffset = 0;
                        groups.clear();
                        childrenByType.clear();
                        loadContacts(pageOffset, 20);

                        CommonUtilities.isLoggedInFlag = false;

                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.hideProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.hideProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        //Load more on scroll
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load-more fires only when all of these hold: loadedCount is at least
                // totalItemCount, the list is longer than the visible area, and the last item is
                // visible. The count must also be non-zero and a multiple of 20, and no load may
                // be pending. totalItemCount is the flat row count, including group headers and
                // children of expanded groups. Example: loadedCount 20, totalItemCount 20, 8 rows
                // visible from position 12 gives 12 + 8 = 20 and 20 % 20 = 0, so loadContacts(20,
                // 20) runs.
                if (loadedCount >= totalItemCount &&
                        totalItemCount > visibleItemCount) {
                    // End has been reached
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (totalItemCount != 0) {
                            if (totalItemCount % 20 == 0) {
                                if (!loadingMore) {
                                    loadingMore = true;
                                    // pageOffset is advanced before the call, so the request
                                    // already uses the new offset, e.g. 0 becomes 20.
                                    loadContacts(pageOffset += 20, 20);
                                }
                            }
                        }
                    }
                }
            }
        });

        //load user's emergency contacts
        loadContacts(pageOffset, 20);

        return view;
    }

    //Load user's emergency contacts from backend server through parsing of JSON response
    private class LoadContactsTask extends AsyncTask<Void, Void, Boolean> {

        private final String action = "getMyEmergencyContacts";
        private final int startOffset;
        private final int limit;
        WebServiceClient apiClient = new WebServiceClient();

        LoadContactsTask(int offset, int paging) {
            startOffset = offset;
            limit = paging;
            //assign the call and expected request parameter(s) to the api
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putInt("iLastId", offset);
            apiRequest.putInt("iLimit", limit);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog is hidden in onPostExecute or by the next loadContacts call.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Send request to server (for status, message and data)
            response = apiClient.send(apiRequest);
            // Only a "success" value whose text is "true", ignoring case, counts as success;
            // anything else takes the failure path in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());

            //parse json data if webservice call success
            if(success){
                try {
                    // "data" is an array of type rows; each row's "contacts" field is read as a
                    // string and parsed into a second array.
                    data = new JSONArray(response.get("data").toString());

                    // Counts type rows, not contacts: a page with a RESIDENT row and a GUARD row
                    // adds 2, however many contacts each holds.
                    loadedCount += data.length();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        String jeventtype = row.getString("type");
                        JSONArray jparti = new JSONArray(row.getString("contacts"));

                        Log.d(tagName,"jeventtype: " + jeventtype + " jparti: " + jparti);
                        HashMap<String, Object> group = new HashMap<String, Object>();
                        group.put("type", jeventtype);
                        // The group is added before its contacts are parsed. If a contact field is
                        // missing, the JSONException ends parsing with this group present but its
                        // childrenByType entry not yet put.
                        groups.add(group);

                        ArrayList<HashMap<String, Object>> tempParti = new ArrayList<HashMap<String, Object>>();
                        int c = jparti.length();
                        for(int j = 0; j < c; j++){
                            JSONObject part = jparti.getJSONObject(j);
                            HashMap<String, Object> child = new HashMap<String, Object>();

                            // Every field is stored as a string. getString throws if a key is
                            // absent, which ends the page, and a JSON null comes back as the text
                            // "null", which is why userphoto and mobile are compared with that
                            // text.
                            child.put("id", part.getString("id"));
                            child.put("userid", part.getString("userid"));
                            child.put("mobile", part.getString("mobile"));
                            child.put("status", part.getString("status"));
                            child.put("name", part.getString("name"));
                            child.put("gender", part.getString("gender"));
                            child.put("userphoto", part.getString("userphoto"));
                            child.put("linktoken", part.getString("linktoken"));
                            child.put("addedfrom", part.getString("addedfrom"));
                            child.put("unitno", part.getString("unitno"));
                            child.put("hasDevices", part.getString("hasDevices"));

                            // The photo is downloaded synchronously here on the background thread,
                            // only when userphoto is neither empty nor "null". Otherwise the child
                            // stores a null bitmap and the adapter falls back to the gray icon.
                            Bitmap photoBitmap = (!(part.getString("userphoto").equals("null")) &&
                                    !(part.getString("userphoto").equals("")))?
                                    imageLoader.loadImageSync(part.getString("userphoto")) : null;
                            child.put("bitmapphoto", photoBitmap);
                            tempParti.add(child);
                        }

                        // A type already present, e.g. from an earlier page, has its list
                        // replaced, so every group entry with that type then shows the newest
                        // contacts.
                        childrenByType.put(jeventtype, tempParti);
                    }
                } catch (JSONException e) {
                    Log.e(tagName, "getSelectedEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(tagName, "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears loadTask and hides the progress dialog before the isAdded check, so the
            // dialog is dismissed even when the fragment is no longer attached.
            loadTask = null;
            CommonUtilities.hideProgressDialog();

            // Everything below uses getActivity and getResources, which need the fragment
            // attached.
            if (!isAdded())
                return;

            //Check whether the webservice return success or not
            if (success) {
                Log.d(tagName,"listtier1: "+groups+" listtier2: "+childrenByType);

                //Check if this is the first loading, if it is, initiate list, else refresh list by using notifyDataSetChanged()
                if (startOffset == 0) {
                    //Change listview indicator gravity to right
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int ind = displayMetrics.widthPixels;
                    if (Build.VERSION.SDK_INT < 18) {
                        contactList.setIndicatorBounds(ind - dpToPx(40), ind - dpToPx(10));
                    } else {
                        contactList.setIndicatorBoundsRelative(ind - dpToPx(40), ind - dpToPx(10));
                    }

                    adapter = new EmergencyContactAdapter(getActivity(), groups, childrenByType);
                    contactList.setAdapter(adapter);
                    contactList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // Every group of the first page starts expanded; groups appended by later
                    // pages are not expanded here.
                    for(int i = 0; i < groups.size(); i++){
                        contactList.expandGroup(i);
                    }

                    contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id){

                            // Returning false keeps the default expand/collapse behaviour on a
                            // group tap.
                            return false;
                        }
                    });

                    contactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
                            // The child is found through the group's type in childrenByType, the
                            // same path as the adapter's getChild, so the tapped row and the data
                            // passed on match.
                            String type = (String)groups.get(groupPosition).get("type");
                            HashMap<String, Object> c = childrenByType.get(type).get(childPosition);
                            String id2 = (String)c.get("id");
                            String name = (String)c.get("name");
                            String mobile = (String)c.get("mobile");
                            String avatar = (String)c.get("userphoto");
                            String status = (String)c.get("status");
                            String gender = (String)c.get("gender");
                            String linktoken = (String)c.get("linktoken");
                            String addedfrom = (String)c.get("addedfrom");
                            String unitno = (String)c.get("unitno");
                            String hasdevices = (String)c.get("hasDevices");

                            //prepare bundle arguments for the next fragment
                            Bundle args = new Bundle();
                            args.putString("iEmergencyId", id2);
                            args.putString("sName", name);
                            args.putString("sMobile", mobile);
                            args.putString("sPhoto", avatar);
                            args.putString("sStatus", status);
                            args.putString("sGender", gender);
                            args.putString("sLinkToken", linktoken);
                            args.putString("sAddedFrom", addedfrom);
                            args.putString("sUnitNo", unitno);
                            args.putString("hasDevices", hasdevices);
                            args.putString("sType", type);

                            Fragment switcher = new EmergencyContactDetailFragment();
                            switcher.setArguments(args);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // Same hide, add and back-stack pattern as the add options; returning
                            // true marks the click as handled.
                            transaction.hide(EmergencyContactFragment.this);
                            transaction.add(R.id.frame_container, switcher);
                            transaction.addToBackStack(tagName);
                            transaction.commit();
                            return true;
                        }
                    });

                } else
                    adapter.notifyDataSetChanged();

                // Cleared only here, after a successful page.
                loadingMore = false;
            } else {
                //check for no record event
                if (response.get("error").equals("No Record")) {
                    if (loadedCount == 0) {
                        contactList.setVisibility(View.GONE);
                        noContactLayout.setVisibility(View.VISIBLE);
                        noContactText.setText(getResources().getString(R.string.txt_no_emergency_contact_added));
                    } else {
                        if (!(limit == 1)) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    //Emergency Contact expandable listview adapter
    public class EmergencyContactAdapter extends BaseExpandableListAdapter {
        private String tagName = "EmergencyContactAdapter";
        private LayoutInflater inflater = null;
        /**
         * eventType selects the panic styling in both row methods; with its initial empty value
         * those branches are skipped.
         */
        private String eventType = "";

        ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * Records each bound child row's progress bar under the same "group-child" key as
         * childViews.
         */
        private HashMap<String, ProgressBar> photoProgressBars = new HashMap<String, ProgressBar>();

        private final int EMPTY_STATE_SET[] = {};
        private final int GROUP_EXPANDED_STATE_SET[] = {android.R.attr.state_expanded};

        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByType;

        /**
         * Cache of one inflated view per child position, kept for the adapter's lifetime, which
         * ends when a first-page load creates a new adapter.
         */
        HashMap<String, View> childViews = new HashMap<String, View>();

        public EmergencyContactAdapter(Activity act, ArrayList<HashMap<String, Object>> groups,  HashMap<String, ArrayList<HashMap<String, Object>>> children) {
            this.groups = groups;
            this.childrenByType = children;
            this.activity = act;
            // Without an activity the inflater stays null, so inflation throws inside the row
            // methods' try blocks and they return null.
            if(activity != null){
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d(tagName,"parentlist: "+this.groups+" childlist: "+children);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Lookup goes through the group's type string, so it needs childrenByType to hold an
            // entry for that type.
            String type = (String) getGroup(groupPosition).get("type");
            return childrenByType.get(type).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, matching hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Key built from both positions, e.g. group 1 child 3 gives "1-3"; it keys both caches
            // and tags the photo view.
            final String mKey = groupPosition+"-"+childPosition;

            HashMap<String, Object> child = getChild(groupPosition, childPosition);
            String name = (String) child.get("name");
            String userid = (String) child.get("userid");
            Bitmap photo = (Bitmap) child.get("bitmapphoto");
            String gender = (String) child.get("gender");
            String status = (String) child.get("status");
            String mobile = (String) child.get("mobile");

            String type = (String) getGroup(groupPosition).get("type");

            View v = null;
            ChildViewHolder holder = null;

            // convertView is ignored. Reusing the cached view for a key avoids re-inflating a row
            // each time it scrolls back into view, at the cost of one view per child ever shown.
            try {
                v = childViews.get(mKey);

                //Check if there is a cached view for this child
                if (v == null) {
                    holder = new ChildViewHolder();
                    v = inflater.inflate(R.layout.list_single_emergency_contact_child, null);
                    holder.root = (LinearLayout) v.findViewById(R.id.ll_child);
                    holder.photo = (CircleImageView) v.findViewById(R.id.civ_child_photo);
                    holder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_child_photo);
                    holder.statusText = (TextView) v.findViewById(R.id.tv_child_status);
                    holder.nameText = (TextView) v.findViewById(R.id.tv_child_name);
                    holder.callLayout = (LinearLayout) v.findViewById(R.id.ll_call);
                    holder.callButton = (ImageButton) v.findViewById(R.id.ib_call);

                    v.setTag(holder);

                    childViews.put(mKey, v);
                } else {
                    holder = (ChildViewHolder) v.getTag();
                }

                holder.photo.setTag(mKey);

                photoProgressBars.put(mKey, holder.photoProgress);

                //Set user name
                holder.nameText.setText(name);

                //Set user avatar, falling back to the default avatar
                if (photo != null) {
                    holder.photo.setImageBitmap(photo);
                }else {
                    if(type.equals("GUARD")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    }else{
                        if (gender.equals("M")) {
                            holder.photo.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equals("F")) {
                            holder.photo.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            holder.photo.setImageResource(R.drawable.icn_user_gray);
                        }
                    }
                }

                //Status text visibility
                if(status.equalsIgnoreCase("P")){
                    holder.statusText.setVisibility(View.VISIBLE);
                }else {
                    holder.statusText.setVisibility(View.INVISIBLE);
                }

                // In panic mode the row turns red and shows a call button, which is disabled and
                // at half opacity when mobile is the text "null".
                if(eventType.equals("PANIC_EVENT")){
                    holder.root.setBackgroundColor(Color.parseColor("#ff8b8b"));

                    //Call button visibility
                    holder.callLayout.setVisibility(View.VISIBLE);

                    //Set call button opacity
                    if(mobile.equals(null) || mobile.equals("null")) {
                        holder.callButton.setEnabled(false);
                        holder.callButton.setAlpha(0.5f);
                    }else{
                        holder.callButton.setAlpha(1f);
                        holder.callButton.setEnabled(true);
                    }

                    //Call button onclick event
                    holder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobile));
                            activity.startActivity(Intent.createChooser(intent,activity.getResources().getString(R.string.txt_action_no_app)));
                        }
                    });
                }

            } catch (Exception e) {
            }

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Size of this group's type list, e.g. 2 for a GUARD group holding two contacts.
            return childrenByType.get(getGroup(groupPosition).get("type")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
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

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> group = getGroup(groupPosition);
            int count = getChildrenCount(groupPosition);
            GroupViewHolder holder = null;
            View v = convertView;
            try {
                // A new row gets a GroupViewHolder in its tag; a recycled convertView is rebound
                // through that tag without findViewById.
                if (convertView == null) {
                    v = inflater.inflate(R.layout.list_single_emergency_contact, null);
                    holder = new GroupViewHolder();
                    holder.root = (LinearLayout) v.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) v.findViewById(R.id.tv_parent_title);
                    holder.countText = (TextView) v.findViewById(R.id.tv_child_count);
                    holder.indicator = (ImageView) v.findViewById(R.id.iv_navigation);

                    v.setTag(holder);

                }else
                    holder = (GroupViewHolder) v.getTag();

                // The indicator is vertical when expanded and horizontal when collapsed, and is
                // made visible in both cases.
                if (isExpanded) {
                    holder.indicator.setImageResource(R.drawable.icn_dot_white_vertical1);
                    holder.indicator.setVisibility(View.VISIBLE);
                }
                else {
                    holder.indicator.setImageResource(R.drawable.icn_dot_white_horizontal);
                    holder.indicator.setVisibility(View.VISIBLE);
                }

                if(eventType.equals("PANIC_EVENT")){
                    holder.root.setBackgroundColor(Color.parseColor("#f66060"));
                }

                //category title
                String title = "";
                switch ((String)group.get("type")){
                    case "RESIDENT":
                        title = activity.getResources().getString(R.string.txt_my_emergency_contact);
                        break;
                    case "RESIDENTOWNER":
                        title = activity.getResources().getString(R.string.txt_resident_owner);
                        break;
                    case "ADMIN":
                        title = activity.getResources().getString(R.string.txt_management_team);
                        break;
                    case "GUARD":
                        title = activity.getResources().getString(R.string.txt_guard_house);
                        break;
                    case "COMMITTEE":
                        title = activity.getResources().getString(R.string.txt_committee);
                        break;
                    default:
                        break;
                }

                holder.titleText.setText(title);

                //total members
                holder.countText.setText(" (" + count + ")");
            } catch (Exception e) {
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps every child row enabled, so the fragment's child click listener
            // receives taps.
            return true;
        }

        /*
        * ViewHolder for better performance on ListView
        * */
        private class ChildViewHolder {
            private LinearLayout root;
            private CircleImageView photo;
            private TextView statusText;
            private TextView nameText;
            private ProgressBar photoProgress;
            private LinearLayout callLayout;
            private ImageButton callButton;
        }

        private class GroupViewHolder {
            private LinearLayout root;
            private TextView titleText;
            private TextView countText;
            private ImageView indicator;
        }
    }

    //Flag to show if notes is expanded
    boolean notesExpanded = false;

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 40dp at density
     * 2.625 gives 105 + 0.5 = 105.5, truncated to 105.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

}
