/*
 * Shows the units of one block or street, fetched from the web service, lets the user filter them
 * by keyword, and opens the residents of a tapped unit. onCreate reads the session token and the
 * block id and name from the fragment arguments, then starts a fetch with an empty keyword.
 * onCreateView binds the views and wires the listeners. Each fetch runs in SearchUnitsTask, which
 * sends the request off the main thread and flattens the reply into the shared units list. Back on
 * the main thread it either puts a new adapter on the list or shows the empty layout. Tapping a
 * row opens UnitResidentFragment over this one, passing the row position and the keyword used.
 */
package app.admin.booking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import app.adapter.UnitListAdapter;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

public class UnitListFragment extends Fragment {
    private ListView listView;
    private EditText searchInput;
    private ImageButton backButton;
    private LinearLayout unitListLayout, noUnitLayout;
    private UnitListAdapter adapter;
    private SessionManager session;
    private TextView hostNameView;
    /**
     * typedKeyword holds the text from the last Enter press and stays null until the first search,
     * so it may travel as null to the next fragment.
     */
    private String blockStreetName, blockStreetId, typedKeyword;
    /**
     * Sent as sAction on every request; UnitResidentFragment sends the same value, so both screens
     * parse replies of the same shape.
     */
    String action = "getNeighbourhoodUnits2";
    private String token = "";
    /**
     * One params object belongs to the fragment and is refilled by each task run rather than
     * created per request.
     */
    MultipartParams params = new MultipartParams();
    HashMap<String,Object> result;
    /**
     * Written in doInBackground and read in onPostExecute, so it carries the outcome of the latest
     * run across threads.
     */
    Boolean success;
    /**
     * Rows are only ever appended by the task, so callers clear this list before starting a new
     * search.
     */
    ArrayList<HashMap<String, String>> units = new ArrayList<HashMap<String, String>>();
    JSONArray data;

    public UnitListFragment() {
    }

