/*
 * Shows the visitor's home screen: buttons that open other visitor screens, a blinking
 * announcement icon, and an upcoming-visit button that fetches the latest visit from the web
 * service. onCreateView finds the views, reads the session token and wires the listeners. The
 * upcoming-visit click runs VisitDataTask. Its background step fills the shared visit fields, and
 * its post step opens either the QR detail dialog or the no-visit dialog. The dialog's call button
 * goes through dialNumber, which checks the phone permissions and asks for them when missing. The
 * permission result and the app-settings result then call launchDialer with the stored mobile
 * number.
 */
package app.notification.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.qrcode.QrCodeEncoder;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside the activity's frame_container. Other screens are added on top of it and it is
 * hidden, so the back stack can reveal it again.
 */
public class VisitorHomeFragment extends Fragment {
    /**
     * tag serves three purposes: it is the log tag, the back stack entry name, and the
     * FRAGMENT_FROM value handed to the screens opened from here. token is set only when the
     * session reports a logged-in user, and it stays null otherwise.
     */
    private String tag, token;
    /**
     * Sent as the sAction value. It is also the same String object that VisitDataTask compares
     * against to decide whether to parse visit details.
     */
    private String visitAction;
    Fragment currentFragment = null;
    private AlertDialog noVisitDialog, qrDialog;
    private ImageView toolbarIcon,announcementIcon;
    private Button preRegistrationButton, myVisitButton, upcomingVisitButton, notificationsButton, ineighbourButton;
    /**
     * Written by VisitDataTask on its background thread and read in onPostExecute. AsyncTask runs
     * onPostExecute only after doInBackground returns.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Opened in onCreateView under the "permissionStatus" file. It holds one boolean, keyed by the
     * CALL_PHONE permission name, recording that the phone permission has been asked for before.
     */
    private SharedPreferences preferences;
    MultipartParams apiClient = new MultipartParams();
    JSONArray visitData;
    /**
     * Filled from the first element of the visit data array. The date and time values are replaced
     * in place by their formatted versions before any dialog reads them.
     */
    private String companyName, companyLatitude, companyLongitude, ownerName, visitDate, visitTime, trackingNo, visitType, mobile, email, departDate, departTime;
    /**
     * Tracks which announcement image was shown last. It starts true, so the first tick shows the
     * unblink image.
     */
    private boolean announcementBlinkOn=true;

    /**
     * Both entries must be granted before dialNumber places a call. Index 0 also serves as the
     * preference key for the asked-before flag.
     */
    String [] phonePermissions={ Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE};

    public VisitorHomeFragment() {
        // Only obtains the image loader's shared instance here; nothing else in this class uses
        // it.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        tag = "IAmVisitorHomeBottomMenuFragment";
        visitAction = "getMyLatestVisit";
    }


