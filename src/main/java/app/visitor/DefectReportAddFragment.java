/*
 * Lets a user pick the block or street, unit and reporter role for a new defect report, then hands
 * those choices to AddDefectReportFragment as arguments. onCreate reads the session and the cached
 * block JSON and decides whether the user is an owner or staff member, who chooses from a filtered
 * list of blocks and units, or another user type, whose single block and unit come from the
 * session's unit label. onCreateView binds the views, registers the listeners and only then fills
 * the spinners, so selection callbacks fill the shared selected_* fields that the Next button
 * later packs. The block list, the per-block unit map and the unit spinner entries use one filter,
 * units with status "A" and a RESIDENTOWNER resident, so spinner positions line up with list
 * indexes.
 */
package app.visitor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.defect.model.Block;
import app.defect.model.Resident;
import app.defect.model.Unit;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared between the lifecycle methods and the anonymous listeners: the selection
 * handlers write into them and the Next handler reads them when building the arguments.
 */
public class DefectReportAddFragment extends Fragment {
    private TextView toolbarTitle;
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout, personalNameLayout, relationshipLayout;
    private SearchableSpinner blockStreetSpinner, unitNoSpinner;
    private Spinner relationshipSpinner;
    private EditText ownerNameEdit, personalNameEdit;
    private TextInputLayout ownerNameInputLayout, personalNameInputLayout;
    private Button ownerButton, nonOwnerButton, nextButton;

    /**
     * Session user id; it becomes the resident id when the user is neither owner nor staff and
     * their unit is selected.
     */
    private String user_id = "";

    SessionManager userPrefs;
    private AccountSettingManager accountSettings;

    /**
     * These keep their empty defaults when no one is logged in, since onCreate only overwrites
     * them inside the isLoggedIn check.
     */
    private String user_type = "", unit_id = "", unit_no = "", username = "";
    /**
     * Filled by setupRelationshipSpinner: index 0 is the placeholder and indexes 1 to 4 follow the
     * order the relationship listener maps to codes.
     */
    private String[] arrRelationship = null;

    /**
     * Every block parsed from the cached block JSON, before any filtering.
     */
    private ArrayList<Block> blockstreetlist = new ArrayList<>();
    /**
     * Blocks kept by loadBlockDetails; entry i here is block spinner position i + 1, because
     * position 0 is the placeholder.
     */
    private ArrayList<Block> filteredblockstreetlist = new ArrayList<>();
    /**
     * Block id to that block's units with status "A" and a RESIDENTOWNER resident, in the same
     * order populateUnitSpinner lists them, so unit spinner position n + 1 is entry n.
     */
    private HashMap<String, ArrayList<Unit>> filteredunitpropertylist = new HashMap<>();

    /**
     * Written by the spinner listeners and cleared when a placeholder is chosen; the property id,
     * resident id and relationship are sent on by the Next button.
     */
    private String selected_block_street_id = "", selected_property_id = "", selected_resident_id = "", owner_relationship = "";

    /**
     * True while Owner mode is active; the Non-owner button flips it to false and shows the name
     * and relationship inputs.
     */
    private boolean isOwnerSelected = true;

    /**
     * JSON array text of blocks from AccountSettingManager, parsed in loadBlockDetails.
     */
    private String blockdetails = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is read before any view exists, so user_type and unit_no are known when the
        // owner or staff decision is made below.
        userPrefs = new SessionManager(getActivity().getApplicationContext());
        if (userPrefs.isLoggedIn()) {
            userPrefs.loadSession();
            HashMap<String, String> user = userPrefs.getUserDetails();
            String token = user.get("token");
            user_id = user.get("userid");
            String company_id = user.get("companyid");
            user_type = user.get("usertype");
            unit_id = user.get("unitid");
            unit_no = user.get("unitno");
            username = user.get("username");
            Log.d("DefectReportAddFragment","hm user: "+user);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        blockdetails = accountSettings.getBlockDetails();

        Log.d("DefectReportAddFragment", "bundle: " + bundle);

        // The type check ignores case; any type other than OWNER or STAFF takes the fixed-unit
        // path.
        if (!user_type.equalsIgnoreCase("OWNER") && !user_type.equalsIgnoreCase("STAFF")) {
            isOwnerOrStaff = false;
            // unit_no holds the unit label and the block label, separated by a comma
            String[] unitparts = unit_no.split(",");
            // Example: a unit_no of "A-1,Block A" gives the unit label "A-1" and the block label
            // "Block A".
            nonOwnerUnitLabel = unitparts[0];
            nonOwnerBlockLabel = unitparts[1];
        } else {
            isOwnerOrStaff = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_add, container, false);

        // Views must be bound before setupListeners, which attaches listeners to them and, at its
        // end, fills the block spinner.
        bindViews(view);
        setupListeners();

        setupRelationshipSpinner();

        return view;
    }

