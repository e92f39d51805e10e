/*
 * Builds the expandable "More" menu for an administrator session and routes taps on its entries to
 * other screens. onCreate reads the logged-in user from SessionManager, then updateIconStates
 * turns the shared view, policy and layout maps in CommonUtilities into show flags and coloured or
 * grey icon ids. onCreateView inflates the layout, may forward straight to a profile screen, and
 * calls buildMenu, which fills the static header list and child map in CommonUtilities and
 * installs a MoreMenuAdapter over them. A child tap is turned into an order number for
 * openMenuItem, which checks the same maps again before adding a screen on top of this hidden
 * menu. loadAnnouncementCount runs last, asking the web service for a count in the background and
 * writing it into the Announcements node of the lists buildMenu created, so the lifecycle order
 * onCreate, onCreateView, then the async result is what the code relies on.
 */
package app.admin.booking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.MoreMenuAdapter;
import app.payment.ui.SecurityTabFragment;
import app.payment.ui.VisitsTabsFragment;
import app.tree.NodeData;
import app.visitor.AnnouncementNewFragment;
import app.visitor.BlacklistedVisitorFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.CommitteeMemberFragment;
import app.visitor.DefectReportListingFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.EmergencyHistoryFragment;
import app.visitor.EventListingFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.NeighbourhoodFragment;
import app.visitor.ReportTabsFragment;
import app.visitor.SettingFragment;
import app.visitor.VisitorPreRegisterFragment;
import app.visitor.favourite.ProfileFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ixririx.ioicommunity.utils.CommonUtilities.adLayoutMap;
import static com.ixririx.ioicommunity.utils.CommonUtilities.adPolicyMap;
import static com.ixririx.ioicommunity.utils.CommonUtilities.adViewMap;
import static com.ixririx.ioicommunity.utils.CommonUtilities.pendingAdvertisementList;
import static com.ixririx.ioicommunity.utils.CommonUtilities.pendingAdvertisementsByFragment;

/**
 * A Fragment whose host activity must contain a frame_container view, because every screen this
 * menu opens is added to that container with this fragment hidden underneath and a back stack
 * entry recorded.
 */
public class AdminMenuFragment extends Fragment {

    /**
     * Created in onCreate on each creation; its isLoggedIn result decides whether any
     * session-dependent field below is filled at all.
     */
    SessionManager sessionManager;
    /**
     * Assigned only when a user is logged in at onCreate; updateIconStates and most cases of
     * openMenuItem ask it whether use is terminated, so both depend on that assignment having
     * happened.
     */
    private AccountSettingManager accountHelper;
    private MultipartParams params = new MultipartParams();

    /**
     * Looked up in onCreateView before buildMenu runs, since buildMenu sets the adapter, the
     * choice mode, the expanded groups and the child click listener on this view.
     */
    private ExpandableListView expandableMenu;

    /**
     * Session values copied in onCreate; they keep their empty defaults when nobody is logged in.
     * token authenticates the announcement request and sign-out, userType picks the profile screen
     * and the fallback avatar, and userPhoto with userGender feed the avatar choice in buildMenu.
     */
    private String token = "", userType = "", userPhoto = "", userName = "", userGender = "";
    /**
     * fromFragment holds the FRAGMENT_FROM argument and decides whether openEditProfileFragment
     * forwards to a profile screen. propertyType is assigned only for a logged-in user and is read
     * by the BLE lift test in updateIconStates. accountCount stays null unless the session holds
     * both account keys, and is handed to the profile header node.
     */
    private String fromFragment = "", propertyType, accountCount;

    /**
     * Written by the background half of loadAnnouncementCount and read in its onPostExecute;
     * AsyncTask makes the background write visible on the main thread there. It becomes the index
     * value set on the Announcements node.
     */
    private int announcementCount = 0;

    /**
     * Tested for every E-Info node while the announcement count is applied; it starts true and no
     * method of this class changes it.
     */
    Boolean showAnnouncements = true;

    /**
     * Avatar for the profile header row, chosen in buildMenu; it remains null when userPhoto
     * itself is null, and may also come from the image loader or a bundled drawable.
     */
    private Bitmap profileBitmap = null;

    /**
     * Process-wide Universal Image Loader instance; buildMenu uses its synchronous load to fetch
     * the user's photo.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Each id starts as the coloured drawable; updateIconStates may swap it for its _grey variant,
     * and buildMenu reads whatever id is current when it creates the matching node. Greying
     * changes only the picture: a grey entry is still built when its show flag allows, and
     * openMenuItem makes its own decision when it is tapped.
     */
    private int profileIcon = R.drawable.icn_more_profile,
            manageUnitIcon = R.drawable.icn_more_manageunit,
            committeeIcon = R.drawable.icn_more_committee,
            securityIcon = R.drawable.icn_more_security,
            checkInVisitorIcon = R.drawable.icn_more_check_in_visitor,
            blacklistedIcon = R.drawable.icn_more_blacklisted,
            visitorIcon = R.drawable.icn_more_visitor,
            bookingIcon = R.drawable.icn_more_booking2,
            eventIcon = R.drawable.icn_more_event,
            epollingIcon = R.drawable.icn_more_epolling,
            reportIcon = R.drawable.icn_more_report,
            emergencyHistoryIcon = R.drawable.icn_more_emergency_history,
            announcementIcon = R.drawable.icn_more_announcement,
            eDocumentIcon = R.drawable.icn_more_edocument,
            contactIcon = R.drawable.icn_more_contact,
            doorAccessIcon = R.drawable.icn_more_door_access,
            registerIcon = R.drawable.icn_more_register,
            myVisitIcon = R.drawable.icn_more_myvisit;

    /**
     * Every flag starts true so an entry is shown when the view map is empty or lacks its key.
     * updateIconStates overwrites a flag with the entry's isAvailable() value when the entry
     * exists, and buildMenu leaves out nodes whose flag is false. The four smart-access flags are
     * read only by the door access test in updateIconStates.
     */
    private boolean showEmergencyHistory = true,
            showAnnouncementMenu = true,
            showContacts = true,
            showEDocuments = true,
            showFacilityBooking = true,
            showEvents = true,
            showEPolling = true,
            showIncidentReport = true,
            showSmartBarrier = true,
            showSmartLock = true,
            showBleLift = true,
            showSmartTurnstile = true,
            showCommittees = true,
            showVisitors = true,
            showMyVisit = true;

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment; inputs arrive through setArguments and are read in onCreate.
     */
    public AdminMenuFragment() {

    }

