/*
 * Shows the signed-in user's profile and lets them change their password. onCreate reads the
 * token, user id and company name from SessionManager and, if the network and device checks pass,
 * starts LoadProfileTask. onCreateView inflates the layout, binds the views and wires the buttons.
 * LoadProfileTask fills the profile string fields on a background thread, then writes them into
 * the views. ChangePasswordTask sends MD5-hashed passwords and reports the result in a dialog.
 * Both tasks write to the shared apiParams, response and success fields, and the edit button
 * passes the loaded fields on to UserEditProfileFragment.
 */
package app.visitor.walkin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.profile.UserEditProfileFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

public class UserProfileFragment extends Fragment {
	/**
	 * Reply map from WebServiceClient.send, written by whichever task ran last; its "success",
	 * "error" and "data" keys are read.
	 */
	HashMap<String, Object> response;
	/**
	 * Parsed with Boolean.parseBoolean, so only the text "true" in any letter case counts as
	 * success; "1" or "yes" give false.
	 */
	Boolean success;
	/**
	 * Parsed "data" reply of the profile request; only its first element is read.
	 */
	JSONArray dataArray;

	private String token;
	private String companyName;
	private String userName,userMobile,userTelephone,userEmail,userGender;
	private String userNationality, userIdLicense, userId;
	private String userPhoto;
	/**
	 * Sent as sAction to choose the server operation for the profile load.
	 */
	private String getUserAction = "getUser";
	private String updatePasswordAction = "updtUserPassword";
	private SessionManager userPrefs;
	/**
	 * One params object reused by both tasks; each task puts sAction, sToken and iCompanyUserId
	 * into it before sending.
	 */
	MultipartParams apiParams = new MultipartParams();
	private Bitmap profileBitmap = null;
	ImageLoader imageLoader = ImageLoader.getInstance();

	private TextView toolbarTitle;
	private ImageButton toolbarIcon;
	private TextView emailView;
	private TextView mobileView;
	private TextView nationalityView;
	private TextView idLicenseView;
	private ImageView logoImage;
	private ImageView logoCircleImage;
	private ImageButton editProfileButton;
	private ImageButton changePasswordButton;
	private Space space1,space2;
	private ProgressBar progressBar;
	/**
	 * Held as a field so the cancel button and the success dialog of ChangePasswordTask can close
	 * it.
	 */
	private AlertDialog passwordDialog;
	/**
	 * Held as a field so ChangePasswordTask can enable it again after a failed change.
	 */
	private Button saveButton;

	/**
	 * Builds a non-cancelable dialog with three password inputs and validates them on save. Only
	 * input that passes every check is hashed and handed to ChangePasswordTask.
	 */
	private void showChangePasswordDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_change_password,null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setCancelable(false);

		saveButton = dialogView.findViewById(R.id.btn_save);
		Button cancel_button = dialogView.findViewById(R.id.btn_cancel);
		final EditText currentPasswordInput = dialogView.findViewById(R.id.edt_cur_password);
		final EditText newPasswordInput = dialogView.findViewById(R.id.edt_new_password);
		final EditText retypePasswordInput = dialogView.findViewById(R.id.edt_retype_password);
		final LinearLayout errorLayout;
		final TextView errorText;
		errorLayout = dialogView.findViewById(R.id.linear_error);
		errorText = dialogView.findViewById(R.id.tv_error);
		LinearLayout layoutRoot;
		layoutRoot = dialogView.findViewById(R.id.layout_root);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View focusView = null;

				// Clears errors left from an earlier click, so only the current problems show.
				currentPasswordInput.setError(null);
				newPasswordInput.setError(null);
				retypePasswordInput.setError(null);

				String password = currentPasswordInput.getText().toString();
				String newPassword = newPasswordInput.getText().toString();
				String retypeNewPassword = retypePasswordInput.getText().toString();

