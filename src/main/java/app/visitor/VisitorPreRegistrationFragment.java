/*
 * Collects a visitor's details and pre-registers a visit to a host unit. The host, unit and
 * schedule come from the fragment's argument Bundle. onCreate reads the session and the arguments
 * and starts two loads: the logged-in user's profile and the company's extra fields. onCreateView
 * binds the views and listeners. Submit validates the form and runs AddVisitorTask, whose success
 * handler starts the photo and QR uploads, the extra-field saves, the recurring schedule save,
 * device registration, host push notifications and a confirmation email. The photo flow (source
 * dialog, permissions, onActivityResult) leaves a scaled bitmap in photoView for that later
 * upload. The async tasks share request and response fields, so their timing matters.
 */
package app.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.gcm.VisitorRegistrar;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.helper.MultipartEntity;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.VisitHelper;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import app.qrcode.QrCodeEncoder;
import c.j.a.model.KeyValue;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the pre-registration form; it is built with the no-argument constructor and
 * must be given an argument Bundle before onCreate runs, because onCreate reads it without a null
 * check.
 */
public class VisitorPreRegistrationFragment extends  Fragment{
	private ProgressBar progressBar;
	private EditText nameEdit, mobileEdit, emailEdit, idLicenseEdit, visitorName1Edit, visitorName2Edit, visitorName3Edit, visitorName4Edit,
			visitorName5Edit, extraFieldEdit;
	private TextView extraFieldLabel;
	private LinearLayout groupLayout, visitor1Layout, visitor2Layout, visitor3Layout, visitor4Layout, visitor5Layout, rootLayout, extraFieldLayout;
	private ImageButton backButton;
	private ImageView photoView, uploadPhotoView;
	private Button cancelButton, submitButton;
	private Spinner genderSpinner, visitorGroupSpinner;
	private CountryCodePicker countryCodePicker;
	private SearchableSpinner nationalitySpinner;
	private ScrollView scrollView;
	private AlertDialog alertDialog;
	/**
	 * Values sent as the sAction request parameter; each one selects the server operation
	 * performed by the task that sends it.
	 */
	private String addPreVisitorAction = "addPreVisitor",
					addVisitorPhotoAction = "addVisitorPhoto",
					addExtraFieldAction = "addExtraField",
					getExtraFieldAction = "getExtraField";
	/**
	 * Built by setupVisitorGroupSpinner as a blank entry followed by "2" to "5"; the blank entry
	 * at index 0 counts as no selection when validating.
	 */
	private String[] visitorGroupOptions = null;
	private String[] genderOptions = null ;
	/**
	 * photoFolder, photoFileBase and timestamp are written by AddVisitorTask and read by
	 * PhotoUploadTask to build upload file names, so they must be set before an upload task
	 * starts.
	 */
	private String authToken, gender, photoFileName, photoFolder, photoFileBase, visitorName, userName, fieldId, extraFieldValue, timestamp;
	private String unitId, unitNo, block, level, street, visitPersonId, visitPersonName, visitPersonEmail, visitorId, trackingNo;
	private String userMobile, userNationality, userEmail, userSex, userIdentityNo, userPhoto;
	private String companyId, companyName, photoSetting, visitType, checkInType, purpose, checkInBy;
	private String vehicleNo, vehicleType, visitDate, visitTime, departureDate, departureTime;
	private String visitorPhone, identityNo, nationality, visitorEmail;
	/**
	 * extraFieldCount is the number of extra fields returned by the server; the field EditTexts
	 * are given view ids 0 to extraFieldCount-1, and validation and saving look them up by those
	 * ids.
	 */
	private int visitorGroupNo,extraFieldCount, backStackCount;
	private String visitor1Name="", visitor2Name="", visitor3Name="", visitor4Name="", visitor5Name="";
	/**
	 * photoTaken decides whether AddVisitorTask uploads photoView's bitmap; awaitingSettingsReturn
	 * makes onResume reopen the camera after the user comes back from the app settings screen.
	 */
	private boolean isLoggedIn=false, photoTaken=false, awaitingSettingsReturn=false;
	/**
	 * Remembers, per permission name, that the permission has been requested before; a stored true
	 * without a rationale flag sends the user to the app settings dialog instead of the system
	 * prompt.
	 */
	private SharedPreferences permissionPrefs;
	/**
	 * Index 0 is the camera and index 1 is storage; the permission checks below depend on this
	 * order.
	 */
	private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * One map per extra field, with keys FieldId and FieldName; list index j matches the EditText
	 * whose view id is j.
	 */
	private ArrayList<HashMap<String, String>> extraFieldList = new ArrayList<HashMap<String, String>>();
	/**
	 * Response map, success flag and data array shared by every task except DeviceTokenTask; each
	 * task overwrites them when its request finishes.
	 */
	HashMap<String, Object> visitorApiResponse;
	Boolean visitorApiSuccess;
	JSONArray responseArray;
	private AsyncTask<Void, Void, Boolean> registerTask;
	private String regId;
	/**
	 * Recurring-day flags default to "N" and times to empty strings; only a REGULAR visit
	 * overwrites them from the arguments, so other visit types send these defaults.
	 */
	private String startDate, endDate, sundayRecurring = "N", mondayRecurring = "N", tuesdayRecurring = "N", wednesdayRecurring = "N",
					thursdayRecurring = "N", fridayRecurring = "N", saturdayRecurring = "N",
					sundayTime = "", mondayTime = "", tuesdayTime = "", wednesdayTime = "", thursdayTime = "", fridayTime = "", saturdayTime = "";
	/**
	 * Registration type labels passed to VisitHelper.sendVisitEmail; which one is used depends on
	 * the visit type and the check-in type.
	 */
	private String visitorToken, registrationType, pendingOneIndvResidentType = "PENDING_ONE_INDV_RESIDENT", pendingOneGroupResidentType = "PENDING_ONE_GROUP_RESIDENT",
	pendingMultiResidentType = "PENDING_MULTI_RESIDENT", pendingRecurringResidentType = "PENDING_RECURRING_RESIDENT";
	/**
	 * hostUserId is set only when a user is logged in; otherwise it stays null and is sent as
	 * iVisitorMemberId.
	 */
	private String hostUserId, loggedInUserId="";
	/**
	 * requestParams is one instance reused by every task except DeviceTokenTask, which uses
	 * deviceRequestParams so that its parameters stay separate.
	 */
	MultipartParams requestParams = new MultipartParams();
	MultipartParams deviceRequestParams = new MultipartParams();
	HashMap<String, Object> deviceApiResponse;
	Boolean deviceApiSuccess;
	JSONArray deviceTokenArray;
	/**
	 * Filled by DeviceTokenTask with one DeviceToken/DeviceType map per server row, in the same
	 * order as deviceTokenArray.
	 */
	ArrayList<HashMap<String, String>> deviceTokenMaps = new ArrayList<HashMap<String, String>>();
	private String notificationMessage, notificationTitle, getUserAction = "getUser", getDeviceTokenAction = "getDeviceToken";
	private ApiHelper pushNotifier;
	SessionManager sessionManager;
	private String deviceId;

	public VisitorPreRegistrationFragment(){
		super();
	}

