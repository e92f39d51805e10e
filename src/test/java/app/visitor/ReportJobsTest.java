/*
 * Runs the report flows end to end under Robolectric. A resident logs in through the splash and
 * login screens, opens the report tabs from the more menu, files a report and reads the
 * in-progress count; a resident and a staff account each open a report's details and check its
 * progress updates. The class carries its own login, menu, fragment-search and dialog helpers over
 * the shared home field. loginHome sets that field and every later helper reads it, so loginHome
 * must run first in each test. AppServer is started before and stopped after every test.
 */
package app.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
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

/** The report (complaint) jobs: a resident adds a report and finds it in the report tabs. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Set by loginHome to whichever home activity the login leads to; it stays null until then.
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
        AppServer.stop();
    }

    /**
     * The one-element array lets the lambda hand out the intent it polled, since a lambda cannot
     * assign a local. Each call consumes the next started intent.
     */
    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the start as a person does and opens the home the login leads to. */
    @SuppressWarnings("unchecked")
    private void loginHome(String user, String password) throws Exception {
        // The splash starts login, and a successful login starts the splash again, which in turn
        // starts the home. Each hop builds the next activity from the intent the previous one
        // started.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent toHome = awaitNext(splash2);
        // The home class is read from the intent rather than fixed, so whatever home the account's
        // login leads to is built; the staff test relies on this.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(toHome.getComponent().getClassName());
        home = (FragmentActivity) Robolectric.buildActivity(cls, toHome).setup().get();
        AppServer.await(() -> true);
    }

    /** Lays the screen out, as a device does before a spinner reports its selection. */
    private void layout() {
        View root = home.getWindow().getDecorView();
        // Exact 1080 by 1920 pixel specs give the whole window a fixed size regardless of its
        // content.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Opens the "more" tab (the fourth, resident or committee) and taps the menu entry with the given key. */
    private <T extends Fragment> T openFromMenu(int key, Class<T> screen) {
        // Index 3 is the more tab. Its menu list exists only after the tab's fragment attaches,
        // hence the wait.
        CommonUtilities.bottomNavigation.setCurrentItem(3);
        AppServer.await(() -> home.findViewById(R.id.elv_menu) != null);
        ExpandableListView menu = home.findViewById(R.id.elv_menu);
        MoreMenuAdapter adapter = (MoreMenuAdapter) menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Entries are matched by their order key, not their place in the list; for
                // example, key 24 finds the reports entry whatever group holds it.
                if (adapter.getChildOrder(g, c) == key) {
                    View row = adapter.getChildView(g, c, false, null, menu);
                    // The flat position is derived from the packed child position, so the click
                    // reports the position the expanded list itself would give that row.
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(row, flat, adapter.getChildId(g, c));
                    return awaitScreen(screen);
                }
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    private <T extends Fragment> T awaitScreen(Class<T> screen) {
        Object[] found = new Object[1];
        // The search is repeated on each poll because the target screen is attached some time
        // after the click that opens it.
        AppServer.await(() -> (found[0] = find(home.getSupportFragmentManager().getFragments(), screen)) != null);
        return screen.cast(found[0]);
    }

    /** The shown screen of that class, among these fragments and the fragments they hold. */
    private static Fragment find(java.util.List<Fragment> fragments, Class<?> screen) {
        for (Fragment f : fragments) {
            if (f.getView() != null && !f.isHidden()) {
                // The search is depth-first: a visible fragment of the class wins, and otherwise
                // its child fragments are searched. Hidden fragments and fragments without a view
                // are skipped together with everything beneath them.
                Fragment inner = screen.isInstance(f) ? f : find(f.getChildFragmentManager().getFragments(), screen);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static Dialog awaitDialog(int viewId) {
        Dialog[] d = new Dialog[1];
        // Accepts only the latest dialog, and only once it is showing and contains the requested
        // view, so an earlier dialog still on record is not taken for the expected one.
        AppServer.await(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(viewId) != null);
        return d[0];
    }

    /** Fills and submits the add report form: an incident picked from the list, a public area. */
    private void addReport(String where, String remark) {
        AddReportFragment add = awaitScreen(AddReportFragment.class);
        View v = add.getView();
        Spinner incidents = v.findViewById(R.id.sp_incident);
        // The incidents arrive after the screen opens, and index 1 can only be selected once the
        // spinner holds at least two entries.
        AppServer.await(() -> incidents.getCount() > 1);
        // Selects the public-area location, which is the one the public area field belongs to.
        v.findViewById(R.id.rb_location2).performClick();
        // Per the layout helper's own note, the spinner must be laid out before setSelection for
        // the selection to be reported.
        layout();
        incidents.setSelection(1);
        AppServer.await(() -> true);
        ((EditText) v.findViewById(R.id.edt_public_area)).setText(where);
        ((EditText) v.findViewById(R.id.edt_remark)).setText(remark);
        v.findViewById(R.id.btn_submit).performClick();
        // Submitting first asks for confirmation. After yes, a success dialog appears, and its OK
        // returns to the tabs.
        awaitDialog(R.id.btn_yes).findViewById(R.id.btn_yes).performClick();
        awaitDialog(R.id.tv_success_desc).findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void residentAddsReportAndSeesItInProgress() throws Exception {
        loginHome("alice@maple.test", "alice123");
        ReportTabsFragment tabs = openFromMenu(24, ReportTabsFragment.class);
        tabs.getView().findViewById(R.id.toolbar_icon).performClick();
        addReport("Lobby lift", "Stuck on level 3");

        awaitScreen(ReportTabsFragment.class);
        ReportFragment pending = awaitScreen(ReportFragment.class);
        TextView count = pending.getView().findViewById(R.id.tv_incident_count);
        // the seeded lift report and the new one
        AppServer.await(() -> count.getText().toString().endsWith(" 2"));
        ListView list = pending.getView().findViewById(R.id.lvReport);
        // The list still shows one row, because its rows are categories (openReport drills from a
        // row into that category's reports) and both reports fall under the same one.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Text of every TextView under the view, joined. */
    private static String texts(View v) {
        // A TextView yields its text and is not searched further, and other non-group views add
        // nothing. Hidden views are included, since visibility is not checked.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** From the in-progress tab: the category, then the report in it; returns its details screen. */
    private ReportDetailFragment openReport() {
        ReportFragment pending = awaitScreen(ReportFragment.class);
        ListView list = pending.getView().findViewById(R.id.lvReport);
        // The first category row opens a listing of its reports. The first child of group 0 in
        // that listing is the report that gets opened.
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ReportListingFragment listing = awaitScreen(ReportListingFragment.class);
        ExpandableListView reports = listing.getView().findViewById(R.id.lv_report);
        AppServer.await(() -> reports.getExpandableListAdapter() != null && reports.getExpandableListAdapter().getChildrenCount(0) > 0);
        int flat = reports.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        reports.performItemClick(reports.getExpandableListAdapter().getChildView(0, 0, false, null, reports), flat, 0);
        return awaitScreen(ReportDetailFragment.class);
    }

    @Test
    public void residentSeesReportDetailsWithProgress() throws Exception {
        loginHome("alice@maple.test", "alice123");
        openFromMenu(24, ReportTabsFragment.class);
        ReportDetailFragment details = openReport();
        View progress = details.getView().findViewById(R.id.ll_parent_progress_update);
        // The progress section fills after the details load, so the wait covers the seeded update,
        // and the description check then runs on the loaded screen.
        AppServer.await(() -> texts(progress).contains("Technician booked for Monday"));
        assertTrue(texts(details.getView()).contains("Lift B stops between floors"));
    }

    @Test
    public void staffAddsProgressAndSeesItInDetails() throws Exception {
        loginHome("staff@maple.test", "staff123");
        // Staff reach the report tabs from bottom tab 1 rather than from the more menu.
        CommonUtilities.bottomNavigation.setCurrentItem(1);
        awaitScreen(ReportTabsFragment.class);
        ReportDetailFragment details = openReport();
        View add = details.getView().findViewById(R.id.img_add_update);
        // The add-update icon is awaited until it is visible, and only then tapped.
        AppServer.await(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        AddProgressFragment progress = awaitScreen(AddProgressFragment.class);
        ((EditText) progress.getView().findViewById(R.id.edt_progress_update)).setText("Parts ordered");
        progress.getView().findViewById(R.id.btn_submit).performClick();
        ReportDetailFragment after = awaitScreen(ReportDetailFragment.class);
        View updates = after.getView().findViewById(R.id.ll_parent_progress_update);
        AppServer.await(() -> texts(updates).contains("Parts ordered"));
        // The reopened details must hold both the new update and the seeded one.
        assertTrue(texts(updates).contains("Technician booked for Monday"));
    }
}
