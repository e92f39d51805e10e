/*
 * Shows the signed-in user's profile screen. It loads the user record from the web service, fills
 * the name, email, mobile, nationality and ID fields, and shows a QR code built from the user and
 * unit IDs with a small round picture in its centre. onCreate reads the session and starts
 * UserDataLoadTask. onCreateView builds the views and click listeners. The task's onPostExecute
 * fills the views and may start ProfileImageLoadTask to place the downloaded photo inside the QR
 * code. Settings, language and password dialogs lead to LanguageUpdateTask and PasswordChangeTask,
 * and the three request tasks share the requestParams, responseMap and requestSuccess fields.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.qrcode.QrCodeEncoder;
import app.visitor.EmergencyContactFragment;
import app.profile.UserEditProfileFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside an activity's frame_container. Each child screen opened from here hides this
 * fragment and adds the child on top with a back-stack entry named logTag, so popping the back
 * stack shows this fragment again with its views and loaded data still in place.
 */
public class ProfileFragment extends Fragment {
    // Initialize variable
    private String logTag = "ProfileFragment";
    /**
     * Action names sent as sAction. UserDataLoadTask parses user data only when its action is
     * getUserAction compared by reference, which holds because onCreate passes this field itself.
     */
    private String getUserAction = "getUser2";
    private String updatePasswordAction = "updtUserPassword";
    /**
     * One parameter holder reused by every request in this class; each task puts its own keys into
     * it just before sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written in doInBackground by whichever task ran last; the onPostExecute methods read
     * requestSuccess to pick a branch, and PasswordChangeTask reads the error entry from
     * responseMap when the request failed.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    /**
     * Parsed from the data entry of the profile reply; only the element at index 0 is read.
     */
    JSONArray userDataArray;

    private TextView toolbarTitleView, residentNameView, emailView, mobileView, countryView, idNoView;
    private ImageButton setting, backBtn;
    private ImageView ivResidentPhoto, ivLogo;

    private AccountSettingManager advertSession;
    private AlertDialog languageDialog, passwordDialog;

    private String username;
    private String usergender;
    private String companyid;
    private String cloudcompanyid;
    private String companyname;
    private String companytype;
    private String companypropertytype;
    private String usertype;
    private String companylogo;
    private String userid;
    /**
     * unitid, useraccountsinfo and unitno start as empty strings, but onCreate replaces them with
     * session values, which are null when the session has no such key because HashMap.get returns
     * null for a missing key.
     */
    private String unitid = "";
    private String token;
    private String condoid;
    private String userphoto;
    private String useraccountsinfo = "";
    private String usercountinfo;
    private String unitno = "";
    private String profileid;

    /**
     * Filled from the FRAGMENT_FROM argument; only the value MoreResidenceMenuFragment, matched
     * case-insensitively, makes the back button visible.
     */
    private String fragmentFrom = "";

    //User Data Variable
    private String userName, unitName, userEmail, userMobile, userCountry, nationality, idType, idNo, photoUrl;
    /**
     * Latest QR composite placed in ivResidentPhoto by the profile and photo tasks.
     */
    private Bitmap qrBitmap;
    /**
     * Target for the company logo from the image loader; it starts as null.
     */
    private Bitmap profileBitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Last child screen opened from this fragment's buttons.
     */
    Fragment currentFragment = null;

    /**
     * Set in onCreate when a session exists; setLocale uses it to choose between a server language
     * update and reopening the visitor home screen.
     */
    Boolean loggedIn = false;

    /**
     * Advert settings read from AccountSettingManager and compared case-insensitively against Y
     * and N in onCreate.
     */
    private String iadvEnable = "", iadvSuspended = "", iadvBottomBanner = "";
    private SharedPreferences prefs;
    //Emergency contact
    private boolean emergencyVisible = true;
    /**
     * Default allows emergency contacts when no PANIC_BUTTON entry is present.
     */
    private boolean emergencyAllowed = true;

    //Set Default language locale
    private Locale locale;
    /**
     * selectedLanguageCode is set by languageClickListener before setLocale runs;
     * currentLanguageCode is read from preferences inside setLocale; savedLanguageCode is read
     * after setLocale returns.
     */
    private String currentLanguageCode, savedLanguageCode, selectedLanguageCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the session values read here are ready when the views and
        // listeners are built.
        super.onCreate(savedInstanceState);

        //init session manager
        SessionManager session = new SessionManager(getActivity().getApplicationContext());

