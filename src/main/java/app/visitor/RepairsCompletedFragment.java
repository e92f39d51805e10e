/*
 * Shows a list of defect items handed in through the fragment arguments and, on submit, reports
 * the ticket's repairs as completed to a web service. onCreate reads the session token and the
 * arguments, then onCreateView binds views, fills the adapter and wires listeners. Submit joins
 * the item ids into a comma list. A non-empty list runs ReOpenCaseTask, which on success chains
 * into updateTicketStatus. An empty list runs UpdateStatusTask directly. Both tasks write the
 * shared fields apiRequest, responseData and requestSuccess on a background thread, and
 * onPostExecute reads them back on the UI thread.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.inspection.model.DefectReport;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen per ticket: it holds the ticket id, the session token and the defect items to
 * display, plus the request and response state that the two tasks share.
 */
@SuppressWarnings("deprecation")
public class RepairsCompletedFragment extends Fragment {

	// Variables
	HashMap<String, Object> responseData;
	/**
	 * Parsed "data" object of a successful re-open response; written only by ReOpenCaseTask.
	 */
	JSONObject ticketData;
	/**
	 * Set by whichever task last finished doInBackground; onPostExecute reads it to decide whether
	 * to chain the status update or show the success dialog.
	 */
	Boolean requestSuccess;

	/**
	 * Rebuilt from scratch at the start of each request, so no parameters carry over between the
	 * re-open call and the status call.
	 */
	MultipartParams apiRequest;

	SessionManager session;

	private AlertDialog successDialog;

	/**
	 * Sent as sAction; ReOpenCaseTask also checks its own action against this field before parsing
	 * the response data.
	 */
	private String reOpenAction = "reOpenUnsolvedCase";
	private String updateAction = "updtDefectTicketStatus";

	private DefectItemAdapter adapter = null;

	/**
	 * Stays empty unless the session reports a logged-in user, and is sent as sToken in both
	 * requests.
	 */
	private String token = "";
	private String ticketId = "";
	/**
	 * Holds the ticketId field from the re-open response data.
	 */
	private String fetchedTicketId;

	private TextView titleText;
	private ImageButton backButton;

	private ListView itemList;
	private Button submitButton;

	/**
	 * Starts empty and is replaced by the argument list; the adapter shows this same list and
	 * submit reads its ids.
	 */
	private ArrayList<DefectReport> defectItems = new ArrayList<DefectReport>();

	/* ===================================================================================
	 * Initialization
	 * =================================================================================== */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProgressDialog progressDialog = new ProgressDialog(getActivity());

		// Get session
		session = new SessionManager(getActivity());
		// Only a logged-in session supplies the token; the other user details are read but not
		// used in this class.
		if(session.isLoggedIn()) {
			session.loadSession();
			HashMap<String,String> temp = session.getUserDetails();

			token = temp.get("token");
			String orgId = temp.get("companyid");
			String userId = temp.get("userid");
			String userType = temp.get("usertype");
		}

		// Get from arguments
		Bundle bundle = getArguments();
		if (bundle != null) {
			String fragmentFrom = bundle.getString("fragment_from");
			ticketId = bundle.getString("ticket_id");
			// Replaces the default empty list with the list the caller passed under
			// "defect_item_list".
			defectItems = (ArrayList<DefectReport>) bundle.getSerializable("defect_item_list");

			Log.d("DefectReportRepairsCompletedFragment", "bundle: " +bundle);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(com.ixririx.ioicommunity.R.layout.fragment_defect_report_repairs_completed, container, false);
		// Views must be bound before populateList and setListeners, because both dereference the
		// bound fields.
		bindViews(rootView);
		populateList();
		setListeners();

		return rootView;
	}

	/* ===================================================================================
	 * Initialization End
	 * =================================================================================== */


	/* ===================================================================================
	 * View Setup
	 * =================================================================================== */
	public void bindViews(View view) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keyboard until user touch it.

		titleText = (TextView) view.findViewById(com.ixririx.ioicommunity.R.id.toolbar_title);
		backButton = (ImageButton) view.findViewById(com.ixririx.ioicommunity.R.id.toolbar_back_btn);

