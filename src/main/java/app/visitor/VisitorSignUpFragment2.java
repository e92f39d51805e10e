/*
 * Shows a sign-up screen with a proceed button and a back button. Proceed hides this fragment and
 * adds a VisitorActivationFragment on top of it in frame_container, using the back stack so Back
 * returns here, while the back button finishes the whole activity. onCreate checks the session and
 * logs the arguments only when a user is logged in.
 */
package app.visitor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class VisitorSignUpFragment2 extends Fragment {

    private ImageButton backButton;
    private Button proceedButton;

    SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // The arguments are read and logged only inside this logged-in branch.
        if(sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            String companyId =  user.get("companyid");

            Bundle args = getArguments();
            if(args != null) {
                String fragmentFrom = args.getString("FRAGMENT_FROM");

                Log.d("VisitorSignUpFragment", "bundle: " + args);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        bindViews(view);
        setClickListeners();

        return view;
    }

    public void bindViews(View view) {

        proceedButton = (Button) view.findViewById(R.id.btnProceedActivation);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
    }

    public void setClickListeners() {

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFragment = new VisitorActivationFragment();
                Bundle bundle = new Bundle();
                // Marks the origin under FRAGMENT_FROM, the same key this fragment reads from its
                // own arguments.
                bundle.putString("FRAGMENT_FROM", "VisitorSignUpFragment");
                nextFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment's view alive. addToBackStack
                // lets Back reverse both steps, removing the activation fragment and showing this
                // screen again.
                transaction.hide(VisitorSignUpFragment2.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("VisitorSignUpFragment");

                transaction.commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity instead of popping the back stack, so the user leaves
                // the activity entirely.
                getActivity().finish();
            }
        });
    }
}
