/*
 * Shows the signed-in user's invoices as a paged list, with a Pending/Paid status filter, an
 * optional date-range search, pull-to-refresh and a "buzz" request sent to management. onCreate
 * reads the session token and the accounting type. onCreateView then binds the views, which starts
 * the first page load, and attaches the listeners. fetchInvoices checks the network and the
 * device, then starts InvoiceListTask with the action that matches the accounting type. That task
 * fills fragment fields (responseMap, success, invoiceList, totalCount), and its onPostExecute
 * shows either the list through InvoiceAdapter or an empty panel. All three AsyncTask subclasses
 * share one requestParams object, the progressDialog and those result fields.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import billing.invoice.model.Invoice;
import billing.invoice.model.Payment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references, request state and paging counters that its listeners and inner tasks
 * read and write. The page size of 100 is repeated in every fetch call and in the scroll test, so
 * these places must change together.
 */
public class PaymentPendingFragment extends Fragment {
    private LinearLayout paymentLayout;
    private LinearLayout noSubscriptionLayout;
    private ListView invoiceListView;
    private RelativeLayout emptyStateLayout;

    private TextView emptyStateText;
    private ImageView emptyStateIcon;
    private Button buzzButton;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout arrowUpLayout;
    private LinearLayout searchLayout;
    private Button searchButton;
    private EditText firstDateInput;
    private EditText lastDateInput;
    private EditText filterInput;

    private View blackOverlay;
    ProgressDialog progressDialog;
    private SessionManager session;

    /**
     * These result fields are written by whichever task's doInBackground ran most recently. That
     * task's onPostExecute then reads success from here rather than from a return value.
     */
    private JSONArray responseArray;
    private HashMap<String, Object> responseMap;
    private Boolean success;
    private String errorMessage;
    /**
     * The parsed list payload. InvoiceAdapter is built on its getInvoices() list, and the search,
     * refresh, filter and paging code all clear that list before starting a fresh fetch.
     */
    private Payment invoiceList;

    private String token = "";
    /**
     * Taken from the FRAGMENT_FROM argument and passed on as FRAGMENT_FROM_ROOT when an invoice's
     * details are opened. It stays "" when there are no arguments.
     */
    private String fromFragment = "";
    /**
     * A single params object shared by every task. Each task puts its own keys into it just before
     * sending.
     */
    private MultipartParams requestParams = new MultipartParams();

    InvoiceAdapter adapter = null;
    private String filterType;
    /**
     * The last search range, turned into yyyy-MM-dd by the search button. The filter dialog and
     * the scroll pager reuse it.
     */
    private String searchFrom;
    private String searchTo;
    /**
     * Makes paging repeat the filter and range, and makes empty results show the "no invoice
     * found" text. It is set by the search button and by opening the filter dialog, and nothing in
     * this class sets it back to false.
     */
    private boolean searchActive = false;

    private String invoiceUrl;
    private AccountSettingManager appPrefs;

    /**
     * Server action names. The SQL variants are used when accountingType is SQL_ACC, and these are
     * used otherwise.
     */
    String invoiceListAction = "getMyInvoices2";
    String invoiceAction = "getMyInvoice";
    String buzzAction = "sendPaymentBuzzToManagement";
    private String buzzedTime;
    private String sqlInvoiceListAction = "getMyInvoicesSQL";
    private String sqlInvoiceAction = "getMyInvoiceSQL";

    /**
     * offset is the first row of the next page, moving in steps of 100.
     */
    int offset = 0;
    /**
     * The sum of rows received on the non-SQL list path. The scroll pager and the empty-state
     * logic both compare against it.
     */
    int totalCount = 0;
    /**
     * Set once a scroll-triggered page request starts, so further onScroll callbacks at the bottom
     * do not start more.
     */
    Boolean loadingMore = false;

    /**
     * A default that onCreate overwrites with the stored accounting preference.
     */
    private String accountingType = "IFCA";
    private AccountSettingManager prefs;

    /**
     * Keeps the terminate-use notice to one showing per fragment instance.
     */
    private boolean unableToastShown = false;

