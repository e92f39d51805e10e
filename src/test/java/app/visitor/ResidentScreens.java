/*
 * Base for Robolectric tests of a logged-in resident. It starts and stops AppServer around each
 * test, drives the splash, login and second splash into ResidenceHomeActivityBM, and keeps that
 * activity in home for the helpers that follow. Screens are reached by tapping a more-menu entry
 * by its order key or a home tile by its title, then located by a depth-first search of shown
 * fragments. Dialog helpers wait for the latest alert dialog to show a given view. loginHome must
 * run before any helper that reads home.
 */
package app.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MoreMenuAdapter;
import app.visitor.favourite.MyBookingFragment;

/** A resident logged in through the start, at home, and the ways the app opens its screens from there. */
public abstract class ResidentScreens {

    /**
     * Set by loginHome; the menu, tile and screen helpers all read it.
     */
    protected FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /**
     * Takes the next intent the activity started, waiting until there is one. The array carries it
     * out of the lambda, which cannot assign a local.
     */
    protected static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the start as a person does and opens the resident's home. */
    protected void loginHome(String user, String password) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent toHome = awaitNext(splash2);
        // Fails the test if the login leads anywhere but the resident home, since the helpers here
        // assume that activity.
        assertEquals(ResidenceHomeActivityBM.class.getName(), toHome.getComponent().getClassName());
        home = Robolectric.buildActivity(ResidenceHomeActivityBM.class, toHome).setup().get();
        AppServer.await(() -> true);
    }

    /** Opens the "more" tab and taps the menu entry with the given key; returns the screen it opens. */
    protected <T extends Fragment> T openFromMenu(int key, Class<T> screen) {
        // Tab 3 holds the more menu, and its list view exists only after the tab's fragment
        // attaches.
        CommonUtilities.bottomNavigation.setCurrentItem(3);
        AppServer.await(() -> home.findViewById(R.id.elv_menu) != null);
        ExpandableListView menu = home.findViewById(R.id.elv_menu);
        MoreMenuAdapter adapter = (MoreMenuAdapter) menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The key is the entry's order number from MoreMenuAdapter, so callers name an
                // entry independently of its group and position; for example, 18 opens the
                // emergency contacts.
                if (adapter.getChildOrder(g, c) == key) {
                    View row = adapter.getChildView(g, c, false, null, menu);
                    // For example, if group 0 is expanded with three children, group 1 child 0
                    // maps to flat position 5: the group 0 header, its three children, then the
                    // group 1 header.
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(row, flat, adapter.getChildId(g, c));
                    return awaitScreen(screen);
                }
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    /** Taps the home's module tile with the given title; returns the screen it opens. */
    protected <T extends Fragment> T openFromHome(int title, Class<T> screen) {
        // The title is resolved from its string resource and compared against each tile's shown
        // name.
        String name = home.getString(title);
        RecyclerView tiles = home.findViewById(R.id.rv_menu);
        AppServer.await(() -> tiles.getChildCount() > 0);
        // Only tiles the RecyclerView currently holds as child views are searched, so a tile that
        // is not laid out is not found.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (name.contentEquals(((TextView) tile.findViewById(R.id.tv_menu_name)).getText())) {
                // The click goes to innerContainer, the view inside the tile that takes the tap.
                tile.findViewById(R.id.innerContainer).performClick();
                return awaitScreen(screen);
            }
        }
        throw new AssertionError("no home tile " + name);
    }

    protected <T extends Fragment> T awaitScreen(Class<T> screen) {
        Object[] found = new Object[1];
        AppServer.await(() -> (found[0] = shown(home.getSupportFragmentManager().getFragments(), screen)) != null);
        return screen.cast(found[0]);
    }

    /** The shown screen of the given class among these fragments and the ones they hold. */
    private static Fragment shown(List<Fragment> fragments, Class<?> screen) {
        // The first match in depth-first order wins. A fragment that is hidden or has no view is
        // skipped together with the fragments it holds.
        for (Fragment f : fragments) {
            if (f.getView() != null && !f.isHidden()) {
                if (screen.isInstance(f)) {
                    return f;
                }
                Fragment inner = shown(f.getChildFragmentManager().getFragments(), screen);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The app's own message dialog (its text in tv_msg), once it shows. */
    protected static AlertDialog awaitDialog() {
        return awaitDialogWith(R.id.tv_msg);
    }

    /** The latest dialog showing the given view, once it shows. */
    protected static AlertDialog awaitDialogWith(int viewId) {
        AppServer.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The view must be both present and shown, so a dialog that carries the view hidden
            // does not count.
            return d != null && d.isShowing() && d.findViewById(viewId) != null && d.findViewById(viewId).isShown();
        });
        // The latest dialog is read again after the wait. That is the dialog the condition
        // accepted, unless another one opened in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickChild(ExpandableListView list, int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(group, child, false, null, list);
        // The flat position and child id match what the list reports for a real tap on that row.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(row, flat, adapter.getChildId(group, child));
    }
}
