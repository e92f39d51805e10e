/*
 * Shows a paged list of past visitors for the logged-in user and lets them narrow it by status,
 * name keyword and date range. Every load goes through loadVisitors or loadVisitorsByStatus, which
 * check network and device state and then start a VisitorFetchTask. The task posts the token,
 * action, statuses, keyword, dates, limit and offset, appends each returned record as a map to
 * allItems, and on the UI thread either rebuilds the adapter (offset 0) or notifies it. Listeners
 * and the task share offset, loadedCount, loadingMore, firstLoad and searchMode, so a new query
 * resets offset, allItems and loadedCount before loading. Tapping a row opens
 * VisitorProfileFragment over the parent fragment on the back stack.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.adapter.MapListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorHistoryFragment extends Fragment {
	private SessionManager session;
	/**
	 * Read from the session in onCreate and sent as sToken with every request.
	 */
	private String token = "";
	private String userType = "";

	/**
	 * Holds the no-internet message last shown by a load attempt.
	 */
	String errorMessage;

	/**
	 * Map returned by the last WebServiceClient.send. doInBackground writes it and onPostExecute
	 * reads its "success" and "error" entries, so it is shared across threads rather than passed
	 * as the task result.
	 */
	HashMap<String, Object> response;
	boolean success;
	JSONArray dataArray;

	/**
	 * Running total of records received since the last reset. doInBackground adds each page's
	 * length, and a new query sets it to 0. The scroll listener and both empty-state checks
	 * compare against it.
	 */
	int loadedCount;
	
	private LinearLayout searchLayout, arrowDownLayout, messageLayout;
	private Button searchButton, preRegisterButton;
	private View overlayView;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView arrowDownButton, arrowUpButton;
	private TextView messageText;

	private String searchKeyword = "";
	private String searchFromDate = "";
	private String searchToDate = "";
	/**
	 * Default comma-separated status list sent as sType by loadVisitors. The filter dialog instead
	 * sends one status through loadVisitorsByStatus.
	 */
	private String statusTypes = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";

	private EditText filterInput, searchInput, firstDateInput, lastDateInput;
	/**
	 * Acts only when loadedCount is 0. It hides every child of contactParent except messageLayout
	 * and picks the message from searchMode; in search mode the pre-register button is hidden too.
	 * The filter buttons reset loadedCount to 0 just before calling this, so the empty message
	 * shows until the fetch task's onPostExecute switches to contentLayout.
	 */
	public void updateEmptyState() {
		// Show the empty message when nothing has been loaded
		if (loadedCount == 0) {

			showOnlyChild(messageLayout);
			swipeRefresh.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			messageLayout.setVisibility(View.VISIBLE);
			if(searchMode){
				messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
				preRegisterButton.setVisibility(View.GONE);
			}
			else{
				messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
			}
		}
	}
	private AlertDialog filterDialog;

	/**
	 * Each of the four buttons starts a fresh first-page load for one status, reusing the stored
	 * keyword and dates. searchMode becomes true as soon as the dialog is shown, even if it is
	 * then dismissed without a choice.
	 */
	public void showFilterDialog() {

		LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_filter_status, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
       
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogButtonLinear = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonCheckAll = (Button) dialogView.findViewById(R.id.btn_chk_all);
        Button buttonCheckApprove = (Button) dialogView.findViewById(R.id.btn_chk_approve);
        Button buttonCheckPending = (Button) dialogView.findViewById(R.id.btn_chk_pending);
        Button buttonCheckRejected = (Button) dialogView.findViewById(R.id.btn_chk_rejected);

        // A failure while relabelling is only logged, and the buttons keep their layout labels.
        try {
			buttonCheckAll.setText(getResources().getString(R.string.txt_checked_out));
			buttonCheckApprove.setText(getResources().getString(R.string.txt_expired));
			buttonCheckPending.setText(getResources().getString(R.string.txt_rejected));
			buttonCheckRejected.setText(getResources().getString(R.string.txt_cancelled));
		} catch (Exception e) {
			Log.e("VisitorHistory", "" + e.getMessage());
		}
        
        filterDialog = dialogBuilder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // drawn.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        filterDialog.show();
        searchMode= true;

        // Checked out filter
        buttonCheckAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Offset 0 makes onPostExecute see lastId 0 and build a new adapter. Clearing
				// allItems drops rows from the earlier query, and zeroing loadedCount restarts the
				// count.
				offset = 0;
				allItems.clear();
				filterInput.setText(getResources().getString(R.string.txt_checked_out));
				
				loadedCount = 0;
				// Page size 20 matches the modulo-20 test in the scroll listener that decides
				// whether another page may exist.
				loadVisitorsByStatus(offset, 20, searchKeyword, searchFromDate, searchToDate, "CHECKED_OUT");
				filterDialog.dismiss();
				
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);

				updateEmptyState();
				
				hideKeyboard(v);
			}
		});
        
        // Expired filter
        buttonCheckApprove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same reset and reload as the checked-out button, but the request's sType is
				// EXPIRED.
				offset = 0;
				allItems.clear();
				filterInput.setText(getResources().getString(R.string.txt_expired));
				
				loadedCount = 0;
				loadVisitorsByStatus(offset, 20, searchKeyword, searchFromDate, searchToDate, "EXPIRED");
				filterDialog.dismiss();
				
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);

				updateEmptyState();
				
				hideKeyboard(v);
			}
		});
        
        // Rejected filter
        buttonCheckPending.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same reset and reload, with sType HISTORY_REJECTED.
				offset = 0;
				allItems.clear();
				filterInput.setText(getResources().getString(R.string.txt_rejected));
				
				loadedCount = 0;
				loadVisitorsByStatus(offset, 20, searchKeyword, searchFromDate, searchToDate, "HISTORY_REJECTED");
				filterDialog.dismiss();
				
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);

				updateEmptyState();
				
				hideKeyboard(v);
			}
		});
        
        // Cancelled filter
        buttonCheckRejected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same reset and reload, with sType HISTORY_CANCELLED.
				offset = 0;
				allItems.clear();
				filterInput.setText(getResources().getString(R.string.txt_cancelled));
				
				loadedCount = 0;
				loadVisitorsByStatus(offset, 20, searchKeyword, searchFromDate, searchToDate, "HISTORY_CANCELLED");
				filterDialog.dismiss();
				
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);

				updateEmptyState();
				
				hideKeyboard(v);
			}
		});
        
        // On Android, setCanceledOnTouchOutside(true) also marks the dialog cancelable again, so
        // this overrides the builder's setCancelable(false) for outside taps and the back key.
        filterDialog.setCanceledOnTouchOutside(true);
	}
	
	// Request parameters for the visitor list call
	MultipartParams requestParams = new MultipartParams();
	
	{
		// Shared library instance; the result is not kept
		com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}
	/**
	 * Stays true until the first fetch task finishes. onPreExecute uses it to choose between the
	 * inline loading layout and the modal progress dialog.
	 */
	boolean firstLoad = true;
	
	private RelativeLayout loadingLayout;
	private LinearLayout contactParent, contentLayout;
	private ListView listView;
	ProgressDialog progressDialog;
	MapListAdapter listAdapter;
	
	// Loaded visitors and the status-filtered subset
	ArrayList<HashMap<String, Object>> allItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rebuilt from allItems by status only in the refresh and scroll paths, and only when
	 * selectedStatuses is non-empty.
	 */
	ArrayList<HashMap<String, Object>> filteredItems = new ArrayList<HashMap<String, Object>>();

	// Used for load more
	int offset = 0;
	/**
	 * Set by onScroll before requesting a page and cleared only in the success branch of
	 * onPostExecute. After a failed page it stays true and onScroll starts no further pages.
	 */
	Boolean loadingMore = false;
	/**
	 * Set true by a search or by opening the filter dialog and never set back to false here. It
	 * only selects which empty-state text is shown.
	 */
	private boolean searchMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once and reused by every non-first fetch task for its modal loading indicator.
		progressDialog = new ProgressDialog(getActivity());

		session = new SessionManager(getActivity().getApplicationContext());
		// The login check runs before the stored user details are read below.
		session.checkLogin();
		// Get user's details
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		String id = user.get("userid");
		String company = user.get("companyid");
		userType = user.get("usertype");

		// Arguments are optional. Without them fragmentFromRoot keeps its "" default, which is
		// passed on to the profile screen.
		Bundle bundle = getArguments();
		if (bundle != null) {
			fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
		}

		Log.d("VisitorHistory", "fragment from root: " + fragmentFromRoot);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);

		messageLayout = (LinearLayout) v.findViewById(R.id.linear_msg);
		messageText = (TextView) v.findViewById(R.id.tv_msg);
		
		listView = (ListView) v.findViewById(R.id.listView);
		
		arrowDownLayout = (LinearLayout) v.findViewById(R.id.vh_ll_arrow_down);
		searchLayout = (LinearLayout) v.findViewById(R.id.vh_ll_search);
		LinearLayout searchListingLayout = (LinearLayout) v.findViewById(R.id.vh_ll_event_listing);
		searchInput = (EditText) v.findViewById(R.id.vh_edt_input_search);
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
		
		contactParent = (LinearLayout) v.findViewById(R.id.ll_contact_parent);
		contentLayout = (LinearLayout) v.findViewById(R.id.linear_show);
		overlayView = (View) v.findViewById(R.id.vw_black);
		
		filterInput = (EditText) v.findViewById(R.id.img_filter);
		// The filter field opens the status dialog when tapped rather than taking typed text.
		filterInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		searchInput.setHint(getResources().getString(R.string.txt_search_name));
		
		/**
		 * Date pickers for the search filter
		 */
		firstDateInput = (EditText) v.findViewById(R.id.vh_edt_first_date);
		firstDateInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 selects the from-date picker. createDatePickerDialog returns null for values
				// other than 1 or 2.
				createDatePickerDialog(1).show();
			}
		});
		
		lastDateInput = (EditText) v.findViewById(R.id.vh_edt_last_date);
		lastDateInput.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				createDatePickerDialog(2).show();
			}
		});
		
		arrowDownButton = (ImageView) v.findViewById(R.id.vh_in_arrow_down);
		// Shows the search panel and the dark overlay behind it. The up arrow below reverses both.
		arrowDownButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				searchLayout.setVisibility(View.VISIBLE);
				arrowDownLayout.setVisibility(View.GONE);
				overlayView.setVisibility(View.VISIBLE);
			}
		});
		
		arrowUpButton = (ImageView) v.findViewById(R.id.vh_iv_arrow_up);
		arrowUpButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);
			}
		});
		
		searchButton = (Button) v.findViewById(R.id.vh_btn_search);
		// performSearch validates the input and starts the query before the keyboard is hidden.
		// Any exception from either becomes a short toast plus a log entry.
		searchButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				try 
				{
					performSearch("Search", v);
					hideKeyboard(v);
				} 
				catch (Exception e) 
				{
					Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
					Log.e("VisitorHistory", "Error :" +e);
				}
			}
		});
		
		preRegisterButton = (Button) v.findViewById(R.id.btn_pre_register);
		// The display broadcast carries userType. The calendar fragment is added into
		// frame_container while the parent fragment is hidden, and the back-stack entry lets back
		// return here.
		preRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);

				Fragment fragment = new InvitationCalendarFragment();
				 Bundle bundle = new Bundle();
				 bundle.putString("FRAGMENT_FROM","VisitorHistory");
				 fragment.setArguments(bundle);
				androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.frame_container, fragment);
				fragmentTransaction.hide(getParentFragment());
				fragmentTransaction.addToBackStack("VisitorHistory");
				fragmentTransaction.commit();
			}
		});
		
		loadingLayout = (RelativeLayout) v.findViewById(R.id.rl_contact_loading);

		/**
		 * Pull to refresh
		 */

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
		// Network is checked first, then device state. On either failure the shared progress
		// dialog is dismissed, a message dialog is shown and the spinner is stopped.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (CommonUtilities.isNetworkAvailable(getActivity())) {
					if (CommonUtilities.isDeviceCheckPassed()) {
						
						swipeRefresh.setRefreshing(true);
						
						// The filtered list is rebuilt from scratch and paging restarts at offset
						// 0.
						filteredItems.clear();
						offset = 0;
						
						// If statuses are selected, show only matching items; otherwise reload all data
						if(!selectedStatuses.equals("")){
							String[] keyword = selectedStatuses.split(",");

							for(int j=0;j< keyword.length;j++) {
								String item =keyword[j];
								for (int u=0; u < allItems.size(); u++){
									if(allItems.get(u).get("status").equals(item)){
										filteredItems.add(allItems.get(u));
									}
								}
							}
							
							
							try 
							{
								// A new adapter over filteredItems replaces the current one, so
								// the list shows only the matching rows without a network call.
								listAdapter = new MapListAdapter(getActivity(), filteredItems, R.layout.list_single_resident_visitor_item_history,
									new String[] { }, new int[] { });

								listView.setAdapter(listAdapter);
								listView.setTextFilterEnabled(true);

								listAdapter.notifyDataSetChanged();

								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> list, View view, int position, long id) {
										// The flag works as a one-shot gate. It is cleared before
										// navigating, so later taps are ignored until it is set
										// true again elsewhere.
										if(CommonUtilities.isAdvertisementReady){
											CommonUtilities.isAdvertisementReady = false;
			
											// getting values from selected ListItem
											HashMap<String, Object> map = (HashMap<String, Object>) listAdapter.getItem(position);
											String visitorId = (String) map.get("visitorId");
											String visitorType = (String) map.get("visitorType");
											String regFormType = (String) map.get("regFormType");
			
											// create visitor profile fragment
				                			Fragment fragment = new VisitorProfileFragment();
				                             
				                             androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				                             
				                             // add visitorID into visitor profile fragment
				                             Bundle bundle = new Bundle();
				                             bundle.putString("ID", visitorId);
				                             bundle.putString("caller", "VisitorUpcoming");
											bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
				                             fragment.setArguments(bundle);
			
				                             // initialize fragment transaction
				                             androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				                             
				     						 // The parent fragment is hidden and the profile is
				     						 // added on top, so back returns to the hidden list
				     						 // instead of recreating it.
				     						 fragmentTransaction.hide(getParentFragment());
				     						
				                             fragmentTransaction.add(R.id.frame_container, fragment);
				                             fragmentTransaction.addToBackStack("VisitorProfileFragment");
				                             // save the changes
				                             fragmentTransaction.commit();
				                             
										}else{
											Log.d("VisitorHistory", "flag disable");
										}
									}
								});
							} catch (Exception e) 
							{
								Log.e("VisitorHistory", "ERROR :" + e.getMessage());
							}
						}
						else{
							// With no status selection, loaded rows and the filter text are
							// cleared and page 0 is reloaded with the default statusTypes and an
							// empty keyword and dates. The stored search fields are left as they
							// were.
							allItems.clear();
							filterInput.getText().clear();
							loadVisitors(offset, 20, "", "", "");	
						}
						
						CommonUtilities.isLoggedInFlag = false;
						// The spinner is stopped right away; the fetch task started above shows
						// its own loading indicator while it runs.
						swipeRefresh.setRefreshing(false);
					} else {
						CommonUtilities.dismissProgressDialog();
						String message = getResources().getString(R.string.lost_connection_to_host);
						CommonUtilities.showCommonDialog(getActivity(), message, false);
						swipeRefresh.setRefreshing(false);
					}
				} else {
					CommonUtilities.dismissProgressDialog();
					String message = getResources().getString(R.string.no_internet_connection);
					CommonUtilities.showCommonDialog(getActivity(), message, false);
					swipeRefresh.setRefreshing(false);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing;
            }
			
			@Override
			public void onScroll(AbsListView hostListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// loadedCount at or above totalItemCount means every shown row came from loaded
				// data. totalItemCount above visibleItemCount means the list is longer than the
				// screen, so a short first page never triggers paging.
				if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount)
				{
					// True only when the last row is on screen, meaning the user has scrolled to
					// the end.
					if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
					{
						// Only full pages suggest more data. With 40 rows the next page is
						// requested; with 37 the last page was short and nothing more is fetched.
						if (totalItemCount % 20 == 0)
						{
							if (!loadingMore)
							{
								loadingMore = true;
								// The offset advances by one page size and is sent as iLastId. The
								// third page therefore asks for records from position 40.
								offset+=20;
								// If statuses are selected, show only matching items; otherwise load the next page
								if(!selectedStatuses.equals("")){
									String[] keyword = selectedStatuses.split(",");

									for(int j=0;j< keyword.length;j++) {
										
										String item =keyword[j];
										for (int u=0; u < allItems.size(); u++){
											if(allItems.get(u).get("Status").equals(item)){
												filteredItems.add(allItems.get(u));
											}
										}
									}
									
									
									try 
									{
										listAdapter = new MapListAdapter(getActivity(), filteredItems, R.layout.list_single_resident_visitor_item_history,
											new String[] { }, new int[] { });

										listView.setAdapter(listAdapter);
										listView.setTextFilterEnabled(true);

										listAdapter.notifyDataSetChanged();
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> list, View view, int position, long id) {
												if(CommonUtilities.isAdvertisementReady){
													CommonUtilities.isAdvertisementReady = false;
					
													// getting values from selected ListItem
													HashMap<String, Object> map = (HashMap<String, Object>) listAdapter.getItem(position);
													String visitorId = (String) map.get("visitorId");
													String visitorType = (String) map.get("visitorType");
													String regFormType = (String) map.get("regFormType");
					
													// create visitor profile fragment
						                			Fragment fragment = new VisitorProfileFragment();
						                             
						                             androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						                             
						                             // add visitorID into visitor profile fragment
						                             Bundle bundle = new Bundle();
						                             bundle.putString("ID", visitorId);
						                             bundle.putString("caller", "VisitorUpcoming");
													bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
						                             fragment.setArguments(bundle);
					
						                             // initialize fragment transaction
						                             androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						                             
						     						 fragmentTransaction.hide(getParentFragment());
						     						
						                             fragmentTransaction.add(R.id.frame_container, fragment);
						                             fragmentTransaction.addToBackStack("VisitorProfileFragment");
						                             // save the changes
						                             fragmentTransaction.commit();
						                             
												}else{
													Log.d("VisitorHistory", "flag disable");
												}
											}
										});
									} catch (Exception e) 
									{
										Log.e("VisitorHistory", "ERROR :" + e.getMessage());
									}
								}
								else{
									// The next page reuses the stored keyword and dates, so paging
									// stays within the current search.
									loadVisitors(offset, 20, searchKeyword, searchFromDate, searchToDate);	
								}
								
								
							}
						}
					}
				}
			}
		});
		
		// Every time the view is created, page 0 is requested with the current stored search
		// fields.
		loadVisitors(offset, 20, searchKeyword, searchFromDate, searchToDate);
		
		return v;
	}
	
	/**
	 * v: clicked view after a keyboard action
	 */
	public void hideKeyboard(View v) {
		// Any view attached to the window supplies a usable window token for hiding the soft
		// keyboard.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Every direct child of contactParent is hidden, then the given view is made visible. Passing
	 * one of those children leaves exactly one visible.
	 */
	private void showOnlyChild(View childToShow) {
		int count = contactParent.getChildCount();
		for (int i = 0; i < count; i++)
			contactParent.getChildAt(i).setVisibility(View.GONE);
		childToShow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Parses the picker's "dd MMM yyyy" text with English month names and returns it as
	 * yyyy-MM-dd. The trailing space the pickers append is ignored because parse(String) need not
	 * consume the whole input. An unparsable value returns null.
	 */
	public static String toIsoDate(String enDate) {
		SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy",  Locale.ENGLISH);
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String isoDate = null;
		try
		{
			isoDate = outFormat.format(inFormat.parse(enDate));
		}catch (ParseException e){
			e.printStackTrace();
		}
		return isoDate;
	}
	
	/**
	 * offset is sent as iLastId and batch as iLimit. Each failed precondition dismisses the shared
	 * progress dialog and shows a message instead of starting a task.
	 */
	private void loadVisitors(int offset, int batch, String sKeyword,
			String sSearchFrom, String sSearchTo) {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				// AsyncTask
				new VisitorFetchTask("getVisitors3", token, statusTypes, sKeyword, sSearchFrom, sSearchTo, offset, batch).execute();
			} else {
				CommonUtilities.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), message, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			errorMessage = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
		}
	}
	
	/**
	 * Same checks as loadVisitors, but sStatus replaces the default status list as the request's
	 * sType.
	 */
	private void loadVisitorsByStatus(int offset, int batch, String sKeyword,
	String sSearchFrom, String sSearchTo, String sStatus) {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				// AsyncTask
				new VisitorFetchTask("getVisitors3", token, sStatus, sKeyword, sSearchFrom, sSearchTo, offset, batch).execute();
			} else {
				CommonUtilities.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), message, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			errorMessage = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
		}
	}
	
	/**
	 * @param view 
	 */
	public void performSearch(String type, View view) {
		
		// Only the "Search" type is handled; any other value does nothing.
		if (type.equals("Search")) {
			searchMode = true;
			boolean cancel = false;
			View focusView = null;
			
			// Reset errors.
			firstDateInput.setError(null);
			lastDateInput.setError(null);
			
			searchKeyword = searchInput.getText().toString();
			searchFromDate = firstDateInput.getText().toString();
			searchToDate = lastDateInput.getText().toString();
			
			// A from-date without a to-date is rejected and focus moves to the to-date field. A
			// to-date alone is allowed.
			if (!TextUtils.isEmpty(searchFromDate) && TextUtils.isEmpty(searchToDate)){
				lastDateInput.setError(getString(R.string.error_field_required));
				focusView = lastDateInput;
				cancel = true;
			}
			if (cancel) {
				// There was an error; focus the field with the error.
				focusView.requestFocus();
			}else{
				searchLayout.setVisibility(View.GONE);
				arrowDownLayout.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.GONE);
				
				// Only non-empty dates are converted, so an absent bound is sent as an empty
				// string. A date that fails to parse becomes null.
				if (!searchFromDate.equals("")){
					searchFromDate = toIsoDate(searchFromDate);
				}
				if (!searchToDate.equals("")){
					searchToDate = toIsoDate(searchToDate);
				}
				
				// The keyword is sent in upper case.
				searchKeyword = searchKeyword.toUpperCase();
				
				// These resets make onPostExecute rebuild the adapter over the new results instead
				// of appending to the old ones.
				allItems.clear();
				offset = 0;
				loadedCount = 0;
				loadVisitors(0, 20, searchKeyword, searchFromDate, searchToDate);
				
				// The inputs are cleared after the load starts. The stored search fields keep the
				// query for later pages.
				firstDateInput.setText("");
				lastDateInput.setText("");
				searchInput.setText("");
			}
				
		} 
	}
	
	/**
	 * Builds and sends one request off the main thread. It writes the fragment's response,
	 * success, dataArray, loadedCount and allItems instead of returning a result, and
	 * onPostExecute reads them back.
	 */
	private class VisitorFetchTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action, token, type, keyword, searchFrom, searchTo;
		/**
		 * lastId is the paging offset and limit is the page size, sent as iLastId and iLimit.
		 */
		private final int lastId, limit;

		VisitorFetchTask(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId,
				int limit) {
			this.action = action;
			this.token = token;
			this.type = type;
			this.keyword = keyword;
			this.searchFrom = searchFrom;
			this.searchTo = searchTo;
			this.limit = limit;
			this.lastId = lastId;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Each run builds fresh parameters and stores them in the fragment's requestParams
			// field.
			requestParams = new MultipartParams();
			requestParams.putString("sToken", token);
			requestParams.putString("sAction", action);
			requestParams.putString("sType", type);
			requestParams.putString("sKeyword", keyword);
			requestParams.putString("sSearchFrom", searchFrom);
			requestParams.putString("sSearchTo", searchTo);
			requestParams.putInt("iLimit", limit);
			requestParams.putInt("iLastId", lastId);
			response = apiClient.send(requestParams);
			
			// Parsed from the value's string form, so anything other than "true" (ignoring case)
			// counts as failure.
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));

			if (success) {
				try {					
					//get result dataArray from server call
					dataArray = new JSONArray(response.get("data").toString());
					
					// The whole page length is counted before the rows are read. If a row fails to
					// parse, loadedCount still includes the rows that were not added.
					loadedCount = loadedCount + dataArray.length();
					
					// insert data array into hashmap
					for (int i = 0; i < dataArray.length(); i++) {

						// json object reference via array length
						JSONObject c = dataArray.getJSONObject(i);

						// get all value via json key
						String visitorId = c.getString("visitorId");
						// getString throws JSONException when a key is missing, which ends the
						// loop. Rows added before that point stay in allItems.
						String regFormType = c.getString("regFormType");
						String visitorType = c.getString("visitorType");
						String visitorGender = c.getString("visitorGender");
						
						String visitorName = c.getString("visitorName");
						String visitorPhoto = c.getString("visitorPhoto");
						String visitType = c.getString("visitType");
						String status = c.getString("status");
						
						String visitDate = c.getString("visitDate");
						String visitTime = c.getString("visitTime");
						String checkIn = c.getString("checkIn");
						String checkOut = c.getString("checkOut");
						
						HashMap<String, Object> hashmap = new HashMap<String, Object>();

						// add all value into hashmap
						hashmap.put("visitorId", visitorId);
						hashmap.put("regFormType", regFormType);
						hashmap.put("visitorType", visitorType);
						
						hashmap.put("visitorName", visitorName);
						hashmap.put("visitorGender", visitorGender);
						hashmap.put("visitorPhoto", visitorPhoto);
						hashmap.put("visitType", visitType);
						hashmap.put("status", status);
						
						hashmap.put("visitDate", visitDate);
						hashmap.put("visitTime", visitTime);
						hashmap.put("checkIn", checkIn);
						hashmap.put("checkOut", checkOut);
	
						// insert from json object to arraylist
						allItems.add(hashmap);
					  
					}
				} catch (JSONException e) {
					e.printStackTrace();

					Log.d("VisitorHistory", "Fail to catch json data. ");
				}
			} else {
				Log.e("VisitorHistory", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first load shows the inline loading layout. Later loads show a modal progress
			// dialog whose content view is set only after show(), once its window exists.
			if (firstLoad) {
				showOnlyChild(loadingLayout);
			} else {
				
				progressDialog.setCancelable(false);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				progressDialog.show();
				progressDialog.setContentView(R.layout.loading_indicator_view);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed only on non-first loads, the only case in which onPreExecute
			// showed it.
			if (!firstLoad)
				progressDialog.dismiss();
			// When the fragment is no longer attached, all view updates are skipped, but firstLoad
			// is still cleared below.
			if (isAdded()) {
				// Interact with UI
				if (success) {
					showOnlyChild(contentLayout);
					
					swipeRefresh.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					messageLayout.setVisibility(View.GONE);
					
					// A page at offset 0 gets a new adapter over allItems. Later pages were
					// already appended to that same list in the background, so notifying the
					// adapter is enough.
					if (lastId == 0) {
						try 
						{
							listAdapter = new MapListAdapter(getActivity(),
								allItems,
								R.layout.list_single_resident_visitor_item_history,
								new String[] { }, new int[] { });

							listView.setAdapter(listAdapter);
							listView.setTextFilterEnabled(true);

							listAdapter.notifyDataSetChanged();
							// Unlike the refresh and scroll listeners, this one has no
							// isAdvertisementReady gate and passes "VisitorHistory" as the caller.
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> list, View view, int position, long id) {

									// getting values from selected ListItem
									HashMap<String, Object> map = (HashMap<String, Object>) listAdapter.getItem(position);
									String visitorId = (String) map.get("visitorId");
									String regFormType = (String) map.get("regFormType");
									String visitorType = (String) map.get("visitorType");


									// create visitor profile fragment
									Fragment fragment = new VisitorProfileFragment();

		                             androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		                             // add visitorID into visitor profile fragment
		                             Bundle bundle = new Bundle();
		                             bundle.putString("ID", visitorId);
		                             bundle.putString("caller", "VisitorHistory");
		                             bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
		                             fragment.setArguments(bundle);

		                             androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		     						 fragmentTransaction.hide(getParentFragment());
		                            
		                             fragmentTransaction.add(R.id.frame_container, fragment);
		                             fragmentTransaction.addToBackStack("VisitorProfileFragment");
		                             // save the changes
		                             fragmentTransaction.commit();

								}
							});
						} catch (Exception e) 
						{
							Log.e("VisitorHistory", "ERROR :" + e.getMessage());
						}
					}else{
						listAdapter.notifyDataSetChanged();
					}
					loadingMore = false;
					
				} else {
					// notify empty state
					if (response.get("error")
							.equals("No Record")) 
					{
						
						if (loadedCount == 0) 
						{
							showOnlyChild(messageLayout);
							listView.setVisibility(View.GONE);
							swipeRefresh.setVisibility(View.VISIBLE);
							messageLayout.setVisibility(View.VISIBLE);
							
							if (searchMode) 
							{
								messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
								preRegisterButton.setVisibility(View.GONE);
							}
							else
							{
								messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
							}
						}
						else
						{
							// The toast is skipped only when the page size is 1; every call here
							// passes 20.
							if (limit != 1)
								Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			
			// Cleared after the first result, success or not, so every later load uses the
			// progress dialog.
			firstLoad = false;
		}
	}
	
	/**
	 * An empty value means no status filter in the refresh and scroll paths.
	 */
	private String selectedStatuses = "";
	
	/**
	 * Both date listeners write these fields, so they hold whichever date was picked last. Before
	 * any pick they are 0.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	
    private String selectedMonthName;
	/**
	 * The picker's month is zero-based, hence the +1 for the month name. The text is built as day,
	 * month name and year, each separated by a space, with a trailing space, the format toIsoDate
	 * parses.
	 */
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
     	
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            
            selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);

			firstDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay))
          		   .append(" ").append(selectedMonthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));     
		}
    };
    
    /**
     * Values 0 to 9 get a leading zero, so 7 becomes "07" and 12 stays "12". Four-digit years pass
     * through unchanged.
     */
    private static String padTwoDigits(int number){
    	String fullNumber = "";
    	if (number < 10){
    		fullNumber = "0" + String.valueOf(number);
    	} else {
    		fullNumber = String.valueOf(number);
    	}
    	return fullNumber;
    }
	
	/**
	 * 
	 * @param isFirstDate
	 * 1 --> First Date Picker Dialog
	 * 2 --> Last Date Picker Dialog
	 * any other value --> null
	 */
	@SuppressWarnings("deprecation")
	protected Dialog createDatePickerDialog(int isFirstDate) {
		
		// The from-date picker opens on today's date.
		if (isFirstDate == 1) {
			
			try 
			{
				// create a Calendar
				final Calendar calendar = Calendar.getInstance();
	
				int mYear = calendar.get(Calendar.YEAR);
				int mMonth = calendar.get(Calendar.MONTH);
				int mDay = calendar.get(Calendar.DAY_OF_MONTH);
				
				// create the dialog for date picker
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
						fromDateListener, mYear, mMonth, mDay);
				
				 DatePicker dp = datePickerDialog.getDatePicker();
                 Calendar cal = Calendar.getInstance();

				return datePickerDialog;
	
			} catch (Exception e) 
			{
				// The fallback opens on the last picked date, which is all zeros before any pick.
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
						fromDateListener, selectedYear, selectedMonth, selectedDay);
	
				return datePickerDialog;
			}
			
		} else if (isFirstDate == 2) {
			
			try 
			{
				// create a Calendar
				final Calendar calendar = Calendar.getInstance();
	
				// The set call below replaces year, month and day, so these adds leave only the
				// current time of day in effect. The minimum date becomes the last picked date at
				// the current time.
				calendar.add(Calendar.YEAR,selectedYear);
				calendar.add(Calendar.MONTH,selectedMonth);
				calendar.add(Calendar.DATE,selectedDay);
	
				// set Calendar Time
	            calendar.set(selectedYear,selectedMonth,selectedDay);
	
				// create the dialog for date picker
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
						toDateListener, selectedYear, selectedMonth, selectedDay);
	
				// Set minimum date
	            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
	            
				return datePickerDialog;
	
			} catch (Exception e) 
			{
				// create the dialog for date picker
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
						toDateListener, selectedYear, selectedMonth, selectedDay);
	
				// The fallback opens on the last picked date but sets no minimum.
				return datePickerDialog;
			}
			
		} else {
			
			return null;
			
		}
	}
    
    
    /**
     * Mirrors fromDateListener but fills lastDateInput. It also overwrites the shared selected
     * date, so reopening the to-date picker uses the last to-date as its minimum.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);
            
			lastDateInput.setText(new StringBuilder().append(padTwoDigits(selectedDay))
          		   .append(" ").append(selectedMonthName).append(" ").append(padTwoDigits(selectedYear)).append(" "));            
          
		
		}
    };

	/* Passed on to the visitor profile fragment as FRAGMENT_FROM_ROOT */
	private String fragmentFromRoot ="";
}