    /**
     * Every view field used by setButtonListeners and startAnnouncementBlink is assigned here
     * before those two calls run. Calling either one earlier would hit null fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        preferences =getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        View layout = inflater.inflate(R.layout.fragment_iamvisitor_home_bottom_menu, container, false);
        // Keeps the keyboard from opening when this screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The token used by the upcoming-visit request is read only on this branch. A logged-out
        // session leaves token null, and that null is what gets sent.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            String companyId = (String) sessionManager.getUserDetails().get("companyid");
            token = sessionManager.getUserDetails().get("token");
        }

        Toolbar tb = (Toolbar) layout.findViewById(R.id.toolbar_home);
        TextView toolbarTitle = (TextView) layout.findViewById(R.id.toolbar_home_title);
        toolbarIcon = (ImageButton) layout.findViewById(R.id.toolbar_home_icon);
        // The icon is hidden, but its background is still set on the next line. Showing it later
        // needs only a visibility change.
        toolbarIcon.setVisibility(toolbarIcon.GONE);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_neighbourhood_profile));

        ImageView imgLogo = (ImageView) layout.findViewById(R.id.img_logo);
        ProgressBar pBar = (ProgressBar) layout.findViewById(R.id.pBar);
        preRegistrationButton = (Button) layout.findViewById(R.id.btn_pre_registration);
        myVisitButton = (Button) layout.findViewById(R.id.btn_myvisit);
        notificationsButton = (Button) layout.findViewById(R.id.btn_notifications);
        upcomingVisitButton = (Button) layout.findViewById(R.id.btn_upcoming_visit);
        announcementIcon=(ImageView)layout.findViewById(R.id.img_announcement_noti);
        ineighbourButton=(Button)layout.findViewById(R.id.btn_ineighbour);

        // Must follow the findViewById calls above, because each listener is attached to a button
        // found there.
        setButtonListeners();
        // Starts a one-second toggle loop on the main thread's handler that keeps running
        // independently of any later call.
        startAnnouncementBlink();
        return layout;
    }




    /**
     * Runs one web-service call. It shows a progress dialog before the call, does the network
     * request and parsing off the main thread, then dismisses the dialog and opens the result
     * dialog on the main thread.
     */
    private class VisitDataTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        /**
         * These shadow the fragment's own token and action names. The values passed at
         * construction are the ones sent with the request.
         */
        private final String action, token;

        VisitDataTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // apiClient is a fragment field. The same parameter object is reused for each task
            // run, with sAction and sToken put again each time.
            apiClient.putString("sAction", action);
            apiClient.putString("sToken", token);

            response = api.send(apiClient);
            // parseBoolean yields true only for the text "true" in any letter case. Any other
            // value, such as "false" or "1", gives false and leads to the no-visit dialog.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // This is a reference comparison. It matches because the upcoming-visit
                    // listener builds the task with the visitAction field itself.
                    if (action == visitAction) {
                        visitData = new JSONArray(response.get("data").toString());
                        // Only the first visit in the returned array is used. An empty array
                        // throws JSONException here, which is caught below, and the fields keep
                        // whatever they held before.
                        JSONObject obj = visitData.getJSONObject(0);
                        companyName = obj.getString("CompanyName");
                        companyLatitude = obj.getString("CompanyLatitude");
                        companyLongitude = obj.getString("CompanyLongitude");
                        ownerName = obj.getString("OwnerName");
                        visitDate = obj.getString("VisitDate");
                        visitTime = obj.getString("VisitTime");
                        trackingNo = obj.getString("TrackingNo");
                        visitType = obj.getString("VisitType");
                        mobile = obj.getString("Mobile");
                        email = obj.getString("Email");
                        departDate = obj.getString("DepartDate");
                        departTime = obj.getString("DepartTime");

                        // The raw strings are overwritten with their formatted forms. That makes
                        // these fields hold display text, not server values, from this point on.
                        visitDate = CommonUtilities.formatDateUpper(visitDate);
                        departDate = CommonUtilities.formatDateUpper(departDate);
                        visitTime = CommonUtilities.formatTime12Hour(visitTime);
                        departTime = CommonUtilities.formatTime12Hour(departTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }

            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }


        /**
         * Runs on the main thread after doInBackground returns. This is what makes it safe to
         * build dialogs from the fields written there.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the dialog that onPreExecute opened. It runs whichever dialog follows.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementReady = true;

            // Any response whose success value is not "true" is shown as having no visit. Server
            // and network errors are included in that.
            if (success) {
                showQrDetailDialog();
            } else {
                showNoVisitDialog();

            }
        }


    }

    /**
     * Reuses the QR detail layout with only the no-visit section visible.
     */
    private void showNoVisitDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_qr_detail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The dialog is not cancelable, so Back and outside taps do not close it. The ok2 button
        // below is the only way to close it.
        builder.setCancelable(false);

        Button ok, ok2;
        LinearLayout linearLayoutQrDetail, linearLayoutNoVisit;
        LinearLayout rootLayout=(LinearLayout) dialogView.findViewById(R.id.layout_root);

