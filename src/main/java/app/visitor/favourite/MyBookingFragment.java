/*
 * Shows the signed-in user's facility bookings as a searchable list that loads 20 rows per page,
 * where some rows can be swiped open to delete them. onCreate reads the session token and the
 * booking-required setting. onCreateView wires the views and starts the first load through
 * loadBookings, which runs LoadBookingsTask to append one page of rows to the shared bookingItems
 * list. For the first page (offset 0) the task builds a BookingAdapter over that same list and an
 * item-click handler that opens BookingDetailsFragment; later pages only notify the adapter. A
 * delete goes showConfirmDialog, then deleteBooking, then DeleteBookingTask, which on success
 * clears the list and reloads from offset 0. Background tasks leave their results in fragment
 * fields (response, success, bookings), and onPostExecute reads them on the UI thread.
 */
package app.visitor.favourite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.swipe.SwipeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.visitor.FacilitiesFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingFragment extends Fragment {

    private TextView titleText;
    private ImageButton backButton;
    private ImageButton addButton;

    private ListView bookingList;
    private Button bookNowButton;

    private BookingAdapter adapter;
    private EditText searchInput;
    /**
     * Rebuilt from scratch inside each task's doInBackground, so it only ever holds the parameters
     * of the request being sent at that moment.
     */
    private MultipartParams requestParams;

    ProgressDialog progressDialog;
    private LinearLayout bookingLayout;
    private LinearLayout bookingListLayout;
    private RelativeLayout noBookingLayout;
    private TextView noBookingText;
    /**
     * token stays an empty string unless onCreate finds a logged-in session. errorMessage is
     * filled from the response's "error" value on every load, success or not.
     */
    private String token = "", errorMessage;
    /**
     * Apart from fragmentFrom, these are per-row scratch values that LoadBookingsTask overwrites
     * for each JSON object before copying them into a row map. fragmentFrom is the caller's
     * FRAGMENT_FROM argument, forwarded as FRAGMENT_FROM_ROOT when opening the facilities screen.
     */
    private String bookingStatus, remark, bookingDate, latestTime, fragmentFrom = "", facilityName, facilityType, facilityIcon;
    private int bookingId;
    /**
     * Written by whichever task last finished doInBackground and unboxed in that task's
     * onPostExecute to choose between the list view and the empty-state view.
     */
    private Boolean success;
    SessionManager sessionStore;
    /**
     * Map returned by WebServiceClient.send for the most recent request. The keys read from it are
     * "success", "error" and "data".
     */
    private HashMap<String, Object> response;

    /**
     * The last page's rows as parsed from the response's "data" value. It is replaced on each
     * successful load, not accumulated.
     */
    private JSONArray bookings;
    /**
     * Row offset sent to the server as iLastId. It starts at 0, the scroll listener raises it by
     * 20 for each further page, and a search or a successful delete puts it back to 0.
     */
    int bookingOffset = 0;
    /**
     * Set when the scroll listener requests the next page and cleared when a successful load
     * finishes, so one scroll gesture does not fire several page requests.
     */
    Boolean loadingMore = false;
    private String facilityId;
    private AlertDialog dialog;
    /**
     * Running total of rows received across pages, increased by each page's length. The scroll
     * listener compares it with the list's item count before paging.
     */
    int loadedCount;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Decides the empty-state message and whether the book-now and add buttons appear when there
     * are no bookings.
     */
    private boolean bookingRequired = false;
    /**
     * Value sent as sAction to fetch a page of the user's bookings. LoadBookingsTask also compares
     * its own action against it before parsing "data".
     */
    private String actionGetBookings = "getMyFacilityBookings";
    /**
     * Value sent as sAction to delete one booking by its id.
     */
    private String actionDeleteBooking = "deleteBooking";

    private AccountSettingManager prefs;
    /**
     * Backing list shared with BookingAdapter, one HashMap per booking row. LoadBookingsTask
     * appends to it, and the Enter key and a successful delete clear it before reloading.
     */
    private ArrayList<HashMap<String, Object>> bookingItems = new ArrayList<>();


    /**
     * Pops the back stack down to and including the entry at index entryID, so passing 0 removes
     * every entry. An empty back stack is left as it is; entryID must be below the entry count or
     * getBackStackEntryAt fails.
     */
    private void popBackStackTo(int entryID) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int id = fragmentManager.getBackStackEntryAt(entryID).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    public MyBookingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single dialog created once and reused by every LoadBookingsTask, which shows it before
        // a request and dismisses it after.
        progressDialog = new ProgressDialog(getActivity());

        sessionStore = new SessionManager(getActivity());
        // Only a logged-in session supplies the token. Otherwise requests go out with the empty
        // default token.
        if (sessionStore.isLoggedIn()) {
            sessionStore.checkLogin();
            // get user data from session
            HashMap<String, String> user = sessionStore.getUserDetails();

            token = user.get("token");
            String companyId = user.get("companyid");
            String userId = user.get("userid");
            String userType = user.get("usertype");
        }

        prefs = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap <String,String> strings = prefs.getSettingsSnapshot();
        // The flag turns on only when the stored value exists, is not empty, is not the text
        // "null", and equals "Y" ignoring case. For example, "y" turns it on, while "N" or a
        // missing key leaves it false.
        if(strings.get("facility_require_booking") != null) {
            if (!strings.get("facility_require_booking").isEmpty() && !strings.get("facility_require_booking").equalsIgnoreCase("null")
                    && strings.get("facility_require_booking").equalsIgnoreCase("Y")) {
                bookingRequired = true;
            }
        }

        // Arguments are optional. Bundle.getString returns null when the key is missing, so
        // fragmentFrom keeps "" only when there is no bundle at all.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("MyBookingFragment", "bundle: "+bundle);
        }
    }

    /**
     * Sends the delete request only when a network is available and the device check passes. In
     * either failure case it dismisses the shared CommonUtilities progress dialog and shows the
     * matching message instead.
     */
    public void deleteBooking(int bookingId){

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new DeleteBookingTask(actionDeleteBooking, token, bookingId).execute();
                // The shared CommonUtilities.isLoggedInFlag is cleared each time a request is
                // launched from here.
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
     * Sends one delete request for a booking id and, on success, refreshes the whole list from the
     * first page. It does not show the fragment's own progress dialog.
     */
    private class DeleteBookingTask extends AsyncTask<Void,Void,Void>{
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private String token;
        private int bookingId;

        DeleteBookingTask(String action, String token, int bookingId){
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected void onPreExecute (){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iBookingId", bookingId);

            // Boolean.parseBoolean on the string form of "success" gives true only for "true" in
            // any letter case; any other value counts as a failure.
            response = apiClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (success) {
                // Resetting the offset and emptying the list before reloading makes
                // LoadBookingsTask take its first-page path and build a fresh adapter, so the
                // deleted row is gone.
                bookingOffset = 0;
                bookingItems.clear();
                loadBookings(bookingOffset, 20);
            }
        }
    }

    /**
     * lastId is the row offset and limit the page size. The keyword is read from the search box at
     * call time, so later pages use whatever text the box holds when scrolling triggers them.
     * searchInput must already be bound, so this needs onCreateView to have run.
     */
    public void loadBookings(int lastId, int limit){
        String keyword = searchInput.getText().toString();

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LoadBookingsTask(actionGetBookings, token , lastId, limit, keyword ).execute();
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

    @SuppressLint("StaticFieldLeak")
    private class LoadBookingsTask extends AsyncTask<Void,Void,Void>{
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private String token;
        private int lastId;
        private int limit;
        private String keyword;

        LoadBookingsTask(String action, String token, int lastId, int limit, String keyword){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute (){
            super.onPreExecute();

            // The dialog cannot be dismissed by the user and has a transparent window. Its content
            // is swapped to the loading indicator layout only after show(), so the custom layout
            // replaces what the dialog builds when it is first shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }
        @Override
        protected Void doInBackground(Void... voids) {

            // Request fields: iLastId is the offset (0, 20, 40, ...), iLimit the page size, and
            // sKeyword the search text, which may be empty.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);
            requestParams.putString("sKeyword", keyword);

            response = apiClient.send(requestParams);
            // requireNonNull makes a response without a "success" or "error" value throw here,
            // ending doInBackground before any row is parsed.
            success = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
            errorMessage = Objects.requireNonNull(response.get("error")).toString();
            Log.e("MyBookingFragment", "GetMyBooking Response: "+String.valueOf(response));

            if (success) {

                try {

                    if (action.equals(actionGetBookings)) {
                        // The "data" value is parsed from its string form. loadedCount adds this
                        // page's length, so two full pages bring it from 0 to 40.
                        bookings = new JSONArray(Objects.requireNonNull(response.get("data")).toString());
                        loadedCount = loadedCount + bookings.length();

                        // Each row map stores bookingid as a string, keeps slot as a parsed
                        // JSONArray, and stores facilityicon under both "urlicon" (the URL) and
                        // "bitmapicon" (the downloaded image or null).
                        for (int i = 0; i < bookings.length(); i++) {
                            JSONObject jsonObject = bookings.getJSONObject(i);
                            bookingId = jsonObject.getInt("bookingid");
                            facilityId = jsonObject.getString("facilityid");
                            bookingStatus = jsonObject.getString("bookingstatus");
                            remark = jsonObject.getString("bookingremark");
                            bookingDate = jsonObject.getString("bookingdate");
                            facilityName = jsonObject.getString("facilityname");
                            facilityType = jsonObject.getString("facilitytype");
                            facilityIcon = jsonObject.getString("facilityicon");
                            latestTime = jsonObject.getString("latesttime");

                            JSONArray slot = new JSONArray(jsonObject.getString("slot"));

                            HashMap<String, Object> bookMap = new HashMap<>();

                            bookMap.put("bookingid", Integer.toString(bookingId));
                            bookMap.put("facilityid", facilityId);
                            bookMap.put("bookingstatus", bookingStatus);
                            bookMap.put("bookingremark", remark);
                            bookMap.put("bookingdate", bookingDate);
                            bookMap.put("facilityname", facilityName);
                            bookMap.put("facilitytype", facilityType);
                            bookMap.put("latesttime", latestTime);
                            bookMap.put("slot", slot);

                            Bitmap bmp = null;
                            // The icon is downloaded synchronously, which is possible because this
                            // runs off the UI thread. It is skipped when the URL is empty or the
                            // text "null", leaving bitmapicon null so the adapter falls back to a
                            // type-based drawable.
                            if (!facilityIcon.equals("null") && !facilityIcon.equals("")) {
                                bmp = imageLoader.loadImageSync(facilityIcon);
                            }
                            bookMap.put("urlicon", facilityIcon);
                            bookMap.put("bitmapicon", bmp);

                            Log.d("MyBookingFragment", "bmp: " + bmp);

                            bookingItems.add(bookMap);

                        }
                    }
                } catch (JSONException e) {
                    // A malformed row stops parsing of that row and every row after it in the
                    // page. Rows already appended stay in bookingItems.
                    e.printStackTrace();
                    Log.d("MyBookingFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("MyBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // A successful response shows the list even if no new rows were parsed.
            if (success) {

                bookingListLayout.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);

                // Offset 0 means a first page, either on open, after a search or after a delete,
                // so a new adapter is bound to bookingItems. Later pages were appended to the same
                // list, so notifyDataSetChanged is enough for them.
                if(lastId == 0) {

                    Log.d("Morgan", String.valueOf(bookings.length()));

                    try {
                        // Empty from/to arrays because BookingAdapter.getView binds every field
                        // itself instead of using SimpleAdapter's mapping.
                        String[] from = {};
                        int[] to = {};

                        adapter = new BookingAdapter(getActivity(), bookingItems, R.layout.list_single_booking, from, to);
                        bookingList.setAdapter(adapter);
                        bookingList.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        // The click handler copies the tapped row's map into arguments for
                        // BookingDetailsFragment. Both ids are parsed back from their stored
                        // strings, slot is passed as JSON text, and FRAGMENT_FROM marks this
                        // screen as the caller.
                        bookingList.setOnItemClickListener((parent, view, position, id) -> {

                            HashMap<String, Object> bookingData = (HashMap<String, Object>) adapter.getItem(position);
                            int bookingId = Integer.parseInt(Objects.requireNonNull(bookingData.get("bookingid")).toString());
                            int facilityId = Integer.parseInt(Objects.requireNonNull(bookingData.get("facilityid")).toString());
                            String bookingStatus = (String) bookingData.get("bookingstatus");
                            String remark = (String) bookingData.get("bookingremark");
                            String bookingDate = (String) bookingData.get("bookingdate");
                            String facilityName = (String) bookingData.get("facilityname");
                            String facilityType = (String) bookingData.get("facilitytype");
                            String facilityIcon = (String) bookingData.get("urlicon");
                            String latestTime = (String) bookingData.get("latesttime");
                            JSONArray slot = (JSONArray) bookingData.get("slot");

                            Bundle bundle = new Bundle();

                            bundle.putInt("bookingid", bookingId);
                            bundle.putInt("facilityid", facilityId);
                            bundle.putString("bookingstatus", bookingStatus);
                            bundle.putString("bookingremark", remark);
                            bundle.putString("bookingdate", bookingDate);
                            bundle.putString("facilityname", facilityName);
                            bundle.putString("facilitytype", facilityType);
                            bundle.putString("urlicon", facilityIcon);
                            bundle.putString("latesttime", latestTime);
                            bundle.putString("slot", slot.toString());
                            bundle.putString("FRAGMENT_FROM", "MyBookingFragment");

                            Fragment fragment = new BookingDetailsFragment();
                            fragment.setArguments(bundle);

                            // This fragment is removed and the details fragment is added to
                            // frame_container. Because the transaction is added to the back stack,
                            // going back restores this fragment.
                            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                            transaction.remove(MyBookingFragment.this);
                            transaction.add(R.id.frame_container, fragment);
                            transaction.addToBackStack("MyBookingFragment");
                            transaction.commit();


                        });
                    } catch (Exception e) {
                        Log.e("MyBookingFragment", "Error :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Clearing the guard here lets the scroll listener request the next page.
                loadingMore = false;

            } else {

                // A failed first page replaces the list with the empty state. With a keyword the
                // "no result" text appears and booking is hidden; without one, bookingRequired
                // decides the message and whether the book-now and add buttons show.
                if(lastId == 0) {
                    bookingListLayout.setVisibility(View.GONE);
                    noBookingLayout.setVisibility(View.VISIBLE);

                    if(!keyword.equals("")) {
                        noBookingText.setText(getResources().getString(R.string.txt_no_result_found));
                        bookNowButton.setVisibility(View.INVISIBLE);
                    } else {

                        if (bookingRequired) {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking));
                            bookNowButton.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.VISIBLE);
                        } else {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking2));
                            bookNowButton.setVisibility(View.INVISIBLE);
                            addButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A failed later page leaves the rows already shown in place.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * List adapter over bookingItems that binds each booking row by hand: facility icon, name,
     * date, latest time, a coloured status label, and a swipe-revealed trash button whose
     * availability depends on the status.
     */
    public class BookingAdapter extends SimpleAdapter implements Filterable {

        private final String logTag = BookingAdapter.class.getSimpleName();

        private Context context;
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        /**
         * Progress bars indexed by list position, added while rows are first created. The list
         * never grows beyond the number of items.
         */
        private ArrayList<ProgressBar> progressBars;


        public BookingAdapter(Context context, List<? extends Map<String, ?>> item, int resource, String[] from, int[] to) {
            super(context, item, resource, from, to);
            ImageLoader.getInstance();
            progressBars = new ArrayList<>();

            new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    ImageView imageView = (ImageView) view;
                    final int currentposition = (int) imageView.getTag();
                    ProgressBar progressbar = progressBars.get(currentposition);
                    imageView.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                    ImageView imageView = (ImageView) view;
                    final int currentposition = (int) imageView.getTag();
                    ProgressBar progressbar = progressBars.get(currentposition);
                    imageView.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    ImageView imageView = (ImageView) view;
                    final int currentposition = (int) imageView.getTag();
                    ProgressBar progressbar = progressBars.get(currentposition);
                    imageView.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView imageView = (ImageView) view;
                    final int currentposition = (int) imageView.getTag();
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> items = (HashMap<String, Object>) getItem(currentposition);
                    imageView.setImageBitmap(loadedImage);
                    ProgressBar progressbar = progressBars.get(currentposition);
                    imageView.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                }
            };

            this.context = context;
            // The list passed in must be an ArrayList of HashMaps; the caller passes bookingItems
            // itself, so rows appended later appear after notifyDataSetChanged.
            items = (ArrayList<HashMap<String, Object>>) item;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("MyBookingFragment", "booklist: "+items);

        }

        /**
         * Reuses convertView through the ViewHolder kept in its tag, then rebinds every field for
         * the row at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            try{

                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_booking, null);

                    holder = new ViewHolder();
                    holder.photo = vi.findViewById(R.id.img_photo);
                    holder.facilityNameText = vi.findViewById(R.id.tv_facility_name);
                    holder.bookingDateText = vi.findViewById(R.id.tv_booking_date);
                    holder.bookingTimeText = vi.findViewById(R.id.tv_booking_time);
                    holder.statusText = vi.findViewById(R.id.tv_status);
                    holder.photoProgress = vi.findViewById(R.id.pb_photo);

                    holder.trashButton = vi.findViewById(R.id.img_trash);

                    holder.swipeLayout = vi.findViewById(R.id.sl_reveal);

                    vi.setTag(holder);


                    // On a newly inflated row, the photo is tagged with its position and its
                    // progress bar is stored at that index, but only while there are fewer bars
                    // than items.
                    if (progressBars.size() < items.size()) {

                        // to set progressBar and ImageViewReference
                        holder.photo.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                } else {

                    holder = (ViewHolder) vi.getTag();
                    if (progressBars.size() < items.size()) {
                        // On a recycled row, a bar is recorded only when the position equals the
                        // current bar count, so bars are added in position order 0, 1, 2 and so
                        // on.
                        if (progressBars.size() == position)
                            progressBars.add(position, holder.photoProgress);
                    }

                }

                    // The trash area in bottom_wrapper lies beneath the row and is revealed by
                    // dragging from the right edge. The attached swipe listener only logs each
                    // callback.
                    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper));
                    holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {
                            Log.d("MyBookingFragment", "onStartOpen");
                        }

                        @Override
                        public void onOpen(SwipeLayout layout) {
                            Log.d("MyBookingFragment", "onOpen");
                        }

                        @Override
                        public void onStartClose(SwipeLayout layout) {
                            Log.d("MyBookingFragment", "onStartClose");

                        }

                        @Override
                        public void onClose(SwipeLayout layout) {
                            Log.d("MyBookingFragment", "onClose");
                        }

                        @Override
                        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                            Log.d("MyBookingFragment", "onUpdate");
                        }

                        @Override
                        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                            Log.d("MyBookingFragment", "onHandRelease");
                        }
                    });

                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> items = (HashMap<String, Object>) getItem(position);
                    Bitmap bmp = (Bitmap) items.get("bitmapicon");
                    String iconType = (String) items.get("facilitytype");
                    String facilityName = (String) items.get("facilityname");
                    String status = (String) items.get("bookingstatus");
                    String date = (String) items.get("bookingdate");
                    String time = (String) items.get("latesttime");
                    // The id is parsed back from its stored string and captured as final so the
                    // trash click handler can pass it on.
                    final int bookingId = Integer.parseInt(items.get("bookingid").toString());

                    String statusText = "";

                    // A downloaded bitmap takes priority. Without one, the facility type picks a
                    // built-in drawable, and a type outside the listed cases sets no image.
                    if (bmp != null) {
                        try {
                            holder.photo.setImageBitmap(bmp);
                        } catch (Exception e) {
                            Log.e(logTag, "image loader Error :" + e.getMessage());
                        }

                    } else {

                        if (!iconType.equals("null") && !iconType.equals("")) {
                            switch (iconType) {
                                case "BADMINTON":
                                    holder.photo.setImageResource(R.drawable.icn_badminton);
                                    break;

                                case "SQUASH":
                                    holder.photo.setImageResource(R.drawable.icn_squash);
                                    break;

                                case "TENNIS":
                                    holder.photo.setImageResource(R.drawable.icn_tennis);
                                    break;

                                case "BASKETBALL":
                                    holder.photo.setImageResource(R.drawable.icn_basketball);
                                    break;

                                case "SWIMMING_POOL":
                                    holder.photo.setImageResource(R.drawable.icn_pool);
                                    break;

                                case "SAUNAS":
                                    holder.photo.setImageResource(R.drawable.icn_sauna);
                                    break;

                                case "GYM":
                                    holder.photo.setImageResource(R.drawable.icn_gymroom);
                                    break;

                                case "YOGA_ROOM":
                                    holder.photo.setImageResource(R.drawable.icn_yoga);
                                    break;

                                case "CHILD_PLAYGROUND":
                                    holder.photo.setImageResource(R.drawable.icn_playground);
                                    break;

                                case "BARBEQUE_PIT":
                                    holder.photo.setImageResource(R.drawable.icn_bbqpit);
                                    break;

                                case "LAUNDRY_SERVICE":
                                    holder.photo.setImageResource(R.drawable.icn_laundry);
                                    break;

                                case "OTHER":
                                    holder.photo.setImageResource(R.drawable.icn_facility_blue);
                                    break;

                            }

                        } else {
                            // An empty type, or the text "null", gets the generic facility icon.
                            holder.photo.setImageResource(R.drawable.icn_facility_blue);
                        }
                    }

                    final ViewHolder holderCopy = holder;

                    // One second after binding, this row's photo is made visible and its progress
                    // bar hidden. The Handler is created on the UI thread, where getView runs.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            holderCopy.photo.setVisibility(View.VISIBLE);
                            holderCopy.photoProgress.setVisibility(View.GONE);

                        }
                    }, 1000);

                    holder.facilityNameText.setText(facilityName);
                    holder.bookingDateText.setText(date);
                    holder.bookingTimeText.setText(time);

                    // map the status code to the display style index
                    int statusType = -1;
                    // Each status code maps to a style index. For example "AT" gives 2 and "C"
                    // gives 6. An unknown code keeps -1, matches no case below, and leaves the
                    // label colour and swipe state as they were, with an empty label.
                    switch (status) {
                        case "P":
                            statusType = 0;
                            break;
                        case "A":
                            statusType = 1;
                            break;
                        case "AT":
                            statusType = 2;
                            break;
                        case "R":
                            statusType = 3;
                            break;
                        case "T":
                            statusType = 4;
                            break;
                        case "NA":
                            statusType = 5;
                            break;
                        case "C":
                            statusType = 6;
                            break;
                    }

                    // Codes P, A and AT get no swipe, so those rows cannot be deleted. R, T, NA
                    // and C allow swiping to the trash button. Each group also gets its own label
                    // colour and text.
                    switch (statusType){
                        case 0:
                            holder.statusText.setTextColor(Color.parseColor("#ff9a02"));
                            statusText = context.getString(R.string.txt_pending);
                            holder.swipeLayout.setSwipeEnabled(false);
                            break;
                        case 1:
                            holder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                            statusText = context.getString(R.string.txt_approved);
                            holder.swipeLayout.setSwipeEnabled(false);
                            break;
                        case 2:
                            holder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                            statusText = context.getString(R.string.txt_auto_approved);
                            holder.swipeLayout.setSwipeEnabled(false);
                            break;
                        case 3:
                            holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                            statusText = context.getString(R.string.txt_status_reject);
                            holder.swipeLayout.setSwipeEnabled(true);
                            break;
                        case 4:
                            holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                            statusText = context.getString(R.string.txt_expired);
                            holder.swipeLayout.setSwipeEnabled(true);
                            break;
                        case 5:
                            holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                            statusText = context.getString(R.string.txt_unavailable);
                            holder.swipeLayout.setSwipeEnabled(true);
                            break;
                        case 6:
                            holder.statusText.setTextColor(Color.parseColor("#ff0202"));
                            statusText = context.getString(R.string.txt_cancelled);
                            holder.swipeLayout.setSwipeEnabled(true);
                            break;
                    }

                    // The label is prefixed with a single space.
                    holder.statusText.setText(" " + statusText);

                
                    // Tapping the trash button asks for confirmation before anything is sent to
                    // the server.
                    holder.trashButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            showConfirmDialog("delete",bookingId);
                        }
                    });


            }catch (Exception e) {
                // Any exception while binding is logged and the view is returned as far as it was
                // bound.
                Log.e("CustomBookingAdapter", "Error :" + e.getMessage());
            }

            return vi;
        }

        /**
         * Holds a row's view references so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView photo;
            TextView facilityNameText,bookingDateText,bookingTimeText,statusText;
            ProgressBar photoProgress;
            ImageView trashButton;
            SwipeLayout swipeLayout;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_booking, container, false);
        // The soft keyboard stays hidden when this screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        titleText = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        addButton = view.findViewById(R.id.toolbar_icon);

        searchInput = view.findViewById(R.id.edt_input_search);
        bookingList = view.findViewById(R.id.lv_my_booking);
        bookingLayout = view.findViewById(R.id.ll_booking);
        bookingListLayout = view.findViewById(R.id.ll_my_booking);
        bookNowButton = view.findViewById(R.id.btn_book_now);
        noBookingLayout = view.findViewById(R.id.rl_no_booking);
        noBookingText = view.findViewById(R.id.tv_no_booking);

        titleText.setText(getResources().getString(R.string.txt_facility_booking));

        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));
        addButton.setVisibility(View.VISIBLE);

        searchInput.setHint(getResources().getString(R.string.txt_facility_name));

        // Clears any text left in the search box, so the first load runs without a keyword.
        if (!searchInput.getText().toString().equals("")) {
            searchInput.setText("");
        }

        // When the search box loses focus, the keyboard closes.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Touching the booking layout hides the keyboard if the layout has focus. Returning false
        // lets the touch keep its normal handling.
        bookingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }

                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key-down starts a new search: the list is cleared and reloaded from offset
                // 0 with the current text, the keyboard closes, and the key is consumed. Other
                // keys pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    bookingItems.clear();

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            bookingOffset = 0;
                            loadBookings(bookingOffset, 20);
                            hideKeyboard(v);
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply pops the previous back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button clears the whole back stack, then replaces this screen with
                // FacilitiesFragment, passing this screen and the original caller as FRAGMENT_FROM
                // and FRAGMENT_FROM_ROOT.
                Fragment mFragment = new FacilitiesFragment();
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                popBackStackTo(0);
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyBookingFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                mFragment.setArguments(bundle);
                FragmentTransaction mFragmentTransaction = mFragmentManager
                        .beginTransaction();
                mFragmentTransaction.remove(MyBookingFragment.this);
                mFragmentTransaction.replace(R.id.frame_container, mFragment);
                mFragmentTransaction.addToBackStack("MyBookingFragment");
                mFragmentTransaction.commit();
            }
        });

        bookNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as the add button, used by the book-now button in the empty
                // state.
                Fragment mFragment = new FacilitiesFragment();
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                popBackStackTo(0);
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyBookingFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                mFragment.setArguments(bundle);
                FragmentTransaction mFragmentTransaction = mFragmentManager
                        .beginTransaction();
                mFragmentTransaction.remove(MyBookingFragment.this);
                mFragmentTransaction.replace(R.id.frame_container, mFragment);
                mFragmentTransaction.addToBackStack("MyBookingFragment");
                mFragmentTransaction.commit();
            }
        });

        bookingList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change closes the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Paging runs only when every listed row has arrived and the list overflows the
                // screen. The next page is requested when the last row is visible, the total is a
                // non-zero multiple of 20 and no load is pending. Example: total 20, visible 8,
                // first 12 gives 12+8=20, so offset 20 is loaded. If that page brings 13 rows the
                // total becomes 33, and 33 % 20 ≠ 0 stops further paging.
                if ((loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount)) {

                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && (totalItemCount % 20 == 0) && !loadingMore) {
                        loadingMore = true;

                        bookingOffset += 20;
                        loadBookings(bookingOffset, 20);
                    }
                }
            }
        });

        // The first load uses the current offset, which is 0 for a new fragment.
        loadBookings(bookingOffset,20);

        return view;
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a non-cancelable two-button dialog whose message depends on action ("cancel" or
     * "delete"). Only "delete" sends a request when Yes is pressed; No just closes the dialog.
     */
    private void showConfirmDialog(final String action, final int bookingId) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = promptsView.findViewById(R.id.layout_root);
        Button negativeButton = promptsView.findViewById(R.id.btn_negative);
        Button positiveButton = promptsView.findViewById(R.id.btn_positive);
        TextView messageText = promptsView.findViewById(R.id.tv_msg);
        ImageView iconImg = promptsView.findViewById(R.id.img_icon);

        try {

            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            iconImg.setImageResource(R.drawable.icon_alert);

            if(action.equalsIgnoreCase("cancel")) {
                messageText.setText(getResources().getString(R.string.txt_cancel_booking));
            }else if(action.equalsIgnoreCase("delete"))
                messageText.setText(getResources().getString(R.string.txt_delete_booking));

        } catch (Exception e) {
            Log.e("MyBookingFragment",""+e.getMessage());
        }

        // Kept in a field so both button handlers can dismiss it. The transparent window lets the
        // custom layout supply the visible background.
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (action.equalsIgnoreCase("cancel")) {
                } else if (action.equalsIgnoreCase("delete")) {
                    deleteBooking(bookingId);
                }

                // The dialog closes right after the delete request is started, without waiting for
                // the result.
                dialog.dismiss();

            }
        });


        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
