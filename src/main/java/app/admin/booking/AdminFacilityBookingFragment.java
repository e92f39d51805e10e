/*
 * Shows administrators a searchable list of facility bookings and lets them approve or decline
 * pending ones. loadBookings checks network and device state, clears the shared bookings list and
 * starts BookingListTask. That task posts the action, token, offset and search keyword, then turns
 * each returned JSON row into a map that FacilityBookingAdapter draws. Approve and decline dialogs
 * call updateBookingStatus, which runs UpdateBookingStatusTask and reloads the list when the
 * server reports success. Both tasks share one request parameter object and write the response,
 * success flag and parsed rows into fields of this fragment, which their onPostExecute methods
 * then read on the UI thread.
 */
package app.admin.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.EditText;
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
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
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
 * Fragment that owns the list screen; tapping a row opens AdminFacilityBookingDetailsFragment on
 * top of it, hiding this one instead of replacing it.
 */
public class AdminFacilityBookingFragment extends Fragment {

    TextView toolbarTitle;
    ImageView toolbarIcon;
    LinearLayout facilityLayout;
    ListView listView;
    TextView noBookingText;
    RelativeLayout noBookingLayout;
    private AlertDialog dialog;
    EditText searchInput;
    /**
     * Compared with the adapter's item count in onScroll; it is only read there and starts at 0.
     */
    int lastScrollTotal;
    SessionManager sessionManager;
    /**
     * Server action names; loadBookings passes this fetchAction field itself, which
     * BookingListTask later compares against by reference.
     */
    String fetchAction = "getFacilityBookings";
    String updateAction = "updtBookingStatus";
    /**
     * Shared by both tasks, so each task's doInBackground overwrites the keys the other set when
     * they run one after another.
     */
    private MultipartParams requestParams = new MultipartParams();
    /**
     * Written on the background thread by whichever task ran last and read back in that task's
     * onPostExecute.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMessage;
    private JSONArray bookingsJson;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it here changes
     * what the list shows once notifyDataSetChanged runs.
     */
    private ArrayList<HashMap<String, Object>> bookings = new ArrayList<>();
    FacilityBookingAdapter adapter;
    /**
     * Scratch fields overwritten for each JSON row during parsing; only the copies put into each
     * row map outlive the loop.
     */
    private String bookingDate;
    private int bookingId;
    private String facilityId;
    private String facilityType;
    private String facilityName;
    private String facilityIcon;
    private String residentName;
    private String unit;
    private String bookingStatus;
    private String bookingRemark;
    private String latestTime;
    private String token = "";
    /**
     * Paging offset sent as iLastId; a new page adds 20, so the third page is requested with 40.
     */
    int lastId = 0;
    /**
     * Set before a next-page request so further scroll callbacks don't start another one; cleared
     * after a successful load.
     */
    Boolean isLoadingMore = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private AccountSettingManager localCache;
    /**
     * Starts true and is switched off in onCreate when the manage-booking policy is disabled; the
     * adapter then greys out and disables the approve and decline buttons.
     */
    private boolean canManageBookings = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        sessionManager = new SessionManager(getActivity());

        // Get token
        if (sessionManager.isLoggedIn()) {
            // The token is read only when a user is logged in; otherwise it stays the empty string
            // and is still sent with every request.
            sessionManager.loadSession();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            String companyId = user.get("companyid");
            String userId = user.get("userid");
        }

