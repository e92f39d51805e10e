package com.ixririx.ioicommunity.helper;

/**
 * One row of the resident's payment list. The values come in the order id, paymentdate,
 * paymentmonth, referenceno, unitno, invoiceno, description, remark, amount, createdtime,
 * sharelink.
 */
public class Payment {

    private final String[] values;

    public Payment(String[] values) {
        this.values = values;
    }

    public String getDate() {
        return values[1];
    }

    public String getMonth() {
        return values[2];
    }

    public String getReferenceNo() {
        return values[3];
    }

    public String getUnitNo() {
        return values[4];
    }

    public String getInvoiceNo() {
        return values[5];
    }

    public String getDescription() {
        return values[6];
    }

    public String getRemark() {
        return values[7];
    }

    public String getAmount() {
        return values[8];
    }

    public String getShareLink() {
        return values[10];
    }
}
