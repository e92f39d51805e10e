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
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MoreMenuAdapter;
import app.visitor.favourite.MyBookingFragment;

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

    /** Taps the home's module tile with the given title; returns the screen it opens. */
    private <T extends Fragment> T openFromHome(int title, Class<T> screen) {
        String name = home.getString(title);
        RecyclerView tiles = home.findViewById(R.id.rv_menu);
        AppServer.await(() -> tiles.getChildCount() > 0);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (name.contentEquals(((TextView) tile.findViewById(R.id.tv_menu_name)).getText())) {
                tile.findViewById(R.id.innerContainer).performClick();
                return awaitScreen(screen);
            }
        }
        throw new AssertionError("no home tile " + name);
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
        return awaitDialogWith(R.id.tv_msg);
    }

    /** The latest dialog showing the given view, once it shows. */
    private static AlertDialog awaitDialogWith(int viewId) {
        AppServer.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null && d.findViewById(viewId).isShown();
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

    /** A day a few days on that is not the tennis court's close day (Monday). */
    private static Calendar openDay() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                || new Date(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1).getDay() == 1) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    @Test
    public void bookAFacilitySlotAndSeeTheBooking() {
        loginHome("alice@maple.test", "alice123");
        MyBookingFragment before = openFromHome(R.string.txt_facility_booking, MyBookingFragment.class);
        before.getView().findViewById(R.id.toolbar_icon).performClick();
        FacilitiesFragment facilities = awaitScreen(FacilitiesFragment.class);
        ListView rows = facilities.getView().findViewById(R.id.lv_facilities);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        int tennis = 0;
        while (!"Tennis Court".equals(((Map<?, ?>) rows.getAdapter().getItem(tennis)).get("name"))) {
            tennis++;
        }
        rows.performItemClick(rows.getAdapter().getView(tennis, null, rows), tennis, 0);
        FacilityBookingDetailsFragment details = awaitScreen(FacilityBookingDetailsFragment.class);
        details.getView().findViewById(R.id.btn_book).performClick();
        FacilityBookingFragment booking = awaitScreen(FacilityBookingFragment.class);
        View form = booking.getView();
        Spinner facility = form.findViewById(R.id.spin_facility);
        AppServer.await(() -> facility.getSelectedItemPosition() > 0);
        ((EditText) form.findViewById(R.id.edt_name)).setText("Alice Tan");
        ((EditText) form.findViewById(R.id.edt_unit_no)).setText("A-01-01");

        form.findViewById(R.id.edt_booking_date).performClick();
        AppServer.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = openDay();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup slots = form.findViewById(R.id.linear_slots_parent);
        AppServer.await(() -> slots.getChildCount() > 0);
        CheckBox first = slots.getChildAt(0).findViewById(R.id.cb_slot);
        assertEquals("08:00 - 09:00", first.getText().toString());
        first.setChecked(true);
        form.findViewById(R.id.btn_book).performClick();

        AlertDialog done = awaitDialog();
        assertEquals(booking.getString(R.string.txt_booking_success), ((TextView) done.findViewById(R.id.tv_msg)).getText().toString());
        done.findViewById(R.id.btn_ok).performClick();
        MyBookingFragment mine = awaitScreen(MyBookingFragment.class);
        ListView booked = mine.getView().findViewById(R.id.lv_my_booking);
        AppServer.await(() -> booked.getAdapter() != null && booked.getAdapter().getCount() > 0);
        Map<?, ?> row = (Map<?, ?>) booked.getAdapter().getItem(0);
        assertEquals("Tennis Court", row.get("facilityname"));
    }

    /** Opens the form for a new emergency contact the way the contacts screen offers it. */
    private CreateEmergencyContactFragment openNewEmergencyContact() {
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

        EmergencyContactFragment contacts = awaitScreen(EmergencyContactFragment.class);
        ExpandableListView list = contacts.getView().findViewById(R.id.lv_emergency_contact);
        AppServer.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        boolean listed = false;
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
        assertEquals(create.getString(R.string.error_field_required), String.valueOf(mobile.getError()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_success_dialog) == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
