/*
 * Drives a resident's community screens under Robolectric against the local AppServer, using the
 * login, navigation and waiting helpers inherited from ResidentScreens. Each test logs in as a
 * seeded resident and opens a screen from the menu or from home. It then acts on that screen and
 * waits, through AppServer.await, for the server's reply to show. The tests cover joining an
 * event, an announcement turning read, booking a tennis court slot, the important contacts, and a
 * booking refused for a missing date.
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

/** The community jobs of a resident: events, announcements, facility booking, the important contacts. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends ResidentScreens {

    @Test
    public void eventsListDetailsAndJoin() {
        loginHome("alice@maple.test", "alice123");
        EventListingFragment list = openFromMenu(8, EventListingFragment.class);
        ExpandableListView events = list.getView().findViewById(R.id.lv_event);
        AppServer.await(() -> events.getExpandableListAdapter() != null);
        // Opens the first event of the first group, which the test expects to be the Year End
        // Party.
        clickChild(events, 0, 0);
        EventDetailsFragment details = awaitScreen(EventDetailsFragment.class);
        View join = details.getView().findViewById(R.id.btn_join);
        // The join button must be shown before it is clicked.
        AppServer.await(() -> join.isShown());
        join.performClick();
        AlertDialog confirm = awaitDialog();
        // The confirmation names the event being joined.
        assertTrue(((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString().contains("Year End Party"));
        confirm.findViewById(R.id.btn_positive).performClick();
        View joining = details.getView().findViewById(R.id.rl_joining_withdraw);
        // After confirming, the test waits for the joining and withdraw area to show.
        AppServer.await(() -> joining.isShown());
    }

    @Test
    public void readAnAnnouncementMarksItRead() {
        loginHome("bob@maple.test", "bob123");
        AnnouncementNewFragment list = openFromMenu(13, AnnouncementNewFragment.class);
        ListView rows = list.getView().findViewById(R.id.lv_announcement);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // Each list item is a Map whose "read" value is "N" before the announcement is opened and
        // "Y" after.
        assertEquals("N", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("read"));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AnnouncementDetailFragment details = awaitScreen(AnnouncementDetailFragment.class);
        TextView subject = details.getView().findViewById(R.id.tv_subject);
        AppServer.await(() -> "Water cut".contentEquals(subject.getText()));
        assertEquals("Water supply stops on Sunday 9am-1pm.",
                ((TextView) details.getView().findViewById(R.id.tv_message)).getText().toString());

        // The list is opened again from the menu, so its items are fetched anew and carry the read
        // flag set by opening the details.
        AnnouncementNewFragment again = openFromMenu(13, AnnouncementNewFragment.class);
        ListView rowsAgain = again.getView().findViewById(R.id.lv_announcement);
        AppServer.await(() -> rowsAgain.getAdapter() != null && rowsAgain.getAdapter().getCount() > 0);
        assertEquals("Y", ((Map<?, ?>) rowsAgain.getAdapter().getItem(0)).get("read"));
    }

    /** A day a few days on that is not the tennis court's close day (Monday). */
    private static Calendar openDay() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        // The search starts two days ahead and moves on one day at a time until neither check
        // matches; the first check rules out a Monday.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                || new Date(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1).getDay() == 1) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    /** The booking form for the tennis court, reached from my bookings and the facility list, name and unit filled. */
    private FacilityBookingFragment openTennisBookingForm() {
        MyBookingFragment before = openFromHome(R.string.txt_facility_booking, MyBookingFragment.class);
        before.getView().findViewById(R.id.toolbar_icon).performClick();
        FacilitiesFragment facilities = awaitScreen(FacilitiesFragment.class);
        ListView rows = facilities.getView().findViewById(R.id.lv_facilities);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        int tennis = 0;
        // The list must contain "Tennis Court"; items are scanned in order by their "name" value,
        // and the loop stops at the first match.
        while (!"Tennis Court".equals(((Map<?, ?>) rows.getAdapter().getItem(tennis)).get("name"))) {
            tennis++;
        }
        rows.performItemClick(rows.getAdapter().getView(tennis, null, rows), tennis, 0);
        FacilityBookingDetailsFragment details = awaitScreen(FacilityBookingDetailsFragment.class);
        details.getView().findViewById(R.id.btn_book).performClick();
        FacilityBookingFragment booking = awaitScreen(FacilityBookingFragment.class);
        View form = booking.getView();
        Spinner facility = form.findViewById(R.id.spin_facility);
        // A selection past the first entry shows the form has picked up the facility chosen in the
        // list.
        AppServer.await(() -> facility.getSelectedItemPosition() > 0);
        ((EditText) form.findViewById(R.id.edt_name)).setText("Alice Tan");
        ((EditText) form.findViewById(R.id.edt_unit_no)).setText("A-01-01");
        return booking;
    }

    @Test
    public void bookAFacilitySlotAndSeeTheBooking() {
        loginHome("alice@maple.test", "alice123");
        FacilityBookingFragment booking = openTennisBookingForm();
        View form = booking.getView();

        form.findViewById(R.id.edt_booking_date).performClick();
        AppServer.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = openDay();
        // The chosen day is set on the picker and confirmed with its positive button, which is the
        // step that loads the day's slots.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup slots = form.findViewById(R.id.linear_slots_parent);
        AppServer.await(() -> slots.getChildCount() > 0);
        CheckBox first = slots.getChildAt(0).findViewById(R.id.cb_slot);
        // The first slot is the 08:00 to 09:00 hour, which is checked and booked.
        assertEquals("08:00 - 09:00", first.getText().toString());
        first.setChecked(true);
        form.findViewById(R.id.btn_book).performClick();

        AlertDialog done = awaitDialog();
        assertEquals(booking.getString(R.string.txt_booking_success), ((TextView) done.findViewById(R.id.tv_msg)).getText().toString());
        done.findViewById(R.id.btn_ok).performClick();
        MyBookingFragment mine = awaitScreen(MyBookingFragment.class);
        ListView booked = mine.getView().findViewById(R.id.lv_my_booking);
        AppServer.await(() -> booked.getAdapter() != null && booked.getAdapter().getCount() > 0);
        // The new booking is expected as the first row of my bookings.
        Map<?, ?> row = (Map<?, ?>) booked.getAdapter().getItem(0);
        assertEquals("Tennis Court", row.get("facilityname"));
    }

    @Test
    public void importantContactsListGuardHouseFirstAndDials() {
        loginHome("bob@maple.test", "bob123");
        ImportantContactTabFragment contacts = openFromMenu(15, ImportantContactTabFragment.class);
        ListView rows = contacts.getView().findViewById(R.id.lv_contact);
        AppServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // Guard House must come first, while Management Office may be anywhere in the list.
        assertEquals("Guard House", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("contactName"));
        boolean office = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            office |= "Management Office".equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("contactName"));
        }
        assertTrue(office);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // No wait here: the dial intent is expected to start on the click itself.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The first contact's number goes to the dialer as a tel: URI; ACTION_DIAL only opens the
        // dialer and does not place the call.
        assertEquals("tel:0319997777", dial.getDataString());
    }

    @Test
    public void aBookingWithoutADateIsRefused() {
        loginHome("alice@maple.test", "alice123");
        View form = openTennisBookingForm().getView();
        form.findViewById(R.id.btn_book).performClick();
        AppServer.await(() -> true);
        // Pressing book with no date shows the date error under the field and leaves no alert
        // dialog showing.
        assertTrue(form.findViewById(R.id.tv_error_select_date).isShown());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
