/*
 * Collects card details for a payment, either typed in or prefilled from a saved token, checks
 * them, and hands them back to the calling activity inside the launch extras bundle. onCreate
 * reads the extras, starts an asynchronous token lookup when both Token and TokenType are
 * non-empty, then binds the views and wires the listeners. The lookup's response writes card
 * fields into the same extras and locks the holder and number inputs. That one bundle is both
 * input and output: the proceed handler adds the card fields and OCP flags to it and returns it
 * through setResult. Back presses go through a confirmation dialog that finishes with its own
 * cancel code.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.ixririx.ioicommunity.R;

import sdk.core.common.CardValidator;
import sdk.core.common.PaymentGateway;
import sdk.core.common.PaymentUtils;
import sdk.core.common.SdkLogger;
import sdk.core.common.TlsSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CardEntryActivity extends AppCompatActivity {

    /**
     * Extras copied, in this order, into the token lookup URL's query string by buildPaymentUrl.
     */
    private static final String[] queryKeys = { "CustEmail", "CustPhone", "ServiceID", "Token", "TokenType" };
    /**
     * Extras appended, in this order, after Password to build the string hashed by computeHash;
     * changing the order changes the hash.
     */
    private static final String[] hashKeys = { "ServiceID", "CustEmail", "CustPhone", "Token" };
    /**
     * Launch extras, read for configuration and then changed in place to carry the card data back
     * through returnResult.
     */
    private Bundle extras;
    private EditText cardHolderInput;
    private EditText cardNumberInput;
    private EditText cardCvvInput;
    private ImageView visaImage;
    private ImageView mastercardImage;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private CheckBox ocpCheckBox;
    private Button proceedButton;
    private ProgressDialog loadingDialog;
    /**
     * Set by updateCardBrand from the first digit; for a typed number the proceed handler needs
     * one of these two flags to be true.
     */
    private boolean isMastercard;
    private boolean isVisa;
    /**
     * From the CVVOptional extra; when true the CVV field is hidden, not checked and not sent as
     * CardCVV2.
     */
    private boolean isCvvOptional;
    /**
     * True when the gateway URL matches one fixed address; then every 19-character number goes
     * through CardValidator, with no numbers exempted.
     */
    private boolean isSecurePayUrl;
    /**
     * From the TokenizeRequired extra; when true, the OCP checkbox enables and disables the
     * proceed button.
     */
    private boolean isTokenizeRequired;
    /**
     * True while a saved token is in use: number checks are skipped and CardNo is sent empty. The
     * lookup sets it to false when it fails.
     */
    private boolean isTokenCard;
    /**
     * Spinner labels with a placeholder at index 0, so a selected position of 0 means nothing has
     * been chosen.
     */
    private List<String> monthLabels;
    private List<String> yearLabels;
    /**
     * Set by initCurrentDate; the month is 1-based so it compares directly with the month labels
     * 01 to 12.
     */
    private int currentYear;
    private int currentMonth;

    // True when the selected expiry is in the current year and not later than the current month.
    private boolean isExpiryValid() {
        // Position 0 is the placeholder label, so both positions must be past it before the labels
        // can be parsed as numbers. Example: with currentYear Y and currentMonth 5, month 03 in
        // year Y gives true, while month 06 in Y or any month in Y+1 gives false.
        if(monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0) {
            int month = Integer.parseInt(monthSpinner.getSelectedItem().toString());
            int year = Integer.parseInt(yearSpinner.getSelectedItem().toString());
            return currentYear == year && currentMonth >= month ? true : false;
        }else{
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the dialog's Exit button decides whether to
        // finish with the cancel result.
        showExitDialog();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_entry);

        extras = getIntent().getExtras();

        // Reads TokenType and Token without null checks, so both extras must be present; an empty
        // value for either means a new card is typed in.
        isTokenCard = extras.getString("TokenType").length()>0 && extras.getString("Token").length()>0;

        // The lookup is asynchronous; the dialog cannot be cancelled and is closed by the lookup's
        // listeners.
        if(isTokenCard) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle("Loading");
            loadingDialog.setMessage("Fetching card information...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // Volley posts responses to the main thread, so the listener runs only after onCreate
            // has finished, which lets prefillSavedCard use views that bindViews sets later in
            // this method.
            fetchCardInfo();
        }

        isTokenizeRequired = extras.getBoolean("TokenizeRequired");
        // The gateway URL is compared with a fixed address regardless of case; the result decides
        // whether CardNumberWatcher exempts two fixed numbers from validation.
        isSecurePayUrl = PaymentGateway.getInstance().getPaymentUrl(this, extras).toLowerCase().equalsIgnoreCase("https://pay.gateway.example/ipg/payment.aspx");

        // Must run before bindViews, because populateYears builds the year labels from
        // currentYear.
        this.initCurrentDate();

        bindViews();
        setupListeners();


        isCvvOptional = extras.getBoolean("CVVOptional");
        if(isCvvOptional == true) {
            cardCvvInput.setVisibility(View.GONE);
        }
    }

    private void initCurrentDate() {
        TimeZone tz = TimeZone.getTimeZone("GMT+8");

        // The raw offset is in milliseconds, so 28800000 is eight hours, which getTimeZone returns
        // for a recognised GMT+8 ID; any other value ends the process.
        if (tz.getRawOffset() != 28800000)
            System.exit(0);
        // The calendar uses a SimpleTimeZone with a raw offset of 0 that carries the same ID, so
        // the year and month are read in that zero-offset zone.
        SimpleTimeZone zone = new SimpleTimeZone(0, tz.getID());
        Calendar calendarInstance = new GregorianCalendar(zone);
        currentYear = calendarInstance.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 makes January 1, matching the spinner labels.
        currentMonth = calendarInstance.get(Calendar.MONTH) + 1;
    }

    private void setupListeners() {
        cardNumberInput.addTextChangedListener(new CardNumberWatcher());

        // Both spinners rerun the expiry check on every selection, since either choice can make
        // the date expired; in both listeners the error mark goes on the month spinner's view.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(CardEntryActivity.this.isExpiryValid()) {
                    // Mark the month as expired.
                    TextView errorText = (TextView) CardEntryActivity.this.monthSpinner.getSelectedView();
                    // An empty error string still shows the error icon; the red text marks the
                    // month that is too early.
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(CardEntryActivity.this.isExpiryValid()) {
                    // Mark the month as expired.
                    TextView errorText = (TextView) CardEntryActivity.this.monthSpinner.getSelectedView();
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ocpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box is checked in bindViews before this listener is attached, so the
                // listener first runs only when the user unchecks or rechecks it.
                if(isTokenizeRequired) {
                    if(isChecked == true){
                        proceedButton.setEnabled(true);
                    }else{
                        proceedButton.setEnabled(false);
                    }
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one has failed, so a single tap marks all bad
                // fields.
                Boolean isAllFieldsValid = true;
                String cardHolder = cardHolderInput.getText().toString();
                String cardNumber = cardNumberInput.getText().toString();
                String cardCvv = cardCvvInput.getText().toString();
                if(cardHolder.isEmpty()) {
                    cardHolderInput.setError(getResources().getString(R.string.eghl_cardholder_error));
                    isAllFieldsValid = false;
                }

                // A token card shows a masked number in a disabled field, so the number checks are
                // skipped.
                if(!isTokenCard) {
                    // A typed number passes only at 19 or more characters, which is 16 digits plus
                    // three group dashes, and only if its first digit set the Visa or Mastercard
                    // flag.
                    if((cardNumberInput.getError() == null && cardNumber.isEmpty()) || cardNumber.length() < 19 || (isMastercard == false && isVisa == false)) {
                        cardNumberInput.setError(getResources().getString(R.string.eghl_card_no_error));
                        isAllFieldsValid = false;
                    }
                }

                if(monthSpinner.getSelectedItemPosition() == 0) {
                    TextView errorText = (TextView)monthSpinner.getSelectedView();
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                    isAllFieldsValid = false;
                }

                if(yearSpinner.getSelectedItemPosition() == 0) {
                    TextView errorText = (TextView)yearSpinner.getSelectedView();
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                    isAllFieldsValid = false;
                }

                // CVV is only checked when it is not optional
                if(isCvvOptional == false) {
                    // Three to five characters pass, given the five-character input filter.
                    if(cardCvv.isEmpty() || cardCvv.length() < 3) {
                        cardCvvInput.setError(getResources().getString(R.string.eghl_card_cvv_error));
                        isAllFieldsValid = false;
                    }
                }

                // An expiry earlier in the current year, or in the current month, blocks
                // submission even when every other field is valid.
                if(isExpiryValid()){
                    isAllFieldsValid = false;
                }

                if(isAllFieldsValid) {
                    // The year label comes before the month label, so year YYYY and month 07 give
                    // YYYY07, the six-character form that prefillSavedCard reads.
                    String expiry = ((TextView)yearSpinner.getSelectedView()).getText().toString() + ((TextView)monthSpinner.getSelectedView()).getText().toString();
                    // Removes the group dashes so that CardNo holds digits only.
                    String formattedNumber = cardNumber.replaceAll("-","");

                    if(isTokenCard) {
                        // Token and TokenType are written back unchanged, and CardNo is set empty,
                        // replacing the masked number that the lookup stored.
                        extras.putString("TokenType", extras.getString("TokenType"));
                        extras.putString("Token", extras.getString("Token"));
                        extras.putString("CardNo", "");

                    }else{
                        extras.putString("CardNo", formattedNumber);
                    }

                    extras.putString("CardHolder", cardHolder);
                    extras.putString("CardExp", expiry);
                    if(isCvvOptional == false) {
                        extras.putString("CardCVV2", cardCvv);
                    }
                    // A checked box adds CustOCP ON and PMEntry 1; an unchecked box leaves those
                    // keys as they were in the launch extras.
                    if (ocpCheckBox.isChecked()) {
                        extras.putString("CustOCP", "ON");
                        extras.putString("PMEntry", "1");
                    }
                    returnResult(extras, CardEntryActivity.this);
                }
            }
        });
    }

    private void bindViews() {
        visaImage = (ImageView)findViewById(R.id.visaImageView);
        mastercardImage = (ImageView)findViewById(R.id.mastercardImageView);
        // Runs before cardNumberInput is bound; the non-null "0" matches no brand and only sets
        // both logos to their inactive images.
        updateCardBrand("0");

        cardHolderInput = (EditText)findViewById(R.id.cardHolderNameEditText);
        int maxLengthCardHolder = 30;
        cardHolderInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengthCardHolder) });

        cardNumberInput = (EditText)findViewById(R.id.cardNumberEditText);
        int maxLengthCardNumber = 22;
        // Twenty-two characters leave room for 19 digits with three dashes.
        cardNumberInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengthCardNumber) });

        cardCvvInput = (EditText)findViewById(R.id.cardCVVEditText);
        int maxLengthCVV = 5;
        cardCvvInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLengthCVV) });

        monthSpinner = (Spinner)findViewById(R.id.monthSpinner);
        populateMonths();

        yearSpinner = (Spinner)findViewById(R.id.yearSpinner);
        populateYears();

        ocpCheckBox = (CheckBox)findViewById(R.id.checkBox);
        ocpCheckBox.setChecked(true);

        proceedButton = (Button)findViewById(R.id.proceedButton);
    }

    private void populateMonths() {
        monthLabels = new ArrayList<>();
        // The placeholder takes index 0, so the labels 01 to 12 sit at positions 1 to 12.
        monthLabels.add(getString(R.string.eghl_card_exp_date_mm));

        for(int i=1; i<13; i++) {
            monthLabels.add(String.format("%02d", i));
        }

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, monthLabels);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        monthSpinner.setAdapter(monthAdapter);
    }

    private void populateYears() {
        yearLabels = new ArrayList<>();
        yearLabels.add(getString(R.string.eghl_card_exp_date_yy));

        // Sixteen years from currentYear onward fill positions 1 to 16; prefillSavedCard looks up
        // a saved year among these labels.
        for(int i=0; i<16; i++) {
            String year = String.valueOf(currentYear+i);
            yearLabels.add(year);
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearLabels);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        yearSpinner.setAdapter(yearAdapter);
    }

    private void updateCardBrand(String firstDigit) {
        // Both flags are reset first, so an unrecognised first digit leaves neither brand set.
        isVisa = false;
        isMastercard = false;

        // A null input sets an error on the number field and leaves the logos as they were; a
        // RuntimeException from that call is caught and ignored.
        if (firstDigit == null) {
            try {
                cardNumberInput.setError("Invalid Card");
            } catch (RuntimeException e){
                // ignored
            }
        } else {
            // Only the first character counts: 4 means Visa, and 2 or 5 means Mastercard.
            switch (firstDigit.substring(0, 1)) {
                case "4":
                    isVisa = true;
                    break;
                case "5":
                case "2":
                    isMastercard = true;
                    break;
            }

            visaImage.setImageResource(isVisa ? R.drawable.visa : R.drawable.visa_in);
            mastercardImage.setImageResource(isMastercard ? R.drawable.mastercard : R.drawable.mastercard_in);
        }
    }

    /**
     * Concatenates Password, then the hashKeys extras, then the timestamp, with no separators, and
     * hashes the result with PaymentUtils.hash. Example: Password p, ServiceID S, CustEmail e,
     * CustPhone 1, Token t and timestamp 100 give the string pSe1t100. A missing extra adds the
     * text null, because StringBuilder appends null that way.
     */
    private String computeHash(String timestamp) {
        StringBuilder concat = new StringBuilder();
        concat.append(extras.getString("Password"));

        for(String key: hashKeys) {
            concat.append(extras.getString(key));
        }

        concat.append(timestamp);

        String signed = PaymentUtils.hash(concat.toString());

        return signed;
    }

    /**
     * Fills the form from the lookup result and locks the holder and number fields; the expiry
     * spinners and CVV stay editable, and the OCP box is hidden.
     */
    private void prefillSavedCard() {
        cardHolderInput.setText(extras.getString("CardHolder"));
        cardHolderInput.setEnabled(false);

        String cardNo = extras.getString("CardNo");
        if(cardNo.length() >0 ) {
            // Splits the number into groups of 4, 4 and 4, with the rest in the last group, so it
            // needs at least 12 characters; a 16-character mask ABCDEFGHIJKLMNOP becomes
            // ABCD-EFGH-IJKL-MNOP.
            String formattedCardNo = String.format("%s-%s-%s-%s", cardNo.substring(0, 4), cardNo.substring(4, 8), cardNo.substring(8, 12), cardNo.substring(12));
            cardNumberInput.setText(formattedCardNo);
            // setText has already run CardNumberWatcher, which sets the brand from the first
            // character; this call then sets it again from the mapped CardType, 4 or 2.
            updateCardBrand(extras.getString("CardType"));
        }
        cardNumberInput.setEnabled(false);

        String exp = extras.getString("CardExp");
        // Expiry is in the form YYYYMM: the last two characters pick the month label and the first
        // four pick the year label.
        if(exp.length() == 6) {
            monthSpinner.setSelection(monthLabels.indexOf(exp.substring(4)));
            yearSpinner.setSelection(yearLabels.indexOf(exp.substring(0, 4)));
        }

        ocpCheckBox.setVisibility(View.GONE);

        // no focus on info fields
        cardHolderInput.clearFocus();
        cardNumberInput.clearFocus();
        ocpCheckBox.clearFocus();

        // Clearing focus alone would let these views take focus again; making them non-focusable
        // stops that.
        cardHolderInput.setFocusable(false);
        cardNumberInput.setFocusable(false);
        ocpCheckBox.setFocusable(false);
    }

    private void fetchCardInfo() {
        RequestQueue queue;
        // On API 19 and below, requests go through a stack built with TlsSocketFactory. If
        // building it throws, createHttpStack falls back to a plain HurlStack().
        if(Build.VERSION.SDK_INT<=19){
            com.android.volley.toolbox.HttpStack httpStack = createHttpStack();
            queue = Volley.newRequestQueue(getApplicationContext(), httpStack);
        } else {
            queue = Volley.newRequestQueue(getApplicationContext());
        }

        // Request method 0 is GET in Volley; the URL is the PaymentGateway extra with signed query
        // parameters added.
        String url = buildPaymentUrl(extras.getString("PaymentGateway"));

        StringRequest request = new StringRequest(0, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // An ErrStatus of 0 means the token was found. The card type letter is mapped
                    // to a first digit that updateCardBrand understands: V to 4 and M to 2; any
                    // other letter leaves CardType as it was.
                    if(jsonObj.getString("ErrStatus").equals("0")) {
                        String cardNo = jsonObj.getString("CardNoMask");
                        String cardExp = jsonObj.getString("CardExp");
                        String cardHolder = jsonObj.getString("CardHolder");
                        String cardType = jsonObj.getString("CardType");

                        extras.putString("CardNo", cardNo);
                        extras.putString("CardExp", cardExp);
                        extras.putString("CardHolder", cardHolder);
                        if(cardType.equals("V")) {
                            extras.putString("CardType", "4");
                        }else if(cardType.equals("M")) {
                            extras.putString("CardType", "2");
                        }

                        prefillSavedCard();

                    }else{
                        // Any other status falls back to new-card entry: the token extras are
                        // cleared and the fields stay editable, so the proceed handler sends the
                        // typed number.
                        isTokenCard = false;
                        extras.putString("Token", "");
                        extras.putString("TokenType", "");
                    }

                    loadingDialog.dismiss();

                }catch (JSONException e) {
                    Log.d("CardEntryActivity", e.toString());
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the token is dropped and the form stays editable for a new
                // card.
                isTokenCard = false;
                loadingDialog.dismiss();
                Log.e("CardEntryActivity", describeError(error));
            }
        });

        queue.add(request);
    }

    /**
     * Whenever it returns, it returns a non-null stack; both fallback paths log through
     * printStackTrace and SdkLogger.
     */
    private com.android.volley.toolbox.HttpStack createHttpStack() {
        com.android.volley.toolbox.HttpStack httpStack = null;
        try {
            httpStack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            SdkLogger.log("CardEntryActivity", "Could not create new stack for TLS v1.2");
            httpStack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            SdkLogger.log("CardEntryActivity", "Could not create new stack for TLS v1.2");
            httpStack = new HurlStack();
        }

        return httpStack;
    }

    public void showExitDialog() {
        String title = extras.getString("ExitTitle");
        String msg = extras.getString("ExitMessage");
        // An empty or missing ExitTitle or ExitMessage falls back to the string resources.
        if(TextUtils.isEmpty(title)){
            title= getResources().getString(R.string.eghl_cancel_dialog_title);
        }
        if( TextUtils.isEmpty(msg)){
            msg = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);
        // The dialog cannot be cancelled, so only its two buttons close it.
        builder.setCancelable(false);

        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit finishes with result code -999 and a Buyer cancelled intent, not the
                // RESULT_CANCELED code that returnResult uses.
                Intent result = PaymentUtils.createResultIntent(-999, "Buyer cancelled", "");
                CardEntryActivity.this.setResult(-999, result);
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only logs; the dialog closes itself and the activity stays open.
                SdkLogger.log("CardEntryActivity", "onCancel back confirmation : ");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private String buildPaymentUrl(String baseUrl) {
        // Unix time in seconds, used both for the DateTime parameter and inside the hash, so the
        // two always agree.
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String hashValue = computeHash(timestamp);

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // Parameters follow the queryKeys order, then the fixed ones, with HashValue added last.
        for(String k: queryKeys) {
            String val = extras.getString(k);
            builder.appendQueryParameter(k, val);
        }

        builder.appendQueryParameter("TransactionType", "SOPCard");
        builder.appendQueryParameter("DateTime", timestamp);
        builder.appendQueryParameter("sdk", getApplicationContext().getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hashValue);
        return builder.build().toString();
    }

    private String describeError(VolleyError error) {
        String msg = "Something's went wrong.";

        // The NoConnectionError test must stay above the NetworkError branch, because
        // NoConnectionError is a subclass of NetworkError in Volley.
        if (error instanceof TimeoutError || error instanceof com.android.volley.NoConnectionError) {
            msg = error.networkResponse.statusCode + " : Network connection error";
        } else if (error instanceof com.android.volley.AuthFailureError) {
            msg = error.networkResponse.statusCode + " : Auth error";
        } else if (error instanceof ServerError) {
            msg = error.networkResponse.statusCode + " : Server Error";
        } else if (error instanceof com.android.volley.NetworkError) {
            msg = error.networkResponse.statusCode + " : Network Error";
        }

        return msg;
    }

    private void returnResult(Bundle bundle, Activity activity) {
        // The result intent names PaymentActivity and carries the whole extras bundle, including
        // the card fields added by the proceed handler.
        Intent result = new Intent(activity, PaymentActivity.class);
        result.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * On each edit, updates the brand logos, reformats the number into groups of four digits
     * joined by dashes, and checks numbers that have reached full length.
     */
    public class CardNumberWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // An empty field resets the logos through "0"; otherwise only the first character
            // picks the brand.
            switch (editable.length()) {
                case 0:
                    updateCardBrand("0");
                    break;
                case 1:
                    updateCardBrand(editable.toString());
                    break;
                default:
                    updateCardBrand(String.valueOf(editable.charAt(0)));
                    break;
            }

            // Remove dashes that are not group separators
            for (int i = 0; i < editable.length(); ) {
                if ('-' == (editable.charAt(i))) {
                    if (((i + 1) % 5) != 0 || (i + 1) == editable.length()) {
                        editable.delete(i, i + 1);
                        continue;
                    }
                }
                i++;
            }

            // Insert a dash before every fifth character while there are fewer than four groups
            for (int i = 4; i < editable.length(); i = i + 5) {
                if (Character.isDigit(editable.charAt(i))) {
                    String[] groups = TextUtils.split(editable.toString(), String.valueOf('-'));
                    if (groups.length <= 3) {
                        editable.insert(i, "-");
                    }
                }
            }

            // Once a typed number reaches 19 characters, its digits go to CardValidator; two fixed
            // numbers skip the check unless isSecurePayUrl is true. This only sets an error and
            // never clears one.
            if (!isTokenCard && editable.length() >= 19) {
                String filtered = editable.toString().replaceAll(String.valueOf('-'), "");
                if (isSecurePayUrl || !(filtered.equals("5555444433332222") || filtered.equals("4444333322221414"))) {
                    if(!CardValidator.isValid(filtered)) {
                        cardNumberInput.setError(getResources().getString(R.string.eghl_card_no_error));
                    }
                }
            }

        }
    }
}
