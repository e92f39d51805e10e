/*
 * Fills a resident's profile screen from its arguments. The unit number heads the page, and each
 * text field shows one value of the resident's map, read by its key. The photo loads through the
 * shared ImageLoader only when the map holds a usable address. The back button pops this screen
 * off the back stack.
 */
package app.admin.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * One resident of a unit, from the row UnitResidentFragment hands over: "UNIT_NO" and the row's
 * map under "hashValue" (name, relation, gender, mobile, email, photo). Leaving it by back lets
 * the resident list open a profile again.
 */
public class UnitResidentProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unit_resident_profile, container, false);
        Bundle args = getArguments();
        // The map arrives serialized in the arguments; a key it lacks gives null, which
        // TextView.setText shows as empty text.
        HashMap<String, String> resident = (HashMap<String, String>) args.getSerializable("hashValue");

        ((TextView) rootView.findViewById(R.id.tv_host_name)).setText(args.getString("UNIT_NO", ""));
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(resident.get("name"));
        ((TextView) rootView.findViewById(R.id.tv_relation)).setText(resident.get("relation"));
        ((TextView) rootView.findViewById(R.id.tv_gender)).setText(resident.get("gender"));
        ((TextView) rootView.findViewById(R.id.tv_mobile)).setText(resident.get("mobile"));
        ((TextView) rootView.findViewById(R.id.tv_email)).setText(resident.get("email"));
        String photo = resident.get("photo");
        // A missing photo, an empty one or the literal text "null" leaves the layout's own image
        // in place.
        if (photo != null && !photo.isEmpty() && !photo.equals("null")) {
            ImageLoader.getInstance().displayImage(photo, (ImageView) rootView.findViewById(R.id.img_photo));
        }

        ((ImageButton) rootView.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.isAdvertisementReady = true;
            }
        });
        return rootView;
    }
}