		itemList = (ListView) view.findViewById(com.ixririx.ioicommunity.R.id.lv_defect_item);
		submitButton = (Button) view.findViewById(com.ixririx.ioicommunity.R.id.btn_submit);
	}

	public void setListeners() {
		//On press back button
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// Back simply pops this fragment; no request is sent.
				fm.popBackStack();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String arrCaseId = "";

				// Builds a comma list with no trailing comma, for example ids 3, 7 and 9 give
				// "3,7,9", one id 5 gives "5", and an empty list gives "".
				for(int i = 0; i < defectItems.size(); i++) {
					if (i == defectItems.size()-1) {
						arrCaseId += defectItems.get(i).getId();
					} else {
						arrCaseId += defectItems.get(i).getId() + ",";
					}
				}

				Log.d("DefectReportRepairsCompletedFragment", "arrCaseId: " +arrCaseId);

				// Items present means the cases are re-opened first and the status update follows
				// from ReOpenCaseTask; no items skips straight to the status update, which then
				// shows its own progress dialog.
				if (!TextUtils.isEmpty(arrCaseId)) {
					reOpenCase(ticketId, arrCaseId);
				} else {
					updateTicketStatus(ticketId, "PS", true);
				}

			}
		});
	}


	/**
	 * Populate defect item list
	 */
	private void populateList() {
		titleText.setText(getResources().getString(com.ixririx.ioicommunity.R.string.txt_repairs_completed));

		// The adapter keeps a reference to defectItems itself, so the list shown and the ids
		// submitted come from the same object.
		adapter = new DefectItemAdapter(getActivity(), defectItems);

		itemList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	// Show Success Dialog
	private void showSuccessDialog() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(com.ixririx.ioicommunity.R.layout.dialog_common, null);

		// Create dialog builder
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(dialogView);
		// Not cancelable, so the OK button is the only way out, and it also pops this fragment.
		dialogBuilder.setCancelable(false);

		LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(com.ixririx.ioicommunity.R.id.layout_root);
		ImageView dialogIcon = (ImageView) dialogView.findViewById(com.ixririx.ioicommunity.R.id.img_icon);
		Button dialogOk = (Button) dialogView.findViewById(com.ixririx.ioicommunity.R.id.btn_ok);
		TextView dialogMessage = (TextView) dialogView.findViewById(com.ixririx.ioicommunity.R.id.tv_msg);

		String message = "";

		try {
			dialogIcon.setImageResource(com.ixririx.ioicommunity.R.drawable.dialog_icon_thick);

			message = getResources().getString(com.ixririx.ioicommunity.R.string.txt_repairs_completed_success_msg);
			dialogMessage.setText(message);
		} catch (Exception e) {
			Log.e("DefectReportRepairsCompletedFragment", ""+e.getMessage());
		}

		successDialog = dialogBuilder.create();
		// A transparent background lets the inflated layout's own shape show instead of the
		// default dialog frame.
		successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		successDialog.show();

		// The listener is attached after show(), which is fine because clicks are only handled
		// later on the UI thread.
		dialogOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				successDialog.dismiss();

				FragmentManager fm = getActivity().getSupportFragmentManager();
			    fm.popBackStack();
			}
		});
	}

	/* ===================================================================================
	 * View Setup End
	 * =================================================================================== */


	/* ===================================================================================
	 * Support Function (e.g. general tasks)
	 * =================================================================================== */

	public void reOpenCase(String ticketId, String arrCaseId) {
		// Checks run in order: network first, then the device check; each failure dismisses any
		// open progress dialog and shows its own message.
		if(CommonUtilities.isNetworkAvailable(getActivity())) {
			if(CommonUtilities.isDeviceCheckPassed()) {
				new ReOpenCaseTask(reOpenAction, token, ticketId, arrCaseId).execute();
				// The flag is cleared only when a request has actually been started.
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				String messageTxt = getResources().getString(com.ixririx.ioicommunity.R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), messageTxt, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String messageTxt = getResources().getString(com.ixririx.ioicommunity.R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), messageTxt, false);
		}
	}

	/**
	 * Called from the submit button with isSubmit true, or from ReOpenCaseTask with false; the
	 * failure branches dismiss the progress dialog left open by the re-open task.
	 */
	public void updateTicketStatus(String ticketId, String status, boolean isSubmit) {
		if(CommonUtilities.isNetworkAvailable(getActivity())) {
			if(CommonUtilities.isDeviceCheckPassed()) {
				new UpdateStatusTask(updateAction, token, ticketId, status, isSubmit).execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				String messageTxt = getResources().getString(com.ixririx.ioicommunity.R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), messageTxt, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String messageTxt = getResources().getString(com.ixririx.ioicommunity.R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), messageTxt, false);
		}
	}


	/* =================================
		Asyntask
	================================== */
	private class UpdateStatusTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();

		private final String action;
		private final String token;
		private final String ticketId;
		private final String status;

		// Whether the progress dialog is shown while the request runs
		private final boolean isSubmit;

		/**
		 * Stores the request values so doInBackground needs nothing from the caller at run time.
		 */
		UpdateStatusTask(String action, String token, String ticketId, String status, boolean isSubmit) {
			this.action = action;
			this.token = token;
			this.ticketId = ticketId;
			this.status = status;
			this.isSubmit = isSubmit;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The method is sent as the sRequestType parameter inside the multipart body rather
			// than chosen by the request itself.
			apiRequest = new MultipartParams();
			apiRequest.putString("sAction", action);
			apiRequest.putString("sToken", token);
			apiRequest.putString("iTicketId", ticketId);
			apiRequest.putString("sStatus", status);
			apiRequest.putString("sRequestType", "GET");

			responseData = apiClient.send(apiRequest);
			// The success value is parsed from its string form, so "true" in any letter case gives
			// true and any other text gives false.
			requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

			Log.d("RESPONSE", String.valueOf(responseData));

			if(requestSuccess) {

			} else {
				Log.e("DefectReportRepairsCompletedFragment", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isSubmit) {
				CommonUtilities.showProgressDialog(getActivity(), getResources().getString(com.ixririx.ioicommunity.R.string.loading_progress));
			}
		}

		@Override
		protected void onPostExecute(Void dummy) {
			super.onPostExecute(dummy);

			// Dismissed on every outcome, which also closes a dialog opened by ReOpenCaseTask when
			// this task was chained from it.
			CommonUtilities.dismissProgressDialog();

			// Refresh defect details and report listing, then show success dialog
			if(isAdded() && requestSuccess) {
				// isAdded guards getActivity, which is only used once the fragment is still
				// attached and the update succeeded.
				Intent getDetails = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
				getDetails.putExtra("show_progress", false);
				getActivity().sendBroadcast(getDetails);

				Intent refreshList = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
				refreshList.putExtra("show_progress", false);
				getActivity().sendBroadcast(refreshList);

				// The success dialog's OK button pops this fragment, ending the submit flow.
				showSuccessDialog();
			}
		}
	}

	private class ReOpenCaseTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();

		private final String action;
		private final String token;
		private final String ticketId;
		private final String arrCaseId;

		ReOpenCaseTask(String action, String token, String ticketId, String arrCaseId) {
			this.action = action;
			this.token = token;
			this.ticketId = ticketId;
			this.arrCaseId = arrCaseId;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Same parameters as the status request, except arrCaseId replaces sStatus and carries
			// the joined case ids.
			apiRequest = new MultipartParams();
			apiRequest.putString("sAction", action);
			apiRequest.putString("sToken", token);
			apiRequest.putString("iTicketId", ticketId);
			apiRequest.putString("arrCaseId", arrCaseId);
			apiRequest.putString("sRequestType", "GET");

			responseData = apiClient.send(apiRequest);
			requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

			Log.d("RESPONSE", String.valueOf(responseData));

			if(requestSuccess) {
				try {
					// Only the re-open action's response is parsed for a ticket id; other actions
					// skip the parsing.
					if (action == reOpenAction) {
						ticketData = new JSONObject(responseData.get("data").toString());
						fetchedTicketId = ticketData.getString("ticketId");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("DefectReportRepairsCompletedFragment", "Fail to catch json data. ");
				}
			} else {
				Log.e("DefectReportRepairsCompletedFragment", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown unconditionally; this dialog stays open through the chained status update,
			// which dismisses it when it finishes.
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(com.ixririx.ioicommunity.R.string.loading_progress));
		}

		@Override
		protected void onPostExecute(Void dummy) {
			super.onPostExecute(dummy);

			// After re-opening the cases, update the ticket status
			if(isAdded() && requestSuccess) {
				// Passes isSubmit false so no second progress dialog opens over the one still
				// showing from this task.
				updateTicketStatus(ticketId, "PS", false);
			}
		}
	}

	/* =================================
	   SubClass Adapter
	   ================================= */
	private class DefectItemAdapter extends BaseAdapter {
		/**
		 * The initial empty list is replaced by the constructor's argument, so the adapter shows
		 * the caller's list directly.
		 */
		private ArrayList<DefectReport> items = new ArrayList<DefectReport>();
		private Context context;

		public LayoutInflater inflater = null;

		DefectItemAdapter(Context context, ArrayList<DefectReport> items) {
			this.context = context;
			this.items = items;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public DefectReport getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the items carry no id the list needs.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ItemViewHolder holder;

				// A null convertView means a new row is inflated and its views are cached in a
				// holder; a recycled row reuses the holder stored in its tag.
				if (convertView == null) {
					convertView = inflater.inflate(com.ixririx.ioicommunity.R.layout.list_single_item_defect_item, null);

					holder = new ItemViewHolder();

					holder.typeText = (TextView)convertView.findViewById(com.ixririx.ioicommunity.R.id.tv_defect_type);
					holder.itemText = (TextView)convertView.findViewById(com.ixririx.ioicommunity.R.id.tv_defect_item);
					holder.remarkText = (TextView)convertView.findViewById(com.ixririx.ioicommunity.R.id.tv_defect_remark);

					holder.remarkLayout = (RelativeLayout)convertView.findViewById(com.ixririx.ioicommunity.R.id.rl_defect_remark);

					convertView.setTag(holder);
				} else{
					holder = (ItemViewHolder) convertView.getTag();
				}

				DefectReport reportItem = getItem(position);

				String type = reportItem.getType();
				String item = reportItem.getItem();
				String remark = reportItem.getFormattedRemark();

				holder.typeText.setText(type);
				holder.itemText.setText(item);

				// Both an empty remark and the literal text "null" show as "-", so a remark
				// missing from the data does not appear as the word null.
				if (TextUtils.isEmpty(remark) || remark.equalsIgnoreCase("null")) {
					holder.remarkText.setText("-");
				} else {
					holder.remarkText.setText(remark);
				}
				// The remark row is always made visible, so a recycled row never keeps a hidden
				// state.
				holder.remarkLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 *  View holder
		 */
		private class ItemViewHolder {
			TextView typeText, itemText, remarkText;

			RelativeLayout remarkLayout;
		}
	}
}
