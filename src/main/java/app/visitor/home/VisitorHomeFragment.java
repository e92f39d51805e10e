/*
 * Builds the signed-in visitor's home tab from a shared visitor home layout, hiding the controls
 * it does not use and wiring three buttons. Pre-registration adds SearchNeighbourhoodFragment on
 * top of this one. My visits and notifications switch the shared bottom navigation to another tab.
 */
package app.visitor.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;

/**
 * Home tab of a signed-in visitor member (VisitorMemberHomeActivityBM), on the visitor home's
 * layout: pre-registration opens the neighbourhood search, my visits and notifications switch to
 * their bottom tabs (1 and 3). The walk-up visitor's own home is app.notification.visitor's.
 */
public class VisitorHomeFragment extends Fragment {

    private static final String TAG = "VisitorHomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_iamvisitor_home_bottom_menu, container, false);
        ((TextView) layout.findViewById(R.id.toolbar_home_title)).setText(getString(R.string.txt_home));
        // The layout is shared with another home screen, so the controls this tab does not use are
        // hidden here rather than removed from the layout.
        for (int id : new int[]{R.id.toolbar_home_icon, R.id.pBar, R.id.img_announcement_noti, R.id.btn_upcoming_visit, R.id.btn_ineighbour}) {
            layout.findViewById(id).setVisibility(View.GONE);
        }
        layout.findViewById(R.id.btn_pre_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role navigation runs first; the search screen is then added on top in the same
                // activity.
                CommonUtilities.navigateToHomeByRole(getActivity(), "VISITOR");
                Fragment fragment = new SearchNeighbourhoodFragment();
                Bundle args = new Bundle();
                // FRAGMENT_FROM tells the search screen it was opened from this tab.
                args.putString("FRAGMENT_FROM", TAG);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(VisitorHomeFragment.this);
                // This tab is hidden rather than removed and the transaction is recorded under
                // TAG, so back pops the search screen and shows this tab again.
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });
        layout.findViewById(R.id.btn_myvisit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes 1 and 3 are positions in CommonUtilities.bottomNavigation. That is a
                // static field, so it must already be set when these buttons are tapped.
                CommonUtilities.bottomNavigation.setCurrentItem(1);
            }
        });
        layout.findViewById(R.id.btn_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.bottomNavigation.setCurrentItem(3);
            }
        });
        return layout;
    }
}