    /**
     * Must run after bindViews, since every listener here is set on a bound view.
     */
    public void setupListeners() {
        hostNameView.setText(blockStreetName);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the back stack undoes the transaction that added this fragment,
                // returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Filtering on ACTION_DOWN makes one Enter press start one search, not a second
                // one on key up.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            typedKeyword = searchInput.getText().toString();
                            if (!TextUtils.isEmpty(typedKeyword)) {
                                // Cleared first because the task appends to units; without this
                                // the new results would follow the old ones.
                                units.clear();
                                searchUnits(typedKeyword);
                            } else {
                                units.clear();
                                // An empty box searches with an empty keyword, the same request
                                // onCreate makes, bringing back the unfiltered list.
                                searchUnits("");
                            }

                            // Consuming the event keeps Enter from reaching the EditText's default
                            // handling; all other keys return false and pass through.
                            return true;
                        default:
                            break;
                    }
                }

                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });

        unitListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                // Returning false leaves the touch unconsumed, so the list still receives it after
                // the keyboard is hidden.
                return false;
            }
        });
    }

    /**
     * When the network is down or the device check fails, any progress dialog is dismissed and a
     * message dialog is shown instead of starting a task.
     */
    public void searchUnits(String keyword) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SearchUnitsTask(action, token, blockStreetId, keyword).execute();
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

    /**
     * Runs one search: the request and JSON parsing happen in doInBackground, and view updates
     * happen in onPostExecute on the main thread.
     */
    private class SearchUnitsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action, keyword, blockStreetId;

        /**
         * The token argument is not stored; doInBackground reads the fragment's token field
         * directly.
         */
        SearchUnitsTask(String action, String token, String blockStreetId, String keyword) {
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

            // parseBoolean is true only for the text "true", ignoring case, so any other value
            // takes the failure branch and the empty layout.
            success = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if(success) {
                try {
                    // data is an array of arrays of unit objects, flattened in order; for example
                    // [[u1,u2],[u3]] gives three rows u1, u2, u3.
                    data = new JSONArray(result.get("data").toString());
                    for(int i = 0; i < data.length(); i++) {
                        JSONArray niceArray = data.getJSONArray(i); // pick data from json array
                        for(int x = 0; x < niceArray.length(); x++) {
                            JSONObject ar = niceArray.getJSONObject(x);
                            String UNIT_ID = ar.getString("unitId");
                            String UNIT_NAME = ar.getString("unit");
                            String BOOKING_STATUS = ar.getString("status");
                            String OCCUPANCY_STATUS = ar.getString("occupancyStatus");

                            // get owner data
                            JSONObject unitOwnerInfo = ar.getJSONObject("UNIT_OWNER");

                            String OWNER_NAME = unitOwnerInfo.getString("name");
                            String OWNER_EMAIL = unitOwnerInfo.getString("email");
                            String OWNER_RELATION = unitOwnerInfo.getString("relation");

                            HashMap<String, String> unit = new HashMap<String, String>();
                            unit.put("unitId", UNIT_ID);
                            unit.put("unit", UNIT_NAME);
                            unit.put("name", OWNER_NAME);
                            unit.put("email", OWNER_EMAIL);
                            unit.put("relation", OWNER_RELATION);
                            unit.put("occupancyStatus", OCCUPANCY_STATUS);
                            unit.put("status", BOOKING_STATUS);
                            units.add(unit);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }
            } else {
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if(success) {
                listView.setVisibility(View.VISIBLE);
                noUnitLayout.setVisibility(View.GONE);
                // A new adapter is built over the same units list on each successful run and
                // replaces the previous one.
                adapter = new UnitListAdapter(getActivity(), units, R.layout.list_unit_list, new String[]{}, new int[]{});
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any change in scroll state, including the start of a drag, hides the
                        // keyboard.
                        hideKeyboard(view);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the flattened units list in the order rows were added.
                        HashMap<String, String> selectedItem = (HashMap<String, String>) adapter.getItem(position);
                        String unitId = selectedItem.get("unitId");
                        String unitNo = selectedItem.get("unit");

                        Fragment fragment = new UnitResidentFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "UnitFragment");
                        args.putString("UNIT_ID", unitId);
                        args.putString("UNIT_NO", unitNo);
                        args.putString("BLOCK_STREET_ID", blockStreetId);
                        // The keyword lets the next screen repeat this same request, so the
                        // position below points into a reply with the same ordering.
                        args.putString("TYPED_KEYWORD", typedKeyword);
                        args.putInt("SELECTED_POSITION", position);
                        fragment.setArguments(args);
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // Adding the new fragment and hiding this one keeps this fragment's views
                        // and list intact; the back-stack entry lets the back button reveal it
                        // again.
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(UnitListFragment.this);
                        fragmentTransaction.addToBackStack("ManageUnit");
                        fragmentTransaction.commit();
                    }
                });
            } else {
                noUnitLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, so the token reflects the session it
        // validates.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");

        Bundle bundle = getArguments();
        // Arguments are required here; BLOCK_STREET_ID is sent with every request and
        // BLOCK_STREET_NAME becomes the title.
        blockStreetId = bundle.getString("BLOCK_STREET_ID");
        blockStreetName = bundle.getString("BLOCK_STREET_NAME");
        Log.d("ManageUnitBlockList", "bundle: " + bundle);

        // The first fetch starts before onCreateView, and its onPostExecute writes to listView, so
        // the views must be bound by the time it finishes.
        searchUnits("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unit_list, container, false);

        // bindViews comes before setupListeners because the listeners and the title use the bound
        // views.
        bindViews(rootView);

        setupListeners();

        return rootView;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); // hide keyboard
        // The window token of the passed view identifies the window whose keyboard is closed.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void bindViews(View v) {
        listView = ((ListView) v.findViewById(R.id.listview));
        searchInput = ((EditText) v.findViewById(R.id.edt_input_search));
        backButton = ((ImageButton) v.findViewById(R.id.img_navigate_back));
        unitListLayout = ((LinearLayout) v.findViewById(R.id.ll_unit_list));
        noUnitLayout = ((LinearLayout) v.findViewById(R.id.ll_no_unit));
        hostNameView = (TextView) v.findViewById((R.id.tv_host_name));

        // The hint is set in code from a string resource rather than left to the layout.
        searchInput.setHint(getResources().getString(R.string.txt_search_by_unit_no));
    }
}
