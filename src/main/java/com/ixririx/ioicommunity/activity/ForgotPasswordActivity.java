/*
 * Checks the typed email in order: empty, then email pattern, then network. The first failure is
 * shown as a field error or a dialog, and nothing is sent. Once all checks pass, a progress dialog
 * appears and ResetPasswordTask sends the request off the main thread. The task turns the reply's
 * success value into a boolean. onPostExecute closes the progress dialog and shows either the sent
 * message or the failure dialog.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

/**
 * Asks the web service to reset the password of the account with the typed email ("resetPassword").
 * On success a dialog says so and closes the screen.
 */
public class ForgotPasswordActivity extends Activity {

    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        CommonUtilities.setOrientationByScreenSize(this);

        emailInput = (EditText) findViewById(R.id.txt_email);
        Button submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so stray spaces around an address neither fail the pattern check nor
                // reach the server.
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    emailInput.setError(getString(R.string.error_field_required));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setError(getString(R.string.error_invalid_email));
                } else if (!CommonUtilities.isNetworkAvailable(ForgotPasswordActivity.this)) {
                    // Offline, no request is made and no progress dialog appears.
                    CommonUtilities.showCommonDialog(ForgotPasswordActivity.this, getString(R.string.no_internet_connection), false);
                } else {
                    // This progress dialog stays up until onPostExecute dismisses it, whatever the
                    // result.
                    CommonUtilities.showProgressDialog(ForgotPasswordActivity.this, getString(R.string.loading_progress));
                    new ResetPasswordTask(email).execute();
                }
            }
        });
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private final String email;
        /**
         * Each task has its own client and parameters and sends exactly one request.
         */
        WebServiceClient apiClient = new WebServiceClient();
        MultipartParams apiRequest = new MultipartParams();

        ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            apiRequest.putString("sAction", "resetPassword");
            apiRequest.putString("sEmail", email);
            HashMap<String, Object> response = apiClient.send(apiRequest);
            // Only a success value whose text is "true", in any case, counts as success. Any other
            // text gives false.
            return Boolean.parseBoolean(response.get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            if (success) {
                SplashScreenActivity.showMessageDialog(ForgotPasswordActivity.this, getString(R.string.txt_reset_password_sent), true);
            } else {
                // Both the failure dialog and the no-network dialog pass false, while the success
                // dialog passes true.
                CommonUtilities.showCommonDialog(ForgotPasswordActivity.this, getString(R.string.txt_reset_password_failed), false);
            }
        }
    }
}