        // check bundle for which fragment triggers this admin facility fragment
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String resourceFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("AdminFacilityBookingFragment", "bundle: "+bundle);

        }

        localCache = new AccountSettingManager(getActivity().getApplicationContext());
        localCache.getSettingsSnapshot();

        // The policy is consulted only after the format check has run and the map holds entries;
        // with an empty map the admin keeps manage rights.
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()) {
            if (!CommonUtilities.adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isEnabled()) {
                canManageBookings = false;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin_facility_booking, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        // The toolbar comes from this fragment's own layout, so its title and icon are set here
        // rather than by the activity.
        toolbarTitle.setText(getResources().getString(R.string.txt_manage_facility_booking));

        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton back = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back button press equivalent.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard from popping up on its own when the screen opens with the search
        // field present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        listView = (ListView) rootView.findViewById(R.id.lv_facilities);
        facilityLayout = (LinearLayout) rootView.findViewById(R.id.ll_facility);
        noBookingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) rootView.findViewById(R.id.tv_no_booking);

        searchInput.setHint(getResources().getString(R.string.txt_facility_name));
        // Clears any text a recreated view might carry so the first load is unfiltered.
        if (!searchInput.getText().toString().equals("")) {
            searchInput.setText("");
        }

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the touch carry on to the views below, so hiding the keyboard does
        // not swallow taps.
        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter runs the search, so one press triggers one
                // reload with the current offset and the typed keyword.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            loadBookings(lastId, 20);
                            hideKeyboard(v);
                            return true;
                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
                // Any scroll state change, including a fling start, drops the keyboard.
                hideKeyboard(view);
            }

            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page of 20 once the end of a full page is reached
                if (lastScrollTotal >= totalItemCount) {
                    // Inner test for the last row: with 20 items, 8 visible and the first visible
                    // at 12, 12 + 8 = 20 equals the total and 20 % 20 is 0, so a full page has
                    // just been scrolled to its end.
                    if (totalItemCount > visibleItemCount && ((firstVisibleItem + visibleItemCount) == totalItemCount)
                            && totalItemCount != 0 && (totalItemCount % 20 == 0) && !isLoadingMore) {

                        isLoadingMore = true;
                        // Advances the shared offset before the request, e.g. 0 becomes 20, so the
                        // task is built with the new value.
                        lastId += 20;

                        loadBookings(lastId, 20);
                    }
                }
            }
        });

        // First load when the view is created, starting at the current offset with a page size of
        // 20.
        loadBookings(lastId, 20);

        return rootView;
    }

    /**
     * Hides the keyboard for whatever window the given view is attached to; any view in the
     * fragment works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The limit is passed on to the task's constructor; the keyword is taken from the search box
     * at call time, so an empty box means no filter.
     */
    public void loadBookings(int lastId, int limit) {

        String keyword = searchInput.getText().toString();

        // Without network, or when the device check fails, any progress dialog is dismissed and a
        // message dialog is shown instead of starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // Emptied before the task starts, so the list is rebuilt from the rows of this
                // response alone.
                bookings.clear();
                new BookingListTask(fetchAction, token, lastId, limit, keyword).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Status is "A" from the approve dialog with an empty remark, or "R" from the decline dialog
     * with the typed reason.
     */
    public void updateBookingStatus(String status, int bookingId, String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateBookingStatusTask(updateAction, token, bookingId, status, remark).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Sends one status change for one booking and, on success, reloads the list so the row shows
     * its new state.
     */
    private class UpdateBookingStatusTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();
        private final String action;
        private final String token;
        private final int bookingId;
        private final String status;
        private final String remark;

        UpdateBookingStatusTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // setup request params
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iBookingId", bookingId);
            requestParams.putString("sStatus", status);
            requestParams.putString("sRemark", remark);

            response = request.send(requestParams);
            // The success value is read through toString and parsed, so only the text "true" in
            // any letter case gives true.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the screen from before the request until onPostExecute
            // dismisses it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            CommonUtilities.dismissProgressDialog();

            // Successful
            if (success) {
                // Reloads from the fragment's current offset, not from 0, because this is the
                // outer lastId.
                loadBookings(lastId, 20);
            }
        }
    }

    /**
     * Fetches one page of bookings and fills the shared list; its lastId and keyword fields shadow
     * the fragment's, so the checks in onPostExecute use the values this request was made with.
     */
    private class BookingListTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();
        private final String action;
        private final String token;
        private final int lastId;
        private final String keyword;

        BookingListTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // setup request params
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // The limit is not among the parameters sent; only the offset and keyword go with the
            // action and token.
            requestParams.putInt("iLastId", lastId);
            requestParams.putString("sKeyword", keyword);

            response = request.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // Read without a null check, so the response map must hold both success and error
            // keys.
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Row parsing runs only when this task was built with the fetchAction field,
                    // which loadBookings always passes.
                    if (action == fetchAction) {
                        bookingsJson = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < bookingsJson.length(); i++) {
                            JSONObject c = bookingsJson.getJSONObject(i);
                            bookingId = c.getInt("bookingid");
                            facilityId = c.getString("facilityid");
                            bookingStatus = c.getString("bookingstatus");
                            bookingRemark = c.getString("bookingremark");
                            bookingDate = c.getString("bookingdate");
                            facilityName = c.getString("facilityname");
                            facilityType = c.getString("facilitytype");
                            facilityIcon = c.getString("facilityicon");
                            residentName = c.getString("residentname");
                            unit = c.getString("unit");
                            latestTime = c.getString("latesttime");

                            // The slot list arrives as a string and is parsed again into its own
                            // array; its length becomes slotcount below.
                            JSONArray slot = new JSONArray(c.getString("slot"));

                            HashMap<String, Object> map = new HashMap<>();
                            // The id is kept as a string like the other values; the click handler
                            // and adapter parse it back to an int.
                            map.put("bookingid", Integer.toString(bookingId));
                            map.put("facilityid", facilityId);
                            map.put("bookingstatus", bookingStatus);
                            map.put("bookingremark", bookingRemark);
                            map.put("bookingdate", bookingDate);
                            map.put("facilityname", facilityName);
                            map.put("facilitytype", facilityType);

                            Bitmap bmp = null;
                            // The text "null" is treated like an empty icon value, so no download
                            // is tried and the adapter falls back to a type icon.
                            if (!facilityIcon.equals("null") && !facilityIcon.equals("")) {
                                // Loads the image synchronously, which is acceptable here because
                                // doInBackground runs off the UI thread; a null result also leads
                                // to the type icon.
                                bmp = imageLoader.loadImageSync(facilityIcon);
                            }

                            map.put("urlfacilityicon", facilityIcon);
                            map.put("bitmapfacilityicon", bmp);
                            map.put("residentname", residentName);
                            map.put("unit", unit);
                            map.put("latesttime", latestTime);

                            map.put("slot", slot);
                            map.put("slotcount", Integer.toString(slot.length()));

                            // Rows are appended in server order; a JSONException on a later row
                            // stops the loop but keeps the rows already added.
                            bookings.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AdminFacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AdminFacilityBookingFragment", "Couldn't get any data from the url");
            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            CommonUtilities.dismissProgressDialog();

            // Successful
            if (success) {
                // The list is shown again in case an earlier empty result had swapped it for the
                // no-booking layout.
                listView.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);

                // Offset 0 means this is a first page, so a new adapter and click listener are set
                // up; later pages only notify the existing adapter.
                if (lastId == 0) {
                    Log.d("Devon", String.valueOf(bookingsJson.length()));
                    try {
                        // Empty from and to arrays are passed because getView binds every row
                        // itself instead of using SimpleAdapter's mapping.
                        adapter = new FacilityBookingAdapter(getActivity(), bookings, R.layout.list_single_facility_admin, new String[]{}, new int[]{});
                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                HashMap<String, Object> item;
                                // The adapter returns the row map for the tapped position, from
                                // the same list the task filled.
                                item = (HashMap<String, Object>) adapter.getItem(position);
                                int id_bookingid = Integer.parseInt(item.get("bookingid").toString());
                                int facilityId = Integer.parseInt(item.get("facilityid").toString());
                                String bookingstatus = (String) item.get("bookingstatus");
                                String bookingremark = (String) item.get("bookingremark");
                                String bookingdate = (String) item.get("bookingdate");
                                String facilityname = (String) item.get("facilityname");
                                String facilitytype = (String) item.get("facilitytype");
                                String urlfacilityicon = (String) item.get("urlfacilityicon");
                                String residentname = (String) item.get("residentname");
                                String unit = (String) item.get("unit");
                                String latesttime = (String) item.get("latesttime");
                                JSONArray slot = (JSONArray) item.get("slot");

                                // Only the booking id and the caller name are passed; the details
                                // screen gets nothing else from the row.
                                Bundle args = new Bundle();
                                args.putString("FRAGMENT_FROM", "AdminFacilityBookingFragment");
                                args.putInt("bookingid", id_bookingid);

                                Fragment fragment = new AdminFacilityBookingDetailsFragment();
                                fragment.setArguments(args);

                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // Hiding instead of replacing keeps this fragment's views and list
                                // alive, and the back-stack entry brings it back when the details
                                // screen is popped.
                                fragmentTransaction.hide(AdminFacilityBookingFragment.this);
                                fragmentTransaction.add(R.id.frame_container, fragment);
                                fragmentTransaction.addToBackStack("AdminFacilityBookingFragment");
                                fragmentTransaction.commit();

                            }
                        });

                    } catch (Exception e) {
                        Log.e("AdminFacilityBookingFragment", "Error :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Cleared only on success, so after a failed page the guard stays set.
                isLoadingMore = false;
            } else {
                // A failed or unsuccessful response swaps the list for the empty layout.
                listView.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);

                // A non-empty search gives the no-result text; an empty search gives the
                // no-booking text.
                if (!keyword.equals("")) {
                    noBookingText.setText(getResources().getString(R.string.txt_no_result_found));
                } else {
                    noBookingText.setText(getResources().getString(R.string.txt_no_booking));
                }
            }
        }
    }

    /**
     * Builds a two-button confirmation; confirming sends status "A" with an empty remark for the
     * given booking.
     */
    private void showApproveDialog(final int bookingId) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        View dialogView = mLayoutInflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        // Not cancelable, so it closes only through one of its two buttons.
        dialogBuilder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        Button buttonNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        Button buttonPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView textViewContent = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            buttonPositive.setText(getResources().getString(R.string.txt_action_yes));
            textViewContent.setText(getResources().getString(R.string.txt_approve_booking));
        } catch (Exception e) {
            Log.e("AdminFacilityBookingFragment", e.getMessage() + "");
        }

        dialog = dialogBuilder.create();
        // The transparent window background lets the custom layout's own shape and margins show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started before the dialog closes; the task's own progress dialog
                // takes over the screen.
                updateBookingStatus("A", bookingId, "");
                dialog.dismiss();
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Same flow as the approve dialog but with a reason field; confirming sends status "R" with
     * that reason as the remark.
     */
    private void showDeclineDialog(final int bookingId) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        View dialogView = mLayoutInflater.inflate(R.layout.dialog_decline_booking, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(false);

        Button buttonPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        Button buttonNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        TextView textViewContent = (TextView) dialogView.findViewById(R.id.tv_msg);
        final EditText editReason = (EditText) dialogView.findViewById(R.id.edt_reason);

        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        try {
            buttonPositive.setText(getResources().getString(R.string.txt_action_yes));
            textViewContent.setText(getResources().getString(R.string.txt_decline_booking));
        } catch (Exception e) {
            Log.e("AdminFacilityBookingFragment", e.getMessage() + "");
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error so a corrected entry doesn't keep showing it.
                editReason.setError(null);

                String reason = editReason.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // A decline reason is required.
                if (TextUtils.isEmpty(reason)) {
                    editReason.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = editReason;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    updateBookingStatus("R", bookingId, reason);
                    dialog.dismiss();
                }
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Binds each row map to the facility row layout, choosing the icon, status block and button
     * state from the map values.
     */
    public class FacilityBookingAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        /**
         * Collects one progress bar per position, in order, as rows are first drawn.
         */
        private ArrayList<ProgressBar> progressBars;

        public FacilityBookingAdapter(Context c,
                                      List<? extends Map<String, ?>> data, int resource,
                                      String[] from, int[] to) {
            super(c, data, resource, from, to);
            ImageLoader.getInstance();
            progressBars = new ArrayList<>();
            context = c;
            // Keeps a reference to the same list the fragment fills, so items.size() tracks the
            // current number of bookings.
            items = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;

            try {
                // A recycled row reuses the holder saved in its tag, so findViewById runs only for
                // freshly inflated rows.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                    // A progress bar is added only when the next position in order is being drawn,
                    // e.g. with 3 recorded and position 3 it becomes the fourth entry.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                } else {
                    convertView = inflater.inflate(R.layout.list_single_facility_admin, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_photo);
                    holder.title = (TextView) convertView.findViewById(R.id.tv_facility_name);
                    holder.date = (TextView) convertView.findViewById(R.id.tv_booking_date);
                    holder.time = (TextView) convertView.findViewById(R.id.tv_booking_time);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.resultImage = (ImageView) convertView.findViewById(R.id.img_result);
                    holder.residentUnit = (TextView) convertView.findViewById(R.id.tv_resname_unitno);
                    holder.pendingLayout = (LinearLayout) convertView.findViewById(R.id.ll_pending_approve);
                    holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.ll_status);
                    holder.approveButton = (Button) convertView.findViewById(R.id.btn_approve);
                    holder.declineButton = (Button) convertView.findViewById(R.id.btn_decline);

                    convertView.setTag(holder);

                    if (progressBars.size() < items.size()) {
                        // The position is stored on the icon view's tag when the row is first
                        // created.
                        holder.icon.setTag(position);
                        progressBars.add(position, holder.progressBar);
                    }
                }

                HashMap<String, Object> item;
                item = (HashMap<String, Object>) getItem(position);

                final Bitmap bitmap = (Bitmap) item.get("bitmapfacilityicon");
                final String id_facilityid = (String) item.get("facilityid");
                final String facilitytype = (String) item.get("facilitytype");
                final String facilityname = (String) item.get("facilityname");
                final String residentname = (String) item.get("residentname");
                final String unit = (String) item.get("unit");
                final int bookingid = Integer.parseInt(item.get("bookingid").toString());
                final String bookingstatus = (String) item.get("bookingstatus");
                final String bookingdate = (String) item.get("bookingdate");
                final String latesttime = (String) item.get("latesttime");
                // Stored as a string by the task, so it is parsed back here; the same holds for
                // bookingid above.
                final int slotcount = Integer.parseInt(item.get("slotcount").toString());

                // A downloaded bitmap wins; otherwise the facility type picks a bundled icon, and
                // an empty or "null" type falls back to the generic facility icon.
                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                } else if (!facilitytype.equals("null") && !facilitytype.equals("")) {
                    // A type not listed here sets no image, so the view keeps whatever it last
                    // showed.
                    switch (facilitytype) {
                        case "BADMINTON":
                            holder.icon.setImageResource(R.drawable.icn_badminton);
                            break;
                        case "SQUASH":
                            holder.icon.setImageResource(R.drawable.icn_squash);
                            break;
                        case "TENNIS":
                            holder.icon.setImageResource(R.drawable.icn_tennis);
                            break;
                        case "BASKETBALL":
                            holder.icon.setImageResource(R.drawable.icn_basketball);
                            break;
                        case "SWIMMING_POOL":
                            holder.icon.setImageResource(R.drawable.icn_pool);
                            break;
                        case "SAUNAS":
                            holder.icon.setImageResource(R.drawable.icn_sauna);
                            break;
                        case "GYM":
                            holder.icon.setImageResource(R.drawable.icn_gymroom);
                            break;
                        case "YOGA_ROOM":
                            holder.icon.setImageResource(R.drawable.icn_yoga);
                            break;
                        case "CHILD_PLAYGROUND":
                            holder.icon.setImageResource(R.drawable.icn_playground);
                            break;
                        case "BARBEQUE_PIT":
                            holder.icon.setImageResource(R.drawable.icn_bbqpit);
                            break;
                        case "LAUNDRY_SERVICE":
                            holder.icon.setImageResource(R.drawable.icn_laundry);
                            break;
                        case "OTHER":
                            holder.icon.setImageResource(R.drawable.icn_facility_blue);
                            break;
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.icn_facility_blue);
                }

                final ViewHolder finalHolder = holder;

                // After one second the icon is shown and the spinner hidden, whatever the image
                // source.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finalHolder.icon.setVisibility(View.VISIBLE);
                        finalHolder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);

                // Buttons are only ever disabled and greyed here, never re-enabled, since
                // canManageBookings does not change after onCreate.
                if(!canManageBookings){
                    holder.approveButton.setEnabled(false);
                    holder.declineButton.setEnabled(false);
                    holder.approveButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    holder.declineButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));


                    holder.approveButton.setBackgroundResource(R.drawable.button_border_grey);
                    holder.declineButton.setBackgroundResource(R.drawable.button_border_grey);
                }

                // Pending ("P") rows show the approve and decline buttons; "A" and "AT" show the
                // approve mark; "R", "T", "C" and "NA" show the decline mark; any other status
                // leaves both layouts as the recycled row had them.
                switch (bookingstatus) {
                    case "P":
                        holder.pendingLayout.setVisibility(View.VISIBLE);
                        holder.statusLayout.setVisibility(View.GONE);
                        break;
                    case "A":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_approve);
                        break;
                    case "R":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_decline);
                        break;
                    case "AT":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_approve);
                        break;
                    case "T":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_decline);
                        break;
                    case "C":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_decline);
                        break;
                    case "NA":
                        holder.pendingLayout.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        holder.resultImage.setImageResource(R.drawable.icn_decline);
                        break;
                }

                holder.title.setText(facilityname);
                holder.date.setText(bookingdate);

                // More than one slot appends "..." to the latest time, e.g. 3 slots show the time
                // followed by three dots.
                if (slotcount > 1) {
                    holder.time.setText(latesttime + "...");
                } else {
                    holder.time.setText(latesttime);
                }
                holder.residentUnit.setText(residentname + " (" + unit + ")");

                // Listeners are set again on every bind so a recycled row acts on its current
                // booking id rather than the one it was first drawn for.
                holder.approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showApproveDialog(bookingid);
                    }
                });

                holder.declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeclineDialog(bookingid);
                    }
                });

                return convertView;

            } catch (Exception e) {
                Log.e("CustomAdminFacilityAdapter", "Error :" + e.getMessage());
            }

            return convertView;

        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip the lookups.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView date;
            TextView time;
            TextView residentUnit;
            ProgressBar progressBar;
            LinearLayout pendingLayout;
            LinearLayout statusLayout;
            ImageView resultImage;
            Button approveButton;
            Button declineButton;
        }
    }
}
