/*
 * Shows a searchable list of blocks or streets loaded from locally stored account settings, and
 * opens a detail fragment for the one tapped. onCreate reads the user type from the session, the
 * caller tag from the arguments, and loads storedItems. onCreateView finds the views and then
 * calls populateDirectory, which copies storedItems into directoryItems, attaches a SimpleAdapter
 * over that list, and wires tap and search handling. Typing in the search box filters that adapter
 * by the "name" value. A tap reads the item at the tapped position of the filtered list and shows
 * a DirectoryStreetBlockFragment over this one through the back stack.
 */
package app.visitor.walkin;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeighbourhoodDirectoryFragment extends Fragment {

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private EditText searchInput;
    /**
     * Caller tag taken from the FRAGMENT_FROM argument; it stays empty when there are no
     * arguments, and becomes null if the arguments lack that key.
     */
    private String previousFragment = "";
    private ListView directoryList;
    private RelativeLayout emptyLayout;
    private LinearLayout directoryLayout;
    /**
     * Set by DirectoryAdapter.getView to the name of each row as that row is drawn.
     */
    private String selectedName;
    private SimpleAdapter simpleAdapter;
    private DirectoryAdapter directoryAdapter;
    private AccountSettingManager directoryStore;


    /**
     * Backing list shared by both adapters and scanned by the SimpleAdapter filter;
     * populateDirectory appends one map per stored item to it.
     */
    ArrayList<HashMap<String, Object>> directoryItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Each map is expected to hold String values under blockStreetId, type, name and Unit, as the
     * casts in populateDirectory require.
     */
    private ArrayList<HashMap<String, Object>> storedItems = new ArrayList<HashMap<String, Object>>();


    public NeighbourhoodDirectoryFragment() {
        com.loopj.android.http.RequestParams userTypeManager = new com.loopj.android.http.RequestParams();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    }

    SessionManager sessionManager;
    /**
     * Set only for a logged-in session, and passed to CommonUtilities.applyUserType on each tap.
     */
    private String userType = "";


    /**
     * Builds directoryItems from storedItems and wires the list, click handling and search. It
     * needs the views from onCreateView() and storedItems from onCreate(), so it must run after both.
     */
    public void populateDirectory() {

        for (int i = 0; i < storedItems.size(); i++) {

            String streetBlock = "";
            String floor = "";
            String unitNo = "";
            String unitName = "";
            // Only the four keys below are copied into the new map, so other entries of a stored
            // map never reach the list or the next fragment, and a missing key becomes a null
            // value.
            HashMap<String, Object> getData = storedItems.get(i);
            streetBlock = (String) getData.get("blockStreetId");
            floor = (String) getData.get("type");
            unitName = (String) getData.get("name");
            unitNo = (String) getData.get("Unit");

            HashMap<String, Object> hMap = new HashMap<String, Object>();
            hMap.put("blockStreetId", streetBlock);
            hMap.put("type", floor);
            hMap.put("name", unitName);
            hMap.put("Unit", unitNo);
            // Add filter item for search
            directoryItems.add(hMap);

        }
        // Setting view visibility
        directoryLayout.setVisibility(View.VISIBLE);
        // The empty view set in onCreateView() is shown or hidden again by the ListView whenever an adapter
        // is attached. So an empty directory still shows it after this line.
        emptyLayout.setVisibility(View.GONE);

        // Attached only briefly: the SimpleAdapter built below is set on the same list afterwards
        // and replaces it, so rows are drawn by that adapter.
        directoryAdapter = new DirectoryAdapter(getActivity(), directoryItems, R.layout.list_single_directory, new String[]{}, new int[]{});
        directoryAdapter.notifyDataSetChanged();

        directoryList.setAdapter(directoryAdapter);
        directoryList.setTextFilterEnabled(true);
        directoryList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, final View v,
                                            int position, long arg3) {
                        CommonUtilities.applyUserType(getActivity(), userType);
                        // Inflate street/block fragment

                        // Fetch name, unit, block and floor from the (possibly filtered) list shown
                        final HashMap<Object, Object> hMap = (HashMap<Object, Object>) simpleAdapter.getItem(position);
                        String blockStreetId = (String) hMap.get("blockStreetId");
                        String type = (String) hMap.get("type");
                        String name = (String) hMap.get("name");
                        String no = (String) hMap.get("Unit");

                        Fragment fragment = new DirectoryStreetBlockFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        //pass argument to new fragment
                        Bundle bundle = new Bundle();
                        bundle.putString("blockStreetId", blockStreetId);
                        bundle.putString("type", type);
                        bundle.putString("name", name);
                        bundle.putString("Unit", no);
                        // blockPosition is the index in the filtered list, not in storedItems;
                        // with filter "ro" over [Aster, Rose Court], a tap on the first row sends
                        // 0 for Rose Court, whose stored index is 1.
                        bundle.putInt("blockPosition", position);
                        bundle.putString("fragment_before", previousFragment);
                        fragment.setArguments(bundle);

                        // Hide plus add, rather than replace, keeps this fragment and its view
                        // alive, so popping the back stack shows it again with the search text and
                        // filter as they were, without rerunning onCreateView.
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(NeighbourhoodDirectoryFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("NeighbourhoodDirectoryFragment");
                        fragmentTransaction.commit();
                    }
                });


        // ========== Following codes for input search
        String textSearch = searchInput.getText().toString();

        // This is the adapter the list keeps, and the one the click listener and the search filter
        // use; it maps only "name" to tv_unit_name.
        simpleAdapter = new SimpleAdapter(
                getActivity(),
                directoryItems,
                R.layout.list_single_directory,
                new String[]{"name"},
                new int[]{R.id.tv_unit_name});

        directoryList.setAdapter(simpleAdapter);

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The soft keyboard is hidden when the search box loses focus, using that box's
                // window token.
                if (hasFocus == false) {
                    hideKeyboard(view);
                }

            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // SimpleAdapter's filter lowercases each row's name and keeps the rows whose name,
                // or any space-separated word of it, starts with the typed text; "ro" keeps "Rose
                // Court" and "Red Rose" but not "Aster", and clearing the box restores every row.
                simpleAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Needs the fragment to be attached, since it reaches the input service through getActivity().
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            String companyId = user.get("companyid");// get company id
            String userId = user.get("userid");// get userId
            userType = user.get("usertype");// get useType
            String token = user.get("token");
        }

        Bundle args = getArguments();
        if (args != null) {
            previousFragment = args.getString("FRAGMENT_FROM");
            Log.d("NeighbourhoodDirectoryFragment", "bundle: " + args);
        }

        directoryStore = new AccountSettingManager(getActivity().getApplicationContext());
        directoryStore.getRequiredApproval();
        // Runs before onCreateView() builds the view, so storedItems is filled by the time populateDirectory
        // copies it.
        storedItems = directoryStore.getBlockList(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_neighbourhood_directory, container, false);

        //Setting Layout
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_intercom));
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        toolbarIcon.setVisibility(View.GONE);

        ImageButton toolbarBackButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        // Calling equalsIgnoreCase on the literal keeps this check from failing when
        // previousFragment is null; a null tag leaves the back button visible.
        if ("SecurityHomeActivityBM".equalsIgnoreCase(previousFragment)) {
            //Gone back button of toolbar for that homepage of Security role
            toolbarBackButton.setVisibility(View.GONE);
        } else {
            toolbarBackButton.setVisibility(View.VISIBLE);
        }

        // Set onclick listener to buttons
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent entry on the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // This mode is set on the whole activity window, not only on this fragment's view, so it
        // stays in effect after navigating away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_directory);
        directoryList = (ListView) rootView.findViewById(R.id.lv_directory);
        TextView emptyDirectory = (TextView) rootView.findViewById(R.id.tv_no_directory);
        // The list shows emptyLayout by itself whenever its adapter has no rows, including while a
        // search matches nothing.
        directoryList.setEmptyView(emptyLayout);
        directoryLayout = (LinearLayout) rootView.findViewById(R.id.ll_directory);

        // Input search field
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);

        // directoryItems is still empty here on first creation; populateDirectory below fills it
        // and attaches its own adapters, which replace this one.
        simpleAdapter = new SimpleAdapter(
                getActivity(),
                directoryItems,
                R.layout.list_single_directory,
                new String[]{"name"},
                new int[]{R.id.tv_unit_name});

        directoryList.setAdapter(simpleAdapter);

        populateDirectory();

        return rootView;
    }

    /**
     * Row adapter using the ViewHolder pattern: a recycled row reuses its stored TextView instead
     * of searching the layout again. The from and to arrays it receives are empty, so row text is
     * bound only in getView.
     */
    public class DirectoryAdapter extends SimpleAdapter {

        ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String, Object>>();
        private Context context;
        public LayoutInflater inflater = null;

        public DirectoryAdapter(Context context,
                                List<? extends Map<String, ?>> data, int resource, String[] from,
                                int[] to) {
            super(context, data, resource, from, to);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            List<HashMap<String, Object>> unitName = new ArrayList<HashMap<String, Object>>();
            this.context = context;
            // data must be an ArrayList of HashMap, as this cast requires; the adapter keeps the
            // caller's list itself rather than its own list.
            arraylist = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {
            TextView tvUnitName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            try {

                // A new row is inflated only when the list offers no recycled view, and its holder
                // is tagged on it for later reuse.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_single_directory, null);
                    holder = new ViewHolder();

                    holder.tvUnitName = convertView
                            .findViewById(R.id.tv_unit_name);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // getItem reads from the adapter's current data, which is the filtered list once a
                // filter has run.
                final HashMap<Object, Object> hMap = (HashMap<Object, Object>) getItem(position);

                selectedName = (String) hMap.get("name");
                com.amulyakhare.textdrawable.util.ColorGenerator appColors = com.amulyakhare.textdrawable.util.ColorGenerator.DEFAULT;
                int colorInput = Color.parseColor("#4ccff6");
                holder.tvUnitName.setText(selectedName);


            } catch (Exception e) {
                // Any failure while binding a row is logged rather than thrown, and convertView is
                // returned as it stands.
                Log.e("CustomDirectoryAdapterNew", "Error :" + e.getMessage());
            }
            return convertView;
        }

    }

}
