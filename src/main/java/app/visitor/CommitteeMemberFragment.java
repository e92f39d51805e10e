/*
 * Shows committee members grouped into expandable folders, fetched from a web service for the
 * logged-in session. onCreate reads the token and user type from the saved session. onCreateView
 * builds the toolbar and starts LoadCommitteeTask, which sends the action and token and parses the
 * JSON reply into groupList and childMap off the main thread. Back on the main thread it hands
 * both collections to CommitteeMemberAdapter. Tapping a real member row copies that member's
 * fields into a Bundle and opens CommitteeMemberDetailsFragment on top of this fragment through
 * the back stack. If the reply reports failure, an empty-state panel replaces the list, with text
 * chosen by user type.
 */
package app.visitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment lifecycle calls onCreate before onCreateView, so token and userType are already
 * filled from the session when loadCommitteeMembers sends them.
 */
public class CommitteeMemberFragment extends Fragment {

    private SessionManager prefs;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ExpandableListView listView;
    /**
     * action is the server operation sent as sAction. token and userType start as empty strings
     * and are overwritten in onCreate from the session profile.
     */
    private String action = "getCommitteeMember2", token = "", userType = "";
    /**
     * Replaced with a fresh instance at the start of each doInBackground, so parameters from an
     * earlier request are not carried into the next one.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Raw reply from WebServiceClient.send. Its success entry becomes the task result and its data
     * entry holds the folders.
     */
    HashMap<String, Object> responseMap;
    JSONArray committeeData;
    boolean success;
    /**
     * memberCount starts at zero and doInBackground adds the data array's length to it. On a first
     * load it therefore equals the number of folder objects and bounds the parsing loop.
     */
    int memberCount; String errorMessage;
    /**
     * One map per folder, in the order the server sent them, holding only the fodername key. A
     * folder's index in this list is its group position in the adapter.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps each fodername to that folder's member maps. If two folders share a fodername, the
     * later list replaces the earlier one, so both groups show the later members.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    CommitteeMemberAdapter adapter = null;
    /**
     * Singleton loader used to fetch member photos synchronously inside the background task.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_committee_member, container, false);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_committee_board);
        emptyText = (TextView) rootView.findViewById(R.id.tv_no_committee_board);
        listView = (ExpandableListView) rootView.findViewById(R.id.lv_committee_member);

        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_committee_members));

        ImageButton iconBtn = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        // The toolbar's right-hand icon is hidden on this screen. Only the title and the back
        // button are used.
        iconBtn.setVisibility(View.GONE);

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        // Back pops the most recent back-stack entry, which returns to whatever screen added this
        // fragment.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Relaxes the thread policy on the main thread so StrictMode raises no violations for disk
        // or network work there. The guard skips this on API 9 and below.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Starts the fetch every time the view is created, so recreating the view requests the
        // list again.
        loadCommitteeMembers();
        return rootView;
    }

    /**
     * Chooses one of three outcomes. With no network, a no-internet dialog is shown. If the device
     * check fails, a lost-connection dialog is shown. Otherwise the background task starts. Both
     * error branches dismiss any progress dialog themselves, because no task runs to dismiss it.
     */
    private void loadCommitteeMembers() {
        if(!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        } else {
            if(CommonUtilities.isDeviceCheckPassed()) {
                // do network operation here
                new LoadCommitteeTask(action, token).execute();
                // execute returns at once, so the login flag is cleared as soon as the task is
                // queued, not when it finishes.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
    }

    /**
     * Runs the request and parsing on a background thread and builds the list on the main thread.
     * The Boolean result is the server's success flag. Parsed data is written to the fragment's
     * fields instead of being returned, and AsyncTask makes those writes visible to onPostExecute.
     */
    private class LoadCommitteeTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String token;

        WebServiceClient webService = new WebServiceClient();

        LoadCommitteeTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed first thing in onPostExecute, whatever
            // the result.
            super.onPreExecute();
            //show progress dialog on start
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // Blocks this background thread until the server replies. The reply is a map of named
            // entries.
            responseMap = webService.send(requestParams);

            // get response status
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            if (success) {

                try {
                    // The data entry's string form is parsed into an array with one object per
                    // committee folder.
                    committeeData = new JSONArray(responseMap.get("data").toString());

                    memberCount = memberCount + committeeData.length();
                    // Each iteration turns one folder object into one group map plus its list of
                    // member maps.
                    for(int i = 0; i < memberCount; i++){
                        JSONObject jObj = committeeData.getJSONObject(i);
                        String foldername = jObj.getString("fodername");
                        String foderperiod = jObj.getString("foderperiod").replaceAll("\\s+","");
                        // members is read as a string and parsed again into its own JSON array.
                        JSONArray jsonArray = new JSONArray(jObj.getString("members"));

                        HashMap<String, Object> groupMap = new HashMap<String, Object>();
                        groupMap.put("fodername", foldername);
                        groupList.add(groupMap);

                        ArrayList<HashMap<String, Object>> childList = new ArrayList<HashMap<String, Object>>();

                        int jsonLength = jsonArray.length();

                        if(jsonLength > 0) {
                            for(int j = 0; j < jsonArray.length(); j++){
                                JSONObject childJObj = jsonArray.getJSONObject(j);

                                // This block-local childMap hides the field only inside this loop
                                // body. It holds one member row.
                                HashMap<String, Object> childMap = new HashMap<String, Object>();
                                childMap.put("name", childJObj.getString("name"));
                                childMap.put("mobile", childJObj.getString("mobile"));
                                childMap.put("gender", childJObj.getString("gender"));
                                childMap.put("position", childJObj.getString("position"));
                                childMap.put("status", childJObj.getString("status"));
                                childMap.put("remarks", childJObj.getString("remarks"));
                                childMap.put("duration", childJObj.getString("duration"));
                                childMap.put("unit", childJObj.getString("unit"));
                                childMap.put("share", childJObj.getString("share"));
                                childMap.put("shareUnit", childJObj.getString("shareUnit"));
                                childMap.put("isEmergencyContact", childJObj.getString("isEmergencyContact"));
                                // "no" marks a real member. The adapter uses this flag to choose
                                // the row layout, and the click listener uses it to decide whether
                                // to open details.
                                childMap.put("empty", "no");

                                Bitmap photoBitmap = null;
                                // The literal text "null" and the empty string both mean no photo.
                                // Any other value is treated as an image URL and loaded
                                // synchronously, which adds one blocking fetch per member to this
                                // background task.
                                if(!childJObj.getString("photo").equals("null") && !childJObj.getString("photo").equals("")){
                                    String finalUrl = childJObj.getString("photo");
                                    photoBitmap = imageLoader.loadImageSync(finalUrl);
                                }
                                // A null bitmap is stored when there is no photo. The adapter then
                                // shows a default icon.
                                childMap.put("photo", photoBitmap);

                                // put json value into a list map
                                childList.add(childMap);
                            }
                        } else {

                            // A folder with no members still gets exactly one placeholder child
                            // marked empty "yes". So every group has at least one row, which the
                            // adapter shows as a not-added message and the click listener ignores.
                            HashMap<String, Object> childMap = new HashMap<String, Object>();
                            childMap.put("name", "");
                            childMap.put("mobile", "");
                            childMap.put("gender", "");
                            childMap.put("position", "");
                            childMap.put("status", "");
                            childMap.put("remarks", "");
                            childMap.put("duration", "");
                            childMap.put("unit", "");
                            childMap.put("share", "");
                            childMap.put("shareUnit", "");
                            childMap.put("photo", null);
                            childMap.put("empty", "yes");
                            childMap.put("isEmergencyContact", "");

                            // put json value into a list map
                            childList.add(childMap);
                        }

                        // The block-local childMap names are out of scope here, so this writes the
                        // field, keyed by folder name.
                        childMap.put(foldername, childList);
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop at the failing folder. Folders already added
                    // stay in groupList and childMap, and the server's success flag is still
                    // returned, so those folders are shown.
                    Log.e("CommitteeMemberFragment", "getSelectedEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    // Reached when an expected entry is absent, for example a missing data entry
                    // whose toString call fails.
                    Log.e("CommitteeMemberFragment", "Webservice " + CommitteeMemberFragment.this.action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // been detached meanwhile.
            CommonUtilities.dismissProgressDialog();
            // The task can finish after the fragment has left its activity. In that case
            // getActivity is null and getResources would throw, so no views are touched.
            if (isAdded()) {

                // Success
                if (success) {
                    Log.d("CommitteeMemberFragment", "listtier1: " + groupList + " listtier2: " + childMap);

                    // Calculate screen width
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Example: a 1080 px wide screen at density 3.0 gives 40 dp = 120 px and 10 dp
                    // = 30 px. The indicator then spans 960 to 1050, a 90 px strip near the right
                    // edge.
                    int width = dm.widthPixels;
                    //place the group indicator at the right edge of the list

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Before API 18 only absolute bounds exist. From API 18 the relative call
                        // measures from the start edge, so the indicator follows the layout
                        // direction.
                        listView.setIndicatorBounds(width- dpToPx(40), width- dpToPx(10));
                    } else {
                        // Uses the same values as the branch above. In a left-to-right layout the
                        // indicator lands in the same place.
                        listView.setIndicatorBoundsRelative(width- dpToPx(40), width- dpToPx(10));
                    }

                    // Passing list data and listing into the adapter
                    adapter = new CommitteeMemberAdapter(getActivity(), groupList, childMap);
                    // The adapter receives the same list and map objects the task filled. It keeps
                    // references, not copies.
                    listView.setAdapter(adapter);
                    listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // The first folder is opened automatically when the list appears.
                    listView.expandGroup(0);

                    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                    int childPosition, long id) {

                            String foldername = (String) groupList.get(groupPosition).get("fodername");
                            // Finds the member through the group's fodername, the same lookup the
                            // adapter uses to count and draw the rows.
                            HashMap<String, Object> memberMap = childMap.get(foldername).get(childPosition);

                            String name = (String) memberMap.get("name");
                            String mobile = (String) memberMap.get("mobile");
                            String gender = (String) memberMap.get("gender");
                            String position = (String) memberMap.get("position");
                            String status = (String) memberMap.get("status");
                            String remarks = (String) memberMap.get("remarks");
                            String duration = (String) memberMap.get("duration");
                            String unit = (String) memberMap.get("unit");
                            Bitmap photo = (Bitmap) memberMap.get("photo");
                            String share = (String) memberMap.get("share");
                            String shareUnit = (String) memberMap.get("shareUnit");
                            String empty = (String) memberMap.get("empty");
                            String isEmergencyContact = (String) memberMap.get("isEmergencyContact");

                            // put selected committee details into bundle
                            Bundle bundle = new Bundle();
                            // Each member field is passed under a Committee-prefixed key, and the
                            // photo travels as a Parcelable Bitmap.
                            bundle.putString("CommitteeName", name);
                            bundle.putString("CommitteeMobile", mobile);
                            bundle.putString("CommitteeGender", gender);
                            bundle.putString("CommitteePosition", position);
                            bundle.putString("CommitteeStatus", status);
                            bundle.putString("CommitteeRemarks", remarks);
                            bundle.putString("CommitteeDuration", duration);
                            bundle.putString("CommitteeUnit", unit);
                            bundle.putParcelable("CommitteePhoto", photo);
                            bundle.putString("CommitteeShare", share);
                            bundle.putString("CommitteeShareUnit", shareUnit);
                            bundle.putString("CommitteeEmpty", empty);
                            bundle.putString("CommitteeEmergencyContact", isEmergencyContact);

                            // Only real members open the detail screen. Placeholder rows do
                            // nothing, but the method still returns true so the click counts as
                            // handled.
                            if(empty.equalsIgnoreCase("no")){
                                Fragment detailFragment = new CommitteeMemberDetailsFragment();
                                detailFragment.setArguments(bundle);

                                // inflate committee member details fragment into interface panel
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // Hiding this fragment instead of replacing it keeps its view and
                                // loaded list alive. Popping the back-stack entry removes the
                                // detail fragment and shows this list again unchanged.
                                fragmentTransaction.hide(CommitteeMemberFragment.this);
                                fragmentTransaction.add(R.id.frame_container, detailFragment);
                                fragmentTransaction.addToBackStack("CommitteeMemberFragment");
                                fragmentTransaction.commit();
                            }
                            return true;
                        }
                    });

                } else {
                    // On failure the list is hidden and the empty panel is shown. User types other
                    // than the four checked below keep the panel's default text.
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                        emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added));
                    } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added3));
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the session store from the application context and loads the saved session before
        // reading the profile.
        prefs = new SessionManager(getActivity().getApplicationContext());
        prefs.loadSession();
        HashMap<String, String> profile = prefs.getUserDetails();
        token = profile.get("token");
        String userid = profile.get("userid");
        String companyid = profile.get("companyid");
        // userType later picks the empty-state texts, both for the whole screen and for
        // placeholder rows.
        userType = profile.get("usertype");

