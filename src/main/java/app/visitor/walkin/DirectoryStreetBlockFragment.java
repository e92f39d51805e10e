/*
 * Shows the units of one block or street and lets the user search them and open a unit's details.
 * onCreate reads the block name and position from the fragment arguments and loads the full block
 * list through AccountSettingManager. onCreateView then binds the views, attaches the listeners
 * and calls populateUnits, which finds the block with the matching name and copies its units into
 * blockItems. The list ends up driven by a SimpleAdapter over blockItems that shows each unit's
 * number, and typing in the search box filters that adapter. Tapping a unit opens
 * UnitDetailsFragment with the unit's fields and its positions.
 */
package app.visitor.walkin;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryStreetBlockFragment extends Fragment {

    private TextView hostNameText;
    private ImageButton backButton;
    private ListView blockListView;
    RelativeLayout noResultLayout;
    private LinearLayout contentLayout;
    private EditText searchInput;
    private SimpleAdapter streetAdapter;
    BlockStreetAdapter blockAdapter;
    private String blockName, currentUnit;
    /**
     * Flat list of the chosen block's units, each a map with propertyid, unit, status and homeTel.
     * Both adapters are built over it, and populateUnits only ever appends to it.
     */
    ArrayList<HashMap<String, Object>> blockItems = new ArrayList<>();
    /**
     * Every block or street returned by getBlockList; each entry carries a name and a unitList of
     * unit maps.
     */
    private ArrayList<HashMap<String, Object>> streetList = new ArrayList<>();
    /**
     * Passed unchanged to the unit details screen.
     */
    private int blockPosition;
    private String fragmentFrom;
    SessionManager session;
    private AccountSettingManager dataLoader;
    ArrayList<HashMap<String, Object>> unitList = new ArrayList<>();

    public DirectoryStreetBlockFragment() {
        new com.loopj.android.http.RequestParams();
    }

    /**
     * Walks streetList and, for each entry whose name equals blockName, copies four fields of
     * every unit into blockItems. If no name matches, nothing is added and the list's empty view
     * keeps the no-result layout showing.
     */
    public void populateUnits(){
        for (int i = 0; i < streetList.size(); i++){
            HashMap<String, Object> currentItem = streetList.get(i);
            String currentBlockId = (String) currentItem.get("blockStreetId");
            String currentName = (String) currentItem.get("name");

            if (currentName.equals(blockName)){
                unitList = (ArrayList<HashMap<String, Object>>) currentItem.get("unitList");
                for (int j = 0; j < unitList.size(); j++){
                    HashMap<String, Object> currentUnit = unitList.get(j);
                    String unitPropertyId = (String) currentUnit.get("propertyid");
                    String unitNumber = (String) currentUnit.get("unit");
                    String unitStatus = (String) currentUnit.get("status");
                    String unitHomeTel = (String) currentUnit.get("homeTel");
                    String unitResidents = (String) currentUnit.get("ResidentList");
                    HashMap<String, Object> newUnitItem = new HashMap<>();
                    newUnitItem.put("propertyid", unitPropertyId);
                    newUnitItem.put("unit", unitNumber);
                    newUnitItem.put("status", unitStatus);
                    newUnitItem.put("homeTel", unitHomeTel);
                    blockItems.add(newUnitItem);
                }
                // A match was found, so the list is shown and the no-result layout is hidden
                // explicitly.
                contentLayout.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
                blockAdapter = new BlockStreetAdapter(getActivity(),blockItems, R.layout.list_single_block_street,
                        new String[] {"unitList"}, new int[] { R.id.tv_parent_title});
                blockAdapter.notifyDataSetChanged();
                blockListView.setAdapter(blockAdapter);
                blockListView.setTextFilterEnabled(true);
                // The click handler reads the tapped row through blockAdapter, which was built
                // over the same blockItems list as the displayed adapter.
                blockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        HashMap<String, Object> clickedItem = (HashMap<String, Object>) blockAdapter.getItem(position);
                        String propertyName = (String) clickedItem.get("propertyid");
                        String unitNum = (String) clickedItem.get("unit");
                        String unitStatus = (String) clickedItem.get("status");
                        String unitHomeTel = (String) clickedItem.get("homeTel");
                        Fragment fragment;
                        fragment = new UnitDetailsFragment();
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putString("propertyid", propertyName);
                        args.putString("unit", unitNum);
                        args.putString("status", unitStatus);
                        args.putString("homeTel", unitHomeTel);
                        // Besides the unit's own fields, the block name, blockPosition and the
                        // tapped row position go into the arguments.
                        args.putString("name", blockName);
                        args.putInt("blockPosition", blockPosition);
                        args.putInt("streetPosition", position);
                        args.putString("FRAGMENT_FROM", "DirectoryStreetBlockFragment");
                        fragment.setArguments(args);
                        FragmentTransaction transaction = manager.beginTransaction();
                        // Hiding this fragment instead of replacing it keeps its view and search
                        // text for when the user returns.
                        transaction.hide(DirectoryStreetBlockFragment.this);
                        transaction.add(R.id.frame_container, fragment);
                        transaction.addToBackStack("DirectoryStreetBlockFragment");
                        transaction.commit();
                    }
                });
                final String queryString = searchInput.getText().toString();
                // The last adapter set wins: the list shows streetAdapter, a plain SimpleAdapter
                // mapping each row's unit to the title view. The search box filters this adapter,
                // because the text listener reads the field each time.
                streetAdapter = new SimpleAdapter(getActivity(), (List<? extends Map<String, ?>>) blockItems, R.layout.list_single_block_street,
                        new String[] {"unit"}, new int[] {R.id.tv_parent_title});
                blockListView.setAdapter(streetAdapter);
            }
        }
    }

    public void setListeners(){
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only closes the keyboard. Returning true consumes the key-down so the
                // field does not handle it further.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    if (keyCode == KeyEvent.KEYCODE_ENTER){
                        hideKeyboard(v);
                    }
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus also hides the keyboard.
                if (!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change re-runs SimpleAdapter's built-in filter, which keeps rows whose unit
                // text, lowercased, starts with the typed text or has a space-separated word that
                // does. Example: typing "12" keeps "12-3" and "A 12" but drops "312".
                streetAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Runs before populateUnits, so on first creation it attaches an adapter over a still-empty
     * blockItems. blockName comes from the arguments read in onCreate, which always runs before
     * onCreateView.
     */
    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        noResultLayout = (RelativeLayout) view.findViewById(R.id.rl_no_result);
        blockListView = (ListView) view.findViewById(R.id.lv_block_street);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_block_street);
        // With an empty view set, the ListView shows the no-result layout by itself whenever its
        // adapter has no rows.
        blockListView.setEmptyView(noResultLayout);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        CoordinatorLayout listLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        hostNameText.setText(blockName);
        streetAdapter = new SimpleAdapter(getActivity(),blockItems, R.layout.list_single_block_street,
                new String[] {"unit"}, new int[] {R.id.tv_parent_title});
        blockListView.setAdapter(streetAdapter);
    }

    /**
     * Arguments are read only when the session reports a logged-in user; otherwise blockName stays
     * null and populateUnits finds no block. The block list is loaded in either case.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog pDialog = new ProgressDialog(getActivity());
        session=new SessionManager(getActivity());
        if (session.isLoggedIn()){
            session.load();
            HashMap<String, String> user= session.getUserDetails();
            String tk = user.get("token");
            String userid = user.get("userid");
            String comid = user.get("companyid");

            Bundle bundle = getArguments();
            String type, unit;
            if (bundle != null){
                unit = bundle.getString("blockStreetId");
                type = bundle.getString("type");
                blockName = bundle.getString("name");
                blockPosition = bundle.getInt("blockPosition");
                fragmentFrom = bundle.getString("fragment_before");
                // The host activity's static isBackAllowed flag is set false only for this origin;
                // any other value, including null, sets it true.
                if ("SecurityHomeBottomMenuFragment".equals(fragmentFrom)){
                    SecurityHomeActivityBM.isBackAllowed = false;
                } else {
                    SecurityHomeActivityBM.isBackAllowed = true;
                }
                Log.d("DirectoryStreetBlockFragment", "bundle: " + bundle);
            }
        }
        dataLoader = new AccountSettingManager(getActivity().getApplicationContext());
        streetList = dataLoader.getBlockList(getActivity());
    }

    /**
     * bindViews must come first, because setListeners and populateUnits use the bound views and
     * streetAdapter.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory_street_block, container, false);
        bindViews(view);
        setListeners();
        populateUnits();
        return view;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * SimpleAdapter subclass that inflates list_single_block_street itself and shows only each
     * row's unit value in the title. Because getView is overridden, the from and to arrays passed
     * to the constructor do not affect what a row shows.
     */
    public class BlockStreetAdapter extends SimpleAdapter {
        public LayoutInflater inflater = null;

        private Context context;

        public BlockStreetAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            ArrayList<HashMap<String, Object>> blocklist = (ArrayList<HashMap<String, Object>>) data;
            inflater = null;
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are bound from getItem, so the adapter's current data decides each title, and every
         * bound title is also written to the fragment's currentUnit field. Binding errors are
         * swallowed and the row view is returned as it is.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                final StreetViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_block_street, null);
                    holder = new StreetViewHolder();
                    holder.titleText = (TextView)convertView.findViewById(R.id.tv_parent_title);
                    // use setTag() and getTag() to repurpose views
                    convertView.setTag(holder);
                } else {
                    holder = (StreetViewHolder) convertView.getTag();
                }

                HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
                String title = (String) map.get("unit");
                currentUnit = title;
                com.amulyakhare.textdrawable.util.ColorGenerator colors = com.amulyakhare.textdrawable.util.ColorGenerator.DEFAULT;
                @ColorInt int color = Color.parseColor("#4ccff6");

                holder.titleText.setText(currentUnit);
            } catch (Exception e) {

            }
            return convertView;
        }

        /**
         * Caches the title view so findViewById runs only when a row is first inflated.
         */
        private class StreetViewHolder{
            TextView titleText;
        }
    }
}
