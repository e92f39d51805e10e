/*
 * Displays a read-only summary of a closed defect report: the ticket details and an optional
 * signature block, all taken from the fragment arguments. onCreate reads the logged-in user's
 * session details and copies the arguments into fields. onCreateView then inflates the layout;
 * bindViews looks up the views and sets the toolbar title, and showDetails fills each row.
 * showDetails reads both the fields set in onCreate and the views set in bindViews, so that order
 * must hold. Throughout, a value that is null, empty or the literal text "null" in any letter case
 * is shown as a dash.
 */
package app.visitor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.inspection.model.InspectionSignature;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.HashMap;

public class DefectReportSignatureFragment extends Fragment {

    private ImageButton backButton;

    /**
     * These fields hold the argument values copied in onCreate. Each one stays null when its key
     * is absent or there are no arguments.
     */
    private String ticketNo, dateTime, lot, unitName, reportedBy, relationship;
    /**
     * This is null when the arguments carry no signature entry, and showDetails then hides the
     * whole signature section.
     */
    private InspectionSignature signature;
    private TextView ticketIdView, dateTimeView, lotView, unitView, reportedByView, relationshipView;
    private TextView closedByView, signatureRelationshipView, closedOnView, remarkView;

    private LinearLayout signatureLayout;

    private SessionManager session;
    /**
     * It starts empty so it is non-null before onCreate. onCreate then overwrites it with the
     * session value, which is null if the user map has no "usertype" key.
     */
    private String userType = "";

    private TextView titleView;
    private View toolbar;

