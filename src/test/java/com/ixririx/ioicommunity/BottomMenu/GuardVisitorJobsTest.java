/*
 * Runs the guard's flows under Robolectric against the local server that AppServer starts before
 * each test and stops after it. Each test walks the real chain: first splash, login, a second
 * splash, then the home. Each captured Intent is handed to the next activity the test builds.
 * Between steps, AppServer.await runs the main looper until the next thing appears. The static
 * helpers keep no state of their own; the shared state is the server address that AppServer.start
 * writes into CommonUtilities.
 */
package com.ixririx.ioicommunity.BottomMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;

import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.WalkInRegistrationFragment;
import app.visitor.walkin.WalkInVisitorFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The guard's jobs: log in to the guard home; the walk-in registration and the rules of its form. */
@RunWith(RobolectricTestRunner.class)
public class GuardVisitorJobsTest {

    @Before
    public void setUp() throws Exception {
        // The server starts before any activity is built, so its address is already in
        // CommonUtilities when the app makes its first request.
        AppServer.start();
        // Robolectric's device as the app knows an emulator: push (Firebase) stays off, as the app does there
        ShadowBuild.setFingerprint("generic/robolectric");
    }

    @After
    public void tearDown() {
        // Stopping here frees the port; the next test's start(0) asks for any free one.
        AppServer.stop();
    }

    /**
     * getNextStartedActivity pops one recorded start per call and returns null while none is
     * queued, so the condition keeps polling. The one-element array carries the popped Intent out
     * of the lambda, since a lambda can only capture effectively final locals. If nothing starts
     * within await's twenty seconds, the test fails.
     */
    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The start, the login and the home it leads to, as a person meets them. */
    static Activity loginHome(String user, String password) {
        // With no session, the first splash leads to the login. Its Intent is passed on unchanged,
        // so the login activity sees the same extras.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent toLogin = awaitNext(splash);
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login starts the splash screen again, not a home. This second splash
        // chooses the home for the logged-in role.
        Intent next = awaitNext(login);
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        Intent home = awaitNext(splash2);
        try {
            // The home class is read from the Intent's component, so one helper serves any role.
            // An unknown class becomes an AssertionError, and a non-Activity class fails in
            // asSubclass.
            return Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Fragment current(FragmentActivity activity) {
        // This is null until the home's first fragment transaction has run, which is why callers
        // wrap it in AppServer.await.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void guardLogsInToTheGuardHome() {
        Activity home = loginHome("guard@maple.test", "guard123");
        assertEquals(SecurityHomeActivityBM.class, home.getClass());
        // The fragment is committed asynchronously, so the test waits for it before checking its
        // type.
        AppServer.await(() -> current((FragmentActivity) home) != null);
        assertEquals(SecurityHomeBottomMenuFragment.class, current((FragmentActivity) home).getClass());
    }

    @Test
    public void walkInFormRefusesAVisitorWithoutAName() {
        FragmentActivity home = (FragmentActivity) loginHome("guard@maple.test", "guard123");
        systemUpdate(home);
        // This runs only after systemUpdate has stored the account settings, so the walk-in
        // screens open with them in place.
        home.findViewById(R.id.btn_walkin).performClick();
        AppServer.await(() -> current(home) instanceof WalkInRegistrationFragment);
        View reg = current(home).getView();
        // The steps pick the walk-in option, enter an identity number, then press next.
        reg.findViewById(R.id.ll_walkin).performClick();
        ((EditText) reg.findViewById(R.id.edt_id_no)).setText("800101-10-1234");
        reg.findViewById(R.id.btn_next).performClick();
        // no earlier visit for this identity: the registration form opens empty
        AppServer.await(() -> visible(home, WalkInVisitorFragment.class) != null);
        View v = visible(home, WalkInVisitorFragment.class).getView();
        EditText name = v.findViewById(R.id.edt_name);
        assertEquals("", name.getText().toString());
        v.findViewById(R.id.btn_check_in).performClick();
        // String.valueOf turns a null error into "null". A missing error therefore fails the
        // comparison instead of throwing.
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertEquals(home.getString(R.string.txt_please_select_required_data), ShadowToast.getTextOfLatestToast());
    }

    /**
     * What the guard's system update (UpdateDetailsFragment) stores from the stand-in's account
     * settings; the screen itself goes on to the device contacts, which Robolectric lacks.
     */
    static void systemUpdate(FragmentActivity home) {
        // The settings are written only after the guard home fragment is in place, so the activity
        // has finished starting.
        AppServer.await(() -> current(home) instanceof SecurityHomeBottomMenuFragment);
        AccountSettingManager settings = new AccountSettingManager(home.getApplicationContext());
        settings.saveRequiredIdentityType("Y");
        settings.saveRequiredGender("Y");
        settings.saveRequiredMobile("Y");
        settings.saveRequiredApproval("N");
        settings.saveAvailablePass("Y");
        // This saves the four-letter string "null", not a null reference.
        settings.saveHardwareInterlink("null");
    }

    static Fragment visible(FragmentActivity activity, Class<?> type) {
        // Only the activity's own fragments are scanned, not child fragments. The first match in
        // the manager's order wins, and a null return tells AppServer.await to keep waiting.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}
