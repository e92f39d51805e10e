/*
 * Drives a logged-in resident through the emergency screens under Robolectric, using the login,
 * menu, screen-search and dialog helpers of ResidentScreens, which also starts and stops AppServer
 * around each test. One helper walks from the contacts list through its add dialog to the
 * new-contact form. The two contact tests fill that form and check either the listed contact or
 * the field error. The third test follows the panic history list into one event's details.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MoreMenuAdapter;
import app.visitor.favourite.MyBookingFragment;

/** A resident's emergency jobs: emergency contacts and the panic history. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyJobsTest extends ResidentScreens {

    /** Opens the form for a new emergency contact the way the contacts screen offers it. */
    private CreateEmergencyContactFragment openNewEmergencyContact() {
        // Menu entry 18 opens the contacts list. The add button raises a dialog, and only its
        // create-new button leads on to the form, so both taps must happen before the form
        // fragment can be awaited.
        EmergencyContactFragment contacts = openFromMenu(18, EmergencyContactFragment.class);
        contacts.getView().findViewById(R.id.btn_add_contact).performClick();
        awaitDialogWith(R.id.btn_create_new).findViewById(R.id.btn_create_new).performClick();
        return awaitScreen(CreateEmergencyContactFragment.class);
    }

    @Test
    public void addAnEmergencyContactAndSeeItListed() {
        loginHome("alice@maple.test", "alice123");
        View form = openNewEmergencyContact().getView();
        ((EditText) form.findViewById(R.id.edt_nec_name)).setText("Uncle Sam");
        ((EditText) form.findViewById(R.id.edt_nec_mobile)).setText("0127777777");
        form.findViewById(R.id.btn_save).performClick();
        AlertDialog done = awaitDialogWith(R.id.txt_success_dialog);
        assertTrue(((TextView) done.findViewById(R.id.txt_success_dialog)).getText().toString().contains("Uncle Sam"));
        done.findViewById(R.id.btn_nec_done).performClick();

        // Tapping done on the success dialog brings the contacts list back, so it is searched for
        // again rather than reused.
        EmergencyContactFragment contacts = awaitScreen(EmergencyContactFragment.class);
        ExpandableListView list = contacts.getView().findViewById(R.id.lv_emergency_contact);
        // The list fills only after the contacts load, so the test waits for an adapter with at
        // least one group before scanning.
        AppServer.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        boolean listed = false;
        // Contacts sit under groups as children whose items are maps. Every child of every group
        // is checked for the name, because the test does not fix which group the new contact falls
        // under.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                listed |= "Uncle Sam".equals(((Map<?, ?>) adapter.getChild(g, c)).get("name"));
            }
        }
        assertTrue(listed);
    }

    @Test
    public void anEmergencyContactWithoutAMobileIsRefused() {
        loginHome("alice@maple.test", "alice123");
        CreateEmergencyContactFragment create = openNewEmergencyContact();
        View form = create.getView();
        ((EditText) form.findViewById(R.id.edt_nec_name)).setText("Uncle Sam");
        form.findViewById(R.id.btn_save).performClick();
        EditText mobile = form.findViewById(R.id.edt_nec_mobile);
        // Saving with the mobile empty must set the required-field error on that field.
        // String.valueOf turns a missing error into "null", which fails the comparison instead of
        // throwing.
        assertEquals(create.getString(R.string.error_field_required), String.valueOf(mobile.getError()));
        // Passes only if no success dialog appeared: there is no alert dialog at all, the latest
        // one has no success text view, or it is no longer showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_success_dialog) == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void panicHistoryListsThePastAlertAndOpensIt() {
        loginHome("alice@maple.test", "alice123");
        // Menu entry 16 opens the emergency history screen. The panic history list is then awaited
        // as a shown fragment, which the nested search finds among child fragments.
        openFromMenu(16, app.payment.ui.EmergencyHistoryFragment.class);
        PanicHistoryFragment history = awaitScreen(PanicHistoryFragment.class);
        ListView rows = history.getView().findViewById(R.id.lvHistory);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // Rows are maps, and the first one's location must be the seeded "Block A" alert.
        assertEquals("Block A", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("location"));
        // The row view comes from the adapter itself, so the click carries a view, position 0 and
        // id 0 as a tap on the first row would.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        PanicEventDetailsFragment details = awaitScreen(PanicEventDetailsFragment.class);
        TextView location = details.getView().findViewById(R.id.tv_current_location);
        // The details screen fills its location after opening, so the wait for "Block A" is the
        // test's last check.
        AppServer.await(() -> "Block A".contentEquals(location.getText()));
    }
}
