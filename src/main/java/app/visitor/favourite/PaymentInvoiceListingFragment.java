/*
 * Loads a user's unpaid invoices grouped under billing accounts, lets the user tick invoices and
 * edit the amount for each, and sends the chosen total to a payment gateway. onCreate reads the
 * session token and the accounting-software setting; onCreateView binds views and calls
 * setupListeners, which starts InvoiceLoadTask. That task fills the accounts and invoices lists,
 * sizes the shared view arrays, then calls addAccountSection once per account in order, since each
 * call moves invoiceOffset forward. Check boxes, focus changes and text edits keep each Invoice
 * and its BankAccount totals in step, and the pay button runs PaymentRequestTask, whose server
 * reply feeds startPayment. The gateway's result returns through onActivityResult and ends in a
 * success or failure dialog that rebuilds navigation around TabPaymentFragment.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.TabPaymentFragment;

import billing.invoice.model.BankAccount;
import billing.invoice.model.Invoice;

import sdk.core.common.PaymentGateway;
import sdk.core.common.request.PaymentRequest;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI listeners and the two AsyncTask inner classes share the fields below: each task writes args,
 * apiResponse, requestSucceeded and dataArray on its background thread, and its onPostExecute then
 * reads them on the main thread.
 */
public class PaymentInvoiceListingFragment extends Fragment {
    /**
     * Holds whichever result dialog is showing, success or failure, so the OK button listener
     * created with it can dismiss it.
     */
    private AlertDialog dialog;

    private LinearLayout paymentLayout, invoiceParent;
    private TextView hostName;
    private ImageButton backButton;
    private ScrollView scrollView;
    private ProgressDialog progressDialog;

    /**
     * Server action names sent as the sAction parameter. InvoiceLoadTask compares its action to
     * invoicesAction by reference, so it must be given this exact field.
     */
    private String invoicesAction = "getMyInvoicesPayment";
    private String paymentAction = "addInvoicePayment2";
    /**
     * Request parameters for the web service; each task's doInBackground replaces this object
     * before filling it.
     */
    private MultipartParams args = new MultipartParams();
    private String token = "";
    private String companyName = "";
    /**
     * Raw JSON text of the account and invoice arrays from the last parsed element, kept only
     * while the load task parses.
     */
    private String accountJson;
    private String invoiceJson;
    private JSONArray dataArray;
    /**
     * Map returned by WebServiceClient.send; both tasks read its "success" and "data" entries.
     */
    private HashMap<String, Object> apiResponse;

    /**
     * Accounts in the order the server returned them. The index in this list is the index into the
     * per-account view arrays and the section order on screen.
     */
    private ArrayList<BankAccount> accounts = new ArrayList<BankAccount>();
    /**
     * Flat list of every invoice that matched an account, added in account order and then server
     * order. A position in this list is the index into the per-invoice view arrays, so it must
     * stay in step with the offsets used in addAccountSection.
     */
    private ArrayList<Invoice> invoices = new ArrayList<Invoice>();

    private SessionManager sessionStore;
    /**
     * Boxed result of the most recent request; it is null until a task's doInBackground has run.
     */
    private Boolean requestSucceeded;
    private AccountSettingManager preferences;

    /**
     * invoiceOffset is the flat position of the first invoice of the account being built, and
     * childCount is the running total of invoices up to and including that account. With accounts
     * holding 2 and 3 invoices, the first section uses positions 0 to 1, then the offset becomes 2
     * and childCount 5, so the second uses 2 to 4. childIndex is the loop counter for that range.
     */
    private int invoiceOffset = 0, invoiceCount = 0, childCount = 0, childIndex = 0;

    /**
     * View arrays indexed by flat invoice position, sized to invoiceCount in
     * InvoiceLoadTask.onPostExecute before any section is built.
     */
    private RelativeLayout[] errorLayouts;
    private LinearLayout[] childLayouts;
    private LinearLayout[] childClickLayouts;
    private TextInputLayout[] amountLayouts;
    /**
     * totalTexts and titleTexts and totalLabels are indexed by account, while invoiceNoTexts,
     * descriptionTexts and balanceTexts are indexed by flat invoice position.
     */
    private TextView[] totalTexts, invoiceNoTexts, descriptionTexts, balanceTexts, titleTexts, totalLabels;
    private EditText[] amountFields;
    private CheckBox[] checkBoxes;
    /**
     * One pay button per account section, sized to accounts.size().
     */
    private Button[] payButtons;

    /**
     * Set to true by startPayment just before the gateway is launched and cleared the next time
     * this fragment resumes.
     */
    private boolean paymentPending = false;

    /**
     * Root origin taken from the FRAGMENT_FROM_ROOT argument; the result dialogs forward it to
     * TabPaymentFragment and use it as the back stack entry name.
     */
    private String fragmentFrom = "";
    /**
     * Gateway request defaults: currency and amountLimit go into every PaymentRequest, and
     * accountingSoftware is replaced by the stored setting in onCreate.
     */
    private String currency = "MYR";
    private String amountLimit = "500";
    private String accountingSoftware = "IFCA";
    private PaymentGateway paymentGateway;
    /**
     * Last request handed to the gateway, kept after launch together with paymentPending.
     */
    private PaymentRequest paymentRecord;

