/*
 * Shows one favourite visitor fetched from the server and lets the user edit or invite them.
 * onCreateView reads favId and the session token, wires the buttons, then starts
 * LoadFavouriteTask. The task downloads the user's whole favourite list, picks the entry with the
 * matching id and copies its fields into the details bundle. onPostExecute fills the text views
 * from that bundle. Both buttons also read the bundle when tapped, so tapping before loading
 * finishes passes empty or null values.
 */
package app.visitor.favourite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One favourite visitor, opened from the favourite listing or after an edit with its "favId". The
 * entry is read from the favourite list the server returns. Edit opens
 * FavouriteVisitorDetailEditFragment with the entry's details; invite opens
 * MultipleInvitationFragment for this favourite.
 */
public class FavouriteVisitorDetailFragment extends Fragment {

    private static final String TAG = "FavouriteVisitorDetailFragment";
    private String favId = "", token;
    /**
     * Shared by the task and both buttons. Its keys are the names the edit screen reads (idNo,
     * carPlateNo, colour and so on), not the server's keys.
     */
    private Bundle details = new Bundle();
    private TextView nameText, mobileText, emailText, nationalityText, identityText, vehicleText;
    private ImageView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_detail, container, false);
        // Without arguments favId stays empty, so no server entry matches and the views stay
        // blank.
        if (getArguments() != null) {
            favId = getArguments().getString("favId");
        }
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("token");
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_fav_visitor);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        identityText = (TextView) view.findViewById(R.id.tv_id_no);
        vehicleText = (TextView) view.findViewById(R.id.tv_vehicle);
        ((ImageButton) view.findViewById(R.id.toolbar_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((Button) view.findViewById(R.id.btn_edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies details, then adds favId and an empty visitType, so changes to the edit
                // screen's arguments leave this fragment's bundle alone.
                Bundle args = new Bundle(details);
                args.putString("favId", favId);
                args.putString("visitType", "");
                open(new FavouriteVisitorDetailEditFragment(), args);
            }
        });
        ((Button) view.findViewById(R.id.btn_invite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // These arguments tell MultipleInvitationFragment where it was opened from and
                // that it invites a single favourite.
                args.putString("FRAGMENT_FROM", TAG);
                args.putString("FRAGMENT_ROOT_FAV", "FavouriteVisitor");
                args.putString("invitation_type", "One");
                args.putString("favourite_id", favId);
                args.putString("favourite_name", details.getString("name"));
                args.putString("favourite_photo", details.getString("photo"));
                args.putString("favourite_gender", details.getString("gender"));
                args.putString("favourite_identity_no", details.getString("idNo"));
                args.putString("favourite_vehicle_no", details.getString("carPlateNo"));
                // A single favourite always counts as one visitor.
                args.putString("favourite_total_visitor", "1");
                open(new MultipleInvitationFragment(), args);
            }
        });
        // Loading starts on every view creation, so returning with a new view refetches the list.
        new LoadFavouriteTask().execute();
        return view;
    }

    /**
     * Hides this screen instead of replacing it and records the transaction under TAG. Back then
     * restores this fragment with its loaded details and views intact.
     */
    private void open(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.hide(this);
        ft.add(R.id.frame_container, fragment);
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * Finds this favourite in the user's favourite list and keeps its details under the argument
     * names FavouriteVisitorDetailEditFragment reads.
     */
    private class LoadFavouriteTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread. The whole list is fetched because the request carries only
            // the token, not the favourite's id.
            MultipartParams params = new MultipartParams();
            params.putString("sAction", "getMyFavouriteLists");
            params.putString("sToken", token);
            try {
                HashMap response = new WebServiceClient().send(params);
                // A missing data key or non-array text throws, lands in the catch below and yields
                // false.
                JSONArray list = new JSONArray(response.get("data").toString());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    // Entries are matched by their id string, and the first match wins.
                    if (!entry.getString("id").equals(favId)) {
                        continue;
                    }
                    JSONObject personal = new JSONObject(entry.getString("PERSONAL"));
                    // An empty VEHICLE string means no vehicle. An empty object makes every
                    // vehicle value below an empty string through optString.
                    JSONObject vehicle = entry.getString("VEHICLE").isEmpty() ? new JSONObject() : new JSONObject(entry.getString("VEHICLE"));
                    // Each pair is a server key and the bundle key it is stored under; for example
                    // identityNo becomes idNo and identityType becomes idType.
                    String[][] names = {{"name", "name"}, {"gender", "gender"}, {"photo", "photo"}, {"mobile", "mobile"},
                            {"email", "email"}, {"nationality", "nationality"}, {"identityType", "idType"}, {"identityNo", "idNo"}};
                    for (String[] n : names) {
                        // optString returns an empty string for absent keys, so every listed key
                        // exists in details after a match.
                        details.putString(n[1], personal.optString(n[0]));
                    }
                    details.putString("type", vehicle.optString("vehicleType"));
                    details.putString("carPlateNo", vehicle.optString("vehicleNo"));
                    details.putString("colour", vehicle.optString("vehicleColor"));
                    // Returning on the first match skips later entries, including any that share
                    // the id.
                    return true;
                }
            } catch (Exception e) {
                // Network and JSON errors are only logged; the result is false and the screen
                // keeps its empty views.
                Log.e(TAG, "getMyFavouriteLists: " + e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            CommonUtilities.dismissProgressDialog();
            // Skips filling views when the fragment was removed while the request ran or when no
            // entry matched; the progress dialog closes in both cases.
            if (!isAdded() || !found) {
                return;
            }
            nameText.setText(details.getString("name"));
            mobileText.setText(details.getString("mobile"));
            emailText.setText(details.getString("email"));
            nationalityText.setText(details.getString("nationality"));
            identityText.setText(details.getString("idNo"));
            vehicleText.setText(details.getString("carPlateNo"));
            // The photo loads only when the image loader was already initialised and the entry has
            // a non-empty photo value.
            if (ImageLoader.getInstance().isInited() && !details.getString("photo").isEmpty()) {
                ImageLoader.getInstance().displayImage(details.getString("photo"), photoView);
            }
        }
    }
}
