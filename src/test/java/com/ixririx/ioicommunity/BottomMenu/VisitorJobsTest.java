/*
 * Runs a visitor's flows under Robolectric against the local server. One test logs in through
 * splash, login and the second splash to VisitorMemberHomeActivityBM. Another pre-registers a
 * visit through a chain of fragments: neighbourhood search, unit and resident, visit type and
 * date, then visitor details. A third opens the walk-up visitor home with no login. Tabs are
 * switched through the static CommonUtilities.bottomNavigation, only after a home activity has
 * been built. Every wait goes through AppServer.await, and awaitShown, clickRow and select wrap
 * the waits that fragments, lists and spinners need before use.
 */
package com.ixririx.ioicommunity.BottomMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.visitor.PreRegistrationFragment;
import app.visitor.PreRegistrationFragment2;
import app.visitor.PreRegistrationFragment3;
import app.visitor.VisitorPreRegistrationFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A visitor's jobs: the member's login and home, pre-registering a visit, the notifications, the walk-up home. */
@RunWith(RobolectricTestRunner.class)
public class VisitorJobsTest {

    @Before
    public void setUp() throws Exception {
        // The server address must be set before the splash is built.
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        // Each poll pops at most one queued start; the array carries the Intent out of the lambda.
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The visitor logs in from the start and the member's home opens. */
    private static VisitorMemberHomeActivityBM loginAsVisitor() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent toLogin = awaitNext(splash);
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText("visitor@maple.test");
        ((EditText) login.findViewById(R.id.txt_password)).setText("visitor123");
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = awaitNext(login);
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        Intent home = awaitNext(splash2);
        // The class name is checked before building, so a login that lands on another role fails
        // with a clear message rather than a wrong activity.
        assertEquals(VisitorMemberHomeActivityBM.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(VisitorMemberHomeActivityBM.class, home).setup().get();
    }

    @Test
    public void visitorLoginOpensTheMemberHome() {
        VisitorMemberHomeActivityBM home = loginAsVisitor();
        // The home's first fragment is committed asynchronously, so the test waits for it.
        AppServer.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /**
     * Each looper turn scans the activity's own fragments and takes the first of the requested
     * type whose isVisible is true, meaning added, not hidden and with a visible view. found[0] is
     * never null at the cast, because await fails the test before returning without a match.
     */
    private static <T extends Fragment> T awaitShown(VisitorMemberHomeActivityBM home, Class<T> type) {
        Object[] found = new Object[1];
        AppServer.await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /**
     * Collects every TextView's text, depth-first, each followed by "|". For example, a row with
     * TextViews "X" and "Y" gives "X|Y|". Subclasses such as EditText and Button count as leaves,
     * and views that are neither give "".
     */
    private static String viewTexts(View v) {
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(viewTexts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void clickRow(ListView list, int position) {
        // The wait lasts until the adapter holds more than position items. Then the row is built
        // with getView, and performItemClick runs the list's item listener with position as both
        // position and id, without needing the list to be laid out.
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * select waits until the spinner's adapter holds the item, then sets it. The last await has a
     * condition that is always true, so it returns after one 100 ms idle of the looper, giving
     * work posted by the selection a turn before the next step.
     */
    private static void select(View root, int id, int position) {
        Spinner spinner = root.findViewById(id);
        AppServer.await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > position);
        spinner.setSelection(position);
        AppServer.await(() -> true);
    }

    /** The visitor pre-registers a visit to Alice from My visits' add button, and the store holds it. */
    @Test
    public void visitorPreRegistersAVisitToAResident() {
        VisitorMemberHomeActivityBM home = loginAsVisitor();
        // Tab index 1 holds VisitsTabsFragment; its toolbar icon opens the neighbourhood search.
        com.ixririx.ioicommunity.utils.CommonUtilities.bottomNavigation.setCurrentItem(1);
        Fragment visits = awaitShown(home, app.payment.ui.VisitsTabsFragment.class);
        visits.getView().findViewById(R.id.toolbar_icon).performClick();

        SearchNeighbourhoodFragment search = awaitShown(home, SearchNeighbourhoodFragment.class);
        EditText input = search.getView().findViewById(R.id.edt_input_search);
        input.setText("Maple");
        // The search is sent as an Enter key-down after the text is typed, and then the first
        // neighbourhood row is chosen.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        clickRow(search.getView().findViewById(R.id.lv_neighbourhood), 0);

        PreRegistrationFragment unit = awaitShown(home, PreRegistrationFragment.class);
        // Each spinner gets position 1, and select waits for each list to fill before picking.
        select(unit.getView(), R.id.spin_block_street, 1);
        select(unit.getView(), R.id.spin_unit_no, 1);
        ((EditText) unit.getView().findViewById(R.id.edt_resident_name)).setText("Alice");
        unit.getView().findViewById(R.id.img_search).performClick();
        // img_search runs the resident lookup by the typed name, and the first result row is
        // chosen.
        clickRow(unit.getView().findViewById(R.id.lv_pre_registration), 0);

        PreRegistrationFragment3 host = awaitShown(home, PreRegistrationFragment3.class);
        View next = host.getView().findViewById(R.id.btn_next);
        // The test waits until btn_next is enabled before clicking it.
        AppServer.await(next::isEnabled);
        next.performClick();

        PreRegistrationFragment2 form = awaitShown(home, PreRegistrationFragment2.class);
        View v = form.getView();
        select(v, R.id.spin_check_in_type, 1);
        select(v, R.id.spin_purpose_of_visit, 2);
        v.findViewById(R.id.radio_walk_in).performClick();
        // The visit is dated tomorrow in dd-MMM-yyyy form with English month abbreviations,
        // whatever the device locale; day 5 of March becomes "05-Mar-" followed by the four-digit
        // year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((EditText) v.findViewById(R.id.edt_visit_date)).setText(
                new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(tomorrow.getTime()));
        ((EditText) v.findViewById(R.id.edt_visit_time)).setText("10:00:00 AM");
        v.findViewById(R.id.btn_next).performClick();

        VisitorPreRegistrationFragment details = awaitShown(home, VisitorPreRegistrationFragment.class);
        View d = details.getView();
        ((EditText) d.findViewById(R.id.edt_name)).setText("Vera Visitor");
        ((EditText) d.findViewById(R.id.edt_id_license)).setText("P1234567");
        ((EditText) d.findViewById(R.id.edt_email)).setText("visitor@maple.test");
        ((EditText) d.findViewById(R.id.edt_mobile)).setText("0126666666");
        d.findViewById(R.id.btn_submit).performClick();
        // Completion is read from the log. String.valueOf joins the RESPONSE-tagged log items into
        // one string, and the wait lasts until it contains "TN".
        AppServer.await(() -> String.valueOf(org.robolectric.shadows.ShadowLog.getLogsForTag("RESPONSE")).contains("TN"));

        // The test leaves the visits tab and comes back, so the tab is shown again after the
        // submit.
        com.ixririx.ioicommunity.utils.CommonUtilities.bottomNavigation.setCurrentItem(0);
        com.ixririx.ioicommunity.utils.CommonUtilities.bottomNavigation.setCurrentItem(1);
        Fragment tabs = awaitShown(home, app.payment.ui.VisitsTabsFragment.class);
        Fragment[] found = new Fragment[1];
        // MyVisitUpcomingFragment lives in the tabs fragment's child manager, not the activity's,
        // so the search runs there. If several match, the last one with a view wins.
        AppServer.await(() -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (f instanceof app.profile.MyVisitUpcomingFragment && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        Fragment upcoming = found[0];
        ListView list = upcoming.getView().findViewById(R.id.listView);
        // The upcoming list fills asynchronously; its first row is then built off-screen with
        // getView.
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // Only "Alice" was typed, but the row must show "Alice Tan"; the row itself serves as the
        // failure message.
        assertTrue(String.valueOf(row), viewTexts(row).contains("Alice Tan"));
    }

    /** A walk-up visitor, with no login, opens the visitor home and its notifications tab. */
    @Test
    public void walkUpVisitorHomeOpensItsNotifications() {
        // No Intent and no session are given: this is the walk-up entry with no login.
        IAmVisitorHomeActivityBM home = Robolectric.buildActivity(IAmVisitorHomeActivityBM.class).setup().get();
        AppServer.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof app.notification.visitor.VisitorHomeFragment);
        // Tab index 2 must bring NotificationForVisitorFragment into frame_container, and the test
        // also waits until that fragment is resumed.
        com.ixririx.ioicommunity.utils.CommonUtilities.bottomNavigation.setCurrentItem(2);
        AppServer.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof app.notification.visitor.NotificationForVisitorFragment
                && home.getSupportFragmentManager().findFragmentById(R.id.frame_container).isResumed());
    }
}
