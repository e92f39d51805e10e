/*
 * Shows the details of one payment, received as a serialized Payment in the fragment arguments.
 * onCreate loads that Payment, and initViews, called from onCreateView, swaps raw payment type
 * codes for localized labels and fills the transaction, account and payer fields. A paid type of
 * OTHER shows a description block, and any other paid type lists the payment's invoices through
 * InvoiceAdapter. Tapping an invoice replaces this screen with InvoiceDetailsFragment on the back
 * stack, so back navigation returns here. initViews dereferences paymentHistory, so the arguments
 * must carry paymentHistoryObj before the view is built.
 */
package app.visitor.favourite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import billing.invoice.model.Invoice;
import billing.invoice.model.Payment;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentDetailsFragment extends Fragment {

    private SessionManager sessionManager;
    private String userType = "";
    /**
     * Caller name taken from FRAGMENT_FROM; it is passed on to InvoiceDetailsFragment as
     * FRAGMENT_FROM_ROOT.
     */
    private String fromFragment;
    private ImageButton backButton;
    private TextView hostNameText, paymentModeText,transactionNoText,transactionDateText,accountNameText,bankText,accountNoText,residentNameText,emailText,totalAmountText,paymentInfoTitleText,descriptionText;
    private LinearLayout paymentInfoContents,invoiceDetailsContents;
    /**
     * Set only from the arguments in onCreate, then read and relabelled in initViews.
     */
    private Payment paymentHistory;

    private RecyclerView invoicesRecycler;
    private RecyclerView.LayoutManager invoicesLayoutManager;
    private RecyclerView.Adapter<?> invoiceAdapter;

    public PaymentDetailsFragment(){

    }

    public void initViews(View rootView){
        backButton = rootView.findViewById(R.id.img_navigate_back);
        hostNameText = rootView.findViewById(R.id.tv_host_name);
        LinearLayout rootLayout = rootView.findViewById(R.id.ll_root);
        LinearLayout transactionDetailsTitleLayout = rootView.findViewById(R.id.ll_transaction_details_title);
        LinearLayout transactionDetailsContentsLayout = rootView.findViewById(R.id.ll_transaction_details_contents);

        LinearLayout paymentDetailsTitleLayout = rootView.findViewById(R.id.ll_payment_details_title);
        LinearLayout paymentDetailsContentsLayout = rootView.findViewById(R.id.ll_payment_details_contents);

        LinearLayout paymentInfoTitleLayout = rootView.findViewById(R.id.ll_payment_info_title);
        paymentInfoContents = rootView.findViewById(R.id.ll_payment_info_contents);
        invoiceDetailsContents = rootView.findViewById(R.id.ll_invoice_details_contents);

        paymentModeText = rootView.findViewById(R.id.tv_payment_mode);
        transactionNoText = rootView.findViewById(R.id.tv_transaction_no);
        transactionDateText = rootView.findViewById(R.id.tv_transaction_date);
        accountNameText = rootView.findViewById(R.id.tv_account_name);
        bankText = rootView.findViewById(R.id.tv_bank);
        accountNoText = rootView.findViewById(R.id.tv_account_no);
        residentNameText= rootView.findViewById(R.id.tv_resident_name);
        emailText = rootView.findViewById(R.id.tv_email);
        totalAmountText = rootView.findViewById(R.id.tv_total_amount_paid);
        paymentInfoTitleText = rootView.findViewById(R.id.tv_payment_info_title);
        descriptionText = rootView.findViewById(R.id.tv_description);
        invoicesRecycler = rootView.findViewById(R.id.rv_invoices);

        // GHL-oth and GHL-inv both map to the gateway label, and CASH, CHEQUE and BANKTRANSFER
        // each map to their own label, all case-insensitively, so cheque becomes the txt_cheque
        // string. Any other code is shown as it is. The label is written back into the Payment, so
        // later getPaymentType calls return the label, not the code.
        if(paymentHistory.getPaymentType().equalsIgnoreCase("GHL-oth") || paymentHistory.getPaymentType().equalsIgnoreCase("GHL-inv")){
            paymentHistory.setPaymentType(getResources().getString(R.string.txt_ghl_gateway));
        }else{
            if(paymentHistory.getPaymentType().equalsIgnoreCase("CASH")){
                paymentHistory.setPaymentType(getResources().getString(R.string.txt_cash));
            }else if(paymentHistory.getPaymentType().equalsIgnoreCase("CHEQUE")){
                paymentHistory.setPaymentType(getResources().getString(R.string.txt_cheque));
            }else if(paymentHistory.getPaymentType().equalsIgnoreCase("BANKTRANSFER")){
                paymentHistory.setPaymentType(getResources().getString(R.string.txt_bank_transfer));
            }
        }

        // These fields are filled for every paid type; the branch below only decides which lower
        // section is visible.
        hostNameText.setText(getResources().getString(R.string.txt_my_payment));
        paymentModeText.setText(paymentHistory.getPaymentType());
        transactionNoText.setText(paymentHistory.getReferenceNo());
        transactionDateText.setText(paymentHistory.getPaymentDate());
        accountNameText.setText(paymentHistory.getAccountName());
        bankText.setText(paymentHistory.getBankName());
        accountNoText.setText(paymentHistory.getAccountNo());
        residentNameText.setText(paymentHistory.getPayerName());
        emailText.setText(paymentHistory.getPayerEmail());
        totalAmountText.setText(paymentHistory.getTotalAmount());
        // Compared case-insensitively, so other or Other also match, and getPaidType must not be
        // null. The two content layouts are toggled so that just one of them shows.
        if(paymentHistory.getPaidType().equalsIgnoreCase("OTHER")){//other
            paymentInfoTitleText.setText(getResources().getString(R.string.txt_other_payment_info));
            paymentInfoContents.setVisibility(View.VISIBLE);
            invoiceDetailsContents.setVisibility(View.GONE);

            descriptionText.setText(paymentHistory.getDescription());
            // For OTHER payments the email field shows getEmail(), replacing the payer email set
            // above.
            emailText.setText(paymentHistory.getEmail());
        }else{//invoices
            paymentInfoTitleText.setText(getResources().getString(R.string.txt_invoice_details));

            paymentInfoContents.setVisibility(View.GONE);
            invoiceDetailsContents.setVisibility(View.VISIBLE);

            // Vertical, top-to-bottom list; the RecyclerView needs a layout manager before it can
            // lay out any item.
            invoicesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            invoicesRecycler.setLayoutManager(invoicesLayoutManager);

            // The adapter keeps the Payment's own invoice list, and getItemCount calls size() on
            // it, so getInvoices must not return null.
            invoiceAdapter = new PaymentDetailsFragment.InvoiceAdapter(paymentHistory.getInvoices());
            invoiceAdapter.notifyDataSetChanged();
            invoicesRecycler.setAdapter(invoiceAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        String token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String username = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("PaymentDetailsFragment", "usertype: " + userType);

        // Reads FRAGMENT_FROM, FRAGMENT_FROM_ROOT and paymentHistoryObj. The latter is cast to
        // Payment, so a different serialized type throws ClassCastException. With no bundle,
        // paymentHistory stays null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            String fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            paymentHistory = (Payment) bundle.getSerializable("paymentHistoryObj");
            Log.d("PaymentDetailsFragment", "bundle: " + bundle);
        }
    }

    /**
     * Must be called after initViews has assigned backButton; a click pops the fragment back
     * stack.
     */
    public void initBackButton(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_payment_details, container, false);

        initViews(v);
        initBackButton();

        return v;
    }

    /**
     * Non-static inner class, so binding and click handling can use the fragment's getResources,
     * getActivity and fromFragment.
     */
    public class InvoiceAdapter extends RecyclerView.Adapter<PaymentDetailsFragment.InvoiceAdapter.InvoiceViewHolder>{
        private ArrayList<Invoice> invoices = new ArrayList<Invoice>();

        public class InvoiceViewHolder extends RecyclerView.ViewHolder {
            TextView monthText,invoiceNoText,amountPaidText;
            LinearLayout invoiceLayout;

            public InvoiceViewHolder(View view){
                super(view);

                monthText = (TextView) view.findViewById(R.id.tv_month);
                invoiceNoText = (TextView) view.findViewById(R.id.tv_invoice_no);
                amountPaidText = (TextView) view.findViewById(R.id.tv_amount_paid);
                invoiceLayout = (LinearLayout) view.findViewById(R.id.ll_invoice);
            }
        }

        /**
         * Keeps the given list reference in place of the empty initial list, so any later change
         * to that list shows only after a notify call.
         */
        public InvoiceAdapter(ArrayList<Invoice> invoices) {
            this.invoices = invoices;
        }

        @Override
        public PaymentDetailsFragment.InvoiceAdapter.InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_payment_history_invoice, parent, false);
            return new PaymentDetailsFragment.InvoiceAdapter.InvoiceViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(PaymentDetailsFragment.InvoiceAdapter.InvoiceViewHolder holder, int position) {
            // invoiceId is captured by the click listener below. Each bind installs a fresh
            // listener, replacing the one left from the holder's previous position.
            String invoiceId = invoices.get(position).getInvoiceId();
            String invoiceNo = invoices.get(position).getInvoiceNo();
            String invoiceAmount = invoices.get(position).getInvoiceAmount();
            String invoiceDate = invoices.get(position).getInvoiceDate();
            holder.monthText.setText(invoices.get(position).getMonth());
            holder.invoiceNoText.setText(invoiceNo);
            // Fills the [amount] placeholder in the resource text: a template Amount paid:
            // [amount] with amount 150.00 yields Amount paid: 150.00. A null amount makes replace
            // throw.
            holder.amountPaidText.setText(getResources().getString(R.string.txt_amount_paid).replace("[amount]", invoiceAmount));
            holder.invoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FRAGMENT_FROM names this screen, and FRAGMENT_FROM_ROOT passes on the screen
                    // that opened it, so the details screen receives both steps of the navigation
                    // chain.
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "PaymentDetailsFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                    bundle.putString("invoiceId",invoiceId);
                    Fragment invoiceDetailsFragment = new InvoiceDetailsFragment();
                    invoiceDetailsFragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Removing this fragment and replacing the container's content happen in one
                    // transaction. addToBackStack records it, so popping the back stack undoes
                    // both and brings this fragment back.
                    transaction.remove(PaymentDetailsFragment.this);
                    transaction.replace(R.id.frame_container, invoiceDetailsFragment);
                    transaction.addToBackStack("PaymentDetailsFragment");
                    transaction.commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }
    }
}
