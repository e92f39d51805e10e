// Stand-in for the payment gateway SDK's payment request (billing, not rebuilt): the fields a
// caller sets, kept under the gateway's bundle keys; toBundle() is what the payment screen reads.
// The callers name some fields two or three ways; each name sets the one key.
package sdk.core.common.request;

import android.os.Bundle;

public class PaymentRequest {

    private final Bundle bundle = new Bundle();

    public PaymentRequest() {
        bundle.putString("TokenType", "");
        bundle.putString("Token", "");
        bundle.putString("CustIP", "");
        bundle.putString("ExitTitle", "");
        bundle.putString("ExitMessage", "");
        bundle.putBoolean("cardPageEnabled", false);
        bundle.putBoolean("CustConsent", false);
        bundle.putBoolean("TriggerReturnURL", false);
        bundle.putInt("PaymentTimeOut", -1);
        bundle.putInt("QueryCount", 1);
        bundle.putStringArray("URLExcluded", new String[0]);
    }

    private void put(String key, String value) {
        bundle.putString(key, value == null ? "" : value);
    }

    public Bundle toBundle() {
        return new Bundle(bundle);
    }

    public void setServiceId(String v) { put("ServiceID", v); }
    public void setPassword(String v) { put("Password", v); }
    public void setAmount(String v) { put("Amount", v); }
    public void setPaymentId(String v) { put("PaymentID", v); }
    public void setOrderNumber(String v) { put("OrderNumber", v); }
    public void setTransactionType(String v) { put("TransactionType", v); }
    public void setPaymentMethod(String v) { put("PymtMethod", v); }
    public void setCustomerName(String v) { put("CustName", v); }
    public void setCustomerEmail(String v) { put("CustEmail", v); }
    public void setCustomerIp(String v) { put("CustIP", v); }
    public void setDescription(String v) { put("PaymentDesc", v); }
    public void setPaymentDescription(String v) { put("PaymentDesc", v); }
    public void setCustomerMobile(String v) { put("CustPhone", v); }
    public void setCustomerPhone(String v) { put("CustPhone", v); }
    public void setCompanyName(String v) { put("MerchantName", v); }
    public void setMerchantName(String v) { put("MerchantName", v); }
    public void setCurrency(String v) { put("CurrencyCode", v); }
    public void setCurrencyCode(String v) { put("CurrencyCode", v); }
    public void setLanguage(String v) { put("LanguageCode", v); }
    public void setLanguageCode(String v) { put("LanguageCode", v); }
    public void setAmountLimit(String v) { put("AmountLimit", v); }
    public void setDefaultAmount(String v) { put("AmountLimit", v); }
    public void setGateway(String v) { put("PaymentGateway", v); }
    public void setGatewayUrl(String v) { put("PaymentGateway", v); }
    public void setReturnUrl(String v) { put("MerchantReturnURL", v); }
    public void setMerchantReturnUrl(String v) { put("MerchantReturnURL", v); }
    public void setCallbackUrl(String v) { put("MerchantCallBackURL", v); }
    public void setMerchantCallbackUrl(String v) { put("MerchantCallBackURL", v); }

    /** Builds the bundle of a status query. */
    public static class PaymentRequestBuilder {
        private final PaymentRequest request = new PaymentRequest();

        public void setAmount(String v) { request.setAmount(v); }
        public void setCurrencyCode(String v) { request.setCurrencyCode(v); }
        public void setPaymentId(String v) { request.setPaymentId(v); }
        public void setServiceId(String v) { request.setServiceId(v); }
        public void setPaymentMethod(String v) { request.setPaymentMethod(v); }
        public void setPaymentGateway(String v) { request.setGateway(v); }
        public void setPassword(String v) { request.setPassword(v); }

        public Bundle build() {
            return request.toBundle();
        }
    }
}
