/*
 * Callback that the lightbox interactor uses to report a final result code or hand back HTML to
 * render.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;

import sdk.core.common.listener.PaymentResultView;

public interface LightboxCallback extends PaymentResultView {

    void setResult(int resultCode, Intent data);

    void loadHtml(String html);

}