    public DefectReportSignatureFragment() {
        new MultipartParams();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The manager is built from the application context, and initialize() is called before
        // getUserDetails() reads the map.
        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();
        HashMap<String,String> user = session.getUserDetails();

        String token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("DRTicketSignatureFragment", "usertype: " + userType);

        // If there is no argument bundle, every detail field stays null. showDetails then renders
        // every ticket row as "-" and hides the signature section.
        Bundle b1 = getArguments();
        if (b1 != null) {
            b1.getString("fragment_from");
            ticketNo = b1.getString("ticket_no");
            dateTime = b1.getString("date_time");
            lot = b1.getString("lot");
            unitName = b1.getString("unit_name");
            reportedBy = b1.getString("reported_by");
            relationship = b1.getString("relationship");
            // getSerializable returns null for a missing key. A stored object that is not an
            // InspectionSignature makes this cast throw ClassCastException.
            signature = (InspectionSignature) b1.getSerializable("signature");

            Log.d("DRTicketSignatureFragment", "bundle: " + b1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_defect_report_ticket_signature, container, false);

        // bindViews must run first, because setupBackButton and showDetails both dereference views
        // it assigns.
        bindViews(v);
        setupBackButton();
        showDetails();

        return v;
    }

    private void bindViews(View v) {
        // The back button and title are looked up inside the toolbar view included in this
        // fragment's own layout.
        toolbar = v.findViewById(R.id.layout_toolbar);

        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        titleView = toolbar.findViewById(R.id.toolbar_title);

        ticketIdView = v.findViewById(R.id.tv_ticket_id);
        dateTimeView = v.findViewById(R.id.tv_date_time);
        lotView = v.findViewById(R.id.tv_lot_no);
        unitView = v.findViewById(R.id.tv_unit_no);
        reportedByView = v.findViewById(R.id.tv_reported_by);
        relationshipView = v.findViewById(R.id.tv_relationship);
        closedByView = v.findViewById(R.id.tv_ticket_closed_by);
        closedOnView = v.findViewById(R.id.tv_ticket_closed_on);
        signatureRelationshipView = v.findViewById(R.id.tv_signature_relationship);
        remarkView = v.findViewById(R.id.tv_remark);

        // Of these row containers only signatureLayout is kept in a field, because showDetails
        // hides it when there is no signature.
        LinearLayout layoutRoot = v.findViewById(R.id.ll_root);
        LinearLayout ticketIdLayout = v.findViewById(R.id.ll_ticket_id);
        LinearLayout dateTimeLayout = v.findViewById(R.id.ll_date_time);
        LinearLayout lotLayout = v.findViewById(R.id.ll_lot_no);
        LinearLayout unitLayout = v.findViewById(R.id.ll_unit_no);
        LinearLayout reportedByLayout = v.findViewById(R.id.ll_reported_by);
        LinearLayout relationshipLayout = v.findViewById(R.id.ll_relationship);
        signatureLayout = v.findViewById(R.id.ll_signature);
        LinearLayout closedByLayout = v.findViewById(R.id.ll_ticket_closed_by);
        LinearLayout signatureRelationshipLayout = v.findViewById(R.id.ll_signature_relationship);
        LinearLayout closedOnLayout = v.findViewById(R.id.ll_closed_on);
        LinearLayout remarkLayout = v.findViewById(R.id.ll_remark);

        // The title falls back to the generic defect-report string when ticketNo is empty or
        // matches "null" ignoring case. For example, "NULL" also falls back.
        if (!TextUtils.isEmpty(ticketNo) && !ticketNo.equalsIgnoreCase("null")) {
            titleView.setText(ticketNo);
        } else {
            titleView.setText(getResources().getString(R.string.txt_defect_report));
        }
    }

    /**
     * Relationship codes are mapped to localized labels by case-insensitive comparison, so "owner"
     * and "OWNER" both show the owner label.
     */
    private void showDetails() {
        //1. Ticket No
        if (!TextUtils.isEmpty(ticketNo) && !ticketNo.equalsIgnoreCase("null")) {
            ticketIdView.setText(ticketNo);
        } else {
            ticketIdView.setText("-");
        }
        //2. Date Time
        if (!TextUtils.isEmpty(dateTime) && !dateTime.equalsIgnoreCase("null")) {
            dateTimeView.setText(dateTime);
        } else {
            dateTimeView.setText("-");
        }
        //3. Lot
        if (!TextUtils.isEmpty(lot) && !lot.equalsIgnoreCase("null")) {
            lotView.setText(lot);
        } else {
            lotView.setText("-");
        }
        //4. Unit Name
        if (!TextUtils.isEmpty(unitName) && !unitName.equalsIgnoreCase("null")) {
            unitView.setText(unitName);
        } else {
            unitView.setText("-");
        }
        //5. Reported By
        if (!TextUtils.isEmpty(reportedBy) && !reportedBy.equalsIgnoreCase("null")) {
            reportedByView.setText(reportedBy);
        } else {
            reportedByView.setText("-");
        }
        //6. Relationship
        if (!TextUtils.isEmpty(relationship) && !relationship.equalsIgnoreCase("null")) {
            // An unrecognised code such as "COUSIN" leaves typeString empty, so the row shows
            // blank text rather than a dash.
            String typeString = "";

            if (relationship.equalsIgnoreCase("OWNER")) {
                typeString = getResources().getString(R.string.txt_owner);
            } else if (relationship.equalsIgnoreCase("FAMILY")) {
                typeString = getResources().getString(R.string.txt_family);
            } else if (relationship.equalsIgnoreCase("RELATIVE")) {
                typeString = getResources().getString(R.string.txt_relative);
            } else if (relationship.equalsIgnoreCase("FRIEND")) {
                typeString = getResources().getString(R.string.txt_friend);
            } else if (relationship.equalsIgnoreCase("TENANT")) {
                typeString = getResources().getString(R.string.txt_tenant);
            }
            relationshipView.setText(typeString);
        } else {
            relationshipView.setText("-");
        }

        // The signature block has three outcomes. With no signature the section is hidden. A
        // non-owner signature shows its name, relationship, time and remark. An owner signature
        // shows only the time plus a fixed force-closed message.
        if (signature != null) {
            if (!signature.isOwner()) {
                //7. Closed By
                if (!TextUtils.isEmpty(signature.getName()) && !signature.getName().equalsIgnoreCase("null")) {
                    closedByView.setText(signature.getName());
                } else {
                    closedByView.setText("-");
                }
                //8. Signature Relationship
                if (!TextUtils.isEmpty(signature.getType()) && !signature.getType().equalsIgnoreCase("null")) {
                    String typeString = "";

                    // Unlike the reporter relationship above, the signer's label comes from two
                    // fields. Type OWNER maps directly, while NONOWNER looks up the finer
                    // getRelationship value, and any other type leaves the text empty.
                    if (signature.getType().equalsIgnoreCase("OWNER")) {
                        typeString = getResources().getString(R.string.txt_owner);
                    } else if (signature.getType().equalsIgnoreCase("NONOWNER")) {
                        // getRelationship() is called here without a null check, so a NONOWNER
                        // signature needs a relationship value.
                        if (signature.getRelationship().equalsIgnoreCase("FAMILY")) {
                            typeString = getResources().getString(R.string.txt_family);
                        } else if (signature.getRelationship().equalsIgnoreCase("RELATIVE")) {
                            typeString = getResources().getString(R.string.txt_relative);
                        } else if (signature.getRelationship().equalsIgnoreCase("FRIEND")) {
                            typeString = getResources().getString(R.string.txt_friend);
                        } else if (signature.getRelationship().equalsIgnoreCase("TENANT")) {
                            typeString = getResources().getString(R.string.txt_tenant);
                        }
                    }
                    signatureRelationshipView.setText(typeString);
                } else {
                    signatureRelationshipView.setText("-");
                }
                //9. Closed On
                if (!TextUtils.isEmpty(signature.getCreatedTime()) && !signature.getCreatedTime().equalsIgnoreCase("null")) {
                    closedOnView.setText(signature.getCreatedTime());
                } else {
                    closedOnView.setText("-");
                }
                //10. Remark
                if (!TextUtils.isEmpty(signature.getRemark()) && !signature.getRemark().equalsIgnoreCase("null")) {
                    remarkView.setText(signature.getRemark());
                } else {
                    remarkView.setText("-");
                }
            } else {
                // For an owner signature the name and relationship rows are forced to dashes. The
                // stored remark is replaced with the force-closed message.
                closedByView.setText("-");
                signatureRelationshipView.setText("-");
                if (!TextUtils.isEmpty(signature.getCreatedTime()) && !signature.getCreatedTime().equalsIgnoreCase("null")) {
                    closedOnView.setText(signature.getCreatedTime());
                } else {
                    closedOnView.setText("-");
                }
                remarkView.setText(getResources().getString(R.string.txt_force_closed_msg));
            }
        } else {
            // Only the container is hidden; its child text views are never given text on this
            // path.
            signatureLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This pops the host activity's fragment back stack, returning to the screen that added this
     * fragment. The call does nothing when the stack is empty.
     */
    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
