/*
 * Tests what a login leads to against the local server: a failure dialog, the home for each role,
 * a profile chooser for a two-profile account, the forgotten-password dialogs, a received push
 * message, and the panic alert. login presses the button and returns the login activity. home
 * follows on through the second splash to the role's home Intent. Dialog text is checked by
 * searching the latest dialog's view tree with holds.
 */
package com.ixririx.ioicommunity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.gcm.GCMIntentService;
import com.ixririx.ioicommunity.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The login's outcomes by role and profile, a forgotten password, and a received push message. */
@RunWith(RobolectricTestRunner.class)
public class LoginRoutingAndMessagesTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        // Robolectric's device as the app knows an emulator: push registration (Firebase) stays off, as the app does there
        ShadowBuild.setFingerprint("generic/robolectric");
        // Robolectric's log output goes to standard output, so the app's log lines show up with
        // the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private static Intent awaitNext(Activity activity) {
        Intent[] next = new Intent[1];
        // shadowOf is called inside the lambda on every poll; each call pops at most one queued
        // start.
        AppServer.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * This returns the login activity itself, not the next Intent, so a failed login can still be
     * inspected.
     */
    private static Activity login(String user, String password) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent toLogin = awaitNext(splash);
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The home the start leads to once logged in. */
    private static Intent home(String user, String password) {
        Intent next = awaitNext(login(user, password));
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        return awaitNext(splash);
    }

    private static boolean dialogShows(String text) {
        // Only the most recent dialog counts, and it must still be showing, so a dismissed dialog
        // no longer matches.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text);
    }

    /**
     * This is a depth-first search for a TextView whose text contains the given text as a
     * substring, so "Water cut" also matches a longer title.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStaysOnLogin() {
        Activity login = login("alice@maple.test", "wrong");
        String failure = login.getString(R.string.error_invalid_username_password);
        AppServer.await(() -> dialogShows(failure));
        // A failed login must leave the login open, with no activity start queued.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void guardCommitteeAndVisitorReachTheirHomes() throws Exception {
        // Each row holds a user, a password and the expected home class name. The user doubles as
        // the assertion message, so a failure names the account.
        String[][] cases = {
                {"guard@maple.test", "guard123", SecurityHomeActivityBM.class.getName()},
                {"admin@maple.test", "admin123", CommitteeHomeActivityBM.class.getName()},
                {"visitor@maple.test", "visitor123", VisitorMemberHomeActivityBM.class.getName()}};
        for (String[] c : cases) {
            Intent home = home(c[0], c[1]);
            assertEquals(c[0], c[2], home.getComponent().getClassName());
            // Class.forName with the unchecked cast lets each case build its own home.
            assertNotNull(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c[2]), home).setup().get());
            // Logging out between cases lets the next login start without a session. The await
            // then pops the application's started activities, one per poll, until none are left,
            // so they can't leak into the next case.
            new SessionManager(RuntimeEnvironment.getApplication()).logoutUser();
            AppServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        }
    }

    @Test
    public void userWithTwoProfilesChoosesTheCommitteeProfile() {
        Intent next = awaitNext(login("carol@maple.test", "carol123"));
        // An account with two profiles goes to the profile chooser instead of the second splash.
        assertEquals(ChooseLoginProfileActivityNew.class.getName(), next.getComponent().getClassName());
        Activity choose = Robolectric.buildActivity(ChooseLoginProfileActivityNew.class, next).setup().get();
        RecyclerView list = choose.findViewById(R.id.rv_profiles);
        // Measuring and laying out in a 1000 by 2000 frame makes the RecyclerView bind its rows as
        // children; getChildCount counts only those rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        View owner = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), choose.getString(R.string.txt_role_master_admin))) {
                owner = list.getChildAt(i).findViewById(R.id.ll_profile);
            }
        }
        // owner is the row holding the master-admin role name. If no row holds it, owner stays
        // null and this click throws.
        owner.performClick();
        Intent home = awaitNext(choose);
        assertEquals(CommitteeHomeActivityBM.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSendsTheResetAndRefusesAnUnknownEmail() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        login.findViewById(R.id.btnForgot).performClick();
        // The start is read at once, with no wait, because the forgot button starts the activity
        // within the click itself.
        Intent toForgot = shadowOf(login).getNextStartedActivity();
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, toForgot).setup().get();
        EditText email = forgot.findViewById(R.id.txt_email);

        email.setText("nobody@maple.test");
        forgot.findViewById(R.id.btn_submit).performClick();
        AppServer.await(() -> dialogShows(forgot.getString(R.string.txt_reset_password_failed)));
        // The failure dialog is dismissed so that the next dialogShows, which needs a showing
        // dialog, matches only the new one.
        ShadowDialog.getLatestDialog().dismiss();

        email.setText("alice@maple.test");
        forgot.findViewById(R.id.btn_submit).performClick();
        AppServer.await(() -> dialogShows(forgot.getString(R.string.txt_reset_password_sent)));
    }

    @Test
    public void pushMessageOpensTheNotificationDialog() {
        home("alice@maple.test", "alice123");
        // The push carries the receive action with title, content, type and typeid extras. The
        // title is percent-encoded and the content uses + for spaces; the dialog must show "Water
        // cut" and "No water on Sunday" decoded.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("title", "Water%20cut");
        push.putExtra("content", "No+water+on+Sunday");
        push.putExtra("type", "GENERAL");
        push.putExtra("typeid", "0");
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, push).create();
        // startCommand hands the push Intent to the created service with flags 0 and start id 1.
        service.startCommand(0, 1);

        NotificationManager manager = (NotificationManager) service.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        AppServer.await(() -> shadowOf(manager).size() == 1);
        // The notification's content PendingIntent holds the Intent it would open, and the
        // shadow's getSavedIntent reads that Intent back.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationDialogActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(NotificationDialogActivity.class, open).setup();
        AppServer.await(() -> dialogShows("No water on Sunday"));
        assertTrue(dialogShows("Water cut"));
    }

    @Test
    public void panicButtonRaisesAnAlertAndCancelStopsIt() {
        // The panic screen is opened only after a resident login has set up the session.
        home("alice@maple.test", "alice123");
        Activity panic = Robolectric.buildActivity(PanicButtonNewActivity.class).setup().get();
        TextView status = panic.findViewById(R.id.tv_view_status);
        // contentEquals compares the status's CharSequence with the success string; the wait lasts
        // until the alert request has been answered.
        AppServer.await(() -> panic.getString(R.string.success).contentEquals(status.getText()));
        panic.findViewById(R.id.btn_help_cancel).performClick();
        AppServer.await(() -> dialogShows(panic.getString(R.string.txt_turn_off_panic_request_msg)));
    }
}
