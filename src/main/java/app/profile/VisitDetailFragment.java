/*
 * Shows one visit record to the signed-in resident and lets them act on it. onCreate reads the
 * session token and the visitor id from the arguments, then LoadVisitDetailTask fetches the
 * record, parses its VISITOR, VISITATION and RESIDENT_DETAIL objects into string fields, and fills
 * the views that onCreateView bound, showing or hiding sections by visit status, form type and
 * visit type. Dialogs opened from the toolbar and the action rows start the other AsyncTasks
 * (approve, reject, cancel, remark, favourite), which all share the requestParams, responseData
 * and requestSuccess fields. showCommonDialog closes each result and then either reloads the
 * details, when refreshRequired is set, or leaves the screen.
 */
package app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.visitor.DoorAccessListingFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.favourite.FavouriteVisitorUpdateExistingFragment;
import app.payment.ui.VisitsTabsFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ShowQRActivity;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in plain fields rather than in a model object: the load task writes them on
 * a background thread and the UI code reads them later on the main thread. A field is therefore
 * only meaningful after a load whose response parsed up to that field; before that, most of them
 * are null.
 */
public class VisitDetailFragment extends Fragment {
    /**
     * Starts empty and is replaced in onCreate by the session value under the key "token". Every
     * task sends it as sToken, so a request made before onCreate has run would carry the empty
     * value.
     */
    private String token = "";
    /**
     * Filled from the server response by LoadVisitDetailTask. The blacklist and recurring fields
     * are set only when their optional JSON section is present, so for a visit without them they
     * keep null or whatever an earlier load left there.
     */
    private String visitorId, unitId, unitName, residentId, residentName, residentGender, residentPhoto,
            neighbourhoodName, neighbourhoodAddress, neighbourhoodLatitude, neighbourhoodLongitude, residentUnit, residentMobile, residentEmail,
            visitorFullName, visitorGender, visitorPhoto, visitorIdPhoto, visitorMobile, idType, idNo, withVehicle, vehicleNo, visitToken, extraFieldJson,
            blockStreetId, totalVisitors, visitPurpose, visitStatus, invitationLink, qrCode, visitDate, visitTime, departDate, departTime,
            checkInTime, checkOutTime, remark, checkedInDuration, stayDuration, visitorIdServer, visitTokenServer, visitType,
            personalNote, regFormType, visitorType, blacklistedJson, blacklistedBy, blacklistedTime, blacklistRemark, toastMessage, visitPass,
            recurringStartDate, recurringEndDate, sundayFlag, mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag,
            sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime;

    /**
     * visitorName holds the residentName from RESIDENT_DETAIL and feeds the host name row and the
     * favourite success message. rejectReason holds the text typed in the reject or cancel dialog
     * and is sent as sReason. remarkInput holds the trimmed remark text. caller comes from the
     * arguments and is read by the back button.
     */
    private String visitorName, dialogVisitorId, extraFieldId, extraFieldTitle, extraFieldValue, visitTypeLabel, rejectReason, remarkInput, caller;
    private SessionManager userSession;
    /**
     * Values sent as sAction; each task is built with exactly one of them, so the server tells the
     * requests apart only by this key.
     */
    private String getVisitorAction = "getVisitor2", updateStatusAction = "updtVisitorStatus2",
            createRegularLogAction = "createRegularVisitLog", addFavouriteAction = "addMyFavouriteList", addNotesAction = "addVisitorPersonalNotes";
    /**
     * Besides tagging log output, this text is the back-stack name for every transaction this
     * fragment commits and the FRAGMENT_FROM value handed to the access-listing fragments.
     */
    private String logTag = "MyVisitDetail2";
    /**
     * Set to true when an approve, reject or cancel request reports success.
     */
    private boolean statusUpdated;
    // set after a remark is saved, so closing the result dialog reloads the details
    private boolean refreshRequired = false;
    /**
     * Comes from the FRAGMENT_FROM_ROOT argument. When it equals TabMyVisitsInfoFragment, closing
     * a result dialog clears the whole back stack and opens the tabs screen instead of popping a
     * single entry.
     */
    private String fragmentFromRoot = "";
    /**
     * dialog refers to whichever of the remark, options, approve, cancel, reject or
     * favourite-success dialogs was created last. Their click listeners dismiss through this
     * field, not a local, so they act on the dialog the field holds at click time. favouriteDialog
     * is kept apart for the add-favourite choice dialog.
     */
    private AlertDialog dialog, favouriteDialog;

    /**
     * Filled while parsing EXTRA_FIELD. They are not cleared before parsing, so each reload of the
     * same screen appends its titles and values after the ones already held.
     */
    private List<String> extraFieldIds = new ArrayList<>();
    private List<String> extraFieldTitles = new ArrayList<>();
    private List<String> extraFieldValues = new ArrayList<>();
    /**
     * Array copies of the lists above, rebuilt after each parse; they are only logged here.
     */
    private String[] extraIdArray, extraTitleArray, extraValueArray;
    /**
     * visitorJsonArray is the parsed "data" array of the last load; only its first element is
     * read.
     */
    JSONArray visitorExtraFields, visitorJsonArray;

    private LinearLayout oneTimeVisitLayout, multipleVisitLayout, regularVisitLayout, inOutActivityLayout, checkInLayout, checkOutLayout,
            sundayLayout, mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout,
            saturdayLayout, hostActionLayout, hostApproveLayout, hostRejectLayout, cancelInvitationLayout,
            neighbourhoodLayout, addressLayout, unitNoLayout, emailLayout, mobileLayout, rejectReasonLayout, rejectReasonBarLayout, invitationActionLayout, remarkContainer;

