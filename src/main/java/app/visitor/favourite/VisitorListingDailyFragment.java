/*
 * Shows the visitors invited for one chosen date and lets the user open a visitor's details or
 * start a new invitation. onCreate reads the session credentials and the "selectedDate" and
 * "selectedDay" arguments, and decides whether the date is before today. If the network and host
 * checks pass, it starts InvitedVisitorsTask; onCreateView then binds the views and listeners. The
 * task fills the shared visitors list on a background thread and then either binds it to a
 * VisitorAdapter2 or shows the empty-state layout. isPastDate is set in onCreate before the views
 * are bound, and it hides the invitation controls and picks the empty-state message. Each screen
 * this opens is added over this hidden fragment and put on the back stack.
 */
package app.visitor.favourite;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.VisitorAdapter2;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListingDailyFragment extends Fragment {
    private static final String TAG = VisitorListingDailyFragment.class.getSimpleName();

    /* UI Components. */
    private ListView visitorListView;
    private LinearLayout noInvitationLayout;
    private TextView noInvitationText;
    private Button sendInvitationButton;
    private TextView hostNameText;
    private ImageButton backButton;
    SwipeRefreshLayout swipeRefresh;
    private ImageView addInvitationIcon;

    ProgressDialog progressDialog;

    private SessionManager sessionPrefs;
    /**
     * Sent as "sAction" on every request, whether from onCreate or from a pull-to-refresh.
     */
    private String action = "getInvitedVisitors";
    private String token = "";
    private String userId = "";
    /**
     * Expected in yyyy-MM-dd form, since onCreate and formatDate both parse it with that pattern.
     */
    private String selectedDate = "";
    private String selectedDay = "";
    /**
     * The selected date re-rendered in the "dd MMM yyyy" pattern for the header text.
     */
    private String displayDate;
    /**
     * True only when the selected day is strictly earlier than today, so today and future days
     * still allow new invitations.
     */
    boolean isPastDate = false;
    /**
     * Reassigned on each row tap to the detail screen matching the row's VisitorType.
     */
    Fragment detailFragment = null;

    /**
     * A single request object held by the fragment and reused by every task run, each of which
     * puts the same four keys into it again.
     */
    MultipartParams apiRequest = new MultipartParams();
    HashMap<String, Object> response;

    /**
     * Shared between the background task, which appends to it, and the adapter, which displays it.
     * loadVisitors clears it before each reload.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    JSONArray visitorData;
    SimpleAdapter visitorAdapter;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute to choose the list or the empty state.
     */
    Boolean success;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_visitor_listing_daily, container, false);

        // Set to make sure that the soft keyboard is not displayed when the app is entered.
        getActivity().getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.
                                SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );

        // bindViews reads displayDate and isPastDate. The Fragment lifecycle calls onCreate before
        // onCreateView, so both are already set by this point.
        bindViews(view);
        // Must follow bindViews, because every listener is attached to a view that bindViews looks
        // up.
        setupListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Instantiate Progress dialog instance to show progress dialog while the visitors are loading. */
        progressDialog = new ProgressDialog(getActivity());

        /* Instantiate SessionManager instance to read the stored user credentials. */
        sessionPrefs = new SessionManager(getActivity().getApplicationContext());

        /* Check whether session exists. */
        sessionPrefs.checkSession();

        // The credentials come from the stored session under the keys "token", "userid" and
        // "companyid".
        HashMap<String, String> currentUser = sessionPrefs.getUserDetails();
        token = currentUser.get("token");
        userId = currentUser.get("userid");
        String companyId = currentUser.get("companyid");

        // The caller must supply "selectedDate" and "selectedDay". The date string drives both the
        // header text and the past-date check.
        Bundle bundle = this.getArguments();
        selectedDate = bundle.getString("selectedDate");
        selectedDay = bundle.getString("selectedDay");
        displayDate = formatDate(selectedDate);

        // Today is formatted and then parsed back with the same pattern to drop the time of day.
        // Both dates then fall at midnight, so choosing today gives isPastDate false.
        String PATTERN = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.ENGLISH);
        String currentDateString = format.format(Calendar.getInstance().getTime());

        Date currentDate = null;
        Date selectedDateType = null;
        try {
            Log.d("Rowan", selectedDate);
            Log.d("Rowan", currentDateString);
            currentDate = format.parse(currentDateString);
            selectedDateType = format.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // before() is strict, so only days earlier than today count as past.
        if (selectedDateType.before(currentDate)) {
            this.isPastDate = true;
        } else {
            this.isPastDate = false;
        }

        /* Check internet connection and host connection status before loading the invited visitors. */
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                /* Pass the getInvitedVisitors action and its parameters to the InvitedVisitorsTask async task class. */
                new InvitedVisitorsTask(action, token, userId, selectedDate).execute();

                CommonUtilities.isLoggedInFlag = false;

            } else {
                // Each failure branch prepares and then shows an alert. No task runs in that case,
                // so neither the list nor the empty-state layout is filled in.
                CommonUtilities.prepareAlert();
                String connLostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), connLostMsg, false);
            }

        } else {
            CommonUtilities.prepareAlert();
            String noInternetConnectionMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), noInternetConnectionMessage, false);
        }

    }

    /**
     * Parses a yyyy-MM-dd string and returns it in the "dd MMM yyyy" pattern with English month
     * abbreviations. If parsing fails, it prints the stack trace and returns null, which the
     * header then shows as text.
     */
    public static String formatDate(String inDate ) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat sdfmt = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        String dateStr = null;
        try {
            dateStr = sdfmt.format(sdf.parse(inDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    /**
     * The pull-to-refresh path; it runs the same checks and task as onCreate.
     */
    private void loadVisitors() {
        /* Check internet connection and host connection status before loading the invited visitors. */
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                swipeRefresh.setRefreshing(true);

                // The task appends to this same list, so clearing it first makes a reload replace
                // the old rows instead of adding duplicates.
                visitors.clear();
                /* Pass the getInvitedVisitors action and its parameters to the visitor task class. */
                new InvitedVisitorsTask(action, token, userId, selectedDate).execute();

                CommonUtilities.isLoggedInFlag = false;

                // execute() returns at once, so the swipe indicator stops here while the task's
                // progress dialog covers the actual loading.
                swipeRefresh.setRefreshing(false);

            } else {
                CommonUtilities.prepareAlert();
                String connLostMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), connLostMsg, false);
                // Stops the spinner that the swipe gesture started, because no load will follow.
                swipeRefresh.setRefreshing(false);
            }

        } else {
            CommonUtilities.prepareAlert();
            String noInternetConnectionMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), noInternetConnectionMessage, false);
            // The same reset as for an unreachable host, this time for a missing network
            // connection.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Wires the back, refresh and both invitation controls; it is called from onCreateView once
     * the views are bound.
     */
    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the back stack undoes the transaction that showed this screen.
                // requireNonNull throws if the fragment is no longer attached to an activity.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVisitors();
            }
        });

        sendInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the multiple-invitation screen preset to this fragment's date and tagged
                // with this fragment as its source.
                Fragment invitationFragment = new MultipleInvitationFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", VisitorListingDailyFragment.TAG);
                bundle.putString("invitation_type", "Multiple");
                // The date is passed in the form returned by formatSelectedDate, upper-cased.
                String date = CommonUtilities.formatSelectedDate(selectedDate).toUpperCase();
                bundle.putString("SELECTED_DATE", date);
                invitationFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its loaded list alive.
                // Popping back shows it again without rerunning onCreate, so the list is not
                // reloaded.
                fragmentTransaction.hide(VisitorListingDailyFragment.this);
                fragmentTransaction.add(R.id.frame_container, invitationFragment);
                fragmentTransaction.addToBackStack("VisitorListingDailyFragment");
                fragmentTransaction.commit();
            }
        });

        // Does the same as the send button, from the toolbar plus icon.
        addInvitationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment invitationFragment = new MultipleInvitationFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", VisitorListingDailyFragment.TAG);
                bundle.putString("invitation_type", "Multiple");
                String date = CommonUtilities.formatSelectedDate(selectedDate).toUpperCase();
                bundle.putString("SELECTED_DATE", date);
                invitationFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(VisitorListingDailyFragment.this);
                fragmentTransaction.add(R.id.frame_container, invitationFragment);
                fragmentTransaction.addToBackStack("VisitorListingDailyFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Looks up every view and sets the header, which combines displayDate with the day name, such
     * as the date followed by ", " and selectedDay.
     */
    private void bindViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        swipeRefresh.setVisibility(View.VISIBLE);

        visitorListView = (ListView) view.findViewById(R.id.listView);

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        String displayDateDay = displayDate + ", " + selectedDay;
        hostNameText.setText(displayDateDay);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        noInvitationLayout = (LinearLayout) view.findViewById(R.id.ll_no_invitation);
        noInvitationText = (TextView) view.findViewById(R.id.tv_no_invitation);
        sendInvitationButton = (Button) view.findViewById(R.id.btn_send_invitation);
        addInvitationIcon = (ImageView) view.findViewById(R.id.toolbar_icon);
        addInvitationIcon.setBackground(getResources().getDrawable(R.drawable.icn_plus_black));
        addInvitationIcon.setVisibility(View.VISIBLE);

        // On a past date the button is removed from the layout, while the toolbar icon is only
        // made invisible and so keeps its space.
        if (isPastDate) {
            sendInvitationButton.setVisibility(View.GONE);
            addInvitationIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A non-static inner task, so it reads and writes the fragment's fields (apiRequest, response,
     * success, visitors) directly.
     */
    private class InvitedVisitorsTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String userId;
        private final String visitDate;
        /**
         * A new client is created for each task run.
         */
        WebServiceClient apiClient = new WebServiceClient();

        InvitedVisitorsTask(String action, String token, String userId, String visitDate) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.visitDate = visitDate;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            /* Set parameter. */
            apiRequest.putString("sAction", action);
            // The constructor's copies of the token, user id and date are sent, not the fragment's
            // fields, although onCreate and loadVisitors pass the same values.
            apiRequest.putString("sToken", token);
            apiRequest.putString("iCompanyUserId", userId);
            apiRequest.putString("sVisitDate", visitDate);

            // The request runs on the background thread. The response map is read for "success"
            // and, when that is true, for "data".
            response = apiClient.send(apiRequest);
            // parseBoolean yields true only for the text "true", ignoring case; any other value
            // takes the failure branch.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {

                    // "data" is read through its string form and parsed as a JSON array of visitor
                    // objects.
                    visitorData = new JSONArray(response.get("data").toString());

                    // Each object must carry all nine keys. A missing key throws JSONException and
                    // ends the loop, but earlier rows stay in the list and success stays true, so
                    // those rows are still shown.
                    for (int i = 0; i < visitorData.length(); i++) {
                        JSONObject obj = visitorData.getJSONObject(i);
                        //Store the json items to variable
                        String visitorId = obj.getString("VisitorId");
                        String visitorName = obj.getString("VisitorName");
                        String visitDate = obj.getString("VisitDate");
                        String visitTime = obj.getString("VisitTime");
                        String visitPurpose = obj.getString("VisitPurpose");
                        String status = obj.getString("Status");
                        String sex = obj.getString("Sex");
                        String photo = obj.getString("Photo");
                        String visitorType = obj.getString("VisitorType");

                        // Downloads and decodes the photo synchronously, which is allowed here
                        // because this runs off the main thread. The map therefore stores a Bitmap
                        // under "Photo", not the URL.
                        Bitmap img = imageLoader.loadImageSync(photo);

                        /* Add the extracted values to the HashMap. */
                        HashMap<String, Object> visitMap = new HashMap<String, Object>();
                        visitMap.put("VisitorId", visitorId);
                        visitMap.put("VisitorName", visitorName);
                        visitMap.put("VisitDate", visitDate);
                        visitMap.put("VisitTime", visitTime);
                        visitMap.put("VisitPurpose", visitPurpose);
                        visitMap.put("Status", status);
                        visitMap.put("Sex", sex);
                        visitMap.put("VisitorType", visitorType);
                        visitMap.put("Photo", img);

                        /* Add the parent HashMap to the ArrayList*/
                        visitors.add(visitMap);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                // With success false nothing is added, and onPostExecute shows the empty-state
                // layout.
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates a modal, transparent loading overlay. The custom layout is set after show()
            // so it replaces the dialog's default content, which is installed when the dialog is
            // first shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before either branch, so the overlay never stays up once a response has
            // been handled.
            progressDialog.dismiss();

            // A successful response with an empty array still comes here and shows an empty list
            // rather than the no-invitation message.
            if (success) {
                /* Update the listview. (data binding)*/
                visitorAdapter =
                        new VisitorAdapter2(
                                getActivity(),
                                visitors,
                                R.layout.list_visitor_daily_item,
                                new String[]{}, new int[]{}
                        );

                // A new adapter is built on each run over the same visitors list, with empty
                // from/to arrays.
                visitorListView.setAdapter(visitorAdapter);
                visitorListView.setTextFilterEnabled(true);
                visitorAdapter.notifyDataSetChanged();

                visitorListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view,
                                                    int position, long id) {

                                // The adapter's item at the tapped position is the row's map from
                                // visitors, with the string fields plus the photo Bitmap.
                                HashMap<String, Object> visitDetail =
                                        (HashMap<String, Object>) visitorAdapter.getItem(position);

                                /* Get the selected visit's data by mapping the key. */
                                String visitorId = (String) visitDetail.get("VisitorId");
                                String visitorType = (String) visitDetail.get("VisitorType");

                                // "VISITOR" opens the visitor details screen and "NEIGHBOUR" opens
                                // the neighbour details screen. Any other value leaves
                                // detailFragment as it was.
                                if (visitorType.equals("VISITOR")) {
                                    detailFragment = new VisitorDetailsFragment();
                                } else if (visitorType.equals("NEIGHBOUR")) {
                                    detailFragment = new InvitedNeighbourDetailsFragment();
                                }

                                /* Pass the selected visitor ID to the detail fragment. */
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                Bundle bundle = new Bundle();
                                // The detail screen receives the visitor id and a caller tag that
                                // identifies this listing.
                                bundle.putString("ID", visitorId);
                                bundle.putString("caller", "VisitorListingDaily");
                                detailFragment.setArguments(bundle);

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.hide(VisitorListingDailyFragment.this);
                                fragmentTransaction.add(R.id.frame_container, detailFragment);
                                fragmentTransaction.addToBackStack("VisitDetailsDailyFragment");
                                fragmentTransaction.commit();
                            }
                        });
            } else {
                // The failure path hides the list and shows the empty state. Past dates get the
                // plain "none sent" text, and other dates get the text that invites the user to
                // send one, in line with the invitation controls hidden in bindViews.
                visitorListView.setVisibility(View.GONE);
                noInvitationLayout.setVisibility(View.VISIBLE);
                if (isPastDate) {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent));
                } else {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent_lets_invite));
                }
            }

        }
    }
}
