/*
 * Lists residential units fetched from a web service under "All" and "Nearby" tabs, and lets the
 * user pick a unit and name a resident to add as an emergency contact. onCreate reads the session
 * token. onCreateView wires the tab buttons and starts UnitsLoadTask, whose background step fills
 * allUnits and nearbyUnits and whose post step builds the list adapters and click handlers.
 * Tapping a unit opens showAddNeighbourDialog, whose save button hands off to SearchClickListener
 * and SearchTask. Those two classes read and overwrite this fragment's token, requestParams,
 * response and success fields.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import core.internal.app.base.Initializer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyAddNeighbourFragment extends Fragment {

    /**
     * Holds the dialog most recently built by showAddNeighbourDialog, so the done button's
     * listener can dismiss it.
     */
    private AlertDialog neighbourDialog;

    //    ListView obj
    private ListView allUnitsList, nearbyUnitsList;
    /**
     * Both adapters are created in UnitsLoadTask.onPostExecute and stay null until then.
     * allUnitsAdapter also backs the search filter.
     */
    private SimpleAdapter allUnitsAdapter, nearbyUnitsAdapter;
    /**
     * The selected tab gets the plain background with white text, and the other tab gets the blue
     * border with the common text colour.
     */
    private Button selectAllButton, selectNearbyButton;

    //    WebRequest obj
    String token = "";
    /**
     * Sent as sAction by UnitsLoadTask and compared again in doInBackground to decide whether the
     * reply is parsed as a unit list.
     */
    private String unitsAction = "getEmergencyUnitsList2";
    /**
     * Type of the group currently being parsed; it decides which of the two lists each unit goes
     * into.
     */
    private String groupType;
    /**
     * The latest raw reply, written by UnitsLoadTask and later overwritten by SearchTask.
     */
    HashMap<String, Object> response;
    boolean success;

    /**
     * Parsed "data" array of groups from the unit-list reply; each element has a "type" and a
     * "units" array.
     */
    JSONArray groups = null;

    int groupCount;

    /**
     * Shown only on the All tab; its text filters allUnitsAdapter once loading has finished.
     */
    private EditText searchInput;

    private ImageButton backButton;
    private TextView hostNameView;


    //    ListView data
    ArrayList<HashMap<String, String>> allUnits = new ArrayList<HashMap<String, String>>();
    /**
     * Each row map has the keys PropertyType, PropertyId, UnitStreet and UnitPhoto, where
     * UnitPhoto is a drawable resource id written as a decimal string.
     */
    ArrayList<HashMap<String, String>> nearbyUnits = new ArrayList<HashMap<String, String>>();

    /**
     * Built once here and filled by UnitsLoadTask; SearchTask replaces it with a new instance
     * before its own request.
     */
    MultipartParams requestParams;
    private SessionManager session;
    private LinearLayout rootLayout;
    /**
     * Decides whether the back button sends the refresh broadcast before popping; the constructor
     * sets it to true.
     */
    private boolean refreshOnBack;

    public EmergencyAddNeighbourFragment() {
        requestParams = new MultipartParams();
        Initializer.init();
        refreshOnBack = true;
    }

    /**
     * Pops up to and including the name of the bottom back-stack entry. With uniquely named
     * entries A, B and C this removes all three; with an empty stack it does nothing.
     */
    private void popBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * checkLogin runs before the user details are read, and the token kept here is sent with every
     * later request from this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");
    }

    /**
     * Closes the soft keyboard using the window token of the given view, so any view attached to
     * the window works.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Starts on the Nearby tab with the search box hidden, then requests the unit list if the
     * network and the host can be reached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_emergency_add_neighbour, container, false);
        backButton =  (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView)rootView.findViewById(R.id.tv_host_name);
        selectAllButton = (Button) rootView.findViewById(R.id.btn_select_all);
        selectNearbyButton = (Button) rootView.findViewById(R.id.btn_select_nearby);
        allUnitsList = (ListView) rootView.findViewById(R.id.lv_unit_street_all);
        nearbyUnitsList = (ListView) rootView.findViewById(R.id.lv_unit_street_nearby);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);

        hostNameView.setText(getResources().getString(R.string.txt_emergency_contact));
        searchInput.setHint(getResources().getString(R.string.txt_unit_no));

        // The initial styling matches the Nearby tab being selected, the same state the Nearby
        // button's listener restores.
        selectAllButton.setBackgroundResource(R.drawable.button_border_blue_square);
        selectNearbyButton.setBackgroundResource(R.color.common_background_color);
        selectAllButton.setTextColor(getResources().getColor(R.color.common_text_color));
        selectNearbyButton.setTextColor(getResources().getColor(R.color.white));


        allUnitsList.setVisibility(View.GONE);
        nearbyUnitsList.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);


        // Both branches pop only the top back-stack entry. The refresh broadcast is sent before
        // popping, while getActivity() is still non-null.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshOnBack) {
                    getActivity().sendBroadcast(new Intent("com.epicamera.vms.i_neighbour.refresh_emergency_contact"));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });


        // Without network or host access, any open progress dialog is hidden and a message is
        // shown. No adapters are set in that case, so both lists stay empty.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // calling async task to get json
                new UnitsLoadTask(unitsAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }

        // Returns false so the touch is not consumed and still reaches the normal handling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the keyboard
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Switches to the All tab: swaps the button styles, shows the All list and the search box,
        // and hides the Nearby list.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllButton.setBackgroundResource(R.color.common_background_color);
                selectNearbyButton.setBackgroundResource(R.drawable.button_border_blue_square);
                selectAllButton.setTextColor(getResources().getColor(R.color.white));
                selectNearbyButton.setTextColor(getResources().getColor(R.color.common_text_color));

                allUnitsList.setVisibility(View.VISIBLE);
                nearbyUnitsList.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
            }
        });

        // Switches back to the Nearby tab, reversing every change the All button makes.
        selectNearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectAllButton.setBackgroundResource(R.drawable.button_border_blue_square);
                selectNearbyButton.setBackgroundResource(R.color.common_background_color);

                selectAllButton.setTextColor(getResources().getColor(R.color.common_text_color));
                selectNearbyButton.setTextColor(getResources().getColor(R.color.white));

                allUnitsList.setVisibility(View.GONE);
                nearbyUnitsList.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);

                if (searchInput.getText().toString() != "") {
                    // Clearing the text fires the TextWatcher added after loading, which resets
                    // the All list filter to show every unit.
                    searchInput.setText("");
                }
            }
        });

        if (searchInput != null) {
            // Closes the keyboard as soon as the search box loses focus.
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
        }

        return rootView;
    }


    /**
     * Async task for loading the group list from the API URL Call.
     */
    private class UnitsLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new client for each task; the request itself goes through the fragment's shared
         * requestParams.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        /**
         * The action and token are kept as given, so the request uses the values from the time the
         * task was started.
         */
        UnitsLoadTask(String action, String token) {

            this.action = action;
            this.token = token;
        }

        /**
         * Runs off the UI thread, so it only fills the lists and leaves adapter setup to
         * onPostExecute. For example, data
         * [{"type":"Nearby","units":[{"propertytype":"BLOCK","propertyId":"7","unit":"A-1"}]}]
         * adds one row to nearbyUnits with UnitStreet A-1, PropertyId 7 and the high-rise icon id.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // Making a request to url and getting request
            response = apiClient.send(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any case; any other text
            // takes the else branch and logs an error.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the unit-list action is parsed here.
                    if (action == unitsAction) {
                        groups = new JSONArray(response.get("data").toString());

                        groupCount = groups.length();

                        // Declared outside both loops, so a unit whose propertytype is neither
                        // BLOCK nor STREET keeps the previous unit's icon, or 0 if no icon has
                        // been chosen yet.
                        int drawableImg = 0;
                        for (int i = 0; i < groupCount; i++) {
                            JSONObject object = groups.getJSONObject(i);
                            groupType = object.getString("type");

                            // "units" is read as a string and parsed again into an array.
                            JSONArray units = new JSONArray(object.getString("units"));

                            for (int j = 0; j < units.length(); j++) {
                                JSONObject obj = units.getJSONObject(j);
                                String propertyType = obj.getString("propertytype");
                                String id = obj.getString("propertyId");
                                String unitName = obj.getString("unit");

                                if (propertyType.equalsIgnoreCase("BLOCK")) {
                                    drawableImg = R.drawable.icn_neighbourhood_highrise;
                                } else if (propertyType.equalsIgnoreCase("STREET")) {
                                    drawableImg = R.drawable.icn_neighbourhood_landed;
                                }

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("PropertyType", propertyType);
                                map.put("PropertyId", id);
                                map.put("UnitStreet", unitName);
                                map.put("UnitPhoto", Integer.toString(drawableImg));

                                // Units in groups whose type is neither All nor Nearby are
                                // dropped. The check ignores case.
                                if (groupType.equalsIgnoreCase("All")) {
                                    allUnits.add(map);
                                } else if (groupType.equalsIgnoreCase("Nearby")) {
                                    nearbyUnits.add(map);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EmergencyAddNeighbour", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; onPostExecute hides this dialog again.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the views can be touched here. The adapters are built even
            // when the lists are empty.
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // Binds UnitStreet to the name text and UnitPhoto to the image. SimpleAdapter treats a
            // numeric string bound to an ImageView as an image resource id.
            allUnitsAdapter = new SimpleAdapter(
                    getActivity(), allUnits,
                    R.layout.list_single_all_nearby_item, new String[]{"UnitStreet",
                    "UnitPhoto"}, new int[]{R.id.tv_unit_name,
                    R.id.iv_unit_photo});

            // allUnitsList.setTextFilterEnabled(true) lets the list filter itself; the search box
            // below drives the adapter's filter directly.
            allUnitsList.setAdapter(allUnitsAdapter);
            allUnitsList.setTextFilterEnabled(true);
            // Any change in scroll state closes the keyboard.
            allUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    hideKeyboard(view);
                }

                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Reads the row through the adapter, so the position matches the filtered list the
            // user is looking at, not the unfiltered allUnits.
            allUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final HashMap<String, String> getMappedMap = (HashMap<String, String>) allUnitsAdapter.getItem(position);
                    final String unitStreet = getMappedMap.get("UnitStreet");
                    final String unitPhotoStr = getMappedMap.get("UnitPhoto");
                    final String propertyId = getMappedMap.get("PropertyId");

                    showAddNeighbourDialog(unitStreet, unitPhotoStr, propertyId);
                }
            });

            // Added once per load. The watcher needs allUnitsAdapter, which exists only from this
            // point on.
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // SimpleAdapter's filter matches the typed text case-insensitively as a prefix
                    // of the bound values, or of a word inside them; an empty string shows every
                    // row again.
                    allUnitsAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            });

            // Built the same way as the All adapter, but no filter is attached to it.
            nearbyUnitsAdapter = new SimpleAdapter(getActivity(), nearbyUnits,
                    R.layout.list_single_all_nearby_item, new String[]{"UnitStreet", "UnitPhoto"},
                    new int[]{R.id.tv_unit_name, R.id.iv_unit_photo});

            nearbyUnitsList.setAdapter(nearbyUnitsAdapter);

            nearbyUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    hideKeyboard(view);
                }

                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            nearbyUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The Nearby list is never filtered, so the adapter position and the
                    // nearbyUnits index point to the same row.
                    final HashMap<String, String> getMappedMap = (HashMap<String, String>) nearbyUnitsAdapter.getItem(position);
                    final String unitStreet = getMappedMap.get("UnitStreet");
                    final String unitPhotoStr = nearbyUnits.get(position).get("UnitPhoto");
                    final String propertyId = nearbyUnits.get(position).get("PropertyId");

                    showAddNeighbourDialog(unitStreet, unitPhotoStr, propertyId);
                }
            });
        }
    }

    /**
     * Builds and shows a dialog for one unit. unitPhotoStr must be a drawable id in decimal form,
     * and propertyId is passed on to the save handler.
     */
    private void showAddNeighbourDialog(final String unitStreet, String unitPhotoStr, final String propertyId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View neighbourView = inflater.inflate(R.layout.dialog_add_neighbour, null);
        AlertDialog.Builder neighbourDialogBuilder = new AlertDialog.Builder(getActivity());
        neighbourDialogBuilder.setView(neighbourView);
        neighbourDialogBuilder.setCancelable(true);

        final Button saveButton = (Button) neighbourView.findViewById(R.id.btn_save);
        final Button doneButton = (Button) neighbourView.findViewById(R.id.btn_done);
        final ImageView unitPhoto = (ImageView) neighbourView.findViewById(R.id.img_unit_street);
        final EditText residenceNameInput = (EditText) neighbourView.findViewById(R.id.edt_residence_name);
        final TextView unitStreetText = (TextView) neighbourView.findViewById(R.id.tv_unit_street);
        final TextView errorNotMatchText = (TextView) neighbourView.findViewById(R.id.tv_error_not_match);
        final RelativeLayout addNeighbourLayout = (RelativeLayout) neighbourView.findViewById(R.id.rl_add_neighbour);
        final LinearLayout successLayout = (LinearLayout) neighbourView.findViewById(R.id.ll_success);
        final LinearLayout errorNotMatchLayout = (LinearLayout) neighbourView.findViewById(R.id.ll_error_not_match);

            // The dialog always opens on the entry form with the success panel hidden.
            addNeighbourLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);

        // If the icon string is not a number or not a valid resource, the error is only logged and
        // the dialog still opens.
        try {
            unitStreetText.setText(unitStreet);
            unitPhoto.setImageResource(Integer.parseInt(unitPhotoStr));
        } catch (Exception error) {
            Log.e("EmergencyAddNeighbour", "" + error.getMessage());
        }

        // Save is enabled only while the trimmed name is non-empty. Before the first edit, its
        // state comes from the layout.
        residenceNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() == 0) {
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Closes the keyboard as soon as the name field loses focus.
        residenceNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The dialog has to be created before its window exists. The transparent background lets
        // the layout's own background shape show through.
        neighbourDialog = neighbourDialogBuilder.create();
        neighbourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        neighbourDialog.show();

        // The click checks the name and starts the search request; see SearchClickListener.
        saveButton.setOnClickListener(new SearchClickListener(this, residenceNameInput, errorNotMatchLayout, propertyId, addNeighbourLayout, successLayout, errorNotMatchText));

        // The fragment manager is read before the back stack is cleared. EmergencyContactFragment
        // is then put into frame_container as the only entry, named EmergencyAddNeighbour.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                neighbourDialog.dismiss();
                EmergencyContactFragment emergencyContactView = new EmergencyContactFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                EmergencyAddNeighbourFragment.this.popBackStack();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, emergencyContactView);
                fragmentTransaction.addToBackStack("EmergencyAddNeighbour");
                fragmentTransaction.commit();

            }
        });
    }

}
