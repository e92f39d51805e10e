/*
 * Sends the typed resident name and chosen property id to the web service on a background thread.
 * It then shows the dialog's success panel, or the error panel with a translated message. The
 * request and its result are written into the fragment's shared requestParams, response and
 * success fields, replacing what UnitsLoadTask left there.
 */
package app.visitor;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

/**
 * Returns the server's success flag, which onPostExecute uses to pick the dialog panel.
 */
class SearchTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set only when the request fails, from the reply's "error" value.
     */
    String errorMessage;
    final SearchClickListener searchClickListener;
    final String searchName;

    SearchTask(SearchClickListener searchClickListener, String name) {
        this.searchClickListener = searchClickListener;
        searchName = name;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A new MultipartParams, so no values from the unit-list request are sent with this one.
        searchClickListener.fragment.requestParams = new MultipartParams();
        searchClickListener.fragment.requestParams.putString("sAction", "searchAddNeighbourAsEmyContact");
        searchClickListener.fragment.requestParams.putString("sToken", searchClickListener.fragment.token);
        searchClickListener.fragment.requestParams.putString("sName", searchName);
        searchClickListener.fragment.requestParams.putString("iPropertyId", searchClickListener.propertyId);

        //	Initializing the Web client;
        WebServiceClient apiClient = new WebServiceClient();

        // Making a request to url and getting request
        searchClickListener.fragment.response = apiClient.send(searchClickListener.fragment.requestParams);

        // Only the text "true", in any case, counts as success.
        searchClickListener.fragment.success = Boolean.parseBoolean(searchClickListener.fragment.response.get("success").toString());
        if (!searchClickListener.fragment.success) {
            Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");
            errorMessage = searchClickListener.fragment.response.get("error").toString();
        }
        return searchClickListener.fragment.success;
    }

    @Override
    protected void onPreExecute() {
        //before calling thread Method
        super.onPreExecute();
        //showing the progress dialog till thread is not run
        CommonUtilities.showProgressDialog(searchClickListener.fragment.getActivity(), searchClickListener.fragment.getResources().getString(R.string.loading_progress));
    }

    /**
     * Runs on the UI thread after the request and always hides the progress dialog first.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        CommonUtilities.hideProgressDialog();
        if (success) {
            // On success the form is hidden and the success panel, with its done button, is shown.
            searchClickListener.addNeighbourLayout.setVisibility(View.GONE);
            searchClickListener.successLayout.setVisibility(View.VISIBLE);
        } else {
            searchClickListener.errorNotMatchLayout.setVisibility(View.VISIBLE);
            // An error message other than the two known ones leaves the error panel visible with
            // empty text.
            String stringErrorMessage = "";

            // Maps the server's English error texts to localized strings; the match ignores case.
            if (errorMessage.equalsIgnoreCase("Already invited as your emergency contact.")) {
                stringErrorMessage = searchClickListener.fragment.getResources().getString(R.string.txt_already_invited);
            } else if (errorMessage.equalsIgnoreCase("Unit no and resident do not match.")) {
                stringErrorMessage = searchClickListener.fragment.getResources().getString(R.string.txt_unit_resident_not_match);
            }
            searchClickListener.errorText.setText(stringErrorMessage);
        }
    }
}
