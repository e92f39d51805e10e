/*
 * Drives the first step of visitor pre-registration: the user picks a block or street, then a
 * unit, then searches that unit's residents by name, and tapping a result opens
 * PreRegistrationFragment3 with those choices. onCreate reads the company id, property type and an
 * optional selected date from the arguments. onCreateView binds the views, wires the listeners and
 * starts a background fetch of block streets. Two AsyncTasks send form data through one shared
 * MultipartParams and store the parsed rows in list fields; back on the main thread they fill the
 * block street spinner or the resident list. Spinner positions are offset by one because index 0
 * of each adapter is a hint entry, and the unit spinner and search controls stay disabled until
 * the earlier choices are made.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistrationFragment extends Fragment {

	/**
	 * Last raw response map from WebServiceClient.send, written on a background thread by
	 * whichever task ran most recently.
	 */
	HashMap<String, Object> responseData;
	JSONArray dataArray;
	SessionManager sessionManager;

	private LinearLayout rootLayout;
	private TextView tv_hostName;
	private TextView tv_blockStreetDesc;
	private ImageButton img_navigate_back;
	private ImageButton img_search;
	private EditText inputSearch;
	private SearchableSpinner spin_blockStreet;
	private SearchableSpinner spin_unitNo;
	private ListView lv_preregistration;
	private AlertDialog alertDialog;
	/**
	 * Result flag of the latest request, set in doInBackground and read in onPostExecute; as a
	 * Boolean object it is null until a task has run.
	 */
	Boolean success;

	SimpleAdapter residentAdapter;
	private String action1 = "getNeighbourhoodUnits";
	private String action2 = "searchUnitResidents";
	/**
	 * One params instance is shared by both tasks: each doInBackground puts its own keys into it
	 * just before sending.
	 */
	MultipartParams params2 = new MultipartParams();

	/**
	 * One map per block street with keys blockStreetId, blockStreetType, blockStreetName and
	 * blockStreetUnit; the last holds the JSON text of that street's unit array, and spinner
	 * position p maps to index p - 1.
	 */
	ArrayList<HashMap<String, String>> getBlockStreetList = new ArrayList<>();
	/**
	 * Rows for the resident ListView, each with residentId and residentName; searchResidents
	 * clears it before a new search.
	 */
	ArrayList<HashMap<String, String>> getResidentList = new ArrayList<>();

	private String companyId = "";
	private String propertyType = "";
	/**
	 * Passed through unchanged to PreRegistrationFragment3, and stays empty when the SELECTED_DATE
	 * argument is absent.
	 */
	private String selectedDate = "";
	private String selected_block_street_id = "";
	/**
	 * Set from the chosen unit's propertyid and sent as iPropertyId in the resident search.
	 */
	private String selected_property_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// session manager
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		// User details are read only when a session exists; the values are local and are not kept
		// past this block.
		if(sessionManager.isLoggedIn()) {
			sessionManager.checkLogin();
			HashMap<String, String> usersession = sessionManager.getUserDetails();
			String token = usersession.get("token");
			String userid = usersession.get("userid");
			String companyid = usersession.get("companyid");
			String usertype = usersession.get("usertype");
		}

		// get companyId & propertyType from bundle
		Bundle bundle = getArguments();
		// Without arguments, companyId and propertyType stay empty strings; if a key is missing,
		// getString returns null instead.
		if (bundle != null) {
			companyId = bundle.getString("companyId");
			propertyType = bundle.getString("propertyType");

			bundle.getString("fragment_before");
			bundle.getString("FRAGMENT_FROM");

			if (bundle.containsKey("SELECTED_DATE")) {
				selectedDate = bundle.getString("SELECTED_DATE");
			}

			Log.d("PreRegistration1FragmentNew", "bundle: " + bundle);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are bound before the listeners are set up, because setupListeners uses the fields
		// that bindViews fills. The block street fetch then runs on every view creation and
		// appends to getBlockStreetList.
		final View rootView = inflater.inflate(R.layout.fragment_pre_registration1_new, container, false);

		// bind the views
		bindViews(rootView);

		// setup listener
		setupListeners();

		// fetch block street data
		fetchBlockStreets(companyId);

		return rootView;

	}

	// bind the views
	public void bindViews(View rootView) {

		tv_hostName = (TextView) rootView.findViewById(R.id.tv_host_name);
		img_navigate_back = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_pre_registration);
		tv_blockStreetDesc = (TextView) rootView.findViewById(R.id.txt_block_street);
		spin_blockStreet = (SearchableSpinner) rootView.findViewById(R.id.spin_block_street);
		spin_unitNo = (SearchableSpinner) rootView.findViewById(R.id.spin_unit_no);
		final TextInputLayout input_layout_resident_name = (TextInputLayout) rootView.findViewById(R.id.input_layout_resident_name);
		inputSearch = (EditText) rootView.findViewById(R.id.edt_resident_name);
		img_search = (ImageButton) rootView.findViewById(R.id.img_search);
		lv_preregistration = (ListView) rootView.findViewById(R.id.lv_pre_registration);

		tv_hostName.setText(this.getResources().getString(R.string.txt_pre_registration));

		// set block street desc. based on property type
		if (propertyType != null && !propertyType.equalsIgnoreCase("")) {
			// LANDED shows the txt_block label and HIGHRISE shows txt_street; any other non-empty
			// type keeps the layout's label, while a null or empty type falls back to
			// txt_block_street.
			if (propertyType.equalsIgnoreCase("LANDED")) {
				tv_blockStreetDesc.setText(this.getResources().getString(R.string.txt_block));
			} else if (propertyType.equalsIgnoreCase("HIGHRISE")) {
				tv_blockStreetDesc.setText(this.getResources().getString(R.string.txt_street));
			}
		} else {
			tv_blockStreetDesc.setText(this.getResources().getString(R.string.txt_block_street));
		}

		// Unit choice and search stay off until a block street, then a unit, is picked; the
		// spinner listeners turn them back on.
		spin_unitNo.setEnabled(false);
		img_search.setEnabled(false);

	}

	public void setupListeners() {
		// tap anywhere to hide keypad Listener
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning false below lets the touch continue to normal handling, so hiding the
				// keypad never swallows taps.
				if (view.hasFocus()) {
					hideKeyboard(view);
				}
				return false;
			}
		});
		// Losing focus on the search field also hides the keypad, covering focus changes that are
		// not taps on the root layout.
		inputSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		// ImageButton navigate_back Listener
		img_navigate_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Pops the top entry of the activity's back stack.
				FragmentManager manager = getActivity().getSupportFragmentManager();
				manager.popBackStack();

			}
		});

		// ImageButton search Listener
		img_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboard(v);

                // reset errors
                inputSearch.setError(null);

				// read the search keyword
                String inputsearch = inputSearch.getText().toString();

				Log.d("PreRegistration1FragmentNew", "inputsearch: " + inputsearch);

				boolean cancel = false;
				View focusView = null;

				// An empty keyword stops the search: the field shows the required error and takes
				// focus, and no request is sent.
				if(TextUtils.isEmpty(inputsearch)) {
					inputSearch.setError(getString(R.string.error_field_required));
					focusView = inputSearch;
					cancel = true;
				}

				if (cancel) {
					// There was an error; don't search and focus the
					// form field with an error
					focusView.requestFocus();
				} else {
					// Uses the property id set by the unit spinner; for example, a unit at spinner
					// position 2 supplies the propertyid of unit array index 1.
					searchResidents(companyId, selected_property_id, inputsearch);
				}
			}
		});

		// spin_blockStreet ItemSelected Listener
		spin_blockStreet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the hint entry, so a real choice at position p reads
				// getBlockStreetList index p - 1; position 3, for example, reads index 2.
				if (position > 0) {
					selected_block_street_id = getBlockStreetList.get(position - 1).get("blockStreetId");

					Log.d("PreRegistration1FragmentNew", "selected_block_street_id: " + selected_block_street_id);

					// Clearing the adapter drops the units of a previously chosen street before
					// the new list is built.
					spin_unitNo.setAdapter(null);
					spin_unitNo.setEnabled(true);

					populateUnitSpinner(selected_block_street_id);

				} else {

					// Picking the hint again clears the id and disables the unit spinner, but
					// leaves its adapter and selected_property_id as they were.
					selected_block_street_id = "";
					spin_unitNo.setEnabled(false);

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// spin_unitNo ItemSelected Listener
		spin_unitNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position > 0) {
					// Both indexes remove the hint offset. Units are looked up in the same JSON
					// array that populateUnitSpinner listed, so unit spinner position 2 reads
					// array element 1.
					int select_unit_no_id = position - 1;
					int select_block_street_id = spin_blockStreet.getSelectedItemPosition() - 1;

					String getJsonModuleRole = getBlockStreetList.get(select_block_street_id).get("blockStreetUnit");
					try {

						JSONArray jaunit = new JSONArray(getJsonModuleRole);

						Log.d("PreRegistration1FragmentNew", "jaunit: " + jaunit);

						// A parse error is only logged, so selected_property_id keeps its previous
						// value and search is still enabled below.
						JSONObject jo = jaunit.getJSONObject(select_unit_no_id);

						selected_property_id = jo.getString("propertyid");

					} catch (JSONException e) {

						Log.d("PreRegistration1FragmentNew", "json error: " + e.getMessage());

					}

					Log.d("PreRegistration1FragmentNew", "selected_property_id: " + selected_property_id);

					img_search.setEnabled(true);
					inputSearch.setEnabled(true);

				} else {

					// Picking the unit hint clears the property id, disables the search controls
					// and removes any error shown on the field.
					selected_property_id = "";
					img_search.setEnabled(false);
					inputSearch.setEnabled(false);
					inputSearch.setError(null);

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	public void populateBlockStreetSpinner() {

		// populate blockStreetSpinner
		List<String> blockStreetArray = new ArrayList<>();
		// The hint goes in as entry 0, ahead of the names in list order, which is what makes the
		// position - 1 lookups in the listeners line up.
		blockStreetArray.add(getResources().getString(R.string.txt_block_street));
		int len = getBlockStreetList.size();
		for (int i = 0; i < len; i++) {
			String blockStreetName = getBlockStreetList.get(i).get("blockStreetName");
			blockStreetArray.add(blockStreetName);
		}

		ArrayAdapter<String> blockStreetArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blockStreetArray) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView;
				// Entry 0 is drawn as a zero-height, hidden TextView, so the hint still shows in
				// the closed spinner but cannot be picked from the drop-down.
				if (position == 0) {
					// hide the hint item in the drop down
					TextView tv = new TextView(getContext());
					mView = tv;
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
				} else {

					// Passing null instead of convertView stops a recycled hidden hint view from
					// being reused for a real row.
					mView = super.getDropDownView(position, null, parent);

				}
				// prevent vertical scroll bar from showing
				parent.setVerticalScrollBarEnabled(false);
				return mView;
			}
		};

		Log.d("PreRegistration1FragmentNew", "getBlockStreetList: " + blockStreetArray);

		blockStreetArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_blockStreet.setAdapter(blockStreetArrayAdapter);
		spin_blockStreet.setTitle(getResources().getString(R.string.txt_block_street));

	}

	public void populateUnitSpinner(String blockStreetId) {

		// populate spin_unitNo
		List<String> getUnitArray = new ArrayList<>();
		getUnitArray.add(getResources().getString(R.string.txt_unit_no));

		// Every entry whose id matches, compared ignoring case, adds its units; with two matches,
		// both unit lists are appended one after the other.
		for (int i = 0; i < getBlockStreetList.size(); i++) {

			if (getBlockStreetList.get(i).get("blockStreetId").equalsIgnoreCase(blockStreetId)) {
				String getJsonModuleRole =  getBlockStreetList.get(i).get("blockStreetUnit");

				try {

					JSONArray jaunit = new JSONArray(getJsonModuleRole);

					for (int j = 0; j < jaunit.length(); j++){
						JSONObject jo = jaunit.getJSONObject(j);

						String unit = jo.getString("unit");
						getUnitArray.add(unit);
					}

				} catch (JSONException e) {
					// If the unit JSON is bad, the units parsed before the error are kept, and the
					// spinner shows only those after the hint.
					e.printStackTrace();
				}
			}
		}

		// Uses the same hidden-hint drop-down behaviour as the block street adapter.
		ArrayAdapter<String> unitArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, getUnitArray) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView;
				if (position == 0) {
					// hide the hint item in the drop down
					TextView tv = new TextView(getContext());
					mView = tv;
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
				} else {

					mView = super.getDropDownView(position, null, parent);

				}
				// prevent vertical scroll bar from showing
				parent.setVerticalScrollBarEnabled(false);
				return mView;
			}
		};

		Log.d("PreRegistration1FragmentNew", "getUnitList: " + getUnitArray);

		unitArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_unitNo.setAdapter(unitArrayAdapter);
		spin_unitNo.setTitle(getResources().getString(R.string.txt_unit_no));

	}

	// no result found
	private void showNoResultDialog() {
		// custom dialog
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

		// build the alert dialog
		final AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(layout);
		alertDialogBuilder.setCancelable(true);

		LinearLayout ll_root = (LinearLayout) layout.findViewById(R.id.layout_root);
		ImageView img_icon = (ImageView) layout.findViewById(R.id.img_icon);
		Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
		TextView tv_msg = (TextView) layout.findViewById(R.id.tv_msg);

		try {
			img_icon.setImageResource(R.drawable.icon_alert);
			tv_msg.setText(getResources().getString(R.string.txt_no_result_found));
		} catch (Exception e) {
			Log.e("PreRegistration1FragmentNew", "" + e.getMessage());
		}

		// create the alert dialog
		alertDialog = alertDialogBuilder.create();
		// A transparent window background means only the inflated dialog_common layout is drawn.
		// The dialog is cancelable, so back or an outside tap closes it as well as OK.
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Loads the company's block streets: doInBackground sends sAction and iCompanyId and parses
	 * data into getBlockStreetList, then onPostExecute fills the spinner when the call succeeded.
	 */
	private class BlockStreetTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String companyId;

		BlockStreetTask(String action, String companyId) {
			this.action = action;
			this.companyId = companyId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			params2.putString("sAction", action);
			params2.putString("iCompanyId", companyId);
			responseData = apiClient.send(params2);

			// parseBoolean yields true only for the text true in any letter case; any other value
			// counts as failure and skips parsing.
			success = Boolean.parseBoolean(responseData.get("success").toString());
			Log.d("RESPONSE", String.valueOf(responseData));
			if(success) {
				try {
					// Each data element needs blockStreetId, type, name and Unit; a missing key
					// throws and ends the loop, keeping the streets already added. Unit is read
					// with getString, so the unit array is stored as JSON text and parsed again
					// when needed.
					dataArray = new JSONArray(responseData.get("data").toString());
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jo = dataArray.getJSONObject(i);
						// inserting the result in HashMap
						String getBlockStreetId = jo.getString("blockStreetId");
						String getBlockStreetType = jo.getString("type");
						String getBlockStreetName =  jo.getString("name");
						String getBlockStreetUnit = jo.getString("Unit");
						HashMap<String, String> getData = new HashMap<String, String>();
						getData.put("blockStreetId", getBlockStreetId);
						getData.put("blockStreetType", getBlockStreetType);
						getData.put("blockStreetName", getBlockStreetName);
						getData.put("blockStreetUnit", getBlockStreetUnit);
						getBlockStreetList.add(getData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("PreRegistration1FragmentNew", "Fail to catch json data. ");
				}
			} else {
				Log.e("PreRegistration1FragmentNew", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown on the main thread before the request, and
			// onPostExecute dismisses it whatever the result.
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			CommonUtilities.dismissProgressDialog();
			// isAdded stops the views being filled after the fragment was detached while the
			// request ran; on failure nothing is shown beyond the log.
			if (isAdded()) {
				if (success) {
					populateBlockStreetSpinner();
				}
			}
		}
	}

	// fetch blockstreet data from the api
	public void fetchBlockStreets(String companyId){
		// The request runs only when the network is available and the device check passes;
		// otherwise any progress dialog is dismissed and a message dialog is shown instead.
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				// execute AsyncTask
				new BlockStreetTask(action1, companyId).execute();
				// The flag is reset right after the task starts, before its result arrives.
				CommonUtilities.isLoggedInFlag= false;
			}
			else {
				CommonUtilities.dismissProgressDialog();
				String sMsg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), sMsg, false);
			}
		}
		else{
			// dismiss progress dialog
			CommonUtilities.dismissProgressDialog();
			// inform device not online
			String sMsg = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), sMsg, false);

		}
	}

	/**
	 * Searches one property's residents by keyword. It follows the same flow as BlockStreetTask,
	 * but its rows go to getResidentList, and onPostExecute builds the list adapter or shows the
	 * no-result dialog.
	 */
	private class SearchResidentsTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String companyId;
		private final String propertyId;
		private final String keyword;

		SearchResidentsTask(String action, String companyId, String propertyId, String keyword) {
			this.action = action;
			this.companyId = companyId;
			this.propertyId = propertyId;
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... params) {
			params2.putString("sAction", action);
			params2.putString("iCompanyId", companyId);
			params2.putString("iPropertyId", propertyId);
			params2.putString("sKeyword", keyword);
			responseData = apiClient.send(params2);

			// Same rule as the block street task: only the text true, in any case, counts as
			// success.
			success = Boolean.parseBoolean(responseData.get("success").toString());
			Log.d("RESPONSE", String.valueOf(responseData));
			if(success) {
				try {
					dataArray = new JSONArray(responseData.get("data").toString());
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jo = dataArray.getJSONObject(i);
						// inserting the result in HashMap
						String getResidentId = jo.getString("residentId");
						String getResidentName = jo.getString("residentName");
						HashMap<String, String> getData = new HashMap<String, String>();
						getData.put("residentId", getResidentId);
						getData.put("residentName", getResidentName);
						getResidentList.add(getData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("PreRegistration1FragmentNew", "Fail to catch json data. ");
				}
			} else {
				Log.e("PreRegistration1FragmentNew", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			CommonUtilities.dismissProgressDialog();
			if (isAdded()) {
				// A failed search shows the no-result dialog, while a successful search with zero
				// rows shows an empty list.
				if (success) {

					residentAdapter = new SimpleAdapter(getActivity(), getResidentList,
							R.layout.common_list_item,
							new String[] {"residentName"},
							new int[] {R.id.name}){

						@Override
						public View getView(int position, View convertView,
						                    ViewGroup parent) {
							View view = super.getView(position, convertView, parent);

							// Rows alternate colours by position: even positions, such as the
							// first row at 0, get the lighter colour and odd ones the darker.
							if (position %2 == 0) {
								view.setBackgroundColor(Color.parseColor("#F3F3F5"));
							} else {
								view.setBackgroundColor(Color.parseColor("#D1D2D4"));
							}

							return view;
						}
					};

					residentAdapter.notifyDataSetChanged();
					lv_preregistration.setAdapter(residentAdapter);

					// enable text filtering on the list
					lv_preregistration.setTextFilterEnabled(true);
					// to dismiss keypad on scroll list view
					lv_preregistration.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// Any change of scroll state hides the keypad, using the list's window
							// token.
							hideKeyboard(view);
						}
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

						}
					});
					lv_preregistration.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// The row map comes from the adapter by position, which is the same
							// index as in getResidentList.
							String residentId = (String) ((HashMap) residentAdapter.getItem(position)).get("residentId");

							PreRegistrationFragment3 fragment3 = new PreRegistrationFragment3();
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

							Bundle bundle = new Bundle();
							bundle.putString("companyId", PreRegistrationFragment.this.companyId);
							bundle.putString("propertyId", selected_property_id);
							bundle.putString("residentId", residentId);
							bundle.putString("SELECTED_DATE", selectedDate);

							fragment3.setArguments(bundle);

							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							// Adding fragment3 and hiding this one, instead of replacing it, keeps
							// this fragment's spinner choices and results. The back stack entry
							// makes back undo both steps.
							fragmentTransaction.add(R.id.frame_container, fragment3);
							fragmentTransaction.hide(PreRegistrationFragment.this);
							fragmentTransaction.addToBackStack("PreRegistration1FragmentNew");
							fragmentTransaction.commit();

						}
					});

				} else {
					// no result found dialog
					showNoResultDialog();
				}
			}
		}
	}

	// fetch search resident data from the api
	public void searchResidents(String companyId, String propertyId, String keyword){
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				// clean old items from list
				if(getResidentList.size() > 0) {
					getResidentList.clear();
					residentAdapter.notifyDataSetChanged();
				}
				// execute AsyncTask
				new SearchResidentsTask(action2, companyId, propertyId, keyword).execute();
				CommonUtilities.isLoggedInFlag= false;
			}
			else {
				CommonUtilities.dismissProgressDialog();
				String sMsg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), sMsg, false);
			}
		}
		else{
			// dismiss progress dialog
			CommonUtilities.dismissProgressDialog();
			// inform device not online
			String sMsg = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), sMsg, false);

		}
	}

	// hide keyboard
	public void hideKeyboard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keypad for the window the given view belongs to; the view does not have
		// to be the focused one.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


}
