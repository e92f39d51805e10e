/*
 * Offers two image choices that both open a QR scanner screen, after reading the logged-in user's
 * session details and locking the activity to portrait. Each choice builds the scanner fragment
 * that suits the device's Android version and tags it through the "FRAGMENT_FROM_ROOT" argument
 * with which choice was made. The scanner is added over this fragment, which is hidden rather than
 * removed and recorded on the back stack, so going back shows this screen again. The toolbar back
 * button instead clears the whole back stack and puts the security home menu in the frame
 * container.
 */
package app.visitor;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.walkin.SecurityHomeBottomMenuFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class QrSelectionFragment extends Fragment {

    private SessionManager session;
    /**
     * Filled from the session map in onCreate; a key missing from the map leaves its field null.
     */
    private String userType, userId, token, condoId;
    View rootView;
    private ImageButton backButton;
    private TextView titleText;
    private ImageView visitorQrImage, visitorPassImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ScanQRSelectionFragment", "on create");
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs the session's login check before the user details are read below.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fragment must be created with an arguments bundle, because getArguments() returns
        // null without one and this call would then throw.
        String fromName = getArguments().getString("FRAGMENT_FROM_ROOT");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qr_selection, container, false);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Popping up to and including the first entry empties the whole back stack, so the
                // home menu becomes the only screen. For example, a stack holding this screen and
                // a scanner loses both entries.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), fm.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction transaction = fm.beginTransaction();
                // Replace, unlike the add used by the scanner choices, removes whatever fragment
                // the container currently shows.
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            }
        });

        bindViews();
        setupClickListeners();

        return rootView;
    }

    private void bindViews() {
        titleText = (TextView) rootView.findViewById(R.id.tv_qr_fragment_name);
        visitorQrImage = (ImageView) rootView.findViewById(R.id.ivVisitorQr);
        visitorPassImage = (ImageView) rootView.findViewById(R.id.ivVisitorPass);

        titleText.setText(getActivity().getResources().getString(R.string.txt_scan_qr_code));
    }

    private void setupClickListeners(){
        visitorQrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;

                // Devices on API 23 (M) or later get ScanQrCodeFragment, and older ones get
                // ScanQrFragment. For example, SDK level 22 takes the else branch.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment = new ScanQrCodeFragment();
                }else{
                    fragment = new ScanQrFragment();
                }

                Bundle b = new Bundle();
                // This tag tells the scanner it was opened from the QR choice; the pass choice
                // below sends "ScanPassCheckOut" instead.
                b.putString("FRAGMENT_FROM_ROOT", "ScanQRSelectionFragment");
                fragment.setArguments(b);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Adding the scanner and hiding this fragment keeps this fragment's views alive
                // underneath. The back stack entry lets a back press reverse both steps, which
                // removes the scanner and shows this screen again.
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(QrSelectionFragment.this);
                transaction.addToBackStack("ScanQRSelectionFragment");
                transaction.commit();
            }
        });

        visitorPassImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment = new ScanQrCodeFragment();
                }else{
                    fragment = new ScanQrFragment();
                }

                Bundle b = new Bundle();
                // Identical to the QR choice except for this tag, so the two flows differ only by
                // what the scanner reads from its arguments.
                b.putString("FRAGMENT_FROM_ROOT", "ScanPassCheckOut");
                fragment.setArguments(b);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(QrSelectionFragment.this);
                transaction.addToBackStack("ScanQRSelectionFragment");
                transaction.commit();
            }
        });
    }
}
