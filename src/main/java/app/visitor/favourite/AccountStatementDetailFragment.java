/*
 * Shows the details of one account statement entry that arrive as string arguments, and handles
 * going back. onCreate reads the document, reference, date, description, debit, credit and balance
 * values from the arguments into fields. onCreateView inflates the layout, binds the text views,
 * fills them from those fields and wires the back button. bindViews has to run first, because
 * showDetails and setBackListener both use the view fields it assigns.
 */
package app.visitor.favourite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.CommitteeMemberFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class AccountStatementDetailFragment extends Fragment {

    private TextView documentNoView;
    private TextView referenceNoView;
    private TextView dateView;
    private TextView descriptionView;
    private TextView debitView;
    private TextView creditView;
    private TextView balanceView;
    private ImageButton backButton;

    private String documentNo;
    private String referenceNo;
    private String date;
    private String description;
    private String debit;
    private String credit;
    private String balance;

    // Session Manager Class
    SessionManager sessionManager;

    /**
     * Log tag used when the received argument bundle is logged in onCreate.
     */
    private String tag = "AccountMySqlStatementDetailFragment";

    /**
     * Chooses the back behaviour: when true, the whole back stack is cleared and
     * CommitteeMemberFragment is shown; when false, only the top entry is popped.
     */
    private boolean fromList = false;

    public AccountStatementDetailFragment() {
        new com.loopj.android.http.RequestParams();
    }

    /**
     * Pops back to the first entry on the stack, inclusive, which empties the back stack. Nothing
     * happens when the stack is already empty.
     */
    private void popBackStack() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack( fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Check login
        sessionManager.checkLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        String token = user.get("token");
        String user_type = user.get("usertype");
        String user_id = user.get("userid");
        String condo_id = user.get("condoid");
        String company_id = user.get("companyid");

        // With no arguments every value field stays null, and showDetails then displays those
        // nulls.
        Bundle datas = getArguments();

        // Bundle.getString returns null for a missing key, so an absent value is stored as null
        // rather than as an empty string.
        if (datas != null) {
            documentNo = datas.getString("docNo");
            referenceNo = datas.getString("refNo");
            date = datas.getString("date");
            description = datas.getString("description");
            debit = datas.getString("debit");
            credit = datas.getString("credit");
            balance = datas.getString("balance");
            Log.d(tag, "bundle: " + datas);
        }
    }

    /**
     * Needs bindViews to have run. Only an exact empty string is replaced by "-"; any other value,
     * including null, goes through the non-empty branch.
     */
    public void showDetails() {
        //content
        if ("".equals(documentNo)) {
            documentNoView.setText("-");
        } else {
            documentNoView.setText(documentNo);
        }
        if ("".equals(referenceNo)) {
            referenceNoView.setText("-");
        } else {
            referenceNoView.setText(referenceNo);
        }
        if ("".equals(date)) {
            dateView.setText("-");
        } else {
            dateView.setText(date);
        }
        // The description gets no dash substitution and is shown exactly as received.
        descriptionView.setText(description);
        if ("".equals(debit)) {
            debitView.setText("-");
        } else {
            // The amount is prefixed with the currency, so "45.00" is shown as "RM 45.00".
            debitView.setText("RM " + debit);
        }
        if ("".equals(credit)) {
            creditView.setText("-");
        } else {
            creditView.setText("RM " + credit);
        }
        //footer
        if ("-".equals(balance)) {
            balanceView.setText("-");
        } else {
            balanceView.setText("RM " + balance);
        }

    }

    /**
     * backButton is null until bindViews runs, so this must be called after it.
     */
    public void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromList) {
                    CommitteeMemberFragment fragmentCommittee = new CommitteeMemberFragment();
                    // remove previous stack
                    popBackStack();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragmentCommittee);
                    fragmentTransaction.commit();
                    // Both branches set this shared static flag after navigating, so leaving this
                    // screen either way has the same effect on it.
                    CommonUtilities.isAdvertisementReady = true;
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }

            }
        });
    }

    /**
     * Looks up views by id in the inflated layout. findViewById returns null for an id that the
     * layout does not contain.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        ImageView photoView = (ImageView) view.findViewById(R.id.img_photo);

        LinearLayout documentNoLayout = (LinearLayout) view.findViewById(R.id.linear_document_no);
        documentNoView = (TextView) view.findViewById(R.id.tv_document_no);

        LinearLayout referenceNoLayout = (LinearLayout) view.findViewById(R.id.linear_reference_no);
        referenceNoView = (TextView) view.findViewById(R.id.tv_reference_no);

        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.linear_date);
        dateView = (TextView) view.findViewById(R.id.tv_date);

        LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.linear_description);
        descriptionView = (TextView) view.findViewById(R.id.tv_description);

        LinearLayout debitLayout = (LinearLayout) view.findViewById(R.id.linear_dr);
        debitView = (TextView) view.findViewById(R.id.tv_dr);

        LinearLayout creditLayout = (LinearLayout) view.findViewById(R.id.linear_cr);
        creditView = (TextView) view.findViewById(R.id.tv_cr);

        LinearLayout balanceLayout = (LinearLayout) view.findViewById(R.id.linear_balance);
        balanceView = (TextView) view.findViewById(R.id.tv_balance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_mysql_details, container, false);

        bindViews(view);

        showDetails();

        setBackListener();

        return view;
    }
}
