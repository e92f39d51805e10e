/*
 * Shows the security company for the signed-in user's community and lets the user dial its office
 * number. onCreate reads the session token and user type. onCreateView binds the views, wires the
 * call button and starts LoadCompanyTask. That task posts the action and token to the web service
 * on a background thread and fills the shared response, success and companyInfo fields, which
 * onPostExecute then renders on the UI thread. Dialling goes through dialPhone, which either
 * starts the call at once or runs a permission flow whose answers return through
 * onRequestPermissionsResult (code 100) or onActivityResult (code 101), both ending in makeCall
 * with the stored phoneNumber.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.defect.model.Company;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityCompanyFragment extends Fragment {

    private static final String TAG = SecurityCompanyFragment.class.getSimpleName();

    SessionManager session;
    /**
     * Sent as the sAction parameter; LoadCompanyTask receives it through its constructor rather
     * than reading this field directly.
     */
    private String action = "getSecurityCompany2";
    private String token = "";
    private String userType = "";

    private String pkUserId;
    private String pkCompanyId;
    /**
     * Written by LoadCompanyTask.doInBackground and read by onPostExecute; AsyncTask makes fields
     * set in the background visible to the UI-thread callback that follows it.
     */
    HashMap<String, Object> response;
    /**
     * A single instance is reused for every request, and each task puts sAction and sToken into it
     * before sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Set from the response's success entry in doInBackground and read in onPostExecute to choose
     * between the company view and the empty-state message.
     */
    Boolean success;

    JSONObject data;
    /**
     * Built from the data object only when success is true and the JSON parses; otherwise it keeps
     * its previous value, which is null before any successful load.
     */
    Company companyInfo;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    //Elements
    private LinearLayout securityLayout,loadingLayout;
    private TextView companyNameText, registrationNoText, officeTelText, guardTel1Text, guardTel2Text,addressText;
    private ImageView logoImage, photoImage;
    private ImageButton callButton;
    private CircleImageView circleLogoImage;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout messageLayout;
    private TextView messageText;
    private ProgressBar progressBar;

    /**
     * Index 0 doubles as the SharedPreferences key that records whether a request has been made
     * before; dialPhone dials directly only when both entries are granted.
     */
    String[] phonePermissions={"android.permission.CALL_PHONE","android.permission.READ_PHONE_STATE"};
    /**
     * Backed by the private "permissionStatus" preferences file opened in onCreate, so it outlives
     * the fragment and decides which dialog dialPhone shows on a later tap.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Holds the number passed to dialPhone so the asynchronous permission callbacks can dial it
     * once access is granted.
     */
    private String phoneNumber="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_security_company_info, container, false);
        rootView.setFocusable(false);

        // Views must be bound before setupCallListener and loadCompanyInfo, since the listener
        // setup and the task's onPreExecute both dereference the view fields.
        bindViews(rootView);
        setupCallListener();
        // get security company data
        loadCompanyInfo("first");
        return rootView;
    }

    /**
     * Looks up every widget the fragment touches; an id absent from the layout leaves its field
     * null until that view is used.
     */
    public void bindViews(View rootView) {

        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        securityLayout = rootView.findViewById(R.id.ll_security);
        progressBar = rootView.findViewById(R.id.pBar);
        logoImage = rootView.findViewById(R.id.img_logo);
        circleLogoImage = rootView.findViewById(R.id.img_logo_circle);
        callButton = rootView.findViewById(R.id.img_call);

        companyNameText = rootView.findViewById(R.id.tv_company_name);
        registrationNoText = rootView.findViewById(R.id.tv_company_registration_no);
        officeTelText = rootView.findViewById(R.id.tv_office_telephone_no);
        guardTel1Text = rootView.findViewById(R.id.tv_guard_house_tel1);
        guardTel2Text = rootView.findViewById(R.id.tv_guard_house_tel2);
        addressText = rootView.findViewById(R.id.tv_address);

        messageLayout = rootView.findViewById(R.id.linear_msg);
        messageText = rootView.findViewById(R.id.tv_msg);
        photoImage = rootView.findViewById(R.id.img_photo);
    }

    private void setupCallListener() {

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the office telephone, the same value shown in officeTelText; after a load,
                // the button is hidden when that value reads "-".
                dialPhone(companyInfo.getTelephone(false));
            }
        });
    }

    /**
     * Chooses among four paths. If both permissions are granted, it starts the call chooser
     * directly. If Android wants a rationale, it shows an ALLOW/DENY dialog. If the preference
     * flag shows an earlier request and no rationale is due, it sends the user to app settings.
     * Otherwise it simply requests both permissions.
     */
    public void dialPhone(String phoneNumber) {
        // Stored before any permission check, because the grant arrives later in
        // onRequestPermissionsResult or onActivityResult, and both of those dial this field.
        this.phoneNumber=phoneNumber;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        if(ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0])== PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),phonePermissions[1])==PackageManager.PERMISSION_GRANTED){
            // Wrapped in a chooser so the user picks the dialling app, with the string resource as
            // the chooser's title.
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            // Static flag in CommonUtilities that is set each time a call is launched; makeCall
            // sets it the same way.
            CommonUtilities.isAdvertisementEnabled=true;
        }
        else{
            // A rationale is due when the user has denied before without opting out of further
            // prompts, so this dialog explains the need before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[1])) {
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow IOI Community make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Requests both permissions with code 100, so the answer lands in
                        // onRequestPermissionsResult.
                        requestPermissions(phonePermissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied phone access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }else{
                // No rationale plus a stored flag means an earlier request was refused for good,
                // so only the system settings screen can grant access. For example, the first tap
                // finds the flag false and makes a plain request; after the user opts out of
                // prompts, the flag is true and no rationale is due, so this settings dialog
                // appears.
                if(permissionPrefs.getBoolean(phonePermissions[0], false)){
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow IOI Community make call and get contacts." +
                            "<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Opens this app's details page, identified by a package: URI built
                            // from the app's own package name.
                            Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri=Uri.fromParts("package",getActivity().getPackageName(),null);
                            intent.setData(uri);
                            // Code 101 routes the return to onActivityResult, which rechecks
                            // CALL_PHONE and dials if it is now granted.
                            startActivityForResult(intent,101);
                            Toast.makeText(getActivity(),"Go to Permissions to Grant Phone",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied phone access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    //just request the permission
                    requestPermissions(phonePermissions,100);
                }
            }
            // Runs on every branch where either permission is missing, so the flag is true from
            // the first attempt onward; commit writes synchronously, so the next tap already sees
            // it.
            SharedPreferences.Editor editor=permissionPrefs.edit();
            editor.putBoolean(phonePermissions[0],true);
            editor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate rather than onCreateView because dialPhone reads it, and onCreate
        // runs before the view exists.
        permissionPrefs=getActivity().getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);
        //session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // init is called before getUserData; the returned map supplies the token sent with each
        // request and the user type that picks the empty-state message.
        session.init();
        HashMap<String, String> user = session.getUserData();

        // get token
        token = user.get("token");
        // get user id
        pkUserId = user.get("userid");
        // get company id
        pkCompanyId = user.get("companyid");
        // Compared case-insensitively against COMMITTEE, OWNER and STAFF when no company is
        // returned.
        userType = user.get("usertype");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100 is handled, which is the code every permission request in this fragment
        // uses.
        if(requestCode==100){
            // Starts false, so an empty grantResults array, which Android delivers when a request
            // is interrupted, counts as not granted; any single denial sets false and stops the
            // loop.
            boolean allGranted=false;
            for(int grantRes: grantResults){
                if(grantRes==PackageManager.PERMISSION_GRANTED){
                    allGranted=true;
                }else{
                    allGranted=false;
                    break;
                }
            }
            if(allGranted){
                makeCall(phoneNumber);
            }else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),phonePermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),phonePermissions[1])){
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                builder.setCustomTitle(title);
                builder.setMessage("Allow IOI Community make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // This retry asks only for CALL_PHONE with the same code, so its answer
                        // comes back through this method again.
                        requestPermissions(new String[]{phonePermissions[0]},100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied phone access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getActivity(),"Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only CALL_PHONE is checked here and resultCode is not consulted; the current permission
        // state alone decides whether to dial.
        if(requestCode==101){
            if(ContextCompat.checkSelfPermission(getActivity(),phonePermissions[0])==PackageManager.PERMISSION_GRANTED){
                makeCall(phoneNumber);
            }
        }
    }

    private void makeCall(String phoneNumber) {
        // Builds the same tel: intent as dialPhone but performs no permission check, so callers
        // must confirm access first.
        Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNumber));
        startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled=true;
    }

    // populate company data and display data
    private void loadCompanyInfo(String pageAction) {
        // A missing network and a failed device check both end in the same no_internet_connection
        // dialog, after any open progress dialog is dismissed.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LoadCompanyTask(action, token, pageAction).execute();
                // Cleared as soon as the task is queued, before its result arrives.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(),errorMsg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),errorMsg,false);
        }
    }

    // load Company info in background
    private class LoadCompanyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task gets its own client, and each task instance is executed once, as AsyncTask
         * requires.
         */
        WebServiceClient parser = new WebServiceClient();
        private final String action;
        private final String token;
        private final String mode;

        LoadCompanyTask(String action, String token,String mode) {
            this.action = action;
            this.token = token;
            this.mode  = mode;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Puts the action and token into the fragment's shared requestParams before sending.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            // A blocking call run off the UI thread; the returned map must contain a success
            // entry, whose string form is parsed on the next line.
            response = parser.send(requestParams);
            // parseBoolean yields true only for "true" in any letter case; any other text, such as
            // "1", gives false and leads to the empty-state view.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE",String.valueOf(response));
            if (success) {
                try {
                    // The data entry is re-parsed from its string form into a JSONObject, which
                    // the Company constructor reads.
                    data = new JSONObject(response.get("data").toString());
                    companyInfo = new Company(data);
                } catch (JSONException e) {
                    // On a JSON error, success stays true while companyInfo keeps its previous
                    // value, so onPostExecute still takes the success branch.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }  else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Mode "first" (from onCreateView) uses the inline indicator; any other mode shows a
            // modal progress dialog, which onPostExecute dismisses.
            if(mode.equalsIgnoreCase("first")){
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            }else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Mirrors onPreExecute, so the indicator or dialog that was shown is the one removed.
            if(mode.equalsIgnoreCase("first")){
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }else{
                CommonUtilities.dismissProgressDialog();
            }
            if (success) {
                try {
                    // Switches from the empty-state layout to the company layout; the call button
                    // is shown here and may be hidden again further down.
                    securityLayout.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    photoImage.setVisibility(View.GONE);
                    callButton.setVisibility(View.VISIBLE);

                    companyNameText.setText(companyInfo.getName());
                    registrationNoText.setText(companyInfo.getRegNo(false));
                    officeTelText.setText(companyInfo.getTelephone(false));
                    guardTel1Text.setText(companyInfo.getGuardHouseTel(false));
                    guardTel2Text.setText(companyInfo.getGuardHouseTel2(false));
                    addressText.setText(companyInfo.getFullAddress());

                    // An empty logo string skips loading and shows the default logo in both image
                    // views.
                    if(!companyInfo.getLogo().equals("")){
                        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
                        displayOptionsBuilder.cacheInMemory(true);
                        displayOptionsBuilder.cacheOnDisk(true);
                        displayOptionsBuilder.considerExifParams(true);
                        DisplayImageOptions displayImageOptions = displayOptionsBuilder.build();
                        // loadImageSync returns only once the bitmap has been fetched or read from
                        // the memory or disk cache, with EXIF orientation applied, and here it
                        // runs on the UI thread.
                        Bitmap bitmapImage = imageLoader.loadImageSync(companyInfo.getLogo(),displayImageOptions);
                        progressBar.setVisibility(View.GONE);
                        circleLogoImage.setVisibility(View.VISIBLE);
                        // A null bitmap means the load produced nothing, so both views fall back
                        // to default_security_logo, as in the empty-logo case.
                        if(bitmapImage != null) {
                            try {
                                logoImage.setImageBitmap(bitmapImage);
                                circleLogoImage.setImageBitmap(bitmapImage);
                            } catch (Exception e) {
                                Log.e(TAG, "image loader Error :" + e.getMessage());
                            }
                        }else{
                            logoImage.setVisibility(View.VISIBLE);
                            circleLogoImage.setVisibility(View.VISIBLE);
                            logoImage.setImageResource(R.drawable.default_security_logo);
                            circleLogoImage.setImageResource(R.drawable.default_security_logo);
                        }
                    }else{
                        progressBar.setVisibility(View.GONE);
                        logoImage.setVisibility(View.VISIBLE);
                        circleLogoImage.setVisibility(View.VISIBLE);
                        logoImage.setImageResource(R.drawable.default_security_logo);
                        circleLogoImage.setImageResource(R.drawable.default_security_logo);
                    }

                    // When getTelephone(false) returns "-", the call button is hidden, so that
                    // value is never dialled from this screen.
                    if(companyInfo.getTelephone(false).equals("-")){
                        callButton.setVisibility(View.GONE);
                    }else{
                        callButton.setVisibility(View.VISIBLE);
                    }
                } catch(Exception e){
                    Log.d(TAG,"Error :"+ e.getMessage());
                }
            } else {
                // A failed request shows the shield icon and a message in place of the company
                // details.
                securityLayout.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                photoImage.setVisibility(View.VISIBLE);
                photoImage.setImageResource(R.drawable.icn_shield);
                // Committee, owner and staff users get the invite text; every other user type,
                // including an empty one, gets the not-added text.
                if(userType.equalsIgnoreCase("COMMITTEE")|| userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                    messageText.setText(getResources().getString(R.string.txt_no_security_company_invite));
                }else{
                    messageText.setText(getResources().getString(R.string.txt_no_security_company_added));
                }
            }
        }
    }
}
