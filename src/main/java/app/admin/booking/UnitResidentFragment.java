/*
 * Shows the owner and residents of one unit picked in UnitListFragment and opens the profile of a
 * tapped person. onCreate reads the token and the unit number, block id, keyword and list position
 * from the arguments. If the network and device checks pass, it starts ResidentsTask with the same
 * action, block and keyword the unit list used. The task fetches the unit list again, takes the
 * unit at the passed position in each inner array, and adds its owner and then its residents to
 * the residents list. onPostExecute shows that list through a ResidentGridAdapter. It writes into
 * residentList, so it depends on onCreateView having bound that view.
 */
package app.admin.booking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ResidentGridAdapter;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

public class UnitResidentFragment extends Fragment {
    private SessionManager session;
    private ListView residentList;
    private TextView hostNameView;
    private ImageButton backButton;
    private ResidentGridAdapter adapter;
    /**
     * name, email, relation, mobile, gender and photo are overwritten per resident during parsing;
     * unitNo, blockStreetId and typedKeyword come from the arguments.
     */
    private String unitNo, name, email, relation, mobile, gender, photo, blockStreetId, typedKeyword;
    /**
     * Index of the unit row tapped in UnitListFragment, used to pick the same unit from each inner
     * array of the reply.
     */
    private int selectedPosition;
    /**
     * Same action as the unit list, so the reply has the same array-of-arrays shape and ordering.
     */
    String action = "getNeighbourhoodUnits2";
    private String token = "";
    MultipartParams params = new MultipartParams();
    HashMap<String,Object> result;
    Boolean success;
    ArrayList<HashMap<String, Object>> residents = new ArrayList<HashMap<String, Object>>();
    JSONArray data;
    Fragment visitFragment = null;

