/*
 * Screen operations that LightboxPresenter calls: messages, dialogs, HTML loading, and finishing
 * with a result code and intent.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;
import android.webkit.SslErrorHandler;

public interface MasterPassView {
    void showNoInternetMessage();

    void finishWithResult(int requestCode, Intent data);

    void showSslErrorDialog(SslErrorHandler handle);

    void loadHtml(String html);

    void showExitDialog();

    void onCancel();
}
