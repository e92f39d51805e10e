/*
 * Shows one facility booking fetched from a web service and lets the user cancel or delete it.
 * onCreate reads the session token and the booking id from the fragment arguments. onCreateView
 * binds the views, wires the click handlers and starts FetchBookingTask, whose onPostExecute fills
 * in the name, date, image and slot lines, plus a status that decides whether the cancel or the
 * delete button shows. Both buttons go through showConfirmDialog, which on Yes starts
 * UpdateBookingStatusTask with status "C" or DeleteBookingTask. The three AsyncTask classes write
 * into the same request, response and success fields of the fragment, and a successful update or
 * delete clears the back stack and shows MyBookingFragment in R.id.frame_container.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingDetailsFragment extends Fragment {
    /**
     * Used as the log tag and also as the FRAGMENT_FROM value and back stack name given to the
     * MyBookingFragment that opens after a successful update or delete.
     */
    private String logTag = "MyBookingDetailsFragment";
    /**
     * Shared by all three tasks; each doInBackground puts its own keys into this same object
     * before sending it, so fetch, update and delete all build on one instance.
     */
    MultipartParams request = new MultipartParams();
    /**
     * Written in a task's doInBackground and read in the same task's onPostExecute, so these hold
     * the result of whichever request ran last.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Filled in onCreate from the session's "token" entry and passed to every task, which sends it
     * as sToken.
     */
    private String token = "";
    private SessionManager session;
    /**
     * Set from the FRAGMENT_FROM argument in onCreate; the back button compares it to choose
     * between popping the back stack and the activity's own back handling.
     */
    private String fragmentFrom = "";

    private AlertDialog confirmDialog;

    private TextView facilityNameText;
    private TextView bookingDateText;
    private TextView slotText;
    private TextView statusText;
    private TextView rejectReasonText;
    private TextView headerText;
    private Button cancelButton;
    private Button deleteButton;
    private ImageButton backButton;

    private ImageView facilityImage;

    /**
     * The "data" array of the last successful fetch; only its last element's values survive in the
     * fields below.
     */
    private JSONArray bookings;

    /**
     * The three sAction values sent to the service; facilityBookingAction is also what
     * FetchBookingTask compares against before it parses booking data.
     */
    private String facilityBookingAction = "getFacilityBooking";
    private String deleteAction = "deleteBooking";
    private String updateStatusAction = "updtBookingStatus";

    /**
     * Read with getInt from the "bookingid" argument, so a missing key yields 0; sent as
     * iBookingId by every task.
     */
    private int bookingId;
    private String facilityId;
    /**
     * These hold the parsed booking and are filled in FetchBookingTask.doInBackground, then read
     * on the UI thread in its onPostExecute and by the slot date calculation.
     */
    private String bookingStatus;
    private String bookingRemark;
    private String bookingDate;
    private String facilityName, facilityType, facilityIcon;
    private String residentName, unit, slotJson, latestTime;

    private ProgressBar progressBar;

    // Pops the whole back stack, including its first entry
    private void popBackStack() {
        // Taking the id of entry 0 and popping it with POP_BACK_STACK_INCLUSIVE removes that entry
        // and every one above it; for a stack of three entries all three go. With zero entries
        // nothing is popped.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // The update and delete tasks call this just before adding MyBookingFragment, so that
        // fragment becomes the only entry on the back stack.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Must run before bindClickListeners and before FetchBookingTask.onPostExecute, because both
     * use these fields; the header text is fixed here and never changes afterwards.
     */
    private void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        headerText = view.findViewById(R.id.tv_host_name);

        facilityImage = view.findViewById(R.id.img_photo);
        progressBar = view.findViewById(R.id.pBar);
        facilityNameText = view.findViewById(R.id.tv_facility_name);
        bookingDateText = view.findViewById(R.id.tv_booking_date);
        slotText = view.findViewById(R.id.tv_slot);
        statusText = view.findViewById(R.id.tv_status);
        rejectReasonText = view.findViewById(R.id.tv_reject_reason);
        cancelButton = view.findViewById(R.id.btn_cancel);
        deleteButton = view.findViewById(R.id.btn_delete);

        ScrollView scrollView = view.findViewById(R.id.sv_mybooking_details);

        headerText.setText(getResources().getString(R.string.txt_my_booking));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_booking_details, container, false);
        // Order matters: views are bound first, then listeners that reference them, then the fetch
        // whose result fills them. The fetch runs again each time the view is recreated.
        bindViews(view);
        bindClickListeners();
        fetchBookingDetails();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiHelper api = new ApiHelper();
        // The session is built from the application context and checked for login before its
        // stored user details are read.
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String sUserType = user.get("usertype");
        String sUserID = user.get("userid");
        String sCondoID = user.get("condoid");
        String sCompanyID = user.get("companyid");

        // The arguments must be set by the caller: an int "bookingid" and a string "FRAGMENT_FROM"
        // are read straight from this bundle.
        Bundle bundle = this.getArguments();
        bookingId = bundle.getInt("bookingid");
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        Log.d(logTag, "bundle: " + bundle);
    }

    public void bindClickListeners() {
        // MyCalendarDetails (exact case) and MyBookingFragment (any case) pop one back stack
        // entry, as does any value that matches nothing; only NotificationDialogActivity hands
        // back navigation to the activity's onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFrom.equals("MyCalendarDetails")
                        || fragmentFrom.equalsIgnoreCase("MyBookingFragment")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        facilityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview shows the same bitmap currently in the image view, either the
                // built-in facility icon or the downloaded photo, enlarged in a dialog.
                Bitmap bitmap = ((BitmapDrawable) facilityImage.getDrawable()).getBitmap();
                // A translucent, title-less dialog that closes on the back key, on a touch outside
                // it, or on its close button.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);

                Button button = dialog.findViewById(R.id.btnIvClose);
                ImageView imageView = dialog.findViewById(R.id.iv_preview_image);
                imageView.setImageBitmap(bitmap);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Cancel and delete both go through the same confirmation dialog, which receives the
        // action word and decides what request to send.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog("cancel");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog("delete");
            }
        });
    }

    /**
     * Three outcomes: no network shows the no-internet message, a network without a reachable host
     * shows the lost-connection message, and only otherwise is the fetch started. Any open
     * progress dialog is dismissed before a message is shown.
     */
    public void fetchBookingDetails() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            } else {
                // CommonUtilities.isLoggedInFlag is cleared right after starting the task, in the
                // same way updateBookingStatus and deleteBooking do it.
                new BookingDetailsFragment.FetchBookingTask(facilityBookingAction, token, bookingId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }


    /**
     * Sends the booking request on a background thread, stores the parsed booking in the
     * fragment's fields, then fills the views on the UI thread in onPostExecute.
     */
    private class FetchBookingTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int id;

        FetchBookingTask(String action, String token, int id) {
            this.action = action;
            this.token = token;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // These keys go into the shared request; a fetch puts only action, token and booking
            // id.
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putInt("iBookingId", id);

            response = apiClient.send(request);
            // success is true only when the "success" value's text equals "true" ignoring case:
            // "TRUE" gives true, while "1" or "yes" give false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Booking data is parsed only when the task was created with the fetch action.
                    if (action == facilityBookingAction) {
                        bookings = new JSONArray(response.get("data").toString());
                        // Looping through all items within the bookings
                        for (int i = 0; i < bookings.length(); i++) {
                            JSONObject b = bookings.getJSONObject(i);

                            // Storing each json item in variable
                            facilityId = b.getString("facilityid");
                            bookingStatus = b.getString("bookingstatus");
                            bookingRemark = b.getString("bookingremark");
                            bookingDate = b.getString("bookingdate");
                            facilityName = b.getString("facilityname");
                            facilityType = b.getString("facilitytype");
                            facilityIcon = b.getString("facilityicon");
                            residentName = b.getString("residentname");
                            unit = b.getString("unit");
                            slotJson = b.getString("slot");
                            latestTime = b.getString("latesttime");
                        }
                    }
                } catch (JSONException e) {
                    // A missing key stops the loop here; fields assigned before it keep their
                    // values and success stays true, so onPostExecute still runs with them.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and dismissed first thing in onPostExecute,
            // whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Nothing is filled in when the service reports failure; the views keep their layout
            // defaults.
            if (success) {
                facilityNameText.setText(facilityName);
                bookingDateText.setText(bookingDate);

                // Any icon path without ".jpg", including the text "null" or a blank string, falls
                // back to a built-in drawable; for example "pool.png" takes this branch. Only a
                // path containing ".jpg" is handed to ProfilePhotoTask.
                if (facilityIcon.equals("null") || facilityIcon.trim().equals("") || facilityIcon == null
                        || !facilityIcon.contains(".jpg")) {
                    // The progress bar shows and the image hides, and the Handler below swaps them
                    // back after 1000 ms, so the fallback icon appears after a short delay.
                    progressBar.setVisibility(View.VISIBLE);
                    facilityImage.setVisibility(View.GONE);
                    if (facilityType.equals("null") || facilityType.equals("")) {
                        facilityImage.setImageResource(R.drawable.icn_facility);
                    } else {
                        // A facility type that matches none of these cases sets no drawable, so
                        // the image keeps whatever the layout gave it.
                        switch (facilityType) {
                            case "BADMINTON":
                                facilityImage.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                facilityImage.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                facilityImage.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                facilityImage.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                facilityImage.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                facilityImage.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                facilityImage.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                facilityImage.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                facilityImage.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                facilityImage.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                facilityImage.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "OTHER":
                                facilityImage.setImageResource(R.drawable.icn_facility);
                                break;
                        }
                    }

                    // The Handler is created on the UI thread in onPostExecute, so the delayed
                    // runnable also runs on the main thread and may touch the views.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            facilityImage.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else if (facilityIcon.contains(".jpg")) {
                    // The icon path is handed along with the progress bar and image view to
                    // ProfilePhotoTask, which receives an empty second argument.
                    new ProfilePhotoTask(facilityIcon, "", progressBar, facilityImage).execute();
                }

                //get json array from slot
                try {
                    // slotJson is a JSON array text whose elements each carry courtname, slotname
                    // and isNextDay.
                    JSONArray slots = new JSONArray(slotJson);
                    String tempSlotText = "";

                    for (int i = 0; i < slots.length(); i++) {
                        JSONObject s = slots.getJSONObject(i);

                        String courtName = s.getString("courtname");
                        String slotName = s.getString("slotname");

                        // A slot flagged "Y" in any case belongs to the following day: bookingDate
                        // is parsed as "dd MMM yyyy" in English, one day is added and the result
                        // is formatted the same way. Calendar.add carries over, so the last day of
                        // a month becomes day 01 of the next month.
                        if (s.getString("isNextDay").equalsIgnoreCase("Y")) {
                            SimpleDateFormat sdf = null;
                            String parsedAfterDate = "";
                            try {
                                sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                Calendar calendar = Calendar.getInstance();
                                Date date = sdf.parse(bookingDate);

                                calendar.setTime(date);
                                //Now add one day to this date
                                calendar.add(Calendar.DATE, 1);

                                sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                Date dateForOutput = calendar.getTime();
                                parsedAfterDate = sdf.format(dateForOutput);  //update day after
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Next-day slots read "slotName (date) (courtName)", other slots
                            // "slotName (courtName)".
                            tempSlotText += slotName + " (" + parsedAfterDate + ") (" + courtName + ")";
                        } else {
                            tempSlotText += slotName + " (" + courtName + ")";
                        }

                        // A newline goes between entries but not after the last; two slots give "A
                        // (Court 1)" and "B (Court 2)" on two lines.
                        if (i != slots.length() - 1) {
                            tempSlotText += "\n";
                        }
                    }
                    // If the slot JSON fails part way, this line is skipped and the slot text
                    // keeps its previous value.
                    slotText.setText(tempSlotText);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }

                //get book status
                switch (bookingStatus) {
                    case "P": //pending
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusText.setTextColor(Color.parseColor("#ff9a02")); //orange
                        statusText.setText(getResources().getString(R.string.txt_pending)); //เแสดง Pending
                        break;
                    case "A":
                        //approved เแสดง Approved
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusText.setTextColor(Color.parseColor("#6fff1b")); //green
                        statusText.setText(getResources().getString(R.string.txt_approved)); //เแสดง Approved
                        break;
                    case "AT":
                        //auto approved
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        statusText.setTextColor(Color.parseColor("#6fff1b")); //green
                        statusText.setText(getResources().getString(R.string.txt_auto_approved));
                        break;
                    case "R":
                        //reject เแสดง Reject
                        //การจะเเสดงเหตุผลให้นำ remarks มาใส่
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        // An empty remark shows the no-reason text instead of "Reason: " followed
                        // by nothing.
                        if (!bookingRemark.equals("")) {
                            rejectReasonText.setText(getResources().getString(R.string.txt_reason) + ": " + bookingRemark);
                        } else {
                            rejectReasonText.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }
                        rejectReasonText.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#ff0202")); //red
                        statusText.setText(getResources().getString(R.string.txt_status_reject)); //เแสดง Reject
                        break;
                    case "C":
                        //cancelled
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#ff0202")); //red
                        statusText.setText(getResources().getString(R.string.txt_cancelled)); //เเสดง Cancelled
                        break;
                    case "T":
                        //expired
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#ff0202")); //red
                        statusText.setText(getResources().getString(R.string.txt_expired)); //เเสดง Expired
                        break;
                    case "NA":
                        // not available
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        // Same reason handling as the rejected case: the remark when present,
                        // otherwise the no-reason text.
                        if (!bookingRemark.equals("")) {
                            rejectReasonText.setText(getResources().getString(R.string.txt_reason) + ": " + bookingRemark);
                        } else {
                            rejectReasonText.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }
                        rejectReasonText.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#ff0202")); //red
                        statusText.setText(getResources().getString(R.string.txt_unavailable)); //เเสดง Unavailable
                        break;
                }
            }
        }
    }

    /**
     * Uses the same network and host checks as fetchBookingDetails; the status passed in is sent
     * with an empty remark. The confirmation dialog is its caller here, and it passes "C".
     */
    public void updateBookingStatus(String status) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            } else {
                new BookingDetailsFragment.UpdateBookingStatusTask(updateStatusAction, token, bookingId, status, "").execute();
                CommonUtilities.isLoggedInFlag = false;
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }

    /**
     * Sends the new status for the booking and, on success, replaces this screen with the booking
     * list.
     */
    private class UpdateBookingStatusTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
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
        protected Void doInBackground(Void... voids) {
            // sStatus and sRemark go into the same request object that the fetch and delete tasks
            // also fill.
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putInt("iBookingId", bookingId);
            request.putString("sStatus", status);
            request.putString("sRemark", remark);

            response = apiClient.send(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // On failure only the progress dialog is dismissed and the details screen stays as it
            // was.
            if (success) {
                //start fragment
                Fragment fragment = new MyBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                //insert the fragment bundle
                Bundle args = new Bundle();
                //keep the previous Fragment's class name into the bundle
                args.putString("FRAGMENT_FROM", logTag);

                // The back stack is cleared before the replace transaction is committed, so the
                // new MyBookingFragment is the only entry and back does not return to these
                // details.
                popBackStack();

                fragment.setArguments(args);

                FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                fTransaction.replace(R.id.frame_container, fragment);
                // Added under logTag, and its FRAGMENT_FROM argument carries the same logTag
                // value.
                fTransaction.addToBackStack(logTag);
                fTransaction.commit();
            }
        }
    }

    /**
     * Same three-way check as the other request methods; only a reachable host starts
     * DeleteBookingTask.
     */
    public void deleteBooking() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            } else {
                new BookingDetailsFragment.DeleteBookingTask(deleteAction, token, bookingId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }

    /**
     * Sends only action, token and booking id into the shared request.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int bookingId;

        DeleteBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putInt("iBookingId", bookingId);

            response = apiClient.send(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Same navigation as a successful status update: clear the back stack, then show
            // MyBookingFragment alone.
            if (success) {
                //start fragment
                Fragment fragment = new MyBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                //insert the fragment bundle
                Bundle args = new Bundle();
                //keep the previous Fragment's class name into the bundle
                args.putString("FRAGMENT_FROM", logTag);

                popBackStack();

                fragment.setArguments(args);

                FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                fTransaction.replace(R.id.frame_container, fragment);
                fTransaction.addToBackStack(logTag);
                fTransaction.commit();
            }
        }
    }


    /**
     * Builds a two-button confirmation from the common layout; the message depends on the action
     * word, and setCancelable(false) means only the two buttons close it.
     */
    private void showConfirmDialog(final String action) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View layout = layoutInflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(false);

        LinearLayout layoutRoot = layout.findViewById(R.id.layout_root);
        Button buttonNegative = layout.findViewById(R.id.btn_negative);
        Button buttonPositive = layout.findViewById(R.id.btn_positive);
        TextView dialogMsg = layout.findViewById(R.id.tv_msg);

        // A failure while setting the texts is only logged; the dialog is still created and shown
        // with whatever text the layout holds.
        try {
            buttonPositive.setText(getResources().getString(R.string.txt_action_yes));

            if(action.equalsIgnoreCase("cancel")) {
                dialogMsg.setText(getResources().getString(R.string.txt_cancel_booking));
            } else if(action.equalsIgnoreCase("delete")) {
                dialogMsg.setText(getResources().getString(R.string.txt_delete_booking));
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        confirmDialog = builder.create();
        // A transparent window background lets the custom layout draw its own background and
        // shape.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes starts the matching request and then dismisses this dialog; the started task
                // shows its own progress dialog. An action word other than "cancel" or "delete"
                // just closes the dialog.
                if(action.equalsIgnoreCase("cancel")) {
                    updateBookingStatus("C");
                } else if(action.equalsIgnoreCase("delete")) {
                    deleteBooking();
                }

                confirmDialog.dismiss();
            }
        });
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No only closes the dialog and sends nothing.
                confirmDialog.dismiss();
            }
        });
    }
}
