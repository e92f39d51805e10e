/*
 * Shows a fixed screen, titled with the invoice payment text, for users without a subscription,
 * and its back button pops the fragment back stack. onCreate reads the session details and the
 * optional FRAGMENT_FROM argument and logs the user type. Android runs onCreate before
 * onCreateView, which binds the views and then attaches the back listener.
 */
package app.visitor.favourite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class PaymentNoSubscribeFragment extends Fragment {

	//session manager
	private SessionManager sessionManager;

	//bind views
	private ImageButton backButton;
	private TextView hostNameView;

	//outer fragment
	private String fromFragment;

	//components
	private String userType = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment_no_subscribe, container, false);

		//initialize views
		bindViews(view);
		// setupListeners uses backButton, so bindViews must run first.
		setupListeners();
		return view;
	}

	@Override
	public void onCreate (android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SESSION MANAGER
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.checkLogin();
		HashMap<String, String> preference = sessionManager.getUserDetails();
		String token = preference.get("token");
		userType = preference.get("usertype");
		String userId = preference.get("userid");
		String userName = preference.get("username");
		String condoId = preference.get("condoid");
		String companyId = preference.get("companyid");

		Log.d("PaymentNoSubscribeFragment", "usertype: "+userType);

		Bundle bundle=this.getArguments();
		// Arguments are optional here; without them fromFragment stays null.
		if(bundle!=null){
			fromFragment = bundle.getString("FRAGMENT_FROM");
			String fromFragmentRoot = bundle.getString("FRAGMENT_FROM_ROOT");

			Log.d("PaymentNoSubscribeFragment", "bundle: "+bundle +fromFragment);

		}
	}

	public void bindViews(View view){
		//bind ui components with event listener
		backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
		hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        LinearLayout llNoSubscription = (LinearLayout) view.findViewById(R.id.ll_no_subscription);
        // The header comes from resources, not from the arguments, so every caller sees the same
        // title.
        hostNameView.setText(getResources().getString(R.string.txt_invoice_payment));

	}

	public void setupListeners(){
		//this click is used to pop back to the previous fragment
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					getActivity().getSupportFragmentManager()
										 .popBackStack();
			}
		});
	}

}  // End of PaymentNoSubscribeFragment Class
