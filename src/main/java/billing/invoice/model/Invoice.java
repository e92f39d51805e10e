/*
 * Holds one invoice read from JSON, along with the payment choices made on it later. The
 * constructor copies each string field and uses a placeholder when a key is absent. The selected
 * flag, the amount to pay and the fully-paid flag start at their defaults and are set afterwards
 * through setters. isValid checks the amount to pay against the balance text, and getMonth turns
 * the invoice date into a short upper-case month name.
 */
package billing.invoice.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Invoice implements Serializable {
    public final String TAG = Invoice.class.getSimpleName();

    private String accountId, invoiceId, invoiceNo, description, invoiceDate, dueDate, invoiceAmount, balance, status, formattedAmount, month, templateType;

    private boolean selected, valid, fullyPaid;

    private float amountToPay;

    /**
     * A missing key gives "-", except for balance and invoiceAmount, which fall back to an empty
     * string. Any exception is logged, and the fields not yet read stay null.
     */
    public Invoice(JSONObject invoiceJSONObject) {
        try {
            if (invoiceJSONObject.has("accountId")) {
                this.accountId = invoiceJSONObject.getString("accountId");
            } else {
                this.accountId = "-";
            }

            if (invoiceJSONObject.has("invoiceId")) {
                this.invoiceId = invoiceJSONObject.getString("invoiceId");
            } else {
                this.invoiceId = "-";
            }

            if (invoiceJSONObject.has("invoiceNo")) {
                this.invoiceNo = invoiceJSONObject.getString("invoiceNo");
            } else {
                this.invoiceNo = "-";
            }

            if (invoiceJSONObject.has("description")) {
                this.description = invoiceJSONObject.getString("description");
            } else {
                this.description = "-";
            }

            if (invoiceJSONObject.has("balance")) {
                this.balance = invoiceJSONObject.getString("balance");
            } else {
                this.balance = "";
            }

            if (invoiceJSONObject.has("invoiceDate")) {
                this.invoiceDate = invoiceJSONObject.getString("invoiceDate");
            } else {
                this.invoiceDate = "-";
            }

            if (invoiceJSONObject.has("dueDate")) {
                this.dueDate = invoiceJSONObject.getString("dueDate");
            } else {
                this.dueDate = "-";
            }

            if (invoiceJSONObject.has("status")) {
                this.status = invoiceJSONObject.getString("status");
            } else {
                this.status = "-";
            }

            if (invoiceJSONObject.has("templateType")) {
                this.templateType = invoiceJSONObject.getString("templateType");
            } else {
                this.templateType = "-";
            }

            if (invoiceJSONObject.has("invoiceAmount")) {
                this.invoiceAmount = invoiceJSONObject.getString("invoiceAmount");
            } else {
                this.invoiceAmount = "";
            }
        } catch (final Exception e) {
            Log.e(TAG, "exception: ", e);
        }
    }

    public String getAccountId() {
        return this.accountId;
    }

    public float getAmountToPay() {
        return this.amountToPay;
    }

    public String getInvoiceAmount() {
        return this.invoiceAmount;
    }

    public String getBalance() {
        return this.balance;
    }

    public String getInvoiceDate() {
        return this.invoiceDate;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public String getInvoiceId() {
        return this.invoiceId;
    }

    public String getInvoiceNo() {
        return this.invoiceNo;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Tries the "dd MMM yyyy" pattern first and then "yyyy-MM-dd"; either way the result is the
     * English three-letter month in upper case. When both parses fail, the previous value of month
     * is returned, which is null if no month was ever found.
     */
    public String getMonth() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MMM", Locale.ENGLISH);
        SimpleDateFormat dateFormatJSON = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            this.month = dateFormatMonth.format(dateFormat.parse(this.invoiceDate)).toUpperCase();
        } catch (final ParseException e) {
            Log.e(TAG, "ParseException: ", e);
            //Fall back to the yyyy-MM-dd format
            try {
                this.month = dateFormatMonth.format(dateFormatJSON.parse(this.invoiceDate)).toUpperCase();
            } catch (final ParseException e1) {
                Log.e(TAG, "ParseException1: ", e1);
            }
        }
        return this.month;
    }

    public String getFormattedAmount() {
        return this.formattedAmount;
    }

    public String getTemplateType() {
        return this.templateType;
    }

    public boolean isFullyPaid() {
        return this.fullyPaid;
    }

    /**
     * Stores and returns the check that the amount to pay is above zero and no more than the
     * balance. The balance is parsed with Float.parseFloat, so it must hold a number. With balance
     * "50.00", paying 50 gives true, while paying 0 or 50.01 gives false.
     */
    public boolean isValid() {
        return (this.amountToPay <= 0 || this.amountToPay > Float.parseFloat(this.balance)) ? this.valid = false : (this.valid = true);
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Read by isValid and by BankAccount when it builds its payment detail string.
     */
    public void setAmountToPay(float amountToPay) {
        this.amountToPay = amountToPay;
    }

    /**
     * BankAccount reads this flag to decide which invoices go into its id and detail strings and
     * into its validity check.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFullyPaid(boolean fullyPaid) {
        this.fullyPaid = fullyPaid;
    }

    /**
     * Uses two decimals in English digits and strips commas, so 9.999 rounds to "10.00".
     */
    public void setFormattedAmount(float a) {
        this.formattedAmount = String.format(Locale.ENGLISH, "%.2f", a);
        formattedAmount = formattedAmount.replaceAll(",", "");
    }
}
