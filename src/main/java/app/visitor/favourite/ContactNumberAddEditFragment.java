/*
 * Provides an editing screen for up to five prioritised contact numbers plus a switch that
 * controls whether contacts may be reached by guard. onCreate reads the session and the arguments,
 * and onCreateView builds one row per slot through loadContacts and addContactRow. The save
 * handler turns edited rows into delete-then-add requests (ClearContactTask, SaveContactTask) and
 * may send a guard-view change (UpdateGuardTask) before moving to UnitResidentsFragment. All three
 * tasks write into the same requestParams, responseData and success fields, and they read row
 * flags (isStartRow, isEndRow, saveFinished) that the save handler sets. Programmatic switch
 * changes are bracketed by suppressGuardListener so that they do not open the confirmation
 * dialogs.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.swipe.SwipeLayout;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-row view arrays below are index-aligned with contactList and with the children of
 * contactListLayout, so index i means the same slot everywhere.
 */
public class ContactNumberAddEditFragment extends Fragment {

    private TextView hostNameView;
    private ImageButton backButton;
    private LinearLayout rootLayout,
            contactListLayout;
    private Button saveButton;

    // Dialog
    private AlertDialog dialog;

    // Initiate SessionManager Class
    SessionManager session;

    // Response List
    HashMap<String, Object> responseData;
    /**
     * Outcome of whichever task last finished doInBackground; every task overwrites this and
     * responseData.
     */
    Boolean success;

    // For Progress Dialog
    ProgressDialog progressDialog;

    // Actions
    private String addContactAction = "addUnitContact", deleteContactAction = "deleteUnitContact", enableGuardAction = "enableGuardView";
    /**
     * One shared parameter object that every task fills with putString before sending, so keys
     * such as sAction and sToken are rewritten on each call.
     */
    MultipartParams requestParams = new MultipartParams();

    // SessionManager Class
    private String token = "", profileId = "";

    // ArrayList
    ArrayList<String> originalMobiles = new ArrayList<>(), originalNames = new ArrayList<>(), originalContactIds = new ArrayList<>();
    /**
     * contactList holds one map per slot (contactId, priority, name, mobile, hasContact "Y"/"N");
     * newContacts is rebuilt on each save and holds only rows whose name or number changed.
     */
    ArrayList<HashMap<String, Object>> contactList = new ArrayList<>(), newContacts = new ArrayList<>();
    /**
     * Rebuilt before each isContactCountTooLow call, since that method only appends to it.
     */
    private ArrayList<String> validNames = new ArrayList<>();

    // Error Flags
    private boolean hasInputError = false;

    // Lists & Arrays
    private SwipeLayout[] swipeLayouts;
    private LinearLayout[] bottomWrappers,
            withContactLayouts,
            withoutContactLayouts;

    private ImageButton[] trashButtons;
    private CircleImageView[] photoViews;
    private TextView[] nameViews, mobileViews, addFromContactViews;
    private EditText[] nameInputs, numberInputs;
    private CountryCodePicker[] countryPickers;
    private View[] dividerViews;
    // Variables
    private int pendingPosition = 0;
    /**
     * suppressGuardListener is set to true around programmatic setChecked calls so that the switch
     * listener skips its dialogs; saveFinished lets only one completed save go on to the next
     * step.
     */
    private boolean isLastRow, saveFinished = false, suppressGuardListener = false, contactCountTooLow = false;
    /**
     * shareContact and hasResident arrive from the arguments as "Y"/"N" strings; shareContact is
     * the guard setting stored on the server.
     */
    private String contactsJson = "", shareContact = "", hasResident = "";
    private boolean hasEmptySlot = false;
    private boolean isStartRow = false, isEndRow = false;
    /**
     * "Y" or "N", mirroring the guard switch on row 0; comparing it with shareContact tells
     * whether the user changed the setting.
     */
    private String guardState;
    /**
     * Counted in loadContacts, incremented when a delete succeeds and decremented when a save
     * succeeds.
     */
    private int emptySlotCount = 0;

    // Guard Switches
    private Switch[] guardSwitches;
    private LinearLayout[] switchGuardLayouts;

    /**
     * Reads login details and the screen arguments; getArguments must be non-null, because bundle
     * is dereferenced directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This dialog is shared by SaveContactTask and ClearContactTask; UpdateGuardTask may use
        // it or the CommonUtilities dialog instead.
        progressDialog = new ProgressDialog(getActivity());

        // SessionManager class
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before getUserDetails, so the token and profile id are read only after
        // the session check.
        session.checkLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // get token
        token = user.get("token");

        // get userid
        String userId = user.get("userid");

        // get companyid
        String companyId = user.get("companyid");

        // get usertype
        String userType = user.get("usertype");

        // get profileid
        profileId = user.get("profileid");

        // get bundle
        Bundle bundle = getArguments();
        String fragmentFrom = bundle.getString("FRAGMENT_FROM");
        String fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        // JSON array of saved contacts that loadContacts parses; each entry needs priority, name
        // and mobile, and entries after the first also need contactId.
        contactsJson = bundle.getString("contact");
        shareContact = bundle.getString("shareContact");
        hasResident = bundle.getString("hasResident");
        Log.d("ContactNumberAddEditFragment", "bundle: " + bundle);
    }

    /**
     * Binds the header, back button, layouts and save button from the inflated layout and sets the
     * header title.
     */
    public void bindViews(View rootView) {
        hostNameView = (TextView) rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        contactListLayout = (LinearLayout) rootView.findViewById(R.id.ll_contact_number_parent);
        saveButton = (Button) rootView.findViewById(R.id.btn_save);

        // The title comes from a string resource rather than from the layout.
        hostNameView.setText(getResources().getString(R.string.txt_contact_no));
    }