        //load user data only when a login session exists
        if (session.isLoggedIn()) {
            // Marks the session as signed in for setLocale's later choice of path.
            loggedIn = true;
            //get user data from session
            HashMap<String, String> user = session.getUserDetails();

            // Keys are read one by one from the session map; any key the session lacks leaves its
            // field null.
            username = user.get("username");
            usergender = user.get("usergender");
            companyid = user.get("companyid");
            cloudcompanyid = user.get("cloudcompanyid");
            companyname = user.get("companyname");
            usertype = user.get("usertype");
            companylogo = user.get("companylogo");
            userid = user.get("userid");
            token = user.get("token");
            companytype = user.get("companytype");
            companypropertytype = user.get("companypropertytype");
            condoid = user.get("condoid");
            userphoto = user.get("userphoto");
            useraccountsinfo = user.get("useraccountsinfo");
            usercountinfo = user.get("useraccountcount");
            unitno = user.get("unitno");
            unitid = user.get("unitid");
            profileid = user.get("profileid");

            //getBundle
            Bundle bundle = getArguments();
            // Arguments are optional; without them fragmentFrom keeps its empty default and the
            // back button stays hidden.
            if (bundle != null) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
                Log.d(logTag, "bundle: " + bundle);
            }

            // Kept as a field because onCreateView and its click listeners ask it whether use has
            // been terminated.
            advertSession = new AccountSettingManager(getActivity().getApplicationContext());
            HashMap<String, String> adv_user = advertSession.getSettingsSnapshot();
            //get value from session
            iadvEnable = adv_user.get("iadv_enable");
            iadvSuspended = adv_user.get("iadv_suspended");
            iadvBottomBanner = adv_user.get("iadv_bottom_banner");
            // The first test rejects null, empty and the literal text null; after that, for
            // example, iadv_enable "y", iadv_suspended "N" and iadv_bottom_banner "Y" set
            // bottomBannerEnabled to true. This method only ever sets the flag to true, never back
            // to false.
            if (iadvEnable != null && !iadvEnable.isEmpty() && !iadvEnable.equalsIgnoreCase("null")) {
                if (iadvEnable.equalsIgnoreCase("Y") && iadvSuspended.equalsIgnoreCase("N")) {
                    if (iadvBottomBanner.equalsIgnoreCase("Y")) {
                        CommonUtilities.bottomBannerEnabled = true;
                    }
                }
            }

