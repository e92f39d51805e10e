// Stand-in for the payment gateway SDK's status query callback (billing, not rebuilt).
package sdk.core.common.listener;

import sdk.core.common.response.PaymentStatusResponse;

public interface StatusCallback {

    void onResponse(PaymentStatusResponse response);

    void onFailure(Exception e);
}
