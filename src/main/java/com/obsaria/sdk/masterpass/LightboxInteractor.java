package com.obsaria.sdk.masterpass;

import eghl.sdk.common.payment.PaymentPageListener;

/**
 * Binds the shared page listener contract to LightboxCallback as its callback type.
 */
interface LightboxInteractor extends PaymentPageListener<LightboxCallback> {

}
