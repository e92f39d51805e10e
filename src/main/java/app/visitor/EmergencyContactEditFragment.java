/*
 * Lets the user choose which contacts are active emergency contacts and saves that choice through
 * the web service. onCreateView wires the back, refresh, save and scroll handlers and starts the
 * first load. EmergencyContactLoadTask fetches the candidates in the background and appends
 * ContactItem rows to the items list behind a swipe adapter. Tapping a row toggles its checkbox
 * and rebuilds the static list of selected user ids; save turns that list into a comma-separated
 * string, posts it, then puts the contact list screen in place of this one. The request, response,
 * success flag, offset and counters are fields shared by the load task, the save task and the
 * scroll handler.
 */
package app.visitor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.ContactItem;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactEditFragment extends Fragment {

    /**
     * Rebuilt from every item's selected flag on each row tap, and null until the first tap.
     * Because it is static, all instances of this class in the process share it.
     */
    private static List<String> selectedIds;
    private ImageButton backButton;
    private TextView titleView, emptyText;
    private Button saveButton;
    private ListView listView;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private SessionManager userPrefs;

    /**
     * Session token sent with every request; onCreate fills it.
     */
    private String token = "";
    /**
     * Request, response and success are fields rather than locals, so the load task and the save
     * task each overwrite them in turn.
     */
    MultipartParams request = new MultipartParams();
    HashMap<String, Object> response;
    boolean success;
    private EmergencyContactLoadTask loadTask = null;
    EmergencyContactAdapter adapter = null;
    /**
     * Last page parsed by the load task; onPostExecute reads it to build rows.
     */
    JSONArray contactsJson;
    /**
     * Backing list handed to the adapter; rows are appended to it, and only onRefresh clears it.
     */
    ArrayList<ContactItem> items = new ArrayList<ContactItem>();
    private String selectedIdsText;
    /**
     * offset advances by 20 per page. totalCount sums the lengths of every parsed page and is not
     * reset by onRefresh. listSize is the length of the last page.
     */
    int offset = 0, totalCount, listSize;
    String errorMessage;
    /**
     * Set by the scroll handler before a page load and cleared only after a successful one, so at
     * most one scroll-triggered load is started at a time.
     */
    Boolean loading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * True at first, so back broadcasts a refresh for the contact list before popping.
     */
    private boolean refreshOnBack = true;

    /**
     * Pops back to the oldest back stack entry with the inclusive flag (1), emptying the stack; it
     * does nothing when the stack is already empty.
     */
    private void popBackStack(){
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if(manager.getBackStackEntryCount() > 0){
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), 1);
        }
    }


    /**
     * Starts a load only when the network is available and the host is reachable, and shows the
     * progress dialog that the task's onPostExecute hides; otherwise it hides any dialog and shows
     * the matching message. offset and limit reach the task but are not put into the request it
     * sends.
     */
    private void loadContacts(int offset, int limit){
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()){
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                loadTask = new EmergencyContactLoadTask(offset, limit);
                loadTask.execute((Void) null);
            }else{
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.hideProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs = new SessionManager(getActivity().getApplicationContext());
        userPrefs.initialize();
        HashMap<String, String> userDetails = userPrefs.getUserDetails();
        // Kept for every request; the other session values are read into locals only.
        token = userDetails.get("token");
        String userid = userDetails.get("userid");
        String companyid = userDetails.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        getActivity().getSupportFragmentManager();
        final View view = inflater.inflate(R.layout.fragment_emergency_contact_edit, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleView = (TextView) view.findViewById(R.id.tv_host_name);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_no_emergency_contact_edit);
        emptyText = (TextView) view.findViewById(R.id.tv_no_emergency_contact_edit);
        listView = (ListView) view.findViewById(R.id.lv_emergency_contact_edit);
        saveButton = (Button) view.findViewById(R.id.btn_ece_save);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        titleView.setText(getResources().getString(R.string.txt_add_emergency_contact));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Executed when the user clicks on back button on this screen
                if(refreshOnBack){
                    // Refreshes EmergencyContactsFragment when back button is clicked
                    getActivity().sendBroadcast(new Intent("com.epicamera.vms.i_neighbour.refresh_emergency_contact"));
                    getActivity().getSupportFragmentManager().popBackStack();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())){
                    if (CommonUtilities.isHostReachable()){
                        refreshLayout.setRefreshing(true);
                        // Items and offset are reset before reloading, so the next load runs with
                        // startOffset 0 and builds a new adapter over the emptied list.
                        // setRefreshing(false) follows at once because the load runs in the
                        // background behind its own progress dialog.
                        items.clear();
                        offset = 0;
                        loadContacts(offset, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    }else{
                        CommonUtilities.hideProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), message, false);
                        refreshLayout.setRefreshing(false);
                    }
                }else{
                    CommonUtilities.hideProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), message, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Executed when the user clicks on submit button on this screen
                if (selectedIds != null) {
                    //Set IDs if selected
                    if(selectedIds.size() > 0){
                        // List.toString gives, e.g., [12, 7, 30]; removing the brackets and spaces
                        // yields 12,7,30. An empty list, or one never built, sends an empty
                        // string.
                        selectedIdsText = selectedIds.toString().replace("[", "").replace("]", "").trim().replace(" ", "");
                    }else{
                        selectedIdsText = "";
                    }
                }else{
                    //Set IDs to blank if no changes made
                    selectedIdsText = "";
                }

                // Runs the send off the main thread. onPostExecute navigates whatever the result:
                // it empties the back stack, replaces the container with the contact list and adds
                // that transaction to the back stack under the name EmergencyContactEdit.
                new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... params) {
                        request = new MultipartParams();
                        request.putString("sAction", "setActiveEmergencyContacts");
                        request.putString("sToken", token);
                        request.putString("sEmergencyUsersId", selectedIdsText);
                        WebServiceClient client = new WebServiceClient();
                        response = client.send(request);
                        // Expects the response map to hold a success entry; calling toString on a
                        // missing entry throws.
                        success = Boolean.parseBoolean(response.get("success").toString());
                        return success;
                    }

                    protected void onPreExecute() {
                        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                    }

                    protected void onPostExecute(final Boolean success) {
                        CommonUtilities.hideProgressDialog();
                        EmergencyContactFragment emergencyContactFragment = new EmergencyContactFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        popBackStack();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.frame_container, emergencyContactFragment);
                        transaction.addToBackStack("EmergencyContactEdit");
                        transaction.commit();
                    }
                }.execute(new Void[]{(Void) null, (Void) null, (Void) null});
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(AbsListView view, int scrollState){

            }

            // A page load starts only when totalCount is at least the row count, the list is
            // longer than what is visible, the last row is on screen, the row count is a nonzero
            // multiple of 20 and no load is pending. Example: 20 rows with rows 12 to 19 visible
            // gives 12 + 8 = 20, so offset becomes 20 and a load starts; with 27 rows, 27 % 20 = 7
            // and nothing loads.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                if (totalCount >= totalItemCount){ //Prevent last item from being triggered again when there is no next items found
                    if (totalItemCount > visibleItemCount){ // Make sure this nested IF doesn't get executed all the time
                        if (((firstVisibleItem + visibleItemCount) == totalItemCount)){ //Last item is visible
                            if ((totalItemCount != 0)&&((totalItemCount%20) == 0)){ //Make sure I have some things to load
                                if (loading == false){
                                    loading = true;
                                    offset += 20;
                                    loadContacts(offset, 20);
                                }
                            }
                        }
                    }
                }
            }
        });
        //Start loading
        loadContacts(offset, 20);

        return view;
    }


    /**
     * Fetches one page of candidate contacts. The constructor runs on the main thread and replaces
     * the shared request with the action and token. doInBackground sends the request and parses
     * the data array. onPostExecute turns that array into rows and then attaches a new adapter or
     * refreshes the existing one.
     */
    public class EmergencyContactLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final int startOffset;
        /**
         * In onPostExecute, startOffset chooses between a new adapter (0) and
         * notifyDataSetChanged; limit only suppresses the no-more toast when it is 1.
         */
        private final int limit;

        private final String action = "getEmergencyTenantSelection";
        WebServiceClient client = new WebServiceClient();

        EmergencyContactLoadTask(int startOffset, int limit){
            this.startOffset = startOffset;
            this.limit = limit;

            request = new MultipartParams();
            request.putString("sAction", action);
            request.putString("sToken", token);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            response = client.send(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success){
                try {
                    contactsJson = new JSONArray(response.get("data").toString());
                    // Adds this page's length, e.g. 20 and then 7 gives 27; the scroll handler
                    // compares this total with the row count.
                    totalCount += contactsJson.length();
                } catch (JSONException e) {
                    Log.e("EmergencyContactEdit", "getActiveEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EmergencyContactEdit", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The task reference and the dialog are cleared on every result, success or not.
            loadTask = null;
            CommonUtilities.hideProgressDialog();

            if (success){
                listSize = contactsJson.length();
                // Each object must hold every key read below; a missing key skips only that row,
                // through the per-item catch.
                for (int i=0; i<listSize; i++) {
                    try {
                        JSONObject details = contactsJson.getJSONObject(i);

                        String id = details.getString("id");
                        String userid = details.getString("userid");
                        String mobile = details.getString("mobile");
                        String status = details.getString("status");
                        String name = details.getString("name");
                        String gender = details.getString("gender");
                        String photo = details.getString("userphoto");
                        String tempSelected = details.getString("selected");
                        boolean selected;

                        // Only the exact value Y marks a row as already selected.
                        if ("Y".equals(tempSelected)){
                            selected = true;
                        } else {
                            selected = false;
                        }

                        // ContactItem receives the fields in this order: id, userid, mobile,
                        // status, name, gender, photo.
                        String[] values = {id, userid, mobile, status, name, gender, photo};

                        ContactItem item = new ContactItem(values, selected, false, false);
                        items.add(item);

                    } catch (JSONException e) {
                        Log.e("EmergencyContactEdit","Error:" + e);
                    }
                }
                if (startOffset == 0){ //Initial load -- link adapter to list
                    adapter = new EmergencyContactAdapter(getActivity(), R.layout.list_single_emergency_contact_edit, items);
                    listView.setAdapter(adapter);
                } else { //Not initial load
                    adapter.notifyDataSetChanged();
                }
                // Cleared only here, after a successful page, which lets the scroll handler
                // request the next one.
                loading = false;
            } else {
                // Only the error text No Record is handled, and a response without an error entry
                // makes this line throw. With nothing loaded so far, the list is swapped for the
                // empty-state message; otherwise a toast says there are no more contacts.
                if(response.get("error").equals("No Record")){
                    if(totalCount == 0){
                        //Nothing is found
                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.txt_no_emergency_contact));
                    }else{
                        //If successfully pulled out something
                        if(limit != 1){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }


    /**
     * Swipe-capable adapter that holds the fragment's items list itself, so rows the load task
     * appends appear after notifyDataSetChanged.
     */
    private class EmergencyContactAdapter extends ArraySwipeAdapter<ContactItem> {

        private ArrayList<ContactItem> items;

        EmergencyContactAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * On first use it inflates a row and caches its widgets in a ViewHolder stored as the
         * view's tag; on every call it binds the recycled row to the item at position. A non-empty
         * photo URL goes to the image loader; otherwise the default drawable is set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)EmergencyContactEditFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_single_emergency_contact_edit, null);
                holder = new ViewHolder();
                final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(R.id.sl_ece_reveal);
                //Get container and checkbox
                holder.rowContainer = (LinearLayout) v.findViewById(R.id.ll_ece_top_wrapper);
                holder.photoView = (ImageView) v.findViewById(R.id.iv_ece_photo);
                holder.nameView = (TextView) v.findViewById(R.id.tv_ece_name);
                holder.checkBox = (CheckBox) v.findViewById(R.id.cb_ece_contact);

                v.setTag(holder);
            }
            else    {
                holder = (ViewHolder) v.getTag();
            }

            ContactItem item = items.get(position);
            if (!item.getPhotoUrl().equals("")) {
                imageLoader.displayImage(item.getPhotoUrl(), holder.photoView);
            } else {
                if(item.getGender().equalsIgnoreCase("F")){
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
                } else {
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
                }
            }
            holder.nameView.setText(item.getName());
            //Set checkbox
            holder.checkBox.setChecked(item.isSelected());

            // Sets function to listen to checkbox and change its values directly on toggle
            // Regardless of any touch on checkbox or the background or even the row
            // Checkbox will tick/untick accordingly
            holder.rowContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Acts on a CheckBox that is a direct child of the clicked row, and takes the
                    // item from that checkbox's tag. After updating the item, it rescans all items
                    // and replaces selectedIds with the user ids of every selected one; e.g. with
                    // rows 1 and 3 selected, it holds their two user ids in list order.
                    LinearLayout rowLayout = (LinearLayout) v;
                    int n = rowLayout.getChildCount();
                    for (int i=0;i < n;i++) {
                        final View myview = rowLayout.getChildAt(i);
                        if (myview instanceof CheckBox){
                            CheckBox cb = (CheckBox) myview;
                            cb.setChecked(!cb.isChecked());
                            final ContactItem element = (ContactItem) cb.getTag();
                            element.setSelected(cb.isChecked());
                            selectedIds = new ArrayList<String>();
                            for (int j=0;j < items.size();j++) {
                                final ContactItem tempitem = items.get(j);
                                if (tempitem.isSelected()){
                                    selectedIds.add(tempitem.getUserId());
                                }
                            }
                        }
                    }
                }
            });

            //Set tag
            holder.photoView.setTag(item);
            holder.nameView.setTag(item);
            // Tags are reset on every bind so that a recycled row's click handler reads the item
            // now shown, not the one the row was first inflated for.
            holder.checkBox.setTag(item);


            return v;
        }


        /**
         * Widgets of one row, found once at inflation and reused through the view's tag.
         */
        private class ViewHolder {    // Initialise all the properties that will appear in the view
            LinearLayout rowContainer;
            TextView nameView;
            ImageView photoView;
            CheckBox checkBox;
        }

    }


}
