/*
 * Shows one committee member's details taken from the fragment arguments: onCreate copies the
 * argument strings and photo into fields, then onCreateView inflates the layout, binds the
 * widgets, fills them and attaches the back handler, in that order. The remark, mobile and unit
 * rows are hidden according to the copied values and sharing flags. The photo is revealed after a
 * one-second progress display. The back button either pops one back stack entry, or clears the
 * whole stack and puts the committee list in the container, and both paths set the shared
 * advertisement flag.
 */
package app.visitor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class CommitteeMemberDetailsFragment extends Fragment {

    private String TAG = CommitteeMemberDetailsFragment.class.getSimpleName();
    private SessionManager sessionPrefs;
    /**
     * Filled from the arguments in onCreate. gender, mobile, share, shareUnit and emergencyContact
     * are dereferenced in populateViews without null checks, so the arguments must supply each of
     * them.
     */
    private String name, mobile, gender, position, remarks, duration, unit, share, shareUnit, emergencyContact;;
    private ProgressBar progressBar;
    /**
     * Bitmap passed as a parcelable argument; when it is null, populateViews falls back to the
     * default drawable.
     */
    private Bitmap photo;
    private ImageButton navigateBackButton;
    private TextView hostNameView, visitorNameView, unitNoView, mobileView, positionView, serviceDurationView, remarkView;
    private LinearLayout unitNoLayout, mobileLayout, remarkLayout;
    private ImageView photoView, statusView;
    /**
     * Chooses the back behaviour in setupListeners; with the initial false, back pops a single
     * entry.
     */
    private boolean replaceOnBack = false;

    public CommitteeMemberDetailsFragment() {
        // Obtains the image loader instance
        ImageLoader.getInstance();
    }


    /**
     * Pops back to the oldest back stack entry with the inclusive flag (1), which removes every
     * entry and leaves the stack empty; with no entries it does nothing.
     */
    private void popBackStack(){
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if(manager.getBackStackEntryCount() > 0){
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Needs bindViews to have assigned the widgets and onCreate to have filled the fields. Rows
     * are only hidden here and never shown again, so this relies on the defaults of a freshly
     * inflated layout.
     */
    public void populateViews(){

        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        visitorNameView.setText(name);
        progressBar.setVisibility(View.VISIBLE);

        if (gender.equals("M")){
            photoView.setImageResource(R.drawable.icn_user_gray);
        }else if (gender.equals("F")){
            photoView.setImageResource(R.drawable.icn_user_gray);
        }else{
            photoView.setImageResource(R.drawable.icn_user_gray);
        }
        // The photo stays hidden while the progress bar shows; the delayed task at the end reveals
        // it.
        photoView.setVisibility(View.GONE);
        if(photo != null) {
            photoView.setImageBitmap(photo);
        } else{

            switch (gender) {
                case "M":
                    photoView.setImageResource(R.drawable.icn_user_gray);
                    break;
                case "F":
                    photoView.setImageResource(R.drawable.icn_user_gray);
                    break;
                default:
                    photoView.setImageResource(R.drawable.icn_user_gray);
                    break;
            }
        }


        positionView.setText(position);
        serviceDurationView.setText(duration);
        remarkView.setText(remarks);
        // Both null and empty remarks hide the whole remark row rather than showing a blank value.
        if(remarks == null || remarks.equals("")){
            remarkLayout.setVisibility(View.GONE);
        }

        unitNoView.setText(unit);
        // Hides the mobile row unless sharing is allowed
        if (share.equalsIgnoreCase("N")) {
            mobileLayout.setVisibility(View.GONE);
        }

        // An empty mobile shows a dash; this text is set even when the share flag N has already
        // hidden the row.
        if(mobile.equalsIgnoreCase("")){
            mobileView.setText("-");
        }else{
            mobileView.setText(mobile);
        }
        // Hides the unit number row unless sharing the unit is allowed
        if (shareUnit.equalsIgnoreCase("N")) {
            unitNoLayout.setVisibility(View.GONE);
        }

        // Shows the status icon for emergency contacts
        if (emergencyContact.equalsIgnoreCase("Y")) {
            statusView.setVisibility(View.VISIBLE);
        }

        // After 1000 ms it hides the dialog and the progress bar and shows the photo, whether or
        // not anything is still loading; the Handler posts to the calling thread's looper, here
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.hideProgressDialog();
                progressBar.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }


    public void setupListeners(){

        // Both branches set the shared advertisement flag after navigation is requested.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Replace path: the whole back stack is cleared first, and the replacing
                // transaction is not added to the back stack, so the committee list becomes the
                // only screen in the container.
                if (replaceOnBack){
                    CommitteeMemberFragment committeeFragment = new CommitteeMemberFragment();

                    // Clears back stack
                    popBackStack();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, committeeFragment);
                    transaction.commit();

                    CommonUtilities.isAdvertisementReady = true;
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

    }

    private void bindViews(View view){

        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        photoView = (ImageView) view.findViewById(R.id.img_photo);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        visitorNameView = (TextView) view.findViewById(R.id.tv_visitor_name);
        unitNoLayout = (LinearLayout) view.findViewById(R.id.linear_unitno);
        unitNoView = (TextView) view.findViewById(R.id.tv_unit_no);
        mobileLayout = (LinearLayout) view.findViewById(R.id.linear_mobile);
        mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        LinearLayout positionlayout = (LinearLayout) view.findViewById(R.id.linear_position);
        positionView = (TextView) view.findViewById(R.id.tv_position);
        LinearLayout durationlayout = (LinearLayout) view.findViewById(R.id.linear_duration);
        serviceDurationView = (TextView) view.findViewById(R.id.tv_service_duration);
        remarkLayout = (LinearLayout) view.findViewById(R.id.linear_remark);
        remarkView = (TextView) view.findViewById(R.id.tv_remark);
        statusView = (ImageView) view.findViewById(R.id.iv_status);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);

        // Screen title
        hostNameView.setText(getResources().getString(R.string.txt_committee_member));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters: populateViews and setupListeners use the widget fields that bindViews
        // assigns, and would throw on null views if they ran first.
        View view = inflater.inflate(R.layout.fragment_committee_member_details, container, false);
        bindViews(view);
        populateViews();
        setupListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session values read here are kept only in locals; only the arguments bundle feeds
        // the fields.
        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        sessionPrefs.initialize();
        HashMap<String, String> userDetails = sessionPrefs.getUserDetails();
        String token = userDetails.get("token");
        String usertype = userDetails.get("usertype");
        String userid = userDetails.get("userid");
        String condoid = userDetails.get("condoid");
        String companyid = userDetails.get("companyid");

        Bundle bundle = this.getArguments();
        // Without arguments every field stays null, and populateViews throws on gender when the
        // view is created.
        if (bundle != null) {
            name = bundle.getString("CommitteeName");
            mobile = bundle.getString("CommitteeMobile");
            gender = bundle.getString("CommitteeGender");
            position = bundle.getString("CommitteePosition");
            String status = bundle.getString("CommitteeStatus");
            remarks = bundle.getString("CommitteeRemarks");
            duration = bundle.getString("CommitteeDuration");
            unit = bundle.getString("CommitteeUnit");
            photo = bundle.getParcelable("CommitteePhoto");
            share = bundle.getString("CommitteeShare");
            shareUnit =  bundle.getString("CommitteeShareUnit");
            String empty = bundle.getString("CommitteeEmpty");
            String photoURL = bundle.getString("photo");
            emergencyContact = bundle.getString("CommitteeEmergencyContact");
            String FRAGMENT_FROM = bundle.getString("FRAGMENT_FROM");

            Log.d(TAG, "bundle: " + bundle);
        }

    }


}
