/*
 * Shows the signed-in visitor's favourite contacts in a swipeable list and lets the user pick one
 * to update a favourite record for the visitor named in the arguments. onCreate reads the session
 * token and the visitorId and visitorType arguments. onCreateView binds the views and calls
 * setupListeners, which ends by calling loadFavourites. FetchFavouritesTask posts the list
 * request, appends parsed contacts to favouriteList on the background thread, and its
 * onPostExecute wraps that list in a FavouriteContactAdapter. Tapping a row starts
 * UpdateFavouriteTask, whose completion finishes the host activity with RESULT_OK.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteListingUpdateExistingFragment extends Fragment {

	private SwipeRefreshLayout refreshLayout;
	private ListView favouriteListView;
	private RelativeLayout noFavouriteLayout;
	private FavouriteContactAdapter adapter;
	private ImageButton backButton;

	//session manager
	private SessionManager sessionManager;

	//AsyncTask for making http call
	private String listAction = "getMyFavouriteLists";
	/**
	 * Filled from the session in onCreate and sent as sToken with every request this fragment
	 * makes.
	 */
	private String token = "";
	private String visitorId = "";
	private String visitorType = "";

	//receive response from server
	HashMap<String, Object> response;
	/**
	 * Written by both tasks in doInBackground and read by FetchFavouritesTask.onPostExecute, which
	 * AsyncTask runs on the UI thread after doInBackground returns.
	 */
	boolean success;
	JSONArray dataArray;

	//favourite contacts shown in the list
	ArrayList<HashMap<String, Object>> favouriteList = new ArrayList<>();

	// favourite data info
	private String contactId;
	/**
	 * These fields carry values across loop iterations in FetchFavouritesTask, so an entry with an
	 * empty id or PERSONAL string keeps the value parsed from the previous entry.
	 */
	private String personalData;
	private String name = "";
	private String gender = "";
	private String photo = "";
	private String mobile = "";
	//end favourite data info

	//request parameters
	MultipartParams params = new MultipartParams();

	//image loader for profile photos
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SESSION MANAGER
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.checkLogin();
		HashMap<String, String> preference = sessionManager.getUserDetails();
		token = preference.get("token");

		//get bundle
		Bundle bundle = this.getArguments();
		// The fragment must be created with an arguments bundle; a missing key leaves the
		// empty-string value the field already holds.
		visitorId = bundle.getString("visitorId", visitorId);
		visitorType = bundle.getString("visitorType", visitorType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_favourite_listing_update_existing, container, false);

		//bind views with listener
		bindViews(view);
		// bindViews must run first because setupListeners uses backButton and refreshLayout;
		// setupListeners also starts the first load.
		setupListeners();

		return  view;
	}

	private void setupListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().getSupportFragmentManager()
							 .popBackStack();
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Applies the same network and device checks as loadFavourites; each failure shows
				// a dialog and stops the refresh spinner.
				if (CommonUtilities.isNetworkAvailable(getActivity())) {
					if (CommonUtilities.isDeviceCheckPassed()) {
						refreshLayout.setRefreshing(true);
						// Emptied first because doInBackground only appends, so a reload without
						// this would list every contact twice.
						favouriteList.clear();
						loadFavourites();
						CommonUtilities.isLoggedInFlag = false;
						// loadFavourites only starts the task, so the spinner stops at once; the
						// progress dialog from onPreExecute covers the actual load.
						refreshLayout.setRefreshing(false);
					} else {
						CommonUtilities.dismissProgressDialog();
						String message = getResources().getString(R.string.lost_connection_to_host);
						CommonUtilities.showCommonDialog(getActivity(), message, false);
						refreshLayout.setRefreshing(false);
					}
				} else {
					CommonUtilities.dismissProgressDialog();
					String message = getResources().getString(R.string.no_internet_connection);
					CommonUtilities.showCommonDialog(getActivity(), message, false);
					refreshLayout.setRefreshing(false);
				}
			}
		});

		loadFavourites();
	}

	/**
	 * Load Info from server
	 */
	public void loadFavourites() {
		// Passes listAction itself so that doInBackground takes its list-parsing branch; when a
		// check fails, no request is sent and a dialog explains why.
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				//favourite list API task
				FetchFavouritesTask fetchFavouritesTask = new FetchFavouritesTask(listAction, token);
				// execute the asynch task
				fetchFavouritesTask.execute();
				//setup flag
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), message, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), message, false);
		}
	}

	/**
	 * bind views for this fragment
	 */

	private void bindViews(View view) {
		AVLoadingIndicatorView avi = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
		favouriteListView = (ListView) view.findViewById(R.id.lv_favourite);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
		noFavouriteLayout = (RelativeLayout) view.findViewById(R.id.rl_no_favourite_contact);
		TextView noFavouriteText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
		backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
	}

	/**
	 * Fetches the favourite list off the UI thread and fills the fragment's favouriteList;
	 * onPreExecute shows a progress dialog that onPostExecute dismisses before updating the views.
	 */
	public class FetchFavouritesTask extends AsyncTask<Void, Void, Void> {

		//WebServiceClient for making http request to web service
		WebServiceClient apiClient = new WebServiceClient();

		private final String action;
		private final String token;


		FetchFavouritesTask(String action, String token) {
			this.action = action;
			this.token = token;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Writes into the fragment-wide params object rather than a new one, so every fetch
			// reuses the same request parameter instance.
			FavouriteListingUpdateExistingFragment.this.params.putString("sAction", action);
			FavouriteListingUpdateExistingFragment.this.params.putString("sToken", token);

			response = apiClient.send(FavouriteListingUpdateExistingFragment.this.params);
			// Boolean.parseBoolean treats anything other than the text true, ignoring case, as
			// false, so an unexpected value is handled as a failed request.
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));
			if (success) {

				try {
					// This is a reference comparison; it holds because loadFavourites passes the
					// listAction field itself into the constructor.
					if (action == listAction) {
						dataArray = new JSONArray(response.get("data").toString());
						for (int index = 0; index < dataArray.length(); index++) {
							// Each entry needs an id string and a PERSONAL string holding nested
							// JSON with name, gender, photo and mobile; getString throws
							// JSONException when a key is absent, which ends the loop but keeps
							// the contacts already added.
							JSONObject jObject = dataArray.getJSONObject(index);
							//parse data into single object reference
							if (!jObject.getString("id").equalsIgnoreCase("")) {
								contactId = jObject.getString("id");
							}

							if (!jObject.getString("PERSONAL").equalsIgnoreCase("")) {
								personalData = jObject.getString("PERSONAL");
							}

							// Example: entries {id "5", PERSONAL with contact A} then {id "",
							// PERSONAL ""} give two rows, both with id 5 and A's details, because
							// the second entry overwrites nothing.
							if (!personalData.equalsIgnoreCase("")) {
								//parse personal data
								JSONObject jsonPersonalData = new JSONObject(personalData);
								name = jsonPersonalData.getString("name");
								gender = jsonPersonalData.getString("gender");
								photo = jsonPersonalData.getString("photo");
								mobile = jsonPersonalData.getString("mobile");
							}

							// A new map per entry keeps rows independent; its keys are the ones
							// read back in FavouriteContactAdapter.getView and in the item click
							// handler.
							HashMap<String, Object> contact = new HashMap<>();

							contact.put("id", contactId);
							contact.put("name", name);
							contact.put("gender", gender);
							contact.put("photo", photo);
							contact.put("mobile", mobile);

							favouriteList.add(contact);
						}
					}
				} catch (JSONException je) {
					je.printStackTrace();
					Log.d("FavouriteListingUpdateExistingFragment", "Fail to catch json data. ");
				}
			} else {
				Log.e("FavouriteListingUpdateExistingFragment", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//show progress dialog
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//dismiss progress dialog
			CommonUtilities.dismissProgressDialog();
			//update UI

			//check if this fragment is added to its current activity
			if (FavouriteListingUpdateExistingFragment.this.isAdded()) {
				// Reached only while the fragment is still added. A successful response shows the
				// list even when it holds no contacts; only a failed request shows the empty-state
				// layout.
				if (success) {
					refreshLayout.setVisibility(View.VISIBLE);
					noFavouriteLayout.setVisibility(View.GONE);

					Log.d("FavouriteListingUpdateExistingFragment", "favouriteContactList:" + favouriteList);

					try {
						//check if this fragment is attached to an activity
						if (getActivity() != null) {
							// A new adapter is built on every load around the same favouriteList
							// instance; the empty from and to arrays leave all row binding to
							// getView.
							adapter = new FavouriteContactAdapter(getActivity(), favouriteList,
									R.layout.list_single_favourite_contact_item_no_delete,
									new String[]{}, new int[]{});
							favouriteListView.setAdapter(adapter);
							favouriteListView.setTextFilterEnabled(true);
							adapter.notifyDataSetChanged(); // Notify the Adapter to Update

							favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
									try {
										// Row positions map directly to favouriteList indices, so
										// the id read here is the server id of the tapped contact,
										// sent as iFavouriteId.
										HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
										String favouriteUserId = (String) item.get("id");
										// token here resolves to this task's own field, which
										// holds the session token passed in by loadFavourites;
										// visitorType and visitorId are the fragment's argument
										// values.
										UpdateFavouriteTask updateFavouriteTask = new UpdateFavouriteTask(token, visitorType, favouriteUserId, visitorId);
										updateFavouriteTask.execute();
									} catch (IndexOutOfBoundsException e) {
										Log.e("FavouriteListingUpdateExistingFragment", "Index out of bound Error :" + e.getMessage());
									}
								}
							});
						}
					} catch (Exception e) {
						Log.e("FavouriteListingUpdateExistingFragment", "Error :" + e.getMessage());
					}
				} else {
					refreshLayout.setVisibility(View.GONE);
					noFavouriteLayout.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Binds favourite contact maps to swipeable rows showing name, mobile and photo; it keeps the
	 * caller's list as items and records one progress bar per row position.
	 */
	public class FavouriteContactAdapter extends SimpleAdapter implements Filterable {

		private Context context;
		private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		public LayoutInflater inflater = null;
		private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();;


		/**
		 * Constructor
		 *
		 * @param context  the context used to inflate rows
		 * @param data     the favourite contact list
		 * @param resource the row layout
		 * @param from     keys mapped to views
		 * @param to       view ids mapped from keys
		 */
		public FavouriteContactAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			// The cast requires an ArrayList of HashMaps, which onPostExecute supplies with
			// favouriteList; items and the superclass data are then the same list.
			this.items = (ArrayList<HashMap<String, Object>>)data;
			//UI inflater
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final ViewHolder currentHolder;
			try {
				// A new row is inflated and its child views are cached in a ViewHolder tag; a
				// recycled row reuses that tag, so findViewById runs once per row view.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_single_favourite_contact_item_no_delete, null);
					//create a row
					holder = new ViewHolder();

					//bind variables with view
					holder.mobileView = (TextView) convertView.findViewById(R.id.tv_mobile);
					holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
					holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
					holder.photoProgress = (ProgressBar) convertView.findViewById(R.id.pb_photo);
					holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
					LinearLayout bottom_wrapper = (LinearLayout) convertView.findViewById(R.id.bottom_wrapper);
					convertView.setTag(holder);

					//store progressbar in an array list
					if (progressBars.size() < items.size()) {
						// progressBars grows only until it has one entry per contact; on this path
						// the bar is inserted at the row's own position.
						holder.photoView.setTag(position);
						progressBars.add(position, holder.photoProgress);
					}
					//end progressbar in an array list

				} else {
					holder = (ViewHolder) convertView.getTag();
					//store progressbar in an array list
					if (progressBars.size() < items.size()) {
						// On recycled rows a bar is added only when position equals the current
						// size, which keeps list index and row position aligned; with 3 bars
						// stored, position 3 is appended and position 1 is skipped.
						if (progressBars.size() == position) {
							progressBars.add(position, holder.photoProgress);
						}
					}
					//end store progressbar in an array list
				}
				//store current holder for delayed runnable instance
				currentHolder = holder;

				// Swipe setup runs on every bind, for new and recycled rows alike; dragging from
				// the right edge reveals bottom_wrapper, and the listener only logs events.
				holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
				holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
				holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
					@Override
					public void onClose(SwipeLayout layout) {
						Log.d("FavouriteListingUpdateExistingFragment", "onClose");
					}

					@Override
					public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
						Log.d("FavouriteListingUpdateExistingFragment", "onUpdate");
					}

					@Override
					public void onStartOpen(SwipeLayout layout) {
						Log.d("FavouriteListingUpdateExistingFragment", "onStartOpen");

					}

					@Override
					public void onOpen(SwipeLayout layout) {
						Log.d("FavouriteListingUpdateExistingFragment", "onOpen");
					}

					@Override
					public void onStartClose(SwipeLayout layout) {
						Log.d("FavouriteListingUpdateExistingFragment", "onStartClose");
					}

					@Override
					public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
						Log.d("FavouriteListingUpdateExistingFragment", "onHandRelease");
					}
				});


				//get values from the HashMap
				HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
				// getItem returns the map built in FetchFavouritesTask, so each value here is a
				// String.
				String id = (String) item.get("id");
				String name = (String) item.get("name");
				String gender = (String) item.get("gender");
				String photo = (String) item.get("photo");
				String mobile = (String) item.get("mobile");

				//capitalize first character of the string
				holder.nameView.setText(CommonUtilities.capitalizeFirst(name));
				holder.mobileView.setText(CommonUtilities.capitalizeFirst(mobile));

				//profile photo
				if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {
					//default image
					holder.photoView.setImageResource(R.drawable.icn_user_gray);
				} else {
					// Empty photo URLs and the literal text "null" take the gray icon above; if
					// the view still has no drawable right after displayImage returns, the same
					// icon is set as a placeholder.
					imageLoader.displayImage(photo, holder.photoView);
					//check if contact has profile picture
					if (holder.photoView.getDrawable() == null) {
						holder.photoView.setImageResource(R.drawable.icn_user_gray);
					}
				}
				// One second after binding, the photo is shown and its progress bar hidden,
				// whether or not loading has finished; currentHolder is final so the runnable can
				// capture it, and new Handler() binds to the UI thread's looper because getView
				// runs there.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						currentHolder.photoView.setVisibility(View.VISIBLE);
						currentHolder.photoProgress.setVisibility(View.GONE);
					}
				}, 1000);
			} catch (Exception e) {
				// Any failure while binding is only logged, and the row view is returned as it
				// stands.
				Log.e("FavouriteListingUpdateExistingFragment", "Error :" + e.getMessage());
			}
			return convertView;
		}

		/**
		 * Caches one row's child views; it is stored as that row's tag.
		 */
		private class ViewHolder {
			TextView mobileView;
			TextView nameView;
			ImageView photoView;
			ProgressBar photoProgress;
			SwipeLayout swipeLayout;
		}
	}   //End of FavouriteContactAdapter class

	/**
	 * Posts updtMyFavouriteList with the chosen contact and the visitor from the arguments, then
	 * ends the host activity.
	 */
	public class UpdateFavouriteTask extends AsyncTask<Void, Void, Void> {

		//WebServiceClient for making http request to web service
		WebServiceClient apiClient = new WebServiceClient();

		private final String action = "updtMyFavouriteList";
		private final String token;
		private final String type;
		private final String favouriteId;
		private final String visitorId;


		UpdateFavouriteTask(String token, String type, String favouriteId, String visitorId) {
			this.token = token;
			this.type = type;
			this.favouriteId = favouriteId;
			this.visitorId = visitorId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Unlike FetchFavouritesTask, this builds a new params object for each request.
			MultipartParams data = new MultipartParams();
			data.putString("sAction", action);
			data.putString("sToken", token);
			data.putString("sType", type);
			data.putString("iFavouriteId", favouriteId);
			data.putString("iVisitorId", visitorId);

			response = apiClient.send(data);
			// Overwrites the fragment's shared response and success fields, though this task's own
			// onPostExecute does not read them.
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//show progress dialog
			CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected void onPostExecute(Void result) {
			CommonUtilities.dismissProgressDialog();
			// The activity is finished with RESULT_OK whatever the server answered, so the caller
			// receives OK even when the update failed.
			super.onPostExecute(result);

			//close the activity with an OK result
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}   //End of UpdateFavouriteTask inner class
}  // End of FavouriteListingUpdateExistingFragment Class
