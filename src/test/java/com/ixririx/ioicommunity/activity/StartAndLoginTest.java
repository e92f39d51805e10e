package com.ixririx.ioicommunity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start: the launcher screen, the login, and the home a login leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Before
    public void setUp() throws Exception {
        // The server address must be in place before the splash is built.
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        // Each poll pops at most one queued start; the array carries the Intent out of the lambda,
        // and the test fails after await's twenty seconds.
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The start as a person meets it: the launcher screen, then the login it leads to. */
    private static Intent startAndLogin(String user, String password) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent toLogin = awaitNext(splash);
        // Without a session, the first splash must lead to the login screen.
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login's result arrives on the main looper, so the Intent comes from awaitNext rather
        // than from an immediate read.
        return awaitNext(login);
    }

    @Test
    public void residentLoginLeadsToTheResidentHome() {
        Intent next = startAndLogin("alice@maple.test", "alice123");
        // A successful login goes back to the splash screen, not straight to a home.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        Intent home = awaitNext(splash);
        assertEquals(ResidenceHomeActivityBM.class.getName(), home.getComponent().getClassName());
        // Building the home with its Intent checks that it starts with the logged-in session.
        assertNotNull(Robolectric.buildActivity(ResidenceHomeActivityBM.class, home).setup().get());
    }
}
