/*
 * Holds one past payment read from JSON, together with the invoices it covered. The constructor
 * copies each string field, using "-" for absent keys. Only the subscribed and other-payment setup
 * fields have a literal "null" or empty value turned into "-" right away. Most getters make that
 * same replacement only when called, and they write the result back. The invoice list comes from
 * the "invoices" value, which is parsed as a JSON array whose entries each become an Invoice.
 */
package billing.invoice.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Serializable {
    public final String TAG = Payment.class.getSimpleName();

    private String paymentDate, subscribed, description, paymentType, referenceNo, paidType, setupOtherPayment, accountName, bankName, accountNo, totalAmount, payerName, payerEmail, email, formattedDate;

    private ArrayList<Invoice> invoices = new ArrayList<>();

    /**
     * A JSONException, for example from a malformed invoices array, is logged. The fields and
     * invoices read before it are kept, and the rest stay at their initial values.
     */
    public Payment(JSONObject paymentJSONObject) {
        try {
            if (paymentJSONObject.has("subscribed")) {
                this.subscribed = paymentJSONObject.getString("subscribed");
                if (this.subscribed.equalsIgnoreCase("null") || this.subscribed.equalsIgnoreCase("")) {
                    this.subscribed = "-";
                }
            } else {
                this.subscribed = "-";
            }

            if (paymentJSONObject.has("setupOthPayment")) {
                this.setupOtherPayment = paymentJSONObject.getString("setupOthPayment");
                if (this.setupOtherPayment.equalsIgnoreCase("null") || this.setupOtherPayment.equalsIgnoreCase("")) {
                    this.setupOtherPayment = "-";
                }
            } else {
                this.setupOtherPayment = "-";
            }

            if (paymentJSONObject.has("paymentDate")) {
                this.paymentDate = paymentJSONObject.getString("paymentDate");
            } else {
                this.paymentDate = "-";
            }

            if (paymentJSONObject.has("paidType")) {
                this.paidType = paymentJSONObject.getString("paidType");
            } else {
                this.paidType = "-";
            }

            if (paymentJSONObject.has("paymentType")) {
                this.paymentType = paymentJSONObject.getString("paymentType");
            } else {
                this.paymentType = "-";
            }

            if (paymentJSONObject.has("referenceNo")) {
                this.referenceNo = paymentJSONObject.getString("referenceNo");
            } else {
                this.referenceNo = "-";
            }

            if (paymentJSONObject.has("totalAmount")) {
                this.totalAmount = paymentJSONObject.getString("totalAmount");
            } else {
                this.totalAmount = "-";
            }

            if (paymentJSONObject.has("description")) {
                this.description = paymentJSONObject.getString("description");
            } else {
                this.description = "-";
            }

            if (paymentJSONObject.has("email")) {
                this.email = paymentJSONObject.getString("email");
            } else {
                this.email = "-";
            }

            if (paymentJSONObject.has("accountName")) {
                this.accountName = paymentJSONObject.getString("accountName");
            } else {
                this.accountName = "-";
            }

            if (paymentJSONObject.has("bankName")) {
                this.bankName = paymentJSONObject.getString("bankName");
            } else {
                this.bankName = "-";
            }

            if (paymentJSONObject.has("accountNo")) {
                this.accountNo = paymentJSONObject.getString("accountNo");
            } else {
                this.accountNo = "-";
            }

            if (paymentJSONObject.has("payerName")) {
                this.payerName = paymentJSONObject.getString("payerName");
            } else {
                this.payerName = "-";
            }

            if (paymentJSONObject.has("payerEmail")) {
                this.payerEmail = paymentJSONObject.getString("payerEmail");
            } else {
                this.payerEmail = "-";
            }

            //List of invoices
            if (paymentJSONObject.has("invoices") && !TextUtils.isEmpty(paymentJSONObject.getString("invoices"))
                    && !paymentJSONObject.getString("invoices").equalsIgnoreCase("null")
                    && !paymentJSONObject.getString("invoices").equalsIgnoreCase("")) {
                // The value is read as text and then parsed into a JSON array, once the checks
                // above have ruled out a missing key, empty text and the literal "null".
                String invoicesString = paymentJSONObject.getString("invoices");
                JSONArray invoicesJSONArray = new JSONArray(invoicesString);
                for (int i = 0; i < invoicesJSONArray.length(); i++) {
                    JSONObject invoiceJSONObject = invoicesJSONArray.getJSONObject(i);
                    // Each entry goes through the Invoice constructor, so absent invoice keys get
                    // that class's placeholders. An entry that is not a JSON object throws and
                    // ends the loop, keeping the invoices added so far.
                    Invoice p = new Invoice(invoiceJSONObject);
                    invoices.add(p);
                }
            }
        } catch (final JSONException e) {
            Log.e(TAG, "exception: ", e);
        }
    }

    /**
     * Stores the value as given; getPaymentType still maps "null" or empty text to "-" when it is
     * read.
     */
    public void setPaymentType(String paymentType){
        this.paymentType = paymentType;
    }


    /**
     * Like the other normalising getters here, it replaces a literal "null" in any case, or an
     * empty value, with "-". It keeps that change in the field, so later calls return "-"
     * directly.
     */
    public String getAccountName() {
        return (this.accountName.equalsIgnoreCase("null") || this.accountName.equalsIgnoreCase("")) ? this.accountName = "-" : this.accountName;
    }

    public String getAccountNo() {
        return (this.accountNo.equalsIgnoreCase("null") || this.accountNo.equalsIgnoreCase("")) ? this.accountNo = "-" : this.accountNo;
    }

    public String getBankName() {
        return (this.bankName.equalsIgnoreCase("null") || this.bankName.equalsIgnoreCase("")) ? this.bankName = "-" : this.bankName;
    }

    public String getEmail() {
        return (this.email.equalsIgnoreCase("null") || this.email.equalsIgnoreCase("")) ? this.email = "-" : this.email;
    }

    /**
     * Returns the list this payment holds, so changes made by the caller show up here.
     */
    public ArrayList<Invoice> getInvoices() {
        return this.invoices;
    }

    /**
     * Tries the date-and-time pattern first and then "dd MMM yyyy"; on success the result is only
     * the English three-letter month in upper case. If both parses fail, the previous
     * formattedDate is returned, which is null when none was found before. A paymentDate of "-"
     * fails both patterns.
     */
    public String getFormattedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm aa", Locale.ENGLISH);
        SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MMM", Locale.ENGLISH);
        SimpleDateFormat dateFormatJSON = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            this.formattedDate = dateFormatMonth.format(dateFormat.parse(this.paymentDate)).toUpperCase();
        } catch (final ParseException e) {
            Log.e(TAG, "ParseException: ", e);
            //Fall back to the date-only format
            try {
                this.formattedDate = dateFormatMonth.format(dateFormatJSON.parse(this.paymentDate)).toUpperCase();
            } catch (final ParseException e1) {
                Log.e(TAG, "ParseException1: ", e1);
            }
        }
        return this.formattedDate;
    }

    public String getPaidType() {
        return (this.paidType.equalsIgnoreCase("null") || this.paidType.equalsIgnoreCase("")) ? this.paidType = "-" : this.paidType;
    }

    public String getPayerEmail() {
        return (this.payerEmail.equalsIgnoreCase("null") || this.payerEmail.equalsIgnoreCase("")) ? this.payerEmail = "-" : this.payerEmail;
    }

    public String getPayerName() {
        return (this.payerName.equalsIgnoreCase("null") || this.payerName.equalsIgnoreCase("")) ? this.payerName = "-" : this.payerName;
    }

    public String getPaymentDate() {
        return (this.paymentDate.equalsIgnoreCase("null") || this.paymentDate.equalsIgnoreCase("")) ? this.paymentDate = "-" : this.paymentDate;
    }

    public String getDescription() {
        return (this.description.equalsIgnoreCase("null") || this.description.equalsIgnoreCase("")) ? this.description = "-" : this.description;
    }

    public String getPaymentType() {
        return (this.paymentType.equalsIgnoreCase("null") || this.paymentType.equalsIgnoreCase("")) ? this.paymentType = "-" : this.paymentType;
    }

    public String getReferenceNo() {
        return (this.referenceNo.equalsIgnoreCase("null") || this.referenceNo.equalsIgnoreCase("")) ? this.referenceNo = "-" : this.referenceNo;
    }

    /**
     * Returned without the null-text check, because the constructor already replaced a literal
     * "null" or empty value with "-".
     */
    public String getSubscribed() {
        return this.subscribed;
    }

    /**
     * The amount stays as the text received, and "-" marks a missing or empty value.
     */
    public String getTotalAmount() {
        return (this.totalAmount.equalsIgnoreCase("null") || this.totalAmount.equalsIgnoreCase("")) ? this.totalAmount = "-" : this.totalAmount;
    }
}