    /**
     * Shows a non-cancellable dialog with the success icon and message; pressing OK swaps in
     * TabPaymentFragment with an After_Payment marker and clears the back stack as described in
     * popBackStack.
     */
    private void showSuccessDialog() {
        View dialogview = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogbox = new AlertDialog.Builder(getActivity());
        dialogbox.setView(dialogview);
        dialogbox.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout)
                dialogview.findViewById(R.id.layout_root);
        final Button okButton = (Button)
                dialogview.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView)
                dialogview.findViewById(R.id.tv_msg);
        ImageView image = (ImageView)
                dialogview.findViewById(R.id.img_icon);

        // A failure setting the icon or text is only logged, so the dialog still appears with the
        // layout's default content.
        try {

            image.setImageResource(R.drawable.dialog_icon_thick);
            msgTxt.setText(getResources().getString(R.string.txt_transaction_success));

        }catch(Exception e){

            Log.e("PaymentInvoiceListingFragment", ""+e.getMessage());
        }

        dialog = dialogbox.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // Arguments for TabPaymentFragment: the root origin under FRAGMENT_FROM and the
                // value "Y" under After_Payment.
                Bundle listingBundle = new Bundle();
                listingBundle.putString("FRAGMENT_FROM", fragmentFrom);
                listingBundle.putString("After_Payment", "Y");

                Fragment tabPaymentFragment = new TabPaymentFragment();
                tabPaymentFragment.setArguments(listingBundle);

                // getSupportFragmentManager is called on the hosting activity, so the fragment
                // must still be attached when OK is pressed.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                //Below is to clear all back stack.

                if (fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")){

                    // From the residence home bottom menu, the tab fragment replaces the container
                    // with no back stack entry and the stack is popped afterwards, so no entry
                    // leads back into this invoice flow.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, tabPaymentFragment);
                    fragmentTransaction.commit();

                    popBackStack();

                }else{

                    // From any other origin, the stack is popped first and the new tab fragment is
                    // then recorded under the fragmentFrom name, leaving one entry above the
                    // cleared stack.
                    popBackStack();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, tabPaymentFragment);
                    fragmentTransaction.addToBackStack(fragmentFrom);
                    fragmentTransaction.commit();

                }

            }
        });
    }

    /**
     * Pops the stack down to and including its bottom entry, found by that entry's name; on an
     * empty stack it does nothing. If the bottom entry was added with a null name, FragmentManager
     * pops only the top entry instead. The pop is queued, not immediate, so it runs in order with
     * transactions committed before it.
     */
    private void popBackStack(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if(fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(first.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Fetches the shared gateway instance; onCreateView calls this before any task starts, so
     * startPayment finds it set.
     */
    private void initPaymentGateway() {
        paymentGateway = PaymentGateway.getInstance();
    }

    /**
     * Coming back to the screen, for example after the gateway activity closes, clears the pending
     * flag that startPayment set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (paymentPending) {
            paymentPending = false;
        }
    }

    /**
     * Starts InvoiceLoadTask only when both the network check and the device check pass; otherwise
     * it closes any shared progress dialog and shows the matching message.
     */
    public void loadInvoices() {

        if (CommonUtilities.isNetworkAvailable(getActivity())){

            if (CommonUtilities.isDeviceCheckPassed()){

                // The counters are zeroed before the task runs because addAccountSection reads
                // invoiceOffset as the start of the first account's invoices.
                invoiceCount = 0;
                invoiceOffset = 0;

                new InvoiceLoadTask(invoicesAction, token).execute();
                // Clears the shared isLoggedInFlag once the request is queued; submitPayment does
                // the same.
                CommonUtilities.isLoggedInFlag = false;

            }else{

                // This branch and the one below dismiss the dialog held by CommonUtilities, not
                // this fragment's progressDialog.
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }

        }else{

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Starts the invoice load first; the task completes asynchronously, so the listeners attached
     * below are in place before its results are drawn.
     */
    public void setupListeners(){

        loadInvoices();

        // Back pops only the top back stack entry, unlike the full clear done after a payment.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Touching the layout or the scroll view hides the keyboard when that view has focus.
        // Returning false lets the touch continue to scrolling and to child views.
        paymentLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
    }

    /**
     * Reads the session user and arguments once per fragment instance; the token read here is sent
     * by both tasks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One progress dialog is shared by both tasks, tied to this activity.
        progressDialog = new ProgressDialog(getActivity());

        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.init();

        HashMap<String, String> user = sessionStore.getUserDetails();
        token = user.get("token");
        String user_id = user.get("userid");
        String company_id = user.get("companyid");
        companyName = user.get("companyname");
        String user_type = user.get("usertype");

        Bundle bundle = this.getArguments();
        // Without arguments fragmentFrom keeps its empty default; with them it takes the
        // FRAGMENT_FROM_ROOT value, while FRAGMENT_FROM is read but not kept.
        if (bundle != null) {

            String fromWhichFragment = bundle.getString("FRAGMENT_FROM");
            fragmentFrom = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d("PaymentInvoiceListingFragment", "bundle: "+bundle);
        }

        preferences = new AccountSettingManager(getActivity().getApplicationContext());

        // The stored value replaces the field default and selects the balance-line format in
        // addAccountSection.
        accountingSoftware = preferences.getAccountingValue("accountingSoftwareType");
    }

    /**
     * Builds one account section and its invoice rows. It needs the view arrays sized, childCount
     * already raised to include this account's invoices, and invoiceOffset at this account's first
     * flat position. Rows read an invoice through the account's own list with position -
     * invoiceOffset and through the flat invoices list with position; both refer to the same
     * Invoice object because the load task adds one instance to both lists.
     */
    public void addAccountSection(final int index){

        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_single_invoice_payment_parent,null);

        titleTexts[index] = view.findViewById(R.id.tv_parent_title);
        childLayouts[index] = view.findViewById(R.id.ll_invoice_child);
        totalLabels[index] = view.findViewById(R.id.txt_total);
        totalTexts[index] = view.findViewById(R.id.tv_total_amount);
        payButtons[index] = view.findViewById(R.id.btn_pay_now);

        // The balance text starts from the account's amount, and the total line shows currency
        // plus that text.
        accounts.get(index).setBalanceText(accounts.get(index).getAmount());

        totalTexts[index].setText(accounts.get(index).getCurrency() + " " + accounts.get(index).getBalanceText());

        // Clears any rows left in this section's child layout before rows are added.
        childLayouts[index].removeAllViews();

        if (childCount > 0) {

            // The loop counter is a field, so each listener captures its own final copy, position,
            // instead of reading childIndex later.
            for (childIndex = invoiceOffset; childIndex < childCount; childIndex++) {

                View childView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_invoice_payment_child, null);

                checkBoxes[childIndex] = childView.findViewById(R.id.cb_confirm);
                childClickLayouts[childIndex] = childView.findViewById(R.id.ll_child1);
                invoiceNoTexts[childIndex] = childView.findViewById(R.id.tv_invoice_no);
                descriptionTexts[childIndex] = childView.findViewById(R.id.tv_description);
                balanceTexts[childIndex] = childView.findViewById(R.id.tv_balance);
                amountFields[childIndex] = childView.findViewById(R.id.edt_amount_to_pay);
                amountLayouts[childIndex] = childView.findViewById(R.id.input_layout_amount);
                errorLayouts[childIndex] = childView.findViewById(R.id.rl_amount_error);

                String invoiceID, invoiceNo, description, balance, dueDate, templateType;
                final int position = childIndex;

                // Converts the flat position to this account's local index; the second account's
                // first invoice at position 2 with invoiceOffset 2 reads local index 0.
                invoiceID = accounts.get(index).getInvoices().get(position - invoiceOffset).getInvoiceId();
                invoiceNo = accounts.get(index).getInvoices().get(position - invoiceOffset).getInvoiceNo();
                description = accounts.get(index).getInvoices().get(position - invoiceOffset).getDescription();
                balance = accounts.get(index).getInvoices().get(position - invoiceOffset).getBalance();
                dueDate = accounts.get(index).getInvoices().get(position - invoiceOffset).getDueDate();
                templateType = accounts.get(index).getInvoices().get(position - invoiceOffset).getTemplateType();

                // An empty invoice number or balance leaves that text view at the visibility set
                // in the row layout.
                if (!invoiceNo.equalsIgnoreCase("")) {

                    invoiceNoTexts[position].setText(getResources().getString(R.string.txt_invoice_no_) + ": " + invoiceNo);
                    invoiceNoTexts[position].setVisibility(View.VISIBLE);
                }

                if (!balance.equalsIgnoreCase("")) {

                    // Three balance formats: with the SQL_ACC setting a total-outstanding label;
                    // for an ELECTRICITY template a balance with no due date; otherwise the
                    // balance followed by the due-on string with [date] replaced by the due date.
                    if (accountingSoftware.equalsIgnoreCase("SQL_ACC")) {

                        balanceTexts[position].setText(getResources().getString(R.string.txt_total_outstanding) + ": "
                                + accounts.get(index).getCurrency() + " " + balance);

                    } else if (templateType.equalsIgnoreCase("ELECTRICITY")) {

                        balanceTexts[position].setText((getResources().getString(R.string.txt_balance) + " " + accounts.get(index).getCurrency() + " " + balance));

                    } else {

                        balanceTexts[position].setText((getResources().getString(R.string.txt_balance) + " " + accounts.get(index).getCurrency() + " " + balance + " " + getResources().getString(R.string.txt_due_on).replace("[date]", dueDate)));
                    }

                    balanceTexts[position].setVisibility(View.VISIBLE);
                }

                // The amount field starts with the full balance text. Listeners are attached after
                // this, so the watcher does not run for this first value.
                amountFields[position].setText(invoices.get(position).getBalance());

                final int finalIndex = index;

                // Tapping anywhere on the row flips the check box, which fires the checked-change
                // listener below.
                childClickLayouts[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (checkBoxes[position].isChecked()) {

                            checkBoxes[position].setChecked(false);

                        } else {

                            checkBoxes[position].setChecked(true);
                        }
                    }
                });

                // Keeps the invoice and its account totals in step when the box changes. The
                // account amount always changes by the invoice's current amountToPay, while
                // amountPaid changes by the full balance. Example: account amount 30, field "50",
                // balance "120.50": checking gives amount 80 and amountPaid up by 120.5;
                // unchecking gives amount 30 and amountPaid back down by 120.5.
                checkBoxes[position].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        try {

                            Log.d("PaymentInvoiceListingFragment", "edtamounttopay value: " + amountFields[position].getText().toString());

                            if (b == true) {

                                // On check, a field value of zero falls back to the full balance.
                                // An empty field makes Float.parseFloat throw
                                // NumberFormatException, caught below, so nothing is updated.
                                if ((Float.parseFloat(amountFields[position].getText().toString()) != 0)) {

                                    invoices.get(position).setAmountToPay(Float.parseFloat(amountFields[position].getText().toString()));
                                    invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                                } else {

                                    invoices.get(position).setAmountToPay(Float.parseFloat(invoices.get(position).getBalance()));
                                    invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                                }

                                // ignoreAmount is called with the current amount before the amount
                                // is changed; the two branches and the text watcher all follow
                                // this order.
                                accounts.get(finalIndex).ignoreAmount(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(accounts.get(finalIndex).getAmount()+ invoices.get(position).getAmountToPay());

                                accounts.get(finalIndex).setAmountPaid(accounts.get(finalIndex).getAmountPaid()+ Float.parseFloat(invoices.get(position).getBalance()));

                                // The new amount is stored as balance text and then read back from
                                // that text, so later arithmetic starts from the same value the
                                // total label shows.
                                accounts.get(finalIndex).setBalanceText(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(Float.parseFloat(accounts.get(finalIndex).getBalanceText()));
                                // isFullyPaid marks a ticked invoice; the text watcher changes
                                // account totals only while it is true.
                                invoices.get(position).setFullyPaid(true);
                                invoices.get(position).setSelected(true);

                                // The editable amount box shows only for ticked invoices.
                                amountLayouts[position].setVisibility(View.VISIBLE);

                            } else {

                                // On uncheck, the value subtracted is what the field holds, with
                                // an empty field counted as 0.
                                if (!amountFields[position].getText().toString().equalsIgnoreCase("")){

                                    invoices.get(position).setAmountToPay(Float.parseFloat(amountFields[position].getText().toString()));
                                    invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                                }else{

                                    invoices.get(position).setAmountToPay(0f);
                                    invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                                }

                                accounts.get(finalIndex).ignoreAmount(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(accounts.get(finalIndex).getAmount() - invoices.get(position).getAmountToPay());

                                accounts.get(finalIndex).setAmountPaid(accounts.get(finalIndex).getAmountPaid()- Float.parseFloat(invoices.get(position).getBalance()));

                                accounts.get(finalIndex).setBalanceText(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(Float.parseFloat(accounts.get(finalIndex).getBalanceText()));
                                // After the subtraction, amountToPay and the field go back to the
                                // full balance. isFullyPaid is cleared before setText, so the text
                                // watcher that setText fires does not change the account total
                                // again.
                                invoices.get(position).setAmountToPay(Float.parseFloat(invoices.get(position).getBalance()));
                                invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());
                                invoices.get(position).setFullyPaid(false);
                                invoices.get(position).setSelected(false);

                                amountLayouts[position].setVisibility(View.GONE);
                                errorLayouts[position].setVisibility(View.GONE);

                                amountFields[position].setText(invoices.get(position).getBalance());

                            }

                            // Refreshes the section total from the stored balance text after
                            // either branch.
                            totalTexts[finalIndex].setText(accounts.get(finalIndex).getCurrency()+" "+accounts.get(finalIndex).getBalanceText());

                            // The pay button is enabled only when the account reports
                            // isAllSelected; the grey colour marks it as disabled.
                            if (!accounts.get(finalIndex).isAllSelected()){

                                payButtons[finalIndex].setEnabled(false);
                                payButtons[finalIndex].setBackgroundColor(getResources().getColor(R.color.common_grey_line_color));

                            }else{

                                payButtons[finalIndex].setEnabled(true);
                                payButtons[finalIndex].setBackgroundColor(getResources().getColor(R.color.common_text_color));
                            }

                        } catch (IndexOutOfBoundsException e) {

                            e.printStackTrace();

                        } catch (NumberFormatException e) {

                            e.printStackTrace();
                        }
                    }
                });

                // Both gaining and losing focus copy the field into amountToPay, with empty text
                // counted as 0; account totals are not touched here. On losing focus the keyboard
                // hides and the field is rewritten with the formatted amount.
                amountFields[position].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {

                        try {

                            if (!amountFields[position].getText().toString().equalsIgnoreCase("")){

                                invoices.get(position).setAmountToPay(Float.parseFloat(amountFields[position].getText().toString()));
                                invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                            }else{

                                invoices.get(position).setAmountToPay(0f);
                                invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                            }

                            if (!focused){

                                hideKeyboard(view);

                                // Rewriting the text fires the text watcher. Because amountToPay
                                // already equals the field value, its delta is zero: with amount
                                // 80 and "50" becoming "50.00", 80 - 50 + 50 leaves 80.
                                amountFields[position].setText(invoices.get(position).getFormattedAmount());


                                Log.d("PaymentInvoiceListingFragment", "not focused: "+position);

                            }else{

                                Log.d("PaymentInvoiceListingFragment", "focused: "+position);

                            }
                        }catch (NumberFormatException e) {

                            e.printStackTrace();
                        }

                    }
                });

                // Validates typed amounts and moves the account total by the difference between
                // the new value and the old amountToPay.
                amountFields[position].addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Clears any error shown on the field before the new text is checked.
                        amountFields[position].setError(null);

                        try {

                            float amount = 0f;

                            if (!s.toString().equalsIgnoreCase("")) {

                                amount = Float.parseFloat(s.toString());

                                // Float.parseFloat("-0") gives -0.0f, which equals 0, so this
                                // turns it into 0f.
                                if (amount == 0) {

                                    amount = 0f;

                                }

                                // Limits apply only when the text has a dot. More than five digits
                                // before the dot drops the last of them, so "123456.7" becomes
                                // "12345.7"; more than two after it drops the last character, so
                                // "12.345" becomes "12.34". Deleting from the Editable calls this
                                // watcher again with the shorter text before this call re-reads
                                // the field.
                                if (s.toString().contains(".")) {
                                    String beforeAmount = s.toString().substring(0, s.toString().indexOf("."));
                                    String afterAmount = s.toString().substring(s.toString().indexOf(".") + 1);
                                    if (beforeAmount.length() > 5) {
                                        amountFields[position].getText().delete(beforeAmount.length() - 1, beforeAmount.length());
                                    }
                                    if (afterAmount.length() > 2) {
                                        amountFields[position].getText().delete(amountFields[position].getText().length() - 1, amountFields[position].getText().length());
                                    }
                                    amount = Float.parseFloat(amountFields[position].getText().toString());
                                }
                            }

                            // Typing changes the account total only for a ticked invoice. Example:
                            // amount 80, amountToPay 50, new text "60" gives 80 - 50 + 60 = 90.
                            // The nested watcher call after a trim has already stored the new
                            // value, so the outer pass adds zero.
                            if (invoices.get(position).isFullyPaid()) {

                                accounts.get(finalIndex).ignoreAmount(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(accounts.get(finalIndex).getAmount() - invoices.get(position).getAmountToPay()+amount);

                                accounts.get(finalIndex).setBalanceText(accounts.get(finalIndex).getAmount());

                                accounts.get(finalIndex).setAmount(Float.parseFloat(accounts.get(finalIndex).getBalanceText()));

                                invoices.get(position).setAmountToPay(amount);
                                invoices.get(position).setFormattedAmount(invoices.get(position).getAmountToPay());

                                totalTexts[finalIndex].setText(accounts.get(finalIndex).getCurrency()+" "+accounts.get(finalIndex).getBalanceText());

                                // An invalid amount shows the error row and disables pay; a valid
                                // one hides the error, and pay then follows isAllSelected.
                                if (invoices.get(position).isValid()) {

                                    errorLayouts[position].setVisibility(View.GONE);

                                    if (accounts.get(finalIndex).isAllSelected()) {

                                        payButtons[finalIndex].setEnabled(true);
                                        payButtons[finalIndex].setBackgroundColor(getResources().getColor(R.color.common_text_color));
                                    } else {

                                        payButtons[finalIndex].setEnabled(false);
                                        payButtons[finalIndex].setBackgroundColor(getResources().getColor(R.color.common_grey_line_color));
                                    }
                                } else {

                                    errorLayouts[position].setVisibility(View.VISIBLE);

                                    payButtons[finalIndex].setEnabled(false);
                                    payButtons[finalIndex].setBackgroundColor(getResources().getColor(R.color.common_grey_line_color));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Rows are appended in flat position order under this account's section.
                childLayouts[finalIndex].addView(childView);

            }

            // next account's invoices start where this account's end
            invoiceOffset = childCount;
        }

        // Html.fromHtml renders any markup in the account label instead of showing the tags.
        titleTexts[index].setText(Html.fromHtml(accounts.get(index).getAccountLabel()));

        totalLabels[index].setText(getResources().getString(R.string.txt_total) + ":");

        // Pay submits only when the account's isPositive check passes. Server fields: account id,
        // invoice details, and balance text as the total. The invoice ids become the gateway
        // description and the amount text the gateway amount; PaymentRequestTask passes these two
        // through to startPayment without sending them to the server.
        payButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                if (accounts.get(index).isPositive()) {

                    // The amount text is refreshed from the current amount just before submission,
                    // so it reflects the latest ticks and edits.
                    accounts.get(index).setAmountText(accounts.get(index).getAmount());

                    Log.d("PaymentInvoiceListingFragment", "id: " + accounts.get(index).getAccountId() + " arrinvoices: " + accounts.get(index).getInvoiceDetails() + " currentamount: " + accounts.get(index).getAmount() + " finaldesc: " + accounts.get(index).getInvoiceIds() + " finalamount: " + accounts.get(index).getAmountText());
                    submitPayment(accounts.get(index).getAccountId(), accounts.get(index).getInvoiceDetails(), accounts.get(index).getBalanceText(), accounts.get(index).getInvoiceIds(), accounts.get(index).getAmountText());
                }
            }
        });

        // Sections are added in the order this method is called, which InvoiceLoadTask makes
        // account order.
        invoiceParent.addView(view);
    }

    /**
     * Must run before setupListeners, which attaches listeners to these views.
     */
    public void bindViews(View view) {

        paymentLayout = (LinearLayout) view.findViewById(R.id.ll_payment);
        hostName = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        invoiceParent = (LinearLayout) view.findViewById(R.id.ll_invoice_parent);
        scrollView = (ScrollView) view.findViewById(R.id.sv_invoice);

        hostName.setText(getResources().getString(R.string.txt_invoice_payment));
    }

    /**
     * Turns a two-character gateway reason code into a localised message. Matching is by String
     * equals, so it is case-sensitive, and any other code returns the literal "Unknown reason.",
     * which showFailureDialog compares against to choose what to display.
     */
    private String getFpxErrorMessage(String aCode) {
        String reason;

        switch (aCode) {

            case "12":
                reason = getResources().getString(R.string.txt_invalid_transaction); // Invalid transaction
                break;
            case "13":
                reason = getResources().getString(R.string.txt_invalid_amount); // Invalid amount
                break;
            case "20":
                reason = getResources().getString(R.string.txt_invalid_response); // Invalid response
                break;
            case "47":
                reason = getResources().getString(R.string.txt_invalid_currency); // Invalid currency
                break;
            case "51":
                reason = getResources().getString(R.string.txt_insufficient_funds); // Insufficient fund
                break;
           case "57":
                reason = getResources().getString(R.string.txt_transaction_not_permitted); // Transaction not permitted
                break;
            case "70":
                reason = getResources().getString(R.string.txt_invalid_serial_number); // Invalid serial number
                break;
            case "77":
                reason = getResources().getString(R.string.txt_invalid_buyer_name_or_buyer_id); // Invalid Buyer’s Name or Buyer’s ID
                break;
            case "78":
                reason = getResources().getString(R.string.txt_decryption_failed); // Decryption failed
                break;
            case "79":
                reason = getResources().getString(R.string.txt_host_decline_when_down); // Host decline when Down
                break;
            case "80":
                reason = getResources().getString(R.string.txt_buyer_cancel_transaction); // Buyer cancel transaction
                break;
            case "83":
                reason = getResources().getString(R.string.txt_invalid_transaction_model); // Invalid Transaction Model
                break;
            case "84":
                reason = getResources().getString(R.string.txt_invalid_transaction_type); // Invalid Transaction Type
                break;
            case "85":
                reason = getResources().getString(R.string.txt_internal_error_at_bank_system); // Internal error at bank system
                break;
            case "87":
                reason = getResources().getString(R.string.txt_debit_failed_exception_handling); // Debit Failed (Exception handling)
                break;
            case "88":
                reason = getResources().getString(R.string.txt_credit_failed_exception_handling); // Credit Failed (Exception Handling)
                break;
            case "89":
                reason = getResources().getString(R.string.txt_transaction_not_received_exception_handling); // Transaction not received (Exception Handling)
                break;
            case "96":
                reason = getResources().getString(R.string.txt_system_malfunction); // System malfunction
                break;
            case "98":
                reason = getResources().getString(R.string.txt_MAC_error); // MAC error
                break;
            case "03":
                reason = getResources().getString(R.string.txt_invalid_merchant); // Invalid Merchant
                break;
            case "05":
                reason = getResources().getString(R.string.txt_seller_account_closed); // Seller’s account closed
                break;
            case "14":
                reason = getResources().getString(R.string.txt_invalid_buyer_account); // Invalid Buyer’s Account
                break;
            case "30":
                reason = getResources().getString(R.string.txt_transaction_not_supported_for_model_or_format_error); // Transaction not supported (for Model or Format Error)
                break;
            case "31":
                reason = getResources().getString(R.string.txt_invalid_bank); // Invalid Bank
                break;
            case "39":
                reason = getResources().getString(R.string.txt_no_credit_account); // No Credit Account
                break;
            case "45":
                reason = getResources().getString(R.string.txt_duplicate_seller_order_number); // Duplicate Seller Order Number
                break;
            case "46":
                reason = getResources().getString(R.string.txt_invalid_seller_exchange_or_seller); // Invalid Seller, Exchange or Seller
                break;
            case "48":
                reason = getResources().getString(R.string.txt_transaction_limit_exceeded); // Transaction Limit Exceeded
                break;
            case "53":
                reason = getResources().getString(R.string.txt_no_savings_account); // No Savings Account
                break;
            case "61":
                reason = getResources().getString(R.string.txt_withdrawal_limit_exceeded); // Withdrawal limit exceeded
                break;
            case "65":
                reason = getResources().getString(R.string.txt_withdrawal_frequency_exceeded); // Withdrawal frequency exceeded
                break;
            case "72":
                reason = getResources().getString(R.string.txt_duplicate_exchange_order_number); // Duplicate Exchange Order Number
                break;
            case "76":
                reason = getResources().getString(R.string.txt_transaction_not_found); // Transaction not found
                break;
            case "93":
                reason = getResources().getString(R.string.txt_transaction_cannot_be_completed); // Transaction cannot be completed
                break;
            case "99":
                reason = getResources().getString(R.string.txt_pending_for_authorization); // Pending for Authorization
                break;
            case "FE":
                reason = getResources().getString(R.string.txt_internal_error); // Internal Error
                break;
            case "BC":
                reason = getResources().getString(R.string.txt_transaction_cancelled_by_customer); // Transaction cancelled by Customer
                break;
            case "OE":
                reason = getResources().getString(R.string.txt_transaction_rejected_as_not_in_FPX_operating_hours); // Transaction rejected as not in FPX operating hours
                break;
            case "OF":
                reason = getResources().getString(R.string.txt_transaction_timeout); // Transaction timeout
                break;
            case "OA":
                reason = getResources().getString(R.string.txt_session_timeout_at_FPX_entry_page); // Session Timeout at FPX entry page
                break;
            case "SB":
                reason = getResources().getString(R.string.txt_invalid_seller_bank_code); // Invalid seller bank code
                break;
            case "XA":
                reason = getResources().getString(R.string.txt_invalid_source_IP_address); // Invalid Source IP Address
                break;
            case "XE":
                reason = getResources().getString(R.string.txt_invalid_message); // Invalid Message
                break;
            case "XM":
                reason = getResources().getString(R.string.txt_invalid_FPX_transaction_model); // Invalid FPX Transaction Model
                break;
            case "XN":
                reason = getResources().getString(R.string.txt_transaction_rejected_due_to_duplicate_seller_exchange_order_number); // Transaction rejected due to duplicate seller_exchange_order_no
                break;
            case "XO":
                reason = getResources().getString(R.string.txt_duplicate_exchange_order_number); // Duplicate exchange_order_number
                break;
            case "XS":
                reason = getResources().getString(R.string.txt_seller_does_not_belong_to_exchange); // Seller does not belong to exchange
                break;
            case "XC":
                reason = getResources().getString(R.string.txt_seller_exchange_encryption_error); // Seller exchange Encryption Error
                break;
            case "XI":
                reason = getResources().getString(R.string.txt_invalid_seller_exchange); // Invalid Seller Exchange
                break;
            case "XB":
                reason = getResources().getString(R.string.txt_invalid_seller_exchange_IP); // Invalid Seller Exchange IP
                break;
            case "XF":
                reason = getResources().getString(R.string.txt_invalid_number_of_orders); // Invalid number of orders
                break;
            case "XT":
                reason = getResources().getString(R.string.txt_invalid_transaction_type); // Invalid Transaction Type
                break;
            case "XW":
                reason = getResources().getString(R.string.txt_seller_exchange_date_difference_exceeded); // Seller Exchange Date Difference is exceeded
                break;
            case "1A":
                reason = getResources().getString(R.string.txt_buyer_session_timeout_at_IB_login_page); // Buyer session timeout at IB Login Page
                break;
            case "1B":
                reason = getResources().getString(R.string.txt_buyer_failed_to_provide_the_necessary_info_to_login_to_IB_Login_Page); //Buyer failed to provide the necessary information to login to IB Login Page
                break;
            case "1C":
                reason = getResources().getString(R.string.txt_buyer_choose_cancel_at_login_page); //Buyer choose cancel at login page
                break;
            case "1D":
                reason = getResources().getString(R.string.txt_buyer_session_timeout_at_account_selection_page); //Buyer session timeout at account selection page
                break;
            case "1E":
                reason = getResources().getString(R.string.txt_buyer_failed_to_provide_the_necessary_info_at_account_selection_page); //Buyer failed to provide the necessary info at account selection page
                break;
            case "1F":
                reason = getResources().getString(R.string.txt_buyer_choose_cancel_at_account_selection_page); //Buyer choose cancel at account selection page
                break;
            case "1G":
                reason = getResources().getString(R.string.txt_buyer_session_timeout_at_TAC_request_page); //Buyer session timeout at TAC request page
                break;
            case "1H":
                reason = getResources().getString(R.string.txt_buyer_failed_to_provide_the_necessary_info_at_TAC_request_page); //Buyer failed to provide the necessary info at TAC request page
                break;
            case "1I":
                reason = getResources().getString(R.string.txt_buyer_choose_cancel_at_TAC_request_page);  //Buyer choose cancel at TAC request page
                break;
            case "1J":
                reason = getResources().getString(R.string.txt_buyer_session_timeout_at_confirmation_page); //Buyer session timeout at confirmation page
                break;
            case "1K":
                reason = getResources().getString(R.string.txt_buyer_failed_to_provide_the_necessary_info_at_confirmation_page); //Buyer failed to provide the necessary info at confirmation page
                break;
            case "1L":
                reason = getResources().getString(R.string.txt_buyer_choose_cancel_at_confirmation_page); //Buyer choose cancel at confirmation page
                break;
            case "2A":
                reason = getResources().getString(R.string.txt_transaction_amount_is_lower_than_minumum_limit); //Transaction amount is lower than the minimum limit
                break;
            // This exact text is the sentinel checked in showFailureDialog; changing it here means
            // changing it there too.
            default:
                reason = "Unknown reason.";
        }

        return reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters: the gateway is fetched before anything can start a payment, and views are
        // bound before setupListeners uses them and starts the load.
        View inflate = inflater.inflate(R.layout.fragment_payment_invoice_listing, container, false);
        initPaymentGateway();
        bindViews(inflate);

        setupListeners();

        return inflate;
    }

    /**
     * Hides the soft keyboard for the window holding the given view; getActivity must be non-null
     * here.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Same network and device checks as loadInvoices, then starts PaymentRequestTask. Only the
     * account id, invoice list and total go to the server; finaldesc and finalamount ride along in
     * the task for startPayment.
     */
    public void submitPayment(String aid, String arrinvoices, String currentamount, String finaldesc, String finalamount) {


        if (CommonUtilities.isNetworkAvailable(getActivity())){

            if (CommonUtilities.isDeviceCheckPassed()){

                new PaymentRequestTask(paymentAction, token, aid, arrinvoices, currentamount, finaldesc, finalamount).execute();
                CommonUtilities.isLoggedInFlag = false;

            }else{

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }

        }else{

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }

    }

    /**
     * Builds a PaymentRequest from the server reply and this fragment's defaults and launches the
     * gateway. Only the "payment" type is handled; any other type does nothing. onActivityResult
     * treats request code 321 as the payment result.
     */
    private void startPayment(String type,
                              String paymentId,
                              String orderNumber,
                              String serviceId,
                              String password,
                              String returnUrl,
                              String Gateway,
                              String customerName,
                              String customerMobile,
                              String customerEmail,
                              String customerIp,
                              String description,
                              String amount) {
        switch (type) {

            case "payment":
                PaymentRequest pr = new PaymentRequest();
                pr.setServiceId(serviceId);
                pr.setPassword(password);

                // The amount and description come from the account's amount text and invoice ids,
                // not from the server reply.
                pr.setAmount(amount);
                pr.setDescription(description);

                pr.setCustomerName(customerName);
                pr.setCustomerMobile(customerMobile);
                pr.setCustomerEmail(customerEmail);
                pr.setCustomerIp(customerIp);

                pr.setCompanyName(companyName);

                pr.setPaymentId(paymentId);
                pr.setOrderNumber(orderNumber);

                pr.setCurrency(currency); // default is "MYR"
                pr.setLanguage("EN");
                pr.setAmountLimit(amountLimit);
                pr.setTransactionType("SALE");
                pr.setPaymentMethod("ANY");

                // The gateway name comes from the server reply; the return URL is used for both
                // the return and callback addresses.
                pr.setGateway(Gateway);

                pr.setReturnUrl(returnUrl);
                pr.setCallbackUrl(returnUrl);

                // The record and pending flag are set before launch, so they are in place when the
                // gateway activity takes over.
                paymentRecord = pr;
                paymentPending = true;

                //Generate bundle
                Bundle paymentBundle = pr.toBundle();

                //Launch Payment SDK
                paymentGateway.launch(paymentBundle, getActivity());
                break;

        }
    }

    /**
     * Shows the failure icon and message plus an optional reason line. For result code 1 the last
     * two characters of the gateway message are looked up, so a message ending in "1A" is looked
     * up as "1A"; an unknown code shows the whole message, and an empty message shows no reason.
     * Other result codes show the given text as the reason.
     */
    private void showFailureDialog(int resultCode, String txnMessage) {

        View dialogview = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogbox = new AlertDialog.Builder(getActivity());
        dialogbox.setView(dialogview);
        dialogbox.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout)
                dialogview.findViewById(R.id.layout_root);
        final Button okButton = (Button)
                dialogview.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView)
                dialogview.findViewById(R.id.tv_msg);
        ImageView image = (ImageView)
                dialogview.findViewById(R.id.img_icon);
        TextView reason = (TextView)
                dialogview.findViewById(R.id.tv_reason);

        // A message shorter than two characters or a null message throws inside this block; the
        // error is only logged, and the dialog still shows without a reason line.
        try {

            image.setImageResource(R.drawable.icon_alert);
            msgTxt.setText(getResources().getString(R.string.txt_transaction_fail));

            if (resultCode == 1){

                if (!txnMessage.equalsIgnoreCase("")){

                    String reasonCode = txnMessage.substring(txnMessage.length() - 2);
                    Log.d("PaymentInvoiceListingFragment", "reeeson: "+getFpxErrorMessage(reasonCode));
                    if (getFpxErrorMessage(reasonCode).equalsIgnoreCase("Unknown reason.")){
                        reason.setText(getResources().getString(R.string.txt_reason_msg).replace("[reason]", txnMessage));
                    }else{
                        reason.setText(getResources().getString(R.string.txt_reason_msg).replace("[reason]", getFpxErrorMessage(reasonCode)));
                    }
                    reason.setVisibility(View.VISIBLE);
                }

            }else{

                reason.setText(getResources().getString(R.string.txt_reason_msg).replace("[reason]", txnMessage));
                reason.setVisibility(View.VISIBLE);

            }

        }catch(Exception e){

            Log.e("PaymentInvoiceListingFragment", ""+e.getMessage());
        }

        dialog = dialogbox.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // OK rebuilds navigation exactly as the success dialog does, so both outcomes land on
        // TabPaymentFragment with After_Payment set.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                Bundle listingBundle = new Bundle();
                listingBundle.putString("FRAGMENT_FROM", fragmentFrom);
                listingBundle.putString("After_Payment", "Y");

                Fragment tabPaymentFragment = new TabPaymentFragment();
                tabPaymentFragment.setArguments(listingBundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                //Below is to clear all back stack.

                if (fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")){

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, tabPaymentFragment);
                    fragmentTransaction.commit();

                    popBackStack();

                }else{

                    popBackStack();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, tabPaymentFragment);
                    fragmentTransaction.addToBackStack(fragmentFrom);
                    fragmentTransaction.commit();

                }

            }
        });
    }

    /**
     * Handles the gateway's result. The TxnStatus extra is read only for logging; the decision
     * comes from resultCode. runOnUiThread runs the dialog code at once when called on the main
     * thread, which is where onActivityResult is delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("PaymentInvoiceListingFragment", "data: " + data.getDataString() + " extra: " + data.getExtras() + " resultcode: " + resultCode);

        String status = data.getStringExtra("TxnStatus");
        String txnMessage = data.getStringExtra("TxnMessage");

        Log.d("PaymentInvoiceListingFragment", "status: " + status + " msg: " + txnMessage + " raw: " + data.getStringExtra("RawResponse"));

        if (requestCode == 321) { // RequestCode for payment request
            switch (resultCode) {
                // Only result code 0 leads to the success dialog; every other listed code leads to
                // the failure dialog with a fixed English reason.
                case 0: // transaction success
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment successful");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showSuccessDialog();

                        }
                    });
                    break;
                case -999: // transaction cancelled
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure TRANSACTION_CANCELLED");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Cancelled");

                        }
                    });
                    break;
                case -2: // transaction internal error
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure TRANSACTION_INTERNAL_ERROR");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Internal Error");

                        }
                    });
                    break;
                case -1: // transaction not existing
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure TRANSACTION_NOT_EXISTING");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Not Existing");

                        }
                    });
                    break;
                // This is the only case that forwards the gateway's own message, which
                // showFailureDialog parses for a trailing reason code.
                case 1: // transaction failed
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure TRANSACTION_FAILED");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, txnMessage);

                        }
                    });
                    break;
                case 2: // transaction pending
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure TRANSACTION_PENDING");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Pending");

                        }
                    });
                    break;
                case -5454: // no internet connection
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction No Internet Connection");

                        }
                    });
                    break;
                case -6767: // error in webview
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Error In Webview");

                        }
                    });
                    break;
                case -888: // no status
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction No Status");

                        }
                    });
                    break;
                case 10: // refunded
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Refunded");

                        }
                    });
                    break;
                case 16: // captured
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Captured");

                        }
                    });
                    break;
                case 31: // reversal pending
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Revesal Pending");

                        }
                    });
                    break;
                case 555: // masterpass finished
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFailureDialog(resultCode, "Transaction Masterpass Finished");

                        }
                    });
                    break;
                // Unlisted result codes are only logged; no dialog appears and the screen stays as
                // it is.
                default:
                    Log.d("PaymentInvoiceListingFragment", "onActivityResult: " + resultCode);

            }
        }
    }

    /**
     * Sends the chosen invoices to the server and keeps the returned gateway details in its fields
     * for onPostExecute, which passes them to startPayment.
     */
    private class PaymentRequestTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String accountId;
        private final String invoiceList;
        private final String totalAmount;
        private final String description;
        private final String amount;
        /**
         * Set from the server reply in doInBackground; they stay null if the reply has no usable
         * data.
         */
        private String paymentId, orderNumber, serviceId, password, returnUrl;
        private String gateway, customerName, customerMobile, customerEmail, customerIp;
        WebServiceClient apiClient = new WebServiceClient();

        PaymentRequestTask(String action, String token, String accountId, String invoiceList, String totalAmount, String description, String amount) {
            this.action = action;
            this.token = token;
            this.accountId = accountId;
            this.invoiceList = invoiceList;
            this.totalAmount = totalAmount;
            this.description = description;
            this.amount = amount;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the shared args object, so parameters from an earlier request are not
            // carried over.
            args = new MultipartParams();
            args.putString("sAction", action);
            args.putString("sToken", token);
            args.putString("iAccountId", accountId);
            args.putString("arrInvoices", invoiceList);
            args.putString("iTotalAmount", totalAmount);

            apiResponse  = apiClient.send(args);

            // Boolean.parseBoolean treats only "true", in any case, as success; any other value
            // counts as failure.
            requestSucceeded = Boolean.parseBoolean(apiResponse.get("success").toString());

            // the response carries the merchant password, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(requestSucceeded));

            if (requestSucceeded){

                try {

                    dataArray = new JSONArray(apiResponse.get("data").toString());

                    // Each element overwrites the same fields, so with several elements the last
                    // one's values are used.
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject jsonObj = dataArray.getJSONObject(i);

                        paymentId = jsonObj.getString("paymentid");
                        orderNumber = jsonObj.getString("ordernumber");
                        serviceId = jsonObj.getString("serviceid");
                        password = jsonObj.getString("password");
                        returnUrl = jsonObj.getString("merchantreturnurl");
                        gateway = jsonObj.getString("ghlgateway");
                        customerName = jsonObj.getString("name");
                        customerMobile = jsonObj.getString("mobile");
                        customerEmail = jsonObj.getString("email");
                        customerIp = jsonObj.getString("custip");

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
                }

            }else{

                Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");

            }

            return null;
        }

        /**
         * The dialog is shown before setContentView so the loading layout replaces the content the
         * dialog builds when it is first shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            progressDialog.dismiss();

            if (requestSucceeded) {


                startPayment("payment", paymentId, orderNumber, serviceId, password, returnUrl, gateway, customerName, customerMobile, customerEmail, customerIp, description, amount);

            } else {

                // No data from the url.

                CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);

            }

        }

    }

    /**
     * Fetches the invoice listing, fills accounts and the flat invoices list, and then builds one
     * section per account.
     */
    private class InvoiceLoadTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        WebServiceClient apiClient = new WebServiceClient();

        InvoiceLoadTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            args = new MultipartParams();
            args.putString("sAction", action);
            args.putString("sToken", token);
            // Unlike the payment request, this call asks for a GET request.
            args.putString("sRequestType", "GET");

            apiResponse  = apiClient.send(args);

            requestSucceeded = Boolean.parseBoolean(apiResponse.get("success").toString());

            Log.d("RESPONSE", String.valueOf(apiResponse));

            if (requestSucceeded){

                try {

                    // The comparison is by reference and holds because loadInvoices passes the
                    // invoicesAction field itself; an equal but separate string would skip all
                    // parsing.
                    if (action == invoicesAction) {

                        dataArray = new JSONArray(apiResponse.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject jsonObj = dataArray.getJSONObject(i);

                            // org.json returns "null" from getString for a JSON null, so elements
                            // with no accounts or no invoices are skipped by these text checks.
                            if (!jsonObj.getString("account").equals("null")) {

                                accountJson = jsonObj.getString("account");
                                JSONArray accountArray = new JSONArray(accountJson);

                                for (int p = 0; p < accountArray.length(); p++) {

                                    JSONObject jObj = accountArray.getJSONObject(p);
                                    // Accounts are appended before their invoices are matched,
                                    // keeping account order and flat invoice order aligned.
                                    BankAccount bankAccount = new BankAccount(jObj);

                                    accounts.add(bankAccount);

                                    if (!jsonObj.getString("invoice").equals("null")) {

                                        invoiceJson = jsonObj.getString("invoice");
                                        JSONArray invoiceArray = new JSONArray(invoiceJson);

                                        ArrayList<Invoice> childInvoice = new ArrayList<Invoice>();

                                        // Each account scans the same element's invoice array and
                                        // keeps those whose account id matches its own,
                                        // case-insensitively. The matching invoice goes into both
                                        // the account's list and the flat list, and setInvoices is
                                        // given the same growing list each time.
                                        for (int q = 0; q < invoiceArray.length(); q++) {

                                            JSONObject ivObj = invoiceArray.getJSONObject(q);
                                            Invoice invoice = new Invoice(ivObj);

                                            if (invoice.getAccountId().equalsIgnoreCase(bankAccount.getAccountId())){

                                                childInvoice.add(invoice);
                                                invoices.add(invoice);

                                                bankAccount.setInvoices(childInvoice);
                                            }

                                        }

                                    }
                                }

                            }

                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
                }

            }else{

                Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            progressDialog.dismiss();

            // isAdded guards against building views after the fragment has left its activity while
            // the request ran.
            if (isAdded()) {


                if (requestSucceeded) {


                    // Flat count of matched invoices; it sizes the per-invoice arrays.
                    invoiceCount = invoices.size();

                    // Old sections are removed even when the new listing turns out empty.
                    invoiceParent.removeAllViews();

                    if (invoices.size() > 0) {

                        // Per-account arrays are sized to accounts.size() and per-invoice arrays
                        // to invoiceCount, matching the indexes addAccountSection writes to.
                        payButtons = new Button[accounts.size()];
                        totalTexts = new TextView[accounts.size()];
                        childLayouts = new LinearLayout[accounts.size()];
                        titleTexts = new TextView[accounts.size()];
                        totalLabels = new TextView[accounts.size()];

                        if (invoiceCount > 0) {

                            amountFields = new EditText[invoiceCount];
                            invoiceNoTexts = new TextView[invoiceCount];
                            descriptionTexts = new TextView[invoiceCount];
                            balanceTexts = new TextView[invoiceCount];
                            amountLayouts = new TextInputLayout[invoiceCount];
                            checkBoxes = new CheckBox[invoiceCount];
                            errorLayouts = new RelativeLayout[invoiceCount];
                            childClickLayouts = new LinearLayout[invoiceCount];

                        }

                        // childCount is raised by this account's invoice count before its section
                        // is built, so addAccountSection loops from invoiceOffset up to
                        // childCount. Three accounts with 1, 2 and 1 invoices produce ranges 0 to
                        // 0, 1 to 2 and 3 to 3.
                        for (int i = 0; i < accounts.size(); i++) {

                            childCount = childCount + accounts.get(i).getInvoices().size();

                            addAccountSection(i);

                        }

                    }

                }

            }

        }

    }
}