    /**
     * Loads the session token and the accounting type before any view exists, because the first
     * fetch, started from onCreateView through bindViews, needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        appPrefs = new AccountSettingManager(getActivity().getApplicationContext());
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String companyId = user.get("companyid");
        String userType = user.get("usertype");
        String userId = user.get("userid");

        // Get bundle
        Bundle args = getArguments();
        // Without arguments, fromFragment keeps its "" default.
        if(args != null){
            fromFragment = args.getString("FRAGMENT_FROM");
            Log.d("PaymentPendingFragment", "bundle: "+args+fromFragment);
        }

        prefs = new AccountSettingManager(getActivity().getApplicationContext());
        // This replaces the field default, so later checks against IFCA and SQL_ACC use the stored
        // preference.
        accountingType = prefs.getAccountingValue("accountingSoftwareType");
    }

    /**
     * Shows a non-cancelable confirm dialog built from a shared layout. The positive button calls
     * sendBuzz and then closes the dialog; the negative button only closes it.
     */
    private void showBuzzConfirmDialog(){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common_confirm, null);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        ImageView icon = promptsView.findViewById(R.id.img_icon);
        TextView description = promptsView.findViewById(R.id.tv_confirm_desc);
        Button positiveButton = promptsView.findViewById(R.id.btn_positive);
        Button negativeButton = promptsView.findViewById(R.id.btn_negative);
        LinearLayout ll_root = promptsView.findViewById(R.id.ll_root);

        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_alert));
        description.setText(getString(R.string.txt_buzz_confirm_description));
        // Assigned to the dialog field that showStatusFilterDialog also uses. The listeners below
        // read that field at the moment they are clicked.
        dialog = alertDialogBuilder.create();
        // A transparent window background so only the custom layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface){
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started before the dialog closes. BuzzTask shows its own progress
                // dialog from then on.
                sendBuzz();
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs the same two guards as fetchInvoices. No network shows the no-internet message, a
     * failed device check shows lost-connection, and BuzzTask starts only when both pass.
     */
    private void sendBuzz() {
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCheckPassed()){

                new BuzzTask(buzzAction, token).execute();
                // Clears the shared logged-in flag after starting a request, the same way
                // fetchInvoices and fetchInvoice do.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String netErrorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String netErrorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
        }
    }

    /**
     * When no rows have been counted, it hides the list and refresh views and shows the empty
     * panel. The panel text depends on whether a search or filter is active. When rows exist, it
     * only resets the panel's icon and text to the defaults and leaves visibility alone.
     */
    public void updateEmptyState() {
        if (totalCount == 0){
            invoiceListView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            noSubscriptionLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            if (searchActive){
                emptyStateIcon.setImageResource(R.drawable.ic_questiongrey);
                emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
            } else {
                emptyStateIcon.setImageResource(R.drawable.icn_question_grey);
                emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_yet));
            }
        } else {
            emptyStateIcon.setImageResource(R.drawable.icn_question_grey);
            emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_yet));
        }
    }

    // Setup listeners
    public void setupListeners() {
        // Wires every control, so it must run after bindViews has assigned the fields. Returning
        // false leaves the touch unconsumed, so child views still get it. The keyboard is hidden
        // only when the layout itself holds focus.
        paymentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // The filter field works as a button that opens the status picker rather than taking typed
        // text.
        filterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusFilterDialog();
            }
        });

        firstDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Opening the search panel also shows the dark overlay behind it. The up arrow below
        // reverses both changes.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);
            }
        });

        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DATE_DIALOG_ID picks the start-date branch of createDatePickerDialog. The
                // end-date field below uses DATE_DIALOG_ID2.
                createDatePickerDialog(DATE_DIALOG_ID).show();
            }
        });

        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(DATE_DIALOG_ID2).show();
            }
        });

        // Checks the range, turns both picker texts into yyyy-MM-dd and reloads from the first
        // page with the current filterType.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                searchActive = true;
                firstDateInput.setError(null);
                lastDateInput.setError(null);
                searchFrom = firstDateInput.getText().toString();
                searchTo = lastDateInput.getText().toString();
                boolean cancel = false;
                View focusView = null;

                // Only a start date without an end date is rejected. An end date alone, or two
                // empty fields, goes through, and an empty bound is sent as "".
                if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                    lastDateInput.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                    focusView = lastDateInput;
                    cancel = true;
                }
                // Focus moves to the field that carries the error, so the message is shown next to
                // it.
                if (cancel) {
                    focusView.requestFocus();

                } else {
                    // Only IFCA collapses the search panel here. For other types the panel stays
                    // open while the overlay hides.
                    if (accountingType.equals("IFCA")){
                        searchLayout.setVisibility(View.GONE);
                        arrowDownLayout.setVisibility(View.VISIBLE);
                    }
                    blackOverlay.setVisibility(View.GONE);
                    // Empty fields skip formatDate, which would fail to parse "" and return null.
                    if (!searchFrom.equals("")){
                        searchFrom = formatDate(searchFrom);
                    }
                    if (!searchTo.equals("")){
                        searchTo = formatDate(searchTo);
                    }

                    // The list is cleared and offset reset so the results replace the shown rows
                    // instead of being appended to them.
                    invoiceList.getInvoices().clear();
                    offset = 0;
                    fetchInvoices(offset, 100, filterType, searchFrom, searchTo);
                    firstDateInput.setText("");
                    lastDateInput.setText("");
                    // The end field stays locked until a new start date is picked, because
                    // firstDateListener is what enables it again.
                    lastDateInput.setEnabled(false);
                }
            }
        });

        // A pull reloads the first page with no filter or range, whatever search was active
        // before.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        refreshLayout.setRefreshing(true);
                        invoiceList.getInvoices().clear();
                        offset = 0;
                        fetchInvoices(offset, 100, "", "","");
                        CommonUtilities.isLoggedInFlag = false;
                        // The spinner is turned off as soon as the task starts, not when it
                        // finishes. The task's progress dialog shows the loading instead.
                        refreshLayout.setRefreshing(false);
                    } else {
                        // On either failed guard, the spinner is still stopped so the layout does
                        // not stay in the refreshing state.
                        CommonUtilities.dismissProgressDialog();
                        String netErrorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String netErrorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuzzConfirmDialog();
            }
        });

        // Hides the keyboard on any scroll-state change, and asks for the next page once the last
        // row is visible.
        invoiceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: after one full page, totalCount is 100 and the list has 100 rows, with
                // 8 visible. When the first visible row is 92, 92+8 equals 100 and 100 % 100 is 0,
                // so offset becomes 100 and 100 more rows are requested. A short page such as 37
                // rows fails the % 100 test, so it counts as the last page.
                if (totalCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % 100 == 0) {
                        // Stops the repeated onScroll callbacks at the bottom of the list from
                        // each starting another request.
                        if (!loadingMore) {
                            loadingMore = true;
                            offset += 100;
                            // In search mode the next page keeps the same filter and date range,
                            // so pages stay consistent.
                            if (searchActive){
                                fetchInvoices(offset, 100, filterType, searchFrom, searchTo);
                            } else {
                                fetchInvoices(offset, 100, "", "", "");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by the buzz confirm dialog and the filter dialog. It holds whichever of them was
     * created most recently.
     */
    private AlertDialog dialog;

    /**
     * Turns the generic status-filter layout into a two-choice picker. The first button becomes
     * Pending, the reject button becomes Paid, and the approve and pending buttons are hidden with
     * their dividers.
     */
    public void showStatusFilterDialog(){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_filter_status, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = promptsView.findViewById(R.id.layout_root);
        Button btnChkAll = promptsView.findViewById(R.id.btn_chk_all);
        Button btnChkApprove = promptsView.findViewById(R.id.btn_chk_approve);
        View line2 = promptsView.findViewById(R.id.line2);
        Button btnChkPending = promptsView.findViewById(R.id.btn_chk_pending);
        View line3 = promptsView.findViewById(R.id.line3);
        Button btnChkReject = promptsView.findViewById(R.id.btn_chk_rejected);

        // If one of these views is missing from the layout, the resulting exception is caught and
        // logged and the dialog still opens.
        try{
            // change button text
            btnChkAll.setText(getResources().getString(R.string.txt_pending));
            btnChkApprove.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            btnChkPending.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            btnChkReject.setText(getResources().getString(R.string.txt_paid));
        } catch (Exception e){
            Log.e("PaymentPendingFragment", ""+e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Opening the dialog already switches to search mode. So even if it is closed by tapping
        // outside, later paging and empty results use the search behaviour.
        searchActive = true;

        // pending button
        btnChkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh PENDING query that keeps the current date range. totalCount is
                // zeroed so the non-SQL path counts again from this page.
                offset = 0;
                invoiceList.getInvoices().clear();
                filterInput.setText(getResources().getString(R.string.txt_pending));
                totalCount = 0;
                fetchInvoices(offset, 100, "PENDING", searchFrom, searchTo);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // This runs before the task returns. With totalCount just set to 0, it shows the
                // empty panel until onPostExecute draws the new result.
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        // paid button
        btnChkReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the Pending button, but with the PAID status and the Paid
                // label.
                offset = 0;
                invoiceList.getInvoices().clear();
                filterInput.setText(getResources().getString(R.string.txt_paid));
                offset = 0;
                totalCount = 0;
                fetchInvoices(offset, 100, "PAID", searchFrom, searchTo);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        // Lets a tap outside close the dialog without choosing a status.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * These hold the last date picked in either picker. The month is zero-based, as DatePicker
     * reports it. All three are 0 until a date is picked.
     */
    private int selectedYear; // initial year selection
    private int selectedMonth; // initial month selection
    private int selectedDay; // initial day selection
    private String selectedMonthName;
    /**
     * Identifiers passed to createDatePickerDialog to choose between the start picker and the end
     * picker.
     */
    private static final int DATE_DIALOG_ID = 1;
    private static final int DATE_DIALOG_ID2 = 2;

    /**
     * Adds one leading zero below 10: 7 gives "07" and 12 gives "12". It is used for day and year,
     * and a four-digit year passes through unchanged.
     */
    private static String padTwoDigits(int value) {
        // we will handle values for month and day < 10
        if( value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }
    }

    /**
     * The start picker opens on today. The end picker opens on the last chosen date and uses it as
     * its minimum; after a start pick, that date is the start date, so the range cannot run
     * backwards. Any other id returns null.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                try{
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DATE);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), firstDateListener,
                            year, month, day);
                    dialog.getDatePicker();
                    Calendar.getInstance();
                    return dialog;
                } catch (Exception e){
                    // If building from the calendar throws, the picker opens on the stored
                    // selection instead.
                    return new DatePickerDialog(getActivity(), firstDateListener,
                            selectedYear, selectedMonth, selectedDay);
                }
            case DATE_DIALOG_ID2:
                try{
                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.YEAR, selectedYear);
                    cal2.add(Calendar.MONTH, selectedMonth);
                    cal2.add(Calendar.DATE, selectedDay);
                    // set replaces the year, month and day with the chosen ones and keeps the
                    // current time of day. This is the instant passed to setMinDate below.
                    cal2.set(selectedYear, selectedMonth, selectedDay);
                    DatePickerDialog dialog2 = new DatePickerDialog(getActivity(), lastDateListener,
                            selectedYear, selectedMonth, selectedDay);
                    dialog2.getDatePicker().setMinDate(cal2.getTimeInMillis());
                    return dialog2;
                } catch (Exception e){
                    return new DatePickerDialog(getActivity(), lastDateListener,
                            selectedYear, selectedMonth, selectedDay);
                }
        }
        // Reached only for ids other than the two constants. Every caller in this class passes one
        // of those two.
        return null;
    }

    // the first callback received who has allocated the first date
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the picked date and writes it into the start field as the padded day, the month
        // name and the year, each followed by a space. formatDate later reads this text with the
        // pattern dd MMM yyyy. Picking a start date is what unlocks the end field.
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            // DatePicker months start at 0, so adding 1 passes January as 1.
            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);
            firstDateInput.setText(
                    new StringBuilder()
                            .append(padTwoDigits(selectedDay)).append(" ")
                            .append(selectedMonthName).append(" ")
                            .append(padTwoDigits(selectedYear)).append(" "));
            lastDateInput.setEnabled(true);
        }
    };

    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        // Writes the end field the same way as the start listener. It also overwrites the stored
        // selection, so the next end picker opens on this date.
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);
            lastDateInput.setText(
                    new StringBuilder()
                            .append(padTwoDigits(selectedDay)).append(" ")
                            .append(selectedMonthName).append(" ")
                            .append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Reads day, English month and year, and returns the date as yyyy-MM-dd.
     * SimpleDateFormat.parse stops after the pattern and ignores the rest, so the trailing space
     * the pickers add does no harm. Text that cannot be parsed prints a stack trace and returns
     * null. New formatter objects are made on each call.
     */
    public static String formatDate(String dateStr) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = null;
        String str = null;
        try {
            date = inputFormat.parse(dateStr);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Inflates the listing and binds the views before adding listeners, because setupListeners
     * uses every field that bindViews assigns. Binding also starts the first page load, so it runs
     * each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_listing, container, false);
        bindViews(v);
        setupListeners();

        return v;
    }

    /**
     * Hides the soft keyboard using the window token of the given view. The view must be attached
     * for the token to be valid.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The single entry point for list requests. It requires network and a passed device check,
     * then starts InvoiceListTask with the SQL action for SQL_ACC and the default action
     * otherwise. Every caller here passes a limit of 100, which matches the scroll listener's page
     * test.
     */
    private void fetchInvoices(int pOffSet, int pLimit, String pFilter, String pSearchWordFrom, String pSearchWordTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                if (accountingType.equals("SQL_ACC")){
                    new InvoiceListTask(sqlInvoiceListAction, token, pFilter, pSearchWordFrom, pSearchWordTo, pOffSet, pLimit).execute();
                } else {
                    new InvoiceListTask(invoiceListAction, token, pFilter, pSearchWordFrom, pSearchWordTo, pOffSet, pLimit).execute();
                }
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Closes any progress dialog shown through CommonUtilities before showing the
                // error dialog.
                CommonUtilities.dismissProgressDialog();
                String netErrorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String netErrorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
        }
    }

    // Get views
    private void bindViews(View v) {
        // Looks up every view the listeners use. Then it shows the search arrow for IFCA only and
        // starts the first unfiltered page load.
        paymentLayout = (LinearLayout)v.findViewById(R.id.ll_payment);
        noSubscriptionLayout = (LinearLayout)v.findViewById(R.id.ll_no_subscription);
        invoiceListView  = (ListView)v.findViewById(R.id.lv_payment);
        emptyStateLayout = (RelativeLayout)v.findViewById(R.id.rl_no_payment);
        emptyStateText = (TextView)v.findViewById(R.id.tv_no_payment);
        emptyStateIcon = (ImageView) v.findViewById(R.id.img_no_payment);
        Button makePaymentBtn = (Button)v.findViewById(R.id.btn_make_payment_now);
        buzzButton = (Button)v.findViewById(R.id.btn_buzz_management);
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.srl_refresh);
        arrowDownLayout = (LinearLayout)v.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout)v.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout)v.findViewById(R.id.ll_search);
        searchButton = (Button)v.findViewById(R.id.btn_search);
        firstDateInput = (EditText)v.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText)v.findViewById(R.id.edt_last_date);
        blackOverlay = (View)v.findViewById(R.id.vw_black);
        filterInput = (EditText)v.findViewById(R.id.img_filter);

        // Only IFCA shows the arrow that opens the date search; for other types it keeps its
        // layout visibility.
        if (accountingType.equals("IFCA")){
            arrowDownLayout.setVisibility(View.VISIBLE);
        }
        fetchInvoices(offset, 100, "", "", "");
    }

    // invoice list task
    private class InvoiceListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs one list request off the main thread. The constructor captures the action, token,
         * filter, range and paging values. doInBackground fills the fragment's shared fields, and
         * onPostExecute, on the main thread, chooses between the list and the empty panel.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String searchType;
        private final String searchFromDate;
        private final String searchToDate;
        /**
         * The task keeps its own copy, so onPostExecute compares the page start it was created
         * with, not the fragment's value at that moment.
         */
        private final int offset;
        private final int limit;

        InvoiceListTask(String pAction, String pToken, String pSearchType, String pSearchFromDate, String pSearchToDate, int pOffset, int pLimit) {
            action = pAction;
            this.token = pToken;
            this.searchType = pSearchType;
            this.searchFromDate = pSearchFromDate;
            this.searchToDate = pSearchToDate;
            this.offset = pOffset;
            this.limit = pLimit;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", searchType);
            requestParams.putString("sSearchFrom", searchFromDate);
            requestParams.putString("sSearchTo", searchToDate);
            // The paging key name depends on the action: iLastCount for the SQL action and iLastId
            // otherwise. Both are sent empty.
            if (action.equals(sqlInvoiceListAction)){
                requestParams.putString("iLastCount", "");
            } else {
                requestParams.putString("iLastId", "");
            }
            requestParams.putInt("iLimit", limit);
            responseMap = apiClient.send(requestParams);
            // Both success and error are read with toString, so the response map must contain both
            // keys.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            // Parsing is skipped once the fragment is no longer added to an activity, and the miss
            // is logged.
            if (isAdded()) {
                if (success) {
                    try {
                        // For the SQL action, the data is parsed as one object and the invoice
                        // list is cleared.
                        if (action.equals(sqlInvoiceListAction)){
                            JSONObject data = new JSONObject(responseMap.get("data").toString());
                            invoiceList.getInvoices().clear();
                        } else {
                            responseArray = new JSONArray(responseMap.get("data").toString());
                            // totalCount grows by the size of each page: two full pages give 200,
                            // and a third page of 40 rows gives 240.
                            totalCount = totalCount + responseArray.length();
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject data = responseArray.getJSONObject(i);
                                // Each element builds a new Payment, so after the loop invoiceList
                                // holds the one built from the last element.
                                invoiceList = new Payment(data);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                    }
                }
            } else {
                Log.e("PaymentPendingFragment","Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Shows the shared, non-cancelable progress dialog. setContentView runs after show so the
         * loading layout replaces the content the dialog creates when it is first shown.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Closes the progress dialog, shows the terminate-use notice at most once, and then lays
         * out the list or the empty panel. It reads the shared success field.
         */
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
            Log.d("PaymentPendingFragment", "status: "+String.valueOf(success));
            if (isAdded()) {
                if (appPrefs.isTerminateUse() && !unableToastShown){
                    CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_unable_to_view_new_invoices), false);
                    unableToastShown = true;
                }
                if (success){
                    if (invoiceList.getInvoices().size() > 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        invoiceListView.setVisibility(View.VISIBLE);
                        emptyStateLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        try {
                            // On the first page a new adapter is built on the current invoice list
                            // and attached. Later pages only notify the existing adapter.
                            if (offset == 0){
                                adapter = new InvoiceAdapter(getActivity(), invoiceList.getInvoices());
                                invoiceListView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            // The click listener is set again after each result. It reads
                            // invoiceList when the row is tapped, so it uses the latest data.
                            invoiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                                    if (accountingType.equals("IFCA")){
                                        searchLayout.setVisibility(View.GONE);
                                        arrowDownLayout.setVisibility(View.VISIBLE);
                                    }
                                    Bundle args = new Bundle();
                                    args.putString("FRAGMENT_FROM", "PaymentPendingFragment");
                                    args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                    args.putString("subscribed", invoiceList.getSubscribed());
                                    args.putString("invoiceId", invoiceList.getInvoices().get(pos).getInvoiceId());
                                    args.putString("invoiceStatus", invoiceList.getInvoices().get(pos).getStatus());
                                    Fragment fragment = new InvoiceDetailsFragment();
                                    fragment.setArguments(args);
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    // Hides the parent fragment and adds the details on top, so
                                    // the back stack entry brings the parent back with its state.
                                    transaction.hide(getParentFragment());
                                    transaction.add(R.id.frame_container, fragment);
                                    transaction.addToBackStack("PaymentPendingFragment");
                                    transaction.commit();
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // A successful reply with no rows shows the empty panel. The text depends
                        // on searchActive, as in updateEmptyState.
                        invoiceListView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        if (searchActive){
                            emptyStateIcon.setImageResource(R.drawable.ic_questiongrey);
                            emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        } else {
                            emptyStateIcon.setImageResource(R.drawable.icn_question_grey);
                            emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        }
                    }
                } else {
                    // A failure with nothing counted shows the empty panel. A failure after rows
                    // were shown keeps the list and only resets the panel text.
                    if (totalCount == 0){
                        invoiceListView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        if (searchActive){
                            emptyStateIcon.setImageResource(R.drawable.ic_questiongrey);
                            emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_found_msg));
                        } else {
                            emptyStateIcon.setImageResource(R.drawable.icn_question_grey);
                            emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                        }
                    } else {
                        emptyStateIcon.setImageResource(R.drawable.icn_question_grey);
                        emptyStateText.setText(getResources().getString(R.string.txt_no_invoice_yet));
                    }
                }
            }
        }
    }

    // Adapter
    private class InvoiceAdapter extends BaseAdapter {
        /**
         * It keeps the list passed to the constructor, cast to ArrayList, as its data. A list of
         * any other type throws ClassCastException.
         */
        private ArrayList<Invoice> invoices = new ArrayList<Invoice>();
        public LayoutInflater inflater = null;
        private Context context;

        public InvoiceAdapter(Context context, List<Invoice> invoices) {
            super();
            this.context = context;
            this.invoices = (ArrayList<Invoice>) invoices;
            // The inflater is set only when a context is given, and getView needs it to build new
            // rows.
            if (context != null) {
                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d("PaymentPendingFragment", "invoice list: "+invoices);
        }

        public int getCount() {
            return invoices.size();
        }

        /**
         * An out-of-range position returns null instead of throwing. getItemId below simply
         * returns the position.
         */
        public Object getItem(int position) {
            if (invoices.size() > position) {
                return invoices.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the holder stored in each row's tag, and fills the date, month,
         * number, description, balance and status. Any exception is printed, and the row is
         * returned as far as it was filled.
         */
        public View getView(int position, View rowConvertView, ViewGroup parent) {
            try {
                InvoiceViewHolder holder = null;
                if (rowConvertView == null) {
                    rowConvertView = inflater.inflate(R.layout.list_single_payment_new, null);
                    holder = new InvoiceViewHolder();
                    holder.icon = (ImageView) rowConvertView.findViewById(R.id.iv_month);
                    holder.monthLabel = (TextView) rowConvertView.findViewById(R.id.tv_month);
                    holder.dateLabel = (TextView) rowConvertView.findViewById(R.id.tv_invoice_date);
                    holder.invoiceNoLabel = (TextView) rowConvertView.findViewById(R.id.tv_invoice_no);
                    holder.descriptionLabel = (TextView) rowConvertView.findViewById(R.id.tv_description);
                    holder.balanceLabel = (TextView) rowConvertView.findViewById(R.id.tv_balance);
                    holder.statusLabel = (TextView) rowConvertView.findViewById(R.id.tv_status);

                    rowConvertView.setTag(holder);
                } else {
                    holder = (InvoiceViewHolder) rowConvertView.getTag();
                }

                final Invoice invoice = invoices.get(position);
                holder.dateLabel.setText(invoice.getInvoiceDate());
                holder.monthLabel.setText(invoice.getMonth());
                holder.invoiceNoLabel.setText(" "+invoice.getInvoiceNo());
                // The description is set and shown only when it is not empty.
                if (!invoice.getDescription().equalsIgnoreCase("")){
                    holder.descriptionLabel.setText(invoice.getDescription());
                    holder.descriptionLabel.setVisibility(View.VISIBLE);
                }
                // With a due date, the text is the balance label, the bold amount and the due text
                // with [date] replaced by the due date. Without one, it is the total-outstanding
                // label and the amount.
                if (!invoice.getDueDate().equalsIgnoreCase("")) {
                    holder.balanceLabel.setText(Html.fromHtml(getResources().getString(R.string.txt_balance) +
                            " <b>RM" + invoice.getBalance() + "</b> " +
                            getResources().getString(R.string.txt_due_on).replace("[date]",invoice.getDueDate())));
                } else {
                    holder.balanceLabel.setText(Html.fromHtml(getResources().getString(R.string.txt_total_outstanding) + " <b>RM" + invoice.getBalance() + "</b> "));
                }
                String status = "";
                // Pending rows use the month circle and show the balance unless the template is
                // ELECTRICITY. Paid rows hide the balance and use the grey circle. Any other
                // status leaves the status text "".
                if (invoice.getStatus().equalsIgnoreCase("Pending")){
                    if (invoice.getTemplateType().equalsIgnoreCase("ELECTRICITY")){
                        holder.balanceLabel.setVisibility(View.GONE);
                    } else {
                        holder.balanceLabel.setVisibility(View.VISIBLE);
                    }
                    holder.icon.setImageResource(R.drawable.shape_circle_month);
                    status = getResources().getString(R.string.txt_status2) + " <font color='#fdb62c'>" + getResources().getString(R.string.txt_pending) + "</font>";
                } else if (invoice.getStatus().equalsIgnoreCase("Paid")) {
                    holder.balanceLabel.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.shape_circle_grey);
                    status = getResources().getString(R.string.txt_status2)  + " <font color='#999999'>" + getResources().getString(R.string.txt_paid) + "</font>";
                }

                holder.statusLabel.setText(Html.fromHtml(status));

                // Tapping the invoice number opens the invoice document through fetchInvoice. This
                // is separate from the row click, which opens the details fragment.
                holder.invoiceNoLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchInvoice(invoice.getInvoiceId());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowConvertView;
        }

        private class InvoiceViewHolder {
            ImageView icon;
            TextView monthLabel;
            TextView dateLabel;
            TextView invoiceNoLabel;
            TextView descriptionLabel;
            TextView balanceLabel;
            TextView statusLabel;
        }
    }

    // invoice url task
    private class InvoiceUrlTask extends AsyncTask<Void, Void, Void> {
        /**
         * Looks up the web invoice address for one invoice id. On success, it opens that address
         * through an ACTION_VIEW intent, wrapped in a hosted document-viewer URL.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String invoiceId;

        InvoiceUrlTask(String pAction, String pToken, String pInvoiceId) {
            action = pAction;
            this.token = pToken;
            this.invoiceId = pInvoiceId;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iInvoiceId", invoiceId);
            responseMap = apiClient.send(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    // Takes webInvoice from each element, so the last element's value is the one
                    // kept.
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject c = responseArray.getJSONObject(i);
                        invoiceUrl = c.getString("webInvoice");
                    }
                    Log.d("PaymentPendingFragment", "Url: "+invoiceUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();

            if (success) {
                try {
                    // Any exception from building or starting the intent, such as no app being
                    // able to handle it, is caught and printed.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + invoiceUrl));
                    getActivity().startActivity(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }


    // buzz task
    private class BuzzTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends the buzz action with the token only. On success it keeps the buzzedtime value of
         * the last data element in buzzedTime, and its onPostExecute only closes the progress
         * dialog.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        BuzzTask(String pAction, String pToken) {
            action = pAction;
            this.token = pToken;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            responseMap = apiClient.send(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    // A reference comparison. It holds here because sendBuzz passes the buzzAction
                    // field itself to the constructor.
                    if (action == buzzAction){
                        responseArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject c = responseArray.getJSONObject(i);
                            buzzedTime = c.getString("buzzedtime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentPendingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentPendingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
        }
    }

    /**
     * Runs the same network and device guards as fetchInvoices. It then starts InvoiceUrlTask with
     * the SQL single-invoice action for SQL_ACC and the default one otherwise.
     */
    private void fetchInvoice(String invoiceId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                if (accountingType.equals("SQL_ACC")){
                    new InvoiceUrlTask(sqlInvoiceAction, token, invoiceId).execute();
                } else {
                    new InvoiceUrlTask(invoiceAction, token, invoiceId).execute();
                }
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String netErrorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String netErrorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), netErrorMessage, false);
        }
    }
}
