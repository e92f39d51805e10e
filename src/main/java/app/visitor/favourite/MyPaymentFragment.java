/*
 * Shows the signed-in user's payment screen. When the view is created it asks the server for the
 * subscription status, then either loads the payment list or shows a not-subscribed panel with a
 * buzz button. Three request tasks copy the session token from the fragment, and two of them share
 * the single progress dialog pDialog. SubscriptionStatusTask starts PaymentListTask when the user
 * is subscribed, and the confirm dialog starts SendBuzzTask. Loaded payments collect in the
 * payments list, which PaymentAdapter draws and row clicks index into to open a detail dialog
 * whose share button runs PaymentDetailTask.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.HttpHelper;
import com.ixririx.ioicommunity.helper.Payment;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPaymentFragment extends Fragment {

    private TextView toolbarTitle;
    private ImageView toolbarIcon;

    /**
     * These panels and coordinatorLayout are the alternative screen states; each task result that
     * changes them sets all three, leaving exactly one visible.
     */
    private LinearLayout notSubscribedLayout, noPaymentLayout;
    private Button buzzButton, addPaymentButton;
    private TextView buzzedOnText;

    private CoordinatorLayout coordinatorLayout;
    private ListView paymentList;
    private FloatingActionButton addPaymentFab;

    /**
     * totalPaymentCount sums the rows of every list response so far, and lastPageCount holds the
     * size of the latest one; a total of zero is what selects the empty-state panel.
     */
    int totalPaymentCount, lastPageCount;

    private SessionManager session;
    /**
     * Starts empty and is filled in onCreate; each task copies it in its constructor, so a task
     * built before onCreate would send an empty token.
     */
    private String token = "";

    /**
     * Kept as fields so the listeners created inside the show methods can dismiss them; each show
     * call replaces the previous instance.
     */
    private AlertDialog confirmDialog, detailDialog;
    /**
     * Shared by SubscriptionStatusTask and PaymentListTask; it is created in onCreate, so it
     * already exists when onCreateView starts the first task.
     */
    ProgressDialog pDialog;

    PaymentAdapter adapter = null;
    /**
     * The one list that holds every loaded payment; the adapter wraps this same object, so items
     * appended by PaymentListTask show up after a refresh.
     */
    ArrayList<Payment> payments = new ArrayList<>();

    /**
     * Passed as the offset of the list request; an offset of 0 is what makes PaymentListTask build
     * a fresh adapter.
     */
    int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.init();

        HashMap<String, String> user = session.getUserDetails();
        // HashMap.get returns null if the session has no "token" entry, and that null is then what
        // the tasks copy.
        token = user.get("token");

        String companyid = user.get("companyid");
        String usertype = user.get("usertype");
        String userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_my_payment, container, false);

        toolbarTitle = rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_my_payment));

        // The toolbar's right-hand icon is not used on this screen, so it is hidden.
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backBtn = rootView.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry and returns to the screen that stacked this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // initViews must run before bindListeners, which attaches to the fields it fills. The
        // status task goes last because its onPostExecute updates those same views.
        initViews(rootView);

        bindListeners();

        executeIfOnline(new SubscriptionStatusTask());

        return rootView;
    }

    /**
     * Builds a custom confirm dialog for the buzz. Only the positive button leads on, by sending
     * the buzz through the same connectivity check as every other request.
     */
    private void showConfirmDialog() {

        View confirmDialogView  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder abuilder = new AlertDialog.Builder(getActivity());
        abuilder.setView(confirmDialogView);
        // With setCancelable(false), back presses and outside touches do not close the dialog, so
        // the two buttons are the normal ways out.
        abuilder.setCancelable(false);

        ImageView imgIcon = confirmDialogView.findViewById(R.id.img_icon);
        TextView tvDesc = confirmDialogView.findViewById(R.id.tv_confirm_desc);
        Button btnPositive = confirmDialogView.findViewById(R.id.btn_positive);
        Button btnNegative = confirmDialogView.findViewById(R.id.btn_negative);
        LinearLayout llRoot = confirmDialogView.findViewById(R.id.ll_root);

        imgIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));
        tvDesc.setText(getString(R.string.txt_buzz_confirm_description));

        confirmDialog = abuilder.create();
        // A transparent window background means that only the inflated layout's own drawing is
        // visible around the content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmDialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the task starts, and SendBuzzTask then disables the
                // buzz button in its onPreExecute so it cannot be sent twice.
                confirmDialog.dismiss();
                executeIfOnline(new SendBuzzTask());
            }
        });
    }

    /**
     * Opens the add-payment form on top of this fragment.
     */
    private void showAddPaymentScreen() {
        MyPaymentAddFragment addNewPaymentFrag = new MyPaymentAddFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Hiding rather than replacing keeps this fragment and its view alive. Popping the
        // "AddPayment" entry reverses the transaction and shows the same view again, with the
        // payments list as it was.
        transaction.hide(this);
        transaction.add(R.id.frame_container, addNewPaymentFrag);
        transaction.addToBackStack("AddPayment");
        transaction.commit();
    }

    private void bindListeners(){

        // The floating button (list state) and the empty-state button open the same add screen.
        addPaymentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPaymentScreen();
            }
        });

        addPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPaymentScreen();
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });

        // The clicked position indexes payments directly; this works because the adapter is built
        // over that same list, so row positions and list indexes match.
        paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View component,
                                    final int position, long id) {
                Payment selected = payments.get(position);
                showPaymentDetail(selected);
            }
        });

    }

    /**
     * Looks up the panels and controls that the tasks and listeners use later; it must run before
     * any of them touch these fields.
     */
    private void initViews(View rootview){

        LinearLayout loadingLayout = rootview.findViewById(R.id.ll_loading);

        notSubscribedLayout = rootview.findViewById(R.id.ll_not_subscribed);
        buzzButton = rootview.findViewById(R.id.btn_buzz_management);
        buzzedOnText = rootview.findViewById(R.id.tv_buzzed_on);

        coordinatorLayout = rootview.findViewById(R.id.cl_payment_list);
        paymentList = rootview.findViewById(R.id.lv_payment);
        addPaymentFab = rootview.findViewById(R.id.fab_add_payment);

        noPaymentLayout = rootview.findViewById(R.id.ll_no_payment);
        addPaymentButton = rootview.findViewById(R.id.btn_add_payment);

    }

    /**
     * Asks the server whether the user is subscribed and whether a buzz was already sent, then
     * picks the screen state. The result it returns is the server's success flag, not the
     * subscription flag.
     */
    private class SubscriptionStatusTask extends AsyncTask<Void, Void, Boolean> {
        MultipartParams params = new MultipartParams();
        HashMap<String, Object> response;
        JSONArray dataArray;
        WebServiceClient apiClient = new WebServiceClient();
        Boolean success;

        /**
         * These flags default to false and the time to "", and parsing leaves them that way when
         * the data is missing.
         */
        private boolean subscribed = false;
        private boolean buzzed = false;
        private String buzzedTime = "";

        private String action = "getPaymentSubscriptionStatus";
        private String token = "";

        /**
         * The constructor runs on the caller's thread, so the token is taken from the fragment at
         * the moment the task is created.
         */
        SubscriptionStatusTask(){
            this.token = MyPaymentFragment.this.token;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            params = new MultipartParams();
            params.putString("sAction", action);
            params.putString("sToken", token);

            response = apiClient.send(params);
            // Boolean.parseBoolean is true only for "true" in any letter case; for example "1" or
            // "yes" both count as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    // The data value is read as the text of a JSON array, and only its first
                    // element is used.
                    dataArray = new JSONArray(response.get("data").toString());

                    try {
                        JSONObject jsnObj = dataArray.getJSONObject(0);
                        // Only an exact "Y" counts as yes, so "y" or "N" both leave the flag
                        // false.
                        subscribed = "Y".equals(jsnObj.getString("subscribed"));
                        buzzed = "Y".equals(jsnObj.getString("buzzed"));
                        // The time is kept as the server's string and inserted into the label
                        // later without any formatting.
                        buzzedTime = jsnObj.getString("buzzedtime");

                    } catch (JSONException e) {
                        // If a key is missing, the values parsed before it are kept; for example a
                        // missing "buzzed" leaves subscribed already set but buzzed still false.
                        Log.e("MyPaymentFragment", action + "Error:" + e);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure, only the "Not Subscribed" error is parsed further, and it reads only
                // the buzz fields, so subscribed stays false.
                Object errorMsg = response.get("error");
                if (errorMsg.equals("Not Subscribed")) {
                    try {
                        dataArray = new JSONArray(response.get("data").toString());

                        try {
                            JSONObject jsnObj = dataArray.getJSONObject(0);
                            buzzed = "Y".equals(jsnObj.getString("buzzed"));
                            buzzedTime = jsnObj.getString("buzzedtime");

                        } catch (JSONException e) {
                            Log.e("MyPaymentFragment", action + "Error:" + e);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("MyPaymentFragment", "Fail to catch json data. ");
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setCancelable(false);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.show();
            // The content view is swapped after show(), so the dialog displays
            // loading_indicator_view instead of the standard progress look.
            pDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // If the fragment was detached while the request ran, this returns before getString or
            // any view is touched.
            if(!MyPaymentFragment.this.isAdded()){
                return;
            }

            pDialog.dismiss();
            if (result) {
                // The not-subscribed panel is reached only when the server reports success and
                // "subscribed" is not "Y".
                if (subscribed) {
                    // pDialog was just dismissed, and PaymentListTask shows it again in its own
                    // onPreExecute.
                    executeIfOnline(new PaymentListTask(currentPage, 20));
                } else {
                    notSubscribedLayout.setVisibility(View.VISIBLE);
                    coordinatorLayout.setVisibility(View.GONE);
                    noPaymentLayout.setVisibility(View.GONE);

                    if (buzzed) {
                        buzzButton.setEnabled(false);

                        String buzzedOnStr = getString(R.string.txt_buzzed_on);
                        // Every "[buzz_time]" in the template is replaced; for example a
                        // buzzedtime of "10:30" turns "[buzz_time]" into "10:30".
                        buzzedOnStr = buzzedOnStr.replace("[buzz_time]",buzzedTime);

                        buzzedOnText.setText(buzzedOnStr);
                        buzzedOnText.setVisibility(View.VISIBLE);
                    } else {
                        buzzButton.setEnabled(true);

                        buzzedOnText.setText("");
                        // INVISIBLE rather than GONE keeps the label's space, so the layout around
                        // it does not shift.
                        buzzedOnText.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                Object errorMsg = response.get("error");
                if (errorMsg.equals("No Record")) {

                }
            }
        }
    }

    /**
     * Sends the buzz request and shows the time the server returns for it.
     */
    private class SendBuzzTask extends AsyncTask<Void, Void, Boolean> {
        MultipartParams params = new MultipartParams();
        HashMap<String, Object> response;
        JSONArray dataArray;
        WebServiceClient apiClient = new WebServiceClient();
        Boolean success;

        private String buzzedTime = "";
        private String action = "sendPaymentBuzzToManagement";
        private String token = "";

        SendBuzzTask(){
            this.token = MyPaymentFragment.this.token;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            params = new MultipartParams();
            params.putString("sAction", action);
            params.putString("sToken", token);

            response = apiClient.send(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    try {
                        JSONObject jsnObj = dataArray.getJSONObject(0);
                        buzzedTime = jsnObj.getString("buzzedtime");

                    } catch (JSONException e) {
                        Log.e("MyPaymentFragment", action + "Error:" + e);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The button is disabled for the whole request and is not re-enabled here, which stops
            // repeated buzzes from this screen.
            buzzButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!MyPaymentFragment.this.isAdded()){
                return;
            }

            // Uses the same template replacement as the status task, with the time from this
            // response.
            String buzzedOnStr = getString(R.string.txt_buzzed_on);
            buzzedOnStr = buzzedOnStr.replace("[buzz_time]",buzzedTime);

            buzzedOnText.setText(buzzedOnStr);
            buzzedOnText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fetches one batch of payments, appends it to the shared list and switches the screen to the
     * list or to the empty state.
     */
    private class PaymentListTask extends AsyncTask<Void, Void, Boolean> {
        MultipartParams params = new MultipartParams();
        HashMap<String, Object> response;
        JSONArray dataArray;
        WebServiceClient apiClient = new WebServiceClient();
        Boolean success;

        private final String action;
        /**
         * offset decides whether the adapter is rebuilt (0) or only refreshed. limit, when it is
         * 1, suppresses the "no more payments" toast.
         */
        private final int offset, limit;
        private final String token;

        PaymentListTask(int offset, int limit){
            this.action = "getPayments";
            this.token = MyPaymentFragment.this.token;

            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            params = new MultipartParams();
            params.putString("sAction", action);
            params.putString("sToken", token);

            response = apiClient.send(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Both counters are written here and read in onPostExecute; AsyncTask makes
                    // the background writes visible there. For example, a first batch of 20 and
                    // then 5 gives a total of 25 and a lastPageCount of 5.
                    lastPageCount = dataArray.length();
                    totalPaymentCount += lastPageCount;

                    // The counters were set from the array length before this loop, so rows
                    // skipped by a parse error are still counted in the total.
                    for (int i = 0; i < lastPageCount; i++) {
                        try {
                            JSONObject jsnObj = dataArray.getJSONObject(i);

                            // The eleven values are passed in this order only, so it must match
                            // the order Payment's constructor expects.
                            String[] data = {
                                    jsnObj.getString("id"),
                                    jsnObj.getString("paymentdate"),
                                    jsnObj.getString("paymentmonth"),
                                    jsnObj.getString("referenceno"),
                                    jsnObj.getString("unitno"),
                                    jsnObj.getString("invoiceno"),
                                    jsnObj.getString("description"),
                                    jsnObj.getString("remark"),
                                    jsnObj.getString("amount"),
                                    jsnObj.getString("createdtime"),
                                    jsnObj.getString("sharelink")
                            };

                            Payment payment = new Payment(data);

                            // Appends the row, so earlier batches stay in the list.
                            payments.add(payment);

                        } catch (JSONException e) {
                            // A row missing any of the eleven keys is skipped, and the rest of the
                            // batch is still added.
                            Log.e("MyPaymentFragment", action + "Error:" + e);
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyPaymentFragment", "Fail to catch json data. ");
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog.setCancelable(false);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.show();
            pDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!MyPaymentFragment.this.isAdded()){
                return;
            }

            pDialog.dismiss();
            if (result) {
                // A successful response always switches to the list state, even when the batch was
                // empty.
                notSubscribedLayout.setVisibility(View.GONE);
                coordinatorLayout.setVisibility(View.VISIBLE);
                noPaymentLayout.setVisibility(View.GONE);

                if (getActivity() != null) {
                    // Offset 0 wraps payments in a new adapter. Any other offset relies on an
                    // adapter built by an earlier offset-0 run and only tells it that the list has
                    // grown.
                    if (offset == 0) {
                        adapter = new PaymentAdapter(getActivity(), R.layout.list_single_payment, payments);
                        paymentList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else {
                Object errorMsg = response.get("error");
                if (errorMsg.equals("No Record")) {
                    // "No Record" shows the empty panel only when nothing was loaded in any run.
                    // Otherwise it shows a toast, unless limit is 1. For example, a first run with
                    // no rows shows the empty panel, and a later run after 20 rows with a limit of
                    // 20 shows the toast.
                    if (totalPaymentCount == 0) {
                        notSubscribedLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.GONE);
                        noPaymentLayout.setVisibility(View.VISIBLE);
                    } else if (limit != 1) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Draws each payment as a row with its month, description, date and amount, working from the
     * list object passed in.
     */
    private class PaymentAdapter extends ArrayAdapter<Payment> {
        private ArrayList<Payment> items;

        PaymentAdapter(Context context, int textViewResourceId, ArrayList<Payment> items) {
            super(context, textViewResourceId, items);
            // This is the same list object as the fragment's payments, so appends there are seen
            // after notifyDataSetChanged.
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its view holder in its tag, so findViewById runs only when a
            // new row is inflated.
            View v = convertView;
            PaymentViewHolder holder = null;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with no parent, so the list view supplies the layout params
                // when it adds the row.
                v = vi.inflate(R.layout.list_single_payment, null);

                holder = new PaymentViewHolder();

                LinearLayout paymentBg = (LinearLayout) v.findViewById(R.id.ll_payment_bg);
                holder.month = v.findViewById(R.id.tv_month);
                holder.title = v.findViewById(R.id.tv_title);
                holder.date = v.findViewById(R.id.tv_date);
                holder.amount = v.findViewById(R.id.tv_amount);

                v.setTag(holder);
            } else {
                holder = (PaymentViewHolder) v.getTag();
            }

            // Reads from the shared list at this position, which is the same index the click
            // listener uses.
            Payment payment = items.get(position);
            holder.month.setText(payment.getMonth());
            holder.title.setText(payment.getDescription());
            holder.date.setText(payment.getDate());
            holder.amount.setText(payment.getAmount());

            return v;
        }

        private class PaymentViewHolder {
            TextView month;
            TextView title;
            TextView date;
            TextView amount;
        }
    }

    /**
     * Offers the given text to any app that accepts plain-text ACTION_SEND, through a chooser. The
     * subject and the chooser title use the same string.
     */
    private void shareLink(String sharelink) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));

        intent.putExtra(Intent.EXTRA_TEXT, sharelink);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Runs the task only if the device has a network and the host is reachable, checked in that
     * order. Either failure hides the loading indicator and shows a matching alert instead.
     */
    private void executeIfOnline(AsyncTask<Void, Void, Boolean> asyncTask){
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.hideLoading();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), errMsg, false);

        } else {
            if(CommonUtilities.isHostReachable()){
                CommonUtilities.executeTask(asyncTask);
                // The isLoggedInFlag flag is cleared only on the path where the task was actually
                // started.
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.hideLoading();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), errMsg, false);
            }
        }
    }

    /**
     * Fills a non-cancelable detail dialog from the Payment's getters and wires its close and
     * share buttons.
     */
    private void showPaymentDetail(Payment payment) {

        View paymentDetailDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_detail, null);
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
        aBuilder.setView(paymentDetailDialogView);
        aBuilder.setCancelable(false);

        ImageButton imgClose = paymentDetailDialogView.findViewById(R.id.ib_close);
        TextView tvMonth = paymentDetailDialogView.findViewById(R.id.tv_month);
        TextView tvDate = paymentDetailDialogView.findViewById(R.id.tv_date);
        TextView tvRefNo = paymentDetailDialogView.findViewById(R.id.tv_reference_no);
        TextView tvUnitNo = paymentDetailDialogView.findViewById(R.id.tv_unit_no);
        TextView tvInvoiceNo = paymentDetailDialogView.findViewById(R.id.tv_invoice_no);
        TextView tvDescription = paymentDetailDialogView.findViewById(R.id.tv_description);
        TextView tvRemark = paymentDetailDialogView.findViewById(R.id.tv_remark);
        TextView tvAmount = paymentDetailDialogView.findViewById(R.id.tv_amount);
        Button btnShare = paymentDetailDialogView.findViewById(R.id.btn_share);
        LinearLayout llRoot = paymentDetailDialogView.findViewById(R.id.layout_root);


        tvMonth.setText(payment.getMonth());
        tvDate.setText(payment.getDate());
        tvRefNo.setText(payment.getReferenceNo());
        tvUnitNo.setText(payment.getUnitNo());
        tvInvoiceNo.setText(payment.getInvoiceNo());
        tvDescription.setText(payment.getDescription());
        tvRemark.setText(payment.getRemark());
        tvAmount.setText(payment.getAmount());

        detailDialog = aBuilder.create();
        detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        detailDialog.show();

        detailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                detailDialog.dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailDialog.dismiss();
            }
        });

        // Read once into a local so that the anonymous listener can capture it; it must be
        // effectively final for that.
        String sharelink = payment.getShareLink();
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                detailDialog.dismiss();

                // An empty link gives a toast and sends no request.
                if (sharelink.equals("")) {
                    Toast.makeText(getActivity(), "Coming soon.", Toast.LENGTH_SHORT).show();
                } else {
                    // Started with execute() directly rather than through executeIfOnline, so no
                    // connectivity check runs first.
                    new PaymentDetailTask(sharelink).execute();
                }

            }
        });
    }

    // Requests a shortened form of the share link and shares the returned id.
    private class PaymentDetailTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Despite the name, this holds the share link passed in by showPaymentDetail.
         */
        String paymentId;
        private ProgressDialog progressDialog;

        PaymentDetailTask(String paymentId){
            this.paymentId = paymentId;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            HttpHelper paymentParser = new HttpHelper();
            // Sends the link to CommonUtilities.urlShortenerUrl; onPostExecute handles a null
            // result.
            JSONObject json = paymentParser.requestJson(CommonUtilities.urlShortenerUrl, paymentId);
            return json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses its own plain progress dialog with a message, separate from the shared pDialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject paymentjson) {

            progressDialog.dismiss();

            try {
                if (paymentjson != null) {
                    progressDialog.dismiss();

                    // What gets shared is the "id" value of the response, not the original link; a
                    // missing "id" lands in the catch and nothing is shared.
                    String sharingid = paymentjson.getString("id");
                    shareLink(sharingid);

                } else {
                    progressDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