    /**
     * One response map, one success flag and one parameter object serve every task. Each
     * doInBackground overwrites responseData and requestSuccess, and the same task's onPostExecute
     * reads them back, so two tasks running at once would read each other's results.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    MultipartParams requestParams = new MultipartParams();

    private TextView visitationScheduleText, sundayTimeText, mondayTimeText, tuesdayTimeText,
            wednesdayTimeText, thursdayTimeText, fridayTimeText, saturdayTimeText, rejectReasonText,
            neighbourhoodText, addressText, mobileText, emailText, arrivalText, departureText,
            checkInText, checkOutText, hostNameText, visitDateText, unitNoText, visitPurposeText, statusText, numVehicleText, remarkText;
    private ImageView photoImage, doorAccessImage, liftAccessImage;
    private ProgressBar mProgress;
    private ImageButton backButton, toolbarIcon, emailButton, locationButton;
    private Button cancelInvitationButton;
    private RelativeLayout statusLayout;
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 is CALL_PHONE and index 1 is READ_PHONE_STATE. dialPhone requires both, while the
     * return from the settings screen checks only index 0 before calling.
     */
    String[] phonePermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "permissionStatus" preferences record whether the phone permission was already asked
        // for; dialPhone uses that flag to tell a first request from a refusal the system no
        // longer shows a prompt for.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        ApiHelper apiHelper = new ApiHelper();
        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.init();
        HashMap<String, String> userDetails = userSession.getUserDetails();
        token = userDetails.get("token");
        String userType = userDetails.get("usertype");
        String userId = userDetails.get("userid");
        String condoId = userDetails.get("condoid");
        String companyId = userDetails.get("companyid");
        // Reads caller, ID and FRAGMENT_FROM_ROOT. With no arguments all three stay null, and the
        // load is still started with a null visitor id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            caller = bundle.getString("caller");
            visitorId = bundle.getString("ID");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(logTag, "bundle: " + bundle);
        }
        int bsc = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        Log.d(logTag, "bs count: " + bsc);
        //load visitor detail information from server
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LoadVisitDetailTask(getVisitorAction, token, visitorId).execute();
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
     * Fetches one visit with the getVisitor2 action and renders it. Besides onCreate,
     * showCommonDialog starts a new instance when refreshRequired is set, which is how a saved
     * remark appears on screen.
     */
    private class LoadVisitDetailTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient responseParser = new WebServiceClient();
        private final String action, token, visitorId;

        LoadVisitDetailTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the flag here means the result dialog that follows any later action leaves
            // the screen unless that action sets the flag again, as a successful remark save does.
            refreshRequired = false;
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // The same requestParams object is reused by every task; this one sets the action, the
            // visitor id from the arguments and the session token.
            requestParams.putString("sAction", action);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sToken", token);

            responseData = responseParser.send(requestParams);
            // The success value is read as text and parsed; Boolean.parseBoolean returns true only
            // for "true" in any letter case, so a value such as "1" or "yes" is treated as a
            // failed request.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess == true) {
                try {
                    // The payload is a JSON array whose first element holds three nested objects,
                    // each read out as a string and then parsed again as its own JSONObject.
                    visitorJsonArray = new JSONArray(responseData.get("data").toString());
                    JSONObject jsonObj = visitorJsonArray.getJSONObject(0);
                    String visitorDetail = jsonObj.getString("VISITOR");
                    String visitationDetail = jsonObj.getString("VISITATION");
                    String hostDetail = jsonObj.getString("RESIDENT_DETAIL");
                    JSONObject mainObj1 = new JSONObject(visitorDetail);
                    visitorIdServer = mainObj1.getString("id");
                    visitorFullName = mainObj1.getString("name");
                    visitorGender = mainObj1.getString("gender");
                    visitorPhoto = mainObj1.getString("photo");
                    visitorIdPhoto = mainObj1.getString("IDphoto");
                    visitorMobile = mainObj1.getString("mobile");
                    idType = mainObj1.getString("IDType");
                    idNo = mainObj1.getString("IDNo");
                    withVehicle = mainObj1.getString("withVehicle");
                    vehicleNo = mainObj1.getString("vehicleNo");
                    visitToken = mainObj1.getString("visitToken");
                    // A JSON null read with getString comes back as the text "null", so the extra
                    // fields are parsed only when the value is neither that text nor empty.
                    extraFieldJson = mainObj1.getString("EXTRA_FIELD");
                    if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                        visitorExtraFields = new JSONArray(extraFieldJson);
                        // Each element supplies an id, a title and a value; only the title and
                        // value are appended to the lists, in server order.
                        for (int i = 0; i < visitorExtraFields.length(); i++) {
                            JSONObject json_obj = visitorExtraFields.getJSONObject(i);
                            extraFieldId = json_obj.getString("id");
                            extraFieldTitle = json_obj.getString("title");
                            extraFieldValue = json_obj.getString("value");

                            extraFieldTitles.add(extraFieldTitle);
                            extraFieldValues.add(extraFieldValue);
                        }
                        // Sized arrays are built from the lists and logged entry by entry.
                        extraIdArray = new String[extraFieldIds.size()];
                        extraIdArray = extraFieldIds.toArray(extraIdArray);
                        extraTitleArray = new String[extraFieldTitles.size()];
                        extraTitleArray = extraFieldTitles.toArray(extraTitleArray);
                        extraValueArray = new String[extraFieldValues.size()];
                        extraValueArray = extraFieldValues.toArray(extraValueArray);
                        for (String id : extraIdArray) {
                            Log.d(logTag, "arrayId: " + id);
                        }
                        for (String title : extraTitleArray) {
                            Log.d(logTag, "arrayTitle: " + title);
                        }
                        for (String value : extraValueArray) {
                            Log.d(logTag, "arrayValue: " + value);
                        }
                    }
                    // The VISITATION object carries the visit itself: host, unit, form and visit
                    // types, purpose, status, schedule, check-in and check-out times, notes and
                    // the remark shown as the reject or cancel reason.
                    JSONObject mainObj2 = new JSONObject(visitationDetail);
                    residentId = mainObj2.getString("residentId");
                    residentName = mainObj2.getString("residentName");
                    blockStreetId = mainObj2.getString("blockstreetId");
                    unitId = mainObj2.getString("unitId");
                    unitName = mainObj2.getString("unit");
                    regFormType = mainObj2.getString("regFormType");   //PRE-REG
                    visitType = mainObj2.getString("visitType");
                    visitorType = mainObj2.getString("visitorType");
                    totalVisitors = mainObj2.getString("totalVisitor");
                    visitPurpose = mainObj2.getString("visitPurpose");
                    visitStatus = mainObj2.getString("status");
                    visitPass = mainObj2.getString("visitPass");
                    invitationLink = mainObj2.getString("invitationLink");
                    qrCode = mainObj2.getString("qrCode");
                    visitDate = mainObj2.getString("visitDate");
                    visitTime = mainObj2.getString("visitTime");
                    departDate = mainObj2.getString("departDate");
                    departTime = mainObj2.getString("departTime");
                    checkInTime = mainObj2.getString("checkin");
                    checkOutTime = mainObj2.getString("checkout");
                    personalNote = mainObj2.getString("personalNote");
                    checkedInDuration = mainObj2.getString("checkedInDuration");
                    stayDuration = mainObj2.getString("stayDuration");
                    remark = mainObj2.getString("remark");
                    blacklistedJson = mainObj2.getString("BLACKLISTED");
                    // The blacklist block is optional; blacklistedBy, blacklistedTime and
                    // blacklistRemark are set only when it holds a JSON object.
                    if (blacklistedJson != null && !blacklistedJson.equals("null") && !blacklistedJson.equals("")) {
                        JSONObject mainObj3 = new JSONObject(blacklistedJson);
                        blacklistedBy = mainObj3.getString("blacklistedby");
                        blacklistedTime = mainObj3.getString("blacklistedTime");
                        blacklistRemark = mainObj3.getString("remark");
                    }
                    // The raw RECURRING text is kept in visitTokenServer; when it holds an object,
                    // its start and end dates and the seven day flags and times are read. The
                    // render step shows a day row only when its flag is exactly "Y".
                    visitTokenServer = mainObj2.getString("RECURRING");
                    if (visitTokenServer != null && !visitTokenServer.equals("null") && !visitTokenServer.equals("")) {
                        JSONObject mainObj4 = new JSONObject(visitTokenServer);
                        recurringStartDate = mainObj4.getString("StartDate");
                        recurringEndDate = mainObj4.getString("EndDate");
                        sundayFlag = mainObj4.getString("Sunday");
                        mondayFlag = mainObj4.getString("Monday");
                        tuesdayFlag = mainObj4.getString("Tuesday");
                        wednesdayFlag = mainObj4.getString("Wednesday");
                        thursdayFlag = mainObj4.getString("Thursday");
                        fridayFlag = mainObj4.getString("Friday");
                        saturdayFlag = mainObj4.getString("Saturday");
                        sundayTime = mainObj4.getString("SundayTime");
                        mondayTime = mainObj4.getString("MondayTime");
                        tuesdayTime = mainObj4.getString("TuesdayTime");
                        wednesdayTime = mainObj4.getString("WednesdayTime");
                        thursdayTime = mainObj4.getString("ThursdayTime");
                        fridayTime = mainObj4.getString("FridayTime");
                        saturdayTime = mainObj4.getString("SaturdayTime");
                    }
                    // RESIDENT_DETAIL supplies the contact details shown on screen; its
                    // residentName goes into visitorName, which is what the host name row
                    // displays.
                    JSONObject mainObj5 = new JSONObject(hostDetail);
                    visitorName = mainObj5.getString("residentName");
                    residentGender = mainObj5.getString("residentGender");
                    residentMobile = mainObj5.getString("residentMobile");
                    residentEmail = mainObj5.getString("residentEmail");
                    residentPhoto = mainObj5.getString("residentPhoto");
                    neighbourhoodName = mainObj5.getString("neighbourhoodName");
                    neighbourhoodAddress = mainObj5.getString("neighbourhoodAddress");
                    neighbourhoodLatitude = mainObj5.getString("neighbourhoodLatitude");
                    neighbourhoodLongitude = mainObj5.getString("neighbourhoodLongitude");
                    residentUnit = mainObj5.getString("unit");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result_) {
            super.onPostExecute(result_);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (requestSuccess == true) {
                    CommonUtilities.isAdvertisementReady = true;
                    // With a photo, ProfilePhotoTask is handed the raw gender code together with
                    // the progress bar and image view and handles the image itself.
                    if (!residentPhoto.equals("null") && !residentPhoto.trim().equals("") && residentPhoto != null) {
                        new ProfilePhotoTask(residentPhoto, residentGender, mProgress, photoImage).execute();
                    } else {
                        // Without a photo, the gray user icon is set whatever the gender, the
                        // progress bar stays visible for 1000 ms, and the posted runnable then
                        // hides it and reveals the icon.
                        mProgress.setVisibility(View.VISIBLE);
                        photoImage.setVisibility(View.GONE);
                        if (residentGender.equalsIgnoreCase("M")) {
                            photoImage.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            if (residentGender.equalsIgnoreCase("F")) {
                                photoImage.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                photoImage.setImageResource(R.drawable.icn_user_gray);
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setVisibility(View.GONE);
                                photoImage.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                    // The gender code is turned into a label only after the photo step has used
                    // the raw value: "M" becomes txt_male, "F" becomes txt_female, any other code
                    // becomes an empty string.
                    if (residentGender.equalsIgnoreCase("M")) {
                        residentGender = getResources().getString(R.string.txt_male);
                    } else {
                        if (residentGender.equalsIgnoreCase("F")) {
                            residentGender = getResources().getString(R.string.txt_female);
                        } else {
                            residentGender = "";
                        }
                    }
                    // Each detail row falls back to "-" when its value is null or empty; the
                    // mobile row also treats the text "null" as missing.
                    if (!TextUtils.isEmpty(visitorName)) {
                        hostNameText.setText(visitorName);
                    } else {
                        hostNameText.setText("-");
                    }
                    if (!TextUtils.isEmpty(neighbourhoodName)) {
                        neighbourhoodText.setText(neighbourhoodName);
                    } else {
                        neighbourhoodText.setText("-");
                    }
                    if (!TextUtils.isEmpty(neighbourhoodAddress)) {
                        addressText.setText(neighbourhoodAddress);
                    } else {
                        addressText.setText("-");
                    }
                    if (!TextUtils.isEmpty(residentMobile) && !residentMobile.equals("null")) {
                        mobileText.setText(residentMobile);
                    } else {
                        mobileText.setText("-");
                    }
                    if (!TextUtils.isEmpty(residentEmail)) {
                        emailText.setText(residentEmail);
                    } else {
                        emailText.setText("-");
                    }
                    if (!TextUtils.isEmpty(unitName)) {
                        unitNoText.setText(unitName);
                    } else {
                        unitNoText.setText("-");
                    }
                    // The row bound to numVehicleText shows the visitor count from totalVisitor; a
                    // count of "0" is then overwritten, so "0" is displayed as "1" and "3" stays
                    // "3".
                    if (!TextUtils.isEmpty(totalVisitors)) {
                        numVehicleText.setText(totalVisitors);
                    } else {
                        numVehicleText.setText("-");
                    }

                    if (totalVisitors.equals("0")) {
                        numVehicleText.setText("1");
                    }
                    // The remark container is made visible only when a personal note exists and is
                    // not the text "null"; otherwise it keeps the visibility set in the layout.
                    if (!TextUtils.isEmpty(personalNote) && !personalNote.equals("null")) {
                        remarkContainer.setVisibility(View.VISIBLE);
                        remarkText.setText(personalNote);
                    }
                    // Dates and check times are upper-cased before display, so the same upper-case
                    // visitDate is used by the visit date row and the arrival row.
                    visitDate = visitDate.toUpperCase();
                    checkInTime = checkInTime.toUpperCase();
                    checkOutTime = checkOutTime.toUpperCase();
                    checkInText.setText(checkInTime);
                    checkOutText.setText(checkOutTime);
                    // visitType picks the schedule section and a label: REGULAR shows the
                    // recurring range and day rows, ONE shows the one-time block, MULTIPLE shows
                    // arrival and departure, and any other value is kept as its own label.
                    if (visitType.equals("REGULAR")) {
                        visitTypeLabel = getResources().getString(R.string.txt_recurring);
                        regularVisitLayout.setVisibility(View.VISIBLE);
                        recurringStartDate = recurringStartDate.toUpperCase();
                        recurringEndDate = recurringEndDate.toUpperCase();
                        visitationScheduleText.setText(recurringStartDate + " - " + recurringEndDate);
                        // Only days flagged "Y" get a visible row with their time. For example,
                        // Monday "Y" and every other day "N" shows a single Monday row with
                        // mondayTime; rows for unflagged days keep their layout visibility.
                        if (sundayFlag.equals("Y")) {
                            sundayLayout.setVisibility(View.VISIBLE);
                            sundayTimeText.setText(sundayTime);
                        }
                        if (mondayFlag.equals("Y")) {
                            mondayLayout.setVisibility(View.VISIBLE);
                            mondayTimeText.setText(mondayTime);
                        }
                        if (tuesdayFlag.equals("Y")) {
                            tuesdayLayout.setVisibility(View.VISIBLE);
                            tuesdayTimeText.setText(tuesdayTime);
                        }
                        if (wednesdayFlag.equals("Y")) {
                            wednesdayLayout.setVisibility(View.VISIBLE);
                            wednesdayTimeText.setText(wednesdayTime);
                        }
                        if (thursdayFlag.equals("Y")) {
                            thursdayLayout.setVisibility(View.VISIBLE);
                            thursdayTimeText.setText(thursdayTime);
                        }
                        if (fridayFlag.equals("Y")) {
                            fridayLayout.setVisibility(View.VISIBLE);
                            fridayTimeText.setText(fridayTime);
                        }
                        if (saturdayFlag.equals("Y")) {
                            saturdayLayout.setVisibility(View.VISIBLE);
                            saturdayTimeText.setText(saturdayTime);
                        }
                    } else if (visitType.equals("ONE")) {
                        visitTypeLabel = getResources().getString(R.string.txt_one_time);
                        oneTimeVisitLayout.setVisibility(View.VISIBLE);
                    } else if (visitType.equals("MULTIPLE")) {
                        visitTypeLabel = getResources().getString(R.string.txt_multiple_inout);
                        oneTimeVisitLayout.setVisibility(View.GONE);
                        multipleVisitLayout.setVisibility(View.VISIBLE);
                        departDate = departDate.toUpperCase();
                        departureText.setText(departDate + ", " + departTime);
                        arrivalText.setText(visitDate + ", " + visitTime);
                    } else {
                        visitTypeLabel = visitType;
                    }
                    // Written for every visit type, after the one-time and multiple branches have
                    // had a chance to upper-case the dates.
                    visitDateText.setText(visitDate + ", " + visitTime);
                    String purposeLabel;
                    // Known purpose codes are matched ignoring case and mapped to string
                    // resources; an unknown code, or one in a different spelling, is shown exactly
                    // as the server sent it.
                    if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                        purposeLabel = getResources().getString(R.string.txt_family_friend);
                    } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                        purposeLabel = getResources().getString(R.string.txt_contractor);
                    } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                        purposeLabel = getResources().getString(R.string.txt_drop_off_pick_up);
                    } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                        purposeLabel = getResources().getString(R.string.txt_open_house_party);
                    } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                        purposeLabel = getResources().getString(R.string.txt_others);
                    } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                        purposeLabel = getResources().getString(R.string.txt_family);
                    } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                        purposeLabel = getResources().getString(R.string.txt_friend);
                    } else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                        purposeLabel = getResources().getString(R.string.txt_funeral);
                    } else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                        purposeLabel = getResources().getString(R.string.txt_carpenter);
                    } else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                        purposeLabel = getResources().getString(R.string.txt_party);
                    } else if (visitPurpose.equalsIgnoreCase("GAS")) {
                        purposeLabel = getResources().getString(R.string.txt_gas);
                    } else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                        purposeLabel = getResources().getString(R.string.txt_tutor);
                    } else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                        purposeLabel = getResources().getString(R.string.txt_wiringman);
                    } else {
                        purposeLabel = visitPurpose;
                    }
                    visitPurposeText.setText(purposeLabel);

                    // A accepted, P pending, C cancelled, R rejected, I checked in, O checked out, T expired
                    switch (visitStatus) {
                        // Accepted: green bar, reason rows hidden, cancel row shown,
                        // approve/reject row hidden. For INVITE or WALK-IN the email, mobile and
                        // unit rows are hidden and then shown again for NEIGHBOUR or VISITOR, so
                        // they end hidden only for another visitor type.
                        case "A":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            cancelInvitationLayout.setVisibility(View.VISIBLE);
                            if (regFormType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_visitation));
                                if (visitorType.equals("NEIGHBOUR")) {

                                } else if (visitorType.equals("VISITOR")) {

                                }
                            } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                unitNoLayout.setVisibility(View.GONE);
                                cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_visitation));
                                if (visitorType.equals("NEIGHBOUR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                } else if (visitorType.equals("VISITOR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            hostActionLayout.setVisibility(View.GONE);
                            break;
                        // Pending: PRE-REG shows the cancel row and all contact rows. INVITE or
                        // WALK-IN hides the cancel row and shows the approve/reject row, since the
                        // resident must answer the request; its contact rows end visible because
                        // they are shown right after being hidden.
                        case "P":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_pending_confirmation));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            if (regFormType.equals("PRE-REG")) {
                                cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_visitation));
                                cancelInvitationLayout.setVisibility(View.VISIBLE);
                                hostActionLayout.setVisibility(View.GONE);
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                if (visitorType.equals("NEIGHBOUR")) {

                                } else if (visitorType.equals("VISITOR")) {

                                }
                            } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                cancelInvitationLayout.setVisibility(View.GONE);
                                hostActionLayout.setVisibility(View.VISIBLE);
                                if (visitorType.equals("NEIGHBOUR")) {

                                } else if (visitorType.equals("VISITOR")) {

                                }
                            }
                            break;
                        // Cancelled and rejected share the red bar; the inner switch picks the
                        // label, and the reason row shows the remark loaded with the visit, or "-"
                        // when it is empty. Both action rows are hidden.
                        case "C":
                        case "R":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            switch (visitStatus) {
                                case "R":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                                    break;
                                case "C":
                                    statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                            }
                            rejectReasonLayout.setVisibility(View.VISIBLE);
                            rejectReasonBarLayout.setVisibility(View.VISIBLE);
                            rejectReasonText.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(remark)) {
                                rejectReasonText.setText(remark);
                            } else {
                                rejectReasonText.setText("-");
                            }
                            if (visitorType.equals("NEIGHBOUR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            } else if (visitorType.equals("VISITOR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }
                            if (regFormType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }
                            hostActionLayout.setVisibility(View.GONE);
                            cancelInvitationLayout.setVisibility(View.GONE);
                            break;
                        // Checked in: the in/out block shows the check-in row only. This case
                        // leaves the contact rows and both action rows as they already are.
                        case "I":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_checked_in2));
                            inOutActivityLayout.setVisibility(View.VISIBLE);
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.GONE);
                            break;
                        // Checked out: both check rows are shown. A PRE-REG visit from a NEIGHBOUR
                        // also shows the location button; INVITE or WALK-IN hides email, mobile
                        // and unit, then restores them for NEIGHBOUR or VISITOR.
                        case "O":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            statusLayout.setVisibility(View.VISIBLE);
                            inOutActivityLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_checked_out2));
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.VISIBLE);
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            if (regFormType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                                if (visitorType.equals("NEIGHBOUR")) {
                                    locationButton.setVisibility(View.VISIBLE);
                                } else if (visitorType.equals("VISITOR")) {

                                }
                            } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                                emailLayout.setVisibility(View.GONE);
                                mobileLayout.setVisibility(View.GONE);
                                unitNoLayout.setVisibility(View.GONE);
                                if (visitorType.equals("NEIGHBOUR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                } else if (visitorType.equals("VISITOR")) {
                                    neighbourhoodLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    unitNoLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    mobileLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            cancelInvitationLayout.setVisibility(View.GONE);
                            hostActionLayout.setVisibility(View.GONE);
                            break;
                        // Expired: red bar with the expired label, reason rows and both action
                        // rows hidden, and contact rows shown for NEIGHBOUR, VISITOR or PRE-REG.
                        case "T":
                            statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                            statusLayout.setVisibility(View.VISIBLE);
                            statusText.setText(getActivity().getResources().getString(R.string.txt_expired));
                            rejectReasonLayout.setVisibility(View.GONE);
                            rejectReasonBarLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            } else if (visitorType.equals("VISITOR")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }
                            if (regFormType.equals("PRE-REG")) {
                                neighbourhoodLayout.setVisibility(View.VISIBLE);
                                addressLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.VISIBLE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }
                            hostActionLayout.setVisibility(View.GONE);
                            cancelInvitationLayout.setVisibility(View.GONE);
                            break;
                    }
                    // With no usable email, the email button is hidden, disabled and dimmed.
                    if (residentEmail.equals(null) || residentEmail.equals("null") || residentEmail.equals("")) {
                        emailButton.setVisibility(View.GONE);
                        emailButton.setEnabled(false);
                        emailButton.setAlpha(.5f);
                    }
                }
            }
        }
    }

    /**
     * Saves a personal note for the visit with the addVisitorPersonalNotes action. On success it
     * sets refreshRequired, so the OK button of the confirmation reloads the details instead of
     * leaving; on failure the retry message is shown and its OK leaves the screen.
     */
    private class AddRemarkTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient responseParser = new WebServiceClient();
        private final String action, token, visitorId, notes;


        AddRemarkTask(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sNotes", notes);

            responseData = responseParser.send(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPostExecute(Void result_) {
            super.onPostExecute(result_);
            CommonUtilities.dismissProgressDialog();
            if (requestSuccess == true) {
                refreshRequired = true;
                toastMessage = getActivity().getResources().getString(R.string.txt_remark_saved);
                showCommonDialog(getActivity(), toastMessage, false);
            } else {
                showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Binds the views into the fields that the load task and the dialogs use later, then sizes the
     * toolbar icon and attaches the listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_visit_profile, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        photoImage = (ImageView) rootView.findViewById(R.id.img_photo);
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);
        neighbourhoodText = (TextView) rootView.findViewById(R.id.tv_neighbourhood_name);
        addressText = (TextView) rootView.findViewById(R.id.tv_address);
        mobileText = (TextView) rootView.findViewById(R.id.tv_mobile);
        emailText = (TextView) rootView.findViewById(R.id.tv_email);
        unitNoText = (TextView) rootView.findViewById(R.id.tv_unit_no);
        TextView vehicleTypeText = (TextView) rootView.findViewById(R.id.tv_vehicle_type);
        TextView vehicleNoText = (TextView) rootView.findViewById(R.id.tv_vehicle_no);
        visitDateText = (TextView) rootView.findViewById(R.id.tv_visit_date);
        TextView visitTimeText = (TextView) rootView.findViewById(R.id.tv_visit_time);
        arrivalText = (TextView) rootView.findViewById(R.id.tv_arrival);
        departureText = (TextView) rootView.findViewById(R.id.tv_departure);
        TextView checkinTypeText = (TextView) rootView.findViewById(R.id.tv_checkin_type);
        visitPurposeText = (TextView) rootView.findViewById(R.id.tv_visit_purpose);
        mProgress = (ProgressBar) rootView.findViewById(R.id.pBar);
        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        doorAccessImage = (ImageView) rootView.findViewById(R.id.iv_door_access);
        liftAccessImage = (ImageView) rootView.findViewById(R.id.iv_lift_access);
        numVehicleText = (TextView) rootView.findViewById(R.id.tv_num_vehicle);
        remarkText = (TextView) rootView.findViewById(R.id.tv_remark_insert);
        rejectReasonText = (TextView) rootView.findViewById(R.id.tv_reject_reason);
        rejectReasonLayout = (LinearLayout) rootView.findViewById(R.id.linear_reject_reason);
        rejectReasonBarLayout = (LinearLayout) rootView.findViewById(R.id.linear_bar_reject_reason);

        oneTimeVisitLayout = (LinearLayout) rootView.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = (LinearLayout) rootView.findViewById(R.id.linear_multiple_visit);
        regularVisitLayout = (LinearLayout) rootView.findViewById(R.id.linear_regular_visit);

        LinearLayout noPassLayout = (LinearLayout) rootView.findViewById(R.id.linear_unitno);
        LinearLayout visitPassLayout = (LinearLayout) rootView.findViewById(R.id.bar_visitor_detail);
        inOutActivityLayout = (LinearLayout) rootView.findViewById(R.id.linear_in_out_activity);
        checkInText = (TextView) rootView.findViewById(R.id.tv_check_in);
        checkOutText = (TextView) rootView.findViewById(R.id.tv_check_out);
        checkInLayout = (LinearLayout) rootView.findViewById(R.id.linear_check_in);
        checkOutLayout = (LinearLayout) rootView.findViewById(R.id.linear_check_out);

        visitationScheduleText = (TextView) rootView.findViewById(R.id.tv_visitation_schedule);
        sundayTimeText = (TextView) rootView.findViewById(R.id.tv_sunday_time);
        mondayTimeText = (TextView) rootView.findViewById(R.id.tv_monday_time);
        tuesdayTimeText = (TextView) rootView.findViewById(R.id.tv_tuesday_time);
        wednesdayTimeText = (TextView) rootView.findViewById(R.id.tv_wednesday_time);
        thursdayTimeText = (TextView) rootView.findViewById(R.id.tv_thursday_time);
        fridayTimeText = (TextView) rootView.findViewById(R.id.tv_friday_time);
        saturdayTimeText = (TextView) rootView.findViewById(R.id.tv_saturday_time);
        sundayLayout = (LinearLayout) rootView.findViewById(R.id.linear_sunday);
        mondayLayout = (LinearLayout) rootView.findViewById(R.id.linear_monday);
        tuesdayLayout = (LinearLayout) rootView.findViewById(R.id.linear_tuesday);
        wednesdayLayout = (LinearLayout) rootView.findViewById(R.id.linear_wednesday);
        thursdayLayout = (LinearLayout) rootView.findViewById(R.id.linear_thursday);
        fridayLayout = (LinearLayout) rootView.findViewById(R.id.linear_friday);
        saturdayLayout = (LinearLayout) rootView.findViewById(R.id.linear_saturday);

        statusLayout = (RelativeLayout) rootView.findViewById(R.id.rl_status);
        LinearLayout socialMediaLayout = (LinearLayout) rootView.findViewById(R.id.linear_social_media);
        ImageButton callButton = (ImageButton) rootView.findViewById(R.id.img_call);
        ImageButton messageButton = (ImageButton) rootView.findViewById(R.id.img_message);
        emailButton = (ImageButton) rootView.findViewById(R.id.img_email);
        ImageButton calendarButton = (ImageButton) rootView.findViewById(R.id.img_calender);
        locationButton = (ImageButton) rootView.findViewById(R.id.img_location);
        hostActionLayout = (LinearLayout) rootView.findViewById(R.id.linear_host_action);
        hostApproveLayout = (LinearLayout) rootView.findViewById(R.id.btn_host_approve);
        hostRejectLayout = (LinearLayout) rootView.findViewById(R.id.btn_host_reject);
        cancelInvitationLayout = (LinearLayout) rootView.findViewById(R.id.linear_cancel_invitation);
        cancelInvitationButton = (Button) rootView.findViewById(R.id.btn_cancel_invitation);
        invitationActionLayout = (LinearLayout) rootView.findViewById(R.id.linear_invitation_action);
        LinearLayout spaceLayout = (LinearLayout) rootView.findViewById(R.id.ll_space);
        neighbourhoodLayout = (LinearLayout) rootView.findViewById(R.id.linear_neighbourhood_name);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.linear_address);
        unitNoLayout = (LinearLayout) rootView.findViewById(R.id.linear_unitno);
        emailLayout = (LinearLayout) rootView.findViewById(R.id.linear_email);
        mobileLayout = (LinearLayout) rootView.findViewById(R.id.linear_mobile);
        remarkContainer = (LinearLayout) rootView.findViewById(R.id.ll_remark_container);
        LinearLayout remarkLayout = (LinearLayout) rootView.findViewById(R.id.linear_remark_content);
        ImageView btnRemarkEdit = (ImageView) rootView.findViewById(R.id.img_notes_edit);
        ImageButton btnAddRemark = (ImageButton) rootView.findViewById(R.id.btn_add_notes);
        TextView notesText = (TextView) rootView.findViewById(R.id.tv_notes);
        LinearLayout personalNoteEditLayout = (LinearLayout) rootView.findViewById(R.id.linear_personal_notes_edit);
        LinearLayout notesLayout = (LinearLayout) rootView.findViewById(R.id.linear_personal_notes);
        EditText notesEditText = (EditText) rootView.findViewById(R.id.edt_personal_notes);

        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setBackgroundResource(R.drawable.ic_navigation_more_horiz);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On screens whose densityDpi is above 265 the toolbar icon is forced to 24 dp each way;
        // applyDimension multiplies by the display density, so at density 3.0 this gives 72 px.
        if (metrics.densityDpi > 265) {
            toolbarIcon.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            toolbarIcon.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            toolbarIcon.requestLayout();
        }

        // Must run after every field above is bound, since the listeners are attached to those
        // fields.
        initListeners();

        return rootView;
    }

    public void initListeners() {
        // Returns to the previous screen through the activity's fragment manager, then sets the
        // advertisement flag in CommonUtilities.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(caller)) {
                    if (caller.equals("MyCalendarDetails") || caller.equals("searchmyvisit")) {
                        if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                            getActivity().onBackPressed();
                        } else {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                CommonUtilities.isAdvertisementReady = true;
            }
        });

        // Opens the options dialog offering the QR code, a remark and adding the visitor to
        // favourites.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCaptureOptionDialog();
            }
        });
        // Approve and reject are reachable from the host action row, which the render step shows
        // only for pending INVITE or WALK-IN visits.
        hostApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showApproveDialog();
            }
        });
        hostRejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRejectDialog();
            }
        });
        cancelInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCancelVisitDialog();
            }
        });
        // Calls the resident's mobile through dialPhone, which asks for phone permissions first
        // when they are missing.
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialPhone(residentMobile);
            }
        });
        // Builds a send intent addressed to the resident email and opens it through a chooser;
        // when no app can take it, a short toast with txt_no_email is shown instead.
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String noresponse = getResources().getString(R.string.txt_no_email);
                String email = residentEmail;
                String[] address1 = {email};
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("push_message/rfc822");
                it.putExtra(Intent.EXTRA_EMAIL, address1);
                try {
                    startActivity(Intent.createChooser(it, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), noresponse, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Shows the current image in a full-screen translucent dialog; it reads the bitmap from
        // the drawable at click time, so it shows whatever the photo task or placeholder last set.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Bitmap photo = ((BitmapDrawable) photoImage.getDrawable()).getBitmap();

                final Dialog settingsDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setCancelable(true);
                settingsDialog.setCanceledOnTouchOutside(true);
                settingsDialog.setContentView(R.layout.dialog_image_preview);

                Button btnClose = (Button) settingsDialog.findViewById(R.id.btnIvClose);
                ImageView iv_show_banner = (ImageView) settingsDialog.findViewById(R.id.iv_preview_image);

                iv_show_banner.setImageBitmap(photo);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        settingsDialog.dismiss();
                    }
                });
                settingsDialog.show();
            }
        });

        // The listing fragment is added over this one and this one is hidden rather than replaced,
        // so going back restores this view with its rendered state. It receives the argument
        // visitor id under the key VisitorId.
        doorAccessImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new DoorAccessListingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putString("VisitorId", visitorId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(VisitDetailFragment.this);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
            }
        });
        // Same pattern as the door access listing, for lift access; showApproveDialog later
        // replaces this listener with one that passes the id under visitorId.
        liftAccessImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new LiftAccessListingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putString("VisitorId", visitorId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(VisitDetailFragment.this);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Reuses the two-button prompt layout for the remark: the button bound as contactButton is
     * Save and the one bound as favoriteButton is Cancel. Input is capped at 100 characters.
     */
    private void showRemarkDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout cameraLayout = (LinearLayout) eulaLayout.findViewById(R.id.ll_visitor_pass);
        Button contactButton = (Button) eulaLayout.findViewById(R.id.btn_check_in_cancel);
        Button favoriteButton = (Button) eulaLayout.findViewById(R.id.btn_check_in1);
        final EditText remark = (EditText) eulaLayout.findViewById(R.id.edt_txt_dialog);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_title_dialog);
        ImageView closeIcon = (ImageView) eulaLayout.findViewById(R.id.img_exit2);

        try {
            msgText.setGravity(Gravity.CENTER);
            contactButton.setText(getResources().getString(R.string.txt_save));
            favoriteButton.setText(getResources().getString(R.string.txt_action_cancel));
            // The title is built as HTML: the upper-cased remark label in bold, a line break, then
            // the description text.
            msgText.setText(Html.fromHtml("<b>"+getActivity().getResources().getString(R.string.txt_remark).toUpperCase() + "</b><br/>" +
                    getActivity().getResources().getString(R.string.txt_add_remark_description2) + "<br/>"));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Input is trimmed before the empty check, so "  ok " is sent as "ok", while only spaces
        // count as empty: the field shows an error and the dialog stays open.
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remarkInput = String.valueOf(remark.getText()).trim();
                if (TextUtils.isEmpty(remarkInput)) {
                    remark.setError(getString(R.string.error_field_required));
                } else {
                    dialog.dismiss();
                    submitRemark();
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the remark with the visitor id read from the VISITOR object, not the id passed in the
     * arguments, and applies the same network and device checks as the initial load.
     */
    private void submitRemark() {
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddRemarkTask(addNotesAction, token, visitorIdServer, remarkInput).execute();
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
     * Pops the entry at the given index and every entry above it. With 0 this empties the back
     * stack; the guard covers only an empty stack, so any other index must be below the entry
     * count.
     */
    private void popBackStack(int stackCount) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            int id = fm.getBackStackEntryAt(stackCount).getId();
            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Offers two ways to favourite the visitor: add a new favourite entry now, or open a screen to
     * update an existing one.
     */
    private void showAddFavouriteDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_add_fav_contact_option, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(true);

        Button addNewButton = (Button) eulaLayout.findViewById(R.id.btn_add_new);
        Button updateExistingButton = (Button) eulaLayout.findViewById(R.id.btn_update_existing);
        LinearLayout mainLayout = (LinearLayout) eulaLayout.findViewById(R.id.ll_root);

        favouriteDialog = adb.create();
        favouriteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        favouriteDialog.show();

        addNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends type "MYVISIT" with the argument visitor id; a success shows the favourite
                // success dialog.
                addToFavourite("MYVISIT", visitorId);
                favouriteDialog.dismiss();
            }
        });

        updateExistingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The update screen is added over this hidden fragment under the same back-stack
                // name, so back returns here.
                Fragment fragment = new FavouriteVisitorUpdateExistingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MYVISIT");
                args.putString("visitorId", visitorId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(VisitDetailFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
                favouriteDialog.dismiss();
            }
        });
    }

    /**
     * Reuses the ID-capture layout for three actions: the buttons bound as Ic, license and
     * passport are relabelled QR code, remark and favourite visitor.
     */
    private void showCaptureOptionDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_capture_image_option, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(true);

        Button Ic = (Button) eulaLayout.findViewById(R.id.btn_Ic);
        Button license = (Button) eulaLayout.findViewById(R.id.btn_license);
        Button passport = (Button) eulaLayout.findViewById(R.id.btn_passport);
        LinearLayout mainLayout = (LinearLayout) eulaLayout.findViewById(R.id.layout_root);

        try {
            Ic.setAllCaps(true);
            license.setAllCaps(true);
            passport.setAllCaps(true);
            Ic.setText(getActivity().getResources().getString(R.string.txt_visitation_qr));
            license.setText(getActivity().getResources().getString(R.string.txt_remark));
            passport.setText(getActivity().getResources().getString(R.string.txt_fav_visitor));

            if ((visitStatus.equalsIgnoreCase("O") || visitStatus.equalsIgnoreCase("A") || visitStatus.equalsIgnoreCase("I")) && (regFormType.equalsIgnoreCase("PRE-REG") || regFormType.equalsIgnoreCase("WALK-IN") || regFormType.equalsIgnoreCase("INVITE"))) {
                if (visitStatus.equalsIgnoreCase("O") && visitType.equalsIgnoreCase("ONE")) {
                    Ic.setVisibility(View.GONE);
                } else {
                    Ic.setVisibility(View.VISIBLE);
                }
            } else {
                Ic.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Opens the QR screen with qrCode as TrackingNo; the options dialog is not dismissed, so
        // it is still shown on return.
        Ic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShowQRActivity.class);
                intent.putExtra("TrackingNo", qrCode);
                startActivity(intent);
            }
        });
        license.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showRemarkDialog();
            }
        });
        passport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showAddFavouriteDialog();
            }
        });
    }

    /**
     * Shown after a successful add; the [visitor_name] placeholder in the message is replaced with
     * visitorName, the host name from RESIDENT_DETAIL.
     */
    private void showFavouriteSuccessDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout) eulaLayout.findViewById(R.id.layout_root);
        Button okButton = (Button) eulaLayout.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_msg);

        try {
            msgText.setText(getResources().getString(R.string.txt_add_fav_success_msg).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Adds the visitor to favourites with addMyFavouriteList, sending the source type as sType. A
     * failure is only logged; no message is shown to the user.
     */
    public class AddFavouriteTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient responseParser = new WebServiceClient();
        private final String action, type, visitorId, token;

        AddFavouriteTask(String action, String token, String type, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putString("iVisitorId", visitorId);

            responseData = responseParser.send(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess == false) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result_) {
            super.onPostExecute(result_);
            CommonUtilities.dismissProgressDialog();
            if (requestSuccess == true) {
                showFavouriteSuccessDialog();
            }
        }
    }

    /**
     * Creates a regular visit log for the given id. Its onPreExecute opens no progress dialog, and
     * the result is stored in the shared fields without being shown.
     */
    private class CreateRegularLogTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient responseParser = new WebServiceClient();
        private final String action, token, visitorId;

        CreateRegularLogTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);

            responseData = responseParser.send(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPostExecute(Void result_) {
            super.onPostExecute(result_);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Asks the resident to confirm accepting the visit; the message replaces [visitor_name] with
     * residentName from the VISITATION object.
     */
    public void showApproveDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout approveLayout = (LinearLayout) eulaLayout.findViewById(R.id.layout_root);
        Button cancelButton = (Button) eulaLayout.findViewById(R.id.btn_negative);
        Button approveButton = (Button) eulaLayout.findViewById(R.id.btn_positive);
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) eulaLayout.findViewById(R.id.img_icon);

        try {
            approveButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            msgText.setText(getResources().getString(R.string.txt_do_accepting_visitor).replace("[visitor_name]", residentName));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        approveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // APPROVE_MY_VISIT carries rejectReason as well, which is null unless a reject or
                // cancel reason was typed earlier in this fragment's life.
                new UpdateVisitStatusTask(updateStatusAction, token, visitorIdServer, "APPROVE_MY_VISIT", rejectReason, visitToken).execute();
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Replaces the lift access listener from initListeners whenever this dialog opens; the new
        // one passes the id under the key visitorId instead of VisitorId.
        liftAccessImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new LiftAccessListingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", logTag);
                args.putString("visitorId", visitorId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(VisitDetailFragment.this);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Sends an approve, reject or cancel request with updtVisitorStatus2. The type string both
     * selects the action on the server and picks the branch in onPostExecute.
     */
    private class UpdateVisitStatusTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient responseParser = new WebServiceClient();
        private final String action, token, type, reason, visitorId, visitorToken;

        UpdateVisitStatusTask(String action, String token, String visitorId, String type, String reason, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sType", type);
            requestParams.putString("sReason", reason);
            requestParams.putString("sVisitorToken", visitorToken);

            responseData = responseParser.send(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPostExecute(Void result_) {
            super.onPostExecute(result_);
            CommonUtilities.dismissProgressDialog();
            // On success the approve/reject row is hidden for every type and the type picks the
            // message and bar colour; the status label itself is not changed here.
            if (requestSuccess == true) {
                statusUpdated = true;
                hostActionLayout.setVisibility(View.GONE);
                switch (type) {
                    case "APPROVE_MY_VISIT":
                        toastMessage = getResources().getString(R.string.txt_visitation_accepted);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        // A regular visit log is created only when visitTokenServer, the raw
                        // RECURRING text, equals "REGULAR", and it is sent with dialogVisitorId.
                        if (visitTokenServer.equals("REGULAR")) {
                            new CreateRegularLogTask(createRegularLogAction, token, dialogVisitorId).execute();
                        }
                        break;
                    case "REJECT_MY_VISIT":
                        toastMessage = getResources().getString(R.string.txt_invitation_declined_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        // The reason row shows the remark from the last load, or "-", not the
                        // reason just typed.
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }
                        break;
                    case "CANCEL_MY_VISIT":
                        toastMessage = getResources().getString(R.string.txt_invitation_cancelled_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }
                        break;
                }
                // refreshRequired is still false here unless a remark was saved after the last
                // load, so this dialog's OK usually leaves the screen rather than reloading.
                showCommonDialog(getActivity(), toastMessage, false);
            } else {
                showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Collects a reason and cancels the visit; it uses the same two-button prompt layout, with the
     * first button as OK and the second as Cancel.
     */
    public void showCancelVisitDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout cameraLayout = (LinearLayout) eulaLayout.findViewById(R.id.ll_visitor_pass);
        Button contactButton = (Button) eulaLayout.findViewById(R.id.btn_check_in_cancel);
        Button favoriteButton = (Button) eulaLayout.findViewById(R.id.btn_check_in1);
        final EditText remark = (EditText) eulaLayout.findViewById(R.id.edt_txt_dialog);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_title_dialog);
        ImageView closeIcon = (ImageView) eulaLayout.findViewById(R.id.img_exit2);

        try {
            contactButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            favoriteButton.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The reason is not trimmed, so "   " passes the empty check and is sent as is. The
        // network is checked here and again inside submitCancelVisit; the dialog closes only when
        // the request was started, otherwise it stays open behind the message.
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean cancel = false;
                rejectReason = String.valueOf(remark.getText());
                if (TextUtils.isEmpty(rejectReason)) {
                    remark.setError(getString(R.string.error_field_required));
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            submitCancelVisit();
                            cancel = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                    if (cancel) {
                        dialog.dismiss();
                    }
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects a decline reason and rejects the visit. Opening it also sets the cancel button: for
     * accepted visits it is shown with a label by form type, and for pending INVITE or WALK-IN
     * visits it is hidden together with its row.
     */
    public void showRejectDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View eulaLayout = adbInflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout cameraLayout = (LinearLayout) eulaLayout.findViewById(R.id.ll_visitor_pass);
        Button contactButton = (Button) eulaLayout.findViewById(R.id.btn_check_in_cancel);
        Button favoriteButton = (Button) eulaLayout.findViewById(R.id.btn_check_in1);
        final EditText remark = (EditText) eulaLayout.findViewById(R.id.edt_txt_dialog);
        remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_title_dialog);
        ImageView closeIcon = (ImageView) eulaLayout.findViewById(R.id.img_exit2);

        try {
            contactButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            favoriteButton.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(getResources().getString(R.string.txt_reason_declined));
            switch (visitStatus) {
                case "A":
                    cancelInvitationButton.setVisibility(View.VISIBLE);
                    invitationActionLayout.setVisibility(View.VISIBLE);
                    if (regFormType.equals("PRE-REG")) {
                        cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_visitation));
                    } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                        cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_invitation));
                    }
                    break;
                case "P":
                    if (regFormType.equals("PRE-REG")) {
                        cancelInvitationButton.setText(getResources().getString(R.string.txt_cancel_visitation));
                        invitationActionLayout.setVisibility(View.VISIBLE);
                        cancelInvitationButton.setVisibility(View.VISIBLE);
                    } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                        cancelInvitationButton.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Same validation as the cancel dialog: untrimmed, non-empty text passes, and the dialog
        // closes only after submitRejectVisit was called.
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean cancel = false;
                rejectReason = String.valueOf(remark.getText());
                if (TextUtils.isEmpty(rejectReason)) {
                    remark.setError(getString(R.string.error_field_required));
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            submitRejectVisit();
                            cancel = true;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        }
                    } else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                    if (cancel) {
                        dialog.dismiss();
                    }
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Failures here go through this fragment's showCommonDialog rather than CommonUtilities, so
     * their OK button also leaves the screen or reloads, like a request result.
     */
    private void submitRejectVisit() {
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateVisitStatusTask(updateStatusAction, token, visitorIdServer, "REJECT_MY_VISIT", rejectReason, visitToken).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Same checks as submitRejectVisit, sending CANCEL_MY_VISIT with the typed reason and the
     * visit token from the VISITOR object.
     */
    private void submitCancelVisit() {
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateVisitStatusTask(updateStatusAction, token, visitorIdServer, "CANCEL_MY_VISIT", rejectReason, visitToken).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            showCommonDialog(getActivity(), message, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // The loop stops at the first refusal, so grants [GRANTED, DENIED] give false and
                // [GRANTED, GRANTED] give true; an empty result array, as on an interrupted
                // request, also gives false.
                boolean allGranted = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allGranted = true;
                    } else {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    callNumber(residentMobile);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("Allow Residence Hub make call and get contacts.");
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                            // This second request asks for CALL_PHONE alone, while dialPhone asks
                            // for both phone permissions.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    callNumber(residentMobile);
                }
                break;
        }
    }

    /**
     * Starts AddFavouriteTask after the same network and device checks as the other requests;
     * fragmentFrom is sent to the server as the favourite type.
     */
    public void addToFavourite(String fragmentFrom, String visitorId) {
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddFavouriteTask(addFavouriteAction, token, fragmentFrom, visitorId).execute();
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
     * Places the call straight away through a chooser, without checking permission itself; callers
     * reach it only after a grant has been seen.
     */
    private void callNumber(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled = true;
    }

    /**
     * Shows a message with one OK button and decides what happens next. OK dismisses it, finishes
     * the activity when finishOnClose is true, then reloads the details when refreshRequired is
     * set or otherwise leaves this screen.
     */
    public void showCommonDialog(final Activity activity, String message, final boolean finishOnClose) {
        LayoutInflater adbInflater = LayoutInflater.from(activity);
        View eulaLayout = adbInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setView(eulaLayout);
        adb.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout) eulaLayout.findViewById(R.id.layout_root);
        Button btn_ok = (Button) eulaLayout.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) eulaLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) eulaLayout.findViewById(R.id.img_icon);

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            msgText.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        final AlertDialog commonDialog = adb.create();
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                commonDialog.dismiss();
                if (finishOnClose) {
                    activity.finish();
                }
                if ((refreshRequired) == false) {
                    // Coming from TabMyVisitsInfoFragment, the whole back stack is cleared and a
                    // fresh tabs screen is added over this hidden fragment; from anywhere else
                    // only the top entry is popped.
                    if (!TextUtils.isEmpty(fragmentFromRoot) && fragmentFromRoot.equals("TabMyVisitsInfoFragment")) {
                        popBackStack(0);
                        Fragment fragment = new VisitsTabsFragment();
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.hide(VisitDetailFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack(logTag);
                        fragmentTransaction.commit();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    new LoadVisitDetailTask(getVisitorAction, token, visitorId).execute();
                }
            }
        });
    }

    /**
     * Calls straight away when both phone permissions are held. Otherwise it shows a rationale
     * when the system would still explain, sends the user to app settings when an earlier request
     * was recorded but no rationale applies, or simply asks the first time.
     */
    public void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        if (ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), phonePermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(intent,
                    getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residence Hub make call and get contacts."));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                        requestPermissions(phonePermissions, 100);
                    }
                });
                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            } else {
                // A stored true means a request was made before; with no rationale left to show,
                // the user is sent to the app settings screen, and onActivityResult places the
                // call on return if granted.
                if (permissionPrefs.getBoolean(phonePermissions[0], false)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residence Hub make call and get contacts.<br/><br/>" +
                            "To enable this, click App Settings below and activate Phone under the Permissions menu."));

                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    //just request the permission
                    requestPermissions(phonePermissions, 100);
                }
            }
            // The asked-before flag is written on every path where a permission is missing,
            // including right after the rationale or settings dialog is shown, so the
            // first-request branch runs only once per install.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(phonePermissions[0], true);
            editor.commit();
        }
    }
}
