/*
 * Shows a paged list of facilities fetched from a web service and opens a facility's detail screen
 * when a row is tapped. onCreateView wires the views and requests the first page of 30; scrolling
 * to the end of the list can request the next page. Each request runs in FetchFacilitiesTask,
 * which sends the action, session token, offset and limit, parses the JSON reply into maps in
 * facilityList, and then fills the ListView or shows a "no facility" message. The fragment's
 * fields response, success, dataArray and facilityList are shared by the background thread and the
 * UI thread, one task at a time.
 */
package app.visitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.FacilityListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilitiesFragment extends Fragment {
    private TextView hostNameText, noBookingText;
    private ImageButton backButton;
    /**
     * Raw reply from the last request; written in doInBackground and read in onPostExecute.
     */
    private HashMap<String, Object> response;
    /**
     * Result flag of the last request; stays null until the first reply is parsed, and
     * onPostExecute unboxes it.
     */
    private Boolean success;
    private ListView listView;
    SessionManager session;
    private RelativeLayout noBookingLayout;
    private LinearLayout facilityLayout;
    private FacilityListAdapter facilityAdapter;
    String facilitiesAction = "getFacilities";
    ProgressDialog progressDialog;
    /**
     * Parsed "data" array of the last successful reply, kept so onPostExecute can log its length.
     */
    private JSONArray dataArray;
    /**
     * Scratch fields overwritten for each JSON row in doInBackground and copied straight into that
     * row's map.
     */
    private String facilityId, facilityType, facilityName, facilityDescription, openTime, closeTime,
            breakStart, breakEnd, closeDay, personName, email, contact, totalCourts, enableBooking,
            deposit, advanceBookingDays, autoApproval, remark, maintenance, maintenanceStart,
            maintenanceEnd, allowToBook, iconUrl, documentType, document, photo1, photo2, photo3, photo4, photo5;

    /**
     * One parameter set reused by every request; each task writes the same four keys into it again
     * before sending.
     */
    private MultipartParams requestParams = new MultipartParams();
    /**
     * Backing list handed to FacilityListAdapter; every successful reply clears it and refills it,
     * so the adapter always sees the rows of the latest page only.
     */
    private ArrayList<HashMap<String, Object>> facilityList = new ArrayList<>();

    /**
     * Session token sent with each request; stays empty when no user is logged in.
     */
    private String token = "";
    /**
     * Offset of the next page, advanced by 30 per page; lastTotalItems is one of the conditions in
     * the scroll check.
     */
    int lastId = 0, lastTotalItems;
    /**
     * Set when a next-page request starts and cleared in onPostExecute on success, so further
     * scroll events cannot start a second request meanwhile.
     */
    Boolean loadingMore = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());
        // The token is read only for a logged-in session, after checkLogin runs; otherwise
        // requests go out with an empty token.
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> user = session.getUserDetails();
            token = user.get("token");
            String ID = user.get("companyid");
            String ID2 = user.get("userid");
            String TYPE = user.get("usertype");
        }


        Bundle bundle = getArguments();
        // Arguments are optional; when present they are only logged here.
        if (bundle != null) {
            String string = bundle.getString("FRAGMENT_FROM");
            String rootString = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("FacilitiesFragment", "bundle: " + bundle);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_facilities, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        listView = (ListView) rootView.findViewById(R.id.lv_facilities);
        facilityLayout = (LinearLayout) rootView.findViewById(R.id.ll_facility);
        noBookingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) rootView.findViewById(R.id.tv_no_booking);

        hostNameText.setText(getResources().getString(R.string.txt_facilities));

        // Tapping the layout hides the keyboard if the touched view has focus; returning false
        // leaves the touch unconsumed, so child views still get it.
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus())
                    hideKeyboard(v);
                return false;
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the fragment back stack, which returns to the screen that added this
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // when scroll to end of list, check number of total items
                if (lastTotalItems >= totalItemCount && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // A count that is a multiple of 30 means the last page came back full, so more
                    // rows may exist; for example 30 rows with lastId 0 sets lastId to 30 and asks
                    // for 30 rows from offset 30.
                    if (totalItemCount % 30 == 0 && !loadingMore) {
                        loadingMore = true;
                        lastId += 30; // increase last ID base on list limit for query next list
                        loadFacilities(lastId, 30);
                    }
                }
            }
        });

        // First page: offset 0 with a limit of 30, which makes onPostExecute build the adapter.
        loadFacilities(lastId, 30);

        return rootView;
    }

    /**
     * Starts a fetch only when the device has a network and the host answers; otherwise it
     * dismisses any open dialogs and shows a warning, and no request is made.
     */
    public void loadFacilities(int lastId, int iLimit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new FetchFacilitiesTask(facilitiesAction, token, lastId, iLimit).execute();
                // The flag is cleared once the task is started, before it finishes.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissDialogs();
                String warningMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), warningMessage, false);
            }
        } else {
            CommonUtilities.dismissDialogs();
            String warningMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), warningMessage, false);
        }
    }


    /**
     * Performs one facilities request. onPreExecute shows the loading dialog, doInBackground sends
     * the request and fills facilityList, and onPostExecute updates the list view on the UI
     * thread.
     */
    private class FetchFacilitiesTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        /**
         * Copies taken when the task is built, so later changes to the fragment's lastId do not
         * affect a running request; this lastId shadows the fragment's field inside the task.
         */
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;

        FetchFacilitiesTask(String fAction, String fToken, int fLastId, int lLimit) {
            action = fAction;
            token = fToken;
            lastId = fLastId;
            limit = lLimit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom loading layout is set after show() and replaces the dialog's default
            // content.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Request keys expected by the service: sAction, sToken, iLastId and iLimit.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);

            response = client.send(requestParams);
            // parseBoolean gives true only for the text "true" in any case; every other value
            // counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // A reference comparison; it holds because loadFacilities passes the
                    // facilitiesAction field itself as the action.
                    if (action == facilitiesAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Previous rows are dropped before the new page is added, so the list
                        // holds the latest reply only.
                        facilityList.clear();

                        for (int i = 0; i < dataArray.length(); i++) {
                            // getString throws JSONException when a key is missing, which ends the
                            // loop; rows added before that stay in facilityList.
                            JSONObject obj = dataArray.getJSONObject(i);

                            facilityId = obj.getString("id");
                            facilityType = obj.getString("type");
                            facilityName = obj.getString("name");
                            facilityDescription = obj.getString("description");
                            openTime = obj.getString("opentime");
                            closeTime = obj.getString("closeTime");
                            breakStart = obj.getString("breakstart");
                            breakEnd = obj.getString("breakend");
                            closeDay = obj.getString("closeday");
                            personName = obj.getString("personname");
                            email = obj.getString("email");
                            contact = obj.getString("contact");
                            totalCourts = obj.getString("totalcourt");
                            enableBooking = obj.getString("enablebooking");
                            deposit = obj.getString("deposit");
                            advanceBookingDays = obj.getString("advancbookingday");
                            autoApproval = obj.getString("autoapproval");
                            remark = obj.getString("Remark");
                            maintenance = obj.getString("Maintenence");
                            maintenanceStart = obj.getString("MaintenenceStart");
                            maintenanceEnd = obj.getString("MaintenenceEnd");
                            allowToBook = obj.getString("allowToBook");
                            iconUrl = obj.getString("icon");
                            documentType = obj.getString("documenttype");
                            document = obj.getString("document");
                            photo1 = obj.getString("photo1");
                            photo2 = obj.getString("photo2");
                            photo3 = obj.getString("photo3");
                            photo4 = obj.getString("photo4");
                            photo5 = obj.getString("photo5");

                            // One map per facility, keyed by the same names as the JSON fields
                            // except the icon, which is stored under urlicon and bitmapicon.
                            HashMap<String, Object> facilityTmp = new HashMap<String, Object>();
                            facilityTmp.put("id", facilityId);
                            facilityTmp.put("type", facilityType);
                            facilityTmp.put("name", facilityName);
                            facilityTmp.put("description", facilityDescription);
                            facilityTmp.put("opentime", openTime);
                            facilityTmp.put("closeTime", closeTime);
                            facilityTmp.put("breakstart", breakStart);
                            facilityTmp.put("breakend", breakEnd);
                            facilityTmp.put("closeday", closeDay);
                            facilityTmp.put("personname", personName);
                            facilityTmp.put("email", email);
                            facilityTmp.put("contact", contact);
                            facilityTmp.put("totalcourt", totalCourts);
                            facilityTmp.put("enablebooking", enableBooking);
                            facilityTmp.put("deposit", deposit);
                            facilityTmp.put("advancbookingday", advanceBookingDays);
                            facilityTmp.put("autoapproval", autoApproval);
                            facilityTmp.put("Remark", remark);
                            facilityTmp.put("Maintenence", maintenance);
                            facilityTmp.put("MaintenenceStart", maintenanceStart);
                            facilityTmp.put("MaintenenceEnd", maintenanceEnd);
                            facilityTmp.put("allowToBook", allowToBook);

                            Bitmap bmp = null;
                            // A JSON null comes back from getString as the text "null", so both
                            // that and an empty string skip the image load and leave bmp null.
                            if (!iconUrl.equals("null") && !iconUrl.equals("")) {
                                // Loads synchronously, which is allowed here because
                                // doInBackground runs off the UI thread.
                                bmp = imageLoader.loadImageSync(iconUrl);
                            }

                            facilityTmp.put("urlicon", iconUrl);
                            facilityTmp.put("bitmapicon", bmp);
                            Log.d("FacilitiesFragment", "bmp: " + bmp);

                            facilityTmp.put("documenttype", documentType);
                            facilityTmp.put("document", document);
                            facilityTmp.put("photo1", photo1);
                            facilityTmp.put("photo2", photo2);
                            facilityTmp.put("photo3", photo3);
                            facilityTmp.put("photo4", photo4);
                            facilityTmp.put("photo5", photo5);

                            // Default drawable for the row, stored as the resource id in string
                            // form.
                            facilityTmp.put("picture", Integer.toString(R.drawable.icn_facility_blue));

                            facilityList.add(facilityTmp);
                        }

                    }
                } catch (JSONException e) {
                    // On a parse error the task still returns normally, and onPostExecute runs
                    // with success still true.
                    e.printStackTrace();
                    Log.d("FacilitiesFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FacilitiesFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loading dialog is closed on both success and failure.
            progressDialog.dismiss();

            if (success) {
                listView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);

                // The first page (offset 0) creates the adapter and click listener; later pages
                // reuse the adapter and only refresh it from the refilled facilityList.
                if (lastId == 0) {
                    Log.d("Jack", String.valueOf(dataArray.length()));
                    try {
                        // The task can finish after the fragment has been detached, when
                        // getActivity() is null; then no adapter is built.
                        if (getActivity() != null)
                        {
                            // Empty from and to arrays are passed, so the adapter's own code
                            // decides how each map is drawn.
                            facilityAdapter = new FacilityListAdapter(getActivity(), facilityList, R.layout.list_single_facility, new String[]{}, new int[]{});
                            listView.setAdapter(facilityAdapter);
                            listView.setTextFilterEnabled(true);
                            facilityAdapter.notifyDataSetChanged();

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Rows come back from the adapter as the maps built in
                                    // doInBackground, so every value read here is a String except
                                    // the bitmap, which is not passed on.
                                    HashMap<String, Object> hMap = (HashMap<String, Object>) facilityAdapter.getItem(position);
                                    String item_id = (String) hMap.get("id");
                                    String item_type = (String) hMap.get("type");
                                    String item_name = (String) hMap.get("name");
                                    String item_description = (String) hMap.get("description");
                                    String item_openTime = (String) hMap.get("opentime");
                                    String item_closeTime = (String) hMap.get("closeTime");
                                    String item_breakStart = (String) hMap.get("breakstart");
                                    String item_breakEnd = (String) hMap.get("breakend");
                                    String item_closeDay = (String) hMap.get("closeday");
                                    String item_personName = (String) hMap.get("personname");
                                    String item_email = (String) hMap.get("email");
                                    String item_contact = (String) hMap.get("contact");
                                    String item_totalCourts = (String) hMap.get("totalcourt");
                                    String item_enableBooking = (String) hMap.get("enablebooking");
                                    String item_deposit = (String) hMap.get("deposit");
                                    String item_advanceBookingDays = (String) hMap.get("advancbookingday");
                                    String item_autoApproval = (String) hMap.get("autoapproval");
                                    String item_remark = (String) hMap.get("Remark");
                                    String item_maintenance = (String) hMap.get("Maintenence");
                                    String item_maintenanceStart = (String) hMap.get("MaintenenceStart");
                                    String item_maintenanceEnd = (String) hMap.get("MaintenenceEnd");
                                    String item_allowToBook = (String) hMap.get("allowToBook");
                                    String item_iconUrl = (String) hMap.get("urlicon");
                                    String item_documentType = (String) hMap.get("documenttype");
                                    String item_document = (String) hMap.get("document");
                                    String item_photo1 = (String) hMap.get("photo1");
                                    String item_photo2 = (String) hMap.get("photo2");
                                    String item_photo3 = (String) hMap.get("photo3");
                                    String item_photo4 = (String) hMap.get("photo4");
                                    String item_photo5 = (String) hMap.get("photo5");


                                    // Every text field of the tapped facility, including the icon
                                    // URL under urlicon, goes into the arguments of the detail
                                    // fragment.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", item_id);
                                    bundle.putString("type", item_type);
                                    bundle.putString("name", item_name);
                                    bundle.putString("description", item_description);
                                    bundle.putString("opentime", item_openTime);
                                    bundle.putString("closeTime", item_closeTime);
                                    bundle.putString("breakstart", item_breakStart);
                                    bundle.putString("breakend", item_breakEnd);
                                    bundle.putString("closeday", item_closeDay);
                                    bundle.putString("personname", item_personName);
                                    bundle.putString("email", item_email);
                                    bundle.putString("contact", item_contact);
                                    bundle.putString("totalcourt", item_totalCourts);
                                    bundle.putString("enablebooking", item_enableBooking);
                                    bundle.putString("deposit", item_deposit);
                                    bundle.putString("advancbookingday", item_advanceBookingDays);
                                    bundle.putString("autoapproval", item_autoApproval);
                                    bundle.putString("Remark", item_remark);
                                    bundle.putString("Maintenence", item_maintenance);
                                    bundle.putString("MaintenenceStart", item_maintenanceStart);
                                    bundle.putString("MaintenenceEnd", item_maintenanceEnd);
                                    bundle.putString("allowToBook", item_allowToBook);
                                    bundle.putString("urlicon", item_iconUrl);
                                    bundle.putString("documenttype", item_documentType);
                                    bundle.putString("document", item_document);
                                    bundle.putString("photo1", item_photo1);
                                    bundle.putString("photo2", item_photo2);
                                    bundle.putString("photo3", item_photo3);
                                    bundle.putString("photo4", item_photo4);
                                    bundle.putString("photo5", item_photo5);

                                    Fragment visitorDetailFragment = new FacilityBookingDetailsFragment();
                                    visitorDetailFragment.setArguments(bundle);

                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    // Replaces the content of frame_container and adds the change
                                    // to the back stack, so Back returns to this list.
                                    transaction.replace(R.id.frame_container, visitorDetailFragment);
                                    transaction.addToBackStack("FacilitiesFragment");
                                    transaction.commit();

                                }
                            });
                        }

                    } catch (Exception e) {
                        // Any failure while building the adapter or listener is only logged; the
                        // list stays visible, possibly empty.
                        Log.e("FacilitiesFragment", "Error :" + e.getMessage());
                    }
                } else {
                    facilityAdapter.notifyDataSetChanged();
                }
                // Clearing the flag lets the scroll listener ask for another page; on failure it
                // stays set.
                loadingMore = false;
            } else {
                // A failed request hides the list and shows the "no facility provided" message,
                // even when it was a later page.
                listView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                noBookingText.setText(getResources().getString(R.string.txt_no_facility_provided));
            }
        }
    }


    /**
     * Hides the soft keyboard for the window that holds the given view; the fragment must be
     * attached, since getActivity() is used.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