        ok = (Button) dialogView.findViewById(R.id.btn_ok);
        ok2 = (Button) dialogView.findViewById(R.id.btn_ok2);
        linearLayoutQrDetail = (LinearLayout) dialogView.findViewById(R.id.linearLayoutQrDialog);
        linearLayoutNoVisit = (LinearLayout) dialogView.findViewById(R.id.LinearLayoutNoVisit);

        // Both sections live in the same layout. Which one is visible is the only thing that tells
        // this dialog apart from the QR detail dialog.
        linearLayoutQrDetail.setVisibility(View.GONE);
        linearLayoutNoVisit.setVisibility(View.VISIBLE);

        noVisitDialog = builder.create();
        noVisitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noVisitDialog.show();

        ok2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noVisitDialog.dismiss();
            }
        });

    }

    /**
     * Builds the visit detail dialog from the fields VisitDataTask filled: host and place names, a
     * visit type label, arrival and departure text, and a QR image of the tracking number. It also
     * adds buttons to call, text, email, open the calendar and open a map.
     */
    private void showQrDetailDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_qr_detail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Not cancelable, so the dialog closes only through the ok or ok2 buttons wired at the
        // end.
        builder.setCancelable(false);


        Button ok, ok2;
        ImageButton btnCall, btnMessage, btnEmail, btnCalendar, btnLocation;
        ImageView qrCodeImage;
        TextView ownerNameText, companyNameText, visitTypeText, visitDateTimeText;
        LinearLayout linearLayoutQrDetail, linearLayoutNoVisit;
        LinearLayout rootLayout=(LinearLayout) dialogView.findViewById(R.id.layout_root);
        ok = (Button) dialogView.findViewById(R.id.btn_ok);
        ok2 = (Button) dialogView.findViewById(R.id.btn_ok2);
        btnCall = (ImageButton) dialogView.findViewById(R.id.img_call);
        btnMessage = (ImageButton) dialogView.findViewById(R.id.img_message);
        btnEmail = (ImageButton) dialogView.findViewById(R.id.img_email);
        btnCalendar = (ImageButton) dialogView.findViewById(R.id.img_calendar);
        btnLocation = (ImageButton) dialogView.findViewById(R.id.img_location);
        qrCodeImage = (ImageView) dialogView.findViewById(R.id.img_qr_code);
        ownerNameText = (TextView) dialogView.findViewById(R.id.txt_host_name);
        companyNameText = (TextView) dialogView.findViewById(R.id.txt_neighbourhood_name);
        visitDateTimeText = (TextView) dialogView.findViewById(R.id.txt_multiple_inout);
        visitTypeText = (TextView) dialogView.findViewById(R.id.txt_visit_type);
        linearLayoutQrDetail = (LinearLayout) dialogView.findViewById(R.id.linearLayoutQrDialog);
        linearLayoutNoVisit = (LinearLayout) dialogView.findViewById(R.id.LinearLayoutNoVisit);

        linearLayoutQrDetail.setVisibility(View.VISIBLE);
        linearLayoutNoVisit.setVisibility(View.GONE);

        // A null visitType makes equalsIgnoreCase throw NullPointerException. That exception is
        // caught here and logged, which leaves the type and date labels empty while the names are
        // already set.
        try {
            ownerNameText.setText(ownerName);
            companyNameText.setText(companyName);

            // Case does not matter in this match, so "multiple" also counts. Only this type also
            // shows departure date and time, on a second line.
            if (visitType.equalsIgnoreCase("MULTIPLE")) {
                visitTypeText.setText(getResources().getString(R.string.txt_multiple_inout));
                visitDateTimeText.setText(getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime + "\n" + getResources().getString(R.string.txt_departure) + " " + departDate + "," + departTime);
            } else if (visitType.equalsIgnoreCase("REGULAR")) {
                visitTypeText.setText(getResources().getString(R.string.txt_recurring_visit));
                visitDateTimeText.setText(getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime);
            } else {
                visitTypeText.setText(getResources().getString(R.string.txt_one_time_visit));
                visitDateTimeText.setText(getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime);
            }

        } catch (Exception ex) {
            Log.e(tag, "" + ex.getMessage());
        }


        String qrCodevalue = trackingNo;

        // Encodes the tracking number as QR code text.
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrCodevalue, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrCodeImage.setImageBitmap(bitmap);
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
        }

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mobile when the button is tapped, not when the dialog is built. Permission
                // handling happens inside dialNumber.
                dialNumber(mobile);
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The smsto scheme opens a messaging app addressed to the host's number, with an
                // empty message body.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(it, (getResources().getString(R.string.txt_action_no_app))));

            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String noEmailMsg = getResources().getString(R.string.txt_no_email);
                String[] TO = {email};


                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                // EXTRA_EMAIL needs an array even for the single host address.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), noEmailMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is milliseconds since the epoch. For example, 1700000000000 makes the
                // URI end in /time/1700000000000, so the calendar opens at the current moment, not
                // at the visit date.
                long macrosecond = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, macrosecond);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

                startActivity(intent);
            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both coordinate fields must hold numeric text. parseDouble throws on anything
                // else.
                double lat = Double.parseDouble(companyLatitude);
                double longit = Double.parseDouble(companyLongitude);
                // Locale.ENGLISH keeps a dot as the decimal separator on every device locale. %f
                // prints six decimals, so 3.15 and 101.7 become geo:3.150000,101.700000.
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", lat, longit);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                getActivity().startActivity(intent);
            }
        });

        // The dialog is created and shown before the ok listeners are attached. The listeners read
        // qrDialog, which is already assigned by then.
        qrDialog = builder.create();
        qrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        qrDialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
            }
        });


        // Both ok buttons of the shared layout dismiss this dialog, whichever one the layout
        // shows.
        ok2.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       qrDialog.dismiss();
                                   }
                               }
        );
    }

    /**
     * Swaps the announcement image every 1000 ms by having the runnable reschedule itself on the
     * same handler. The handler is created on the calling thread, which is the main thread when
     * called from onCreateView.
     */
    public void startAnnouncementBlink(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first run shows the unblink image and sets the flag false. The next run
                // shows the blink image, and so on in alternation.
                if (announcementBlinkOn){
                    announcementIcon.setImageResource(R.drawable.icn_announcement_unblink);
                    announcementBlinkOn=false;
                }else{
                    announcementIcon.setImageResource(R.drawable.icn_announcement_blink);
                    announcementBlinkOn=true;
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Attaches click handling to the five home buttons. Four of them open other screens, and the
     * fifth starts the upcoming-visit request.
     */
    public void setButtonListeners() {

        ineighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Opens the link in whatever browsable app handles it. No chooser or handler check
                // is done here.
                intent.setData(Uri.parse("https://www.residence-link.example"));
                startActivity(intent);
            }
        });

        preRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the new screen is added. The transaction below then places it on top
                // of this fragment.
                CommonUtilities.navigateToHomeByRole(getActivity(), "IAmVisitor");
                currentFragment = new SearchNeighbourhoodFragment();
                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    // Tells the opened screen which fragment opened it, using this fragment's tag.
                    args.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(args);

                    // Adds the new screen and hides this one rather than replacing it, so this
                    // fragment keeps its views and its blink loop. addToBackStack lets Back undo
                    // both steps and show this fragment again.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(VisitorHomeFragment.this);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
            }
        });

        myVisitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateToHomeByRole(getActivity(), "IAmVisitor");

                currentFragment = new MyVisitsTabFragment();
                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    // This screen receives the tag under two keys, caller and FRAGMENT_FROM.
                    args.putString("caller", tag);
                    args.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(args);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(VisitorHomeFragment.this);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
            }
        });

        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateToHomeByRole(getActivity(), "IAmVisitor");
                currentFragment = new NotificationForVisitorFragment();
                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(args);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(VisitorHomeFragment.this);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
            }
        });

        upcomingVisitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts only when both the network check and the device check pass.
                // Each failure shows its own message in a common dialog.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        new VisitDataTask(visitAction, token).execute();
                        CommonUtilities.isLoggedInFlag=false;
                    } else {
                        // Dismisses any progress dialog still open before the error dialog is
                        // shown.
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                }
            }
        });

    }

    /**
     * Used from the permission callbacks once access is granted. It skips the permission check
     * that dialNumber makes and always dials the stored mobile field.
     */
    private void launchDialer(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(Intent.createChooser(intent ,
                getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled = true;
    }
    /**
     * Places the call at once when both phone permissions are held. Otherwise it picks one of
     * three paths: a rationale dialog, a dialog that sends the user to app settings, or a direct
     * permission request. Results arrive in onRequestPermissionsResult with code 100 or in
     * onActivityResult with code 101.
     */
    public void dialNumber(String num){
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
        if(ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),phonePermissions[1])==PackageManager.PERMISSION_GRANTED)
        {
            startActivity(Intent.createChooser(intent ,
                    getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        }
        else{
            // The rationale check is true when a permission was denied before without a request to
            // stop asking. That case gets an explanation dialog whose ALLOW button repeats the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), phonePermissions[0])||(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),phonePermissions[1]))){
                //Show Information about why you need the permission
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                TextView textView=new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60,50,0,0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>" +
                        "Allow Residence Link make call and get contacts."));
                // ALLOW asks for both permissions again under code 100, so the result is handled
                // in onRequestPermissionsResult.
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(phonePermissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else if (preferences.getBoolean(phonePermissions[0],false)){
                // Previously Permission Request was cancelled with 'Don't Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textView=new TextView(getActivity());
                textView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60,50,0,0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>" +
                        "Allow Residence Link make call and get contacts.<br/><br/>" +
                        "To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 101 brings the user back through onActivityResult, which checks the
                        // call permission again when they return.
                        startActivityForResult(intent,101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }
            else {
                //just request the permission
                requestPermissions(phonePermissions,100);
            }
            // Marks the permission as asked on every path that does not already hold it. After the
            // first prompt, a later call with no rationale due takes the settings path.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(phonePermissions[0], true);
            editor.commit();

        }
    }

    /**
     * Handles the results of the code-100 requests made in dialNumber and in the retry dialog
     * below. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==100){
            // Stays false for an empty result array, which Android can deliver when a request is
            // interrupted. The call is placed only if every entry is granted.
            boolean allGranted=false;
            // Stops at the first denied entry. For example, [GRANTED, DENIED] ends with allGranted
            // false.
            for(int i=0;i<grantResults.length;i++){
                if (grantResults[i]==PackageManager.PERMISSION_GRANTED){
                    allGranted=true;
                }
                else {
                    allGranted=false;
                    break;
                }
            }

            if (allGranted){
                // Dials the number held in the mobile field, since the tapped number is not
                // carried through the permission request.
                launchDialer(mobile);
            }

            else if (ActivityCompat.
                    shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)||ActivityCompat.
                    shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_PHONE_STATE)){
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                TextView textView=new TextView(getActivity());
                textView.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                textView.setTextColor(getResources().getColor(R.color.common_text_color));
                textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60,50,0,0);
                builder.setCustomTitle(textView);
                builder.setMessage("Allow Residence Link make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // This retry asks only for CALL_PHONE. Its result comes back to this
                        // method as a one-element array, and a grant there is enough to dial.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else {

                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the return from the app settings page opened with code 101 in dialNumber.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==101){
            // Only CALL_PHONE is checked here. A grant of that permission alone is enough for
            // launchDialer to run with the stored mobile number.
            if (ContextCompat.checkSelfPermission(getActivity(), phonePermissions[0])== PackageManager.PERMISSION_GRANTED) {
                launchDialer(mobile);
            }
        }
    }
}
