/*
 * Robolectric tests that drive the resident's home screen through its menu tab, with AppServer
 * started before each test and stopped after it. Login, tab switching, fragment lookup and dialog
 * waits come from the static helpers of ResidentVisitsTest. menuEntry finds a menu child by the
 * order number the adapter gives it and clicks it as a real tap would. openProfile builds on
 * menuEntry and returns only once the resident's name has loaded. The tests cover four flows: a
 * profile name edit that must show on reopening, the unit's residents and vehicles, adding a
 * favourite through its own activity, and refusing a favourite that has no name.
 */
package app.visitor.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.MoreMenuAdapter;
import app.profile.UserEditProfileFragment;

import com.ixririx.ioicommunity.AppServer;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The resident's "more" menu: favourites, the profile and its edit, the unit's residents. */
@RunWith(RobolectricTestRunner.class)
public class ResidentMenuTest {

    @Before
    public void setUp() throws Exception {
        // Paired with AppServer.stop in tearDown, so each test runs against a server it started
        // itself.
        AppServer.start();
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** Taps the menu entry that the menu gave the order number, as a person taps its row. */
    static View menuEntry(ResidenceHomeActivityBM home, int order) {
        // Index 3 of the bottom navigation is the tab whose fragment holds the elv_menu list.
        ResidentVisitsTest.tab(3);
        ExpandableListView menu = ResidentVisitsTest.shown(home).getView().findViewById(R.id.elv_menu);
        MoreMenuAdapter adapter = (MoreMenuAdapter) menu.getExpandableListAdapter();
        // Every group and child is searched and matched on getChildOrder, not on position, so an
        // entry is found whatever group it sits in; the first match wins.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildOrder(g, c) == order) {
                    // The row is built afresh from the adapter with no convert view, so callers
                    // click views inside this new row, not inside the row on screen.
                    View row = adapter.getChildView(g, c, false, null, menu);
                    // performItemClick needs a flat position, which counts group headers and
                    // expanded children; with groups 0 and 1 expanded and three children in group
                    // 0, child (1,0) maps to flat position 5.
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(row, flat, adapter.getChildId(g, c));
                    // The condition is true from the start, so this call adds only whatever
                    // settling AppServer.await does before it checks.
                    AppServer.await(() -> true);
                    return row;
                }
            }
        }
        // Reached only when no child in any group has the requested order number.
        throw new AssertionError("no menu entry " + order);
    }

    /** The menu's profile row: its title opens the resident's profile. */
    static ProfileFragment openProfile(ResidenceHomeActivityBM home) {
        View row = menuEntry(home, 28);
        // The click goes to the title view inside the row, not to the row as a whole.
        row.findViewById(R.id.child_profile_title).performClick();
        AppServer.await(() -> ResidentVisitsTest.top(home) instanceof ProfileFragment);
        ProfileFragment profile = (ProfileFragment) ResidentVisitsTest.top(home);
        TextView name = profile.getView().findViewById(R.id.tv_resident_name);
        // Waiting for a non-empty name means callers can assert on the text directly without a
        // wait of their own.
        AppServer.await(() -> name.getText().length() > 0);
        return profile;
    }

    @Test
    public void editedProfileNameShowsInTheProfile() {
        ResidenceHomeActivityBM home = ResidentVisitsTest.home("alice@maple.test", "alice123");
        ProfileFragment profile = openProfile(home);
        assertEquals("Alice Tan", ((TextView) profile.getView().findViewById(R.id.tv_resident_name)).getText().toString());
        // The toolbar icon opens a dialog, and that dialog's edit button leads to the edit form.
        profile.getView().findViewById(R.id.toolbar_profile_icon).performClick();
        ResidentVisitsTest.dialogWith(R.id.btn_edit_profile).findViewById(R.id.btn_edit_profile).performClick();
        AppServer.await(() -> ResidentVisitsTest.top(home) instanceof UserEditProfileFragment);
        View edit = ResidentVisitsTest.top(home).getView();
        EditText name = edit.findViewById(R.id.edt_name);
        assertEquals("Alice Tan", name.getText().toString());
        name.setText("Alice Tan-Lee");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving shows a confirmation dialog that must be dismissed before navigating away.
        ResidentVisitsTest.dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok).performClick();
        AppServer.await(() -> true);
        // Leaving the menu tab means openProfile starts again from a tab click instead of from a
        // menu that is already shown.
        ResidentVisitsTest.tab(0);
        profile = openProfile(home);
        assertEquals("Alice Tan-Lee", ((TextView) profile.getView().findViewById(R.id.tv_resident_name)).getText().toString());
    }

    @Test
    public void unitShowsItsResidentsAndVehicles() {
        ResidenceHomeActivityBM home = ResidentVisitsTest.home("alice@maple.test", "alice123");
        openProfile(home).getView().findViewById(R.id.btn_myunit).performClick();
        AppServer.await(() -> ResidentVisitsTest.top(home) instanceof UnitResidentsFragment);
        ExpandableListView list = ResidentVisitsTest.top(home).getView().findViewById(R.id.lv_my_unit_residents);
        // The adapter is set only after the unit data arrives, so the test waits both for an
        // adapter and for at least one group.
        AppServer.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        StringBuilder names = new StringBuilder();
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Child views are built straight from the adapter, so children of collapsed groups
                // are read as well.
                View row = adapter.getChildView(g, c, false, null, list);
                // A row may hold a name view, a vehicle-number view or both; only views that exist
                // and are visible are collected, so a resident row and a vehicle row could add
                // "Alice Tan;" and "WXY 1234;".
                for (int id : new int[]{R.id.tv_name, R.id.tv_vehicle_no}) {
                    TextView t = row.findViewById(id);
                    if (t != null && t.getVisibility() == View.VISIBLE) {
                        names.append(t.getText()).append(';');
                    }
                }
            }
        }
        // The collected string is passed as the failure message, so a failure shows everything
        // that was read.
        assertTrue(names.toString(), names.toString().contains("Alice Tan"));
        assertTrue(names.toString(), names.toString().contains("WXY 1234"));
    }

    @Test
    public void addedFavouriteShowsInTheFavouritesList() {
        ResidenceHomeActivityBM home = ResidentVisitsTest.home("alice@maple.test", "alice123");
        menuEntry(home, 0);
        AppServer.await(() -> ResidentVisitsTest.top(home) instanceof FavouriteVisitorListingFragment);
        Fragment favourites = ResidentVisitsTest.top(home);
        View addNow = favourites.getView().findViewById(R.id.btn_add_now);
        // The add-now button only becomes visible after the listing has loaded, so it is clicked
        // only after this wait.
        AppServer.await(() -> addNow.getVisibility() == View.VISIBLE);
        addNow.performClick();
        // The first of the dialog's choices: add a new one.
        ((android.view.ViewGroup) ResidentVisitsTest.dialogWith(R.id.layout_root).findViewById(R.id.layout_root)).getChildAt(0).performClick();
        // Robolectric records the activity started for result without launching it, so the form is
        // built here from the captured intent.
        android.content.Intent add = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        android.app.Activity form = org.robolectric.Robolectric.buildActivity(
                com.ixririx.ioicommunity.activity.FavouriteContactAddNewActivity.class, add).setup().get();
        AppServer.await(() -> true);
        ((EditText) form.findViewById(R.id.edt_name)).setText("Cousin Kim");
        form.findViewById(R.id.btn_save).performClick();
        ResidentVisitsTest.dialogWith(R.id.btn_ok).findViewById(R.id.btn_ok).performClick();
        assertTrue(form.isFinishing());
        // The form's result code is handed back to the home screen with the original intent, as
        // Android would do when the form closes.
        org.robolectric.Shadows.shadowOf(home).receiveResult(add, org.robolectric.Shadows.shadowOf(form).getResultCode(), null);
        android.widget.ListView list = favourites.getView().findViewById(R.id.lv_favourite);
        AppServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Each listing item is a map, and the favourite's name is stored under the key "name".
        assertEquals("Cousin Kim", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void favouriteWithoutNameIsNotAdded() {
        ResidenceHomeActivityBM home = ResidentVisitsTest.home("alice@maple.test", "alice123");
        // The form is opened straight from an intent carrying actionCode 100, not through the
        // menu.
        android.content.Intent add = new android.content.Intent(home, com.ixririx.ioicommunity.activity.FavouriteContactAddNewActivity.class);
        add.putExtra("actionCode", 100);
        android.app.Activity form = org.robolectric.Robolectric.buildActivity(
                com.ixririx.ioicommunity.activity.FavouriteContactAddNewActivity.class, add).setup().get();
        AppServer.await(() -> true);
        ((EditText) form.findViewById(R.id.edt_mobile_no)).setText("123456789");
        form.findViewById(R.id.btn_save).performClick();
        AppServer.await(() -> true);
        // String.valueOf turns a missing error into "null", so the assertion fails instead of
        // throwing.
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(((EditText) form.findViewById(R.id.edt_name)).getError()));
        assertTrue(!form.isFinishing());
        // The only check after this line is the final wait: the listing must still reach a visible
        // add-now button.
        menuEntry(home, 0);
        AppServer.await(() -> ResidentVisitsTest.top(home) instanceof FavouriteVisitorListingFragment);
        View addNow = ResidentVisitsTest.top(home).getView().findViewById(R.id.btn_add_now);
        AppServer.await(() -> addNow.getVisibility() == View.VISIBLE);
    }
}
