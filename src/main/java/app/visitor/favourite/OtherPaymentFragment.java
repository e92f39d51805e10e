/*
 * Collects a one-off payment (description, amount, e-mail), registers it with the server, hands
 * the server's reply to a payment gateway SDK, then shows the outcome. The continue button
 * validates and normalises the fields. submitPayment checks network and device, and
 * SubmitPaymentTask posts the form in the background, storing the response in fields that the UI
 * thread reads in onPostExecute. launchPayment builds a PaymentRequest from those server values
 * plus the entered amount, description and e-mail, and starts the gateway. onActivityResult turns
 * the gateway's result code into a success or failure dialog, whose OK button rebuilds the back
 * stack around TabPaymentFragment.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.TabPaymentFragment;

import sdk.core.common.PaymentGateway;
import sdk.core.common.request.PaymentRequest;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for an ad hoc payment; the result dialogs read fromFragmentRoot, so callers are
 * expected to pass "FRAGMENT_FROM_ROOT" in the arguments.
 */
public class OtherPaymentFragment extends Fragment {
    private static final String TAG = "OtherPaymentFragment";

    private LinearLayout rootLayout;
    private ImageButton backButton;
    private TextView hostNameText;
    private EditText descriptionEdit;
    private EditText amountEdit;
    /**
     * Last validated form values; launchPayment reads these fragment fields, not the task's
     * copies, so they must not change between submit and gateway launch.
     */
    private String description, amount, email;
    private EditText emailEdit;
    private Button continueButton;

    private String fromFragment, fromFragmentRoot;
    /**
     * Written by SubmitPaymentTask on its background thread and read back by its onPostExecute on
     * the UI thread.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    JSONArray dataArray;

    private SessionManager session;
    ProgressDialog progressDialog;

    private AlertDialog dialog;

    // params
    String paymentAction = "addOtherPayment";
    /**
     * One parameter set owned by the fragment; each SubmitPaymentTask writes its five keys into it
     * before sending.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * Overwritten in onCreate with session values; HashMap.get returns null for an absent key, so
     * token and companyName may end up null.
     */
    private String token = "", userType = "", companyName;

    private PaymentGateway paymentLauncher;
    private PaymentRequest paymentRequest;
    /**
     * Set when a request is handed to the gateway and cleared again in onResume.
     */
    private boolean paymentPending = false;

    /**
     * Fixed currency code and default amount copied into every PaymentRequest built by
     * launchPayment.
     */
    private String currency = "MYR";
    private String defaultAmount = "500";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and shown by SubmitPaymentTask.onPreExecute with a custom loading
        // layout.
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.loadSession();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String username = user.get("username");
        String condoId = user.get("condoid");
        String companyID = user.get("companyid");
        companyName = user.get("companyname");
        Log.d(TAG, "usertype: " + userType);

        // Arguments are optional; without them both fromFragment fields stay null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromFragmentRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(TAG, "bundle: " + bundle + fromFragment);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_other_payment, container, false);