	/**
	 * Gathers the session and argument state and starts the network loads before any view exists;
	 * results are applied to the views later, in the tasks' onPostExecute.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

		ProgressDialog progress = new ProgressDialog(getActivity());
		sessionManager = new SessionManager(getActivity());
		pushNotifier = new ApiHelper();

		// For a logged-in user, fetchUser pre-fills the form with the user's own profile, and that
		// user becomes the visitor member sent with the registration.
		if(sessionManager.isLoggedIn())
		{
			isLoggedIn = true;

			sessionManager.checkLogin();
			HashMap<String, String> user = sessionManager.getUserDetails();
			authToken = user.get("token");
			loggedInUserId = user.get("userid");
			String companyIdValue = user.get("companyid");
			String userTypeValue = user.get("usertype");
			String companyGroupCodeValue = user.get("companytype");

			Log.d("VisitorPreRegistration", "User is Logged In.");

			fetchUser();
			// The profile photo that UserDetailTask loads into photoView counts as a taken photo,
			// so a logged-in user's picture is uploaded even if no new photo is picked.
			photoTaken = true;
			hostUserId = loggedInUserId;
		}

		//get deviceId
		deviceId = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// getArguments must not be null, and VISIT_TYPE, CHECK_IN_TYPE and SETTING_PHOTO must be
		// present, because equals is called on them here and in bindViews.
		Bundle bundle = this.getArguments();
		companyId = bundle.getString("VISIT_COMPANY_ID");
		companyName = bundle.getString("VISIT_COMPANY_NAME");
		visitPersonId = bundle.getString("VISIT_PERSON_ID");
		visitPersonName = bundle.getString("VISIT_PERSON_NAME");
		visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
		unitId = bundle.getString("VISIT_UNIT_ID");
		unitNo = bundle.getString("VISIT_UNIT_NO");
		block = bundle.getString("VISIT_BLOCK");
		level = bundle.getString("VISIT_LEVEL");
		street = bundle.getString("VISIT_STREET");

		// visitor group
		photoSetting = bundle.getString("SETTING_PHOTO");
		visitType = bundle.getString("VISIT_TYPE");
		checkInType = bundle.getString("CHECK_IN_TYPE");
		purpose = bundle.getString("PURPOSE_VISIT");
		checkInBy = bundle.getString("CHECK_IN_BY");
		vehicleType = bundle.getString("VEHICLE_TYPE");
		vehicleNo = bundle.getString("VEHICLE_NO");
		visitDate = bundle.getString("VISIT_DATE");
		visitTime = bundle.getString("VISIT_TIME");
		departureDate = bundle.getString("DEPARTURE_DATE");
		departureTime = bundle.getString("DEPARTURE_TIME");

		// Only a REGULAR visit reads the start and end dates and the per-day flags and times;
		// AddVisitorTask sends them on through RegularScheduleTask.
		if(visitType.equals("REGULAR")) {
			startDate = bundle.getString("START_DATE");
			endDate = bundle.getString("END_DATE");
			sundayRecurring = bundle.getString("RECURRING_SUNDAY");
			mondayRecurring = bundle.getString("RECURRING_MONDAY");
			tuesdayRecurring = bundle.getString("RECURRING_TUESDAY");
			wednesdayRecurring = bundle.getString("RECURRING_WEDNESDAY");
			thursdayRecurring = bundle.getString("RECURRING_THURSDAY");
			fridayRecurring = bundle.getString("RECURRING_FRIDAY");
			saturdayRecurring = bundle.getString("RECURRING_SATURDAY");
			sundayTime = bundle.getString("RECURRING_SUNDAY_TIME");
			mondayTime = bundle.getString("RECURRING_MONDAY_TIME");
			tuesdayTime = bundle.getString("RECURRING_TUESDAY_TIME");
			wednesdayTime = bundle.getString("RECURRING_WEDNESDAY_TIME");
			thursdayTime = bundle.getString("RECURRING_THURSDAY_TIME");
			fridayTime = bundle.getString("RECURRING_FRIDAY_TIME");
			saturdayTime = bundle.getString("RECURRING_SATURDAY_TIME");
		}

		Log.d("VisitorPreRegistration", "bundle: "+bundle);
		// Starts loading the extra fields early; its onPostExecute adds views to extraFieldLayout,
		// which bindViews sets, so the layout must exist by the time the response arrives.
		fetchExtraFields();

	}
	/**
	 * Inflates the form, binds every view field and then attaches listeners; setupClickListeners
	 * needs the fields that bindViews assigns, so the two calls must stay in this order.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_pre_registration3, container, false);

		bindViews(rootView);

		setupClickListeners();

		return rootView;
	}
	/**
	 * After the user returns from the app settings screen opened by takePhoto, the camera opens
	 * automatically once camera permission is granted.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (awaitingSettingsReturn && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			openImagePicker(1);
		}
	}

	/**
	 * Handles three kinds of result: request codes 1 (camera) and 2 (gallery) put a scaled bitmap
	 * into photoView, while 101 and 103 come back from the app settings screen and retry the
	 * picker if the permission is now granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		File photo;

		// The settings screens return without RESULT_OK, so codes 101 and 103 are handled in the
		// else branches below, not in this one.
		if (resultCode == getActivity().RESULT_OK) {
			if (requestCode == 1) {
				/**
				 * this for load photo from camera
				 */
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// The camera wrote temp.jpg into the same directory that takePhoto and
					// openImagePicker chose for this SDK level; the loop below looks for it there.
					photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
				} else {
					photo = new File(Environment.getExternalStorageDirectory().toString());
				}
				// If temp.jpg is missing, photo is still the directory; decodeFile then gives
				// null, createScaledBitmap throws, and the outer catch leaves photoView unchanged.
				for (File temp : photo.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						photo = temp;
						break;
					}
				}

				try {

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

					String tempPhotoFileName = photo.getAbsolutePath();
					Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFileName, bitmapOptions);

					// Scaling photo before attaching it
					int newSize = (int) getResources().getDimension(R.dimen.imgview_img_width);
					// Scales to the image view's width and height dimensions, for example 200×200
					// px, without keeping the aspect ratio; this bitmap is what AddVisitorTask
					// later compresses and uploads.
					bitmap = Bitmap.createScaledBitmap(bitmap, newSize, (int) getResources().getDimension(R.dimen.imgview_img_height), true);
					photoView.setImageBitmap(bitmap);

					// The scaled bitmap is already in memory, so temp.jpg is deleted first, and a
					// copy is saved under a millisecond-timestamp name such as 1234567890123.jpg
					// in a fixed folder on external storage.
					String path2 = Environment.getExternalStorageDirectory() + File.separator + "ioicommunity" + File.separator + "default";
					OutputStream outFile;
					photo.delete();
					File file2 = new File(path2, String.valueOf(System.currentTimeMillis()) + ".jpg");

					try {
						Bitmap temp = bitmap;

						outFile = new FileOutputStream(file2);
						temp.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();

					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
				// Gallery result: the image's file path is read from the MediaStore DATA column
				// and the file is decoded from that path, then scaled like the camera photo.
				try {
					/**
					 * this for load photo from gallery
					 */
					Uri selectedImage = data.getData();
					String picturePath = "";
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();

					Bitmap bmp = BitmapFactory.decodeFile(picturePath);
					bmp = Bitmap.createScaledBitmap(bmp, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
					Log.w("VisitorPreRegistration", "" + picturePath);

					photoView.setImageBitmap(bmp);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Set for any successful result, even when decoding failed in a catch above; the
			// upload then uses whatever photoView holds.
			photoTaken=true;
		} else if(requestCode==101){
			if(ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
				awaitingSettingsReturn=false;
				openImagePicker(1);
			}
		} else if(requestCode==103) {
			if(ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED){
				openImagePicker(2);
			}
		}
	}
	/**
	 * Finds every form view and applies the argument settings: GROUP check-in shows the group
	 * section, and SETTING_PHOTO "0" hides the upload icon and disables clicks on the photo. It
	 * then fills the three spinners.
	 */
	public void bindViews(View view) {
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		submitButton = (Button) view.findViewById(R.id.btn_submit);
		backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
		photoView = (ImageView) view.findViewById(R.id.img_photo);
		uploadPhotoView = (ImageView) view.findViewById(R.id.img_upload_photo);
		progressBar = (ProgressBar) view.findViewById(R.id.pBar);
		nameEdit = (EditText) view.findViewById(R.id.edt_name);
		nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
		genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
		mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
		emailEdit = (EditText) view.findViewById(R.id.edt_email);
		idLicenseEdit = (EditText) view.findViewById(R.id.edt_id_license);
		visitorGroupSpinner = (Spinner) view.findViewById(R.id.spin_visitor_group_no);
		scrollView = (ScrollView) view.findViewById(R.id.sv_content);
		rootLayout = (LinearLayout) view.findViewById(R.id.linear_root);
		groupLayout = (LinearLayout) view.findViewById(R.id.linear_visitor_group);
		visitor1Layout = (LinearLayout) view.findViewById(R.id.linear_visitor1);
		visitor2Layout = (LinearLayout) view.findViewById(R.id.linear_visitor2);
		visitor3Layout = (LinearLayout) view.findViewById(R.id.linear_visitor3);
		visitor4Layout = (LinearLayout) view.findViewById(R.id.linear_visitor4);
		visitor5Layout = (LinearLayout) view.findViewById(R.id.linear_visitor5);
		visitorName1Edit = (EditText) view.findViewById(R.id.edt_visitor_name1);
		visitorName2Edit = (EditText) view.findViewById(R.id.edt_visitor_name2);
		visitorName3Edit = (EditText) view.findViewById(R.id.edt_visitor_name3);
		visitorName4Edit = (EditText) view.findViewById(R.id.edt_visitor_name4);
		visitorName5Edit = (EditText) view.findViewById(R.id.edt_visitor_name5);
		extraFieldLayout = (LinearLayout) view.findViewById(R.id.linear_extra);
		countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
		countryCodePicker.setTypeFace(Typeface.SERIF, Typeface.NORMAL);

		if (checkInType.equalsIgnoreCase("GROUP")) {
			groupLayout.setVisibility(View.VISIBLE);
		}
		if (photoSetting.equals("0")) {
			uploadPhotoView.setVisibility(View.GONE);
			photoView.setClickable(false);
		}

		// Without a login there is no profile photo to load, so the progress bar is shown for one
		// second before the grey placeholder appears, matching the loading look of the logged-in
		// path.
		if (!isLoggedIn) {
			progressBar.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
			uploadPhotoView.setVisibility(View.GONE);
			photoView.setImageResource(R.drawable.icn_user_gray);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					photoView.setVisibility(View.VISIBLE);
					uploadPhotoView.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}

		setupGenderSpinner();
		setupNationalitySpinner();
		setupVisitorGroupSpinner();

		// Captured once while binding; the cancel button uses it to choose between replacing the
		// fragment and popping a named back stack entry.
		backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
	}
	/**
	 * Every touch listener returns false, so the touch still reaches the view after the keyboard
	 * is hidden; the focus listeners hide the keyboard when an edit field loses focus.
	 */
	public void setupClickListeners() {
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}

				return false;
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}

				return false;
			}
		});

		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		idLicenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		visitorName1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		visitorName2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		visitorName3Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		visitorName4Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		visitorName5Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		genderSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}

				return false;
			}
		});

		nationalitySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}

				return false;
			}
		});

		countryCodePicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}

				return false;
			}
		});

		// With an empty back stack (count 0 when the form was bound), the stack is cleared and the
		// search fragment replaces the container; otherwise popping returns to the search screen.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backStackCount == 0) {
					SearchNeighbourhoodFragment fragHome = new SearchNeighbourhoodFragment();
					popBackStack();

					androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.frame_container, fragHome);
					transaction.commit();


				} else {
					// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named
					// SearchNeighbourhoodFragmentNew is popped as well as everything above it.
					getActivity().getSupportFragmentManager().popBackStack("SearchNeighbourhoodFragmentNew", 1);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Opens the take-photo or choose-from-gallery dialog; when SETTING_PHOTO is "0", bindViews
		// has disabled clicks on this view.
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.hasFocus()) {
					hideKeyboard(v);
				}
				showPhotoSourceDialog();
			}
		});

		// Exceptions from validation or submission are logged rather than thrown, so a failure
		// leaves the form on screen.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					hideKeyboard(v);
					validateAndSubmit("Submit");
				}catch(Exception e){
					Log.e("VisitorPreRegistration", "Error :"+e);
				}
			}
		});
	}
	/**
	 * Position 0 sets gender to "M" and position 1 sets "F"; gender is only assigned through this
	 * listener, and UserDetailTask selects the position that matches the profile's Sex value.
	 */
	public void setupGenderSpinner() {
		genderOptions = new String[2];
		genderOptions[0] = getResources().getString(R.string.txt_male);
		genderOptions[1] = getResources().getString(R.string.txt_female);

		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View v,
									   int i, long lng) {

				if (i == 0) {
					gender = "M";

					if (!photoTaken) {
						photoView.setImageResource(R.drawable.icn_user_gray);
					}

				} else if (i == 1) {
					gender = "F";
					if (!photoTaken)
						photoView.setImageResource(R.drawable.icn_user_gray);
				}
			}

			public void onNothingSelected(AdapterView<?> adapter) {}

		});

		ArrayAdapter dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, genderOptions) {

		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		genderSpinner.setAdapter(dataAdapter);
	}


	/**
	 * The listener hides all five visitor-name rows on every selection; validateAndSubmit reads
	 * and checks only rows that are visible.
	 */
	public void setupVisitorGroupSpinner() {

		visitorGroupOptions = new String[5];
		visitorGroupOptions[0] = "";
		visitorGroupOptions[1] = "2";
		visitorGroupOptions[2] = "3";
		visitorGroupOptions[3] = "4";
		visitorGroupOptions[4] = "5";

		visitorGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
				visitor1Layout.setVisibility(View.GONE);
				visitor2Layout.setVisibility(View.GONE);
				visitor3Layout.setVisibility(View.GONE);
				visitor4Layout.setVisibility(View.GONE);
				visitor5Layout.setVisibility(View.GONE);
			}

			public void onNothingSelected(AdapterView<?> adapter) {

			}

		});

		ArrayAdapter dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, visitorGroupOptions){
			// Position 0 (the blank option) is drawn as a zero-height, GONE TextView, so it never
			// appears in the drop-down; null is passed instead of convertView so that this blank
			// view is not recycled into a real row.
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = null;
				if(position == 0){
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;
				}else{
					v = super.getDropDownView(position, null, parent);

				}
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visitorGroupSpinner.setAdapter(dataAdapter);
	}
	/**
	 * Labels come from the local country table: the nationality value, or the country name when
	 * the value is blank, after a leading "Malaysian" entry. Duplicates are then removed, keeping
	 * the first occurrence.
	 */
	public void setupNationalitySpinner() {

		DatabaseHelper db = new DatabaseHelper(getActivity());

		List<KeyValue> countryLists = db.getAllCountries();
		List<String> labels = new ArrayList();
		labels.add("Malaysian");

		String name, nationality;
		// KeyValue's getKey is used as the name and getValue as the nationality text.
		for (KeyValue kv : countryLists) {
			nationality = kv.getValue();
			name = kv.getKey();
			if (nationality.trim().equals("")) {
				labels.add(name);
			} else {
				labels.add(nationality);
			}
		}

		// remove duplicates
		for (int i = 0; i< labels.size(); i++) {
			for (int j = i + 1; j< labels.size(); j++) {
				if (labels.get(i).equals(labels.get(j)))
				{
					// j-- compensates for the left shift after a removal, so the element that
					// moves into index j is compared too. Example: [Malaysian, Malaysian, French]
					// with i=0 removes index 1, j goes back to 0 and then 1, and French is
					// compared next.
					labels.remove(j--);
				}
			}
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change, labels) {
			// As in the group spinner, position 0 ("Malaysian") is hidden from the drop-down; it
			// can only be the default or the programmatic selection.
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = null;
				if(position == 0){
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;
				}else{
					v = super.getDropDownView(position, null, parent);

				}
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};

		// Drop down layout style
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		nationalitySpinner.setAdapter(dataAdapter);
		nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
	}
	/**
	 * Starts UserDetailTask only when the network is available and the host is reachable;
	 * otherwise it shows an alert whose message says which of the two checks failed.
	 */
	public void fetchUser() {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				new UserDetailTask(getUserAction, authToken, loggedInUserId).execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgress();
				String errMsg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showAlert(getActivity(), errMsg, false);
			}

		} else {
			String errMsg = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showAlert(getActivity(), errMsg, true);
		}
	}
	/**
	 * Same connectivity gate as fetchUser, but it starts ExtraFieldLoadTask for companyId.
	 */
	public void fetchExtraFields() {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				new ExtraFieldLoadTask(getExtraFieldAction, companyId).execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgress();
				String errMsg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showAlert(getActivity(), errMsg, false);
			}

		} else {
			String errMsg = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showAlert(getActivity(), errMsg, true);
		}
	}
	/**
	 * Requests a camera capture into temp.jpg through a FileProvider URI. The camera opens only
	 * when both camera and storage are granted. Otherwise the user sees a rationale dialog, a
	 * settings dialog (after a previous request), or the system prompt with code 100.
	 */
	public void takePhoto(){
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		/**
		 * the camera writes the photo to temp.jpg
		 */
		File photo;
		// From Android R, the file lives in the app's external Pictures directory; earlier
		// versions use the root of external storage. onActivityResult looks in the same place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			 photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
		} else {
			 photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		}

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo));

		// Both permissions are required, because the capture is written to a file the app then
		// reads and re-saves on external storage.
		if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
				== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
				== PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(cameraIntent, 1);
			CommonUtilities.isWebViewOpen = true;
			CommonUtilities.isMenuOpen = true;
		} else {
			// The rationale dialog is shown if either permission has a pending rationale; its
			// ALLOW button asks for both again with code 100.
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
					|| androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);


				// The text describes whichever permission still wants a rationale: if only storage
				// does, the storage text is shown; if only camera does, the camera text; if both
				// do, both.
				final String dialogMessage;
				if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
					dialogMessage = "You denied storage access";
					builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
				} else if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
					dialogMessage = "You denied camera access";
					builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"));
				} else {
					dialogMessage = "You denied camera and storage access";
					builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/><b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
				}

				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(permissions,
								100);
					}
				});
				builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), dialogMessage,
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();
			} else if (permissionPrefs.getBoolean(permissions[0], false)) {

				// Reached when no rationale is pending but the permission was requested before,
				// which means the system prompt will not appear again; only the settings screen
				// can grant it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);

				builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/><b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
				builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Set before leaving for settings, so onResume (or the 101 result) reopens
						// the camera once the permission is granted there.
						awaitingSettingsReturn = true;
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						i.setData(uri);
						startActivityForResult(i, 101);
						Toast.makeText(getActivity(),
								"Go to Permissions to Grant Camera and Storage",
								Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied camera access",
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();
			} else {
				/**
				 * this request permission for using camera
				 */
				requestPermissions(permissions,
						100);
			}

			// Written after any branch where permissions are missing, so the next attempt without
			// a rationale goes to the settings dialog instead of the system prompt.
			SharedPreferences.Editor editor = permissionPrefs.edit();
			editor.putBoolean(permissions[0], true);
			editor.commit();
		}

	}
	/**
	 * Gallery version of takePhoto: it needs only storage permission. It uses request code 102 for
	 * the prompt, 103 for the settings screen and 2 for the picker result.
	 */
	public void pickPhotoFromGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		/**
		 *  this part for catch the result of selected photo from external storage
		 */
		if (ContextCompat.checkSelfPermission(getActivity(), permissions[1])
				== PackageManager.PERMISSION_GRANTED) {
			// Code 2 lands in onActivityResult's gallery branch, which reads the file path from
			// MediaStore.
			startActivityForResult(intent, 2);
			CommonUtilities.isMenuOpen = true;
		} else {

			// A pending rationale for storage shows an explanation whose ALLOW button asks again
			// with code 102.
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

				//explain to the user why the permission is needed
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);
				builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								102);
					}
				});
				builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access",
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();

			} else if (permissionPrefs.getBoolean(permissions[1], false)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);

				builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
				builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						i.setData(uri);
						startActivityForResult(i, 103);
						Toast.makeText(getActivity(), "Go to Permissions to Grant Storage",
								Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access",
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();
			}else{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						102);
			}

			// As in takePhoto, this marks storage as already requested, so a later refusal without
			// a rationale leads to the settings dialog.
			SharedPreferences.Editor editor = permissionPrefs.edit();
			editor.putBoolean(permissions[1], true);
			editor.commit();

		}
	}
	/**
	 * Sends the validated form through AddVisitorTask when the host can be reached; otherwise it
	 * shows the same alerts as the load methods.
	 */
	public void submitPreRegistration() {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				// Arguments are positional and the constructor's names differ: visitPersonId
				// becomes hostId, unitId becomes propertyId, hostUserId becomes visitorMemberId,
				// visitPersonName becomes ownerName and checkInBy becomes withVehicle. Reordering
				// them changes what the server receives.
				new AddVisitorTask(
						addPreVisitorAction,
						companyId,
						visitPersonId,
						unitId,
						hostUserId,
						unitNo,
						block,
						level,
						street,
						visitPersonName,
						visitorName,
						visitorEmail,
						visitorPhone,
						gender,
						nationality,
						identityNo,
						checkInBy,
						vehicleType,
						vehicleNo,
						visitType,
						purpose,
						checkInType,
						visitDate,
						visitTime,
						departureDate,
						departureTime,
						visitorGroupNo,
						visitor1Name,
						visitor2Name,
						visitor3Name,
						visitor4Name,
						visitor5Name
				).execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgress();
				String errMsg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showAlert(getActivity(), errMsg, false);
			}

		} else {
			String errMsg = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showAlert(getActivity(), errMsg, true);
		}
	}
	/**
	 * Only the "Submit" action does anything. All errors are cleared, then every rule is checked;
	 * each failure sets an error and overwrites focusView, so the field checked last (the name)
	 * gets focus when several fail.
	 */
	public void validateAndSubmit(String action) {
		if (action.equals("Submit")) {

			// Reset errors.
			nameEdit.setError(null);
			mobileEdit.setError(null);
			idLicenseEdit.setError(null);
			visitorName1Edit.setError(null);
			visitorName2Edit.setError(null);
			visitorName3Edit.setError(null);
			visitorName4Edit.setError(null);
			visitorName5Edit.setError(null);

			if(extraFieldCount!=0){
				for (int k = 0; k < extraFieldCount; k++) {
					// getActivity().findViewById(k) searches the whole activity for the
					// extra-field EditText whose id is k, the id set in ExtraFieldLoadTask.
					TextView extraFieldView = ((TextView) getActivity().findViewById(k));
					extraFieldView.setError(null);
				}
			}

			View focusView = null;
			boolean cancel = false;

			if(extraFieldCount!=0){
				/**
				 * if additional field is exist
				 */
				for (int k = 0; k < extraFieldCount; k++) {
					TextView extraFieldView = ((TextView) getActivity().findViewById(k));
					extraFieldValue = extraFieldView.getText().toString();

					if (TextUtils.isEmpty(extraFieldValue)) {
						extraFieldView.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = extraFieldView;
						cancel = true;
					}
				}

			}
			/**
			 * additional field ends here
			 */
			/**
			 * this code for group spinner
			 */
			boolean checkSpinner = false;
			if (checkInType.equals("GROUP")) {
				// For an ArrayAdapter the item id equals the position, so "2" at position 1 gives
				// 2 and the blank at position 0 gives 1.
				visitorGroupNo = (int) visitorGroupSpinner.getSelectedItemId() + 1;

				// Check spinner for an item
				if (visitorGroupSpinner.getSelectedItemPosition() == 0) {

					// A spinner cannot take normal focus, so this case is flagged separately and
					// later handled with requestFocusFromTouch and a toast.
					focusView = visitorGroupSpinner;

					// set this error chk to true to enable focusfromTouch
					//because spinner cannot use focus
					checkSpinner = true;

				}

				// Each name row is read and required only while its layout is visible; hidden rows
				// keep their earlier value, which starts as "".
				if (visitor1Layout.getVisibility() == View.VISIBLE) {
					visitor1Name = visitorName1Edit.getText().toString();
					if (TextUtils.isEmpty(visitor1Name)) {
						visitorName1Edit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = visitorName1Edit;
						cancel = true;
					}
				}

				if (visitor2Layout.getVisibility() == View.VISIBLE) {
					visitor2Name = visitorName2Edit.getText().toString();
					if (TextUtils.isEmpty(visitor2Name)) {
						visitorName2Edit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = visitorName2Edit;
						cancel = true;
					}
				}

				if (visitor3Layout.getVisibility() == View.VISIBLE) {
					visitor3Name = visitorName3Edit.getText().toString();
					if (TextUtils.isEmpty(visitor3Name)) {
						visitorName3Edit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = visitorName3Edit;
						cancel = true;
					}
				}

				if (visitor4Layout.getVisibility() == View.VISIBLE) {
					visitor4Name = visitorName4Edit.getText().toString();
					if (TextUtils.isEmpty(visitor4Name)) {
						visitorName4Edit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = visitorName4Edit;
						cancel = true;
					}
				}

				if (visitor5Layout.getVisibility() == View.VISIBLE) {
					visitor5Name = visitorName5Edit.getText().toString();
					if (TextUtils.isEmpty(visitor5Name)) {
						visitorName5Edit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
						focusView = visitorName5Edit;
						cancel = true;
					}
				}
			}

			/**
			 * check id/license
			 */
			identityNo = idLicenseEdit.getText().toString();
			// The ID or licence number is always required, whether or not the user is logged in.
			if (TextUtils.isEmpty(identityNo)) {
				idLicenseEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
				focusView = idLicenseEdit;
				cancel = true;
			}

			/**
			 * prepend the selected country code to the mobile number
			 */
			visitorPhone = mobileEdit.getText().toString();

			// A non-empty number gets the picked country code in front: for example, "+60" and
			// "123456789" give "+60123456789". An empty number is sent empty, because mobile is
			// not required.
			try {
				if (!TextUtils.isEmpty(visitorPhone)) {
					String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
					visitorPhone = countryCode + visitorPhone;
				}
			} catch (Exception e) {
				Log.e("VisitorPreRegistration", "Error : " + e.getMessage());
			}


			// Email is checked only while the field is visible: it must be non-empty and pass
			// CommonUtilities.isValidEmail.
			if (emailEdit.getVisibility() == View.VISIBLE) {
				visitorEmail = emailEdit.getText().toString();
				if (TextUtils.isEmpty(visitorEmail)) {
					emailEdit.setError(Html.fromHtml("<font face='serif'>" +
							getString(R.string.error_field_required) + "</font>"));
					focusView = emailEdit;
					cancel = true;
				} else if (!CommonUtilities.isValidEmail(visitorEmail)) {
					emailEdit.setError(Html.fromHtml("<font face='serif'>" +
							getString(R.string.error_invalid_email) + "</font>"));
					focusView = emailEdit;
					cancel = true;
				}
			}

			visitorName = nameEdit.getText().toString();
			if (TextUtils.isEmpty(visitorName)) {
				nameEdit.setError(Html.fromHtml("<font face='serif'>"
						+ getString(R.string.error_field_required) + "</font>"));
				focusView = nameEdit;
				cancel = true;
			}

			// The selected label is sent as is; with no other selection it is the default
			// "Malaysian" at position 0.
			nationality = nationalitySpinner.getSelectedItem().toString();

			// Submission happens only when both flags are false; whenever either flag is set, a
			// failing branch has also set focusView, so it is not null here.
			if (!cancel && !checkSpinner) {
				submitPreRegistration();
			} else {
				if (cancel) {
					focusView.requestFocus();
				}
				if (checkSpinner) {
					focusView.requestFocusFromTouch();

					Toast.makeText(getActivity(), getActivity()
									.getResources().getString(R.string.error_field_required),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Loads the logged-in user's profile with getUser and fills the form from it. onPreExecute and
	 * onPostExecute bracket the request with CommonUtilities' timeout, and a cancelled task offers
	 * a retry through the USER_DETAIL retry dialog.
	 */
	private class UserDetailTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String token;
		private final String companyUserId;
		/**
		 * self lets onPreExecute hand this task to CommonUtilities.startTimeout.
		 */
		private UserDetailTask self;

		UserDetailTask(String action, String token, String companyUserId) {
			this.action = action;
			this.token = token;
			this.companyUserId = companyUserId;
			self = this;
		}

		@Override
		protected  Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("sToken", token);
			requestParams.putString("iCompanyUserId", companyUserId);
			visitorApiResponse = apiClient.send(requestParams);
			// The response must contain a "success" key whose text parses as a boolean; anything
			// other than "true" (ignoring case) counts as failure.
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			if (visitorApiSuccess == true) {
				try {
					// Only the first object of the data array is used; its seven fields are kept
					// in fragment fields for onPostExecute.
					responseArray = new JSONArray(visitorApiResponse.get("data").toString());
					JSONObject jsonData = responseArray.getJSONObject(0);

					userName = jsonData.getString("Name");
					userNationality = jsonData.getString("Nationality");
					userMobile = jsonData.getString("Mobile");
					userEmail = jsonData.getString("Email");
					userSex = jsonData.getString("Sex");
					userIdentityNo = jsonData.getString("IdentityNo");
					userPhoto = jsonData.getString("Photo");


				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration", "Fail to catch json data. ");
				}

			} else {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			showRetryDialog("USER_DETAIL");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.startTimeout(self);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			CommonUtilities.cancelTimeout();
			// isAdded prevents view work after the fragment has left its activity;
			// visitorApiSuccess must already be set by doInBackground.
			if (isAdded() && visitorApiSuccess) {
				hostUserId = loggedInUserId;

				if (userSex.equalsIgnoreCase("M")) {
					genderSpinner.setSelection(0);
				} else if (userSex.equalsIgnoreCase("F")) {
					genderSpinner.setSelection(1);
				}
				// The server sends missing values as the text "null", which is turned into an
				// empty field instead of being shown.
				if (userName.equals("null"))
					userName = "";
				if (userEmail.equals("null"))
					userEmail = "";
				if (userMobile.equals("null"))
					userMobile = "";
				if (userIdentityNo.equals("null"))
					userIdentityNo = "";


				nameEdit.setText(userName);
				emailEdit.setEnabled(false);
				emailEdit.setText(userEmail);

				// A number that starts with "+" is linked to the picker so that the picker can
				// split off the country code; setFullNumber then selects the matching country.
				if (userMobile.contains("+")) {
					countryCodePicker.registerCarrierNumberEditText(mobileEdit);

					mobileEdit.setText(userMobile);
					countryCodePicker.setFullNumber(mobileEdit.getText().toString());


				} else {
					mobileEdit.setText(userMobile);
				}

				idLicenseEdit.setText(userIdentityNo);

				countryCodePicker.setFullNumber(mobileEdit.getText().toString());


				Log.d("Robin", "here => " + userNationality);
				// The profile may say "Malaysia", which is turned into the spinner's label
				// "Malaysian"; an empty nationality selects "Malaysian".
				if (!userNationality.equals("")) {
					if (userNationality.equals("Malaysia"))
						userNationality = "Malaysian";
					nationalitySpinner.setSelection(((ArrayAdapter) nationalitySpinner.getAdapter()).getPosition(userNationality));
				} else
					nationalitySpinner.setSelection(((ArrayAdapter) nationalitySpinner.getAdapter()).getPosition("Malaysian"));


				Log.d("Robin", "here => " + userNationality);
				if (!userNationality.equals("")) {
					if (userNationality.equals("Malaysia"))
						userNationality = "Malaysian";
					nationalitySpinner.setSelection(((ArrayAdapter) nationalitySpinner.getAdapter()).getPosition(userNationality));
				} else
					nationalitySpinner.setSelection(((ArrayAdapter) nationalitySpinner.getAdapter()).getPosition("Malaysian"));


				// ProfilePhotoTask fetches the stored photo into photoView. Without a stored
				// photo, the grey placeholder is shown after the same one-second progress display
				// that bindViews uses.
				if (!userPhoto.equals("")) {
					new ProfilePhotoTask(userPhoto, userSex, progressBar, photoView, uploadPhotoView).execute();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.GONE);
					uploadPhotoView.setVisibility(View.GONE);

					if (userSex.equals("M")) {
						photoView.setImageResource(R.drawable.icn_user_gray);
					} else if (userSex.equals("F")) {
						photoView.setImageResource(R.drawable.icn_user_gray);
					} else {
						photoView.setImageResource(R.drawable.icn_user_gray);
					}

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							photoView.setVisibility(View.VISIBLE);
							uploadPhotoView.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}
			}
		}
	}
	/**
	 * Loads the company's extra form fields with getExtraField and adds a label and a single-line
	 * EditText for each one to extraFieldLayout. Validation and saving rely on the view ids given
	 * here.
	 */
	private class ExtraFieldLoadTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String companyId;
		private ExtraFieldLoadTask self;

		ExtraFieldLoadTask(String action, String companyId) {
			this.action = action;
			this.companyId = companyId;
			self = this;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("iCompanyId", companyId);
			visitorApiResponse = apiClient.send(requestParams);
			// Overwrites the shared visitorApiResponse and visitorApiSuccess, which UserDetailTask
			// also writes.
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			if (visitorApiSuccess == true) {
				try {
					responseArray = new JSONArray(visitorApiResponse.get("data").toString());

					// The count comes from the array length before the rows are parsed;
					// onPostExecute creates this many views and reads extraFieldList by the same
					// indices.
					extraFieldCount = responseArray.length();

					for (int i=0; i<responseArray.length();i++) {
						JSONObject jsonData = responseArray.getJSONObject(i);
						String FieldId = jsonData.getString("FieldId");
						String FieldName = jsonData.getString("FieldName");

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("FieldId", FieldId);
						map.put("FieldName", FieldName);
						extraFieldList.add(map);
						Log.d("VisitorPreRegistration", String.valueOf(extraFieldList));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration", "Fail to catch json data. ");
				}
			}
			else {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			showRetryDialog("EXTRA_FIELD");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.startTimeout(self);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CommonUtilities.cancelTimeout();

			if (isAdded()) {
				if(visitorApiSuccess){
					for (int j = 0; j < extraFieldCount; j++) {
						extraFieldEdit = new EditText(getActivity());

						String FieldName = extraFieldList.get(j).get("FieldName");
						// Ids start at 0 and match list indices, so field j has view id j; these
						// plain small ids are what findViewById(k) finds during validation and
						// saving.
						extraFieldEdit.setId(j);
						extraFieldEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size_new));
						extraFieldEdit.setTextAppearance(getActivity().getApplicationContext(), R.style.TimesNewRoman);
						extraFieldEdit.setPadding(20, 0, 0, 0);

						extraFieldLabel = new TextView(getActivity());
						extraFieldLabel.setText(FieldName);
						extraFieldLabel.setTextColor(getResources().getColor(R.color.common_grey_line_color));
						extraFieldLabel.setTextAppearance(getActivity().getApplicationContext(), R.style.TimesNewRoman);
						extraFieldLabel.setAllCaps(false);
						extraFieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size_new));

						// Adding a drawable border.
						if (Build.VERSION.SDK_INT < 16) {
							// Before API 16, setBackground does not exist, so the older
							// setBackgroundDrawable is used.
							extraFieldEdit.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.custom_edittext));
						} else {
							extraFieldEdit.setBackground(getResources()
									.getDrawable(R.drawable.custom_edittext));
						}
						extraFieldEdit.setSingleLine(true);
						// Full width, the standard form field height and a 20 px bottom margin to
						// separate it from the next label.
						LinearLayout.LayoutParams extraFieldEditParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) getResources().getDimension(R.dimen.edt_form_height));
						extraFieldEditParams.setMargins(0, 0, 0, 20);
						extraFieldEdit.setLayoutParams(extraFieldEditParams);
						extraFieldLayout.addView(extraFieldLabel);
						extraFieldLayout.addView(extraFieldEdit);
					}
				}
			}
		}
	}
	/**
	 * Sends the pre-registration with addPreVisitor. On success it starts the photo and QR
	 * uploads, extra-field saves, the schedule save, device registration, host notifications and
	 * the email, then shows the success dialog. A cancelled task offers the ADD_VISITOR retry.
	 */
	private class AddVisitorTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String token, action, companyId, hostId, propertyId, visitorMemberId, unitNo, blockName, levelNo, streetName, ownerName,
							visitorName, visitorEmail, visitorContactNo, sex, nationality, identityNo, withVehicle, vehicleNo, vehicleType,
							visitPurpose, visitType, checkinType, departDate, departTime, visitDate, visitTime;
		private final int totalVisitor;
		private final String visitor1, visitor2, visitor3, visitor4, visitor5;
		private AddVisitorTask self;

		AddVisitorTask(String action, String companyId, String hostId, String propertyId,
					   String visitorMemberId, String unitNo, String blockName, String levelNo, String streetName,
					   String ownerName, String visitorName, String visitorEmail, String visitorContactNo,
					   String sex, String nationality, String identityNo, String withVehicle,
					   String vehicleType, String vehicleNo, String visitType, String visitPurpose,
					   String checkinType, String visitDate, String visitTime, String departDate,
					   String departTime, int totalVisitor, String visitor1, String visitor2,
					   String visitor3, String visitor4, String visitor5) {
			this.action = action;
			// The token comes from the fragment's authToken field, not from a parameter; without a
			// login it is null.
			this.token = authToken;
			this.companyId = companyId;
			this.hostId = hostId;
			this.propertyId = propertyId;
			this.visitorMemberId = visitorMemberId;
			this.unitNo = unitNo;
			this.blockName = blockName;
			this.levelNo = levelNo;
			this.streetName = streetName;
			this.ownerName = ownerName;
			this.visitorName = visitorName;
			this.visitorEmail = visitorEmail;
			this.visitorContactNo = visitorContactNo;
			this.sex = sex;
			this.nationality = nationality;
			this.identityNo = identityNo;
			this.withVehicle = withVehicle;
			this.vehicleType = vehicleType;
			this.vehicleNo = vehicleNo;
			this.visitType = visitType;
			this.visitPurpose = visitPurpose;
			this.checkinType = checkinType;
			this.visitDate = visitDate;
			this.visitTime = visitTime;
			this.departDate = departDate;
			this.departTime = departTime;
			this.totalVisitor = totalVisitor;
			this.visitor1 = visitor1;
			this.visitor2 = visitor2;
			this.visitor3 = visitor3;
			this.visitor4 = visitor4;
			this.visitor5 = visitor5;
			self = this;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("sToken", token);
			requestParams.putString("iCompanyId", companyId);
			// Besides the form values, the platform string and this device's ANDROID_ID are sent
			// with each registration.
			requestParams.putString("sPlatform", "ANDROID");
			requestParams.putString("sDeviceId", deviceId);
			requestParams.putString("iHostId", hostId);
			requestParams.putString("iPropertyId", propertyId);
			requestParams.putString("iVisitorMemberId", visitorMemberId);
			requestParams.putString("sUnitNo", unitNo);
			requestParams.putString("sBlockName", blockName);
			requestParams.putString("sLevelNo", levelNo);
			requestParams.putString("sStreetName", streetName);
			requestParams.putString("sOwnerName", ownerName);
			requestParams.putString("sVisitorName", visitorName);
			requestParams.putString("sVisitorEmail", visitorEmail);
			requestParams.putString("sVisitorContactNo", visitorContactNo);
			requestParams.putString("sSex", sex);
			requestParams.putString("sNationality", nationality);
			requestParams.putString("sIdentityNo", identityNo);
			requestParams.putString("sWithVehicle", withVehicle);
			requestParams.putString("sVehicleNo", vehicleNo);
			requestParams.putString("sVehicleType", vehicleType);
			requestParams.putString("sVisitType", visitType);
			requestParams.putString("sVisitPurpose", visitPurpose);
			requestParams.putString("sCheckinType", checkinType);
			requestParams.putString("sVisitDate", visitDate);
			requestParams.putString("sVisitTime", visitTime);
			requestParams.putString("sDepartDate", departDate);
			requestParams.putString("sDepartTime", departTime);
			// The total uses putInt; every other value here is sent as a string.
			requestParams.putInt("sTotalVisitor", totalVisitor);
			requestParams.putString("sVisitor1", visitor1);
			requestParams.putString("sVisitor2", visitor2);
			requestParams.putString("sVisitor3", visitor3);
			requestParams.putString("sVisitor4", visitor4);
			requestParams.putString("sVisitor5", visitor5);

			visitorApiResponse = apiClient.send(requestParams);
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			if (visitorApiSuccess == true) {
				try {
					// The first data object supplies VisitorId, TrackingNo and VisitorToken, which
					// the upload, save, notification and email steps all use.
					responseArray = new JSONArray(visitorApiResponse.get("data").toString());
					JSONObject jsonData = responseArray.getJSONObject(0);
					visitorId = jsonData.getString("VisitorId");
					trackingNo =jsonData.getString("TrackingNo");
					visitorToken =jsonData.getString("VisitorToken");

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration", "Fail to catch json data. ");
				}
			} else {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			CommonUtilities.dismissProgress();
			showRetryDialog("ADD_VISITOR");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown here, before the timeout starts, and dismissed in
			// onPostExecute or onCancelled.
			CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
			CommonUtilities.startTimeout(self);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			CommonUtilities.dismissProgress();

			CommonUtilities.cancelTimeout();

			// Everything below needs visitorId and trackingNo from a successful response; a
			// failure shows only the unsuccessful alert.
			if (visitorApiSuccess==true) {
				photoFileBase = CommonUtilities.padNumber(visitorId, 10);
				if (photoTaken) {
					try {
						// timestamp is in seconds, and the same value goes into the upload name
						// and the name recorded by PhotoUpdateTask: base B with timestamp
						// 1234567890 gives "B1234567890.jpg".
						Long tsLong = System.currentTimeMillis() / 1000;
						timestamp = tsLong.toString();
						photoFolder = "myVisitor";

						// Any failure here, such as a drawable that is not a BitmapDrawable, is
						// logged and skipped, so the QR code and later steps still run.
						Bitmap bitmapImg = ((BitmapDrawable) photoView.getDrawable()).getBitmap();

						new PhotoUploadTask().execute(bitmapImg);
						photoFileName = photoFileBase + timestamp + ".jpg";
						new PhotoUpdateTask(addVisitorPhotoAction, visitorId, photoFileName).execute();
					} catch (Exception e) {
						Log.e("VisitorPreRegistration", "Fail to save photo. Error:" + e.getMessage());
					}
				}

				/**
				 * generate the QR code from the tracking number and upload it
				 */
				String qrInputText = trackingNo;
				// The QR code encodes the tracking number at size 200; PhotoUploadTask names
				// uploads outside the "myVisitor" folder as photoFileBase + ".jpg".
				String qrcodeFormat = com.google.zxing.BarcodeFormat.QR_CODE.toString();

				QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrInputText, null,
						"TEXT_TYPE", qrcodeFormat, 200);
				Bitmap bitmapQRCode = null;
				try {
					bitmapQRCode = qrCodeEncoder.encodeAsBitmap();
					photoFolder = "myQRCode";
					new PhotoUploadTask().execute(bitmapQRCode);

				} catch (com.google.zxing.WriterException e) {
					e.printStackTrace();
				}

				if (extraFieldCount != 0) {
					/**
					 * if additional field is exist
					 */
					for (int k = 0; k < extraFieldCount; k++) {
						// Each extra field's value is read from the view whose id is k and saved
						// with the FieldId at the same list index, one ExtraFieldSaveTask per
						// field.
						TextView extraFieldView = ((TextView) getActivity().findViewById(k));
						extraFieldValue = extraFieldView.getText().toString();
						fieldId = extraFieldList.get(k).get("FieldId");

						new ExtraFieldSaveTask(addExtraFieldAction, fieldId, visitorId, extraFieldValue).execute();
					}
				}
				/**
				 * additional field ends here
				 */

				if (visitType.equals("REGULAR")) {
					// Only a REGULAR visit saves the per-day schedule, with the times in the form
					// they arrived in; the email step below reformats them afterwards.
					new RegularScheduleTask(
							"addRegularSchedule",
							visitorId,
							sundayRecurring,
							mondayRecurring,
							tuesdayRecurring,
							wednesdayRecurring,
							thursdayRecurring,
							fridayRecurring,
							saturdayRecurring,
							sundayTime,
							mondayTime,
							tuesdayTime,
							wednesdayTime,
							thursdayTime,
							fridayTime,
							saturdayTime,
							startDate,
							endDate
					).execute();
				}
				registerDeviceAndNotify();

				notificationTitle = getResources().getString(R.string.txt_new_prereg);
				// The title and message are set before DeviceTokenTask starts, because its
				// onPostExecute reads them; "[name]" in the template is replaced with the
				// visitor's name.
				notificationMessage = getResources().getString(R.string.txt_prereg_confirm_acceptance).replace("[name]", visitorName);

				// Fetches the host's device tokens (visitPersonId) so that each host device can be
				// notified.
				new DeviceTokenTask(getDeviceTokenAction, companyId, visitPersonId).execute();

				purpose = CommonUtilities.formatPurpose(purpose);

				VisitHelper visitor = new VisitHelper();

				// ONE visits choose the group or individual type from checkInType; MULTIPLE and
				// REGULAR each have their own type and their own sendVisitEmail overload with
				// different arguments.
				if (visitType.equals("ONE")) {
					if (checkInType.equals("GROUP")) {
						registrationType = pendingOneGroupResidentType;
					} else {
						registrationType = pendingOneIndvResidentType;
					}
					visitor.sendVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName,
							visitorName, purpose, visitDate, visitTime, visitor1Name, visitor2Name, visitor3Name, visitor4Name, visitor5Name,
							visitorToken, companyName, String.valueOf(visitorGroupNo));
				}

				if (visitType.equals("MULTIPLE")) {
					registrationType = pendingMultiResidentType;
					visitor.sendVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName, visitorName, purpose, visitDate, visitTime,
							departureDate, departureTime, visitorToken, companyName);
				}

				if (visitType.equals("REGULAR")) {

					// Only non-empty times are formatted; days that are not scheduled keep "" in
					// the email.
					if (!sundayTime.equals(""))
						sundayTime = CommonUtilities.formatTime(sundayTime);
					if (!mondayTime.equals(""))
						mondayTime = CommonUtilities.formatTime(mondayTime);
					if (!tuesdayTime.equals(""))
						tuesdayTime = CommonUtilities.formatTime(tuesdayTime);
					if (!wednesdayTime.equals(""))
						wednesdayTime = CommonUtilities.formatTime(wednesdayTime);
					if (!thursdayTime.equals(""))
						thursdayTime = CommonUtilities.formatTime(thursdayTime);
					if (!fridayTime.equals(""))
						fridayTime = CommonUtilities.formatTime(fridayTime);
					if (!saturdayTime.equals(""))
						saturdayTime = CommonUtilities.formatTime(saturdayTime);

					registrationType = pendingRecurringResidentType;
					visitor.sendVisitEmail(registrationType, visitPersonEmail, trackingNo, visitPersonName,
							visitorName, purpose, sundayRecurring, mondayRecurring, tuesdayRecurring, wednesdayRecurring, thursdayRecurring,
							fridayRecurring, saturdayRecurring, sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime,
							saturdayTime, startDate, endDate, visitorToken, companyName);
				}

				showSuccessDialog();
			} else {
				CommonUtilities.showAlert(getActivity(), getResources().getString(R.string.txt_registration_unsuccessful), false);
			}
		}
	}
	/**
	 * Compresses a bitmap to JPEG at quality 50 and sends it as a multipart POST to the app
	 * server's upload_file.php, with the file name built from the shared naming fields. A null
	 * bitmap is ignored.
	 */
	private class PhotoUploadTask extends AsyncTask<Bitmap, Void, Void> {

		@Override
		protected Void doInBackground(Bitmap... params) {
			if ( params[0] == null ) {
				return null;
			}

			Bitmap bm = params[0];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object
			byte[] byteArrayImage = baos.toByteArray();
			ByteArrayInputStream fis = new ByteArrayInputStream(byteArrayImage);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");

			MultipartEntity mpEntity = new MultipartEntity();

			// Visitor photos get base + timestamp + ".jpg", matching PhotoUpdateTask's file name;
			// other folders get base + ".jpg".
			if (photoFolder.equals("myVisitor")) {
				mpEntity.addPart(photoFolder, photoFileBase + timestamp + ".jpg", fis);
			} else {
				mpEntity.addPart(photoFolder, photoFileBase + ".jpg", fis);
			}

			httppost.setEntity(mpEntity);
			Log.i("VisitorPreRegistration", "request " + httppost.getRequestLine());
			HttpResponse response = null;
			// Transport errors are only printed; the streams are still closed below, and no result
			// reaches the caller.
			try {
				response = httpclient.execute(httppost);
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null)
				Log.i("VisitorPreRegistration", "response " + response.getStatusLine().toString());

			try {
				fis.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			try {
				baos.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}
	/**
	 * Records the uploaded photo's file name against the visitor with addVisitorPhoto; the result
	 * is stored in the shared fields but not acted on.
	 */
	private class PhotoUpdateTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String visitorId, photoUrl;

		PhotoUpdateTask(String action, String visitorId, String photoUrl) {
			this.action = action;
			this.visitorId = visitorId;
			this.photoUrl = photoUrl;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("iVisitorId", visitorId);
			requestParams.putString("sPhoto", photoUrl);

			visitorApiResponse = apiClient.send(requestParams);
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Fetches the host's device tokens and sends a push notification to each. It uses
	 * deviceRequestParams and the device response fields, so it does not mix with the tasks that
	 * share requestParams.
	 */
	private class DeviceTokenTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action;
		private final String companyId;
		private final String companyUserId;

		DeviceTokenTask(String action, String companyId, String companyUserId) {
			this.action = action;
			this.companyId = companyId;
			this.companyUserId = companyUserId;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			deviceRequestParams.putString("sAction", action);
			deviceRequestParams.putString("iCompanyId", companyId);
			deviceRequestParams.putString("iCompanyUserId", companyUserId);
			deviceApiResponse = apiClient.send(deviceRequestParams);
			deviceApiSuccess = Boolean.parseBoolean(deviceApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(deviceApiResponse));
			if (deviceApiSuccess == true) {
				try {
					deviceTokenArray = new JSONArray(deviceApiResponse.get("data").toString());
					// Each row adds one map to deviceTokenMaps in array order; onPostExecute reads
					// the map at the same index as the array.
					for(int i=0; i<deviceTokenArray.length();i++) {
						JSONObject jsonData = deviceTokenArray.getJSONObject(i);
						String DeviceToken = jsonData.getString("DeviceToken");
						String DeviceType = jsonData.getString("DeviceType");

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("DeviceToken", DeviceToken);
						map.put("DeviceType", DeviceType);
						deviceTokenMaps.add(map);
						Log.d("VisitorPreRegistration", "HERE IS THE DEVICE TOKEN:"+deviceTokenMaps);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("VisitorPreRegistration", "Fail to catch json data. ");
				}
			} else {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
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

			if (isAdded() && visitorApiSuccess && deviceTokenArray != null) {
				for(int i=0; i<deviceTokenArray.length();i++) {
					try {
						// Each send is caught separately, so one failing token does not stop
						// notifications to the remaining devices.
						String deviceToken = deviceTokenMaps.get(i).get("DeviceToken");
						String deviceType = deviceTokenMaps.get(i).get("DeviceType");

						pushNotifier.sendPushNotification(deviceToken, deviceType, notificationTitle, notificationMessage, "NOTIFICATION", loggedInUserId, visitorId);
					} catch (Exception e) {
						Log.e("VisitorPreRegistration","ERROR :"+ e.getMessage());
					}
				}
			}

		}
	}
	/**
	 * Saves a REGULAR visitor's weekly schedule with addRegularSchedule: seven day flags, seven
	 * times, and the start and end dates.
	 */
	private class RegularScheduleTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action, visitorId, sunday, monday, tuesday, wednesday, thursday, friday, saturday, sundayTime, mondayTime, tuesdayTime,
				wednesdayTime, thursdayTime, fridayTime, saturdayTime, startDate, endDate;

		RegularScheduleTask(String action, String visitorId, String sunday, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday,
							String sundayTime, String mondayTime, String tuesdayTime, String wednesdayTime, String thursdayTime, String fridayTime,
							String saturdayTime, String startDate, String endDate) {
			this.action = action;
			this.visitorId = visitorId;
			this.sunday = sunday;
			this.monday = monday;
			this.tuesday = tuesday;
			this.wednesday = wednesday;
			this.thursday = thursday;
			this.friday = friday;
			this.saturday = saturday;
			this.sundayTime = sundayTime;
			this.mondayTime = mondayTime;
			this.tuesdayTime = tuesdayTime;
			this.wednesdayTime = wednesdayTime;
			this.thursdayTime = thursdayTime;
			this.fridayTime = fridayTime;
			this.saturdayTime = saturdayTime;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("iVisitorId", visitorId);
			requestParams.putString("sSunday", sunday);
			requestParams.putString("sMonday", monday);
			requestParams.putString("sTuesday", tuesday);
			requestParams.putString("sWednesday", wednesday);
			requestParams.putString("sThursday", thursday);
			requestParams.putString("sFriday", friday);
			requestParams.putString("sSaturday", saturday);
			requestParams.putString("sSundayTime", sundayTime);
			requestParams.putString("sMondayTime", mondayTime);
			requestParams.putString("sTuesdayTime", tuesdayTime);
			requestParams.putString("sWednesdayTime", wednesdayTime);
			requestParams.putString("sThursdayTime", thursdayTime);
			requestParams.putString("sFridayTime", fridayTime);
			requestParams.putString("sSaturdayTime", saturdayTime);
			requestParams.putString("sStartDate", startDate);
			requestParams.putString("sEndDate", endDate);

			visitorApiResponse = apiClient.send(requestParams);
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			// Failure is only logged; nothing is reported on screen.
			if (isAdded() && !visitorApiSuccess) {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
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

		}
	}
	/**
	 * Saves one extra-field value for the visitor with addExtraField; AddVisitorTask starts one of
	 * these for each field.
	 */
	private class ExtraFieldSaveTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient apiClient = new WebServiceClient();
		private final String action, fieldId, visitorId, fieldValue;

		ExtraFieldSaveTask(String action, String fieldId, String visitorId, String fieldValue) {
			this.action = action;
			this.fieldId = fieldId;
			this.visitorId = visitorId;
			this.fieldValue = fieldValue;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			/**
			 * The request parameters
			 */
			requestParams.putString("sAction", action);
			requestParams.putString("iFieldId", fieldId);
			requestParams.putString("iVisitorId", visitorId);
			requestParams.putString("sValue", fieldValue);

			visitorApiResponse = apiClient.send(requestParams);
			visitorApiSuccess = Boolean.parseBoolean(visitorApiResponse.get("success").toString());
			Log.d("RESPONSE", String.valueOf(visitorApiResponse));
			if (!visitorApiSuccess) {
				Log.e("VisitorPreRegistration", "Couldn't get any data from the url");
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
		}
	}

	/**
	 *  Dialogs
	 */
	private void showPhotoSourceDialog() {
		// The tapped entry is identified by comparing its text with the same string resources;
		// take photo runs takePhoto, gallery runs pickPhotoFromGallery, and cancel only closes the
		// dialog.
		final CharSequence[] xyz = {
				getActivity().getResources().getString(R.string.txt_take_photo),
				getActivity().getResources().getString(R.string.txt_choose_from_gallery),
				getActivity().getResources().getString(R.string.txt_action_cancel)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().
				getString(R.string.txt_add_photo));

		builder.setItems(xyz, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (xyz[item].equals(getActivity().getResources().
						getString(R.string.txt_take_photo))) {
					takePhoto();
				} else if (xyz[item].equals(getActivity().getResources().getString(R.string.txt_choose_from_gallery))) {
					pickPhotoFromGallery();
				} else if (xyz[item].equals(getActivity().getResources().getString(R.string.txt_action_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	/**
	 * Timeout dialog for the given action key. OK repeats the matching request (EXTRA_FIELD,
	 * USER_DETAIL or ADD_VISITOR). Cancel leaves the screen for the two load actions but only
	 * closes the dialog for ADD_VISITOR, so the filled form stays.
	 */
	private void showRetryDialog(final String action) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View dialogView = factory.inflate(R.layout.dialog_common_two_button, null);
		AlertDialog.Builder dialogAlertBuilder = new AlertDialog.Builder(getActivity());
		dialogAlertBuilder.setView(dialogView);
		// The dialog cannot be dismissed without a button, so one of the two handlers always
		// decides what happens next.
		dialogAlertBuilder.setCancelable(false);

		LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
		Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative);
		Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive);
		TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
		ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
		try{
			btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
			btnPositive.setText(getResources().getString(R.string.txt_action_ok));
			tvMsg.setText(getResources().getString(R.string.txt_request_time_out));
			imgIcon.setImageResource(R.drawable.icn_dashboard_ineighbour);
		}catch(Exception e){
			Log.e("VisitorPreRegistration", ""+e.getMessage());
		}

		alertDialog = dialogAlertBuilder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (action.equals("EXTRA_FIELD")) {
					fetchExtraFields();
				} else if (action.equals("USER_DETAIL")) {
					fetchUser();
				}else if (action.equals("ADD_VISITOR")) {
					submitPreRegistration();
				}
			}
		});
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (action.equals("EXTRA_FIELD") || action.equals("USER_DETAIL")) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});

	}

	/**
	 * Shown after a successful registration; OK clears the whole back stack and replaces the
	 * container with the search fragment.
	 */
	private void showSuccessDialog() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View dialogView = factory.inflate(R.layout.dialog_action_success, null);
		AlertDialog.Builder dialogAlertBuilder = new AlertDialog.Builder(getActivity());
		dialogAlertBuilder.setView(dialogView);
		dialogAlertBuilder.setCancelable(false);

		Button btnOK = (Button) dialogView.findViewById(R.id.btn_ok);
		TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
		LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

		try{
			tvMsg.setText(getResources().getString(R.string.txt_pre_registration_success));
		}catch(Exception e){
			Log.e("VisitorPreRegistration", ""+e.getMessage());
		}

		alertDialog = dialogAlertBuilder.create();

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				SearchNeighbourhoodFragment fragHome = new SearchNeighbourhoodFragment();
				popBackStack();
				androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.frame_container, fragHome);
				transaction.commit();
			}
		});
	}
	// push notification
	private void registerDeviceAndNotify()
	{
		// When push is enabled, the device is registered with GCM and the display-message receiver
		// is registered; regId stays null when push is disabled.
		if(!CommonUtilities.isPushDisabled())
		{
		/**
		 * this for get Registration Id from google
		 */
			com.google.android.gcm.GCMRegistrar.checkDevice(getActivity());
			com.google.android.gcm.GCMRegistrar.checkManifest(getActivity());
			getActivity().registerReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ioicommunity.DISPLAY_MESSAGE"));
			regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(getActivity());
			// An empty registration id starts a new GCM registration; the regId used below is the
			// one read before that call.
			if (regId.equals("")) {
				com.google.android.gcm.GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
			}
			Log.i("VisitorPreRegistration", "Device registered: regId = " + regId);
		}
		// Sets CommonUtilities static fields and passes them, with the visitor id and regId, to
		// VisitorRegistrar.register; registration runs only when regId is not empty.
		registerTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				CommonUtilities.dateTimeFormatPattern="android";
				CommonUtilities.lastSelectedTime="VISITOR_"+visitorId;
				CommonUtilities.lastNotificationId="Y";
				CommonUtilities.lastSelectedDate= Build.MODEL;
				CommonUtilities.residentRoleCode=deviceId;

				try {
					if (!regId.equals("")) {

						VisitorRegistrar.register(getActivity(), visitorId,
								companyId,
								CommonUtilities.dateTimeFormatPattern,
								CommonUtilities.lastSelectedTime,
								CommonUtilities.lastNotificationId,
								CommonUtilities.lastSelectedDate,
								regId,
								deviceId);
					}
				}
				catch (NullPointerException e) {
					// With push disabled, regId is still null, so regId.equals throws; this catch
					// logs that case apart from other null errors.
					if (regId == null)
						Log.i("VisitorPreRegistration", "No need to worry, regId is null because it's in emulator");
					else
						Log.e("VisitorPreRegistration", "Please check this error:" + e);
				}

				return null;
			}
		};
		registerTask.execute(null, null, null);

	}
	/**
	 * Cancels a running registration task, then unregisters the receiver inside a try;
	 * unregisterReceiver throws when the receiver was never registered, which happens whenever
	 * registerDeviceAndNotify did not run.
	 */
	@Override
	public void onDestroy() {
		if (registerTask != null) {
			registerTask.cancel(true);

		}
		try {
			getActivity().unregisterReceiver(displayMessageReceiver);
			com.google.android.gcm.GCMRegistrar.onDestroy(getActivity());
		}
		catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}
	/**
	 * Pops back to the first back stack entry, that entry included (flag 1), which empties the
	 * stack; nothing happens when it is already empty.
	 */
	private void popBackStack() {
		androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(manager.getBackStackEntryAt(0).getId(), 1);
		}

	}



	/**
	 * Code 100 (camera and storage) opens the camera once every result is granted; code 102
	 * (storage) opens the gallery once it is granted. Otherwise a rationale dialog or a toast is
	 * shown.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			boolean allPermissionsGranted = false;

			// Stops at the first refusal: [GRANTED, DENIED] ends false at i=1. An empty array, as
			// from a cancelled request, leaves the value false.
			for (int i = 0; i < grantResults.length; i++) {
				allPermissionsGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				if (!allPermissionsGranted)
					break;
			}
			if (allPermissionsGranted) {
				openImagePicker(1);
			} else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.CAMERA)) {
				// The camera rationale takes precedence: its ALLOW button asks for the camera
				// alone, still with code 100, so this handler checks the answer again.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);

				builder.setMessage("This lets you use your camera inside of Resident Portal");
				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[]{Manifest.permission.CAMERA},
								100);
					}
				});
				builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied camera access",
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();
			} else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Storage rationale: a new request uses code 102, so a grant there leads to the
				// gallery rather than the camera.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				/**  create a TextView and use it to set the dialog title  */
				TextView myMsg = new TextView(getActivity());
				myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
				myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
				myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
				myMsg.setTextSize(18);
				myMsg.setPadding(60, 50, 0, 0);

				builder.setCustomTitle(myMsg);

				builder.setMessage("This lets Resident Portal store and access information like photos on your phone and its SD card.");
				builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								102);
					}
				});
				builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Toast.makeText(getActivity(), "You denied storage access",
								Toast.LENGTH_SHORT).show();
					}
				});

				builder.show();
			}
			else {
				// No rationale is left to show, meaning the permission was refused permanently;
				// only the toast appears.
				Toast.makeText(getActivity(), "Unable to get Permission",
						Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == 102) {
			// An empty result, as from a cancelled request, is treated as a refusal.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openImagePicker(2);
			}
			else {
				if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					/**  create a TextView and use it to set the dialog title  */
					TextView myMsg = new TextView(getActivity());
					myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
					myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
					myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
					myMsg.setTextSize(18);
					myMsg.setPadding(60, 50, 0, 0);

					builder.setCustomTitle(myMsg);

					builder.setMessage("This lets Resident Portal store and access information like photos on your phone and its SD card.");
					builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									102);
						}
					});
					builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Toast.makeText(getActivity(), "You denied storage access",
									Toast.LENGTH_SHORT).show();
						}
					});

					builder.show();
				}
				else {
					Toast.makeText(getActivity(), "Unable to get Permission",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * 1 opens the camera with temp.jpg as its output and 2 opens the gallery picker. It does not
	 * check permissions, so callers call it only once the permissions are granted.
	 */
	private void openImagePicker(int GALLERY_INTENT) {
		if (GALLERY_INTENT == 1) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			/**
			 * the camera writes the photo to temp.jpg
			 */
			File photo;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
			} else {
				photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo));

			// Uses request code 1, like takePhoto, so onActivityResult treats both the same.
			startActivityForResult(intent, 1);
			CommonUtilities.isWebViewOpen = true;
			CommonUtilities.isMenuOpen = true;
		}
		else if (GALLERY_INTENT == 2) {
			startActivityForResult(
					new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					2);
			CommonUtilities.isMenuOpen = true;
		}
	}
	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Registered only in registerDeviceAndNotify and unregistered in onDestroy; on each broadcast
	 * it acquires and immediately releases a wake lock through WakeLockHelper.
	 */
	private BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLockHelper.acquire2(getActivity());
			WakeLockHelper.release();
		}
	};



}
