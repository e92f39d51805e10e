/*
 * Drives the committee member's screens end to end under Robolectric, against a local AppServer
 * that is started before each test and stopped after it. Each test first logs in through the
 * splash and login screens to the committee home. It then opens a screen from the "more" menu by
 * its entry key and waits, through AppServer.await, for the fragments and views the server's data
 * should produce. The helpers share the home activity that loginHome sets, so loginHome must run
 * before openFromMenu or awaitScreen.
 */
package app.admin.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MoreMenuAdapter;

/** The committee's jobs: its home and menu, polls, notices, bookings, the neighbourhood and its guards. */
@RunWith(RobolectricTestRunner.class)
public class CommitteeJobsTest {

    /**
     * Set by loginHome and read by the screen helpers; it stays null until a test logs in.
     */
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        // Push registration (Firebase) is skipped on an emulator, as the app does there.
        ShadowBuild.setFingerprint("generic/robolectric");
    }

    @After
    public void tearDown() {
        // Paired with setUp, so the server does not outlive the test that started it.
        AppServer.stop();
    }

    /**
     * A one-slot array carries the intent out of the lambda, because the lambda cannot assign a
     * local; the wait ends once the activity has started another activity, and that intent is
     * returned.
     */
    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs the committee member in through the start and opens the committee's home. */
    private void loginHome() {
        // The splash is expected to start the login screen, and its intent is then used to build
        // login as the app itself would.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText("admin@maple.test");
        ((EditText) login.findViewById(R.id.txt_password)).setText("admin123");
        login.findViewById(R.id.btnLogin).performClick();
        // After login the app passes through the splash again, and that splash's next intent must
        // lead to the committee home.
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent toHome = awaitNext(splash2);
        assertEquals(CommitteeHomeActivityBM.class.getName(), toHome.getComponent().getClassName());
        home = Robolectric.buildActivity(CommitteeHomeActivityBM.class, toHome).setup().get();
        // The condition is true from the start, so this wait checks nothing; it only stands
        // between opening home and the test's first action.
        AppServer.await(() -> true);
    }

    /** Opens the "more" tab (AdminMenuFragment) and taps the entry with the given key. */
    private <T extends Fragment> T openFromMenu(int key, Class<T> screen) {
        // Index 3 is the fourth bottom tab, which the test expects to show AdminMenuFragment.
        CommonUtilities.bottomNavigation.setCurrentItem(3);
        awaitScreen(AdminMenuFragment.class);
        ExpandableListView menu = home.findViewById(R.id.elv_menu);
        MoreMenuAdapter adapter = (MoreMenuAdapter) menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The key is compared with the adapter's child order, not with a position: in the
                // tests below, 9 opens polls, 7 facility bookings and 0 the neighbourhood profile.
                if (adapter.getChildOrder(g, c) == key) {
                    View row = adapter.getChildView(g, c, false, null, menu);
                    // performItemClick wants a position in the flattened list of groups and
                    // children, so the group and child indices are packed and converted first.
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(row, flat, adapter.getChildId(g, c));
                    return awaitScreen(screen);
                }
            }
        }
        // Reached only when no child in any group has the key.
        throw new AssertionError("no menu entry " + key);
    }

    private <T extends Fragment> T awaitScreen(Class<T> screen) {
        Object[] found = new Object[1];
        // The first visible fragment of the wanted class ends the wait; a matching fragment that
        // is added but hidden does not count.
        AppServer.await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (screen.isInstance(f) && f.isVisible()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return screen.cast(found[0]);
    }

    @Test
    public void committeeHomeOpensWithItsMenu() {
        loginHome();
        PollListingFragment polls = openFromMenu(9, PollListingFragment.class);
        assertNotNull(polls);
    }

    private static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
    }

    /** The latest dialog's button with the given id. */
    private static void clickDialog(int id) {
        // Waits until the latest dialog is showing and holds the button, because the dialog may
        // only appear after a server reply.
        AppServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void createPollAndSeeItListed() {
        loginHome();
        PollListingFragment polls = openFromMenu(9, PollListingFragment.class);
        click(polls, R.id.toolbar_icon);
        NewPoll2Fragment newPoll = awaitScreen(NewPoll2Fragment.class);
        type(newPoll, R.id.edt_poll_name, "Repaint the lobby");
        type(newPoll, R.id.edt_question1, "Which colour?");
        type(newPoll, R.id.edt_option_a, "Blue");
        type(newPoll, R.id.edt_option_b, "Green");
        click(newPoll, R.id.btn_next);
        PollPreviewFragment preview = awaitScreen(PollPreviewFragment.class);
        assertEquals("Repaint the lobby", ((TextView) preview.getView().findViewById(R.id.tv_poll_name)).getText().toString());
        click(preview, R.id.btn_next);
        PollSettingsNewFragment settings = awaitScreen(PollSettingsNewFragment.class);
        // The expiry is one week from now, 7 × 24 × 3600 × 1000 = 604,800,000 ms ahead, written in
        // English as day, short month, year, hour and AM or PM.
        type(settings, R.id.edt_expiry_datetime, new java.text.SimpleDateFormat("dd MMM yyyy, h a", java.util.Locale.ENGLISH)
                .format(new java.util.Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
        click(settings, R.id.ll_participant_unitowner);
        AppServer.await(() -> true);
        type(settings, R.id.edt_minimum_participant, "1");
        type(settings, R.id.edt_minimum_percentage, "50");
        click(settings, R.id.btn_upload);
        // The upload's confirmation is closed with its negative button, after which the test
        // expects to be back at the poll list.
        clickDialog(R.id.btn_negative);
        PollListingFragment listed = awaitScreen(PollListingFragment.class);
        ListView list = listed.getView().findViewById(R.id.lv_poll);
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        boolean found = false;
        // Every row is built and checked, because the new poll need not be the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            found |= "Repaint the lobby".equals(((TextView) row.findViewById(R.id.tv_poll_name)).getText().toString());
        }
        assertTrue(found);
    }

    /** The row of the list whose text view with the given id shows the text. */
    private static View row(ListView list, int id, String text) {
        // Rows are built fresh with no view to reuse, so each call reflects the adapter's current
        // data; null means no row shows the text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void approveAPendingFacilityBooking() {
        loginHome();
        AdminFacilityBookingFragment bookings = openFromMenu(7, AdminFacilityBookingFragment.class);
        ListView list = bookings.getView().findViewById(R.id.lv_facilities);
        AppServer.await(() -> list.getAdapter() != null && row(list, R.id.tv_facility_name, "BBQ Pit") != null);
        View pending = row(list, R.id.tv_facility_name, "BBQ Pit");
        // Before approval, the pending BBQ Pit booking shows its bar of approve and decline
        // buttons.
        assertEquals(View.VISIBLE, pending.findViewById(R.id.ll_pending_approve).getVisibility());
        pending.findViewById(R.id.btn_approve).performClick();
        clickDialog(R.id.btn_positive);
        // The row is looked up again on each check, because the list is rebuilt after the server's
        // reply and an old row view would not change.
        AppServer.await(() -> {
            View now = row(list, R.id.tv_facility_name, "BBQ Pit");
            return now != null && now.findViewById(R.id.ll_pending_approve).getVisibility() == View.GONE;
        });
        View approved = row(list, R.id.tv_facility_name, "BBQ Pit");
        // Once the booking is approved, its status area is shown and the approve bar is gone.
        assertEquals(View.VISIBLE, approved.findViewById(R.id.ll_status).getVisibility());
    }

    @Test
    public void viewTheNeighbourhoodProfile() {
        loginHome();
        app.visitor.NeighbourhoodFragment profile = openFromMenu(0, app.visitor.NeighbourhoodFragment.class);
        TextView name = profile.getView().findViewById(R.id.tv_company_name);
        // The email is checked only after the name shows the server's value.
        AppServer.await(() -> "Maple Court".equals(name.getText().toString()));
        assertEquals("office@maple.test", ((TextView) profile.getView().findViewById(R.id.tv_company_email)).getText().toString());
    }

    @Test
    public void aDeclineWithoutAReasonIsRefused() {
        loginHome();
        AdminFacilityBookingFragment bookings = openFromMenu(7, AdminFacilityBookingFragment.class);
        ListView list = bookings.getView().findViewById(R.id.lv_facilities);
        AppServer.await(() -> list.getAdapter() != null && row(list, R.id.tv_facility_name, "BBQ Pit") != null);
        row(list, R.id.tv_facility_name, "BBQ Pit").findViewById(R.id.btn_decline).performClick();
        // The dialog's positive button is pressed while the reason is still empty.
        clickDialog(R.id.btn_positive);
        EditText reason = ShadowDialog.getLatestDialog().findViewById(R.id.edt_reason);
        // The refusal shows as the required-field error on the reason box, and the dialog stays
        // open.
        assertEquals(home.getString(R.string.error_field_required), reason.getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPollWithoutANameIsRefused() {
        loginHome();
        PollListingFragment polls = openFromMenu(9, PollListingFragment.class);
        click(polls, R.id.toolbar_icon);
        NewPoll2Fragment newPoll = awaitScreen(NewPoll2Fragment.class);
        type(newPoll, R.id.edt_question1, "Which colour?");
        type(newPoll, R.id.edt_option_a, "Blue");
        type(newPoll, R.id.edt_option_b, "Green");
        click(newPoll, R.id.btn_next);
        AppServer.await(() -> true);
        EditText name = newPoll.getView().findViewById(R.id.edt_poll_name);
        // With the name empty, the next step is refused: the name box shows the required-field
        // error and the form stays visible.
        assertEquals(home.getString(R.string.error_field_required), name.getError().toString());
        assertTrue(newPoll.isVisible());
    }
}
