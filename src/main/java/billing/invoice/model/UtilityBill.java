/*
 * Holds one utility bill read from JSON: invoice numbers and amounts, electricity and water meter
 * readings and charges, up to five file references, and the payment records made against it. The
 * constructor copies each present key as text. Only the invoice number, invoice date, invoice
 * amount and balance get "-" when absent; the other fields stay null. Many getters replace an
 * empty value with "-" and store that back, while others return the raw text. Payments come from
 * the "payment" value, parsed as a JSON array of PaymentRecord entries.
 */
package billing.invoice.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilityBill implements Serializable {
    public final String TAG = UtilityBill.class.getSimpleName();

    /**
     * Every value, numeric ones included, is kept as the text received; none of them is parsed
     * here.
     */
    private String invoiceNo, description, invoiceDate, dueDate, debtorName, debtorAccount, billingItem, principleAmount,
            invoiceAmount, balance, webInvoice, file1, file2, file3, file4, file5, meterType, currentReading, previousReading,
            consumption, powerFactor, consumptionCharges, ICPTCharges, tariffAmount, powerFactorCharges, payableAmount, templateType,
            maintBilledAmount, maintPaidAmount, accountCode, waterPreviousReading, waterPreviousReadingDate, waterCurrentReading, waterUsageAmount, waterCurrentReadingDate;

    /**
     * Starts empty and is filled only by the constructor, so a bill without a usable payment key
     * keeps an empty list.
     */
    private ArrayList<PaymentRecord> payments = new ArrayList<>();

    /**
     * Any exception, such as a malformed payment array, is logged and ends the reading. Fields and
     * payment records read before it are kept.
     */
    public UtilityBill(JSONObject utilityBillJSONObject) {

        try {
            // One of only four keys given "-" when absent; getInvoiceNo also maps an empty value
            // to "-".
            if (utilityBillJSONObject.has("invoiceNo")) {
                this.invoiceNo = utilityBillJSONObject.getString("invoiceNo");
            } else {
                this.invoiceNo = "-";
            }

            // No fallback here, so an absent description stays null.
            if (utilityBillJSONObject.has("description")) {
                this.description = utilityBillJSONObject.getString("description");
            }

            if (utilityBillJSONObject.has("invoiceDate")) {
                this.invoiceDate = utilityBillJSONObject.getString("invoiceDate");
            } else {
                this.invoiceDate = "-";
            }

            if (utilityBillJSONObject.has("dueDate")) {
                this.dueDate = utilityBillJSONObject.getString("dueDate");
            }

            if (utilityBillJSONObject.has("debtorName")) {
                this.debtorName = utilityBillJSONObject.getString("debtorName");
            }

            if (utilityBillJSONObject.has("debtorAccount")) {
                this.debtorAccount = utilityBillJSONObject.getString("debtorAccount");
            }

            if (utilityBillJSONObject.has("billingItem")) {
                this.billingItem = utilityBillJSONObject.getString("billingItem");
            }

            if (utilityBillJSONObject.has("principleAmount")) {
                this.principleAmount = utilityBillJSONObject.getString("principleAmount");
            }

            // An absent amount becomes "-", so callers cannot count on this field holding a
            // number.
            if (utilityBillJSONObject.has("invoiceAmount")) {
                this.invoiceAmount = utilityBillJSONObject.getString("invoiceAmount");
            } else {
                this.invoiceAmount = "-";
            }

            // A balance of "-" comes both from an absent key and, through getBalance, from an
            // empty value.
            if (utilityBillJSONObject.has("balance")) {
                this.balance = utilityBillJSONObject.getString("balance");
            } else {
                this.balance = "-";
            }

            if (utilityBillJSONObject.has("webInvoice")) {
                this.webInvoice = utilityBillJSONObject.getString("webInvoice");
            }

            if (utilityBillJSONObject.has("file1")) {
                this.file1 = utilityBillJSONObject.getString("file1");
            }

            if (utilityBillJSONObject.has("file2")) {
                this.file2 = utilityBillJSONObject.getString("file2");
            }

            if (utilityBillJSONObject.has("file3")) {
                this.file3 = utilityBillJSONObject.getString("file3");
            }

            if (utilityBillJSONObject.has("file4")) {
                this.file4 = utilityBillJSONObject.getString("file4");
            }

            if (utilityBillJSONObject.has("file5")) {
                this.file5 = utilityBillJSONObject.getString("file5");
            }

            if (utilityBillJSONObject.has("meterType")) {
                this.meterType = utilityBillJSONObject.getString("meterType");
            }

            if (utilityBillJSONObject.has("currentReading")) {
                this.currentReading = utilityBillJSONObject.getString("currentReading");
            }

            if (utilityBillJSONObject.has("previousReading")) {
                this.previousReading = utilityBillJSONObject.getString("previousReading");
            }

            if (utilityBillJSONObject.has("consumption")) {
                this.consumption = utilityBillJSONObject.getString("consumption");
            }

            if (utilityBillJSONObject.has("powerFactor")) {
                this.powerFactor = utilityBillJSONObject.getString("powerFactor");
            }

            if (utilityBillJSONObject.has("consumptionCharges")) {
                this.consumptionCharges = utilityBillJSONObject.getString("consumptionCharges");
            }

            if (utilityBillJSONObject.has("ICPTCharges")) {
                this.ICPTCharges = utilityBillJSONObject.getString("ICPTCharges");
            }

            if (utilityBillJSONObject.has("tariffAmount")) {
                this.tariffAmount = utilityBillJSONObject.getString("tariffAmount");
            }

            if (utilityBillJSONObject.has("powerFactorCharges")) {
                this.powerFactorCharges = utilityBillJSONObject.getString("powerFactorCharges");
            }

            if (utilityBillJSONObject.has("payableAmount")) {
                this.payableAmount = utilityBillJSONObject.getString("payableAmount");
            }

            if (utilityBillJSONObject.has("templateType")) {
                this.templateType = utilityBillJSONObject.getString("templateType");
            }

            if (utilityBillJSONObject.has("maintBilledAmount")) {
                this.maintBilledAmount = utilityBillJSONObject.getString("maintBilledAmount");
            }

            if (utilityBillJSONObject.has("maintPaidAmount")) {
                this.maintPaidAmount = utilityBillJSONObject.getString("maintPaidAmount");
            }

            if (utilityBillJSONObject.has("accountCode")) {
                this.accountCode = utilityBillJSONObject.getString("accountCode");
            }


            if (utilityBillJSONObject.has("waterPreviousReading")) {
                this.waterPreviousReading = utilityBillJSONObject.getString("waterPreviousReading");
            }

            if (utilityBillJSONObject.has("waterPreviousReadingDate")) {
                this.waterPreviousReadingDate = utilityBillJSONObject.getString("waterPreviousReadingDate");
            }

            if (utilityBillJSONObject.has("waterCurrentReading")) {
                this.waterCurrentReading = utilityBillJSONObject.getString("waterCurrentReading");
            }

            if (utilityBillJSONObject.has("waterUsageAmount")) {
                this.waterUsageAmount = utilityBillJSONObject.getString("waterUsageAmount");
            }

            if (utilityBillJSONObject.has("waterCurrentReadingDate")) {
                this.waterCurrentReadingDate = utilityBillJSONObject.getString("waterCurrentReadingDate");
            }

            //List of payment records
            if (utilityBillJSONObject.has("payment") && !TextUtils.isEmpty(utilityBillJSONObject.getString("payment"))
                    && !utilityBillJSONObject.getString("payment").equalsIgnoreCase("null")
                    && !utilityBillJSONObject.getString("payment").equalsIgnoreCase("")) {
                // The value is read as text and then parsed into a JSON array, once the checks
                // above have ruled out a missing key, empty text and the literal "null".
                String paymentsString = utilityBillJSONObject.getString("payment");
                JSONArray paymentsJSONArray = new JSONArray(paymentsString);
                for (int i = 0; i < paymentsJSONArray.length(); i++) {
                    JSONObject paymentJSONObject = paymentsJSONArray.getJSONObject(i);
                    // Each entry should hold every PaymentRecord key; if one is missing, that
                    // record's later fields stay null, but the record is still added.
                    PaymentRecord p = new PaymentRecord(paymentJSONObject);
                    payments.add(p);
                }
            }

        } catch (final Exception e) {
            Log.e(TAG, "exception: ", e);
        }

    }

    /**
     * Only an empty string is turned into "-" here, not the literal text "null" that Payment also
     * maps. The "-" is stored back, so later calls return it directly.
     */
    public String getPreviousReading() {
        return (this.previousReading.equalsIgnoreCase("")) ? this.previousReading = "-" : this.previousReading;
    }

    public String getPrincipleAmount() {
        return (this.principleAmount.equalsIgnoreCase("")) ? this.principleAmount = "-" : this.principleAmount;
    }

    public String getTariffAmount() {
        return (this.tariffAmount.equalsIgnoreCase("")) ? this.tariffAmount = "-" : this.tariffAmount;
    }

    /**
     * Returned as read, so an absent key gives null.
     */
    public String getTemplateType() {
        return this.templateType;
    }

    /**
     * The water readings, their dates and the usage amount are returned as read, with no "-"
     * fallback, so absent keys reach callers as null.
     */
    public String getWaterCurrentReading() {
        return this.waterCurrentReading;
    }

    public String getWaterCurrentReadingDate() {
        return this.waterCurrentReadingDate;
    }

    public String getWaterPreviousReading() {
        return this.waterPreviousReading;
    }

    public String getWaterPreviousReadingDate() {
        return this.waterPreviousReadingDate;
    }

    public String getWaterUsageAmount() {
        return this.waterUsageAmount;
    }

    /**
     * getDocumentUrl also goes through this getter, so both give "-" for an empty value and keep
     * it in the field.
     */
    public String getWebInvoice() {
        return (this.webInvoice.equalsIgnoreCase("")) ? this.webInvoice = "-" : this.webInvoice;
    }

    public String getAccountCode() {
        return (this.accountCode.equalsIgnoreCase("")) ? this.accountCode = "-" : this.accountCode;
    }

    public String getBalance() {
        return (this.balance.equalsIgnoreCase("")) ? this.balance = "-" : this.balance;
    }

    public String getBillingItem() {
        return (this.billingItem.equalsIgnoreCase("")) ? this.billingItem = "-" : this.billingItem;
    }

    public String getConsumption() {
        return (this.consumption.equalsIgnoreCase("")) ? this.consumption = "-" : this.consumption;
    }

    public String getConsumptionCharges() {
        return (this.consumptionCharges.equalsIgnoreCase("")) ? this.consumptionCharges = "-" : this.consumptionCharges;
    }

    public String getCurrentReading() {
        return (this.currentReading.equalsIgnoreCase("")) ? this.currentReading = "-" : this.currentReading;
    }

    public String getDebtorAccount() {
        return (this.debtorAccount.equalsIgnoreCase("")) ? this.debtorAccount = "-" : this.debtorAccount;
    }

    /**
     * Returned as read, without the empty-to-"-" replacement that the getters around it apply.
     */
    public String getDebtorName() {
        return this.debtorName;
    }

    public String getDescription() {
        return (this.description.equalsIgnoreCase("")) ? this.description = "-" : this.description;
    }

    public String getDueDate() {
        return (this.dueDate.equalsIgnoreCase("")) ? this.dueDate = "-" : this.dueDate;
    }

    /**
     * The five file getters return their text as read, and an absent key gives null.
     */
    public String getFile1() {
        return this.file1;
    }

    public String getFile2() {
        return this.file2;
    }

    public String getFile3() {
        return this.file3;
    }

    public String getFile4() {
        return this.file4;
    }

    public String getFile5() {
        return this.file5;
    }

    public String getICPTCharges() {
        return (this.ICPTCharges.equalsIgnoreCase("")) ? this.ICPTCharges = "-" : this.ICPTCharges;
    }

    /**
     * Gives "-" both for an absent key, through the constructor fallback, and for an empty value,
     * through this check.
     */
    public String getInvoiceAmount() {
        return (this.invoiceAmount.equalsIgnoreCase("")) ? this.invoiceAmount = "-" : this.invoiceAmount;
    }

    public String getInvoiceDate() {
        return (this.invoiceDate.equalsIgnoreCase("")) ? this.invoiceDate = "-" : this.invoiceDate;
    }

    public String getInvoiceNo() {
        return (this.invoiceNo.equalsIgnoreCase("")) ? this.invoiceNo = "-" : this.invoiceNo;
    }

    public String getMaintBilledAmount() {
        return (this.maintBilledAmount.equalsIgnoreCase("")) ? this.maintBilledAmount = "-" : this.maintBilledAmount;
    }

    public String getMaintPaidAmount() {
        return (this.maintPaidAmount.equalsIgnoreCase("")) ? this.maintPaidAmount = "-" : this.maintPaidAmount;
    }

    public String getMeterType() {
        return (this.meterType.equalsIgnoreCase("")) ? this.meterType = "-" : this.meterType;
    }

    public String getPayableAmount() {
        return (this.payableAmount.equalsIgnoreCase("")) ? this.payableAmount = "-" : this.payableAmount;
    }

    /**
     * Returns the bill's own list, so changes made by the caller show up here.
     */
    public ArrayList<PaymentRecord> getPayments() {
        return this.payments;
    }

    public String getPowerFactor() {
        return (this.powerFactor.equalsIgnoreCase("")) ? this.powerFactor = "-" : this.powerFactor;
    }

    public String getPowerFactorCharges() {
        return (this.powerFactorCharges.equalsIgnoreCase("")) ? this.powerFactorCharges = "-" : this.powerFactorCharges;
    }

    // Other names the screens call these by.

    public String getDocumentUrl() { return getWebInvoice(); }
}