        Log.d("CommitteeMemberFragment", "usertype: " + userType);

        Bundle arguments = new Bundle();

        arguments.putString("fragment_from", "CommitteeMemberFragment");

    }

    public int dpToPx(float dp) {
        // Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
        // pixel. Example: 40 dp at density 2.625 gives 105 + 0.5 = 105.5, which becomes 105.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Adapts the folder list and the fodername-to-members map to an ExpandableListView. Group
     * positions index the list, and child positions index the member list stored under that
     * group's fodername.
     */
    public class CommitteeMemberAdapter extends BaseExpandableListAdapter {

        private String tag = "CommitteeMemberAdapter";
        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap;
        private LayoutInflater inflater = null;
        /**
         * Filled with each row's photo progress bar, keyed by the same group-child key as the row
         * cache.
         */
        private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();
        private final int[] noStateAttrs = new int[] {};
        private final int[] expandedStateAttrs = new int[] {android.R.attr.state_expanded};
        /**
         * Holds one inflated row per group-child position ever drawn, for example "1-3" for the
         * fourth member of the second folder. convertView is ignored, so a position always gets
         * back its own view and no two positions share one.
         */
        HashMap<String, View> childViewCache = new HashMap<String, View>();

        public CommitteeMemberAdapter(Activity act, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap) {
            // Assigning data to variables
            ImageLoader.getInstance();
            // The inflater is obtained only when an activity is supplied. Every row inflation
            // depends on it.
            this.groups = groups;
            this.childrenMap = childrenMap;
            activity = act;

            if(activity != null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(tag, "parentlist: " + this.groups + " childlist: " + childrenMap);
        }

        private class GroupViewHolder {
            private LinearLayout groupLayout;
            private TextView titleText;
            private ImageView navIcon;
        }

        private class ChildViewHolder {
            private CircleImageView photo;
            private ProgressBar photoProgress;
            private ImageView statusIcon;
            private TextView nameText;
            private TextView positionText;
            private LinearLayout childLayout;
            private LinearLayout emptyLayout;
            private LinearLayout emergencyLayout;
            private TextView emptyText;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // The key combines group and child positions, for example group 0, child 2 gives
            // "0-2". It indexes childViewCache and progressBars and becomes the photo view's tag.
            String viewKey = groupPosition + "-" + childPosition;
            HashMap<String, Object> childMap = getChild(groupPosition, childPosition);

            String name = (String) childMap.get("name");
            String gender = (String) childMap.get("gender");
            String position = (String) childMap.get("position");
            String status = (String) childMap.get("status");
            String remarks = (String) childMap.get("remarks");
            String duration = (String) childMap.get("duration");
            Bitmap photo = (Bitmap) childMap.get("photo");
            String mobile = (String) childMap.get("mobile");
            String empty = (String) childMap.get("empty");
            String isEmergencyContact = (String) childMap.get("isEmergencyContact");

            Bundle bundle = new Bundle();
            bundle.putParcelable("CommitteeName", photo);

            String foldername = (String) getGroup(groupPosition).get("fodername");

            // A cached row exists only for a position drawn before. The first time, the row is
            // inflated and its holder stored as the view's tag.
            View rowView = childViewCache.get(viewKey);

            // Any exception while binding is swallowed, and the row is returned as far as it was
            // bound.
            try {

                ChildViewHolder holder = null;
                if (rowView == null) {

                    holder = new ChildViewHolder();
                    rowView = inflater.inflate(R.layout.list_single_committee_child, null);
                    holder.photo = (CircleImageView) rowView.findViewById(R.id.civ_child_photo);
                    holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_child_photo);
                    holder.statusIcon = (ImageView) rowView.findViewById(R.id.iv_child_status);
                    holder.nameText = (TextView) rowView.findViewById(R.id.tv_child_name);
                    holder.positionText = (TextView) rowView.findViewById(R.id.tv_child_position);
                    holder.childLayout = (LinearLayout) rowView.findViewById(R.id.ll_child);
                    holder.emptyLayout = (LinearLayout) rowView.findViewById(R.id.ll_no_committee_board);
                    holder.emptyText = (TextView) rowView.findViewById(R.id.tv_no_committee_board);
                    holder.emergencyLayout = (LinearLayout) rowView.findViewById(R.id.ll_emergency_contact);
                    rowView.setTag(holder);

                    childViewCache.put(viewKey, rowView);
                } else {
                    holder = (ChildViewHolder) rowView.getTag();
                }

                // set tag on image view
                holder.photo.setTag(viewKey);

                // add progress bar in list
                progressBars.put(viewKey, holder.photoProgress);

                // Known English position titles are swapped for localized string resources. Any
                // other position text is shown exactly as received.
                if(position.equalsIgnoreCase("Chairman (President)")){
                    position = getResources().getString(R.string.txt_chairman);
                } else if(position.equalsIgnoreCase("Treasurer")){
                    position = getResources().getString(R.string.txt_treasurer);
                } else if(position.equalsIgnoreCase("Secretary")){
                    position = getResources().getString(R.string.txt_secretary);
                } else if(position.equalsIgnoreCase("Vice Chairman (Vice President)")){
                    position = getResources().getString(R.string.txt_vice_chairman);
                } else if(position.equalsIgnoreCase("Vice Treasurer")){
                    position = getResources().getString(R.string.txt_vice_treasurer);
                } else if(position.equalsIgnoreCase("Vice Secretary")){
                    position = getResources().getString(R.string.txt_vice_secretary);
                } else if(position.equalsIgnoreCase("Member")){
                    position = getResources().getString(R.string.txt_member);
                }


                holder.positionText.setText(position);
                holder.nameText.setText(name);

                // A downloaded photo is used when present. Otherwise every gender value falls back
                // to the same gray user icon.
                if (photo != null) {
                    holder.photo.setImageBitmap(photo);
                } else if(gender.equals("M")){
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                } else if(gender.equals("F")){
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                } else {
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                }

                // Status "I" shows a small status dot. Any other status hides the dot with
                // INVISIBLE, which keeps its space so names stay aligned.
                if(status.equalsIgnoreCase("I")){
                    holder.statusIcon.setVisibility(View.VISIBLE);

                    // A 100 by 100 bitmap with a circle of radius 50 centered at (50, 50) produces
                    // a filled disc that exactly fills the bitmap.
                    Bitmap zBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas zCanvas = new Canvas(zBitmap);
                    Paint zPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Converting the color to a string and parsing it back yields the same int, so
                    // the paint gets the resource color unchanged.
                    zPaint.setColor(Integer.parseInt(String.valueOf(activity.getResources().getColor(R.color.status_reject_color))));
                    zCanvas.drawCircle(50, 50, 50, zPaint);
                    holder.statusIcon.setImageBitmap(zBitmap);
                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }

                // The empty flag chooses between the member layout and the not-added panel that
                // the fetch creates for member-less folders.
                if(empty.equalsIgnoreCase("no")){
                    holder.childLayout.setVisibility(View.VISIBLE);
                    holder.emptyLayout.setVisibility(View.GONE);
                } else if(empty.equalsIgnoreCase("yes")){
                    holder.childLayout.setVisibility(View.GONE);
                    holder.emptyLayout.setVisibility(View.VISIBLE);
                    // Both user-type pairs show the same text. Other user types keep the layout's
                    // default text.
                    if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                        holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added2));
                    } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added2));
                    }
                }

                // The emergency-contact marker is shown only for the value "Y", in any letter
                // case.
                if(isEmergencyContact.equalsIgnoreCase("Y")){
                    holder.emergencyLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts children through the group's fodername. Because the fetch adds a placeholder
            // for empty folders, every parsed folder has at least one child.
            return childrenMap.get(getGroup(groupPosition).get("fodername")).size();
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            return childrenMap.get(getGroup(groupPosition).get("fodername")).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions. hasStableIds returns false, so the list does not rely on
            // them across data changes.
            return childPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            HashMap<String, Object> groupMap = getGroup(groupPosition);
            int childCount = getChildrenCount(groupPosition);

            try {
                GroupViewHolder holder = null;
                // Unlike child rows, group rows use the usual convertView recycling, with the
                // holder kept as the view's tag.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_committee, null);
                    holder = new GroupViewHolder();

                    holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    holder.navIcon = (ImageView) convertView.findViewById(R.id.iv_navigation);

                    convertView.setTag(holder);
                } else {
                    holder = (GroupViewHolder) convertView.getTag();
                }

                // The navigation icon swaps between vertical and horizontal dot images to show
                // whether the folder is open.
                if(isExpanded){
                    holder.navIcon.setImageResource(R.drawable.icn_dot_white_vertical1);
                    holder.navIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.navIcon.setImageResource(R.drawable.icn_dot_white_horizontal);
                    holder.navIcon.setVisibility(View.VISIBLE);
                }

                // The group title is the raw fodername, the same string used as the childMap key.
                holder.titleText.setText((String) groupMap.get("fodername"));
            } catch (Exception e) {

            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Must be true, otherwise the list never calls the fragment's OnChildClickListener and
            // member rows could not open details.
            return true;
        }
    }
}
