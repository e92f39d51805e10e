/*
 * Fills a participant detail screen only from its fragment arguments and starts a ProfilePhotoTask
 * that puts the participant's photo into the image view while the progress bar shows. The back
 * button pops the fragment back stack.
 */
package app.visitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;

/**
 * One event participant's details, from the values the participant list passes in the arguments
 * ("name", "gender", "mobile", "email", "photo", "unit"); nothing is fetched here.
 */
public class ParticipantDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_participant_detail, container, false);
        // When there are no arguments an empty Bundle is used, so each getString below returns
        // null and leaves its TextView blank instead of failing.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();

        ((TextView) view.findViewById(R.id.tv_host_name)).setText(R.string.txt_participants);
        ((TextView) view.findViewById(R.id.tv_name)).setText(bundle.getString("name"));
        ((TextView) view.findViewById(R.id.tv_unit_no)).setText(bundle.getString("unit"));
        ((TextView) view.findViewById(R.id.tv_mobile)).setText(bundle.getString("mobile"));
        ((TextView) view.findViewById(R.id.tv_email)).setText(bundle.getString("email"));
        // "photo" and "gender" default to empty strings rather than null, so the task always gets
        // non-null text. It runs as soon as the view is built and shows its result in the two
        // views passed to it.
        new ProfilePhotoTask(bundle.getString("photo", ""), bundle.getString("gender", ""),
                (ProgressBar) view.findViewById(R.id.pBar), (ImageView) view.findViewById(R.id.img_photo)).execute();

        ((ImageButton) view.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the transaction that opened this screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