    public UnitResidentFragment() {
        // Obtains the shared Universal Image Loader instance when the fragment is constructed.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    private class ResidentsTask extends AsyncTask<Void, Void, Void> { // background process to get units and resident data
        WebServiceClient client = new WebServiceClient();
        private final String action, blockStreetId, keyword;

        /**
         * As in the unit list task, the token argument is ignored and the request uses the
         * fragment's token field.
         */
        ResidentsTask(String action, String token, String blockStreetId, String keyword) {
            this.action = action;
            this.keyword = keyword;
            this.blockStreetId = blockStreetId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iBlockStreetId", blockStreetId);
            params.putString("sKeyword", keyword);
            result = client.send(params);

            // Only the text "true", ignoring case, counts as success; anything else skips parsing
            // and leaves the screen empty.
            success = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if(success) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    // For each inner array the unit at selectedPosition is taken; for example with
                    // [[u0,u1]] and position 1 only u1 is read.
                    for(int z = 0; z < data.length(); z++) {
                        JSONArray niceArray = data.getJSONArray(z);
                        // getJSONObject throws when the index is past the inner array's end, which
                        // ends parsing through the catch below.
                        JSONObject ar = niceArray.getJSONObject(selectedPosition);

                        JSONObject owner = ar.getJSONObject("UNIT_OWNER");

                        String OWNER_NAME = owner.getString("name");
                        String OWNER_GENDER = owner.getString("gender");
                        String OWNER_PHOTO = owner.getString("photo");
                        String OWNER_RELATION = owner.getString("relation");
                        String OWNER_MOBILE = owner.getString("mobile");
                        String OWNER_EMAIL = owner.getString("email");

                        HashMap<String, Object> resident = new HashMap<String, Object>();
                        resident.put("name",OWNER_NAME);
                        resident.put("relation",OWNER_RELATION);
                        resident.put("photo",OWNER_PHOTO);
                        resident.put("gender",OWNER_GENDER);
                        resident.put("mobile", OWNER_MOBILE);
                        resident.put("email", OWNER_EMAIL);
                        // The owner is added first, so it is always the first entry for a unit,
                        // followed by its residents in reply order.
                        residents.add(resident);
                        String RESIDENTS = ar.getString("RESIDENTS");
                        // RESIDENTS is read as text, and the literal "null" marks a unit with no
                        // residents, so it is not parsed as an array.
                        if (RESIDENTS != null && !RESIDENTS.equals("null")) {
                            JSONArray resident_jar = new JSONArray(RESIDENTS);
                            for (int i = 0; i < resident_jar.length(); i++) {
                                JSONObject ad = resident_jar.getJSONObject(i);
                                name = ad.getString("name");
                                gender = ad.getString("gender");
                                photo = ad.getString("photo");
                                relation = ad.getString("relation");
                                mobile = ad.getString("mobile");
                                email = ad.getString("email");

                                HashMap<String, Object> resident2 = new HashMap<String, Object>();
                                resident2.put("name", name);
                                resident2.put("relation", relation);
                                resident2.put("photo", photo);
                                resident2.put("gender", gender);
                                resident2.put("mobile", mobile);
                                resident2.put("email", email);
                                residents.add(resident2);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchResidentInUnit", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchResidentInUnit", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure nothing is attached, so the list view stays empty with no message.
            if(success) {
                try {
                    adapter = new ResidentGridAdapter(getActivity(), residents, R.layout.grid_item_resident, new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();
                    residentList.setAdapter(adapter);
                    residentList.setTextFilterEnabled(true);

                    residentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A tap proceeds only while this shared flag is true; clearing it at
                            // once makes further taps do nothing until it is set true again.
                            if (CommonUtilities.isAdvertisementReady) {
                                CommonUtilities.isAdvertisementReady = false;
                                HashMap<String, String> selectedItem = (HashMap<String, String>) adapter.getItem(position);

                                visitFragment = new UnitResidentProfileFragment();
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("UNIT_NO", unitNo);
                                // The tapped person's map goes to the profile screen whole,
                                // together with the unit number for its title.
                                args.putSerializable("hashValue", selectedItem);
                                visitFragment.setArguments(args);
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                fragmentTransaction.add(R.id.frame_container, visitFragment);
                                // Hiding instead of replacing keeps this list and its adapter, so
                                // going back restores them without a new request.
                                fragmentTransaction.hide(UnitResidentFragment.this);
                                fragmentTransaction.addToBackStack("SearchVisitNeighbourhood");
                                fragmentTransaction.commit();
                            }
                        }
                    });
                } catch(Exception e) {
                    Log.e("SearchResidentInUnit", "Error :" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String companyid = user.get("companyid");
        String usertype = user.get("usertype");

        Bundle bundle = getArguments();
        String selectedFragment = bundle.getString("FRAGMENT_FROM");
        String unitId = bundle.getString("UNIT_ID");
        unitNo = bundle.getString("UNIT_NO");
        blockStreetId = bundle.getString("BLOCK_STREET_ID");
        // getInt returns 0 when the key is absent, which would select the first unit in each inner
        // array.
        selectedPosition = bundle.getInt("SELECTED_POSITION");
        // This is null when no search was typed in the unit list; it is sent as the request
        // keyword so the reply lines up with that list.
        typedKeyword = bundle.getString("TYPED_KEYWORD");

        // Same guard as the unit list: without network or a passed device check, a dialog is shown
        // and no task starts.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new ResidentsTask(action, token, blockStreetId, typedKeyword).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String failMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), failMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String failMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), failMsg, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_unit_resident, container, false);

        residentList = (ListView) rootView.findViewById(R.id.lv_resident);
        hostNameView = (TextView) rootView.findViewById((R.id.tv_host_name));
        backButton = ((ImageButton) rootView.findViewById(R.id.img_navigate_back));

        // The title shows the unit number taken from the arguments in onCreate, which runs before
        // this method.
        hostNameView.setText(unitNo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the back stack removes this fragment and shows the hidden unit list
                // again.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }
}
