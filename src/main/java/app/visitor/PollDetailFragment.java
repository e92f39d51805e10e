/*
 * Shows a poll detail screen: it sets the toolbar title, puts a cancel icon on the toolbar button,
 * and finds the poll list and its container. Touching the container while it holds focus hides the
 * soft keyboard. onCreate loads session values before the view is built and keeps them only in
 * local variables.
 */
package app.visitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class PollDetailFragment extends Fragment {
    private TextView titleView;
    private ImageButton iconButton;
    private LinearLayout pollLayout;
    private SessionManager prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_detail, container, false);

        initViews(view);

        setupTouchListener();

        return view;
    }

    /*** All views here ***/
    public void initViews(View view) {
        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleView = (TextView) view.findViewById(R.id.tv_host_name);
        // The header text view is reused as the screen title.
        titleView.setText(getResources().getString(R.string.txt_view));
        iconButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);

        // The cancel icon is set as the button background, and the button is then made visible.
        iconButton.setBackground(getResources().getDrawable(R.drawable.icn_cancel));

        iconButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new SessionManager(getActivity().getApplicationContext());

        prefs.load();
        HashMap<String, String> sessionData = prefs.getSessionData();
        String token = sessionData.get("token");
        String usertype = sessionData.get("usertype");
        String userId = sessionData.get("userid");
        String username = sessionData.get("username");
        String condoUniqueId = sessionData.get("condoid");
        String companyId = sessionData.get("companyid");
    }

    /*** Hide keyboard when touch anywhere on the screen ***/
    public void setupTouchListener() {
        // Set up touch listener for non-text box views to hide keyboard.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Hides the keyboard only when the touched container itself has focus. Returning
                // false leaves the touch unconsumed, so other handlers still receive it.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });
    }

    /*** Method to hide the keyboard ***/
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        // Flag 0 asks for the keyboard to be hidden with no extra conditions, using the window
        // token of the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
