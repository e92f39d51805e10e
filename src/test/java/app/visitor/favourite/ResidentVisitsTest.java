/*
 * Robolectric tests of the visitor invitation flows, plus static helpers that ResidentMenuTest
 * also uses. home logs in as a person would. It captures each next started intent through
 * Robolectric's shadow and builds the next activity from it: the splash screen, the login, the
 * splash screen again, then the resident's home. tab, shown, top and page locate the bottom tabs
 * and fragments, and dialogWith waits for the latest showing dialog that contains a given view.
 * openGuestForm and inviteGuest fill in the invitation forms, and visitorNames reads a visitor
 * list back as one string. The tests check upcoming visits, a cancellation with a reason moving
 * into history, refusal of a past arrival, a guest with no name, and the calendar's day view.
 */
package app.visitor.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The resident's visits: the home's tabs and menu, invitations, upcoming visits and history. */
@RunWith(RobolectricTestRunner.class)
public class ResidentVisitsTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    static Intent awaitNext(Activity activity) {
        // A one-slot array lets the lambda store the intent it found; the wait repeats until an
        // activity has been started.
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The start as a person meets it: the launcher screen, the login, the launcher again, then the resident's home. */
    static ResidenceHomeActivityBM home(String user, String password) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login starts the splash screen again, and that second splash screen decides
        // where the user goes next.
        Activity again = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent toHome = awaitNext(again);
        // Fails unless the second splash screen routes to the resident's home and not to some
        // other screen.
        assertEquals(ResidenceHomeActivityBM.class.getName(), toHome.getComponent().getClassName());
        ResidenceHomeActivityBM home = Robolectric.buildActivity(ResidenceHomeActivityBM.class, toHome).setup().get();
        AppServer.await(() -> true);
        return home;
    }

    static void tab(int position) {
        ((ViewGroup) CommonUtilities.bottomNavigation).getChildAt(position).performClick();
        AppServer.await(() -> true);
    }

    static Fragment shown(ResidenceHomeActivityBM home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static <T extends Fragment> T page(ResidenceHomeActivityBM home, Class<T> type) {
        Fragment visitors = shown(home);
        // Pages are child fragments of the fragment shown in the frame container; the first one of
        // the requested type is returned.
        for (Fragment f : visitors.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + visitors);
    }

    static Fragment top(ResidenceHomeActivityBM home) {
        java.util.List<Fragment> all = home.getSupportFragmentManager().getFragments();
        // Takes the last entry of the fragment manager's list; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    static String tomorrow() {
        // Same time of day one day ahead, formatted as day, short month name, year and 12-hour
        // time with AM/PM.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // Locale.ENGLISH keeps month names and AM/PM in English whatever the default locale is, as
        // the form text expects.
        return new java.text.SimpleDateFormat("dd-MMM-yyyy, hh:mm a", java.util.Locale.ENGLISH).format(c.getTime());
    }

    static android.app.Dialog dialogWith(int id) {
        android.app.Dialog[] found = new android.app.Dialog[1];
        AppServer.await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // The dialog is recorded only when it is showing and contains the view, so an older
            // dialog without that view keeps the wait going.
            return d != null && d.isShowing() && (found[0] = d).findViewById(id) != null;
        });
        return found[0];
    }

    /** Visitors tab, its plus icon, the invitation form with the given arrival, then "invite guest". */
    static Fragment openGuestForm(ResidenceHomeActivityBM home, String arrival) {
        // Index 1 of the bottom navigation is the visitors tab.
        tab(1);
        shown(home).getView().findViewById(R.id.toolbar_icon).performClick();
        AppServer.await(() -> top(home) instanceof MultipleInvitationFragment);
        Fragment form = top(home);
        ((EditText) form.getView().findViewById(R.id.edt_arrival)).setText(arrival);
        form.getView().findViewById(R.id.btn_invite_guest).performClick();
        AppServer.await(() -> true);
        return form;
    }

    /** Invites a guest by name and waits for the dialog that offers to share the QR code. */
    static android.app.Dialog inviteGuest(ResidenceHomeActivityBM home, String name) {
        openGuestForm(home, tomorrow());
        // After "invite guest" the frame container itself holds the guest form, which is why shown
        // and not top is used.
        AppServer.await(() -> shown(home) instanceof InviteGuestFragment);
        View guest = shown(home).getView();
        ((EditText) guest.findViewById(R.id.edt_name)).setText(name);
        guest.findViewById(R.id.btn_save).performClick();
        // Saving a named guest brings up the QR-sharing dialog, which is recognised by its
        // positive button.
        return dialogWith(R.id.btn_positive);
    }

    static String visitorNames(ResidenceHomeActivityBM home, Class<? extends Fragment> page, int listId) {
        // Switching away and back makes the visitors tab show again before its list is read.
        tab(0);
        tab(1);
        android.widget.ListView list = page(home, page).getView().findViewById(listId);
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are maps keyed by "visitorName"; names are joined with ';', e.g. "Victor
            // Wong;Uncle Joe;".
            names.append(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("visitorName")).append(';');
        }
        return names.toString();
    }

    @Test
    public void invitedGuestShowsInUpcomingVisits() {
        ResidenceHomeActivityBM home = home("alice@maple.test", "alice123");
        android.app.Dialog shared = inviteGuest(home, "Uncle Joe");
        assertEquals(home.getString(R.string.txt_success_invitation_share_qr2),
                ((TextView) shared.findViewById(R.id.tv_msg)).getText().toString());
        String names = visitorNames(home, VisitorUpcomingFragment.class, R.id.listView);
        assertTrue(names, names.contains("Uncle Joe"));
    }

    @Test
    public void cancelledInvitationShowsInVisitHistory() {
        ResidenceHomeActivityBM home = home("alice@maple.test", "alice123");
        // The negative button of the sharing dialog opens a second dialog that asks for a reason.
        inviteGuest(home, "Aunt May").findViewById(R.id.btn_negative).performClick();
        android.app.Dialog reason = dialogWith(R.id.edt_txt_dialog);
        // No reason given: the dialog stays and says the field is required.
        reason.findViewById(R.id.btn_check_in1).performClick();
        EditText reasonField = reason.findViewById(R.id.edt_txt_dialog);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(reasonField.getError()));
        assertTrue(reason.isShowing());
        reasonField.setText("Plans changed");
        reason.findViewById(R.id.btn_check_in1).performClick();
        // Waits both for the reason dialog to close and for some other dialog to become the latest
        // one.
        AppServer.await(() -> !reason.isShowing() && ShadowDialog.getLatestDialog() != reason);
        AppServer.await(() -> true);
        String names = visitorNames(home, VisitorHistoryFragment.class, R.id.listView);
        assertTrue(names, names.contains("Aunt May"));
    }

    @Test
    public void arrivalInThePastIsRefused() {
        ResidenceHomeActivityBM home = home("alice@maple.test", "alice123");
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Two hours before now, in the same format the form takes, so the arrival lies in the
        // past.
        c.add(java.util.Calendar.HOUR_OF_DAY, -2);
        openGuestForm(home, new java.text.SimpleDateFormat("dd-MMM-yyyy, hh:mm a", java.util.Locale.ENGLISH).format(c.getTime()));
        assertEquals(home.getString(R.string.txt_request_time_invalid), ShadowToast.getTextOfLatestToast());
        // The form stays on top, so no guest form was opened.
        assertTrue(top(home) instanceof MultipleInvitationFragment);
    }

    @Test
    public void guestWithoutNameIsNotInvited() {
        ResidenceHomeActivityBM home = home("alice@maple.test", "alice123");
        openGuestForm(home, tomorrow());
        AppServer.await(() -> shown(home) instanceof InviteGuestFragment);
        EditText name = shown(home).getView().findViewById(R.id.edt_name);
        shown(home).getView().findViewById(R.id.btn_save).performClick();
        AppServer.await(() -> true);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(name.getError()));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Either no dialog was ever shown, or the latest one is not the QR-sharing dialog.
        assertTrue(d == null || d.findViewById(R.id.btn_positive) == null);
        String names = visitorNames(home, VisitorUpcomingFragment.class, R.id.listView);
        // Only the visit the server already had is listed, so nothing was added.
        assertEquals("Victor Wong;", names);
    }

    @Test
    public void invitationShowsOnItsDayInTheCalendar() {
        ResidenceHomeActivityBM home = home("alice@maple.test", "alice123");
        inviteGuest(home, "Aunt May");
        tab(0);
        tab(1);
        page(home, VisitorUpcomingFragment.class).getView().findViewById(R.id.btn_pre_register).performClick();
        AppServer.await(() -> top(home) instanceof InvitationCalendarFragment);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // The calendar keys its days as yyyy-MM-dd, unlike the form's format, so tomorrow is
        // formatted again here.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(c.getTime());
        AppServer.await(() -> InvitationCalendarFragment.visitDates.contains(day));
        android.widget.GridView grid = top(home).getView().findViewById(R.id.gridview);
        // The day's index in CalendarAdapter's static date list serves as the grid position and
        // the item id.
        int pos = app.adapter.CalendarAdapter.dates.indexOf(day);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        AppServer.await(() -> top(home) instanceof VisitorListingDailyFragment);
        android.widget.ListView list = top(home).getView().findViewById(R.id.listView);
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // The daily list uses the key "VisitorName" with a capital V, unlike "visitorName" in the
        // upcoming and history lists.
        assertEquals("Aunt May", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("VisitorName"));
    }
}
