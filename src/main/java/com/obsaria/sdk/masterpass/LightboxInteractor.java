/*
 * Fixes the PaymentPageListener contract to use LightboxCallback as its callback type.
 */
package com.obsaria.sdk.masterpass;

import sdk.core.common.listener.PaymentPageListener;

interface LightboxInteractor extends PaymentPageListener<LightboxCallback> {

}
