/*
 * Runs the billing screen. It fetches the user's invoice summary in the background, then shows a
 * two-tab pager of pending invoices and payment history and decides whether the toolbar payment
 * button appears. onCreate reads session and accounting settings, onCreateView builds the toolbar
 * and calls loadInvoices, and InvoiceFetchTask fills the shared fields subscribed,
 * otherPaymentSetup, invoicesJson and hasPendingInvoice. The adapter and the toolbar click handler
 * read those fields later. The pager adapter is attached only after a fetch completes, so the tabs
 * stay empty until then. A toolbar click opens the subscription screen, another payment fragment,
 * the payment type chooser or a notice dialog, depending on those fields.
 */
package app.payment.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.visitor.favourite.OtherPaymentFragment;
import app.visitor.favourite.PaymentHistoryFragment;
import app.visitor.favourite.PaymentInvoiceListingFragment;
import app.visitor.favourite.PaymentNoSubscribeFragment;
import app.visitor.favourite.PaymentPendingFragment;
import app.visitor.favourite.ResidenceHomeBottomMenuFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TabLayoutPagerBinder;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabPaymentFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabLayoutPagerBinder tabHelper;
    /**
     * Shared by the adapter's getCount and the offscreen limit, so both tabs are kept alive once
     * built.
     */
    private int tabCount = 2;

    /**
     * Written by the background task and read in onPostExecute. They are fields because
     * doInBackground returns nothing.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;

    /**
     * afterPayment and accountingSoftwareType hold defaults ("N", "IFCA") until onCreate
     * overwrites them for a logged-in user. invoicesJson and otherPaymentSetup stay null until a
     * successful fetch parses them.
     */
    private String invoicesJson, otherPaymentSetup,fromFragment,afterPayment = "N",accountingSoftwareType = "IFCA",enablePayment;



    JSONArray invoiceList;
    /**
     * loadInvoices sends the SQL action when the accounting type is "SQL_ACC" and this one
     * otherwise. The task compares its action with invoicesSqlAction to pick the request field and
     * the response shape.
     */
    String invoicesAction = "getMyInvoices2";
    private String invoicesSqlAction = "getMyInvoicesSQL";

    /**
     * Replaced with a new instance on every fetch in doInBackground.
     */
    MultipartParams apiRequest = new MultipartParams();

    private ImageButton toolbarIcon;
    /**
     * Reflects only the first invoice in the fetched list: true when its status equals "Pending"
     * ignoring case.
     */
    private boolean hasPendingInvoice = false;
    /**
     * Holds whichever dialog was shown last, so each button handler dismisses the dialog that
     * opened it.
     */
    private AlertDialog dialog;
    /**
     * Stays "N" until a fetch sets it. It selects the toolbar click path and is passed to the
     * history tab.
     */
    private String subscribed = "N";
    private String userId = "";
    private String token = "";
    private String userType = "";
    SessionManager session;
    private AccountSettingManager appSettings,accountingSettings;


    public TabPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity());
        appSettings = new AccountSettingManager(getActivity());
        // Everything below runs only for a logged-in session. Otherwise token, userId and userType
        // stay "", accountingSoftwareType stays "IFCA" and enablePayment stays null.
        if(session.isLoggedIn()) {
            session.checkLogin();
            // get user data from session
            HashMap<String, String> user = session.getUserDetails();

            // get token
            this.token = user.get("token");
            //get companyId
            String companyId = user.get("companyid");
            //get userId
            this.userId = user.get("userid");
            //get userType
            this.userType = user.get("usertype");
            Log.d("TabPaymentFragment","usertype: "+this.userType);
            Log.d("TabPaymentFragment","userId: "+this.userId);

            Bundle  b1 = getArguments();
            if( b1 != null) {
                // Both values come straight from getString, so a missing key replaces the field
                // with null, including afterPayment's "N" default.
                this.fromFragment = b1.getString("FRAGMENT_FROM");
                this.afterPayment = b1.getString("After_Payment");
                Log.d("TabPaymentFragment","bundle: "+b1);
            }
            this.accountingSettings = new AccountSettingManager(getActivity().getApplicationContext());
            // This value decides which action loadInvoices sends.
            this.accountingSoftwareType = accountingSettings.getAccountingValue("accountingSoftwareType");
            this.enablePayment = accountingSettings.getEnablePayment();
            Log.e("TabPaymentFragment", "enablePayment: " + enablePayment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        tvTitle.setText(this.getResources().getString(R.string.txt_e_billing));

        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        // Hidden until onPostExecute decides from the fetched data whether to show it.
        toolbarIcon.setVisibility(View.GONE);

        ImageButton imgBack = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An after-payment arrival from the home bottom menu replaces the container with a
                // new home fragment instead of popping the back stack. For example, afterPayment
                // "y" with fromFragment "ResidenceHomeBottomMenuFragment" takes the replace path.
                // Any other combination pops.
                if(afterPayment.equalsIgnoreCase("Y") && fromFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")){
                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, fragment);
                    fragmentManager.commit();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Starts the fetch; the pager adapter and toolbar icon are set up when it finishes.
        loadInvoices();

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Subscribed users are routed by setup and invoice data. Other payment "Y" with
                // invoices opens the chooser dialog, and "Y" with invoicesJson equal to "null"
                // opens the other payment screen directly. "N" with invoices opens the listing
                // when the first invoice is pending, and every remaining case shows the notice.
                // Unsubscribed users always go to the subscription screen.
                if(subscribed.equalsIgnoreCase("Y")){
                    if(otherPaymentSetup.equalsIgnoreCase("Y") && !invoicesJson.equalsIgnoreCase("null")) {
                        // Show payment type selection dialog
                        showPaymentTypeDialog();

                    }else if(otherPaymentSetup.equalsIgnoreCase("Y") && invoicesJson.equalsIgnoreCase("null")) {
                        // Show other payment screen
                        Fragment fragment = new OtherPaymentFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                        args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                        fragment.setArguments(args);

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // Removing this fragment and adding the next one in a single transaction
                        // with a back stack entry lets back reverse both steps and restore this
                        // screen.
                        transaction.remove(TabPaymentFragment.this);
                        transaction.add(R.id.frame_container, fragment);
                        transaction.addToBackStack("TabPaymentFragment");
                        transaction.commit();
                    }else if(otherPaymentSetup.equalsIgnoreCase("N") && !invoicesJson.equalsIgnoreCase("null")) {
                        // Show invoice listing screen
                        if(hasPendingInvoice){
                            Fragment fragment = new PaymentInvoiceListingFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                            args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                            fragment.setArguments(args);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(TabPaymentFragment.this);
                            transaction.add(R.id.frame_container, fragment);
                            transaction.addToBackStack("TabPaymentFragment");
                            transaction.commit();
                        }else{
                            // No pending invoice, no other payment setup
                            showNoInvoiceDialog();
                        }
                    }else{
                        // No pending invoice, no other payment setup
                        showNoInvoiceDialog();
                    }
                }else{

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    args.putString("FRAGMENT_FROM_ROOT", fromFragment);

                    Fragment fragment = new PaymentNoSubscribeFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = TabPaymentFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(TabPaymentFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.addToBackStack("TabPaymentFragment");
                    transaction.commit();
                }
            }
        });
        return rootView;
    }

    /**
     * Fetches the invoice summary off the UI thread, stores parsed values in the outer fields,
     * then builds the pager in onPostExecute.
     */
    private class InvoiceFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        InvoiceFetchTask(final String action, final String token){
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Every filter and paging field is sent empty. Only the paging key differs: iLastCount
            // for the SQL action and iLastId for the other.
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", this.action);
            apiRequest.putString("sToken", this.token);
            apiRequest.putString("sType", "");
            apiRequest.putString("sSearchFrom", "");
            apiRequest.putString("sSearchTo", "");
            if (this.action.equals(invoicesSqlAction)) {
                apiRequest.putString("iLastCount", "");
            } else {
                apiRequest.putString("iLastId", "");
            }
            apiRequest.putString("iLimit", "");
            response = apiClient.send(apiRequest);
            // Parsed from the value's text, so anything but "true" (any case) counts as failure. A
            // failure skips parsing and hides nothing in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = (String) response.get("error").toString();

            Log.d("RESPONSE",String.valueOf(response));


            // check for fragment is attached or not
            if (isAdded()) {
                // Parsing runs only while the fragment is attached, because the task may finish
                // after the user has left the screen.
                if (success) {
                    try {
                        // The SQL response's data is one object. The other response's data is an
                        // array, and its loop overwrites the fields per element, so the last
                        // element's values win.
                        if (this.action.equals(invoicesSqlAction)) {
                            JSONObject jsonObj = new JSONObject(response.get("data").toString());
                            subscribed = jsonObj.getString("subscribed");
                            otherPaymentSetup = jsonObj.getString("setupOthPayment");
                            invoicesJson = jsonObj.getString("invoices");

                            if (!invoicesJson.equalsIgnoreCase("null")) {
                                JSONArray jsonArray = new JSONArray(invoicesJson);

                                // Only index 0 sets hasPendingInvoice. For example,
                                // [{"status":"Paid"},{"status":"Pending"}] gives false, and an
                                // empty array leaves the previous value unchanged.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String firstinvoicestatus = object.getString("status");
                                    if (i == 0) {
                                        Log.d("TabPaymentFragment", "firstinvoicestatus: " + firstinvoicestatus);
                                        if (firstinvoicestatus.equalsIgnoreCase("Pending")) {
                                            hasPendingInvoice = true;
                                        } else {
                                            hasPendingInvoice = false;
                                        }
                                    }
                                }
                            }
                        } else {

                            invoiceList = new JSONArray(response.get("data").toString());
                            for (int i = 0; i < invoiceList.length(); i++){
                                JSONObject object = invoiceList.getJSONObject(i);
                                subscribed = object.getString("subscribed");
                                otherPaymentSetup = object.getString("setupOthPayment");
                                invoicesJson = object.getString("invoices");
                            }
                            // invoicesJson holds the text "null" when the server sent no invoice
                            // list, so only a real list is parsed.
                            if (!invoicesJson.equalsIgnoreCase("null")) {
                                JSONArray jsonArray = new JSONArray(invoicesJson);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String firstinvoicestatus = object.getString("status");
                                    if (i == 0) {
                                        Log.d("TabPaymentFragment", "firstinvoicestatus2: " + firstinvoicestatus);
                                        if (firstinvoicestatus.equalsIgnoreCase("Pending")) {
                                            hasPendingInvoice = true;
                                        } else {
                                            hasPendingInvoice = false;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure keeps whatever fields were set before it.
                        e.printStackTrace();
                        Log.d("TabPaymentFragment","Fail to catch json data. ");
                    }
                }
            } else {
                Log.e("TabPaymentFragment", "Couldn't get any data from the url");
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

            // check for fragment is attached or not
            if (isAdded()) {
                // The adapter is attached only here, after parsing, so the history tab is created
                // with the fetched subscribed value.
                viewPager.setAdapter(new PaymentPagerAdapter(getChildFragmentManager()));
                viewPager.setOffscreenPageLimit(tabCount);

                //get from bundle
                Bundle bundle = getArguments();
                if (bundle != null) {
                    // getInt returns 0 when "PREVIOUS_TAB" is absent, so the invoices tab shows by
                    // default.
                    int pos = bundle.getInt("PREVIOUS_TAB");
                    viewPager.setCurrentItem(pos);
                }

                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Deferred with post like the rest of the tab linking, so it runs after
                        // this callback finishes.
                        tabLayout.setupWithViewPager(viewPager);
                        tabHelper = new TabLayoutPagerBinder(tabLayout, viewPager);
                        tabHelper.setCentered(true);
                    }
                });

                // The icon shows only when payment is enabled, unless use is terminated and
                // nothing is pending. For example, terminated use with a pending first invoice
                // still shows it, while terminated use without one hides and disables it.
                if (success) {
                    if(enablePayment.equalsIgnoreCase("Y")) {
                        if (appSettings.isTerminateUse() && !hasPendingInvoice) {
                            toolbarIcon.setVisibility(View.GONE);
                            toolbarIcon.setEnabled(false);
                        } else {
                            toolbarIcon.setVisibility(View.VISIBLE);
                            toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_make_payment3));
                        }
                    }else{
                        toolbarIcon.setVisibility(View.GONE);
                        toolbarIcon.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Builds the invoices and payments tabs. Both receive "TabPaymentFragment" as their origin
     * tag.
     */
    private class PaymentPagerAdapter extends FragmentPagerAdapter {

        PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    Fragment fragmentInvoice = new PaymentPendingFragment();
                    fragmentInvoice.setArguments(args);
                    return fragmentInvoice;
                case 1:
                    Bundle args2 = new Bundle();
                    args2.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    // Read when the page is created, which happens after the fetch has set it.
                    args2.putString("bundleSubscribed", subscribed);
                    Fragment fragment = new PaymentHistoryFragment();
                    fragment.setArguments(args2);
                    return fragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return TabPaymentFragment.this.getResources().getString(R.string.txt_invoices);
                case 1:
                    return TabPaymentFragment.this.getResources().getString(R.string.txt_payments);
            }
            return null;
        }
    }

    /**
     * Runs the fetch only when the network is available and the device check passes, choosing the
     * action by accounting type. On either failure it shows a dialog and no fetch starts, so the
     * pager never gets an adapter and the payment icon stays hidden.
     */
    private void loadInvoices(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceChecker = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceChecker) {
                if(this.accountingSoftwareType.equals("SQL_ACC")){
                    new InvoiceFetchTask(this.invoicesSqlAction, this.token).execute();
                }else{
                    new InvoiceFetchTask(this.invoicesAction, this.token).execute();
                }
                // Cleared once the fetch has been started.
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
     * Lets the user pick invoice payment or other payment. The invoice button is hidden when the
     * first invoice is not pending, which leaves only the other payment choice.
     */
    private void showPaymentTypeDialog(){
        final View alertDlg = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_payment_type, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(alertDlg);
        dialogBuilder.setCancelable(true);

        Button btnInvoicePayment = (Button) alertDlg.findViewById(R.id.btn_invoice_payment);
        Button btnOtherPayment = (Button) alertDlg.findViewById(R.id.btn_other_payment);

        LinearLayout lnr1 = (LinearLayout) alertDlg.findViewById(R.id.layout_root);

        if(!hasPendingInvoice){
            btnInvoicePayment.setVisibility(View.GONE);
        }

        dialog = dialogBuilder.create();
        // A transparent window background leaves only the inflated layout visible around the
        // dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnInvoicePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Show invoice payment screen
                Fragment fragment = new PaymentInvoiceListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromFragment);

                fragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(TabPaymentFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("TabPaymentFragment");
                transaction.commit();
            }
        });

        btnOtherPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Show other payment screen
                Fragment fragment = new OtherPaymentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "TabPaymentFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromFragment);

                fragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(TabPaymentFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("TabPaymentFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Tells the user there is nothing to pay. It is not cancellable, so only the OK button closes
     * it.
     */
    private void showNoInvoiceDialog(){
        final View alertDlg = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(alertDlg);
        dialogBuilder.setCancelable(false);

        Button btnOk = (Button) alertDlg.findViewById(R.id.btn_ok);
        LinearLayout lnr1 = (LinearLayout) alertDlg.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) alertDlg.findViewById(R.id.img_icon);
        TextView dialogMsg = (TextView) alertDlg.findViewById(R.id.tv_msg);

        // A failure while setting the icon or message is logged, and the dialog still shows.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            dialogMsg.setText(getResources().getString(R.string.txt_no_pending_invoices_no_other_payment_msg));
        } catch (Exception e) {
            Log.e("TabPaymentFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
