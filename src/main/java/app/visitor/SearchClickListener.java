/*
 * Handles the add-neighbour dialog's save button. It checks that a resident name was typed, then,
 * if the network and the host are reachable, starts a SearchTask for the chosen property. It holds
 * the fragment and the dialog's views so that SearchTask can switch the dialog between its form,
 * success and error panels.
 */
package app.visitor;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

class SearchClickListener implements View.OnClickListener {

    /**
     * The fragment supplies the token, the shared request fields and the activity used for
     * dialogs.
     */
    final EmergencyAddNeighbourFragment fragment;
    final EditText nameInput;
    final LinearLayout errorNotMatchLayout;
    final String propertyId;
    final RelativeLayout addNeighbourLayout;
    final LinearLayout successLayout;
    /**
     * Receives the translated error message when the server rejects the name.
     */
    final TextView errorText;

    SearchClickListener(EmergencyAddNeighbourFragment fragment, EditText residenceNameInput, LinearLayout error_not_match, String PropertyId, RelativeLayout rl, LinearLayout successful, TextView errorText) {
        this.fragment = fragment;
        nameInput = residenceNameInput;
        errorNotMatchLayout = error_not_match;
        propertyId = PropertyId;
        addNeighbourLayout = rl;
        successLayout = successful;
        this.errorText = errorText;
    }

    @Override
    public void onClick(View v) {
        // Reset errors.
        nameInput.setError(null);

        // Store the entered residence name.
        String name = nameInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check if the user entered a residence name
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(Html.fromHtml("<font face='serif'>" + fragment.getString(R.string.error_field_required) + "</font>"));
            focusView = nameInput;
            cancel = true;
        }

        if (cancel) { // There was an error;
            focusView.requestFocus();
        } else {
            // Any earlier mismatch error is hidden before the new attempt.
            errorNotMatchLayout.setVisibility(View.GONE);
            // calling async task
            if (CommonUtilities.isNetworkAvailable(fragment.getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    // The listener passes itself, so the task can reach the fragment, the property
                    // id and the dialog panels.
                    new SearchTask(this, name).execute(null, null, null);
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.hideProgressDialog();
                    CommonUtilities.showCommonDialog(fragment.getActivity(), fragment.getResources().getString(R.string.lost_connection_to_host), false);
                }
            } else {
                CommonUtilities.showCommonDialog(fragment.getActivity(), fragment.getResources().getString(R.string.no_internet_connection), true);
            }
        }
    }

}
