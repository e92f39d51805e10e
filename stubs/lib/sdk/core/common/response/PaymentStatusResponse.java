// Stand-in for the payment gateway SDK's status query answer (billing, not rebuilt).
package sdk.core.common.response;

public class PaymentStatusResponse {

    private final String txnStatus;
    private final String txnMessage;
    private final String responseData;

    public PaymentStatusResponse(String txnStatus, String txnMessage, String responseData) {
        this.txnStatus = txnStatus;
        this.txnMessage = txnMessage;
        this.responseData = responseData;
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public String getTxnMessage() {
        return txnMessage;
    }

    public String getResponseData() {
        return responseData;
    }
}
