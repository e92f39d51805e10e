/*
 * Shows one report progress update using only its fragment arguments. It displays the title, the
 * updater's name, the formatted time, the remark after CommonUtilities.decryptString, the
 * updater's photo through Universal Image Loader, and a list of attachment names. Without
 * arguments only the back button is wired up.
 */
package app.visitor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One progress update of a report, opened from its row in ReportDetailFragment with the update's
 * fields in the arguments: who posted it, when, its text and the names of its attachments.
 */
public class ReportProgressUpdateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_progress_update, container, false);
        Bundle bundle = getArguments();
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        TextView titleText = (TextView) rootView.findViewById(R.id.tv_host_name);
        ImageView photoImage = (ImageView) rootView.findViewById(R.id.img_photo);
        TextView updaterText = (TextView) rootView.findViewById(R.id.tv_updater);
        TextView dateTimeText = (TextView) rootView.findViewById(R.id.tv_updated_datetime);
        TextView descText = (TextView) rootView.findViewById(R.id.tv_update_desc);
        TextView attachmentText = (TextView) rootView.findViewById(R.id.tv_attach_name);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // With no arguments the layout's own texts stay, and only back works.
        if (bundle == null) {
            return rootView;
        }
        titleText.setText(bundle.getString("typeName"));
        updaterText.setText(bundle.getString("adminname"));
        dateTimeText.setText(CommonUtilities.formatDateTimeSame(bundle.getString("createdtime")));
        descText.setText(CommonUtilities.decryptString(bundle.getString("remark")));
        // The gray user icon is set first, so it remains when there is no photo URL or the load
        // fails.
        photoImage.setImageResource(R.drawable.icn_user_gray);
        String photoUrl = bundle.getString("adminphoto2");
        // The literal text "null", in any case, is treated the same as a missing URL.
        if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equalsIgnoreCase("null")) {
            try {
                ImageLoader.getInstance().displayImage(photoUrl, photoImage);
            } catch (Exception e) {
                Log.e("ReportProgressUpdate", "image loader Error :" + e.getMessage());
            }
        }
        // The attachment JSON is the array the report detail reads; "null" means none.
        String attachmentJson = bundle.getString("attachment");
        // Collects one attachment name per line.
        StringBuilder names = new StringBuilder();
        if (!TextUtils.isEmpty(attachmentJson) && !attachmentJson.equalsIgnoreCase("null")) {
            try {
                JSONArray attachArray = new JSONArray(attachmentJson);
                // optString gives "" for a missing key. For example,
                // [{"attachmentname":"a.jpg"},{"attachmentname":"b.pdf"}] builds "a.jpg\nb.pdf\n",
                // which the trim below turns into "a.jpg\nb.pdf".
                for (int i = 0; i < attachArray.length(); i++) {
                    names.append(attachArray.getJSONObject(i).optString("attachmentname")).append('\n');
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        attachmentText.setText(names.toString().trim());
        // The check uses the untrimmed builder. An array whose entries have no names still leaves
        // newlines in it, so the view shows but its text is blank.
        attachmentText.setVisibility(names.length() > 0 ? View.VISIBLE : View.GONE);
        return rootView;
    }
}
