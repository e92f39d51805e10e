/*
 * Holds one payment line of a utility bill, read from JSON keys that must all be present.
 */
package billing.invoice.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentRecord implements Serializable {
    public final String TAG = PaymentRecord.class.getSimpleName();

    private String reference, date, paymentType, paymentAmount;

    /**
     * Keys are read in order. The first missing one throws, is logged, and leaves its own field
     * and every later field null; this includes the paidType read, even though its value is not
     * kept.
     */
    public PaymentRecord(JSONObject paymentJSONObject) {
        try {
            this.reference = paymentJSONObject.getString("reference");

            this.date = paymentJSONObject.getString("date");

            paymentJSONObject.getString("paidType");

            this.paymentType = paymentJSONObject.getString("paymentType");

            this.paymentAmount = paymentJSONObject.getString("paymentAmount");
        } catch (final Exception e) {
            Log.e(TAG, "exception: ", e);
        }
    }

    /**
     * Upper-cases every "am", or every "pm" when no "am" is present, and keeps the change, so
     * "10:30 pm" becomes "10:30 PM".
     */
    public String getDate() {
        if(this.date.contains("am")) {
            this.date = this.date.replace("am","AM");
        } else if(this.date.contains("pm")) {
            this.date = this.date.replace("pm","PM");
        }

        return this.date;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentAmount() {
        return this.paymentAmount;
    }

    public String getPaymentType() {
        return this.paymentType;
    }

    /**
     * Turns a literal "null" or empty value into "-" and keeps that in the field.
     */
    public String getReference() {
        return (this.reference.equalsIgnoreCase("null") || this.reference.equalsIgnoreCase("")) ? this.reference = "-" : this.reference;
    }
}