        // Order matters: setupListeners dereferences the view fields that bindViews fills, so
        // binding must come first.
        initPaymentLauncher();
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    /**
     * Builds a non-cancellable dialog and stores it in the shared dialog field, which the OK
     * listener dismisses.
     */
    private void showSuccessDialog() {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        final View dialogView = dialogInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout)dialogView.findViewById(R.id.layout_root);
        Button btnOK = (Button)dialogView.findViewById(R.id.btn_ok);
        TextView textMsg = (TextView)dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            String msg = getResources().getString(R.string.txt_transaction_success);
            textMsg.setText(msg);
        } catch (Exception err) {
            Log.e(TAG, "" + err.getMessage());
        }

        dialog = builder.create();
        // ColorDrawable(0) is fully transparent, so only the custom layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // refresh tab payment
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fromFragmentRoot);
                bundle.putString("After_Payment", "Y");

                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Two navigation orders. For the bottom-menu root, the replace is committed
                // without a back-stack entry and the stack is then cleared. For any other root,
                // the stack is cleared first, then the replace is recorded under the root's name,
                // so Back from the payment tab returns to that root.
                if (fromFragmentRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                    popBackStack();
                } else {
                    // return to main fragment root
                    popBackStack();
                    // then replace TabPaymentFragment
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(fromFragmentRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Same layout and navigation as showSuccessDialog; only the icon and message differ.
     */
    private void showFailureDialog() {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        final View dialogView = dialogInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout)dialogView.findViewById(R.id.layout_root);
        Button btnOK = (Button)dialogView.findViewById(R.id.btn_ok);
        TextView textMsg = (TextView)dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView)dialogView.findViewById(R.id.img_icon);

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            String msg = getResources().getString(R.string.txt_transaction_fail);
            textMsg.setText(msg);
        } catch (Exception err) {
            Log.e(TAG, "" + err.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fromFragmentRoot);
                bundle.putString("After_Payment", "Y");

                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Same two navigation orders as in the success dialog.
                if (fromFragmentRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                    popBackStack();
                } else {
                    // return to main fragment root
                    popBackStack();
                    // then replace TabPaymentFragment
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(fromFragmentRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Popping inclusively by the id of entry 0 removes that entry and every entry above it. For
     * example, with stack [A, B, C], popping by A's id removes all three. With an empty stack
     * nothing happens. FragmentManager.popBackStack is asynchronous and runs with later pending
     * transactions.
     */
    private void popBackStack(){
        // get fragment stack
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            // pop all the fragment and remove the first from stack
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void initPaymentLauncher() {
        // Gateway singleton kept for launchPayment.
        paymentLauncher = PaymentGateway.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(paymentPending) {
            paymentPending =false;
        }
    }

    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the top back-stack entry, returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Touching the background hides the keyboard when the root has focus; returning false
        // leaves the event unconsumed so normal touch handling still runs.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Each of the three fields hides the keyboard when it loses focus.
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset errors.
                descriptionEdit.setError(null);
                amountEdit.setError(null);
                emailEdit.setError(null);

                // Read the entered values.
                description = descriptionEdit.getText().toString();
                amount = amountEdit.getText().toString().trim();

                // Normalises to two decimals: "12.5" parses to 12.5f and formats to "12.50", and
                // "0.004" formats to "0.00", which the zero check then rejects. Locale.ENGLISH
                // keeps "." as the decimal separator whatever the device locale.
                if(!amount.isEmpty()){
                    try {
                        amount = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(amount));
                        amount = amount.replaceAll(",","");
                        // Writes the normalised value back so the field shows the amount that will
                        // be sent.
                        amountEdit.setText(amount);
                    } catch (NumberFormatException e) {
                        // not a number, rejected below as a missing amount
                        amount = "";
                    }
                }

                email = emailEdit.getText().toString();

                // Checks run in the order description, amount, e-mail; only the first failing
                // field gets an error and focus.
                boolean cancel = false;
                View focusView = null;

                // Check for a description, a non-zero amount and a valid e-mail address.
                if (TextUtils.isEmpty(description)) {
                    String errorMsg = getString(R.string.txt_empty_payment_description);
                    descriptionEdit.setError(Html.fromHtml("<font face='serif'>" + errorMsg + "</font>" ));
                    focusView = descriptionEdit;
                    cancel = true;
                }
                else if ((TextUtils.isEmpty(amount)) || amount.equals("0") || amount.equals(".") || amount.equals("0.") || amount.equals("0.0") || amount.equals("0.00") || amount.equals(".0") || amount.equals(".00")) {
                    String errorMsg = getString(R.string.txt_empty_payment_amount);
                    amountEdit.setError(Html.fromHtml("<font face='serif'>" + errorMsg + "</font>" ));
                    focusView = amountEdit;
                    cancel = true;
                }else if ((TextUtils.isEmpty(email)) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    String errorMsg = getString(R.string.txt_invalid_email_address);
                    emailEdit.setError(Html.fromHtml("<font face='serif'>" + errorMsg + "</font>" ));
                    focusView = emailEdit;
                    cancel = true;
                }

                // Every branch that sets cancel also sets focusView, so it is non-null here.
                if(cancel) {
                    focusView.requestFocus();
                }else {
                    submitPayment(description, amount, email);
                }
            }
        });

    }

    /**
     * Looks up the form views by id and sets the fixed screen title.
     */
    public void bindViews(View rootView) {
        rootLayout = (LinearLayout)rootView.findViewById(R.id.ll_root);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView)rootView.findViewById(R.id.tv_host_name);
        descriptionEdit = (EditText)rootView.findViewById(R.id.edt_description);
        amountEdit = (EditText)rootView.findViewById(R.id.edt_amount);
        emailEdit = (EditText)rootView.findViewById(R.id.edt_email);
        continueButton = (Button)rootView.findViewById(R.id.btn_continue);

        hostNameText.setText(getResources().getString(R.string.txt_other_payment));
    }

    /**
     * Starts the task only when both network and device checks pass; otherwise it dismisses any
     * shared progress dialog and shows a message. execute returns at once, so isLoggedInFlag is
     * cleared before the request finishes.
     */
    private void submitPayment(String description, String amount, String email) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SubmitPaymentTask(paymentAction,token,description,amount,email).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * AsyncTask makes the values written in doInBackground visible to onPostExecute, which runs on
     * the UI thread after it.
     */
    private class SubmitPaymentTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String description;
        private final String amount;
        private final String email;
        /**
         * Gateway values taken from the response; they stay null until parsed.
         */
        private String paymentId, orderNumber, serviceId, password, merchantReturnUrl, gatewayUrl, payerName, mobile, customerIp;

        SubmitPaymentTask(String action, String token,String description,String amount,String email) {
            this.action = action;
            this.token = token;
            this.description = description;
            this.amount = amount;
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Request keys the server reads: action, session token and the three form values.
            requestParams.putString("sAction",action);
            requestParams.putString("sToken",token);
            requestParams.putString("sDescription", description);
            requestParams.putString("sAmount", amount);
            requestParams.putString("sEmail", email);

            responseData = apiClient.send(requestParams);

            // Boolean.parseBoolean is true only for "true" in any case; any other text gives
            // false.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            // the response carries the gateway password, so only the outcome is logged
            Log.d("RESPONSE", "success: " + success);

            // check whether can get json from url or not
            if (success) {
                try {

                    // The "data" value is parsed as a JSON array. Each element overwrites the
                    // fields, so with several elements the last one's values are used, and with an
                    // empty array they stay null.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i< dataArray.length(); i++){
                        JSONObject c = dataArray.getJSONObject(i);

                        paymentId = c.getString("paymentid");
                        orderNumber = c.getString("ordernumber");
                        serviceId = c.getString("serviceid");
                        password = c.getString("password");
                        merchantReturnUrl = c.getString("merchantreturnurl");
                        gatewayUrl = c.getString("ghlgateway");
                        payerName = c.getString("name");
                        mobile = c.getString("mobile");
                        customerIp = c.getString("custip");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancellable spinner; after show, the custom indicator layout replaces the
            // dialog's content.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before either branch so the spinner never stays over the result.
            progressDialog.dismiss();

            if (success) {
                // Passes the task's parsed gateway values; amount, description and e-mail come
                // from the fragment fields.
                launchPayment("payment",paymentId,orderNumber,serviceId,password,merchantReturnUrl,gatewayUrl,payerName,mobile,customerIp);
            }else {
                CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }

    /**
     * Only the "payment" action builds a request; any other value leaves it null and nothing is
     * launched.
     */
    private void launchPayment(String action, String paymentId, String orderNumber, String serviceId, String password, String merchantReturnUrl, String gatewayUrl, String payerName, String mobile, String customerIp) {
        PaymentRequest request;

        switch (action) {
            case "payment":
                request = new PaymentRequest();
                request.setServiceId(serviceId);
                request.setPassword(password);
                // amount, description and email are the fragment fields set by the continue
                // handler just before submitting.
                request.setAmount(amount);
                request.setPaymentDescription(description);
                request.setCustomerName(payerName);
                request.setCustomerPhone(mobile);
                request.setCustomerEmail(email);
                request.setCustomerIp(customerIp);
                request.setMerchantName(companyName);
                request.setPaymentId(paymentId);
                request.setOrderNumber(orderNumber);
                request.setCurrencyCode(currency);
                request.setLanguageCode("EN");
                request.setDefaultAmount(defaultAmount);
                request.setTransactionType("SALE");
                request.setPaymentMethod("ANY");
                request.setGatewayUrl(gatewayUrl);
                request.setMerchantReturnUrl(merchantReturnUrl);
                // The server's return URL is used as both the return and the callback URL.
                request.setMerchantCallbackUrl(merchantReturnUrl);

                break;
            default:
                request = null;
                break;
        }

        // Stores the request and marks it pending before handing its Bundle form and the activity
        // to the gateway.
        if (request != null) {
            paymentRequest = request;
            paymentPending = true;
            Bundle payment = request.toBundle();
            paymentLauncher.startPayment(payment,getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity result code: " + requestCode + ", results: " + resultCode);

        // Only request code 321 is handled. Result code 0 shows the success dialog, 1 and -999
        // show the failure dialog, and any other code is only logged.
        if(requestCode == 321) {
            switch (resultCode) {
                case 0:
                    Log.d(TAG, "onActivityResult: payment successful");
                    // runOnUiThread runs the dialog immediately when already on the UI thread,
                    // otherwise posts it there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessDialog();
                        }
                    });

                    break;
                case 1:
                    Log.d(TAG, "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });

                    break;
                case -999:
                    Log.d(TAG, "onActivityResult: payment failure");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });

                    break;
                default:
                    Log.d(TAG, "onActivityResult: " + resultCode);
                    break;
            }

            // Runs for every result code under this request code, including those only logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // re-enable the buttons once the payment screen returns
                    backButton.setEnabled(true);
                    continueButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Hides the soft keyboard attached to the window that holds the given view.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