            // profile data from server
            callProfileApi(getUserAction, token);
        }

        // Runs whether or not a session exists, so the emergency flags are settled before the
        // listeners in onCreateView read them.
        refreshDashboardState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Initialize toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_profile);

        // Initialize toolbar title
        toolbarTitleView = (TextView) view.findViewById(R.id.toolbar_profile_title);
        // The toolbar title is cleared; the screen shows no title text.
        toolbarTitleView.setText("");

        // The toolbar icon acts as the settings button and opens showSettingDialog.
        setting = (ImageButton) view.findViewById(R.id.toolbar_profile_icon);
        setting.setVisibility(View.VISIBLE);
        setting.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_setting_white));

        // init button
        backBtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // Only when this screen was opened from MoreResidenceMenuFragment is there a previous
        // screen to return to, so only then is the back button shown.
        if (fragmentFrom.equalsIgnoreCase("MoreResidenceMenuFragment")) {
            backBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.GONE);
        }
        backBtn.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_action_navigation_previous_item));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the screen that added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //init shared pref
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        //init UI
        ivLogo = (ImageView) view.findViewById(R.id.img_logo);
        ivResidentPhoto = (ImageView) view.findViewById(R.id.img_resident_photo);
        residentNameView = (TextView) view.findViewById(R.id.tv_resident_name);
        emailView = (TextView) view.findViewById(R.id.tv_email);
        mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        countryView = (TextView) view.findViewById(R.id.tv_country);
        idNoView = (TextView) view.findViewById(R.id.tv_id_no);

        //get Logo Image
        if (profileBitmap != null && !companylogo.isEmpty()) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.considerExifParams(true);
            builder.cacheOnDisk(true);
            builder.cacheInMemory(true);
            DisplayImageOptions options = builder.build();
            profileBitmap = imageLoader.loadImageSync(companylogo, options);
            if (profileBitmap != null) {
                try {
                    ivLogo.setImageBitmap(profileBitmap);
                } catch (Exception e) {
                    Log.e(logTag, "image loader Error :" + e.getMessage());
                }
            } else {
                ivLogo.setVisibility(View.VISIBLE);
                if (companypropertytype.equals("HIGHRISE"))
                    ivLogo.setImageResource(R.drawable.default_background);
                if (companypropertytype.equals("LANDED"))
                    ivLogo.setImageResource(R.drawable.default_background);
                else
                    ivLogo.setImageResource(R.drawable.default_background);
            }
        } else {
            // The second if/else runs after the first one, so its choice is the image that stays
            // on ivLogo.
            ivLogo.setVisibility(View.VISIBLE);
            if (companypropertytype.equals("HIGHRISE"))
                ivLogo.setImageResource(R.drawable.icn_neighbourhood_highrise);
            if (companypropertytype.equals("LANDED"))
                ivLogo.setImageResource(R.drawable.icn_neighbourhood_landed);
            else
                ivLogo.setImageResource(R.drawable.default_background);
        }

        //Generate QR Code image
        QrCodeEncoder qrCodeEncoder = null;
        Bitmap bitmap = null;
        // Example: userid "42" and unitid "7" give the QR text R42-7, drawn at size 500. This
        // first code has no centre picture; the profile task replaces it once the reply arrives.
        String qrData = "R" + userid + "-" + unitid;
        //prepare the qr
        qrCodeEncoder = new QrCodeEncoder(qrData, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        // If encoding fails the exception is only printed and ivResidentPhoto keeps whatever it
        // showed before.
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
            ivResidentPhoto.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        //set onClick Event
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingDialog();
            }
        });


        final LinearLayout btnMyUnit = view.findViewById(R.id.btn_myunit);
        ImageView imgMyUnit = view.findViewById(R.id.img_myunit);
        // When use has been terminated the icon is greyed here and the click below shows the
        // unavailable message instead of opening the screen.
        if (advertSession.isTerminateUse()) {
            imgMyUnit.setImageResource(R.drawable.dashboard_myunit_grey);
        }
        btnMyUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user type is stored before any screen change so the next screen sees it.
                CommonUtilities.setUserType(getActivity(), usertype);
                if (advertSession.isTerminateUse()) {
                    CommonUtilities.showFeatureUnavailable(getActivity(), false);
                } else {
                    currentFragment = new UnitResidentsFragment();
                    if (currentFragment != null) {
                        Bundle args = new Bundle();
                        args.putString("caller", logTag);
                        currentFragment.setArguments(args);

                        // Hiding rather than replacing keeps this fragment's views and loaded
                        // data; addToBackStack lets the back key remove the child and show this
                        // fragment again.
                        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.hide(ProfileFragment.this);
                        fragmentTransaction.add(R.id.frame_container, currentFragment);
                        fragmentTransaction.addToBackStack(logTag);
                        fragmentTransaction.commit();
                    }
                }
            }
        });

        //Emergency Contact
        final LinearLayout btnEmyContact = view.findViewById(R.id.btn_emycontacts);
        ImageView imgEmyContact = view.findViewById(R.id.img_emycontacts);
        if (advertSession.isTerminateUse()) {
            imgEmyContact.setImageResource(R.drawable.dashboard_emergencycontact_grey);
        }
        btnEmyContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.setUserType(getActivity(), usertype);
                if (advertSession.isTerminateUse()) {
                    CommonUtilities.showFeatureUnavailable(getActivity(), false);
                } else {
                    // Both flags from refreshDashboardState must be true; either one being false
                    // gives the same unavailable message.
                    if (emergencyVisible == true) {
                        if (emergencyAllowed == true) {
                            currentFragment = new EmergencyContactFragment();
                            if (currentFragment != null) {
                                Bundle args = new Bundle();
                                args.putString("caller", logTag);
                                currentFragment.setArguments(args);

                                androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.hide(ProfileFragment.this);
                                fragmentTransaction.add(R.id.frame_container, currentFragment);
                                fragmentTransaction.addToBackStack(logTag);
                                fragmentTransaction.commit();
                            }
                        } else {
                            CommonUtilities.showFeatureUnavailable(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.showFeatureUnavailable(getActivity(), false);
                    }
                }
            }
        });

        //Settings Option
        //Change Language Button
        final LinearLayout btnLanguage = view.findViewById(R.id.btn_language);
        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });

        //Information Button
        final LinearLayout btnInformation = view.findViewById(R.id.btn_information);
        btnInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.setUserType(getActivity(), usertype);
                currentFragment = new InformationFragment();
                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", logTag);
                    currentFragment.setArguments(args);

                    androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(ProfileFragment.this);
                    fragmentTransaction.add(R.id.frame_container, currentFragment);
                    fragmentTransaction.addToBackStack(logTag);
                    fragmentTransaction.commit();
                }
            }
        });

        //View profile image view
        ivResidentPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds after setImageBitmap, which stores the bitmap as a
                // BitmapDrawable, so the preview shows the current QR composite.
                BitmapDrawable drawable = (BitmapDrawable) ivResidentPhoto.getDrawable();
                Bitmap bitmap = drawable.getBitmap();

                // A translucent full-screen dialog that closes on the close button, the back key
                // or a touch outside.
                final Dialog filterDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                filterDialog.setCancelable(true);
                // Set action if click outside dialog
                filterDialog.setCanceledOnTouchOutside(true);
                filterDialog.setContentView(R.layout.dialog_image_preview);
                Button btnIvClose = (Button) filterDialog.findViewById(R.id.btnIvClose);
                ImageView ivPreview = (ImageView) filterDialog.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bitmap);
                //preview image
                btnIvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filterDialog.dismiss();
                    }
                });
                filterDialog.show();
            }
        });

        return view;
    }

    /**
     * Starts the profile request only when a network is available and the host answers. Otherwise
     * any progress dialog is dismissed and an alert is shown. isLoggedInFlag is cleared only
     * when the request actually starts.
     */
    public void callProfileApi(String action, String token) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UserDataLoadTask(action, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showCommonDialog(getActivity(),
                        getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showCommonDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Runs the profile request off the UI thread. doInBackground writes the shared response fields
     * and the user data strings, and onPostExecute reads them on the UI thread, where AsyncTask's
     * ordering makes those writes visible.
     */
    private class UserDataLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String token;
        private final String action;

        UserDataLoadTask(String action, String token) {
            this.token = token;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //parsing data
        @Override
        protected Void doInBackground(Void... voids) {
            //collect all parameter
            requestParams.putString("sAction", action);
            // Uses the token captured by the constructor, not the fragment field.
            requestParams.putString("sToken", token);

            responseMap = apiClient.send(requestParams);
            // The reply must contain a success entry; parseBoolean gives true only for the text
            // true in any case, so values such as 1 or yes count as failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            try {
                if (requestSuccess) {
                    if (action == getUserAction) {
                        // The data entry must be JSON array text. getString throws JSONException
                        // for a missing key, which stops the remaining assignments: if email is
                        // missing, userName and unitName are set and the fields after them keep
                        // their previous values, null on a first load.
                        userDataArray = new JSONArray(responseMap.get("data").toString());
                        JSONObject userObject = userDataArray.getJSONObject(0);

                        userName = userObject.getString("name");
                        unitName = userObject.getString("unit");
                        userEmail = userObject.getString("email");
                        userMobile = userObject.getString("mobile");
                        userCountry = userObject.getString("country");
                        nationality = userObject.getString("nationality");
                        idType = userObject.getString("idtype");
                        idNo = userObject.getString("idno");
                        photoUrl = userObject.getString("photo");
                    }
                } else {
                    Log.e(logTag, "Couldn't get any data from the url");
                }
            } catch (JSONException e) {
                // A parse error is only logged; requestSuccess stays true, so onPostExecute still
                // goes on to fill the fields.
                e.printStackTrace();
                Log.d(logTag, "Fail to catch json data. ");
            }

            return null;
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // Marked as loaded even after a failed request or when the fragment has been detached.
            CommonUtilities.profileLoaded = true;
            // Able to show Ui after success get data
            if (isAdded()) {
                if (requestSuccess) {
                    // A photo value of the text null or only whitespace selects the built-in logo
                    // as the QR centre picture; any other value is downloaded by
                    // ProfileImageLoadTask.
                    if (photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
                        //Generate QR Code image
                        QrCodeEncoder qrCodeEncoder = null;
                        Bitmap bitmap = null;
                        String qrData = "R" + userid + "-" + unitid;
                        //prepare the qr
                        qrCodeEncoder = new QrCodeEncoder(qrData, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                        try {
                            bitmap = qrCodeEncoder.encodeAsBitmap();
                            //get user default logo
                            Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.ineighbourlogo);

                            //for thumbnail
                            Bitmap.createScaledBitmap(bitmap1, 160, 160, true);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                            bitmap1.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                            //round profile image
                            Bitmap roundProfileImage = Bitmap.createScaledBitmap(bitmap1, 60, 60, true);
                            roundProfileImage = makeCircular(roundProfileImage);

                            bitmap = CommonUtilities.mergeBitmaps(bitmap, roundProfileImage);

                            qrBitmap = bitmap;
                            ivResidentPhoto.setImageBitmap(qrBitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The download runs in the background; its onPostExecute replaces the
                        // plain QR code set in onCreateView.
                        new ProfileImageLoadTask(ivResidentPhoto).execute(photoUrl);
                    }

                    //Set data into field
                    residentNameView.setText(userName);
                    if (!userEmail.equals("")) {
                        emailView.setVisibility(View.VISIBLE);
                        emailView.setText(userEmail);
                    } else {
                        emailView.setVisibility(View.GONE);
                    }
                    if (!userMobile.equals("")) {
                        mobileView.setVisibility(View.VISIBLE);
                        mobileView.setText(userMobile);
                    } else {
                        mobileView.setVisibility(View.GONE);
                    }
                    if (!nationality.equals("")) {
                        countryView.setVisibility(View.VISIBLE);
                        countryView.setText(nationality);
                    } else {
                        countryView.setVisibility(View.GONE);
                    }
                    if (!idNo.equals("")) {
                        idNoView.setVisibility(View.VISIBLE);
                        idNoView.setText(idNo);
                    } else {
                        idNoView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only pixels inside a circle centred
     * on the image keep the source colours, and the rest are transparent. The radius is half the
     * width, so height does not change the circle's size. Example: a 60 by 60 input gives centre
     * (30, 30) and radius 30, clearing the four corners; a width of 61 also gives 30 through
     * integer division.
     */
    public Bitmap makeCircular(Bitmap bitmap) {
        //Create a new image bitmap and attach a brand new canvas to it
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        //Paint and bounds used to draw the original bitmap
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());


        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the circle ends with alpha 0.
        canvas.drawARGB(0, 0, 0, 0);

        // Draw a filled circle onto the new canvas.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        // Set blending to draw the original map into the image canvas
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rectangle for source and destination copies the bitmap one to one with no
        // scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Downloads the picture at the given URL and, on the UI thread, puts it in the centre of the
     * user's QR code. When the download or decoding yields nothing, a grey user icon chosen by
     * usertype and usergender is used as the centre picture instead.
     */
    public class ProfileImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap bitmap = null;
        ImageView imageViewRef;

        public ProfileImageLoadTask(ImageView userImage) {
            imageViewRef = userImage;
        }

        //parsing data
        @Override
        protected Bitmap doInBackground(String... params) {
            // execute is called with a single URL, which is read from index 0.
            String urldisplay = params[0];

            try {
                // Any failure, such as a malformed URL or a read error, is logged and leaves
                // bitmap null; decodeStream also returns null for data it cannot decode. In both
                // cases the fallback branch in onPostExecute runs.
                URL url = new URL(urldisplay);
                InputStream in = url.openStream();

                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error", "Error:" + e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void onPostExecute(final Bitmap bitmap) {
            // Able to show Ui after success get data
            if (isAdded()) {
                // The field and the parameter hold the same bitmap, because doInBackground returns
                // the field.
                if (this.bitmap != null) {
                    //for thumbnail
                    Bitmap.createScaledBitmap(bitmap, 160, 160, true);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                    //round profile image
                    Bitmap roundProfileImage = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
                    roundProfileImage = makeCircular(roundProfileImage);

                    //Generate QR Code image
                    QrCodeEncoder qrCodeEncoder = null;
                    String qrData = "R" + userid + "-" + unitid;
                    //prepare the qr
                    qrCodeEncoder = new QrCodeEncoder(qrData, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        Bitmap logoBitmap = qrCodeEncoder.encodeAsBitmap();
                        //default logo
                        Bitmap defaultLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_ineighbour);

                        // Combine the center logo together with QR Code.
                        if (roundProfileImage != null) {
                            // The QR code goes first and the round photo second; the result
                            // replaces roundProfileImage.
                            roundProfileImage = CommonUtilities.mergeBitmaps(logoBitmap, roundProfileImage);
                        } else {
                            roundProfileImage = CommonUtilities.mergeBitmaps(logoBitmap, defaultLogo);
                        }
                    } catch (WriterException e) {
                        // If QR encoding fails, roundProfileImage is still the plain round photo,
                        // and that photo alone is what gets shown.
                        e.printStackTrace();
                    } catch (Exception ex) {
                        Log.d(logTag, "Error :" + ex.getMessage());
                    }
                    qrBitmap = roundProfileImage;

                    // Uses the view given to the constructor, which onPostExecute of the profile
                    // task sets to ivResidentPhoto.
                    imageViewRef.setImageBitmap(qrBitmap);
                } else {
                    //Generate QR Code image
                    QrCodeEncoder qrCodeEncoder = null;
                    Bitmap logoBitmap = null;
                    String qrData = "R" + userid + "-" + unitid;
                    //prepare the qr
                    qrCodeEncoder = new QrCodeEncoder(qrData, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        logoBitmap = qrCodeEncoder.encodeAsBitmap();
                        //get user default logo
                        Bitmap bitmap1 = null;
                        // Needs usertype and usergender to be non-null. The lowercase visitor and
                        // the two security guard types are matched exactly, and every other type
                        // takes the last branch.
                        if (usertype.equals("visitor")) {
                            if (usergender.equalsIgnoreCase("M")) {
                                bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            } else if (usergender.equalsIgnoreCase("F")) {
                                bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            } else {
                                bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            }
                        } else if (usertype.equals("SECGUARDHS") || usertype.equals("SECGUARD")) {
                            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                        } else {
                            try {
                                if (usergender.equalsIgnoreCase("M")) {
                                    bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                                } else if (usergender.equalsIgnoreCase("F")) {
                                    bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                                } else {
                                    bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                                }
                            } catch (Exception ex) {
                                Log.e(logTag, "Error :" + ex.getMessage());
                            }
                        }

                        //for thumbnail
                        Bitmap.createScaledBitmap(bitmap1, 160, 160, true);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        bitmap1.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                        //round profile image
                        Bitmap roundProfileImage = Bitmap.createScaledBitmap(bitmap1, 60, 60, true);
                        roundProfileImage = makeCircular(roundProfileImage);

                        // The round icon becomes the QR centre picture and is set directly on
                        // ivResidentPhoto.
                        logoBitmap = CommonUtilities.mergeBitmaps(logoBitmap, roundProfileImage);
                        qrBitmap = logoBitmap;
                        ivResidentPhoto.setImageBitmap(qrBitmap);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps usertype to a code and then to a home activity. For example, RESIDENTOWNER gives 3 and
     * opens ResidenceHomeActivityBM, while STAFF gives 6 and opens CommitteeHomeActivityBM unless
     * companytype is PARTNER in any case, when nothing opens. An unlisted type, including
     * lowercase visitor, leaves the code at -1 and starts nothing. usertype must not be null,
     * because a switch on a String throws NullPointerException for null.
     */
    public void navigateToHome() {
        Log.d(logTag, usertype);
        Intent activity = null;

        String userType = usertype;
        int caseUserType = -1;

        switch (userType) {
            case "COMMITTEE":
                caseUserType = 4;
                break;
            case "OWNER":
                caseUserType = 5;
                break;
            case "RESIDENT":
                caseUserType = 2;
                break;
            case "STAFF":
                caseUserType = 6;
                break;
            case "RESIDENTOWNER":
                caseUserType = 3;
                break;
            case "SECGUARDHS":
                caseUserType = 1;
                break;
            case "SECGUARD":
                caseUserType = 0;
                break;
            case "VISITOR":
                caseUserType = 7;
                break;
        }

        //get intent
        switch (caseUserType) {
            case 0:
            case 1:
                activity = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case 2:
            case 3:
                activity = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case 4:
            case 5:
            case 6:
                if (companytype.equalsIgnoreCase("PARTNER")) {
                    activity = null;
                } else {
                    activity = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            case 7:
                activity = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if (activity != null) {
            // CLEAR_TOP finishes any activities above the target if it is already in the task; the
            // caller extra is set to logTag.
            activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //pass parameters to another page
            Bundle bundle = new Bundle();
            bundle.putString("caller", logTag);
            activity.putExtras(bundle);
            //start the new page
            startActivity(activity);
            // Zero animations make the switch to the home screen instant.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    //Set Locale
    public void setLocale(String langCode) {
        // Updates the app's resources to the new locale, then saves and applies the change only
        // when the app code differs from the stored one. selectedLanguageCode must be set before
        // this runs, because it is the value compared and saved.
        locale = new Locale(langCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        // Example: stored EN and Thai picked gives TH, which differs, so TH is saved and the
        // update path runs; picking English again matches EN, so only the resources change and
        // nothing is saved, sent or restarted.
        currentLanguageCode = prefs.getString("languageCode", "");

        if (!currentLanguageCode.equals(selectedLanguageCode)) {
            //set new language code
            prefs.edit().putString("languageCode", selectedLanguageCode).commit();
            if (loggedIn) {
                new LanguageUpdateTask("updtLanguage", token, userid, selectedLanguageCode).execute();
            } else {
                // Without a session there is no account to update, so the visitor home screen is
                // reopened to show the new language.
                Intent activity = new Intent(getActivity(), IAmVisitorHomeActivityBM.class);
                activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //pass parameters to another page
                Bundle bundle = new Bundle();
                bundle.putString("caller", logTag);
                activity.putExtras(bundle);
                //start the new page
                startActivity(activity);
                getActivity().overridePendingTransition(0, 0);
                CommonUtilities.setUserType(getActivity(), usertype);
            }
        }
    }

    /**
     * Sends the chosen language to the server behind a progress dialog. Afterwards it rebuilds the
     * session from this fragment's fields and returns to the user's home screen; it does this
     * without checking requestSuccess.
     */
    public class LanguageUpdateTask extends AsyncTask<String, Context,
            Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token, userId, language;

        public LanguageUpdateTask(String action, String token, String userId, String language) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(String... objects) {
            //collect all parameter
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sLanguage", language);

            responseMap = apiClient.send(requestParams);
            // Needs the same success entry as the other requests; the value is stored but not read
            // in this task.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            CommonUtilities.dismissProgressDialog();
            //Able to show Ui after success get data
            if (isAdded()) {
                SessionManager session = new SessionManager(getActivity());
                // The session is cleared and rebuilt from the values onCreate read. The arguments
                // must stay in createLoginSession's parameter order, and idNo comes from the
                // profile reply, so it is null if that reply never filled it.
                session.clearSession();
                // ProfileFragment.this.token is the fragment's field, since this task's own token
                // field shadows it; both hold the same value here.
                session.createLoginSession(ProfileFragment.this.token, userid, companyid, cloudcompanyid, companytype, companypropertytype, usertype, username, usergender, idNo, companyname, condoid, companylogo, userphoto, useraccountsinfo, usercountinfo, unitno, unitid, profileid);

                // Reopening home with CLEAR_TOP rebuilds the screens so they use the new locale.
                navigateToHome();

                CommonUtilities.setUserType(getActivity(), usertype);
            }
        }
    }

    /**
     * Shows the edit profile and change password choices. The dialog is kept in the languageDialog
     * field, which showLanguageDialog also uses, so the field holds whichever of the two dialogs
     * opened last.
     */
    private void showSettingDialog() {
        // Initialize dialog
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_setting_option, null);

        // Initialize alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set view
        builder.setView(dialogView);

        //Set CancelAble
        builder.setCancelable(true);

        Button btnEditProfile = dialogView.findViewById(R.id.btn_edit_profile);
        Button btnChangePassword = dialogView.findViewById(R.id.btn_change_password);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        languageDialog = builder.create();
        // A ColorDrawable of 0 is fully transparent, so only the layout's own shape shows.
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        languageDialog.show();

        //Set event
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageDialog.dismiss();
                CommonUtilities.setUserType(getActivity(), usertype);
                Fragment editProfileFragment = new UserEditProfileFragment();

                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                // Passes the values from the profile reply; they are null if that reply has not
                // arrived yet.
                data.putString("userName", userName);
                data.putString("userEmail", userEmail);
                data.putString("userMobile", userMobile);
                data.putString("userGender", usergender);
                data.putString("userNationality", nationality);
                data.putString("userIdLicense", idNo);
                data.putString("userPhoto", photoUrl);
                editProfileFragment.setArguments(data);

                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ProfileFragment.this);
                ft.add(R.id.frame_container, editProfileFragment);
                ft.addToBackStack(logTag);
                ft.commit();
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageDialog.dismiss();
                // The settings dialog is closed before the password dialog opens, so only one of
                // them is visible.
                showChangePasswordDialog();
            }
        });
    }

    /**
     * Shows the language choices. With setCancelable false, the back key does not close it; only
     * the cancel button or a language button does.
     */
    private void showLanguageDialog() {
        // Initialize dialog
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_language_option, null);

        // Initialize alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set view
        builder.setView(dialogView);

        //Set CancelAble
        builder.setCancelable(false);

        Button btnArabic = dialogView.findViewById(R.id.btn_arabic);
        Button btnChJ = dialogView.findViewById(R.id.btn_chinese_simplified);
        Button btnChT = dialogView.findViewById(R.id.btn_chinese_traditional);
        Button btnEnglish = dialogView.findViewById(R.id.btn_english);
        Button btnHindi = dialogView.findViewById(R.id.btn_hindi);
        Button btnIndonesia = dialogView.findViewById(R.id.btn_indonesia);
        Button btnMelayu = dialogView.findViewById(R.id.btn_melayu);
        Button btnNepali = dialogView.findViewById(R.id.btn_nepali);
        Button btnSpanish = dialogView.findViewById(R.id.btn_spanish);
        Button btnThai = dialogView.findViewById(R.id.btn_thai);
        Button btnTurkish = dialogView.findViewById(R.id.btn_turkish);
        Button btnVietnamese = dialogView.findViewById(R.id.btn_vietnamese);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        languageDialog = builder.create();
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        languageDialog.show();

        //Set event
        btnArabic.setOnClickListener(languageClickListener);
        btnChJ.setOnClickListener(languageClickListener);
        btnChT.setOnClickListener(languageClickListener);
        btnEnglish.setOnClickListener(languageClickListener);
        btnHindi.setOnClickListener(languageClickListener);
        btnIndonesia.setOnClickListener(languageClickListener);
        btnMelayu.setOnClickListener(languageClickListener);
        btnNepali.setOnClickListener(languageClickListener);
        btnSpanish.setOnClickListener(languageClickListener);
        btnThai.setOnClickListener(languageClickListener);
        btnTurkish.setOnClickListener(languageClickListener);
        btnVietnamese.setOnClickListener(languageClickListener);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageDialog.dismiss();
            }
        });
    }

    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each choice sets the app's own code first and then calls setLocale with the locale
            // code. Example: btn_spanish sets SP and applies es. The order matters because
            // setLocale compares and saves selectedLanguageCode.
            languageDialog.dismiss();

            switch (view.getId()) {
                case R.id.btn_arabic:
                    selectedLanguageCode = "AR";
                    setLocale("ar");
                    break;
                case R.id.btn_chinese_simplified:
                    selectedLanguageCode = "SC";
                    setLocale("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    selectedLanguageCode = "TC";
                    setLocale("za");
                    break;
                case R.id.btn_english:
                    selectedLanguageCode = "EN";
                    setLocale("en");
                    break;
                case R.id.btn_hindi:
                    selectedLanguageCode = "HI";
                    setLocale("hi");
                    break;
                case R.id.btn_indonesia:
                    selectedLanguageCode = "IN";
                    setLocale("in");
                    break;
                case R.id.btn_melayu:
                    selectedLanguageCode = "MY";
                    setLocale("ms");
                    break;
                case R.id.btn_nepali:
                    selectedLanguageCode = "NE";
                    setLocale("ne");
                    break;
                case R.id.btn_spanish:
                    selectedLanguageCode = "SP";
                    setLocale("es");
                    break;
                case R.id.btn_thai:
                    selectedLanguageCode = "TH";
                    setLocale("th");
                    break;
                case R.id.btn_turkish:
                    selectedLanguageCode = "TK";
                    setLocale("tr");
                    break;
                case R.id.btn_vietnamese:
                    selectedLanguageCode = "VI";
                    setLocale("vi");
                    break;
            }

            // Read after setLocale, so it already holds the new code whenever setLocale saved one.
            savedLanguageCode = prefs.getString("languageCode", "");
        }
    };

    /**
     * Collects the current, new and retyped passwords and checks them locally before starting
     * PasswordChangeTask. The dialog stays open after Save; it is closed by Cancel or by OK on the
     * success alert.
     */
    private void showChangePasswordDialog() {
        // Initialize dialog
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_change_password, null);

        // Initialize alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set view
        builder.setView(dialogView);

        //Set CancelAble
        builder.setCancelable(false);

        Button btnSave = dialogView.findViewById(R.id.btn_save);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final EditText edtCurrentPassword = dialogView.findViewById(R.id.edt_cur_password);
        final EditText edtNewPassword = dialogView.findViewById(R.id.edt_new_password);
        final EditText edtRetypePassword = dialogView.findViewById(R.id.edt_retype_password);

        //Error
        LinearLayout linearError = (LinearLayout) dialogView.findViewById(R.id.linear_error);
        TextView tvError = (TextView) dialogView.findViewById(R.id.tv_error);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        //If Save Password
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Reset error
                edtCurrentPassword.setError(null);
                edtNewPassword.setError(null);
                edtRetypePassword.setError(null);
                boolean hasError = false;
                View focusView = null;

                //Get Text
                String currentPassword = edtCurrentPassword.getText().toString();
                String newPassword = edtNewPassword.getText().toString();
                String retypePassword = edtRetypePassword.getText().toString();

                // Fields are checked from the bottom up so focusView ends on the topmost empty
                // field; for example, with current and retype both empty, both get errors and
                // focus goes to current.
                if (TextUtils.isEmpty(retypePassword)) {
                    edtRetypePassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edtRetypePassword;
                    hasError = true;
                }

                if (TextUtils.isEmpty(newPassword)) {
                    edtNewPassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edtNewPassword;
                    hasError = true;
                }

                if (TextUtils.isEmpty(currentPassword)) {
                    edtCurrentPassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edtCurrentPassword;
                    hasError = true;
                }

                if (hasError) {
                    focusView.requestFocus();
                } else if (!newPassword.equals(retypePassword)) {
                    linearError.setVisibility(View.VISIBLE);
                    tvError.setText(getResources().getString(R.string.txt_password_not_match));
                } else if (!CommonUtilities.isValidPassword(newPassword) || newPassword.length() < 8) {
                    linearError.setVisibility(View.VISIBLE);
                    tvError.setText(getResources().getString(R.string.txt_password_requirement));
                } else {
                    // The error row is hidden again after an earlier failed attempt.
                    linearError.setVisibility(View.GONE);
                    tvError.setText("");

                    // Both the current and the new password are encoded before they are sent.
                    String curPass = CommonUtilities.encodePassword(currentPassword);
                    String newPass = CommonUtilities.encodePassword(newPassword);

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            // The request starts only when the network is up and the host answers;
                            // otherwise a dialog explains which check failed.
                            new PasswordChangeTask(updatePasswordAction, token, userid, curPass, newPass).execute();
                            CommonUtilities.isLoggedInFlag = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), lostConnection, false);
                        }
                    } else {
                        String noInternetConnection = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(), noInternetConnection, true);
                    }
                }
            }
        });

        passwordDialog = builder.create();
        //Transparent Corner
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        //Show dialog
        passwordDialog.show();

        //If Cancel
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });
    }

    /**
     * Sends the encoded current and new passwords behind a progress dialog, then shows an alert
     * with the outcome.
     */
    private class PasswordChangeTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token, userId, password, newPassword;

        PasswordChangeTask(String action, String token, String userId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            //collect all parameter
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sPassword", password);
            requestParams.putString("sNewPassword", newPassword);

            responseMap = apiClient.send(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            //Able to show Ui after success get data
            if (isAdded()) {
                // On success, OK on the alert also cancels the password dialog. On failure the
                // reply must have an error entry, whose text is shown, and the password dialog
                // stays open for another try.
                if (requestSuccess) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    //if user save successful - cancel dialog and alert dialog
                                    passwordDialog.cancel();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    String errorText = responseMap.get("error").toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(errorText)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Only the PANIC_BUTTON entry changes this fragment's state. When the map is empty or has no
     * such entry, emergencyAllowed and emergencyVisible keep their earlier values, which start as
     * true.
     */
    private void refreshDashboardState() {
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("VISITOR") != null) {
                CommonUtilities.adViewMap.get("VISITOR").isEnabled();
                CommonUtilities.adViewMap.get("VISITOR").isVisible();
            }
        }
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("ACCOUNT_STATEMENT") != null) {
                CommonUtilities.adViewMap.get("ACCOUNT_STATEMENT").isEnabled();
                CommonUtilities.adViewMap.get("ACCOUNT_STATEMENT").isVisible();
            }
        }
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("PANIC_BUTTON") != null) {
                emergencyAllowed = CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled();
                emergencyVisible = CommonUtilities.adViewMap.get("PANIC_BUTTON").isVisible();
            }
        }
    }
}