    /**
     * Order matters: bindViews must run before bindListeners and loadContacts, because both use
     * the bound fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_number_add_edit, container, false);

        bindViews(rootView);
        bindListeners();

        // Rows are built on every view creation, and onCreateView does not clear contactList or
        // the original* lists first.
        loadContacts();

        return rootView;
    }

    /**
     * Wires back navigation, keyboard dismissal on touch, and the save flow that validates rows
     * and starts the network tasks.
     */
    public void bindListeners() {
        // Back only pops the back stack, so no pending edits are sent.
        backButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        // Returning false leaves the touch unconsumed, so child views still receive it after the
        // keyboard is hidden.
        rootLayout.setOnTouchListener((v, event) -> {
            if (v.hasFocus()) {
                hideKeyboard(v);
            }
            return false;
        });

        contactListLayout.setOnTouchListener((v, event) -> {
            if (v.hasFocus()) {
                hideKeyboard(v);
            }
            return false;
        });

        // Save button click listener
        saveButton.setOnClickListener(v -> {

            // Hide Keyboard
            hideKeyboard(v);

            Log.d("ContactNumberAddEditFragment", "hasavai: " + hasEmptySlot + " " + emptySlotCount);
            Log.d("ContactNumberAddEditFragment", contactList.size() + " cccontactlist: " + contactList);

            // Each click starts a fresh save round: the completion guard is reset and the change
            // list is rebuilt from the current inputs.
            saveFinished = false;
            newContacts.clear();

            // Starts at 1, so row 0 (priority 1, shown read-only with the guard switch) is never
            // read or changed here.
            for (int i = 1; i < contactList.size(); i++) {
                final String hasContact, priority;
                hasContact = (String) contactList.get(i).get("hasContact");
                priority = (String) contactList.get(i).get("priority");
                Log.d("ContactNumberAddEditFragment", "isstart: " + isStartRow + " isend: " + isEndRow + " hascontact: " + hasContact);
                EditText nameInput, numberInput;
                CountryCodePicker countryCodePicker;
                // Inputs are looked up through the layout's child i, which assumes that child i is
                // still the row built for contactList index i.
                nameInput = (EditText) contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_name);
                numberInput = (EditText) contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_number);
                countryCodePicker = (CountryCodePicker) contactListLayout.getChildAt(i).findViewById(R.id.ccp_contact_number);

                // Errors from the previous click are cleared before this row is validated again.
                nameInput.setError(null);
                numberInput.setError(null);

                // Reset for each row, so after the loop it shows only whether the row that broke
                // out of the loop failed.
                hasInputError = false;
                View focusView = null;

                // Get and validate input data
                String inputMobile = numberInput.getText().toString().trim();
                String inputName = nameInput.getText().toString().trim();
                Log.d("ContactNumberAddEditFragment", i + " inputmobile: " + inputMobile + " inputname: " + inputName);

                // Both fields cleared
                if (TextUtils.isEmpty(inputName) && TextUtils.isEmpty(inputMobile)) {
                    // Both fields are now empty and both differ from their originals; for example,
                    // an original "Ann" with a number that were both erased give "" against "Ann",
                    // so the slot is removed and its server record deleted.
                    if (!inputMobile.equalsIgnoreCase(originalMobiles.get(i)) && !inputName.equalsIgnoreCase(originalNames.get(i))) {
                        if (TextUtils.isEmpty(inputMobile)) {
                            contactList.remove(i);
                            deleteContact(originalContactIds.get(i), i);
                        }
                    }
                } else {
                    // A half-filled row is an error: the name is checked first, so a row missing
                    // both never reaches here, and one missing only the number is flagged on the
                    // number field.
                    if (TextUtils.isEmpty(inputName)) {
                        nameInput.setError(getString(R.string.txt_error_fill_name));
                        hasInputError = true;
                        focusView = nameInput;
                    } else if (TextUtils.isEmpty(inputMobile)) {
                        numberInput.setError(getString(R.string.txt_error_fill_contact_no));
                        hasInputError = true;
                        focusView = numberInput;
                    }
                    if (hasInputError) {
                        focusView.requestFocus();
                        // The first invalid row stops the loop, so later rows are not examined and
                        // nothing is sent, because hasInputError stays true.
                        break;
                    } else {

                        // Prepend the selected country code
                        try {
                            // The picker's code with plus (for example "+60") is prepended, so the
                            // comparison below and the saved value use the full international
                            // form; if the picker throws, the bare input is kept.
                            inputMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + inputMobile;
                        } catch (Exception e) {
                            Log.e("ContactNumberAddEditFragment", "Error : " + e.getMessage());
                        }

                        // A row counts as changed if either field differs from what addContactRow
                        // recorded; the comparison ignores case.
                        if (!inputMobile.equalsIgnoreCase(originalMobiles.get(i)) || !inputName.equalsIgnoreCase(originalNames.get(i))) {     // not equal to previous

                            if (!TextUtils.isEmpty(inputMobile)) {
                                // An edit is sent as a delete of the old record followed by a
                                // fresh add; the delete starts now, while the add waits in
                                // newContacts for the loop below.
                                deleteContact(originalContactIds.get(i), i);
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("priority", priority);
                                map.put("name", inputName);
                                map.put("mobile", inputMobile);
                                map.put("isStart", "false");
                                map.put("isEnd", "false");
                                newContacts.add(map);
                            } else {        // empty -> delete
                                contactList.remove(i);
                                deleteContact(originalContactIds.get(i), i);
                            }
                        }
                    }
                }
            }

            Log.d("ContactNumberAddEditFragment", "inputlist: " + newContacts);

            // Marks the first queued change as the start row; with one change that single entry
            // becomes both start and end after the next loop.
            for (int i = 0; i < newContacts.size(); i++) {
                if (i == 0) {
                    newContacts.get(i).put("isStart", "true");
                }
            }

            // Marks the last queued change as the end row; for example, three changes give
            // start=true on index 0 and end=true on index 2.
            for (int i = newContacts.size() - 1; i >= 0; i--) {
                if (i == newContacts.size() - 1) {
                    newContacts.get(i).put("isEnd", "true");
                }
            }

            Log.d("ContactNumberAddEditFragment", "2inputlist: " + newContacts);

            // Nothing is sent when the last row examined failed validation.
            if (!hasInputError) {

                if (newContacts.size() > 0) {
                    String inputName, inputContact, priority;

                    for (int i = 0; i < newContacts.size(); i++) {
                        inputName = (String) newContacts.get(i).get("name");
                        inputContact = (String) newContacts.get(i).get("mobile");
                        priority = (String) newContacts.get(i).get("priority");
                        String isStart = (String) newContacts.get(i).get("isStart");
                        String isEnd = (String) newContacts.get(i).get("isEnd");
                        Log.d("ContactNumberAddEditFragment", "input isstart: " + isStart + " isend: " + isEnd);
                        Log.d("ContactNumberAddEditFragment", "input name: " + inputName + " kmobile: " + inputContact + " priority: " + priority);

                        // These fields are read by SaveContactTask: onPreExecute runs inside
                        // execute, so it sees this row's values, while onPostExecute runs after
                        // this click handler returns and sees the values of the final iteration.
                        isStartRow = isStart.equalsIgnoreCase("true");
                        isEndRow = isEnd.equalsIgnoreCase("true");
                        // Fresh list so that isContactCountTooLow does not count names from an
                        // earlier call twice.
                        validNames = new ArrayList<>();
                        contactCountTooLow = isContactCountTooLow();
                        // With guard contact off ("N"), fewer than two contacts are refused and
                        // the back dialog turns the guard switch on again.
                        if (contactCountTooLow && guardState.equals("N")) {
                            String msg = getActivity().getResources().getString(R.string.txt_insert_one_contact);
                            showBackDialog(msg, 0);
                        } else {
                            Log.d("ContactNumberAddEditFragment", "isstart: " + isStartRow + " isend: " + isEndRow);
                            // Disabled before sending; SaveContactTask or saveContact re-enables
                            // it on failure or on completion.
                            saveButton.setEnabled(false);
                            saveContact(inputName, inputContact, priority);
                        }
                    }
                } else {
                    // Same reset as above, done with clear instead of a new list.
                    validNames.clear();
                    contactCountTooLow = isContactCountTooLow();
                    // No row changed and the guard setting matches the server value, so there is
                    // nothing to send and the screen goes straight to the residents list.
                    if (shareContact.equals(guardState)) {
                        if (contactCountTooLow && guardState.equals("N")) {
                            String msg = getActivity().getResources().getString(R.string.txt_insert_one_contact);
                            showBackDialog(msg, 0);
                        } else {
                            UnitResidentsFragment residentsFragment = new UnitResidentsFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // Pops everything from back-stack entry 1 upward before replacing the
                            // container, so the residents screen sits above entry 0.
                            popBackStackTo(1);
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, residentsFragment);
                            fragmentTransaction.addToBackStack("ContactNumberAddEditFragment");
                            fragmentTransaction.commit();
                        }
                    } else {
                        if (contactCountTooLow && guardState.equals("N")) {
                            String msg = getActivity().getResources().getString(R.string.txt_insert_one_contact);
                            showBackDialog(msg, 0);
                        } else {
                            // Only the guard setting changed, so just that request is sent; its
                            // completion shows the add-contact dialog.
                            updateGuardView(guardState);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the guard-view setting when the network and device checks pass; otherwise dismisses
     * the shared CommonUtilities dialog and shows an error.
     */
    public void updateGuardView(String guardState) {
        // Internet Connection is not present
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Close progress dialog
            CommonUtilities.dismissProgressDialog();
            // Ask user to connect to Internet
            String networkError = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), networkError, false);
        }
        // Internet Connection is Present
        else {

            // If Device Check Passed
            if (CommonUtilities.isDeviceCheckPassed()) {

                // Call Async Task
                new UpdateGuardTask(enableGuardAction, token, profileId, guardState).execute();

                // Reset Flag
                CommonUtilities.isLoggedInFlag = false;
            }
            // If Device Check Failed
            else {
                // Close progress dialog
                CommonUtilities.dismissProgressDialog();
                // Tell user the connection to the host is lost
                String networkError = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), networkError, false);
            }
        }
    }

    /**
     * Builds five empty slots with priorities 1 to 5, overlays the saved contacts by priority,
     * counts empty slots, creates one row view per slot and sets the guard switch's starting
     * state.
     */
    public void loadContacts() {
        try {
            // Slots are created before parsing, so a JSON error still leaves five empty rows to
            // render.
            for (int i = 0; i < 5; i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("contactId", "");
                map.put("priority", String.valueOf(i + 1));
                map.put("name", "");
                map.put("mobile", "");
                map.put("hasContact", "N");
                contactList.add(map);
            }

            Log.d("ContactNumberAddEditFragment", "123contactList: " + contactList);

            // Throws JSONException on malformed or null input, which the catch below logs.
            JSONArray jsonArray = new JSONArray(contactsJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                // The first JSON entry's contactId is not read and stays empty; later entries
                // carry the server id that deleteContact later sends.
                String contactId = i > 0 ? row.getString("contactId") : "";
                String priority = row.getString("priority");
                String name = row.getString("name");
                String mobile = row.getString("mobile");

                HashMap<String, Object> map = new HashMap<>();
                map.put("contactId", contactId);
                map.put("priority", priority);
                map.put("name", name);
                map.put("mobile", mobile);

                // A slot counts as filled only when both name and mobile are non-empty.
                if (!name.equalsIgnoreCase("") && !mobile.equalsIgnoreCase("")) {
                    map.put("hasContact", "Y");
                } else {
                    map.put("hasContact", "N");
                }

                // The entry replaces the slot at priority minus one, for example priority "3" goes
                // to index 2, so priority must be 1 to 5 to land in a slot.
                contactList.remove(Integer.parseInt(priority) - 1);
                contactList.add(Integer.parseInt(priority) - 1, map);

            }

            // For example, two saved contacts in five slots give emptySlotCount 3.
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).get("hasContact").equals("N")) {
                    hasEmptySlot = true;
                    emptySlotCount++;
                }
            }

            Log.d("ContactNumberAddEditFragment", "456contactList: " + contactList);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ContactNumberAddEditFragment", "Fail to catch json data. ");
        }

        Log.d("ContactNumberAddEditFragment", "contactList: " + contactList);

        // Clears rows from any earlier build before adding new ones.
        contactListLayout.removeAllViews();

        // Arrays are sized to the slot count so that addContactRow can store each row's views at
        // its index.
        if (contactList.size() > 0) {
            swipeLayouts = new SwipeLayout[contactList.size()];
            bottomWrappers = new LinearLayout[contactList.size()];
            withContactLayouts = new LinearLayout[contactList.size()];
            withoutContactLayouts = new LinearLayout[contactList.size()];
            trashButtons = new ImageButton[contactList.size()];
            photoViews = new CircleImageView[contactList.size()];
            nameViews = new TextView[contactList.size()];
            mobileViews = new TextView[contactList.size()];
            nameInputs = new EditText[contactList.size()];
            numberInputs = new EditText[contactList.size()];
            countryPickers = new CountryCodePicker[contactList.size()];
            addFromContactViews = new TextView[contactList.size()];
            guardSwitches = new Switch[contactList.size()];
            switchGuardLayouts = new LinearLayout[contactList.size()];
            dividerViews = new View[contactList.size()];
        }

        // Only the last row is passed isEnd=true, which hides its divider; name and mobile are
        // passed empty, so rows show only what contactList holds.
        for (int i = 0; i < contactList.size(); i++) {
            if (i == contactList.size() - 1) {
                addContactRow(i, true, "", "");
            } else {
                addContactRow(i, false, "", "");
            }
        }

        // Starting guard state: shareContact "Y" turns the switch on; otherwise it is off when
        // hasResident is "Y" and on when not; if shareContact is null, guardState is not set here.
        if (shareContact != null) {
            if (shareContact.equals("Y")) {
                // The flag keeps the switch listener from opening a confirmation dialog for this
                // programmatic change.
                suppressGuardListener = true;
                guardState = "Y";
                guardSwitches[0].setChecked(true);
                suppressGuardListener = false;
            } else {
                if (hasResident.equals("Y")) {
                    suppressGuardListener = true;
                    guardState = "N";
                    guardSwitches[0].setChecked(false);
                    suppressGuardListener = false;
                } else {
                    suppressGuardListener = true;
                    guardState = "Y";
                    guardSwitches[0].setChecked(true);
                    suppressGuardListener = false;
                }
            }
        }
    }

    /**
     * Inflates one slot row, stores its views at index i, fills it from contactList.get(i),
     * records the original values and attaches the picker, delete, swipe and guard listeners; it
     * must be called in index order starting at 0 so that the original* lists stay aligned with
     * the rows.
     */
    public void addContactRow(int i, boolean isEnd, String name, String mobile) {

        // Inflating with a null parent means the row's root layout parameters are not applied
        // until addView attaches it.
        View mainView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.list_single_contact_number, null);

        swipeLayouts[i] = (SwipeLayout) mainView.findViewById(R.id.sl_contact_child);
        bottomWrappers[i] = (LinearLayout) mainView.findViewById(R.id.bottom_wrapper);
        trashButtons[i] = (ImageButton) mainView.findViewById(R.id.ivTrash);
        photoViews[i] = (CircleImageView) mainView.findViewById(R.id.img_photo);
        withContactLayouts[i] = (LinearLayout) mainView.findViewById(R.id.ll_with_contact);
        nameViews[i] = (TextView) mainView.findViewById(R.id.tv_child_name);
        mobileViews[i] = (TextView) mainView.findViewById(R.id.tv_child_mobile);
        withoutContactLayouts[i] = (LinearLayout) mainView.findViewById(R.id.ll_without_contact);
        nameInputs[i] = (EditText) mainView.findViewById(R.id.edt_contact_name);
        numberInputs[i] = (EditText) mainView.findViewById(R.id.edt_contact_number);
        countryPickers[i] = (CountryCodePicker) mainView.findViewById(R.id.ccp_contact_number);
        addFromContactViews[i] = (TextView) mainView.findViewById(R.id.tv_add_from_contact_list);
        dividerViews[i] = (View) mainView.findViewById(R.id.view_line);
        guardSwitches[i] = (Switch) mainView.findViewById(R.id.sw_enable_guard_view);
        switchGuardLayouts[i] = (LinearLayout) mainView.findViewById(R.id.ll_switch_guard);

        String contactId, priority, contactName, contactMobile, hasContact;

        // Every map must contain all five keys as Strings, which loadContacts and ClearContactTask
        // both ensure.
        contactId = (String) contactList.get(i).get("contactId");
        priority = (String) contactList.get(i).get("priority");
        contactName = (String) contactList.get(i).get("name");
        contactMobile = (String) contactList.get(i).get("mobile");
        hasContact = (String) contactList.get(i).get("hasContact");

        countryPickers[i].setTypeFace(Typeface.SERIF);
        // A filled slot first gets the editable form pre-filled; registering the number field with
        // the picker before setText lets setFullNumber split the stored number into country and
        // local parts.
        if (hasContact.equalsIgnoreCase("Y")) {
            withContactLayouts[i].setVisibility(View.GONE);
            withoutContactLayouts[i].setVisibility(View.VISIBLE);
            nameInputs[i].setText(contactName);
            countryPickers[i].registerCarrierNumberEditText(numberInputs[i]);
            numberInputs[i].setText(contactMobile);
            countryPickers[i].setFullNumber(numberInputs[i].getText().toString());

            // Priority 1 switches to the read-only display with the guard switch; its edit fields
            // stay filled but hidden.
            if (priority.equalsIgnoreCase("1")) {
                swipeLayouts[i].setSwipeEnabled(false);
                nameViews[i].setText(contactName);
                mobileViews[i].setText(contactMobile);
                switchGuardLayouts[i].setVisibility(View.VISIBLE);
                withContactLayouts[i].setVisibility(View.VISIBLE);
                withoutContactLayouts[i].setVisibility(View.GONE);
            } else {
                switchGuardLayouts[i].setVisibility(View.GONE);
                swipeLayouts[i].setSwipeEnabled(false);
            }
        } else {
            // Only the priority-1 row shows the guard switch; every branch here disables swiping.
            if (priority.equalsIgnoreCase("1")) {
                swipeLayouts[i].setSwipeEnabled(false);
                switchGuardLayouts[i].setVisibility(View.VISIBLE);
            } else {
                switchGuardLayouts[i].setVisibility(View.GONE);
                swipeLayouts[i].setSwipeEnabled(false);
            }
            withContactLayouts[i].setVisibility(View.GONE);
            withoutContactLayouts[i].setVisibility(View.VISIBLE);
            // A number without "+" is put in the field as-is and the picker keeps its current
            // country.
            if (contactMobile.contains("+")) {
                countryPickers[i].registerCarrierNumberEditText(numberInputs[i]);
                numberInputs[i].setText(contactMobile);
                countryPickers[i].setFullNumber(numberInputs[i].getText().toString());
            } else {
                numberInputs[i].setText(contactMobile);
            }
            swipeLayouts[i].setSwipeEnabled(false);
            // Override values from the caller replace the row text only when non-empty;
            // loadContacts always passes empty strings.
            if (!name.equalsIgnoreCase("")) {
                nameInputs[i].setText(name);
            }

            if (!mobile.equalsIgnoreCase("")) {
                numberInputs[i].setText(mobile);
            }
        }
        // Recorded in call order, so original*.get(i) holds row i's starting values, which the
        // save handler compares against.
        originalNames.add(contactName);
        originalMobiles.add(contactMobile);
        originalContactIds.add(contactId);
        if (isEnd) {
            dividerViews[i].setVisibility(View.GONE);
        }

        // Returns false so the swipe layout still handles the touch after the keyboard is hidden.
        swipeLayouts[i].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Hides the keyboard when the name field loses focus.
        nameInputs[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        numberInputs[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Remembers the row index, because onActivityResult needs it to know which row the picked
        // contact fills.
        addFromContactViews[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select contact from contact list
                pendingPosition = i;
                isLastRow = isEnd;
                Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // 65535 is the request code that onActivityResult matches before filling the row.
                startActivityForResult(pickContact, 65535);
            }
        });

        // Deletes the row's server record by the contactId captured when the row was built; on
        // success ClearContactTask resets slot i.
        trashButtons[i].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLastRow = isEnd;
                // Delete current row
                deleteContact(contactId, i);
            }
        });

        // The right-edge drag reveals bottomWrappers[i] (which holds the trash button), though
        // swiping is disabled on every row above.
        swipeLayouts[i].setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayouts[i].addDrag(SwipeLayout.DragEdge.Right, bottomWrappers[i]);
        // These swipe callbacks only log.
        swipeLayouts[i].addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                Log.d("ContactNumberAddEditFragment", "onUpdate");
            }

            @Override
            public void onClose(SwipeLayout layout) {
                Log.d("ContactNumberAddEditFragment", "onClose");
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.d("ContactNumberAddEditFragment", "onStartOpen");
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.d("ContactNumberAddEditFragment", "onStartClose");
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                Log.d("ContactNumberAddEditFragment", "onOpen");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                //when user's hand released.
                Log.d("ContactNumberAddEditFragment", "onHandRelease");
            }

        });

        // The row is attached before the guard listener is set, so switch changes made while
        // building rows do not reach the listener.
        contactListLayout.addView(mainView);

        // Asks for confirmation of guard changes the user makes; programmatic changes are skipped
        // by suppressGuardListener.
        guardSwitches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            String title;

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                hideKeyboard(compoundButton);

                // When suppressed, the else branch resets the flag, which is what clears it after
                // the cancel button in showTwoButtonDialog flips the switch.
                if ( !suppressGuardListener ){
                    // Turning guard contact on asks for confirmation; the save button is revealed
                    // when this differs from a stored "N".
                    if ( b ){
                        title = getActivity().getResources().getString(R.string.txt_contact_by_guard_allow);
                        showTwoButtonDialog(title, i);
                        // Save is shown only when the new position differs from the server value
                        // shareContact.
                        if ( shareContact.equals("N") ){
                            if ( saveButton.getVisibility() == View.GONE) {
                                saveButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Turning guard contact off with no resident is refused; the back dialog's
                        // OK turns the switch on again.
                        if ( hasResident.equals("N")){
                            title = getActivity().getResources().getString(R.string.txt_fail_to_forbid_guard);
                            showBackDialog(title, i);
                        } else {
                            // Turning off with a resident present asks for confirmation, and save
                            // is shown when the server value was "Y".
                            title = getActivity().getResources().getString(R.string.txt_contact_by_guard_forbid);
                            showTwoButtonDialog(title, i);
                            if ( shareContact.equals("Y")){
                                if ( saveButton.getVisibility() == View.GONE ){
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }
                } else {
                    suppressGuardListener = false;
                }

            }
        });
    }

    /**
     * Shows a non-cancelable message dialog whose OK button navigates back to a fresh residents
     * screen.
     */
    private void showAddContactDialog() {

        // inflate view
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_common, null);

        // create a alert dialog builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // set custom view
        dialogBuilder.setView(dialogView);

        // make dialog not cancelable
        dialogBuilder.setCancelable(false);

        // Bind layout views
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView txtTextViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // Set icon and message
        try {
            imgView.setImageResource(R.drawable.dialog_icon_thick);
            txtTextViewMsg.setText(getResources().getString(R.string.txt_add_contact_msg));
        } catch (Exception e) {
            Log.e("ContactNumberAddEditFragment", "" + e.getMessage());
        }

        // Show dialog
        dialog = dialogBuilder.create();
        // A transparent window background lets the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Ok click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            // Dismisses the dialog, pops back-stack entry 0 and everything above it, then shows
            // UnitResidentsFragment as a new back-stack entry.
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                UnitResidentsFragment residentsFragment = new UnitResidentsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                popBackStackTo(0);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, residentsFragment);
                fragmentTransaction.addToBackStack("ContactNumberAddEditFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Appends each non-empty slot name to validNames and reports true when saved names plus queued
     * changes total fewer than two; for example, one named slot and no changes give 1 < 2, so
     * true.
     */
    private boolean isContactCountTooLow() {
        for (int i = 0; i < contactList.size(); i++) {
            if (!contactList.get(i).get("name").equals("")) {
                validNames.add(contactList.get(i).get("name").toString());
            }
        }

        // Callers must reset validNames first, because entries accumulate across calls.
        return validNames.size() + newContacts.size() < 2 ? true : false;
    }

    /**
     * Hides the soft keyboard for the window that v belongs to; the fragment must be attached,
     * because getActivity is used.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends one add-contact request; several can run from one save click, each with its own name,
     * mobile and priority.
     */
    private class SaveContactTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action, token;
        private final String name, mobile, priority;

        SaveContactTask(String action, String token, String name, String mobile, String priority) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.mobile = mobile;
            this.priority = priority;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the shared requestParams, so values are replaced rather than kept
            // separately per task.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sName", name);
            requestParams.putString("sMobile", mobile);
            requestParams.putString("sPriority", priority);
            responseData = api.send(requestParams);
            // Assumes the response map has a "success" entry; anything other than "true" (ignoring
            // case) parses as false.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));
            Log.d("ContactNumberAddEditFragment", "status: " + success);

            if (!success) {
                Log.e("ContactNumberAddEditFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * The condition reduces to isStartRow, so only the first queued save opens the progress
         * dialog.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            // For Progress Dialog
            if (isStartRow && !isEndRow || isStartRow && isEndRow) {
                // Not cancelable, so the user cannot dismiss it while requests run.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        /**
         * Runs after the save click handler has returned, so isStartRow and isEndRow hold the
         * values set for the last queued row.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If view has been detached
            if (!isAdded()) return;

            // Only the last saved row finishes the save
            if ((!isStartRow && isEndRow || isStartRow && isEndRow)) {

                // Reads the shared success field, which holds the result of whichever task's
                // background call finished last.
                if (success) {
                    Log.d("ContactNumberAddEditFragment", "here mah");
                    // One more slot is now filled.
                    --emptySlotCount;
                    // Reset on each save click; when several saves complete, only the first one
                    // that passes here continues.
                    if (!saveFinished) {
                        saveFinished = true;
                        // Guard setting unchanged, so the save is complete and the confirmation
                        // dialog follows; otherwise the guard update runs and its own completion
                        // shows that dialog.
                        if (shareContact.equals(guardState)) {
                            // Dismiss progress dialog
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showAddContactDialog();
                            saveButton.setEnabled(true);
                        } else {
                            updateGuardView(guardState);
                        }
                    }
                } else {
                    // Re-enables save so that the user can retry after a failed response.
                    saveButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Starts SaveContactTask when the network and device checks pass; otherwise re-enables save
     * and shows an error.
     */
    public void saveContact(String name, String mobile, String priority) {
        // Internet Connection is not present
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Close progress dialog
            CommonUtilities.dismissProgressDialog();
            // Ask user to connect to Internet
            String networkError = getResources().getString(R.string.no_internet_connection);
            // Re-enabled because the save click disabled it before calling here.
            saveButton.setEnabled(true);
            CommonUtilities.showCommonDialog(getActivity(), networkError, false);
        }
        // Internet Connection is Present
        else {

            // If Device Check Passed
            if (CommonUtilities.isDeviceCheckPassed()) {

                // Call Async Task
                new SaveContactTask(addContactAction, token, name, mobile, priority).execute();

                // Reset Flag
                CommonUtilities.isLoggedInFlag = false;
            }
            // If Device Check Failed
            else {
                // Close progress dialog
                CommonUtilities.dismissProgressDialog();
                // Tell user the connection to the host is lost
                String networkError = getResources().getString(R.string.lost_connection_to_host);
                saveButton.setEnabled(true);
                CommonUtilities.showCommonDialog(getActivity(), networkError, false);
            }
        }
    }

    /**
     * Deletes one server contact by id and, on success, resets the matching slot to an empty
     * editable row.
     */
    private class ClearContactTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action, token;
        private String contactId = "";
        private int position;

        /**
         * i is the slot index in contactList and in contactListLayout that is reset on success.
         */
        ClearContactTask(String action, String token, String contactId, int i) {
            this.action = action;
            this.token = token;
            this.contactId = contactId;
            position = i;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iContactId", contactId);
            // This request also carries sRequestType "GET", which the add and guard requests do
            // not set themselves.
            requestParams.putString("sRequestType", "GET");
            responseData = api.send(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e("ContactNumberAddEditFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Always shows the shared progress dialog, even when several deletes run from one save
         * click.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            // For Progress Dialog
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Dismisses the dialog before the attachment check, so it closes even if the fragment has
         * left.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss progress dialog
            progressDialog.dismiss();

            // If view has been detached
            if (!isAdded()) return;

            // The slot keeps its index, and its priority is rebuilt from the position, for example
            // position 2 gets priority "3".
            if (success) {
                Log.d("ContactNumberAddEditFragment", "iposition: " + position);
                Log.d("ContactNumberAddEditFragment", "4contactList: " + contactList);
                contactList.get(position).put("contactId", "");
                contactList.get(position).put("priority", String.valueOf(position + 1));
                contactList.get(position).put("name", "");
                contactList.get(position).put("mobile", "");
                contactList.get(position).put("hasContact", "N");
                // The slot is empty again, so the count goes up and the names are re-counted.
                ++emptySlotCount;
                hasEmptySlot = true;
                validNames = new ArrayList<>();
                contactCountTooLow = isContactCountTooLow();
                // With fewer than two contacts left, guard contact is forced on without a dialog.
                if (contactCountTooLow) {
                    suppressGuardListener = true;
                    guardState = "Y";
                    guardSwitches[0].setChecked(true);
                    suppressGuardListener = false;
                }
                Log.d("ContactNumberAddEditFragment", "5contactList: " + contactList);
                LinearLayout withContactLayout, withoutContactLayout;
                SwipeLayout swipeLayout;
                // Only visibility and swiping change here; the row's text fields keep whatever
                // they showed.
                withContactLayout = (LinearLayout) contactListLayout.getChildAt(position).findViewById(R.id.ll_with_contact);
                withoutContactLayout = (LinearLayout) contactListLayout.getChildAt(position).findViewById(R.id.ll_without_contact);
                swipeLayout = (SwipeLayout) contactListLayout.getChildAt(position).findViewById(R.id.sl_contact_child);

                withContactLayout.setVisibility(View.GONE);
                withoutContactLayout.setVisibility(View.VISIBLE);
                swipeLayout.setSwipeEnabled(false);
                // Save is shown so that the now-empty slot can be filled and submitted.
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the guard-view setting for the profile and then always shows the add-contact dialog,
     * whatever the response.
     */
    private class UpdateGuardTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action, token, profileId, enableValue;

        /**
         * enableValue is the guardState string ("Y" or "N") passed by updateGuardView.
         */
        UpdateGuardTask(String action, String token, String profileId, String enableValue) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.enableValue = enableValue;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iProfileId", profileId);
            // profileId comes from the session, read in onCreate.
            requestParams.putString("sEnable", enableValue);

            responseData = api.send(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));
            Log.d("ContactNumberAddEditFragment", "status: " + success);

            if (success) {
                Log.d("ContactNumberAddEditFragment", "save enable guard view success");
            } else {
                Log.e("ContactNumberAddEditFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * When contacts were queued, SaveContactTask has already shown the fragment's
         * progressDialog, so a second dialog is opened only when there were none.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            // For Progress Dialog
            if (newContacts.size() == 0) {
                CommonUtilities.showProgressDialog(getActivity(), "Loading");
            }
        }

        /**
         * Closes whichever dialog matches the one chosen in onPreExecute.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (newContacts.size() > 0) {
                // Dismiss progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // Shown regardless of success, since success is only logged in doInBackground.
            showAddContactDialog();
        }
    }

    /**
     * Starts ClearContactTask when the network and device checks pass; otherwise shows an error
     * and the slot stays unchanged.
     */
    public void deleteContact(String contactId, int i) {
        // Internet Connection is not present
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            // Close progress dialog
            CommonUtilities.dismissProgressDialog();
            // Ask user to connect to Internet
            String networkError = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), networkError, false);
        }
        // Internet Connection is Present
        else {

            // If Device Check Passed
            if (CommonUtilities.isDeviceCheckPassed()) {

                // Call Async Task
                new ClearContactTask(deleteContactAction, token, contactId, i).execute();

                // Reset Flag
                CommonUtilities.isLoggedInFlag = false;
            }
            // If Device Check Failed
            else {
                // Close progress dialog
                CommonUtilities.dismissProgressDialog();
                // Tell user the connection to the host is lost
                String networkError = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), networkError, false);
            }
        }
    }

    /**
     * Only RESULT_OK results are used; a cancelled pick leaves the row unchanged and logs the
     * failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Return by choosing a contact
            int i = pendingPosition;

            // Only the picker request code fills a row; pendingPosition was set by the row's "add
            // from contacts" click.
            switch (requestCode) {
                case 65535:
                    fillContactFromPicker(data, i);
                    break;
                default:
                    break;
            }

        } else {
            // Gracefully handle failure
            Log.e("ContactNumberAddEditFragment", "Failed to pick contact");
        }
    }

    /**
     * Reads the picked phone row's number and display name and writes them into row i's inputs;
     * any failure, such as a null result, is caught and printed.
     */
    private void fillContactFromPicker(Intent data, int i) {
        try {
            // Get phone number
            Uri uri = data.getData();
            // The URI points at a single phone row, so moveToFirst puts the cursor on that
            // contact.
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            // getColumnIndex returns -1 for a missing column, which makes getString throw, and the
            // catch handles that.
            String number = cursor.getString(phoneIndex);
            String name = cursor.getString(nameIndex);

            EditText nameInput, numberInput;
            nameInput = (EditText) contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_name);
            numberInput = (EditText) contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_number);
            CountryCodePicker countryCodePicker = (CountryCodePicker) contactListLayout.getChildAt(i).findViewById(R.id.ccp_contact_number);
            SwipeLayout swipeLayout = (SwipeLayout) contactListLayout.getChildAt(i).findViewById(R.id.sl_contact_child);

            nameInput.setText(name);
            // Numbers with "+" go through the picker so that its country is set from the number;
            // others are placed in the field as-is.
            if (number.contains("+")){
                countryCodePicker.registerCarrierNumberEditText(numberInput);
                numberInput.setText(number);
                countryCodePicker.setFullNumber(numberInput.getText().toString());
            } else {
                numberInput.setText(number);
            }
            swipeLayout.setSwipeEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-button warning whose OK turns the guard switch at position back on, marking
     * guardState "Y".
     */
    private void showBackDialog(final String msg, final int position) {

        // Inflate Dialog View
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        // Create a Alert Dialog Builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Set Custom View
        dialogBuilder.setView(dialogView);

        // Make dialog not cancelable
        dialogBuilder.setCancelable(false);

        // Bind layout views
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView txtTextViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Set button text, message and icon
        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_back));
            txtTextViewMsg.setText(msg);
            imgIcon.setImageResource(R.drawable.icon_alert);
        } catch (Exception e) {
            Log.e("ContactNumberAddEditFragment", "" + e.getMessage());
        }

        // Show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // Ok click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            // The flag brackets the change so the listener does not reopen a dialog.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                suppressGuardListener = true;
                // setChecked(true) fires the listener only if the switch was off; the explicit
                // reset on the next line covers the case where it was already on.
                if ( !guardSwitches[position].isChecked() ){
                    guardSwitches[position].setChecked(true);
                    guardState = "Y";
                }
                suppressGuardListener = false;
            }
        });
    }

    /**
     * Shows an OK/Cancel confirmation for a guard switch change at position; OK keeps the new
     * state and Cancel reverts it.
     */
    private void showTwoButtonDialog(final String msg, final int position){
        // Inflate Dialog View
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);

        // Create a Alert Dialog Builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Set Custom View
        dialogBuilder.setView(dialogView);

        // Make dialog not cancelable
        dialogBuilder.setCancelable(false);

        // Bind layout views
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView txtTextViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Set button texts, message and icon
        try {
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_ok));
            txtTextViewMsg.setText(msg);
            imgIcon.setImageResource(R.drawable.icon_alert);
        } catch (Exception e) {
            Log.e("ContactNumberAddEditFragment", "" + e.getMessage());
        }

        // Show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // Cancel click listener
        negativeButton.setOnClickListener(new View.OnClickListener() {
            // Cancel reverts the user's change by flipping the switch back and setting guardState
            // to match.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Left true here: both branches below change the switch state, so the listener
                // always fires and its suppressed branch resets the flag.
                suppressGuardListener = true;
                if ( guardSwitches[position].isChecked() ){
                    guardSwitches[position].setChecked(false);
                    guardState = "N";
                } else {
                    guardSwitches[position].setChecked(true);
                    guardState = "Y";
                }
            }
        });

        // OK keeps the switch as it is and records its position in guardState.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ( guardSwitches[position].isChecked()) {
                    guardState = "Y";
                } else {
                    guardState = "N";
                }
            }
        });
    }

    /**
     * Pops back-stack entry index and every entry above it; for example, entries with ids 3, 5 and
     * 7 and index 1 leave only id 3.
     */
    private void popBackStackTo(int index){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // index must be below the entry count: index 1 needs at least two entries, or
        // getBackStackEntryAt throws.
        if ( fragmentManager.getBackStackEntryCount() > 0 ){
            int name = fragmentManager.getBackStackEntryAt(index).getId();
            // The inclusive flag removes the named entry as well as everything above it.
            fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
