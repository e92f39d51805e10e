/*
 * Builds and runs a grouped, expandable "more" menu for the signed-in user, and opens a screen for
 * each entry. onCreate reads the saved session and calls updateMenuVisibility. That method uses
 * the shared CommonUtilities maps adPolicyMap, adViewMap and the user's terminate-use state to
 * pick grey icons and per-item enabled flags. onCreateView then calls buildMenu, which turns those
 * fields into group headers and child lists in static CommonUtilities collections and a
 * MoreMenuAdapter, and starts fetchAnnouncementCount to put the announcement count on its entry. A
 * child click goes through the adapter's key to openMenuItem, which checks access again and either
 * opens a dialog or adds a screen over this one. Picking a language goes through setLanguage and
 * LanguageUpdateTask to a rebuilt session and a relaunched home activity.
 */
package app.visitor.favourite;

import static com.ixririx.ioicommunity.utils.CommonUtilities.adLayoutMap;
import static com.ixririx.ioicommunity.utils.CommonUtilities.adPolicyMap;
import static com.ixririx.ioicommunity.utils.CommonUtilities.adViewMap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.tree.NodeData;
import app.payment.ui.EmergencyHistoryFragment;
import app.payment.ui.ResidenceSecurityFragment;
import app.payment.ui.ResidenceVisitorsFragment;
import app.payment.ui.TabPaymentFragment;
import app.payment.ui.VisitsTabsFragment;
import app.adapter.MoreMenuAdapter;
import app.visitor.AnnouncementNewFragment;
import app.visitor.CommitteeMemberFragment;
import app.visitor.DefectReportListingFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.EmergencyContactFragment;
import app.visitor.EventListingFragment;
import app.visitor.FacilitiesFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.NeighbourhoodFragment;
import app.visitor.ReportTabsFragment;
import app.admin.booking.PollListingFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.activity.PanicButtonTestActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.merchant.ExploreFragment;
import com.ixririx.ioicommunity.merchant.FavouriteFragment;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidenceMenuFragment extends Fragment {
    /**
     * Besides tagging log lines, TAG is the value this fragment hands to the screens it opens
     * under "caller", "FRAGMENT_FROM" or "FRAGMENT_FROM_ROOT", and the back stack name for each
     * transaction it commits.
     */
    private static final String TAG = ResidenceMenuFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView before buildMenu runs, because buildMenu sets its adapter, expands
     * its groups and installs its child click listener.
     */
    private ExpandableListView menuList;
    private Locale locale;

    /**
     * The app-wide preference file opened in onCreateView. Under the key "languageCode" it holds
     * the server-style code, such as "EN", that setLanguage compares against before it saves a new
     * choice.
     */
    private SharedPreferences prefs;
    private String storedLanguageCode;
    /**
     * Kept as a field so the shared language button listener and the cancel button can dismiss the
     * dialog that showLanguageDialog created.
     */
    private AlertDialog languageDialog;
    private String savedLanguageCode;
    /**
     * Only LanguageUpdateTask uses this shared params object, writing the same four keys into it
     * on each run. fetchAnnouncementCount builds its own local params instead.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Created in onCreate and used there only to check the login state and read the stored user
     * details map.
     */
    SessionManager userPrefs;

    /**
     * The server-style language code chosen in the dialog, for example "TH" for the Thai button.
     * It must be set before setLanguage runs, because setLanguage compares it with the stored
     * code, saves it and sends it to the server.
     */
    private String languageCode;
    /**
     * These string fields start as "" and are replaced in onCreate by values from the session map
     * whenever the user is logged in. A key missing from that map leaves the field null rather
     * than "".
     */
    private String companyId = "";
    private String cloudCompanyId;
    private String userId = "";
    private String token = "";
    private String userType = "";
    private String userPhoto ="";
    private String userName = "";
    private String userGender = "";
    private String userEmail = "";
    private String companyName;
    private String companyType;
    private String companyPropertyType;
    private String condoId;
    /**
     * Holds the account settings whose isTerminateUse() result greys the visitor-related icons in
     * updateMenuVisibility and blocks several entries in openMenuItem. It is assigned only in
     * onCreate's logged-in branch.
     */
    private AccountSettingManager userSession;
    /**
     * openMenuItem case 10 compares this against two account system values to choose between
     * AccountStatementListingFragment and AccountStatementFragment. With the initial value neither
     * comparison matches, so AccountStatementFragment opens.
     */
    private String accountSystem = "IFCA";
    private String accountCount;
    /**
     * Defaults to "1", and onCreate replaces it, together with accountCount, only when the session
     * holds both the useraccountsinfo and the useraccountcount keys. Both values are written back
     * unchanged by LanguageUpdateTask when it recreates the session.
     */
    private String accountsInfo = "1";
    private String companyLogo;
    private String unitNo = "";
    private String unitId = "";
    private String profileId;

    /**
     * Set in onCreate. setLanguage uses it to choose between sending the new language to the
     * server and restarting on the visitor home activity.
     */
    private boolean loggedIn = false;
    /**
     * Written on the background thread of fetchAnnouncementCount and read in its onPostExecute.
     * There it becomes the index of the announcements node, so the value shown on that entry is
     * this count.
     */
    private int announcementCount = 0;
    /**
     * Filled by buildMenu from the loaded profile photo or from a bundled drawable, then passed
     * into the single profile node.
     */
    private Bitmap userPhotoBitmap = null;
    /**
     * The image loader's shared instance, used by buildMenu for a synchronous load of the profile
     * photo with caching in memory and on disk.
     */
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Every icon field starts as the normal drawable, and updateMenuVisibility only ever changes
     * them to the matching _grey drawable. Greying changes only the picture: whether an entry is
     * listed at all depends on the *Enabled flags below, and whether it opens is decided again in
     * openMenuItem.
     */
    private int profileIcon = R.drawable.icn_more_profile;
    private int committeeIcon = R.drawable.icn_more_committee;
    private int securityIcon = R.drawable.icn_more_security;
    private int bookingIcon = R.drawable.icn_more_booking;
    private int eventIcon = R.drawable.icn_more_event;
    private int epollingIcon = R.drawable.icn_more_epolling;
    private int reportIcon = R.drawable.icn_more_report;
    private int announcementIcon = R.drawable.icn_more_announcement;
    private int edocumentIcon = R.drawable.icn_more_edocument;
    private int contactIcon = R.drawable.icn_more_contact;
    private int bleLiftIcon = R.drawable.icn_more_ble_lift;
    private int doorAccessIcon = R.drawable.icn_more_door_access;
    private int historyIcon = R.drawable.icn_more_history;
    private int facilitiesIcon = R.drawable.icn_more_facilities;
    private int ebillingIcon = R.drawable.icn_more_ebilling;
    private int accountStatementIcon = R.drawable.icn_more_account_statement;
    private int favContactIcon = R.drawable.icn_more_favcontact;
    private int visitorIcon = R.drawable.icn_more_visitor;
    private int invitationIcon = R.drawable.icn_more_invitation;
    private int registerIcon = R.drawable.icn_more_register;
    private int myVisitIcon = R.drawable.icn_more_myvisit;
    private int testModeIcon = R.drawable.icn_more_testmode;
    private int sosContactIcon = R.drawable.icn_more_soscontact;

    //ad
    private boolean panicEnabled = true;
    /**
     * These flags decide whether buildMenu adds an entry at all, and each defaults to true.
     * updateMenuVisibility overwrites a flag from the isEnabled() value of the matching adViewMap
     * entry only when that entry exists. The smart barrier, lock, turnstile and lift flags are not
     * assigned in this class, so they keep true.
     */
    private boolean announcementsEnabled = true;
    private boolean contactsEnabled = true;
    private boolean eDocumentsEnabled = true;
    private boolean facilitiesEnabled = true;
    private boolean eventEnabled = true;
    private boolean ePollingEnabled = true;
    private boolean incidentReportEnabled = true;
    private boolean eBillingEnabled = true;
    private boolean accountStatementEnabled = true;
    private boolean smartBarrierEnabled = true;
    private boolean smartLockEnabled = true;
    private boolean smartTurnstileEnabled = true;
    private boolean bleLiftEnabled = true;
    private boolean committeeEnabled = true;
    private boolean visitorEnabled = true;
    private boolean myVisitEnabled = true;
    private boolean favContactEnabled = true;

    /* list button onClick event for language option pop up*/
    private View.OnClickListener languageButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The dialog is closed first, so it goes away for every button wired to this listener
            // before any language work starts.
            languageDialog.dismiss();

            // Each button id yields two codes: the uppercase code kept in languageCode for the
            // server and the preferences, and the locale code given to setLanguage. For example,
            // btn_english gives "EN" and "en". languageCode must be assigned before setLanguage,
            // because setLanguage reads it to decide whether anything changed.
            switch (view.getId()) {
                case R.id.btn_arabic:
                    languageCode = "AR";
                    setLanguage("ar");
                    break;
                case R.id.btn_chinese_simplified:
                    languageCode = "SC";
                    setLanguage("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    languageCode = "TC";
                    setLanguage("za");
                    break;
                case R.id.btn_english:
                    languageCode = "EN";
                    setLanguage("en");
                    break;
                case R.id.btn_hindi:
                    languageCode = "HI";
                    setLanguage("hi");
                    break;
                case R.id.btn_indonesia:
                    languageCode = "IN";
                    setLanguage("in");
                    break;
                case R.id.btn_melayu:
                    languageCode = "MY";
                    setLanguage("ms");
                    break;
                case R.id.btn_nepali:
                    languageCode = "NE";
                    setLanguage("ne");
                    break;
                case R.id.btn_spanish:
                    languageCode = "SP";
                    setLanguage("es");
                    break;
                case R.id.btn_thai:
                    languageCode = "TH";
                    setLanguage("th");
                    break;
                case R.id.btn_turkish:
                    languageCode = "TK";
                    setLanguage("tr");
                    break;
                case R.id.btn_vietnamese:
                    languageCode = "VI";
                    setLanguage("vi");
                    break;
            }

            // Read back after setLanguage, which may just have written the new code, so this field
            // holds the value now stored.
            savedLanguageCode = prefs.getString("languageCode", "");
        }
    };
    /**
     * Both fields are written on LanguageUpdateTask's background thread: responseMap holds the raw
     * reply and success holds its parsed "success" entry.
     */
    Boolean success;
    HashMap<String, Object> responseMap;
    /* pop up list dialog with availability to change language */
    private void showLanguageDialog() {

        // The layout is inflated with a null parent, so it has no layout parent until the
        // builder's setView places it in the dialog.
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(R.layout.dialog_language_option, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(dialogView);
        // Because the dialog cannot be cancelled, the back key or a tap outside does not close it.
        // Only a language button or btn_cancel dismisses it.
        alertBuilder.setCancelable(false);

        Button btnArabic = dialogView.findViewById(R.id.btn_arabic);
        Button btnChineseSimplified = dialogView.findViewById(R.id.btn_chinese_simplified);
        Button btnChineseTraditional = dialogView.findViewById(R.id.btn_chinese_traditional);
        Button btnEnglish = dialogView.findViewById(R.id.btn_english);
        Button btnHindi = dialogView.findViewById(R.id.btn_hindi);
        Button btnIndonesia = dialogView.findViewById(R.id.btn_indonesia);
        Button btnMelayu = dialogView.findViewById(R.id.btn_melayu);
        Button btnNepali = dialogView.findViewById(R.id.btn_nepali);
        Button btnSpanish = dialogView.findViewById(R.id.btn_spanish);
        Button btnThai = dialogView.findViewById(R.id.btn_thai);
        Button btnTurkish = dialogView.findViewById(R.id.btn_turkish);
        Button btnVietnamese = dialogView.findViewById(R.id.btn_vietnamese);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);

        // create() builds the dialog from the same dialogView whose buttons were found above, so
        // the listeners attached after show() land on the visible buttons.
        languageDialog = alertBuilder.create();
        // The transparent window background lets the layout's own background and shape show
        // instead of the default dialog frame.
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        languageDialog.show();

        // All twelve language buttons share one listener, which tells them apart by view id.
        btnArabic.setOnClickListener(languageButtonListener);
        btnChineseSimplified.setOnClickListener(languageButtonListener);
        btnChineseTraditional.setOnClickListener(languageButtonListener);
        btnEnglish.setOnClickListener(languageButtonListener);
        btnHindi.setOnClickListener(languageButtonListener);
        btnIndonesia.setOnClickListener(languageButtonListener);
        btnMelayu.setOnClickListener(languageButtonListener);
        btnNepali.setOnClickListener(languageButtonListener);
        btnSpanish.setOnClickListener(languageButtonListener);
        btnThai.setOnClickListener(languageButtonListener);
        btnTurkish.setOnClickListener(languageButtonListener);
        btnVietnamese.setOnClickListener(languageButtonListener);

        // Cancel only closes the dialog: languageCode, the locale and the stored preference stay
        // as they were.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageDialog.dismiss();
            }
        });
    }

    /**
     * Sets icons and enabled flags from the shared permission maps; buildMenu then reads them, so
     * this must run first. Each adPolicyMap lookup is guarded only by a non-empty check and is
     * then dereferenced, so a non-empty policy map must hold every key read here. adViewMap
     * entries are null-checked. Most modules follow one pattern. If the view entry exists, its
     * isEnabled() sets the flag and isAccessible() false greys the icon. If it is accessible,
     * missing, or the view map is empty, a disabled policy key greys it.
     */
    private void updateMenuVisibility() {

        // terminated use greys out the visitor related entries
        if (userSession.isTerminateUse()) {
            favContactIcon = R.drawable.icn_more_favcontact_grey;
            visitorIcon = R.drawable.icn_more_visitor_grey;
            invitationIcon = R.drawable.icn_more_invitation_grey;
            registerIcon = R.drawable.icn_more_register_grey;
            myVisitIcon = R.drawable.icn_more_myvisit_grey;
            testModeIcon = R.drawable.icn_more_testmode_grey;
            sosContactIcon = R.drawable.icn_more_soscontact_grey;
        }

        // ad role permission
        // profile
        if (!userSession.isTerminateUse()) {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_PROFILE").isEnabled()) {
                    profileIcon = R.drawable.icn_more_profile_grey;
                }
            }
        } else {
            profileIcon = R.drawable.icn_more_profile_grey;
        }

        if (!adPolicyMap.isEmpty()) {
            if (!adPolicyMap.get("NEIGHBOUR_MANAGE_UNIT").isEnabled()) {
            }
        }

        // security
        // overall
        if (!userSession.isTerminateUse()) {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("SECURITY_COMPANY_PROFILE").isEnabled() && !adPolicyMap.get("SECURITY_SECURITY_GUARDS").isEnabled()) {
                    securityIcon = R.drawable.icn_more_security_grey;
                }
            }
        } else {
            securityIcon = R.drawable.icn_more_security_grey;
        }

        // fav contact
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("FAVOURITE_CONTACT") != null) {
                favContactEnabled = adViewMap.get("FAVOURITE_CONTACT").isEnabled();
                if (!adViewMap.get("FAVOURITE_CONTACT").isAccessible()) {
                    favContactIcon = R.drawable.icn_more_favcontact_grey;
                }
            }
        }

        // my visit
        if (!adViewMap.isEmpty()) {
            // My visit follows the same view-only rule. myVisitEnabled also gates the
            // pre-registration entry in buildMenu, but the inaccessible check greys only
            // myVisitIcon.
            if (adViewMap.get("MY_VISIT") != null) {
                myVisitEnabled = adViewMap.get("MY_VISIT").isEnabled();
                if (!adViewMap.get("MY_VISIT").isAccessible()) {
                    myVisitIcon = R.drawable.icn_more_myvisit_grey;
                }
            }
        }

        // visitor
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("VISITOR") != null) {
                visitorEnabled = adViewMap.get("VISITOR").isEnabled();
                if (adViewMap.get("VISITOR").isAccessible()) {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                            invitationIcon = R.drawable.icn_more_invitation_grey;
                            registerIcon = R.drawable.icn_more_register_grey;
                            testModeIcon = R.drawable.icn_more_testmode_grey;
                            sosContactIcon = R.drawable.icn_more_soscontact_grey;
                        }
                    }
                } else {
                    visitorIcon = R.drawable.icn_more_visitor_grey;
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                        invitationIcon = R.drawable.icn_more_invitation_grey;
                        registerIcon = R.drawable.icn_more_register_grey;
                        testModeIcon = R.drawable.icn_more_testmode_grey;
                        sosContactIcon = R.drawable.icn_more_soscontact_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                    invitationIcon = R.drawable.icn_more_invitation_grey;
                    registerIcon = R.drawable.icn_more_register_grey;
                    testModeIcon = R.drawable.icn_more_testmode_grey;
                    sosContactIcon = R.drawable.icn_more_soscontact_grey;
                }
            }
        }


        // committee
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("COMMITTEE_MEMBERS") != null) {
                committeeEnabled = adViewMap.get("COMMITTEE_MEMBERS").isEnabled();
                if (!adViewMap.get("COMMITTEE_MEMBERS").isAccessible()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                            committeeIcon = R.drawable.icn_more_committee_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                        committeeIcon = R.drawable.icn_more_committee_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                }
            }
        }

        // event
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("MANAGE_EVENT") != null) {
                eventEnabled = adViewMap.get("MANAGE_EVENT").isEnabled();
                if (!adViewMap.get("MANAGE_EVENT").isAccessible()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                            eventIcon = R.drawable.icn_more_event_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                        eventIcon = R.drawable.icn_more_event_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                }
            }
        }

        // e polling
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("E-POLLING") != null) {
                ePollingEnabled = adViewMap.get("E-POLLING").isEnabled();
                if (!adViewMap.get("E-POLLING").isAccessible()) {
                    epollingIcon = R.drawable.icn_more_epolling_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled()) {
                            epollingIcon = R.drawable.icn_more_epolling_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled()) {
                        epollingIcon = R.drawable.icn_more_epolling_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled()) {
                    epollingIcon = R.drawable.icn_more_epolling_grey;
                }
            }
        }

        // incident report
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("INCIDENT_REPORT") != null) {
                incidentReportEnabled = adViewMap.get("INCIDENT_REPORT").isEnabled();
                if (!adViewMap.get("INCIDENT_REPORT").isAccessible()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                            reportIcon = R.drawable.icn_more_report_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                        reportIcon = R.drawable.icn_more_report_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                }
            }
        }

        // emergency history
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("PANIC_BUTTON") != null) {
                panicEnabled = adViewMap.get("PANIC_BUTTON").isEnabled();
                if (!adViewMap.get("PANIC_BUTTON").isAccessible()) {
                    historyIcon = R.drawable.icn_more_history_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled()) {
                }
            }
        }

        // announcement
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("ANNOUNCEMENTS") != null) {
                announcementsEnabled = adViewMap.get("ANNOUNCEMENTS").isEnabled();
                if (!adViewMap.get("ANNOUNCEMENTS").isAccessible()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                            announcementIcon = R.drawable.icn_more_announcement_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                        announcementIcon = R.drawable.icn_more_announcement_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                }
            }
        }

        // e docs
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("E-DOCUMENTS") != null) {
                eDocumentsEnabled = adViewMap.get("E-DOCUMENTS").isEnabled();
                if (!adViewMap.get("E-DOCUMENTS").isAccessible()) {
                    edocumentIcon = R.drawable.icn_more_edocument_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                            edocumentIcon = R.drawable.icn_more_edocument_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                        edocumentIcon = R.drawable.icn_more_edocument_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                    edocumentIcon = R.drawable.icn_more_edocument_grey;
                }
            }
        }

        // contacts
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("CONTACTS") != null) {
                contactsEnabled = adViewMap.get("CONTACTS").isEnabled();
                if (!adViewMap.get("CONTACTS").isAccessible()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                            contactIcon = R.drawable.icn_more_contact_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                        contactIcon = R.drawable.icn_more_contact_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                }
            }
        }

        // facilities
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("FACILITIES") != null) {
                facilitiesEnabled = Objects.requireNonNull(adViewMap.get("FACILITIES")).isEnabled();
                if (!Objects.requireNonNull(adViewMap.get("FACILITIES")).isAccessible()) {
                    facilitiesIcon = R.drawable.icn_more_facilities_grey;
                    bookingIcon = R.drawable.icn_more_booking_grey;
                } else {
                    if (!adPolicyMap.isEmpty()) {
                        if (!Objects.requireNonNull(adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")).isEnabled()) {
                            bookingIcon = R.drawable.icn_more_booking_grey;
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!Objects.requireNonNull(adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")).isEnabled()) {
                        bookingIcon = R.drawable.icn_more_booking_grey;
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!Objects.requireNonNull(adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING")).isEnabled()) {
                    bookingIcon = R.drawable.icn_more_booking_grey;
                }
            }
        }

        // e billing
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("E-BILLING") != null) {
                eBillingEnabled = adViewMap.get("E-BILLING").isEnabled();
                if (!adViewMap.get("E-BILLING").isAccessible())
                    ebillingIcon = R.drawable.icn_more_ebilling_grey;
            }
        }

        // acc statement
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("ACCOUNT_STATEMENT") != null) {
                accountStatementEnabled = adViewMap.get("ACCOUNT_STATEMENT").isEnabled();
                if (!adViewMap.get("ACCOUNT_STATEMENT").isAccessible())
                    accountStatementIcon = R.drawable.icn_more_account_statement_grey;
            }
        }

        // report defect
        // overall
        if (!adViewMap.isEmpty()) {
            if (adViewMap.get("DEFECT_REPORT") != null) {
                if (adViewMap.get("DEFECT_REPORT").isEnabled() && adViewMap.get("DEFECT_REPORT").isAccessible()) {
                    if (!adPolicyMap.isEmpty()) {
                        if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                        }
                    }
                }
            } else {
                if (!adPolicyMap.isEmpty()) {
                    if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                    }
                }
            }
        } else {
            if (!adPolicyMap.isEmpty()) {
                if (!adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                }
            }
        }
    }

    /**
     * Asks the server for the announcement count and writes it onto the announcements menu node.
     * It must run after buildMenu, because it searches the groups buildMenu stored and notifies
     * the adapter buildMenu created. The request runs off the UI thread, and the count crosses
     * back to it through the announcementCount field.
     */
    private void fetchAnnouncementCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            // Starts false and turns true only when a reply is parsed with a count above zero, so
            // a failed call or a zero count leaves the menu as buildMenu built it.
            boolean announcementFound = false;

            @Override
            protected Boolean doInBackground(Void... params) {
                WebServiceClient client = new WebServiceClient();
                JSONObject responseDataObj;

                // A new local params object, separate from the requestParams field that
                // LanguageUpdateTask fills, so the two requests do not share keys.
                MultipartParams requestParams = new MultipartParams();
                requestParams.putString("sAction", "getAnnouncementCount3");
                requestParams.putString("sToken", token);
                requestParams.putString("sType", userType);

                HashMap<String, Object> responseMap = client.send(requestParams);

                try {
                    // The "data" entry is read as text and parsed as a JSON array, and the count
                    // comes from its first object. A null reply or a missing "data" entry throws
                    // NullPointerException, and a bad array or a missing "count" throws
                    // JSONException. Both are caught and only logged.
                    JSONArray responseDataArr = new JSONArray(responseMap.get("data").toString());
                    responseDataObj = responseDataArr.getJSONObject(0);

                    announcementCount = responseDataObj.getInt("count");
                    // Example: a reply whose first data object has count 3 sets announcementCount
                    // to 3 and announcementFound to true; count 0 gives false and the update below
                    // is skipped.
                    announcementFound = (announcementCount > 0) ? true : false;
                } catch (JSONException e) {
                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: " + e);
                }

                // The Boolean result is always null. The outcome reaches onPostExecute through
                // announcementFound and announcementCount instead.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // isAdded() is checked first because getString and getActivity below need the
                // fragment to be attached. After a detach the result is dropped.
                if (isAdded() && announcementFound) {
                    for (Map.Entry<String, List<NodeData>> adEntry : CommonUtilities.pendingAdvertisementsByFragment.entrySet()) {
                        String parentName = adEntry.getKey();
                        List<NodeData> childAdList = adEntry.getValue();
                        // Groups and children are matched by their localized titles, the same
                        // strings buildMenu used as map keys and node titles, so the lookup works
                        // only while both ran under the same locale.
                        if (parentName.equals(getString(R.string.txt_e_info))) {
                            for (NodeData data : childAdList) {
                                if (data.getTitle().equals(getString(R.string.txt_announcements))) {
                                    // Every child titled like the announcements entry inside the
                                    // e-info group gets the count as its index. With count 3, that
                                    // node's index becomes 3.
                                    data.setIndex(announcementCount);
                                }
                            }
                        }
                    }

                    // modify list view after adapter is initialize
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtilities.advertisementRepository.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the whole menu from the current fields: the profile photo, seven candidate groups,
     * a new adapter, expanded groups and the child click handler. Each child's leading number is
     * the key openMenuItem switches on, for example 13 for announcements and 27 for sign out. It
     * must run after updateMenuVisibility has set the icons and flags, and after menuList is
     * assigned.
     */
    public void buildMenu() {
        //change profile photo
        if (userPhoto != null) {
            if (!userPhoto.equals("null") && !userPhoto.equals("") && CommonUtilities.isSupportedFormat(userPhoto, "image")) {
                com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                builder.considerExifParams(true);
                builder.cacheOnDisk(true);
                builder.cacheInMemory(true);
                com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
                // loadImageSync blocks until the image is loaded or fails. buildMenu runs from
                // onCreateView on the UI thread, after the StrictMode policy set there allows
                // this.
                userPhotoBitmap = imageLoader.loadImageSync(userPhoto, options);
                // When the load fails, both security guard types get default_security_logo and
                // every other user type and gender gets icn_user_gray.
                if (userPhotoBitmap == null) {
                    if (userType.equalsIgnoreCase("VISITOR")) {
                        if (userGender.equalsIgnoreCase("M")) {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        } else {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        }
                    } else if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                        userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                    } else {
                        if (userGender.equalsIgnoreCase("M")) {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        } else {
                            userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                        }
                    }
                }
            } else {
                if (userGender.equalsIgnoreCase("M")) {
                    userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else if (userGender.equalsIgnoreCase("F")) {
                    userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else {
                    userPhotoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                }
            }
        }

        // reset parentList and childList
        CommonUtilities.pendingAdvertisementList.clear();
        CommonUtilities.pendingAdvertisementsByFragment.clear();

        // profile
        List<NodeData> profileList = new ArrayList<NodeData>();
        // The profile group always has exactly this one node, carrying the photo, name, type,
        // gender and account count, with group index 28.
        profileList.add(new NodeData(userName, userPhotoBitmap, userType, userGender, false, accountCount));
        profileList.get(0).setGroupIndex(28);

        // account
        List<NodeData> accountList = new ArrayList<NodeData>();
        // Account group keys: 0 favourite contacts, 1 and 2 for visitors and invitation under
        // visitorEnabled, 3 and 4 for pre-registration and my visit under myVisitEnabled, then 5
        // to 8 below.
        if (favContactEnabled)
            accountList.add(new NodeData(0, getString(R.string.txt_favourite_contact), favContactIcon));
        if (visitorEnabled) {
            accountList.add(new NodeData(1, getString(R.string.txt_visitor2), visitorIcon));
            accountList.add(new NodeData(2, getString(R.string.txt_invitation), invitationIcon));
        }
        if (myVisitEnabled) {
            accountList.add(new NodeData(3, getString(R.string.txt_pre_registration), registerIcon));
            accountList.add(new NodeData(4, getString(R.string.txt_my_visit), myVisitIcon));
        }

        // smart access
        if (!adLayoutMap.isEmpty() && (adLayoutMap.get("smartlock_availability").isEnabled() || adLayoutMap.get("ble2_availability").isEnabled())) {
            if (!adViewMap.isEmpty() && (adViewMap.get("SMART_BARRIER").isAccessible() || adViewMap.get("SMART_LOCK").isAccessible())) {
                if (smartBarrierEnabled || smartLockEnabled || bleLiftEnabled || smartTurnstileEnabled)
                    accountList.add(new NodeData(5, getString(R.string.txt_smart_access), doorAccessIcon));
            }
        }
        // put BLE Lift icon -- make visibility depend on property type
        if ((companyPropertyType.equalsIgnoreCase("HIGHRISE") || companyPropertyType.equalsIgnoreCase("BOTH")) && !adLayoutMap.isEmpty()) {
            if (adLayoutMap.get("blelift_availability").isEnabled() && !adViewMap.isEmpty() && adViewMap.get("BLE_LIFT").isAccessible())
                accountList.add(new NodeData(6, getString(R.string.txt_lift_access), bleLiftIcon));
        }

        // Facility booking (key 7) is listed only when the view map is non-empty and FACILITIES is
        // accessible. With an empty view map it is hidden here, even though openMenuItem would
        // open it.
        if (facilitiesEnabled) {
            if (!adViewMap.isEmpty()) {
                if (Objects.requireNonNull(adViewMap.get("FACILITIES")).isAccessible()) {
                    accountList.add(new NodeData(7, getString(R.string.txt_facility_booking), bookingIcon));
                }
            }
        }

        if (eventEnabled)
            accountList.add(new NodeData(8, getString(R.string.txt_event), eventIcon));

        // billing
        List<NodeData> billingList = new ArrayList<NodeData>();
        if (eBillingEnabled)
            billingList.add(new NodeData(9, getString(R.string.txt_e_billing), ebillingIcon));
        if (accountStatementEnabled)
            billingList.add(new NodeData(10, getString(R.string.txt_account_statement), accountStatementIcon));

        // info
        List<NodeData> infoList = new ArrayList<NodeData>();
        if (announcementsEnabled) {
            infoList.add(new NodeData(13, getString(R.string.txt_announcements), announcementIcon));
        }
        if (eDocumentsEnabled)
            infoList.add(new NodeData(14, getResources().getString(R.string.txt_e_documents), edocumentIcon));
        if (contactsEnabled)
            infoList.add(new NodeData(15, getResources().getString(R.string.txt_contacts), contactIcon));

        // emergency
        List<NodeData> emergencyList = new ArrayList<NodeData>();
        if (panicEnabled) {
            emergencyList.add(new NodeData(16, getString(R.string.txt_history), historyIcon));
            emergencyList.add(new NodeData(17, getString(R.string.txt_testing_mode), testModeIcon));
            emergencyList.add(new NodeData(18, getString(R.string.txt_emergency_contacts), sosContactIcon));
        }

        // residence
        List<NodeData> residenceList = new ArrayList<NodeData>();
        residenceList.add(new NodeData(19, getString(R.string.txt_profile), profileIcon));
        if (committeeEnabled) {
            residenceList.add(new NodeData(20, getString(R.string.txt_committees), committeeIcon));
        }
        residenceList.add(new NodeData(21, getString(R.string.txt_security), securityIcon));
        if (facilitiesEnabled) {
            if (!adViewMap.isEmpty()) {
                if (adViewMap.get("FACILITIES").isAccessible()) {
                    residenceList.add(new NodeData(22, getString(R.string.txt_facilities), facilitiesIcon));
                }
            }

        }
        if (ePollingEnabled)
            residenceList.add(new NodeData(23, getString(R.string.txt_epolling), epollingIcon));
        if (incidentReportEnabled)
            residenceList.add(new NodeData(24, getString(R.string.txt_report), reportIcon));

        // settings
        List<NodeData> settingList = new ArrayList<NodeData>();
        settingList.add(new NodeData(25, getString(R.string.txt_preferred_language), R.drawable.icn_more_language));
        settingList.add(new NodeData(26, getString(R.string.txt_information), R.drawable.icn_more_info));
        settingList.add(new NodeData(27, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));


        // Headers go into the list in display order: profile, account, billing, info, emergency,
        // neighbourhood, settings. Each group's children go into the map under the same localized
        // title. An empty group is skipped entirely, so later group positions shift: with no
        // billing entries, info becomes group 2.
        if (!profileList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_profile), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_profile), profileList);
        }
        if (!accountList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_account), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_account), accountList);
        }
        if (!billingList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_billing_info), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_billing_info), billingList);
        }
        if (!infoList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_e_info), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_e_info), infoList);
        }
        if (!emergencyList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_emergency), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_emergency), emergencyList);
        }
        if (!residenceList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_neighbourhood), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_neighbourhood), residenceList);
        }
        if (!settingList.isEmpty()) {
            CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_settings), 0));
            CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_settings), settingList);
        }

        // parse adapter
        CommonUtilities.advertisementRepository = new MoreMenuAdapter(getActivity(), CommonUtilities.pendingAdvertisementList, CommonUtilities.pendingAdvertisementsByFragment);
        menuList.setAdapter(CommonUtilities.advertisementRepository);
        menuList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // expand all parent
        for (int i = 0; i < CommonUtilities.pendingAdvertisementList.size(); i++) {
            menuList.expandGroup(i);
        }

        CommonUtilities.advertisementRepository.notifyDataSetChanged();

        // On a child click, the role's home navigation is triggered first and then the item opens.
        // Returning false leaves the click unconsumed.
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);

                // getChildOrder turns the group and child position into the entry's numeric key.
                // This matters because skipped groups and items shift positions, while the keys
                // stay the same.
                openMenuItem(CommonUtilities.advertisementRepository.getChildOrder(groupPosition, childPosition));

                // The profile title and photo listeners are attached to the clicked row only
                // during this click, so they answer later taps on those views. Both open
                // ProfileFragment the same way.
                TextView tvprofiletitle = (TextView) v.findViewById(R.id.child_profile_title);
                ImageView imgprofilephoto = (CircleImageView) v.findViewById(R.id.child_profile_photo);

                tvprofiletitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "tvprofiletitle clicked");
                        Fragment adFragment = new ProfileFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);

                        // hide and add, instead of replace, keep this fragment and its view alive
                        // underneath. addToBackStack lets Back remove ProfileFragment and show the
                        // menu again.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.hide(ResidenceMenuFragment.this);
                        transaction.add(R.id.frame_container, adFragment);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                });
                imgprofilephoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "imgProfilePhoto clicked");
                        Fragment adFragment = new ProfileFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.hide(ResidenceMenuFragment.this);
                        transaction.add(R.id.frame_container, adFragment);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                });

                return false;
            }
        });
    }

    /**
     * Picks the home activity for userType: both guard types go to the security home, and both
     * resident types to the residence home. COMMITTEE, OWNER and STAFF go to the committee home
     * unless companyType equals PARTNER without case, and VISITOR goes to the visitor home. Any
     * other type, or a partner company, starts nothing. userType must be non-null, because
     * switching on a null String throws NullPointerException.
     */
    public void openHomeActivity() {
        Log.d(TAG, userType);
        Intent homeIntent = null;

        switch (userType) {
            case "SECGUARD":
                homeIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case "SECGUARDHS":
                homeIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case "RESIDENT":
                homeIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "RESIDENTOWNER":
                homeIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            // partner companies get no home screen
            case "COMMITTEE":
                if (!companyType.equalsIgnoreCase("PARTNER")) {
                    homeIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            case "OWNER":
                if (!companyType.equalsIgnoreCase("PARTNER")) {
                    homeIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            case "STAFF":
                if (!companyType.equalsIgnoreCase("PARTNER")) {
                    homeIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            case "VISITOR":
                homeIntent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if (homeIntent != null) {
            // CLEAR_TOP finishes any activities above an existing instance of the target home.
            // overridePendingTransition(0, 0) turns off the switch animation.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putString("caller", TAG);
            homeIntent.putExtras(b);
            startActivity(homeIntent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the screen for a menu key. Access is checked in layers: terminated use first where
     * relevant, then the view map (inaccessible shows the no-access dialog), then the policy map,
     * but only when CommonUtilities.isFormatChecked is true (disabled shows the admin-not-allowed
     * dialog). An empty view map allows the view layer. Keys with no case open nothing.
     */
    private void openMenuItem(int key) {
        Fragment adFragment = null;

        // The key is the number given to each node in buildMenu, as returned by getChildOrder.
        // Most cases leave adFragment null when they show a dialog, so nothing is pushed below.
        switch (key) {
            // neighbourhood
            case 19:
                // Profile checks terminated use first, then NEIGHBOUR_PROFILE when isFormatChecked
                // is set. adViewMap is not consulted for this entry.
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else if (CommonUtilities.isFormatChecked) {
                    if (adPolicyMap.get("NEIGHBOUR_PROFILE").isEnabled()) {
                        adFragment = new NeighbourhoodFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("caller", TAG);
                        adFragment.setArguments(bundle);
                    } else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                    }
                } else {
                    adFragment = new NeighbourhoodFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("caller", TAG);
                    adFragment.setArguments(bundle);
                }
                break;
            case 20:
                // A COMMITTEE_MEMBERS entry that is present but inaccessible gives the no-access
                // dialog. When the entry is accessible or missing, or the view map is empty, the
                // NEIGHBOUR_COMMITTEE_MEMBER policy is checked only while isFormatChecked is true.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("COMMITTEE_MEMBERS") != null) {
                        if (adViewMap.get("COMMITTEE_MEMBERS").isAccessible()) {
                            if (CommonUtilities.isFormatChecked) {
                                if (adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                                    adFragment = new CommitteeMemberFragment();
                                } else {
                                    CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                                }
                            } else {
                                adFragment = new CommitteeMemberFragment();
                            }
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                                adFragment = new CommitteeMemberFragment();
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new CommitteeMemberFragment();
                        }
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_COMMITTEE_MEMBER").isEnabled()) {
                            adFragment = new CommitteeMemberFragment();
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new CommitteeMemberFragment();
                    }
                }
                break;
            // Security checks only terminated use, so a security icon greyed by the two security
            // policies still opens here.
            case 21:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    adFragment = new ResidenceSecurityFragment();
                }
                break;
            case 22:
                // Facilities checks only the view layer. The FACILITIES entry is read without a
                // null check, so a non-empty view map must contain it.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("FACILITIES").isAccessible()) {
                        adFragment = new FacilitiesFragment();
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    adFragment = new FacilitiesFragment();
                }
                break;
            case 23:
                // E-polling opens PollListingFragment after the view and policy layers. The
                // bundles built in these branches are not attached to the fragment.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("E-POLLING").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled()) {
                                adFragment = new PollListingFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", TAG);
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new PollListingFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_E_POLLING").isEnabled()) {
                            adFragment = new PollListingFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new PollListingFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                    }
                }
                break;
            case 24:
                // Incident reports use the same two layers, with INCIDENT_REPORT and
                // REPORT_INCIDENT_REPORT, and attach a FRAGMENT_FROM bundle.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("INCIDENT_REPORT").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                                adFragment = new ReportTabsFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", TAG);
                                adFragment.setArguments(bundle);
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new ReportTabsFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            adFragment.setArguments(bundle);
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                            adFragment = new ReportTabsFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            adFragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new ReportTabsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);
                    }
                }
                break;
            case 44:
                // Defect reports use the same layers as committees, with a null-checked
                // DEFECT_REPORT entry and the REPORT_DEFECT_REPORT policy.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("DEFECT_REPORT") != null) {
                        if (adViewMap.get("DEFECT_REPORT").isAccessible()) {
                            if (CommonUtilities.isFormatChecked) {
                                if (adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                                    adFragment = new DefectReportListingFragment();
                                } else {
                                    CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                                }
                            } else {
                                adFragment = new DefectReportListingFragment();
                            }
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                                adFragment = new DefectReportListingFragment();
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new DefectReportListingFragment();
                        }
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("REPORT_DEFECT_REPORT").isEnabled()) {
                            adFragment = new DefectReportListingFragment();
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new DefectReportListingFragment();
                    }
                }
                break;

            // emergency
            case 16:
                // Emergency history checks only PANIC_BUTTON accessibility, with no terminate or
                // policy check. An empty view map opens it directly.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("PANIC_BUTTON").isAccessible()) {
                        adFragment = new EmergencyHistoryFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    adFragment = new EmergencyHistoryFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    adFragment.setArguments(bundle);
                }
                break;
            case 17:
                // PanicButtonTestFragment only marks the choice here. The dispatch at the end
                // starts PanicButtonTestActivity instead of adding the fragment.
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("PANIC_BUTTON").isAccessible()) {
                            adFragment = new PanicButtonTestFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new PanicButtonTestFragment();
                    }
                }
                break;
            case 18:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("PANIC_BUTTON").isAccessible()) {
                            adFragment = new EmergencyContactFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new EmergencyContactFragment();
                    }
                }
                break;

            // information
            case 13:
                // Announcements use the ANNOUNCEMENTS view entry and the NEIGHBOUR_ANNOUNCEMENTS
                // policy. As with e-polling, the bundles built here are not attached to the
                // fragment.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("ANNOUNCEMENTS").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                                adFragment = new AnnouncementNewFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", TAG);
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new AnnouncementNewFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled()) {
                            adFragment = new AnnouncementNewFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new AnnouncementNewFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                    }
                }
                break;
            case 14:
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("E-DOCUMENTS").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                                adFragment = new ImportantDocumentFragment();
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new ImportantDocumentFragment();
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_DOCUMENTS").isEnabled()) {
                            adFragment = new ImportantDocumentFragment();
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new ImportantDocumentFragment();
                    }
                }
                break;
            case 15:
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("CONTACTS").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                                adFragment = new ImportantContactTabFragment();
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new ImportantContactTabFragment();
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_CONTACTS").isEnabled()) {
                            adFragment = new ImportantContactTabFragment();
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new ImportantContactTabFragment();
                    }
                }
                break;

            // billing
            case 9:
                // E-billing opens the payment tabs with "After_Payment" set to "N", after the
                // E-BILLING view check only.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("E-BILLING").isAccessible()) {
                        adFragment = new TabPaymentFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        bundle.putString("After_Payment", "N");
                        adFragment.setArguments(bundle);
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    adFragment = new TabPaymentFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    bundle.putString("After_Payment", "N");
                    adFragment.setArguments(bundle);
                }
                break;
            case 10:
                // The account statement screen depends on accountSystem. For example, "SQL_ACC"
                // opens AccountStatementListingFragment, while any value other than the two listed
                // ones opens AccountStatementFragment.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("ACCOUNT_STATEMENT").isAccessible()) {
                        if (accountSystem.equals("SQL_ACC") || accountSystem.equals("MHW_ACC")) {
                            adFragment = new AccountStatementListingFragment();
                        } else {
                            adFragment = new AccountStatementFragment();
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (accountSystem.equals("SQL_ACC") || accountSystem.equals("MHW_ACC")) {
                        adFragment = new AccountStatementListingFragment();
                    } else {
                        adFragment = new AccountStatementFragment();
                    }
                }
                break;
            // account
            case 8:
                // Events use the MANAGE_EVENT view entry and the NEIGHBOUR_MANAGE_EVENT policy,
                // and pass FRAGMENT_FROM to the event list.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("MANAGE_EVENT").isAccessible()) {
                        if (CommonUtilities.isFormatChecked) {
                            if (adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                                adFragment = new EventListingFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", TAG);
                                adFragment.setArguments(bundle);
                            } else {
                                CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new EventListingFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            adFragment.setArguments(bundle);
                        }
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    if (CommonUtilities.isFormatChecked) {
                        if (adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                            adFragment = new EventListingFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            adFragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new EventListingFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);
                    }
                }
                break;
            case 7:
                // Facility booking opens MyBookingFragment after the FACILITIES view check only;
                // the booking policy that may grey its icon is not checked here.
                if (!adViewMap.isEmpty()) {
                    if (adViewMap.get("FACILITIES").isAccessible()) {
                        adFragment = new MyBookingFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        adFragment.setArguments(bundle);
                    } else {
                        CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                    }
                } else {
                    adFragment = new MyBookingFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    adFragment.setArguments(bundle);
                }
                break;
            case 0:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    // Favourite contacts open when the view map is empty or lacks
                    // FAVOURITE_CONTACT. A present entry must be accessible.
                    if (!adViewMap.isEmpty() && adViewMap.get("FAVOURITE_CONTACT") != null) {
                        if (Objects.requireNonNull(adViewMap.get("FAVOURITE_CONTACT")).isAccessible()) {
                            adFragment = new FavouriteVisitorListingFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new FavouriteVisitorListingFragment();
                    }
                }
                break;
            case 3:
                // Pre-registration checks only terminated use before opening
                // SearchNeighbourhoodFragment.
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    adFragment = new SearchNeighbourhoodFragment();
                }
                break;
            case 4:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    // My visit opens VisitsTabsFragment unless a MY_VISIT entry exists and is
                    // inaccessible.
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("MY_VISIT") != null) {
                            if (Objects.requireNonNull(adViewMap.get("MY_VISIT")).isAccessible()) {
                                adFragment = new VisitsTabsFragment();
                            } else {
                                CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                            }
                        } else {
                            adFragment = new VisitsTabsFragment();
                        }
                    } else {
                        adFragment = new VisitsTabsFragment();
                    }
                }
                break;
            case 1:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    // Visitors open ResidenceVisitorsFragment unless a VISITOR entry exists and is
                    // inaccessible. The VISITOR_MANAGE_VISITOR policy is not consulted here.
                    if (!adViewMap.isEmpty() && adViewMap.get("VISITOR") != null) {
                        if (Objects.requireNonNull(adViewMap.get("VISITOR")).isAccessible()) {
                            adFragment = new ResidenceVisitorsFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new ResidenceVisitorsFragment();
                    }
                }
                break;
            case 2:
                if (userSession.isTerminateUse()) {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    // Invitation passes its caller under "FRAGMENT_FROM_ROOT" rather than
                    // "FRAGMENT_FROM", together with invitation_type "Multiple".
                    adFragment = new MultipleInvitationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM_ROOT", TAG);
                    bundle.putString("invitation_type", "Multiple");
                    adFragment.setArguments(bundle);
                }
                break;
            case 5:
                // adLayoutMap is read here without an emptiness check. When neither availability
                // is enabled, the click does nothing and shows no dialog. Unlike buildMenu, an
                // accessible SMART_TURNSTILE is also enough to open the screen.
                if (adLayoutMap.get("smartlock_availability").isEnabled() || adLayoutMap.get("ble2_availability").isEnabled()) {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("SMART_BARRIER").isAccessible() || adViewMap.get("SMART_LOCK").isAccessible() || adViewMap.get("SMART_TURNSTILE").isAccessible()) {
                            adFragment = new DoorAccessListingFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new DoorAccessListingFragment();
                    }
                }
                break;
            case 6:
                // Lift access opens only when blelift availability is enabled, and otherwise does
                // nothing. The BLE_LIFT view check applies only when the view map is non-empty.
                if (adLayoutMap.get("blelift_availability").isEnabled()) {
                    if (!adViewMap.isEmpty()) {
                        if (adViewMap.get("BLE_LIFT").isAccessible()) {
                            adFragment = new LiftAccessListingFragment();
                        } else {
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }
                    } else {
                        adFragment = new LiftAccessListingFragment();
                    }
                }
                break;

            // menu
            case 25:
                // Language and sign-out show dialogs instead of screens, so adFragment stays null
                // for them.
                showLanguageDialog();
                break;
            case 26:
                adFragment = new InformationFragment();

                Bundle bundleInfo = new Bundle();
                bundleInfo.putString("FRAGMENT_FROM", TAG);
                adFragment.setArguments(bundleInfo);
                break;
            case 27:
                AlertDialogManager alert = new AlertDialogManager();
                // The logout dialog receives the session token.
                alert.showLogoutDialog(getActivity(), token);
                break;

            // merchant
            case 11:
                adFragment = new ExploreFragment();
                break;
            case 12:
                adFragment = new FavouriteFragment();
                break;
        }

        // The panic test choice launches its own activity. Every other screen is added into
        // frame_container above this hidden fragment and put on the back stack under TAG, so Back
        // shows the menu again.
        if (adFragment != null) {
            if (adFragment instanceof PanicButtonTestFragment) {
                Intent intent = new Intent(getActivity(), PanicButtonTestActivity.class);
                getActivity().startActivity(intent);
            } else {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(ResidenceMenuFragment.this);
                transaction.add(R.id.frame_container, adFragment);
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        }
    }

    /**
     * Loads the session into the fields and applies the permission rules before any view exists.
     * When the user is not logged in, the fields keep their defaults and userSession stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog progress = new ProgressDialog(getActivity());

        userPrefs = new SessionManager(getActivity());
        if (userPrefs.isLoggedIn()) {
            loggedIn = true;
            userPrefs.checkLogin();
            HashMap<String, String> user = userPrefs.getUserDetails();
            userName = user.get("username");
            userGender = user.get("usergender");
            companyId = user.get("companyid");
            cloudCompanyId = user.get("cloudcompanyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            userId = user.get("userid");
            token = user.get("token");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            condoId = user.get("condoid");
            userPhoto = user.get("userphoto");
            userSession = new AccountSettingManager(getActivity().getApplicationContext());
            userSession.getPaymentGatewayType();
            // Both account keys must be present for either to be copied. Otherwise accountsInfo
            // stays "1" and accountCount stays null.
            if (user.get("useraccountcount") != null && user.get("useraccountsinfo") != null) {
                accountsInfo = user.get("useraccountsinfo");
                accountCount = user.get("useraccountcount");
            }
            Log.d(TAG, "user: " + user.keySet());


            unitNo = user.get("unitno");
            unitId = user.get("unitid");
            profileId = user.get("profileid");


            userSession = new AccountSettingManager(getActivity().getApplicationContext());
            // This must come after userSession is assigned, because updateMenuVisibility calls
            // isTerminateUse() on it. It must also come before onCreateView, whose buildMenu reads
            // the icons and flags set here.
            updateMenuVisibility(); //ad permissions
            Log.d(TAG, "userphoto: " + userPhoto);
        }

        // The arguments are only read and logged; FRAGMENT_FROM does not change this fragment's
        // behaviour.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_residence_menu, container, false);

        // The thread policy set here permits all operations on the UI thread, which lets
        // buildMenu's synchronous image load run there without StrictMode violations. The check is
        // true on every SDK level above 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        menuList = (ExpandableListView) view.findViewById(R.id.elv_menu);
        // prefs must be set before any menu click can reach setLanguage, which reads and writes
        // "languageCode" here.
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // buildMenu must come first: fetchAnnouncementCount later reads the groups it stored and
        // notifies the adapter it created.
        buildMenu();
        fetchAnnouncementCount();

        return view;
    }

    /**
     * Switches the app resources to the chosen locale. Views already inflated keep their old text,
     * so a changed choice leads to a relaunched home screen. The resources are updated every time,
     * but the rest runs only when languageCode differs from the stored one. For example, stored
     * "EN" and a choice of Thai write "TH". Then either LanguageUpdateTask runs for a logged-in
     * user, or the visitor home is reopened.
     */
    public void setLanguage(String localeCode) {
        locale = new Locale(localeCode);
        Resources res = getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        Configuration configuration = res.getConfiguration();
        configuration.locale = locale;
        res.updateConfiguration(configuration, displayMetrics);

        /* widgets on old fragment will not change. call Intent manually */
        storedLanguageCode = prefs.getString("languageCode", "");
        if (!storedLanguageCode.equals(languageCode)) {

            // commit() writes the preference synchronously, so the new code is stored before the
            // server call starts or the next activity launches.
            prefs.edit().putString("languageCode", languageCode).commit();

            /* update preferred language on server */
            if (loggedIn) {
                new LanguageUpdateTask("updtLanguage", token, userId, this.languageCode).execute();
            } else {
                Intent languageIntent = new Intent(getActivity(), IAmVisitorHomeActivityBM.class);
                languageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putString("caller", TAG);
                languageIntent.putExtras(b);
                startActivity(languageIntent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }


    /**
     * A non-static inner task that uses this fragment's fields: it fills requestParams and sets
     * responseMap and success. The order is a progress dialog, the background request, then a
     * session rebuild and home relaunch, provided the fragment is still attached.
     */
    public class LanguageUpdateTask extends AsyncTask<String, Context, Void> {

        WebServiceClient requestClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String userId;
        private final String language;

        public LanguageUpdateTask(String action, String token, String userId, String language) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The action, token, user id and language are put into the shared requestParams
            // object, overwriting the values from any earlier run.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sLanguage", language);

            responseMap = requestClient.send(requestParams);
            // parseBoolean is true only for the text "true", in any case. A null reply or a
            // missing "success" entry makes toString throw NullPointerException, which is not
            // caught here.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed at the start of onPostExecute, before the
            // attached check.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                /* update sharedpref user session */
                SessionManager userSession = new SessionManager(getActivity());
                // The saved session is cleared and rebuilt from the fields that onCreate loaded,
                // so it holds the same user data. The language itself is kept in prefs, not in
                // this session.
                userSession.clearSession();
                userSession.createSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType, userName, userGender,
                        userEmail, companyName, condoId, companyLogo, userPhoto, accountsInfo, accountCount, unitNo, unitId, profileId);

                // The home activity is relaunched with CLEAR_TOP, so its screens inflate again
                // under the updated locale.
                openHomeActivity();
            }
        }
    }
}
