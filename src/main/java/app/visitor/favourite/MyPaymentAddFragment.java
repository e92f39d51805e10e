/*
 * Runs a two-step form for adding a payment, then hands the entered data to a payment gateway.
 * onCreate reads the token, user id and company name from the session. onCreateView binds the
 * views and listeners and starts UnitInfoTask, which prefills the owner, mobile, unit and block or
 * street fields. handleStepAction validates step one on "next", switches back on "back", and on
 * "submit" validates step two and runs AddPaymentTask, whose server reply supplies the ids,
 * credentials and URLs that startPayment packs into a PaymentRequest. onActivityResult and
 * onResume then toggle the navigation buttons, and a success result opens a dialog that offers
 * another payment or the account tabs.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.AccountTabsFragment;

import sdk.core.common.PaymentGateway;
import sdk.core.common.request.PaymentRequest;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form values as fields so that validation in handleStepAction, the two background tasks
 * and startPayment all read the same copies; each step overwrites them, so the values sent are
 * those from the latest validation attempt.
 */
public class MyPaymentAddFragment extends Fragment {

    /**
     * Set in initPaymentManager from PaymentGateway.getInstance() before the views are bound;
     * startPayment calls requestPayment on it.
     */
    private PaymentGateway paymentManager;
    /**
     * Filled from the session in onCreate; UnitInfoTask sends it as iCompanyUserId.
     */
    private String userId;
    /**
     * Passed to the payment request as the merchant name.
     */
    private String companyName;
    /**
     * Sent as sToken by both background tasks.
     */
    private String token;
    /**
     * Kept as fields so the button listeners created inside each dialog method can dismiss the
     * dialog they belong to.
     */
    private AlertDialog commonDialog, paymentSuccessDialog;
    /**
     * Currency code and default amount are passed unchanged to every PaymentRequest built in
     * startPayment.
     */
    private String currency = "MYR";
    private String defaultAmount = "500";
    /**
     * The values below are overwritten by handleStepAction: invoice, descriptions, amount and
     * remark on "next"; address, owner, mobile and email on "submit".
     */
    private String invoiceNo = "";
    private String description1 = "";
    private String description2 = "";
    private String description3 = "";
    private String description4 = "";
    private String amount = "";
    private String remark = "";
    private String blockStreet = "";
    private String unitNo = "";
    private String ownerName = "";
    private String ownerMobile = "";
    private String email = "";
    /**
     * Labels of the ticked boxes in box order, plus the typed other text for box four; cleared and
     * rebuilt on each "next" and joined with ", " as the payment description. Example: boxes one
     * and four ticked with other text "Parking" gives "<label of box one>, Parking".
     */
    private ArrayList<String> selectedDescriptions = new ArrayList<>();
    /**
     * Set just before the gateway request is made and consumed by the next onResume, which
     * disables the buttons once and clears it.
     */
    private boolean paymentPending = false;
    private PaymentRequest paymentRequest;

    // Layout views
    private ImageButton backButton;
    /**
     * Step indicators: both circles and the line blue mean step two; a grey line and second circle
     * mean step one.
     */
    View indicator1, indicatorLine, indicator2;
    LinearLayout formFirst;
    EditText invoiceNoEdit,
            otherDescriptionEdit,
            amountEdit,
            remarkEdit,
            blockStreetEdit,
            unitNoEdit,
            ownerNameEdit,
            ownerMobileEdit,
            emailEdit;
    CheckBox descriptionCheckBox1,
            descriptionCheckBox2,
            descriptionCheckBox3,
            descriptionCheckBox4;
    ImageView questionIcon;
    Button nextButton, backStepButton, submitButton;
    LinearLayout formSecond, descriptionLayout;

    /**
     * Shown after a successful payment result; the dialog cannot be cancelled, so one of its two
     * buttons must close it.
     */
    private void showPaymentSuccessDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_payment_success, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView successDescription = (TextView) dialogView.findViewById(R.id.tv_success_desc);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        Space buttonSpace = (Space) dialogView.findViewById(R.id.space_btn);
        Button moreButton = (Button) dialogView.findViewById(R.id.btn_more);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        paymentSuccessDialog = builder.create();
        // A transparent window background lets the inflated layout supply the dialog's visible
        // background.
        paymentSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        paymentSuccessDialog.show();