    /**
     * Looks up each view from the inflated layout and sets the title and hint texts; listeners are
     * attached separately in setupListeners.
     */
    public void bindViews(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        scrollView = view.findViewById(R.id.sv_defect_report);
        contentLayout = view.findViewById(R.id.ll_defect_report);
        blockStreetSpinner = view.findViewById(R.id.spin_block_street);
        unitNoSpinner = view.findViewById(R.id.spin_unit_no);
        ownerNameEdit = view.findViewById(R.id.edt_owner_name);
        ownerNameInputLayout = view.findViewById(R.id.til_owner_name);
        ownerButton = view.findViewById(R.id.btn_owner);
        nonOwnerButton = view.findViewById(R.id.btn_non_owner);
        personalNameLayout = view.findViewById(R.id.ll_personal_name);
        personalNameEdit = view.findViewById(R.id.edt_personal_name);
        personalNameInputLayout = view.findViewById(R.id.til_personal_name);
        relationshipLayout = view.findViewById(R.id.ll_relationship);
        relationshipSpinner = view.findViewById(R.id.spin_relationship);
        nextButton = view.findViewById(R.id.btn_next);

        toolbarTitle.setText(getResources().getString(R.string.txt_new_report));
        // The unit spinner stays disabled until populateUnitSpinner enables it for owner or staff
        // users; for other users it stays disabled and is set from code.
        unitNoSpinner.setEnabled(false);
        ownerNameInputLayout.setHint(getResources().getString(R.string.txt_owner_name));
        personalNameInputLayout.setHint(getResources().getString(R.string.txt_your_name));
    }

