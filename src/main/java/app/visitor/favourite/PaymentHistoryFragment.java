/*
 * Fetches the user's payment history from a web service in pages of 20 and shows it in a list, and
 * lets the user send a buzz request to management after confirming a dialog. onCreate reads the
 * session token and the bundle's subscription flag. onCreateView binds the views, which starts the
 * first load from offset 0, and then attaches the listeners. Each load runs in a PaymentListTask,
 * which appends parsed Payment objects to the payments list in the background and then, on the
 * main thread, either builds the adapter or refreshes it. Swipe-to-refresh clears the list and
 * reloads from offset 0, and scrolling to the bottom asks for the next 20 rows. Both task types
 * write their results into the shared fields requestParams, responseData, success, errorMessage
 * and dataArray, which their onPostExecute methods then read.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import billing.invoice.model.Payment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryFragment extends Fragment {
    /**
     * Sent to the web service as sAction. Each task also compares its own action against these
     * fields to decide how to parse the returned data array.
     */
    String historyAction = "getMyPaymentHistory";
    String buzzAction = "sendPaymentBuzzToManagement";

    /**
     * Created in onCreate so that it already exists when BuzzTask.onPreExecute shows it.
     */
    ProgressDialog loadingDialog;
    /**
     * Set by whichever task most recently finished its request, and read by that task's
     * onPostExecute.
     */
    private Boolean success;
    private String errorMessage;
    private String token = "";
    private String fromFragment = "";
    /**
     * Defaults to "N" and is replaced by the bundle value in onCreate. bindViews compares it
     * case-insensitively to choose the empty-state text.
     */
    private String subscribed = "N";
    /**
     * Each element of the buzz response array overwrites this field, so it holds the buzzedtime of
     * the last element only.
     */
    private String buzzedTime;

    private Button buzzManagementButton;

    private LinearLayout noSubscriptionLayout;
    private ListView paymentListView;
    private RelativeLayout noPaymentLayout;
    private TextView noPaymentText;
    private ImageView noPaymentImage;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both task types reuse this one instance for their request keys instead of creating one per
     * request.
     */
    private MultipartParams requestParams = new MultipartParams();
    private HashMap<String, Object> responseData;
    private JSONArray dataArray;
    private AlertDialog confirmDialog;
    private SessionManager sessionManager;

    /**
     * The adapter is given this same list object, so rows appended here appear after
     * notifyDataSetChanged. A refresh clears it.
     */
    ArrayList<Payment> payments = new ArrayList<>();
    PaymentHistoryAdapter adapter = null;
    /**
     * Offset sent as iLastId. It starts at 0, grows by 20 for each scroll-triggered page, and the
     * refresh listener resets it to 0.
     */
    int lastId = 0;
    /**
     * Running total of rows received across pages. The scroll check compares it with the list
     * size.
     */
    int loadedCount = 0;
    /**
     * Set when a scroll starts a page and cleared in PaymentListTask.onPostExecute on success, so
     * one bottom-of-list scroll cannot start several page loads.
     */
    Boolean loadingMore = false;

    /**
     * Builds a non-cancelable dialog from the shared confirm layout, with an alert icon and the
     * buzz confirmation text. Only the positive button starts the request.
     */
    private void showConfirmDialog() {
        View confirmDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm, null);

        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmDialogBuilder.setView(confirmDialogView);
        confirmDialogBuilder.setCancelable(false);

        ImageView confirmIcon = (ImageView) confirmDialogView.findViewById(R.id.img_icon);
        TextView confirmDescription = (TextView) confirmDialogView.findViewById(R.id.tv_confirm_desc);
        Button confirmPositiveButton = (Button) confirmDialogView.findViewById(R.id.btn_positive);
        Button confirmNegativeButton = (Button) confirmDialogView.findViewById(R.id.btn_negative);

        LinearLayout titleLayout = (LinearLayout) confirmDialogView.findViewById(R.id.ll_root);

        // Reset the Confirm Icon
        confirmIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_alert));

        confirmDescription.setText(getString(R.string.txt_buzz_confirm_description));

        confirmDialog = confirmDialogBuilder.create();
        // getWindow() is called after create(), when the dialog's window exists. The transparent
        // background leaves only the inflated layout visible.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Close dialog
                confirmDialog.dismiss();
            }
        });

        confirmNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendBuzz only starts the task, so the dialog closes at once, and the request's
                // progress is shown by BuzzTask's loadingDialog.
                sendBuzz();
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Starts a BuzzTask only when both CommonUtilities checks pass. Otherwise it hides any loading
     * indicator and shows a message that names the failed check, either lost host or no internet.
     */
    private void sendBuzz(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new BuzzTask(buzzAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideLoading();

                String toastMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessage(getActivity(), toastMsg, false);
            }
        } else {
            CommonUtilities.hideLoading();

            String toastMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessage(getActivity(), toastMsg, false);
        }
    }

    /**
     * Must run after bindViews, because it attaches listeners to the views that bindViews looks
     * up.
     */
    private void setListeners(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefreshLayout.setRefreshing(true);
                        // Clearing the list and resetting lastId to 0 makes the new
                        // PaymentListTask take its lastId==0 branch, which builds a fresh adapter
                        // over the emptied list.
                        payments.clear();
                        lastId = 0;
                        loadPayments(lastId, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        // execute() returns as soon as the task is queued, so the refresh spinner
                        // is turned off before the reload completes.
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.hideLoading();

                        String toastMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessage(getActivity(), toastMsg, false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.hideLoading();

                    String toastMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessage(getActivity(), toastMsg, false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        buzzManagementButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showConfirmDialog();
            }
        });

        paymentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstItemIndex, int visibleItemCount,
                                 int totalItemCount) {
                // Only acts when every row received is already in the list and the list is taller
                // than the screen. For example, with loadedCount 20, totalItemCount 20 and
                // visibleItemCount 8, the check passes.
                if (loadedCount >= totalItemCount
                        && totalItemCount > visibleItemCount) {
                    // The last row must be visible and the size must be a multiple of 20.
                    // Continuing the example, firstItemIndex 12 gives 12 + 8 == 20, so the next
                    // page loads. If that page returns only 15 rows, the size becomes 35, 35 % 20
                    // != 0, and no further page is requested.
                    boolean loadMore = (firstItemIndex + visibleItemCount) == totalItemCount
                            && totalItemCount != 0 && totalItemCount % 20 == 0;

                    if (loadMore && !loadingMore) {
                        loadingMore = true;
                        // Moves the offset one page forward, 0 to 20 to 40, before requesting the
                        // next 20 rows.
                        lastId = lastId + 20;
                        loadPayments(lastId, 20);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.loadSession();
        HashMap<String, String> session = sessionManager.getUserDetails();
        // Only the token is kept in a field, for use by both tasks. The company, user type and
        // user id values are read into locals.
        token = session.get("token");
        String cId = session.get("companyid");
        String fId = session.get("usertype");
        String pId = session.get("userid");
        Bundle bundle = getArguments();
        // Without arguments, fromFragment stays "" and subscribed stays "N".
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            subscribed = bundle.getString("bundleSubscribed");
            Log.d("PaymentHistoryFragment", "bundle: " + bundle + fromFragment);
        }
    }

    /**
     * Looks up the views, chooses the empty-state message from the subscription flag, and then
     * starts the first page load.
     */
    private void bindViews(View view){
        LinearLayout paymentLayout = (LinearLayout) view.findViewById(R.id.ll_payment);
        noSubscriptionLayout = (LinearLayout) view.findViewById(R.id.ll_no_subscription);

        paymentListView = (ListView) view.findViewById(R.id.lv_payment);
        noPaymentLayout = (RelativeLayout) view.findViewById(R.id.rl_no_payment);
        noPaymentText = (TextView) view.findViewById(R.id.tv_no_payment);
        Button makePaymentButton = (Button) view.findViewById(R.id.btn_make_payment_now);
        buzzManagementButton = (Button) view.findViewById(R.id.btn_buzz_management);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noPaymentImage = (ImageView) view.findViewById(R.id.img_no_payment);

        // "N" in any case shows the not-subscribed text with the ic_cry image. Any other value
        // shows the no-history text and keeps the layout's own image.
        if (subscribed.equalsIgnoreCase("N")){
            noPaymentText.setText(getResources().getString(R.string.txt_payment_gateway_not_subscribed6));
            noPaymentImage.setImageResource(R.drawable.ic_cry);
        } else {
            noPaymentText.setText(getResources().getString(R.string.txt_no_payment_history_yet));
        }

        // First page: offset 0 with a limit of 20. Later pages come from the scroll listener.
        loadPayments(lastId, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_payment_listing, container, false);

        bindViews(rootView);
        setListeners();

        return rootView;
    }

    /**
     * The lastId parameter shadows the field. The task keeps its own copy, so its onPostExecute
     * checks the offset of that particular request.
     */
    private void loadPayments(int lastId, int limit){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new PaymentListTask(historyAction, token, lastId, limit).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideLoading();

                String toastMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessage(getActivity(), toastMsg, false);
            }
        } else {
            CommonUtilities.hideLoading();

            String toastMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessage(getActivity(), toastMsg, false);
        }
    }

    /**
     * Sends the buzz action with the session token. A loading dialog covers the screen from
     * onPreExecute until onPostExecute.
     */
    private class BuzzTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;

        BuzzTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        /**
         * Each task instance creates its own client. Requests are made in doInBackground, off the
         * main thread.
         */
        WebServiceClient apiClient = new WebServiceClient();
        @Override
        protected Void doInBackground(Void... voids) {
            // Prepare the data for server to process
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // Make a call to server to request the data
            responseData = apiClient.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true" in any case, and false for
            // any other text.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success == true){
                try {
                    // Management the data.
                    if (action == buzzAction){
                        // The data field arrives as JSON text and is parsed into an array here. A
                        // parse failure is caught below and only logged.
                        dataArray = new JSONArray(responseData.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++){
                            JSONObject myJson = dataArray.getJSONObject(i);
                            buzzedTime = myJson.getString("buzzedtime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground. setContentView is called
            // after show(), when the dialog's content can be replaced with the indicator layout.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed whether or not the request succeeded.
            loadingDialog.dismiss();
            if (success){
            } else {
            }
        }
    }

    /**
     * Requests one page of history, starting at lastId and returning up to limit rows, and appends
     * the results to the fragment's payments list. The UI is updated only once the request
     * finishes.
     */
    private class PaymentListTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;

        PaymentListTask(String action, String token, int lastId, int limit){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        WebServiceClient apiClient = new WebServiceClient();
        @Override
        protected Void doInBackground(Void... voids) {
            // Prepare the data for server to process
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The offset and page size are sent with the action and token. For example, the second
            // scroll-triggered page sends iLastId 20 and iLimit 20.
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            // Make a call to server to request the data
            responseData = apiClient.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success == true){
                try {
                    // Management the data.
                    if (action == historyAction){
                        dataArray = new JSONArray(responseData.get("data").toString());
                        // The count grows by the size of the returned array before the rows are
                        // parsed. For example, a 20-row page followed by a 15-row page gives 35.
                        loadedCount = loadedCount + dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++){
                            JSONObject myJson = dataArray.getJSONObject(i);
                            Payment payment = new Payment(myJson);
                            // Rows are appended, not replaced, so the pages add up in list order.
                            // Only a refresh empties the list.
                            payments.add(payment);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all view changes if the fragment is no longer attached when the request
            // finishes, since getActivity() would then return null.
            if (isAdded()) {
                if (success) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    paymentListView.setVisibility(View.VISIBLE);
                    noPaymentLayout.setVisibility(View.GONE);
                    noSubscriptionLayout.setVisibility(View.GONE);

                    try {
                        // This lastId is the task's own field. Offset 0 means a first load or a
                        // refresh, which needs a new adapter. Later pages only notify the existing
                        // one.
                        if (lastId==0) {
                            adapter = new PaymentHistoryAdapter(getActivity(), payments);
                            paymentListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // Cleared only on the success path, which allows the next scroll-triggered
                        // page.
                        loadingMore = false;

                        // Set again after every successful page. Each click passes the tapped
                        // Payment to a new details fragment.
                        paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "PaymentHistoryFragment");
                                bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                // putSerializable takes a Serializable, so Payment implements it.
                                // fromFragment is passed along so the details screen knows the
                                // root entry point.
                                bundle.putSerializable("paymentHistoryObj", payments.get(position));

                                Fragment paymentDetailsFragment = new PaymentDetailsFragment();
                                paymentDetailsFragment.setArguments(bundle);
                                FragmentTransaction transaction = getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction();
                                // Hides the parent fragment instead of replacing it and adds the
                                // details fragment to frame_container. The back-stack entry makes
                                // Back remove the details and show the parent again.
                                transaction.hide(getParentFragment());
                                transaction.add(R.id.frame_container, paymentDetailsFragment);
                                transaction.addToBackStack("PaymentHistoryFragment");
                                transaction.commit();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a failed request the list is hidden and the no-payment layout is shown,
                    // which carries the message chosen in bindViews.
                    if (loadedCount==0) {
                        swipeRefreshLayout.setVisibility(View.GONE);
                        paymentListView.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);
                        noSubscriptionLayout.setVisibility(View.GONE);
                    }

                    swipeRefreshLayout.setVisibility(View.GONE);
                    paymentListView.setVisibility(View.GONE);
                    noPaymentLayout.setVisibility(View.VISIBLE);
                    noSubscriptionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Lists one row per Payment, reading directly from the list it is given.
     */
    private class PaymentHistoryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Payment> payments = new ArrayList<>();
        public LayoutInflater inflater = null;

        public PaymentHistoryAdapter(Context context, List<Payment> payments){
            this.context = context;
            // The cast keeps a reference to the same list object, so later appends to the
            // fragment's payments list are visible here.
            this.payments = (ArrayList<Payment>) payments;
            // If context is null, the inflater stays null, and getView's inflate then throws. The
            // catch below handles that exception.
            if (context != null) {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d("PaymentHistoryFragment", "payment list: " + this.payments);
        }

        @Override
        public int getCount() {
            return payments.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any position past the end of the list instead of throwing.
            if (payments.size() > position) {
                return payments.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since Payment supplies no id here.
            return position;
        }

        /**
         * Caches the four text views of a row so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView month, paymentDate, referenceNo, amountPaid;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try {
                ViewHolder holder;
                // A null view means a new row must be inflated and given a holder. A recycled row
                // already carries its holder as its tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_payment_history, null);
                    holder = new ViewHolder();

                    holder.month = (TextView) view.findViewById(R.id.tv_month);
                    holder.paymentDate = (TextView) view.findViewById(R.id.tv_payment_date);
                    holder.referenceNo = (TextView) view.findViewById(R.id.tv_reference_no);
                    holder.amountPaid = (TextView) view.findViewById(R.id.tv_amount_paid);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                Payment payment = (Payment) payments.get(position);

                holder.paymentDate.setText(payment.getPaymentDate());
                holder.month.setText(payment.getFormattedDate());
                // The row shows the localized label, a colon, and the reference number.
                holder.referenceNo.setText(getResources().getString(R.string.txt_reference_no_) + ": " + payment.getReferenceNo());
                // The amount string resource contains the "[amount]" placeholder, which is
                // replaced with the payment's total.
                holder.amountPaid.setText(getResources().getString(R.string.txt_amount_paid).replace("[amount]", payment.getTotalAmount()));
            } catch (Exception e) {
                // Any failure while binding a row is only printed, and the view is still returned.
                e.printStackTrace();
            }

            return view;
        }
    }
}
