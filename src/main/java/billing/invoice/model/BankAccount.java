/*
 * Holds one bank account built from JSON, together with the invoices a user can pick to pay from
 * it. The constructor fills the id, the names and an HTML label. Callers then attach invoices with
 * setInvoices and set the amounts. The getters walk that invoice list, reading each invoice's
 * selected flag and amount to pay, to build the id and detail strings and to check that every
 * picked invoice can be paid.
 */
package billing.invoice.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount implements Serializable {
    public final String TAG = BankAccount.class.getSimpleName();

    /**
     * invoiceIds and invoiceDetails act as caches that their getters rewrite from the invoice list
     * on each call; the text fields hold formatted copies of the float amounts.
     */
    private String accountId, accountName, bankName, bankNo, accountLabel, currency, invoiceIds, invoiceDetails, amountText, balanceText;
    private float amount, amountPaid;
    private boolean allSelected, positive;

    /**
     * Starts empty and is replaced as a whole by setInvoices.
     */
    private ArrayList<Invoice> invoices = new ArrayList<>();

    /**
     * Reads only the keys present, and builds the label in the order name, bank name, bank number,
     * wrapping the bank name and number in HTML bold and black font tags. Currency is set to "RM"
     * whatever the JSON holds. A JSONException is logged, and the fields not yet read stay null.
     */
    public BankAccount(JSONObject myAccountJSON) {
        try {
            if (myAccountJSON.has("id")) {
                accountId = myAccountJSON.getString("id");
            }

            if (myAccountJSON.has("accountName")) {
                accountName = myAccountJSON.getString("accountName");
                accountLabel = accountName.toUpperCase() + ": <b><font color=\"black\">";
            }

            if (myAccountJSON.has("bankName")) {
                bankName = myAccountJSON.getString("bankName");
                accountLabel += bankName.toUpperCase() + " ";
            }

            if (myAccountJSON.has("bankNo")) {
                bankNo = myAccountJSON.getString("bankNo");
                accountLabel += bankNo + "</font></b>";
            }

            currency = "RM";
        } catch (final JSONException e) {
            Log.e(TAG, "exception: ", e);
        }


    }

    public String getAccountId() {
        return accountId;
    }

    public void setAmount(float a) {
        this.amount = a;
    }


    /**
     * Uses two decimals in English digits and strips commas, so 1234.5 gives "1234.50"; the float
     * amount itself is left unchanged.
     */
    public void setAmountText(float a) {
        this.amountText = String.format(Locale.ENGLISH, "%.2f", a);
        amountText = amountText.replaceAll(",", "");
    }

    public float getAmount() {
        return this.amount;
    }

    public void setBalanceText(float a) {
        this.balanceText = String.format(Locale.ENGLISH, "%.2f", a);
        balanceText = balanceText.replaceAll(",", "");
    }

    /**
     * Joins the invoice numbers of the selected invoices with commas and skips unselected ones; an
     * empty list gives an empty string.
     */
    public String getInvoiceIds() {
        this.invoiceIds = "";

        for (int y = 0; y < this.invoices.size(); y++) {
            Invoice iInvoice = this.invoices.get(y);
            if (iInvoice.isSelected()) {
                this.invoiceIds += iInvoice.getInvoiceNo();

                if (y != this.invoices.size() - 1) {
                    this.invoiceIds += ",";
                }
            }
        }

        return this.invoiceIds;
    }

    public void ignoreAmount(float ignoredAmount) {
        // Does nothing
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    public ArrayList<Invoice> getInvoices() {
        return this.invoices;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getBalanceText() {
        return this.balanceText;
    }

    /**
     * True only when at least one invoice is selected and every selected one passes isValid. The
     * first invalid pick ends the loop with false, unselected invoices are ignored, and an empty
     * list gives false.
     */
    public boolean isAllSelected() {
        this.allSelected = false;

        for (int y = 0; y < this.invoices.size(); y++) {
            if (this.invoices.get(y).isSelected()) {
                if (this.invoices.get(y).isValid()) {
                    this.allSelected = true;
                } else {
                    this.allSelected = false;
                    break;
                }
            }
        }

        return this.allSelected;
    }

    /**
     * Recomputed from amount on each call: zero or less gives false, and 0.01 gives true.
     */
    public boolean isPositive() {
        if (this.amount <= 0) {
            this.positive = false;
        } else {
            this.positive = true;
        }

        return this.positive;
    }

    public void setAmountPaid(float amountPaid) {
        this.amountPaid = amountPaid;
    }

    public float getAmountPaid() {
        return this.amountPaid;
    }

    /**
     * Keeps the given list itself, so selection changes the caller makes on those invoices show up
     * in the getters here.
     */
    public void setInvoices(ArrayList<Invoice> invoices) {
        this.invoices = invoices;
    }


    /**
     * Each selected invoice adds its id, a comma and its amount to pay, with "///" after every
     * entry that is not last in the list. For example, selected ids "7" and "9" paying 10.5 and 20
     * give "7,10.5///9,20.0".
     */
    public String getInvoiceDetails() {
        this.invoiceDetails = "";

        for (int y = 0; y < this.invoices.size(); y++) {
            Invoice iInvoice = this.invoices.get(y);
            if (iInvoice.isSelected()) {
                this.invoiceDetails += iInvoice.getInvoiceId() + "," + iInvoice.getAmountToPay();

                if (y != this.invoices.size() - 1) {
                    this.invoiceDetails += "///";
                }
            }
        }

        return this.invoiceDetails;
    }

    public String getAmountText() {
        return this.amountText;
    }
}
