/*
 * Shows the neighbourhood's blocks and streets in a searchable list loaded from the web service.
 * onCreate reads the session token and starts a load with an empty keyword. Pressing Enter in the
 * search box clears the list and loads again with the typed text. BlockStreetLoadTask sends the
 * request off the main thread, appends the parsed entries to blockStreets, and then builds the
 * list adapter or shows the no-result layout. Tapping an entry opens UnitListFragment with that
 * entry's id and name. The task's results reach the UI through fields shared between its
 * background and main-thread steps.
 */
package app.admin.booking;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.BlockListAdapter;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitBlockStreetListFragment extends Fragment {

    private LinearLayout listContainer;
    private RelativeLayout noResultLayout;
    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private ListView listView;
    private BlockListAdapter blockAdapter;
    /**
     * A single request object held by the fragment. Each load task writes its sAction, sToken and
     * sKeyword entries into this same instance.
     */
    MultipartParams params = new MultipartParams();
    private String token = "";
    private SessionManager session;
    /**
     * response, success and data are written in doInBackground and read in onPostExecute. That is
     * how the task's result crosses from the worker thread to the UI thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;

    String actionName = "getNeighbourhoodBlockStreet";

    /**
     * Holds the entries shown in the list. Loads only append to it, so callers clear it before
     * reloading.
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<HashMap<String, String>>();

    private EditText searchInput;

    /**
     * Starts a load only when the network is available and the host is reachable. Otherwise it
     * hides any progress dialog and shows the matching message, leaving the current list
     * unchanged. An empty query means a load with no keyword filter.
     */
    public void loadBlockStreets(String query) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new BlockStreetLoadTask(actionName, token, query).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        // This first load starts before onCreateView. Its onPostExecute uses listView and
        // noResultLayout, so those views must already be bound by the time the response arrives.
        loadBlockStreets("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unit_block_street_list, container, false);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_manage_unit));

        // The view is cast to ImageButton but stored in an ImageView field, which works because
        // ImageButton extends ImageView.
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        ImageButton toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setVisibility(View.VISIBLE);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.listview);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        listContainer = (LinearLayout) view.findViewById(R.id.ll_unit_block_street);
        noResultLayout = (RelativeLayout) view.findViewById(R.id.rl_no_result);

        searchInput.setHint(getResources().getString(R.string.txt_search2));

        // Handles only Enter key-down and returns true to consume it. Every other key returns
        // false, so the EditText still receives normal typing.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER))) {

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // keyCode for Enter key.
                        String query = searchInput.getText().toString();
                        // Both branches clear blockStreets first. Without this, the new results
                        // would be appended after the old ones.
                        if (!TextUtils.isEmpty(query)) {
                            // Clear the old list and load again.
                            blockStreets.clear();
                            loadBlockStreets(query);
                        } else {
                            // Clear the old list and load again without search query.
                            blockStreets.clear();
                            loadBlockStreets("");
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Hide the soft keyboard when the search input loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        // Returns false so the touch still reaches the container's normal handling after the
        // keyboard is hidden.
        listContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when the layout is touched while it has focus.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * One-shot loader. The progress dialog opens on the main thread, the request runs in the
     * background, and onPostExecute closes the dialog and updates the list.
     */
    private class BlockStreetLoadTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, keyword;

        WebServiceClient apiClient = new WebServiceClient();

        BlockStreetLoadTask(String action, String token, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the action name, the session token and the search keyword, which is empty for
            // an unfiltered load.
            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("sKeyword", keyword);
            response = apiClient.send(params);
            // Boolean.parseBoolean is true only for the text "true", ignoring case. A response
            // whose success value is "1" or "yes" therefore counts as a failure and leads to the
            // no-result layout.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE",String.valueOf(response));

            if (success) {
                try {
                    // Get the passed data from server
                    data = new JSONArray(response.get("data").toString());
                    // Each array item needs name, id and type. getString throws for a missing key,
                    // which ends the loop.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.getJSONObject(i);

                        String name = jObj.getString("name");
                        String id = jObj.getString("id");
                        String type = jObj.getString("type");

                        // tmp hash map for a single block or street
                        HashMap<String, String> timezone = new HashMap<>();
                        timezone.put("name", name);
                        timezone.put("id", id);
                        timezone.put("type", type);

                        // add the entry to the list
                        blockStreets.add(timezone);
                    }

                } catch (JSONException e) {
                    // Entries parsed before the failing item stay in blockStreets. success is
                    // still true, so that partial list is shown.
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }

            } else {
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.hideProgressDialog();

            // The list is shown whenever success is true, even when the data array was empty.
            if (success) {
                listView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
                // A new adapter is built on every successful load, over the same blockStreets
                // list.
                blockAdapter = new BlockListAdapter(getActivity(), blockStreets, R.layout.list_block_list, new String[]{}, new int[]{});
                listView.setAdapter(blockAdapter);
                listView.setTextFilterEnabled(true);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    // Hides the keyboard whenever the scroll state changes, such as when a scroll
                    // starts or ends.
                    @Override
                    public void onScrollStateChanged(AbsListView view, int i) {
                        // Hide soft keyboard
                        hideKeyboard(view);
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }

                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        HashMap<String, String> clickedBlock = new HashMap<>();
                        // Expects getItem to return one of the maps built in doInBackground,
                        // holding id and name.
                        clickedBlock = (HashMap<String, String>) blockAdapter.getItem(position);

                        String blockId = clickedBlock.get("id");
                        String blockName = clickedBlock.get("name");

                        Fragment unitListFragment = new UnitListFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("BLOCK_STREET_ID", blockId);
                        bundle.putString("BLOCK_STREET_NAME", blockName);
                        unitListFragment.setArguments(bundle);

                        // Add the fragment to the frame container and hide this one
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // This list is added over and hidden rather than replaced, so it keeps its
                        // loaded data. Popping "ManageUnitBlockList" shows it again.
                        fragmentTransaction.add(R.id.frame_container, unitListFragment);
                        fragmentTransaction.hide(UnitBlockStreetListFragment.this);
                        fragmentTransaction.addToBackStack("ManageUnitBlockList");
                        fragmentTransaction.commit();
                    }
                });

            } else {
                listView.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