				//Validate all input
				boolean cancel = false;
				// The fields are checked from bottom to top, so focusView ends on the topmost
				// empty field; with current and retype both empty, focus goes to the
				// current-password input.
				if (TextUtils.isEmpty(retypeNewPassword)) {
					String errorMessage = getString(R.string.error_field_required);
					Spanned errorMessageSpan = Html.fromHtml("<font face='serif'>" + errorMessage + "</font>");
					retypePasswordInput.setError(errorMessageSpan);
					focusView = retypePasswordInput;
					cancel = true;
				}
				if (TextUtils.isEmpty(newPassword)) {
					String errorMessage = getString(R.string.error_field_required);
					Spanned errorMessageSpan = Html.fromHtml("<font face='serif'>" + errorMessage + "</font>");
					newPasswordInput.setError(errorMessageSpan);
					focusView = newPasswordInput;
					cancel = true;
				}
				if (TextUtils.isEmpty(password)) {
					String errorMessage = getString(R.string.error_field_required);
					Spanned errorMessageSpan = Html.fromHtml("<font face='serif'>" + errorMessage + "</font>");
					currentPasswordInput.setError(errorMessageSpan);
					focusView = currentPasswordInput;
					cancel = true;
				}
				// focusView is never null here, since every branch that sets cancel also sets
				// focusView.
				if (cancel) {
					focusView.requestFocus();
				} else {
					// Mismatch is checked before strength, so "abc12345" against "abc12346" shows
					// only the not-match message. The length rule rejects a 7-character password
					// even when isStrongPassword accepts it.
					if(!newPassword.equals(retypeNewPassword)){
						errorLayout.setVisibility(View.VISIBLE);
						errorText.setText(getResources().getString(R.string.txt_password_not_match));
					} else if (!CommonUtilities.isStrongPassword(newPassword) || newPassword.length() < 8) {
						errorLayout.setVisibility(View.VISIBLE);
						errorText.setText(getResources().getString(R.string.txt_password_requirement));
					} else {
						errorLayout.setVisibility(View.GONE);
						errorText.setText("");
						// Both passwords are sent as MD5 hex digests, not as the typed text.
						String md5CurrentPassword = CommonUtilities.md5Hex(password);
						String md5NewPassword = CommonUtilities.md5Hex(newPassword);
						//disable save button to prevent multiple clicks
						saveButton.setEnabled(false);
						// check Internet connection
						if (CommonUtilities.isNetworkAvailable(getActivity())) {
							// The task starts only when both the network check and the device
							// check pass; otherwise a message dialog is shown instead.
							if (CommonUtilities.isDeviceCheckPassed()) {
								// The flag is cleared as soon as the task starts, not when the
								// reply arrives.
								new UserProfileFragment.ChangePasswordTask(updatePasswordAction,token,userId, md5CurrentPassword, md5NewPassword).execute();
								CommonUtilities.isLoggedInFlag = false;
							} else {
								//hide progress dialog
								CommonUtilities.dismissProgressDialog();
								String message = getResources().getString(R.string.lost_connection_to_host);
								CommonUtilities.showCommonDialog(getActivity(), message, false);
							}
						} else {
							String message = getResources().getString(R.string.no_internet_connection);
							CommonUtilities.showCommonDialog(getActivity(), message, true);
						}
					}
				}
			}
		});
		// The cancel listener is attached after show(); this still works because clicks arrive
		// only later, on the main thread.
		passwordDialog = alertDialogBuilder.create();
		// A ColorDrawable with value 0 is fully transparent, so only the inflated layout's own
		// background is visible.
		passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		passwordDialog.show();

		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
			}
		});
	}

	/**
	 * Must run after bindViews, because it dereferences changePasswordButton and
	 * editProfileButton.
	 */
	public void setupListeners() {
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showChangePasswordDialog();

			}
		});
		// Passes the fields filled by LoadProfileTask. This button is made visible only in the
		// success branch of that task's onPostExecute.
		editProfileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment userEditProfileFragment = new UserEditProfileFragment();
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Bundle args = new Bundle();
				args.putString("userName",userName);
				args.putString("userEmail",userEmail);
				args.putString("userMobile",userMobile);
				args.putString("userGender", userGender);
				args.putString("userNationality", userNationality);
				args.putString("userIdLicense", userIdLicense);
				args.putString("userPhoto", userPhoto);
				userEditProfileFragment.setArguments(args);
				FragmentTransaction ft = fm.beginTransaction();
				// Uses add plus hide rather than replace, so this fragment and its loaded views
				// stay alive. Popping the "UserProfile" back-stack entry shows it again.
				ft.add(R.id.frame_container, userEditProfileFragment);
				ft.hide(UserProfileFragment.this);
				ft.addToBackStack("UserProfile");
				ft.commit();
			}
		});
	}

	/**
	 * Looks up the views that the tasks and listeners use later; onCreateView calls it before
	 * setupListeners.
	 */
	private void bindViews(View view){
		logoImage =  (ImageView) view.findViewById(R.id.img_logo);
		logoCircleImage = (ImageView) view.findViewById(R.id.img_logo_circle);
		space1 = (Space) view.findViewById(R.id.space_1);
		space2 = (Space) view.findViewById(R.id.space_2);
		editProfileButton = (ImageButton) view.findViewById(R.id.ib_edit_profile);
		changePasswordButton = (ImageButton) view.findViewById(R.id.ib_change_password);
		emailView = view.findViewById(R.id.tv_email);
		mobileView = view.findViewById(R.id.tv_mobile);
		nationalityView = view.findViewById(R.id.tv_nationality);
		idLicenseView = view.findViewById(R.id.tv_id_license);
		progressBar = (ProgressBar) view.findViewById(R.id.pBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		userPrefs = new SessionManager(getActivity().getApplicationContext());
		userPrefs.initialize();
		// Of the session values, only token, userid and companyname are stored in fields; the
		// other locals are read and not used.
		HashMap<String, String> user = userPrefs.getUserDetails();
		token = user.get("token");
		String userType = user.get("usertype");
		String companyId = user.get("companyid");
		companyName = user.get("companyname");
		String companyLogo = user.get("companylogo");
		String condoId = user.get("condoid");
		userId = user.get("userid");
		String userCompanyType = user.get("companytype");
		String companyPropertyType = user.get("companypropertytype");
		String userPhotoData = user.get("userphoto");
		String userGenderData = user.get("usergender");

		// On either failed check, a progress dialog is dismissed and a non-cancelable message is
		// shown, and no load starts.
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				new UserProfileFragment.LoadProfileTask(getUserAction,token,userId).execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				//dismiss progress dialog
				CommonUtilities.dismissProgressDialog();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showCommonDialog(getActivity(), message, false);
			}
		} else {
			//dismiss progress dialog
			CommonUtilities.dismissProgressDialog();
			String message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showCommonDialog(getActivity(), message, false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_security_user_profile_new, container, false);

		toolbarTitle = (TextView)view.findViewById(R.id.toolbar_title);
		toolbarTitle.setText(companyName);

		toolbarIcon = (ImageButton)view.findViewById(R.id.toolbar_icon);
		toolbarIcon.setVisibility(View.INVISIBLE);

		ImageButton back_btn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the activity's back stack, which returns to whatever screen added this
				// fragment.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		bindViews(view);

		DisplayMetrics metrics = new DisplayMetrics();
		// Width and height come from the default display in pixels; they are used only for the
		// exact size test below and for logging.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
		String logText = "displaywidth: "+displayWidth+" displayheight: "+displayHeight+" "+metrics.density+" "+metrics.densityDpi;
		Log.d("UserProfileFragment", logText);
		// widen the spacers on 1200x1920 displays
		if(displayWidth == 1200 && displayHeight ==1920){
			// Matches only exactly 1200 by 1920 pixels. A 1200 by 1824 screen, for example, keeps
			// the layout's original weights.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)space1.getLayoutParams();
			layoutParams.weight =  6.0f;
			space1.setLayoutParams(layoutParams);
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)space2.getLayoutParams();
			layoutParams2.weight =  6.0f;
			space2.setLayoutParams(layoutParams2);
		}
		// Runs after bindViews, so the button fields are already set.
		setupListeners();
		return view;
	}

	/**
	 * Sends the change-password request. The request values are captured in the constructor, so
	 * later field changes do not affect a running task.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String token;
		private final String userId;
		private final String oldPassword;
		private final String newPassword;

		ChangePasswordTask(String sAction, String userToken, String iCompanyUserId, String sPassword, String sNewPassword) {
			action = sAction;
			token = userToken;
			userId = iCompanyUserId;
			oldPassword = sPassword;
			newPassword = sNewPassword;
		}

		@Override
		protected Void doInBackground(Void... params) {
			apiParams.putString("sAction",action);
			apiParams.putString("sToken", token);
			apiParams.putString("iCompanyUserId", userId);
			apiParams.putString("sPassword", oldPassword);
			apiParams.putString("sNewPassword", newPassword);
			response = apiClient.send(apiParams);
			// Calls toString on the "success" entry of the reply map.
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success, OK cancels the password dialog, and the save button inside it stays
			// disabled. On failure, the server's "error" text is shown and OK enables save again
			// so the user can retry.
			if(success){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.txt_action_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										passwordDialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}else{
				String error = response.get("error").toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(error)
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.txt_action_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										saveButton.setEnabled(true);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Fetches the user record with the getUser action and shows it. The string fields it fills are
	 * later passed on by the edit-profile button.
	 */
	private class LoadProfileTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String token;
		private final String userId;

		LoadProfileTask(String sAction, String userToken, String iCompanyUserId) {
			action = sAction;
			token = userToken;
			userId = iCompanyUserId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			apiParams.putString("sAction",action);
			apiParams.putString("sToken", token);
			apiParams.putString("iCompanyUserId", userId);
			response = apiClient.send(apiParams);
			success = Boolean.parseBoolean(response.get("success").toString());
			Log.d("RESPONSE", String.valueOf(response));
			if (success) {
				try {
					// Fields are assigned in order, so a missing key stops at its getString. If
					// "Sex" is missing, for example, name, mobile, telephone and email are set
					// while gender, nationality, identity number and photo keep their earlier
					// values.
					dataArray = new JSONArray(response.get("data").toString());
					JSONObject object = dataArray.getJSONObject(0);
					userName = object.getString("Name");
					userMobile = object.getString("Mobile");
					userTelephone = object.getString("Telephone");
					userEmail = object.getString("Email");
					userGender = object.getString("Sex");
					userNationality = object.getString("Nationality");
					userIdLicense = object.getString("IdentityNo");
					userPhoto = object.getString("Photo");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("UserProfileFragment", "Fail to catch json data. ");
				}

			} else {
				// With a false success flag, no field is touched and onPostExecute leaves the
				// views unchanged.
				Log.e("UserProfileFragment", "Couldn't get any data from the url");
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (success) {
				// A photo counts as missing when it is null, the literal text "null", or blank; in
				// each of these cases both image views show the gray user icon.
				if(userPhoto!=null && !userPhoto.equals("null") && !userPhoto.trim().equals("")){
					// loadImageSync returns the bitmap directly, or null, and null falls through
					// to the gray icon.
					profileBitmap = imageLoader.loadImageSync(userPhoto);
					progressBar.setVisibility(View.GONE);
					logoCircleImage.setVisibility(View.VISIBLE);

					if (profileBitmap != null) {
						try {
							logoImage.setImageBitmap(profileBitmap);
							logoCircleImage.setImageBitmap(profileBitmap);
						} catch (Exception e) {
							Log.e("UserProfileFragment", "image loader Error :" + e.getMessage());
						}
					} else {
						logoImage.setVisibility(ImageView.VISIBLE);
						logoCircleImage.setVisibility(ImageView.VISIBLE);
						logoImage.setImageResource(R.drawable.icn_user_gray);
						logoCircleImage.setImageResource(R.drawable.icn_user_gray);
					}
				}else {
					progressBar.setVisibility(View.GONE);
					logoImage.setVisibility(ImageView.VISIBLE);
					logoCircleImage.setVisibility(ImageView.VISIBLE);
					logoCircleImage.setImageResource(R.drawable.icn_user_gray);
					logoImage.setImageResource(R.drawable.icn_user_gray);
				}

				// The text is set even when parsing stopped early, so fields that were never read
				// show as empty.
				emailView.setText(userEmail);
				mobileView.setText(userMobile);
				nationalityView.setText(userNationality);
				idLicenseView.setText(userIdLicense);
				// The edit and change-password buttons are shown only after a successful load.
				editProfileButton.setVisibility(View.VISIBLE);
				changePasswordButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