    /**
     * Registers every listener, then calls loadBlockDetails last, so the spinners already have
     * their selection listeners when adapters and initial selections are applied.
     */
    public void setupListeners() {
        // Touching the scroll area or content layout hides the keyboard if that container holds
        // focus; returning false lets scrolling and other touch handling go on.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }

        });

        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Leaving either name field also hides the keyboard.
        ownerNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }

            }
        });

        personalNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {       // spin_block_street
                // Position 0 is the placeholder row, so any real block choice is above 0.
                if (position > 0) {
                    // For owner or staff users, position minus one indexes filteredblockstreetlist
                    // and the old unit adapter is cleared before a new one is built. Other users
                    // have one block, so the position is passed unchanged and populateUnitSpinner
                    // does not use it.
                    if (isOwnerOrStaff) {
                        position = position - 1;
                        selected_block_street_id = filteredblockstreetlist.get(position).getId();
                        Log.d("DefectReportAddFragment", "selected_block_street_id: " + selected_block_street_id);

                        unitNoSpinner.setAdapter(null);
                    }
                    populateUnitSpinner(position);
                } else {
                    // Choosing the placeholder clears the block, disables the unit spinner and
                    // wipes the property id and owner name that came from the unit.
                    selected_block_street_id = "";
                    unitNoSpinner.setAdapter(null);
                    unitNoSpinner.setEnabled(false);
                    selected_property_id = "";
                    ownerNameEdit.setText("");
                    ownerNameEdit.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {       //spin_unit_no
                // Position minus one indexes the block's filtered unit list, built with the same
                // status and owner checks as the unit spinner's entries.
                if (position > 0) {
                    position = position - 1;
                    if (isOwnerOrStaff) {
                        // The block spinner's position minus one gives the filteredblockstreetlist
                        // index, whose id keys filteredunitpropertylist. Example: block position 2
                        // and unit position 3 read entry 2 of the unit list for
                        // filteredblockstreetlist.get(1).
                        int blockstidpos = blockStreetSpinner.getSelectedItemPosition();
                        blockstidpos = blockstidpos - 1;
                        Log.d("DefectReportAddFragment", "blockstreetidposition: " + blockstidpos);
                        ArrayList<Unit> unitpropertylist = new ArrayList<>(filteredunitpropertylist.get(filteredblockstreetlist.get(blockstidpos).getId()));

                        // The loop stops on the entry equal to position; the property id comes
                        // from that unit, and the resident id and owner name from its first
                        // RESIDENTOWNER resident, which every unit in the filtered list has.
                        for (int x = 0; x < unitpropertylist.size(); x++) {
                            if (x == position) {
                                selected_property_id = unitpropertylist.get(x).getPropertyId();
                                Log.d("DefectReportAddFragment", "selected_property_id: " + selected_property_id);

                                ArrayList<Resident> residentlist = new ArrayList<>(unitpropertylist.get(x).getResidents());
                                if (residentlist.size() > 0) {

                                    for (int y = 0; y < residentlist.size(); y++) {
                                        if (residentlist.get(y).getType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            selected_resident_id = residentlist.get(y).getId();
                                            Log.d("DefectReportAddFragment", "selected_resident_id: " + selected_resident_id);

                                            ownerNameEdit.setText(residentlist.get(y).getName());
                                            break;
                                        }
                                    }

                                }
                            }
                        }

                    } else {
                        // Users who are neither owner nor staff report on their own unit, so the
                        // ids and the name come from the session.
                        selected_property_id = unit_id;
                        ownerNameEdit.setText(username);
                        selected_resident_id = user_id;
                    }

                } else {
                    selected_property_id = "";
                    ownerNameEdit.setText("");
                    ownerNameEdit.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Positions 1 to 4 map to the codes in the same order as arrRelationship; position 0
        // leaves owner_relationship unchanged.
        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {   //spin_relationship
                if (position == 1) {
                    owner_relationship = "FAMILY";
                } else if (position == 2) {
                    owner_relationship = "RELATIVE";
                } else if (position == 3) {
                    owner_relationship = "FRIEND";
                } else if (position == 4) {
                    owner_relationship = "TENANT";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Owner mode hides the personal name and relationship inputs without clearing them, and
        // the Next button still sends their contents; the flag check makes repeated taps do
        // nothing.
        ownerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                                                           //btn_owner
                hideKeyboard(v);
                if (!isOwnerSelected) {
                    ownerButton.setBackgroundResource(R.drawable.button_blue_square);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_grey_square);

                    personalNameLayout.setVisibility(View.GONE);
                    relationshipLayout.setVisibility(View.GONE);

                    isOwnerSelected = true;
                }
            }
        });

        // Non-owner mode shows the name and relationship inputs, which the Next button then
        // requires.
        nonOwnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                                                           //btn_non_owner
                if (isOwnerSelected) {
                    ownerButton.setBackgroundResource(R.drawable.button_grey_square);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_blue_square);

                    personalNameLayout.setVisibility(View.VISIBLE);
                    relationshipLayout.setVisibility(View.VISIBLE);

                    isOwnerSelected = false;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                View focusView = null;
                // cancel: only focus the field; showMessage: focus the field and show msg as a toast
                boolean cancel = false;
                boolean showMessage = false;
                String msg = "";
                // type stays OWNER unless the non-owner branch below runs.
                String type = "OWNER";

                String personal_name = personalNameEdit.getText().toString();
                int blockstidpos = blockStreetSpinner.getSelectedItemPosition();
                int unitidpos = unitNoSpinner.getSelectedItemPosition();
                int relationpos = relationshipSpinner.getSelectedItemPosition();

                // Checks run in order and stop at the first failure: block, then unit, then for
                // non-owners the name and then the relationship. A selected position of 0 is the
                // placeholder and counts as nothing chosen.
                if (blockstidpos == 0) {
                    focusView = blockStreetSpinner;
                    showMessage = true;
                    msg = getResources().getString(R.string.txt_please_select_block_street);
                } else if (unitidpos == 0) {
                    focusView = unitNoSpinner;
                    showMessage = true;
                    msg = getResources().getString(R.string.txt_please_select_unit);
                } else if (!isOwnerSelected) {
                    type = "NONOWNER";
                    // A missing name gets an inline error on the field instead of a toast.
                    if (TextUtils.isEmpty(personal_name)) {
                        personalNameEdit.setError(getString(R.string.txt_please_insert_name));
                        focusView = personalNameEdit;
                        cancel = true;
                    } else if (relationpos == 0) {
                        focusView = relationshipSpinner;
                        showMessage = true;
                        msg = getResources().getString(R.string.txt_please_select_relationship);
                    }
                }

                // All checks passed: the selections go to AddDefectReportFragment as arguments,
                // with report_location fixed to MYUNIT and an empty location_remark.
                if (!cancel && !showMessage) {
                    Fragment fragment = new AddDefectReportFragment();
                    FragmentManager frgmanager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DefectReportAddFragment");
                    bundle.putString("property_id", selected_property_id);
                    bundle.putString("resident_id", selected_resident_id);
                    bundle.putString("owner_type", type);
                    bundle.putString("personal_name", personal_name);
                    bundle.putString("owner_relationship", owner_relationship);
                    bundle.putString("report_location", "MYUNIT");
                    bundle.putString("location_remark", "");
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = frgmanager.beginTransaction();
                    // The next fragment is added over this one, which is hidden rather than
                    // replaced, so its views and selections remain when that back stack entry is
                    // popped.
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(DefectReportAddFragment.this);
                    ft.addToBackStack("DefectReportAddFragment");
                    ft.commit();
                } else {
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        loadBlockDetails();
    }

    /**
     * Builds the relationship choices with a placeholder at index 0, then the four options in the
     * order the relationship listener relies on.
     */
    public void setupRelationshipSpinner() {
        arrRelationship = new String[5];
        arrRelationship[0] = getResources().getString(R.string.txt_please_select);
        arrRelationship[1] = getResources().getString(R.string.txt_family);
        arrRelationship[2] = getResources().getString(R.string.txt_relative);
        arrRelationship[3] = getResources().getString(R.string.txt_friend);
        arrRelationship[4] = getResources().getString(R.string.txt_tenant);

        ArrayAdapter<String> favoriteSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, arrRelationship) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The placeholder is returned as a zero-height, GONE TextView, so it does not show
                // in the drop-down while the closed spinner can still display it.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // convertView is not passed on, because a recycled view may be the bare
                    // placeholder TextView instead of a row inflated from the drop-down layout.
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        favoriteSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(favoriteSpinnerAdapter);
    }

    /**
     * Fills the unit spinner for block index pos. Owner or staff users see each unit of
     * filteredblockstreetlist.get(pos) with status "A" and at least one RESIDENTOWNER resident, in
     * list order; other users see just their session unit label.
     */
    public void populateUnitSpinner(int pos) {
        List<String> unitlist = new ArrayList<>();
        unitlist.add(getResources().getString(R.string.txt_please_select));
        if (isOwnerOrStaff) {

            for (int x = 0; x < filteredblockstreetlist.get(pos).getUnits().size(); x++) {
                if (filteredblockstreetlist.get(pos).getUnits().get(x).getStatus().equalsIgnoreCase("A")) {
                    String unitno = filteredblockstreetlist.get(pos).getUnits().get(x).getUnitNo();

                    ArrayList<Resident> residentlist = new ArrayList<>(filteredblockstreetlist.get(pos).getUnits().get(x).getResidents());
                    if (residentlist.size() > 0) {

                        for (int y = 0; y < residentlist.size(); y++) {
                            if (residentlist.get(y).getType().equalsIgnoreCase("RESIDENTOWNER")) {
                                unitlist.add(unitno);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            unitlist.add(nonOwnerUnitLabel);
        }
        // Only owner or staff users get an enabled unit spinner; other users keep it disabled with
        // their one unit.
        if (unitlist.size() > 0) {
            if(isOwnerOrStaff) {
                unitNoSpinner.setEnabled(true);
            }
        }

        Log.d("DefectReportAddFragment", "unit list: " + unitlist);

        ArrayAdapter<String> favoriteSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, unitlist) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        favoriteSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitNoSpinner.setAdapter(favoriteSpinnerAdapter);
        unitNoSpinner.setTitle(getResources().getString(R.string.txt_unit_no));

        // Other users have exactly one unit, so it is selected right away, which runs the unit
        // listener and fills the ids and name from the session.
        if (!isOwnerOrStaff) {
            unitNoSpinner.setSelection(1);
        }
    }


    /**
     * Set in onCreate from user_type and read by the listeners and populate methods to choose
     * between the filtered block list and the session's single block and unit.
     */
    private boolean isOwnerOrStaff = false;
    /**
     * Unit and block labels split from the session's unit_no, used for users who are neither owner
     * nor staff.
     */
    private String nonOwnerUnitLabel = "", nonOwnerBlockLabel = "";

    /**
     * For owner or staff users, parses blockdetails into Block objects, keeps qualifying blocks,
     * maps each kept block id to its qualifying units, then fills the block spinner. For other
     * users it fills the spinner with the single session block and selects it, which leads on to
     * the unit spinner.
     */
    public void loadBlockDetails() {
        if (isOwnerOrStaff) {
            Log.d("DefectReportAddFragment", "blockdetails: " + blockdetails);

            try {
                JSONArray blockarray = new JSONArray(blockdetails);

                for (int p = 0; p < blockarray.length(); p++) {
                    JSONObject jObject = blockarray.getJSONObject(p);
                    Block block = new Block(jObject);
                    blockstreetlist.add(block);
                }

                Log.d("DefectReportAddFragment", "blockstreetlist: " + blockstreetlist);

                // A block is kept based on its first unit with status "A": the break after the
                // resident scan ends the unit loop whether or not an owner was found. Example:
                // units [status B, status A with owner] keep the block; units [status A without
                // owner, status A with owner] do not.
                for (int x = 0; x < blockstreetlist.size(); x++) {
                    ArrayList<Unit> unitlist = new ArrayList<>(blockstreetlist.get(x).getUnits());
                    if (unitlist.size() > 0) {
                        for (int y = 0; y < unitlist.size(); y++) {
                            if (unitlist.get(y).getStatus().equalsIgnoreCase("A")) {
                                ArrayList<Resident> residentlist = new ArrayList<>(unitlist.get(y).getResidents());
                                if (residentlist.size() > 0) {

                                    for (int z = 0; z < residentlist.size(); z++) {
                                        if (residentlist.get(z).getType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            filteredblockstreetlist.add(blockstreetlist.get(x));
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // For each kept block, collects every unit with status "A" and a RESIDENTOWNER
                // resident, using the same test as populateUnitSpinner so list indexes and spinner
                // positions match.
                for (int x = 0; x < filteredblockstreetlist.size(); x++) {
                    ArrayList<Unit> unitlist = new ArrayList<>(filteredblockstreetlist.get(x).getUnits());
                    ArrayList<Unit> filteredunitlist = new ArrayList<>();

                    if (unitlist.size() > 0) {
                        for (int y = 0; y < unitlist.size(); y++) {
                            if (unitlist.get(y).getStatus().equalsIgnoreCase("A")) {
                                ArrayList<Resident> residentlist = new ArrayList<>(unitlist.get(y).getResidents());
                                if (residentlist.size() > 0) {

                                    for (int z = 0; z < residentlist.size(); z++) {
                                        if (residentlist.get(z).getType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            filteredunitlist.add(filteredblockstreetlist.get(x).getUnits().get(y));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Keyed by block id; with HashMap.put a repeated id replaces the earlier
                    // entry.
                    filteredunitpropertylist.put(filteredblockstreetlist.get(x).getId(), filteredunitlist);
                }

                Log.d("DefectReportAddFragment","filteredblockstreetlist: "+filteredblockstreetlist);
                Log.d("DefectReportAddFragment","filteredunitpropertylist: "+filteredunitpropertylist);

                populateBlockStreetSpinner();

            } catch (JSONException json) {
                // On malformed JSON the error is only logged and populateBlockStreetSpinner is not
                // reached, so the block spinner gets no adapter.
                Log.d("DefectReportAddFragment", "json error: " + json.getMessage());
            }
        } else {
            populateBlockStreetSpinner();
            // Position 1 is the session block; selecting it triggers the block listener, which
            // builds the one-entry unit list.
            blockStreetSpinner.setSelection(1);
        }
    }

    /**
     * Builds the block spinner entries: a placeholder, then each filtered block name for owner or
     * staff, or the session block label for other users, whose block spinner is disabled.
     */
    public void populateBlockStreetSpinner() {
        List<String> blocklist = new ArrayList<>();
        blocklist.add(getResources().getString(R.string.txt_please_select));
        if (isOwnerOrStaff) {
            for (int x = 0; x < filteredblockstreetlist.size(); x++) {
                String blockname = filteredblockstreetlist.get(x).getName();
                // Each kept block has at least one unit, since it was kept because of a unit with
                // an owner, so no block is skipped here and spinner position minus one stays
                // aligned with filteredblockstreetlist.
                int count = filteredblockstreetlist.get(x).getUnits().size();

                if (count > 0) {
                    blocklist.add(blockname);
                }
            }
        } else {
            blocklist.add(nonOwnerBlockLabel);
            blockStreetSpinner.setEnabled(false);
        }

        Log.d("DefectReportAddFragment", "block list: " + blocklist);

        ArrayAdapter<String> favoriteSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blocklist) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        favoriteSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockStreetSpinner.setAdapter(favoriteSpinnerAdapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_block_street));
    }

    /**
     * Hides the soft keyboard for the window holding v; it goes through getActivity(), so the
     * fragment must be attached.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
