/*
 * Fills a contact detail screen from its arguments and starts a background task for the contact's
 * photo. The user can dial the contact's mobile or go back.
 */
package app.visitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;

/**
 * One emergency contact's details, from the values the emergency contact list passes in the
 * arguments ("sName", "sMobile", "sPhoto", "sStatus", "sGender", "sUnitNo", ...). A contact still
 * pending ("P") shows the pending mark, and the call button opens the dialer with the mobile.
 */
public class EmergencyContactDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contact_detail, container, false);
        // Missing arguments become an empty bundle, so every field reads its default and the
        // screen still opens.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        final String mobile = bundle.getString("sMobile", "");

        ((TextView) view.findViewById(R.id.tv_host_name)).setText(R.string.txt_emergency_contact);
        ((TextView) view.findViewById(R.id.tv_name)).setText(bundle.getString("sName"));
        ((TextView) view.findViewById(R.id.tv_unit_no)).setText(bundle.getString("sUnitNo"));
        ((TextView) view.findViewById(R.id.tv_mobile)).setText(mobile);
        // "P" matches in any case; a missing status hides the mark.
        view.findViewById(R.id.tv_status).setVisibility("P".equalsIgnoreCase(bundle.getString("sStatus")) ? View.VISIBLE : View.GONE);
        // A new ProfilePhotoTask runs each time the view is made. It is given the photo and gender
        // values along with the progress bar and image view.
        new ProfilePhotoTask(bundle.getString("sPhoto", ""), bundle.getString("sGender", ""),
                (ProgressBar) view.findViewById(R.id.pBar), (ImageView) view.findViewById(R.id.img_photo)).execute();

        Button callButton = (Button) view.findViewById(R.id.btn_call);
        // With no mobile the button is disabled, so the dial intent is never built with a bare
        // "tel:".
        callButton.setEnabled(!mobile.isEmpty());
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer and the user places the call, so no call
                // permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
            }
        });
        ((ImageButton) view.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
