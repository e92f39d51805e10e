/*
 * Shows the BLE configuration menu and routes the user to one of two setup screens. When the view
 * is created it inflates the layout, sets the header text and wires three buttons. The back button
 * pops the activity's fragment back stack. Each of the two option buttons swaps this screen in
 * R.id.frame_container for the controller setup screen or the card listing, and records the swap
 * on the back stack. Once the activity exists, the session is checked for a login and the stored
 * user details are read.
 */
package app.visitor.walkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class BleConfigurationFragment extends Fragment {

    private SessionManager session;

    private TextView hostNameText;
    private ImageButton backButton;
    private Button controllerButton, cardButton;

    /**
     * Must run before setListeners, since the listeners are attached to the fields filled here.
     * The host-name text view is reused to show the screen title.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        controllerButton = (Button) view.findViewById(R.id.btn_ble_controller);
        cardButton = (Button) view.findViewById(R.id.btn_ble_card);
        hostNameText.setText(getResources().getString(R.string.txt_ble_configuration));
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack undoes the transaction that brought this screen in,
                // returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // This transaction replaces the container's content and also removes this fragment. It is
        // added to the back stack under the same name the card button uses, so popBackStack
        // reverses the whole swap and shows this menu again.
        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new ConfigureBleControllerFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, newFragment);
                transaction.remove(BleConfigurationFragment.this);
                transaction.addToBackStack("SelectBLEConfigurationFragment");
                transaction.commit();
            }
        });

        // Same transaction as the controller button, but it opens the card listing instead.
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new BleCardListingFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, newFragment);
                transaction.remove(BleConfigurationFragment.this);
                transaction.addToBackStack("SelectBLEConfigurationFragment");
                transaction.commit();
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select_ble_configuration, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // checkLogin runs before getUserDetails, so the login state is checked before any stored
        // values are read.
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        // get user data from session
        final HashMap<String, String> user = session.getUserDetails();

        final String token = user.get("token");
        final String companyid = user.get("companyid");
        final String usertype = user.get("usertype");
        final String userId = user.get("userid");

    }
}