    /**
     * Settles session fields, icons and show flags before any view exists, because buildMenu,
     * called from onCreateView, reads all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ProgressDialog dialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // Everything tied to the session, including accountHelper and the call to
        // updateIconStates, runs only for a logged-in user; otherwise the fields keep their
        // defaults and every icon stays coloured.
        if (sessionManager.isLoggedIn()) {
            sessionManager.refreshSession();
            final HashMap<String, String> user = sessionManager.getUserDetails();

            // Values are read by fixed keys from the map getUserDetails returns; a missing key
            // yields null for that field.
            userName = user.get("username");
            userGender = user.get("usergender");
            String companyId = user.get("companyid");
            String cloudCompanyId = user.get("cloudcompanyid");
            String companyName = user.get("companyname");
            userType = user.get("usertype");
            String companyLogo = user.get("companylogo");
            String userId = user.get("userid");
            token = user.get("token");
            String companyType = user.get("companytype");
            propertyType = user.get("companypropertytype");
            String companyCondoId = user.get("condoid");
            userPhoto = user.get("userphoto");

            // accountCount is assigned only when both useraccountcount and useraccountsinfo are
            // present; if either is missing it stays null for the profile node built later.
            if (user.get("useraccountcount") != null && user.get("useraccountsinfo") != null) {
                String useraccountinfo = user.get("useraccountsinfo");
                accountCount = user.get("useraccountcount");
            }
            // The session token is kept out of the log
            HashMap<String, String> loggedUser = new HashMap<String, String>(user);
            loggedUser.remove("token");
            Log.d("MoreAdminMenuFragment", "user: " + loggedUser);

            String unitNo = user.get("unitno");
            String unitId = user.get("unitid");
            String profileId = user.get("profileid");

            // Built from the application context before updateIconStates, which calls
            // isTerminateUse on it several times.
            accountHelper = new AccountSettingManager(getActivity().getApplicationContext());

            // Has to follow the assignments of accountHelper and propertyType above, since
            // updateIconStates reads both.
            updateIconStates();
        }

        // Arguments are read whether or not a user is logged in; FRAGMENT_FROM later decides in
        // openEditProfileFragment whether this menu forwards straight to a profile screen.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("MoreAdminMenuFragment", "bundle: " + bundle);
        }
    }

    /**
     * Derives icon ids and show flags from three shared maps: adViewMap entries say whether a
     * module is shown (isAvailable) and usable (isAccessible), adPolicyMap entries grant actions,
     * and adLayoutMap holds layout switches. Each test is guarded by isEmpty, so an empty map
     * imposes nothing and the defaults survive. Every assignment of an icon id here picks a grey
     * drawable, so within one call an icon can only move from coloured to grey.
     */
    private void updateIconStates() {
        // A terminated account greys the pre-registration and my-visit icons whatever the maps
        // contain.
        if (accountHelper.isTerminateUse()) {
            registerIcon = R.drawable.icn_more_register_grey;
            myVisitIcon = R.drawable.icn_more_myvisit_grey;
        }

        // Profile icon: a terminated account greys it outright; for an active account it greys
        // only when the policy map is loaded and NEIGHBOUR_PROFILE is not available.
        if (!accountHelper.isTerminateUse()) {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_PROFILE").isAvailable()) {
                    profileIcon = R.drawable.icn_more_profile_grey;
                }
            }
        } else {
            profileIcon = R.drawable.icn_more_profile_grey;
        }

        // Manage unit follows the same rule as the profile icon, with policy
        // NEIGHBOUR_MANAGE_UNIT.
        if (!accountHelper.isTerminateUse()) {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_MANAGE_UNIT").isAvailable()) {
                    manageUnitIcon = R.drawable.icn_more_manageunit_grey;
                }
            }
        } else {
            manageUnitIcon = R.drawable.icn_more_manageunit_grey;
        }

        // Security stays coloured while either the company profile or the security guards policy
        // is available; both must be denied to grey it. For example, company profile denied but
        // guards allowed keeps the coloured icon.
        if (!accountHelper.isTerminateUse()) {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("SECURITY_COMPANY_PROFILE").isAvailable() && !adPolicyMap.get("SECURITY_SECURITY_GUARDS").isAvailable()) {
                    securityIcon = R.drawable.icn_more_security_grey;
                }
            }
        } else {
            securityIcon = R.drawable.icn_more_security_grey;
        }

        // Visitor entries: in both branches showVisitors follows the VISITOR view entry. For an
        // active account the three visitor icons grey only when the entry is accessible and
        // VISITOR_MANAGE_VISITOR is denied; for a terminated account they grey whenever the entry
        // is accessible. An inaccessible entry leaves all three coloured in either branch.
        if (!accountHelper.isTerminateUse()) {
            if (!adViewMap.isEmpty()) {
                if (adViewMap.get("VISITOR") != null) {
                    showVisitors = adViewMap.get("VISITOR").isAvailable();

                    if (adViewMap.get("VISITOR").isAccessible()) {
                        if (!adPolicyMap.isEmpty()) {
                            if (!adPolicyMap.get("VISITOR_MANAGE_VISITOR").isAvailable()) {
                                checkInVisitorIcon = R.drawable.icn_more_check_in_visitor_grey;
                                blacklistedIcon = R.drawable.icn_more_blacklisted_grey;
                                visitorIcon = R.drawable.icn_more_visitor_grey;
                            }
                        }
                    }
                }
            }
        } else {
            if (!adViewMap.isEmpty()) {
                if (adViewMap.get("VISITOR") != null) {
                    showVisitors = adViewMap.get("VISITOR").isAvailable();

                    if (adViewMap.get("VISITOR").isAccessible()) {
                        checkInVisitorIcon = R.drawable.icn_more_check_in_visitor_grey;
                        blacklistedIcon = R.drawable.icn_more_blacklisted_grey;
                        visitorIcon = R.drawable.icn_more_visitor_grey;
                    }
                }
            }
        }

        // MY_VISIT governs the two account entries together: its availability sets showMyVisit,
        // and an inaccessible entry greys both the my-visit and the pre-registration icons.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("MY_VISIT") != null) {
                showMyVisit = adViewMap.get("MY_VISIT").isAvailable();

                if (!adViewMap.get("MY_VISIT").isAccessible()) {
                    myVisitIcon = R.drawable.icn_more_myvisit_grey;
                    registerIcon = R.drawable.icn_more_register_grey;
                }
            }
        }

        // Committee rule, repeated below for facilities, events, e-polling, incident reports,
        // emergency history, announcements, e-documents and contacts: a present view entry sets
        // the show flag from isAvailable, an inaccessible entry greys the icon, and an accessible
        // one greys it only when the matching policy is denied. With no entry or an empty view map
        // the policy alone decides. Example: entry available and accessible,
        // NEIGHBOUR_COMMITTEE_MEMBER denied gives a shown but grey Committees item.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("COMMITTEE_MEMBERS") != null) {
                showCommittees = adViewMap.get("COMMITTEE_MEMBERS").isAvailable();

                if (!adViewMap.get("COMMITTEE_MEMBERS").isAccessible()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                            committeeIcon = R.drawable.icn_more_committee_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                        committeeIcon = R.drawable.icn_more_committee_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                }
            }
        }

        // Facility booking uses the FACILITIES view entry and the
        // FACILITY_BOOKING_MANAGE_FACILITY_BOOKING policy under the same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("FACILITIES") != null) {
                showFacilityBooking = adViewMap.get("FACILITIES").isAvailable();

                if (!adViewMap.get("FACILITIES").isAccessible()) {
                    bookingIcon = R.drawable.icn_more_booking2_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAvailable()) {
                            bookingIcon = R.drawable.icn_more_booking2_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAvailable()) {
                        bookingIcon = R.drawable.icn_more_booking2_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAvailable()) {
                    bookingIcon = R.drawable.icn_more_booking2_grey;
                }
            }
        }

        // Events use the MANAGE_EVENT view entry and the NEIGHBOUR_MANAGE_EVENT policy under the
        // same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("MANAGE_EVENT") != null) {
                showEvents = adViewMap.get("MANAGE_EVENT").isAvailable();

                if (!adViewMap.get("MANAGE_EVENT").isAccessible()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAvailable()) {
                            eventIcon = R.drawable.icn_more_event_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAvailable()) {
                        eventIcon = R.drawable.icn_more_event_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAvailable()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                }
            }
        }

        // E-polling uses the E-POLLING view entry and the NEIGHBOUR_E_POLLING policy under the
        // same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("E-POLLING") != null) {
                showEPolling = adViewMap.get("E-POLLING").isAvailable();

                if (!adViewMap.get("E-POLLING").isAccessible()) {
                    epollingIcon = R.drawable.icn_more_epolling_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isAvailable()) {
                            epollingIcon = R.drawable.icn_more_epolling_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isAvailable()) {
                        epollingIcon = R.drawable.icn_more_epolling_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isAvailable()) {
                    epollingIcon = R.drawable.icn_more_epolling_grey;
                }
            }
        }

        // Incident reports use the INCIDENT_REPORT view entry and the REPORT_INCIDENT_REPORT
        // policy under the same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("INCIDENT_REPORT") != null) {
                showIncidentReport = adViewMap.get("INCIDENT_REPORT").isAvailable();

                if (!adViewMap.get("INCIDENT_REPORT").isAccessible()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
                            reportIcon = R.drawable.icn_more_report_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
                        reportIcon = R.drawable.icn_more_report_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                }
            }
        }

        // The emergency history entry takes its visibility from the PANIC_BUTTON view entry and
        // its permission from REPORT_EMERGENCY_EVENT_HISTORY.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("PANIC_BUTTON") != null) {
                showEmergencyHistory = adViewMap.get("PANIC_BUTTON").isAvailable();

                if (!adViewMap.get("PANIC_BUTTON").isAccessible()) {
                    emergencyHistoryIcon = R.drawable.icn_more_emergency_history_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAvailable()) {
                            emergencyHistoryIcon = R.drawable.icn_more_emergency_history_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAvailable()) {
                        emergencyHistoryIcon = R.drawable.icn_more_emergency_history_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAvailable()) {
                    emergencyHistoryIcon = R.drawable.icn_more_emergency_history_grey;
                }
            }
        }

        // Announcements use the ANNOUNCEMENTS view entry and the NEIGHBOUR_ANNOUNCEMENTS policy
        // under the same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("ANNOUNCEMENTS") != null) {
                showAnnouncementMenu = adViewMap.get("ANNOUNCEMENTS").isAvailable();

                if (!adViewMap.get("ANNOUNCEMENTS").isAccessible()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAvailable()) {
                            announcementIcon = R.drawable.icn_more_announcement_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAvailable()) {
                        announcementIcon = R.drawable.icn_more_announcement_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAvailable()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                }
            }
        }

        // E-documents use the E-DOCUMENTS view entry and the NEIGHBOUR_DOCUMENTS policy under the
        // same rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("E-DOCUMENTS") != null) {
                showEDocuments = adViewMap.get("E-DOCUMENTS").isAvailable();

                if (!adViewMap.get("E-DOCUMENTS").isAccessible()) {
                    eDocumentIcon = R.drawable.icn_more_edocument_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isAvailable()) {
                            eDocumentIcon = R.drawable.icn_more_edocument_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isAvailable()) {
                        eDocumentIcon = R.drawable.icn_more_edocument_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isAvailable()) {
                    eDocumentIcon = R.drawable.icn_more_edocument_grey;
                }
            }
        }

        // Contacts use the CONTACTS view entry and the NEIGHBOUR_CONTACTS policy under the same
        // rule.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("CONTACTS") != null) {
                showContacts = adViewMap.get("CONTACTS").isAvailable();

                if (!adViewMap.get("CONTACTS").isAccessible()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isAvailable()) {
                            contactIcon = R.drawable.icn_more_contact_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isAvailable()) {
                        contactIcon = R.drawable.icn_more_contact_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isAvailable()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                }
            }
        }

        // The door access icon greys only when all four smart-access tests fail. This block runs
        // before the four show flags are reassigned below, and updateIconStates is called only
        // from onCreate, so the flags still hold their initial true and only isAccessible matters:
        // barrier, lock, turnstile and lift all inaccessible gives the grey icon, any one
        // accessible keeps it coloured.
        if (!adViewMap.isEmpty()) {
            if (!showSmartBarrier || !adViewMap.get("SMART_BARRIER").isAccessible()) {
                if (!showSmartLock || !adViewMap.get("SMART_LOCK").isAccessible()) {
                    if (!showSmartTurnstile || !adViewMap.get("SMART_TURNSTILE").isAccessible()) {
                        if (!showBleLift || !adViewMap.get("BLE_LIFT").isAccessible()) {
                            doorAccessIcon = R.drawable.icn_more_door_access_grey;
                        }
                    }
                }
            }
        }

        // The smart-access show flags are taken from the view map only after the door access test
        // above has used them.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("SMART_BARRIER") != null) {
                showSmartBarrier = adViewMap.get("SMART_BARRIER").isAvailable();
            }
        }

        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("SMART_TURNSTILE") != null) {
                showSmartTurnstile = adViewMap.get("SMART_TURNSTILE").isAvailable();
            }
        }

        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("SMART_LOCK") != null) {
                showSmartLock = adViewMap.get("SMART_LOCK").isAvailable();
            }
        }

        // BLE lift visibility needs an available view entry and a high-rise property, meaning
        // propertyType HIGHRISE or BOTH compared ignoring case. For example an available entry
        // with propertyType "highrise" gives true, while an available entry with any other
        // property type gives false.
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("BLE_LIFT") != null) {
                showBleLift = adViewMap.get("BLE_LIFT").isAvailable() && (propertyType.equalsIgnoreCase("HIGHRISE") || propertyType.equalsIgnoreCase("BOTH"));
            }
        }

        if (!adLayoutMap.isEmpty()) {
            if (adLayoutMap.get("blelift_availability").isAvailable()) {
                if (adViewMap.isEmpty() || adViewMap.get("BLE_LIFT").isAccessible()) {
                    if (adLayoutMap.get("blelift_accessibility").isAccessible()) {
                    }
                }
            }
        }

        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("DEFECT_REPORT") != null) {
                if (adViewMap.get("DEFECT_REPORT").isAvailable()) {
                    if (adViewMap.get("DEFECT_REPORT").isAccessible()) {
                        if (!adPolicyMap.isEmpty()){
                            if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()){

                            }
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()){
                    if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()){

                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()){
                if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()){

                }
            }
        }

    }

    /**
     * Inflates the menu layout and then runs, in this order, the steps that need views: a possible
     * profile redirect, the list lookup, the menu build and the announcement request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_more_residence_menu, container, false);

        // On SDK levels above 9 this permits every operation on the main thread; buildMenu calls
        // loadImageSync on that thread when the user has a photo URL, and that call can reach the
        // network.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Runs before the menu is built; when the menu was opened from the edit-profile screen it
        // adds the profile screen over this fragment at once, while the menu underneath is still
        // built normally.
        openEditProfileFragment();

        // Must be assigned before buildMenu, which configures this list.
        expandableMenu = (ExpandableListView) v.findViewById(R.id.elv_menu);
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // Reads the icon ids and show flags that onCreate prepared through updateIconStates.
        buildMenu();

        // Started after buildMenu because its result is written into the node lists and the
        // adapter that buildMenu creates.
        loadAnnouncementCount();

        return v;
    }

    /**
     * Builds the five sections as NodeData lists, registers each non-empty one in
     * CommonUtilities.pendingAdvertisementList (headers) and pendingAdvertisementsByFragment
     * (children keyed by header title), then stores a MoreMenuAdapter over those shared
     * collections in CommonUtilities.advertisementRepository. Each child node carries a fixed
     * order number; openMenuItem switches on the value the adapter's getChildOrder returns for the
     * tapped child, and its case numbers match the numbers given here.
     */
    public void buildMenu() {

        // Avatar choice: a null userPhoto leaves profileBitmap null; the text "null" or an empty
        // string means no photo and selects icn_user_gray for every gender; anything else is
        // treated as an image URL.
        if (userPhoto != null) {
            if (userPhoto.equals("null") || userPhoto.equals("")) {
                if (userGender.equalsIgnoreCase("M")) {
                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else if (userGender.equalsIgnoreCase("F")) {
                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else {
                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                }
            } else {
                // URLs that isSupportedFormat rejects for type image go straight to the default
                // avatar without any download.
                if (CommonUtilities.isSupportedFormat(userPhoto, "image")) {

                    // Caching on disk and in memory lets later builds of this menu reuse the
                    // photo; considerExifParams makes the loader apply the image's EXIF
                    // orientation.
                    DisplayImageOptions.Builder displayOption = new DisplayImageOptions.Builder();
                    displayOption.considerExifParams(true);
                    displayOption.cacheOnDisk(true);
                    displayOption.cacheInMemory(true);

                    DisplayImageOptions options = displayOption.build();

                    // Blocks the calling thread until the image is loaded or fails; a failure
                    // returns null and selects one of the fallbacks below.
                    profileBitmap = imageLoader.loadImageSync(userPhoto, options);

                    if (profileBitmap == null) {
                        // Fallback after a failed load: the guard types SECGUARDHS and SECGUARD
                        // get default_security_logo, while visitors and every other type get
                        // icn_user_gray whatever the gender.
                        if (userType.equalsIgnoreCase("VISITOR")) {
                            if (userGender.equalsIgnoreCase("M")) {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                            } else if (userGender.equalsIgnoreCase("F")) {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                            } else {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                            }
                        } else {
                            if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                                profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                            } else {
                                if (userGender.equalsIgnoreCase("M")) {
                                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                                } else if (userGender.equalsIgnoreCase("F")) {
                                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                                } else {
                                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                                }
                            }
                        }
                    }
                } else {
                    if (userGender.equalsIgnoreCase("M")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                    } else if (userGender.equalsIgnoreCase("F")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                    } else {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                    }
                }
            }
        }

        // These collections are static and refilled on every build; clearing them first keeps a
        // second build from appending duplicate sections to the same adapter data.
        CommonUtilities.pendingAdvertisementList.clear();
        CommonUtilities.pendingAdvertisementsByFragment.clear();

        // The profile section holds one header node built from name, avatar, user type, gender and
        // account count; its group index is set to 28 on that node.
        List<NodeData> profileMenu = new ArrayList<NodeData>();
        profileMenu.add(new NodeData(userName, profileBitmap, userType, userGender, false, accountCount));
        profileMenu.get(0).setGroupIndex(28);

        // Neighbourhood section: profile, manage unit and security are always added, while the
        // other entries depend on the show flags from updateIconStates.
        List<NodeData> neighbourhoodMenu = new ArrayList<NodeData>();
        neighbourhoodMenu.add(new NodeData(0, getString(R.string.txt_profile), profileIcon));
        neighbourhoodMenu.add(new NodeData(1, getString(R.string.txt_manage_unit), manageUnitIcon));
        if (showCommittees) {
            neighbourhoodMenu.add(new NodeData(2, getString(R.string.txt_committees), committeeIcon));
        }
        neighbourhoodMenu.add(new NodeData(3, getString(R.string.txt_security), securityIcon));
        // The three visitor entries, orders 4, 5 and 6, share showVisitors, so they appear or
        // disappear together.
        if (showVisitors) {
            neighbourhoodMenu.add(new NodeData(4, getString(R.string.txt_checked_in_visitor), checkInVisitorIcon));
            neighbourhoodMenu.add(new NodeData(5, getString(R.string.txt_expected_arrival), visitorIcon));
            neighbourhoodMenu.add(new NodeData(6, getString(R.string.txt_blacklisted), blacklistedIcon));
        }
        if (showFacilityBooking) {
            neighbourhoodMenu.add(new NodeData(7, getString(R.string.txt_manage_facility_booking), bookingIcon));
        }
        if (showEvents) {
            neighbourhoodMenu.add(new NodeData(8, getString(R.string.txt_manage_event), eventIcon));
        }
        if (showEPolling) {
            neighbourhoodMenu.add(new NodeData(9, getString(R.string.txt_epolling), epollingIcon));
        }
        if (showIncidentReport) {
            neighbourhoodMenu.add(new NodeData(10, getString(R.string.txt_report), reportIcon));
        }
        if (showEmergencyHistory) {
            neighbourhoodMenu.add(new NodeData(12, getString(R.string.txt_emergency_event_history), emergencyHistoryIcon));
        }

        /**
         * E-Info Module
         */
        List<NodeData> einfoMenu = new ArrayList<NodeData>();
        // E-Info entries take orders 13 to 15; if all three flags are false the list stays empty
        // and the isEmpty checks below leave the whole section out.
        if (showAnnouncementMenu) {
            einfoMenu.add(new NodeData(13, getString(R.string.txt_announcements), announcementIcon));
        }
        if (showEDocuments) {
            einfoMenu.add(new NodeData(14, getResources().getString(R.string.txt_e_documents), eDocumentIcon));
        }
        if (showContacts) {
            einfoMenu.add(new NodeData(15, getResources().getString(R.string.txt_contacts), contactIcon));
        }

        /**
         * My Account Module
         */
        List<NodeData> accountMenu = new ArrayList<NodeData>();
        // Pre-registration and my-visit share showMyVisit, matching how updateIconStates greys
        // their icons together.
        if (showMyVisit) {
            accountMenu.add(new NodeData(16, getString(R.string.txt_pre_registration), registerIcon));
            accountMenu.add(new NodeData(17, getString(R.string.txt_my_visit), myVisitIcon));
        }
        // Smart access, order 18, needs the layout map to enable smart lock or BLE2 and the loaded
        // view map to make the barrier or the lock accessible; with an empty layout or view map
        // the entry is not added.
        if (!adLayoutMap.isEmpty()) {
            if (adLayoutMap.get("smartlock_availability").isAvailable() || adLayoutMap.get("ble2_availability").isAvailable()) {
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("SMART_BARRIER").isAccessible() || adViewMap.get("SMART_LOCK").isAccessible()) {
                        accountMenu.add(new NodeData(18, getString(R.string.txt_smart_access), doorAccessIcon));
                    }
                }
            }
        }

        if (!adLayoutMap.isEmpty()) {
            if (adLayoutMap.get("blelift_availability").isAvailable()) {
                if (adViewMap.isEmpty() || adViewMap.get("BLE_LIFT").isAccessible()) {
                    if (adLayoutMap.get("blelift_accessibility").isAccessible()) {

                    }
                }
            }
        }

        /**
         * Other Module
         */
        List<NodeData> otherMenu = new ArrayList<NodeData>();
        // The last section is built with fixed icons and no conditions: settings as order 20 and
        // sign out as order 21.
        otherMenu.add(new NodeData(20, getString(R.string.txt_settings), R.drawable.icn_more_settings));
        otherMenu.add(new NodeData(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

        // Each header is a NodeData made from a title and 0, and the same title string is the map
        // key for that section's children, so header and children stay paired. The settings
        // section reuses txt_settings as its header title.
        if (!profileMenu.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_profile), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_profile), profileMenu);
        }
        if (!neighbourhoodMenu.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_neighbourhood), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_neighbourhood), neighbourhoodMenu);
        }
        if (!einfoMenu.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_e_info), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_e_info), einfoMenu);
        }
        if (!accountMenu.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_account), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_account), accountMenu);
        }
        if (!otherMenu.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_settings), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_settings), otherMenu);
        }

        // Kept in a static field so the child click handler and the announcement task can reach
        // the adapter after this method returns.
        CommonUtilities.advertisementRepository = new MoreMenuAdapter(getActivity(), pendingAdvertisementList, pendingAdvertisementsByFragment);
        expandableMenu.setAdapter(CommonUtilities.advertisementRepository);
        // The value 1 is ListView.CHOICE_MODE_SINGLE, so at most one row is checked at a time.
        expandableMenu.setChoiceMode(1);

        // Expands every header just registered, so all sections start open; the loop bound is the
        // header count built above.
        for (int i = 0; i < pendingAdvertisementList.size(); i++) {
            expandableMenu.expandGroup(i);
        }

        // Tells the list to redraw from the adapter's current data after the groups are expanded.
        CommonUtilities.advertisementRepository.notifyDataSetChanged();

        // On any child tap the user type is applied, the child's order number is fetched and
        // routed through openMenuItem, and listeners are attached to the profile title and photo
        // views found inside the tapped row.
        expandableMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // applyUserType is called with the activity and userType before any screen is
                // opened, here and in both profile handlers below.
                CommonUtilities.applyUserType(getActivity(), userType);
                int order = CommonUtilities.advertisementRepository.getChildOrder(groupPosition, childPosition);
                openMenuItem(order);

                TextView textProfile = (TextView) v.findViewById(R.id.child_profile_title);
                ImageView imageProfile = (CircleImageView) v.findViewById(R.id.child_profile_photo);

                textProfile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtilities.applyUserType(getActivity(), userType);
                        int ctr = -1;
                        Fragment fragment = null;
                        // User types map to a counter: RESIDENT and RESIDENTOWNER open
                        // ProfileFragment with FRAGMENT_FROM set, OWNER, STAFF and VISITOR open
                        // app.profile.UserProfileFragment, and SECGUARDHS opens the walk-in
                        // UserProfileFragment.
                        switch (userType) {
                            case "RESIDENT":
                                ctr = 0;
                                break;
                            case "RESIDENTOWNER":
                                ctr = 1;
                                break;
                            case "OWNER":
                                ctr = 2;
                                break;
                            case "STAFF":
                                ctr = 3;
                                break;
                            case "VISITOR":
                                ctr = 4;
                                break;
                            case "SECGUARDHS":
                                ctr = 5;
                                break;
                            default:
                                ctr = -1;
                        }

                        if (ctr == 0 || ctr == 1) {
                            fragment = new ProfileFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                            fragment.setArguments(args);
                        } else if (ctr == 2 || ctr == 3 || ctr == 4) {
                            fragment = new app.profile.UserProfileFragment();
                        } else if (ctr == 5) {
                            fragment = new app.visitor.walkin.UserProfileFragment();
                        }

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Hides this menu instead of replacing it, so its built list stays in
                        // place; popping the back stack entry removes the added screen and shows
                        // the menu again.
                        transaction.hide(AdminMenuFragment.this);
                        transaction.add(R.id.frame_container, fragment);
                        transaction.addToBackStack("MoreAdminMenuFragment");
                        transaction.commit();

                    }
                });

                // The photo gets the same routing as the title, so a tap on either view opens the
                // same profile screen for the current user type.
                imageProfile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtilities.applyUserType(getActivity(), userType);
                        int ctr = -1;
                        Fragment fragment = null;
                        switch (userType) {
                            case "RESIDENT":
                                ctr = 0;
                                break;
                            case "RESIDENTOWNER":
                                ctr = 1;
                                break;
                            case "OWNER":
                                ctr = 2;
                                break;
                            case "STAFF":
                                ctr = 3;
                                break;
                            case "VISITOR":
                                ctr = 4;
                                break;
                            case "SECGUARDHS":
                                ctr = 5;
                                break;
                            default:
                                ctr = -1;
                        }

                        if (ctr == 0 || ctr == 1) {
                            fragment = new ProfileFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                            fragment.setArguments(args);
                        } else if (ctr == 2 || ctr == 3 || ctr == 4) {
                            fragment = new app.profile.UserProfileFragment();
                        } else if (ctr == 5) {
                            fragment = new app.visitor.walkin.UserProfileFragment();
                        }

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.hide(AdminMenuFragment.this);
                        transaction.add(R.id.frame_container, fragment);
                        transaction.addToBackStack("MoreAdminMenuFragment");
                        transaction.commit();

                    }
                });

                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs after routing.
                return false;
            }

        });
    }

    /**
     * Maps an order number to a screen. Cases check availability first and permission second: a
     * terminated account or an inaccessible view entry calls notifyNotAvailable, a denied policy
     * calls notifyNoPermission, and in those paths fragment stays null so no transaction runs.
     * CommonUtilities.isFormatChecked switches policy checks on; while it is false most cases skip
     * adPolicyMap entirely.
     */
    private void openMenuItem(int order) {
        Fragment fragment = null;
        switch (order) {
            case 0:
                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    // The break inside the permission branch leaves the switch at once with
                    // fragment still null, so no arguments are built and no transaction follows.
                    if (CommonUtilities.isFormatChecked) {
                        if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_PROFILE").isAvailable()) {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                            break;
                        }
                    }
                    fragment = new NeighbourhoodFragment();
                    Bundle args = new Bundle();
                    args.putString("caller", "MoreAdminMenuFragment");
                    fragment.setArguments(args);
                }
                break;
            // Manage unit opens UnitBlockStreetListFragment with a caller argument naming this
            // menu.
            case 1:

                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    // Unlike most cases, NEIGHBOUR_MANAGE_UNIT is consulted whether or not
                    // isFormatChecked is set.
                    if (CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_UNIT").isAvailable()) {
                        fragment = new UnitBlockStreetListFragment();
                        Bundle args = new Bundle();
                        args.putString("caller", "MoreAdminMenuFragment");
                        fragment.setArguments(args);
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }
                break;
            // Committee routing mirrors updateIconStates and ignores account termination: an
            // inaccessible COMMITTEE_MEMBERS entry is reported as not available, otherwise the
            // policy decides. Example: view map loaded, entry accessible, isFormatChecked true and
            // NEIGHBOUR_COMMITTEE_MEMBER denied leads to notifyNoPermission and no screen.
            case 2:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("COMMITTEE_MEMBERS") != null) {
                        if (adViewMap.get("COMMITTEE_MEMBERS").isAccessible()) {
                            if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                                fragment = new CommitteeMemberFragment();
                            } else {
                                CommonUtilities.notifyNoPermission(getActivity(), false);
                            }
                        } else {
                            CommonUtilities.notifyNotAvailable(getActivity(), false);
                        }
                    } else {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                            fragment = new CommitteeMemberFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isAvailable()) {
                        fragment = new CommitteeMemberFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            case 3:

                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    // An empty policy map grants the security screen; otherwise either the guards
                    // or the company profile policy suffices, the same pair whose combined denial
                    // greys the icon.
                    if (adPolicyMap.isEmpty() || adPolicyMap.get("SECURITY_SECURITY_GUARDS").isAvailable() || adPolicyMap.get("SECURITY_COMPANY_PROFILE").isAvailable()) {
                        fragment = new SecurityTabFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }
                break;
            // The three visitor cases share the termination check and the VISITOR_MANAGE_VISITOR
            // policy; order 4 opens the checked-in visitor list.
            case 4:
                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isAvailable()) {
                        fragment = new CheckInVisitorFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }
                break;
            // Order 5, titled as expected arrival in buildMenu, opens VisitorPreRegisterFragment.
            case 5:

                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isAvailable()) {
                        fragment = new VisitorPreRegisterFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }
                break;
            // Order 6 opens the blacklisted visitor list under the same checks.
            case 6:

                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isAvailable()) {
                        fragment = new BlacklistedVisitorFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Facility booking: with a loaded view map the FACILITIES entry must be accessible
            // before the policy is checked; with an empty map only the policy applies.
            // AdminFacilityBookingFragment is referenced without an import.
            case 7:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("FACILITIES").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAvailable()) {
                            fragment = new AdminFacilityBookingFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAvailable()) {
                        fragment = new AdminFacilityBookingFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Events follow the same structure with MANAGE_EVENT and NEIGHBOUR_MANAGE_EVENT and
            // open with a FRAGMENT_FROM argument naming this menu.
            case 8:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("MANAGE_EVENT").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAvailable()) {
                            fragment = new EventListingFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                            fragment.setArguments(args);
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAvailable()) {
                        fragment = new EventListingFragment();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                        fragment.setArguments(args);
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // E-polling follows the same structure with the E-POLLING view entry and the
            // NEIGHBOUR_E_POLLING policy.
            case 9:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("E-POLLING").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_E_POLLING").isAvailable()) {
                            fragment = new PollListingFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_E_POLLING").isAvailable()) {
                        fragment = new PollListingFragment();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Incident reports follow the same structure with INCIDENT_REPORT and
            // REPORT_INCIDENT_REPORT, opening ReportTabsFragment with FRAGMENT_FROM set.
            case 10:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("INCIDENT_REPORT").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
                            fragment = new ReportTabsFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                            fragment.setArguments(args);
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
                        fragment = new ReportTabsFragment();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                        fragment.setArguments(args);
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            case 11:

                if (!adViewMap.isEmpty()){
                    if (adViewMap.get("DEFECT_REPORT") != null) {
                        if (adViewMap.get("DEFECT_REPORT").isAccessible()) {
                            if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()) {
                                fragment = new DefectReportListingFragment();
                            } else {
                                CommonUtilities.notifyNoPermission(getActivity(), false);
                            }
                        } else {
                            CommonUtilities.notifyNotAvailable(getActivity(), false);
                        }
                    } else {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()) {
                            fragment = new DefectReportListingFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_DEFECT_REPORT").isAvailable()) {
                        fragment = new DefectReportListingFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Emergency history is gated by the PANIC_BUTTON view entry and the
            // REPORT_EMERGENCY_EVENT_HISTORY policy.
            case 12:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("PANIC_BUTTON").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAvailable()) {
                            fragment = new EmergencyHistoryFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAvailable()) {
                        fragment = new EmergencyHistoryFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;

            // Announcements follow the same structure with ANNOUNCEMENTS and
            // NEIGHBOUR_ANNOUNCEMENTS.
            case 13:
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("ANNOUNCEMENTS").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAvailable()) {
                            fragment = new AnnouncementNewFragment();
                            Bundle args = new Bundle();
                            args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAvailable()) {
                        fragment = new AnnouncementNewFragment();
                        Bundle args = new Bundle();
                        args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }
                break;
            // E-documents follow the same structure with E-DOCUMENTS and NEIGHBOUR_DOCUMENTS.
            case 14:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("E-DOCUMENTS").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isAvailable()) {
                            fragment = new ImportantDocumentFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isAvailable()) {
                        fragment = new ImportantDocumentFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Contacts follow the same structure with CONTACTS and NEIGHBOUR_CONTACTS, opening the
            // tabbed contact screen.
            case 15:

                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("CONTACTS").isAccessible()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isAvailable()) {
                            fragment = new ImportantContactTabFragment();
                        } else {
                            CommonUtilities.notifyNoPermission(getActivity(), false);
                        }
                    } else {
                        CommonUtilities.notifyNotAvailable(getActivity(), false);
                    }
                } else {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.adPolicyMap.get("NEIGHBOUR_CONTACTS").isAvailable()) {
                        fragment = new ImportantContactTabFragment();
                    } else {
                        CommonUtilities.notifyNoPermission(getActivity(), false);
                    }
                }

                break;
            // Orders 16 and 17 check only for a terminated account; no view or policy map is
            // consulted for them.
            case 16:
                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    fragment = new SearchNeighbourhoodFragment();
                }
                break;
            case 17:
                if (accountHelper.isTerminateUse()) {
                    CommonUtilities.notifyNotAvailable(getActivity(), false);
                } else {
                    fragment = new VisitsTabsFragment();
                }
                break;
            // Smart access requires the layout map to enable smart lock or BLE2, and if neither is
            // on the case ends with no screen and no message. With a loaded view map any of
            // barrier, lock or turnstile being accessible opens the listing; with an empty view
            // map it opens directly.
            case 18:

                if (adLayoutMap.get("smartlock_availability").isAvailable() || adLayoutMap.get("ble2_availability").isAvailable()) {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("SMART_BARRIER").isAccessible() || adViewMap.get("SMART_LOCK").isAccessible() || adViewMap.get("SMART_TURNSTILE").isAccessible()) {
                            fragment = new DoorAccessListingFragment();
                        } else {
                            CommonUtilities.notifyNotAvailable(getActivity(), false);
                        }
                    } else {
                        fragment = new DoorAccessListingFragment();
                    }
                }
                break;

            case 19:
                if (adLayoutMap.get("blelift_availability").isAvailable()) {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("BLE_LIFT").isAccessible()) {
                            if (adLayoutMap.get("blelift_accessibility").isAccessible()) {
                                fragment = new LiftAccessListingFragment();
                            }
                        } else {
                            CommonUtilities.notifyNotAvailable(getActivity(), false);
                        }
                    } else {
                        if (adLayoutMap.get("blelift_accessibility").isAccessible()) {
                            fragment = new LiftAccessListingFragment();
                        }
                    }
                }
                break;

            // Settings has no gate and opens with FRAGMENT_FROM naming this menu.
            case 20:
                fragment = new SettingFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                fragment.setArguments(args);
                break;
            // Sign out goes through AlertDialogManager with the session token and pushes no
            // fragment, so the transaction below is skipped.
            case 21:
                AlertDialogManager alert = new AlertDialogManager();
                alert.signOut(getActivity(), token);
                break;
        }

        // Single exit shared by every case that produced a screen: hide this menu, add the new one
        // and record the back stack entry.
        if (fragment != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(AdminMenuFragment.this);
            transaction.add(R.id.frame_container, fragment);
            transaction.addToBackStack("MoreAdminMenuFragment");
            transaction.commit();
        }
    }

    /**
     * Forwards to the user's profile screen when the menu was opened with FRAGMENT_FROM equal to
     * EditProfileFragment, ignoring case, using the same user-type routing as the profile header
     * listeners in buildMenu.
     */
    private void openEditProfileFragment() {

        if (fromFragment.equalsIgnoreCase("EditProfileFragment")) {
            CommonUtilities.applyUserType(getActivity(), userType);
            int ctr = -1;
            Fragment fragment = null;
            switch (userType) {
                case "RESIDENT":
                    ctr = 0;
                    break;
                case "RESIDENTOWNER":
                    ctr = 1;
                    break;
                case "OWNER":
                    ctr = 2;
                    break;
                case "STAFF":
                    ctr = 3;
                    break;
                case "VISITOR":
                    ctr = 4;
                    break;
                case "SECGUARDHS":
                    ctr = 5;
                    break;
                default:
                    ctr = -1;
            }

            if (ctr == 0 || ctr == 1) {
                fragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MoreAdminMenuFragment");
                fragment.setArguments(args);
            } else if (ctr == 2 || ctr == 3 || ctr == 4) {
                fragment = new app.profile.UserProfileFragment();
            } else if (ctr == 5) {
                fragment = new app.visitor.walkin.UserProfileFragment();
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(AdminMenuFragment.this);
            transaction.add(R.id.frame_container, fragment);
            transaction.addToBackStack("MoreAdminMenuFragment");
            transaction.commit();
        }
    }

    /**
     * Loads the announcement count and shows it on the Announcements item of the E-Info section.
     */
    private void loadAnnouncementCount() {

        // Runs the request through CommonUtilities.executeAsyncTask, so the network call happens
        // in doInBackground rather than on the main thread.
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

            // Set in doInBackground and read in onPostExecute to decide whether the menu needs
            // updating.
            boolean hasAnnouncements = false;

            @Override
            protected Boolean doInBackground(Void... params) {
                WebServiceClient service = new WebServiceClient();

                MultipartParams parameters = new MultipartParams();
                // Request fields: action getAnnouncementCount3, the session token and the user
                // type.
                parameters.putString("sAction", "getAnnouncementCount3");
                parameters.putString("sToken", token);

                parameters.putString("sType", userType);

                // Blocks this background thread until the service replies with a map of response
                // values.
                final HashMap<String, Object> response = service.send(parameters);
                try {
                    // Expects data to be a JSON array whose first object has an integer count.
                    // Example: [{"count":3}] sets announcementCount to 3 and hasAnnouncements to
                    // true, while a count of 0 leaves the menu untouched.
                    JSONArray array = new JSONArray(response.get("data").toString());
                    JSONObject e = array.getJSONObject(0);
                    announcementCount = e.getInt("count");
                    hasAnnouncements = announcementCount > 0;

                } catch (JSONException e) {
                    // A malformed body, an empty array or a missing count field ends here, before
                    // announcementCount changes, so hasAnnouncements stays false.
                    Log.e("MoreAdminMenuFragment", "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    // A null response or a missing data key fails in toString and lands here; the
                    // menu keeps its current state.
                    Log.e("MoreAdminMenuFragment", "Webservice getAnnouncementCount returns null. Error: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // The fragment may have been detached while the request ran; isAdded guards the
                // getString and getActivity calls that follow.
                if (isAdded()) {
                    if (hasAnnouncements) {

                        /**
                         * Add Announcement Count Label in More > E-Info
                         */

                        Iterator it = pendingAdvertisementsByFragment.entrySet().iterator();
                        // Walks the shared child map and updates only the E-Info section, found by
                        // the same header title string that buildMenu used as its key.
                        while (it.hasNext()) {
                            Map.Entry<String, List<NodeData>> entry = (Map.Entry) it.next();
                            String key = entry.getKey();
                            List<NodeData> value = entry.getValue();
                            if (key.equals(getString(R.string.txt_e_info))) {
                                for (NodeData n : value) {
                                    if (showAnnouncements) {
                                        // Nodes are matched by the txt_announcements title that
                                        // buildMenu gave the Announcements entry, and the count is
                                        // stored as that node's index.
                                        if (n.getTitle().equals(getString(R.string.txt_announcements))) {
                                            n.setIndex(announcementCount);
                                        }
                                    }
                                }
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Redraws the list through the shared adapter so the updated
                                // Announcements node shows the new count.
                                CommonUtilities.advertisementRepository.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }
        });
    }
}