        // Resets the step-one fields and returns to step one for another payment; the
        // block/street, unit, owner and mobile fields keep their values, while email is cleared.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                invoiceNoEdit.setText("");
                descriptionCheckBox1.setChecked(false);
                descriptionCheckBox2.setChecked(false);
                descriptionCheckBox3.setChecked(false);
                descriptionCheckBox4.setChecked(false);
                // INVISIBLE rather than GONE keeps the other-description row's space reserved, as
                // the checkbox listener does.
                otherDescriptionEdit.setVisibility(View.INVISIBLE);
                otherDescriptionEdit.setText("");
                amountEdit.setText("");
                remarkEdit.setText("");
                emailEdit.setText("");

                // Same indicator and form state as the "back" action.
                indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
                indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_grey));
                indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_grey));
                formFirst.setVisibility(View.VISIBLE);
                formSecond.setVisibility(View.GONE);

                paymentSuccessDialog.dismiss();

            }
        });

        // Replaces the content of frame_container with AccountTabsFragment, opening tab index 2
        // through the selectedTab argument; the transaction is not added to the back stack.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                paymentSuccessDialog.dismiss();

                Fragment fragment = new AccountTabsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("selectedTab", 2);
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();

            }
        });

    }

    /**
     * Must run before startPayment, which dereferences paymentManager; onCreateView calls it
     * first.
     */
    private void initPaymentManager() {
        paymentManager = PaymentGateway.getInstance();
    }

    /**
     * Explains why an email is asked for, using the common dialog layout with a question icon;
     * opened from questionIcon.
     */
    private void showJustificationDialog() {

        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tv_msg);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);

        iconView.setImageResource(R.drawable.icn_question_black);
        messageView.setText(getString(R.string.txt_email_justification));
        // Stored in commonDialog so the OK listener below can dismiss it.
        commonDialog = builder.create();
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
            }
        });
    }

    /**
     * Only the first resume after startPayment has set paymentPending disables the back, back-step
     * and submit buttons; clearing the flag leaves later resumes alone, and onActivityResult turns
     * the buttons back on.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(paymentPending) { // means after payment request was started
            backButton.setEnabled(false);
            backStepButton.setEnabled(false);
            submitButton.setEnabled(false);
            paymentPending = false;
        }

    }

    /**
     * Must run after bindViews, since each listener is attached to a view field that bindViews
     * sets. Every button except the back arrow and the question icon routes through
     * handleStepAction with an action string.
     */
    public void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStepAction("next");
            }
        });

        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustificationDialog();
            }
        });

        backStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStepAction("back");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStepAction("submit");
            }
        });

        // Ticking the fourth box reveals the free-text description and focuses it; unticking hides
        // it but keeps any typed text, which "next" ignores while the box is unticked.
        descriptionCheckBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if(isChecked) {
                    otherDescriptionEdit.setVisibility(View.VISIBLE);
                    otherDescriptionEdit.requestFocus();
                } else {
                    otherDescriptionEdit.setVisibility(View.INVISIBLE);
                }

            }
        });

        // focusChangeListener is a field initialised when the fragment is constructed, so it is
        // already set here; each field hides the keyboard as it loses focus.
        invoiceNoEdit.setOnFocusChangeListener(focusChangeListener);
        otherDescriptionEdit.setOnFocusChangeListener(focusChangeListener);
        amountEdit.setOnFocusChangeListener(focusChangeListener);
        remarkEdit.setOnFocusChangeListener(focusChangeListener);
        blockStreetEdit.setOnFocusChangeListener(focusChangeListener);
        unitNoEdit.setOnFocusChangeListener(focusChangeListener);
        ownerNameEdit.setOnFocusChangeListener(focusChangeListener);
        ownerMobileEdit.setOnFocusChangeListener(focusChangeListener);
        emailEdit.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Input filter attached to the amount field in bindViews.
     */
    public class DecimalInputFilter implements InputFilter {
        Pattern decimalPattern;

        public DecimalInputFilter(int maxDecimalPlaces) {
            // The pattern is checked against the text before the edit, so allowing
            // maxDecimalPlaces - 1 fractional digits still lets one more be typed. With 2 the
            // quantifier becomes {0,1}: "1.2" matches and a typed "3" is accepted, but once the
            // field holds "1.23" any further insertion is rejected. The empty alternative around
            // || matches an empty field, so the first character can always be typed.
            String regex = "[0-9]+((\\.[0-9]{0," + (maxDecimalPlaces - 1) + "})?)||(\\.)?";
            decimalPattern = Pattern.compile(regex);
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Returning "" replaces the incoming text with nothing and drops an insertion (a
            // deletion still goes through, since its source is already empty); returning null
            // keeps the edit as typed.
            Matcher matcher = decimalPattern.matcher(dest);
            if (!matcher.matches()) return "";
            return null;
        }
    }


    /**
     * Looks up every view from the inflated root; the listener and validation code uses these
     * fields directly, so this must run before bindListeners.
     */
    public void bindViews(View v) {

        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        indicator1 = (View) v.findViewById(R.id.v_indicator1);
        indicatorLine = (View) v.findViewById(R.id.v_indicator_line);
        indicator2 = (View) v.findViewById(R.id.v_indicator2);
        formFirst = (LinearLayout) v.findViewById(R.id.ll_form_first);
        invoiceNoEdit = (EditText) v.findViewById(R.id.edt_invoice_no);
        descriptionLayout = (LinearLayout) v.findViewById(R.id.ll_cb_description);
        descriptionCheckBox1 = (CheckBox) v.findViewById(R.id.cb_description1);
        descriptionCheckBox2 = (CheckBox) v.findViewById(R.id.cb_description2);
        descriptionCheckBox3 = (CheckBox) v.findViewById(R.id.cb_description3);
        descriptionCheckBox4 = (CheckBox) v.findViewById(R.id.cb_description4);
        otherDescriptionEdit = (EditText) v.findViewById(R.id.edt_other);
        amountEdit = (EditText) v.findViewById(R.id.edt_amount);
        remarkEdit = (EditText) v.findViewById(R.id.edt_remark);
        nextButton = (Button) v.findViewById(R.id.btn_next);
        formSecond = (LinearLayout) v.findViewById(R.id.ll_form_second);
        blockStreetEdit = (EditText) v.findViewById(R.id.edt_block_street);
        unitNoEdit = (EditText) v.findViewById(R.id.edt_unit_no);
        ownerNameEdit = (EditText) v.findViewById(R.id.edt_owner_name);
        ownerMobileEdit = (EditText) v.findViewById(R.id.edt_owner_mobile);
        emailEdit = (EditText) v.findViewById(R.id.edt_email);
        questionIcon = (ImageView) v.findViewById(R.id.iv_question);
        backStepButton = (Button) v.findViewById(R.id.btn_back);
        submitButton = (Button) v.findViewById(R.id.btn_submit);

        // limit edittext input to decimal (2 decimal places)
        amountEdit.setFilters( new InputFilter[] { new DecimalInputFilter(2) });
    }

    /**
     * Reads the logged-in session once; companyName, userId and token are kept in fields for the
     * tasks and the payment request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity());
        HashMap<String, String> sessionData = sessionManager.getUserDetails();
        String username = sessionData.get("username");
        String companyId = sessionData.get("companyid");
        companyName = sessionData.get("companyname");
        String companyLogo = sessionData.get("companylogo");
        String userType = sessionData.get("usertype");
        userId = sessionData.get("userid");
        token = sessionData.get("token");
        String userPhoto = sessionData.get("userphoto");

    }

    /**
     * Order matters: the views must be bound before the listeners use them, and UnitInfoTask
     * starts last so its onPostExecute finds the owner and address fields already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_payment_add, container, false);
        initPaymentManager();
        bindViews(rootView);
        bindListeners();
        CommonUtilities.executeAsyncTask(new UnitInfoTask());
        return rootView;
    }

    /**
     * Only the "payment" action builds a request; any other string does nothing. The request
     * combines server values from AddPaymentTask (ids, service credentials, URLs) with the fields
     * filled by the two validation steps, so it expects both "next" and "submit" to have passed.
     */
    private void startPayment(String actionString,
                              String paymentId,
                              String orderNumber,
                              String serviceId,
                              String password,
                              String merchantReturnUrl,
                              String paymentUrl,
                              String gatewayUrl) {

        if (actionString.equals("payment")) {
            this.paymentRequest = new PaymentRequest();
            paymentRequest.setServiceId(serviceId);
            paymentRequest.setPassword(password);
            paymentRequest.setAmount(amount);
            paymentRequest.setPaymentDescription(TextUtils.join(", ", selectedDescriptions));
            paymentRequest.setCustomerName(ownerName);
            paymentRequest.setCustomerPhone(ownerMobile);
            paymentRequest.setCustomerEmail(email);
            paymentRequest.setMerchantName(companyName);
            paymentRequest.setPaymentId(paymentId);
            paymentRequest.setOrderNumber(orderNumber);
            paymentRequest.setCurrencyCode(currency);
            paymentRequest.setLanguageCode("EN");
            paymentRequest.setDefaultAmount(defaultAmount);
            paymentRequest.setTransactionType("SALE");    // TXN action
            paymentRequest.setPaymentMethod("ANY");    // Payment type
            paymentRequest.setGatewayUrl(gatewayUrl);
            paymentRequest.setMerchantReturnUrl(merchantReturnUrl);
            // The return URL from the server is used for both the return and the callback URL.
            paymentRequest.setMerchantCallbackUrl(merchantReturnUrl);

            // Set before requestPayment so that onResume knows a payment was launched when this
            // fragment is resumed.
            paymentPending = true;
            Bundle bundle = paymentRequest.toBundle();
            paymentManager.requestPayment(bundle, getActivity()); // Request for payment
        }
    }

    // Prevent keyboard remains on focus
    public void hideKeyboard(View v) {
        // Uses the given view's window token, so any view in the same window can be passed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                hideKeyboard(v);
            }
        }
    };

    /**
     * Drives the two form steps with string actions. "next" validates step one and shows step two,
     * "back" shows step one again, and "submit" validates step two and starts AddPaymentTask.
     * Unknown strings are ignored.
     */
    public void handleStepAction(String action) {

        if(action.equals("next")) {
            // Reset errors.
            invoiceNoEdit.setError(null);
            otherDescriptionEdit.setError(null);
            amountEdit.setError(null);
            descriptionCheckBox1.setError(null);
            descriptionCheckBox2.setError(null);
            descriptionCheckBox3.setError(null);
            descriptionCheckBox4.setError(null);
            remarkEdit.setError(null);

            // Store values at the time of the next attempt.
            remark = remarkEdit.getText().toString();

            // cancel marks an invalid field that can take focus; descriptionMissing separately
            // marks that no box is ticked, which also shows a toast.
            boolean cancel = false;
            boolean descriptionMissing = false;
            View focusView = null;

            // *** AMOUNT ***
            // Check for a valid amount.
            amount = amountEdit.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                amountEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = amountEdit;
                cancel = true;
            } else {
                // Normalises the amount to two decimals and writes it back to the field; for
                // example "12.5" becomes "12.50" and "7" becomes "7.00".
                amount = String.format(Locale.getDefault(), "%.2f", Float.valueOf(amount));
                amount = amount.replaceAll(",","");
                amountEdit.setText(amount);

                // Amounts that round to zero are rejected; for example "0.004" formats to "0.00".
                if(amount.equals("0.00")) {
                    amountEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_invalid_value)+"</font>"));
                    focusView = amountEdit;
                    cancel = true;
                }
            }

            // *** DESCRIPTION ***
            description1 = "";
            // Cleared on every attempt so boxes unticked since the last attempt are not sent;
            // selectedDescriptions is rebuilt in box order below.
            description2 = "";
            description3 = "";
            description4 = "";
            selectedDescriptions.clear();


            // When nothing is ticked, every box shows the error and focusView becomes the
            // description group, replacing any amount error focus set above.
            if (!descriptionCheckBox1.isChecked() &&
                    !descriptionCheckBox2.isChecked() &&
                    !descriptionCheckBox3.isChecked() &&
                    !descriptionCheckBox4.isChecked()) { // 1 of the fields must be filled
                focusView = descriptionLayout;
                descriptionCheckBox1.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_one_field_required)+"</font>"));
                descriptionCheckBox2.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_one_field_required)+"</font>"));
                descriptionCheckBox3.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_one_field_required)+"</font>"));
                descriptionCheckBox4.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_one_field_required)+"</font>"));
                descriptionMissing = true;
            } else {

                // Boxes one to three contribute their own label; box four contributes the trimmed
                // other text instead, which must not be empty.
                if (descriptionCheckBox1.isChecked()) {
                    description1 = descriptionCheckBox1.getText().toString();
                    selectedDescriptions.add(description1);
                }

                if (descriptionCheckBox2.isChecked()) {
                    description2 = descriptionCheckBox2.getText().toString();
                    selectedDescriptions.add(description2);
                }

                if (descriptionCheckBox3.isChecked()) {
                    description3 = descriptionCheckBox3.getText().toString();
                    selectedDescriptions.add(description3);
                }

                if (descriptionCheckBox4.isChecked()) {
                    description4 = otherDescriptionEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(description4)) {
                        otherDescriptionEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                        focusView = otherDescriptionEdit;
                        cancel = true;
                    } else {
                        selectedDescriptions.add(description4);
                    }
                }

            }

            // The invoice number is optional and is read without validation.
            invoiceNo = invoiceNoEdit.getText().toString().trim();

            // *** Check error ***
            if (!cancel && !descriptionMissing) {

                // Both checks passed: mark both indicators and the line blue and swap to the
                // second form.
                indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
                indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_blue));
                indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
                formSecond.setVisibility(View.VISIBLE);
                formFirst.setVisibility(View.GONE);

            } else {

                // With an amount error and no ticked box, focusView is the description group, so
                // both branches act on that group.
                if (cancel) {
                    // There was an error; don't attempt entry and focus the form field with an error.
                    focusView.requestFocus();
                }

                if (descriptionMissing) {
                    // No description selected; focus the description group.
                    focusView.requestFocusFromTouch();

                    // The generic required-field message has its [field_name] placeholder replaced
                    // by the description label.
                    String errorMessage = getString(R.string.error_dynamic_field_required)
                            .replace("[field_name]", getString(R.string.txt_description));
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.show();

                }

            }
        } else if(action.equals("back")) {
            // Only switches the form and indicators back; the entered text and stored fields are
            // kept.
            indicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_blue));
            indicatorLine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_grey));
            indicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_grey));
            formFirst.setVisibility(View.VISIBLE);
            formSecond.setVisibility(View.GONE);
        } else if(action.equals("submit")) {

            // Reset errors.
            blockStreetEdit.setError(null);
            unitNoEdit.setError(null);
            ownerNameEdit.setError(null);
            ownerMobileEdit.setError(null);
            emailEdit.setError(null);

            boolean cancel = false;
            View focusView = null;

            // Check the required fields.
            email = emailEdit.getText().toString().trim();
            // Fields are checked in the reverse of bindViews order, so when several are empty
            // focusView ends on the last one checked, the block/street field.
            if (TextUtils.isEmpty(email)) {
                emailEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = emailEdit;
                cancel = true;
            }

            ownerMobile = ownerMobileEdit.getText().toString().trim();
            if (TextUtils.isEmpty(ownerMobile)) {
                ownerMobileEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = ownerMobileEdit;
                cancel = true;
            }

            ownerName = ownerNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(ownerName)) {
                ownerNameEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = ownerNameEdit;
                cancel = true;
            }

            unitNo = unitNoEdit.getText().toString().trim();
            if (TextUtils.isEmpty(unitNo)) {
                unitNoEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = unitNoEdit;
                cancel = true;
            }

            blockStreet = blockStreetEdit.getText().toString().trim();
            if (TextUtils.isEmpty(blockStreet)) {
                blockStreetEdit.setError(Html.fromHtml("<font face='serif'>"+getString(R.string.error_field_required)+"</font>"));
                focusView = blockStreetEdit;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt entry and focus the first form field with an error.
                focusView.requestFocus();
            } else {

                // Perform entry attempt
                new AddPaymentTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Posts the step-one values and the email to the server under the addPayment action, then
     * reads the payment id, order number, service credentials and URLs from the reply; on success
     * onPostExecute hands them to startPayment.
     */
    private class AddPaymentTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task instance builds its own request and client; AsyncTask also refuses a second
         * execute on the same instance, so handleStepAction creates a new task for each submit.
         */
        MultipartParams request = new MultipartParams();
        WebServiceClient client = new WebServiceClient();
        HashMap<String, Object> hashMap;
        Boolean success;
        private final String action = "addPayment";
        JSONArray jsonArray;
        private String paymentId,
                orderNumber,
                serviceId,
                password,
                gatewayUrl,
                merchantReturnUrl,
                paymentUrl;


        @Override
        protected Boolean doInBackground(Void... params) {

            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("sInvoiceNo", invoiceNo);
            request.putString("sDescription1", description1);
            request.putString("sDescription2", description2);
            request.putString("sDescription3", description3);
            request.putString("sDescription4", description4);
            request.putString("sAmount", amount);
            request.putString("sRemark", remark);
            request.putString("sEmail", email);

            hashMap = client.send(request);
            // The success flag is parsed from the reply's string form; any text other than "true",
            // ignoring case, counts as failure.
            String successString = hashMap.get("success").toString();
            success = Boolean.parseBoolean(successString);
            if(success) {
                try{
                    // Parse errors and a missing data entry, which makes toString throw
                    // NullPointerException, are only logged; the returned flag still follows the
                    // server's success value.
                    jsonArray = new JSONArray(hashMap.get("data").toString());
                    try {
                        // Only the first object of the data array is read.
                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                        paymentId = jsonObj.getString("paymentid");
                        orderNumber = jsonObj.getString("ordernumber");
                        serviceId = jsonObj.getString("serviceid");
                        password = jsonObj.getString("password");
                        gatewayUrl = jsonObj.getString("ghlgateway");
                        merchantReturnUrl = jsonObj.getString("merchantreturnurl");
                    } catch (JSONException e) {
                        Log.e("MyPaymentAddFragment", action +" Error:"+e);
                    }
                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", action+" Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MyPaymentAddFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog covers the network call and is dismissed first in onPostExecute,
            // before either outcome is handled.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CommonUtilities.dismissProgressDialog();
            if(result) {
                startPayment("payment",
                        paymentId,
                        orderNumber,
                        serviceId,
                        password,
                        merchantReturnUrl,
                        paymentUrl,
                        gatewayUrl);
            } else {
                // A failed flag shows the no-result dialog; the form stays on step two, so the
                // user can submit again.
                CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }

    /**
     * Fetches the user's unit record with getMyUnitInformation and prefills the second step;
     * onCreateView starts it once.
     */
    private class UnitInfoTask extends AsyncTask<Void, Void, Boolean> {

        MultipartParams request = new MultipartParams();
        HashMap<String, Object> hashMap;
        Boolean success;
        String action = "getMyUnitInformation";
        JSONArray jsonArray;

        /**
         * These defaults stay empty when the reply has no usable entry, in which case
         * onPostExecute writes empty text into the owner, mobile and unit fields.
         */
        String unitNo = "";
        String street = "";
        String unitBlock = "";
        String name = "";
        String mobile = "";

        @Override
        protected Boolean doInBackground(Void... params) {

            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("iCompanyUserId", userId);

            hashMap = new WebServiceClient().send(request);
            String successString = hashMap.get("success").toString();
            success = Boolean.parseBoolean(successString);
            if(success) {
                try{
                    jsonArray = new JSONArray(hashMap.get("data").toString());
                    int total = jsonArray.length();
                    // Every entry overwrites the same fields, so with several units the values
                    // from the last entry read remain.
                    for(int i=0;i < total;i++) {
                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            unitNo = jsonObj.getString("UnitNo");
                            street = jsonObj.getString("Street");
                            unitBlock = jsonObj.getString("UnitBlock");
                            name = jsonObj.getString("Name");
                            mobile = jsonObj.getString("Mobile");
                        } catch (JSONException e) {
                            Log.e("MyPaymentAddFragment", action +" Error:"+e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", action+" Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MyPaymentAddFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // isAdded keeps the view updates from running once the fragment is no longer attached
            // to its activity after the request.
            if(isAdded()) {
                if(result) {

                    ownerNameEdit.setText(name);
                    ownerMobileEdit.setText(mobile);
                    unitNoEdit.setText(unitNo);

                    // Block takes priority over street, and the hint is switched to match the
                    // value shown; with both empty the field keeps its current hint and text.
                    if(!unitBlock.equals("")) {
                        blockStreetEdit.setHint(getString(R.string.txt_block_no_));
                        blockStreetEdit.setText(unitBlock);   // Block street
                    } else if(!street.equals("")) {
                        blockStreetEdit.setHint(getString(R.string.txt_street_no_));
                        blockStreetEdit.setText(street);   // Block street
                    }

                }
            }
        }
    }

    /**
     * Handles request code 321 only. Result code 0 is treated as success and shows the success
     * dialog, 1 is logged as a failure, and any other code is only logged; in each case the back,
     * back-step and submit buttons are then re-enabled.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 321) {
            switch (resultCode) {
                case 0:
                    Log.d("MyPaymentAddFragment", "onActivityResult: payment successful");
                    String txnStatus = data.getStringExtra("TxnStatus");
                    String txnMessage = data.getStringExtra("TxnMessage");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaymentSuccessDialog();
                        }
                    });
                    break;
                case 1:
                    Log.d("MyPaymentAddFragment", "onActivityResult: payment failure");
                    break;
                default:
                    Log.d("MyPaymentAddFragment", "onActivityResult: " + resultCode);
                    break;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backButton.setEnabled(true);
                    submitButton.setEnabled(true);
                    backStepButton.setEnabled(true);
                }
            });

        }

    }


}
