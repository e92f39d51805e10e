package app.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.adapter.MoreMenuAdapter;

/** The community jobs of a resident: events, announcements, facilities, emergency contacts, contacts, panic history. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the start as a person does and opens the resident's home. */
    private void loginHome(String user, String password) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent toHome = awaitNext(splash2);
        assertEquals(ResidenceHomeActivityBM.class.getName(), toHome.getComponent().getClassName());
        home = Robolectric.buildActivity(ResidenceHomeActivityBM.class, toHome).setup().get();
        AppServer.await(() -> true);
    }

    /** Opens the "more" tab and taps the menu entry with the given key; returns the screen it opens. */
    private <T extends Fragment> T openFromMenu(int key, Class<T> screen) {
        CommonUtilities.bottomNavigation.setCurrentItem(3);
        AppServer.await(() -> home.findViewById(R.id.elv_menu) != null);
        ExpandableListView menu = home.findViewById(R.id.elv_menu);
        MoreMenuAdapter adapter = (MoreMenuAdapter) menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildOrder(g, c) == key) {
                    View row = adapter.getChildView(g, c, false, null, menu);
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
        AppServer.await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (screen.isInstance(f) && f.getView() != null && !f.isHidden()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return screen.cast(found[0]);
    }

    /** The app's own message dialog (its text in tv_msg), once it shows. */
    private static AlertDialog awaitDialog() {
        AppServer.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_msg) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(group, child, false, null, list);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(row, flat, adapter.getChildId(group, child));
    }

    @Test
    public void eventsListDetailsAndJoin() {
        loginHome("alice@maple.test", "alice123");
        EventListingFragment list = openFromMenu(8, EventListingFragment.class);
        ExpandableListView events = list.getView().findViewById(R.id.lv_event);
        AppServer.await(() -> events.getExpandableListAdapter() != null);
        clickChild(events, 0, 0);
        EventDetailsFragment details = awaitScreen(EventDetailsFragment.class);
        View join = details.getView().findViewById(R.id.btn_join);
        AppServer.await(() -> join.isShown());
        join.performClick();
        AlertDialog confirm = awaitDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString().contains("Year End Party"));
        confirm.findViewById(R.id.btn_positive).performClick();
        View joining = details.getView().findViewById(R.id.rl_joining_withdraw);
        AppServer.await(() -> joining.isShown());
    }

    @Test
    public void readAnAnnouncementMarksItRead() {
        loginHome("bob@maple.test", "bob123");
        AnnouncementNewFragment list = openFromMenu(13, AnnouncementNewFragment.class);
        ListView rows = list.getView().findViewById(R.id.lv_announcement);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals("N", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("read"));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AnnouncementDetailFragment details = awaitScreen(AnnouncementDetailFragment.class);
        TextView subject = details.getView().findViewById(R.id.tv_subject);
        AppServer.await(() -> "Water cut".contentEquals(subject.getText()));
        assertEquals("Water supply stops on Sunday 9am-1pm.",
                ((TextView) details.getView().findViewById(R.id.tv_message)).getText().toString());

        AnnouncementNewFragment again = openFromMenu(13, AnnouncementNewFragment.class);
        ListView rowsAgain = again.getView().findViewById(R.id.lv_announcement);
        AppServer.await(() -> rowsAgain.getAdapter() != null && rowsAgain.getAdapter().getCount() > 0);
        assertEquals("Y", ((Map<?, ?>) rowsAgain.getAdapter().getItem(0)).get("read"));
    }
}
