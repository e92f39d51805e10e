/*
 * Runs the billing flows under Robolectric, with AppServer and the static PaymentGateway answer as
 * shared state. Each test logs in, opens a more-menu entry or a home tile, and reads the shown
 * views by id. The static helpers search the home window's view tree rather than fragments, and
 * idle the main looper by hand after clicks. The payment tests go from the e-billing toolbar to
 * the invoice payment form and build the gateway's payment activity from the started intent. They
 * leave that activity by back and Exit, then hand its result back to the home so the resulting
 * dialog can be checked.
 */
package app.visitor.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.MoreMenuAdapter;
import sdk.core.common.PaymentGateway;

/** The resident's billing jobs: invoices, paying one, payment history, bookings, statements. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() {
        // The gateway answer is static, so putting the failing answer back keeps the successful
        // one set by gatewayAnsweringPaidShowsTheSuccessDialog from carrying into later tests.
        PaymentGateway.setStatusAnswer("1", "Transaction failed");
        AppServer.stop();
    }

    private static Intent awaitNext(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        AppServer.await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the start and opens the home it leads to. */
    static FragmentActivity home(String user, String password) {
        // The sequence is splash, login, splash, home. The home is built as
        // ResidenceHomeActivityBM straight from the started intent, without checking its class.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, awaitNext(splash)).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity splash2 = Robolectric.buildActivity(SplashScreenActivity.class, awaitNext(login)).setup().get();
        Intent home = awaitNext(splash2);
        return Robolectric.buildActivity(ResidenceHomeActivityBM.class, home).setup().get();
    }

    /** Opens the more tab and taps the menu entry with this order number. */
    static void openMenu(FragmentActivity home, int order) {
        CommonUtilities.bottomNavigation.setCurrentItem(3);
        ExpandableListView[] list = new ExpandableListView[1];
        // Waits for both the menu view and its adapter, since the view can exist before the
        // adapter is set.
        AppServer.await(() -> (list[0] = home.findViewById(R.id.elv_menu)) != null && list[0].getExpandableListAdapter() != null);
        MoreMenuAdapter adapter = (MoreMenuAdapter) list[0].getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildOrder(g, c) == order) {
                    View v = adapter.getChildView(g, c, false, null, list[0]);
                    int flat = list[0].getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The row id passed is 0. Idling the main looper right after the click runs
                    // what the click queued before the method returns.
                    list[0].performItemClick(v, flat, 0);
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + order);
    }

    /** The texts of every shown view of this id under the activity's window. */
    static String texts(Activity a, int id) {
        StringBuilder b = new StringBuilder();
        collect(a.getWindow().getDecorView(), id, b);
        return b.toString();
    }

    private static void collect(View v, int id, StringBuilder b) {
        // Only shown TextViews with the id count, each followed by a newline, so two matches join
        // as "INV-0001\nINV-0001\n". Callers therefore either check contains or trim a single
        // match.
        if (v.getId() == id && v instanceof TextView && v.isShown()) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, b);
            }
        }
    }

    /** The first shown view of this id. */
    static View shown(View v, int id) {
        // The search is pre-order depth-first, so a shown view with the id is returned before its
        // children are looked at.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = shown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static View awaitShown(Activity a, int id) {
        View[] v = new View[1];
        AppServer.await(() -> (v[0] = shown(a.getWindow().getDecorView(), id)) != null);
        return v[0];
    }

    static void awaitText(Activity a, int id, String text) {
        AppServer.await(() -> texts(a, id).contains(text));
    }

    static ListView awaitList(Activity a, int id) {
        ListView[] l = new ListView[1];
        // Waits until the list is shown and its adapter holds at least one row, so callers can
        // read row 0 at once.
        AppServer.await(() -> (l[0] = (ListView) shown(a.getWindow().getDecorView(), id)) != null
                && l[0].getAdapter() != null && l[0].getAdapter().getCount() > 0);
        return l[0];
    }

    static void clickRow(ListView list, int position) {
        // Passes the adapter's own row view, position and item id, as a tap would, then idles the
        // looper to run what the click queued.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of this id in the row the list's adapter makes at this position. */
    static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter rather than reading an on-screen one, so it
        // also works for rows not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The list of this id on the e-billing tab page of this index. */
    static ListView billingList(FragmentActivity home, int page) {
        ListView[] l = new ListView[1];
        AppServer.await(() -> {
            androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) shown(home.getWindow().getDecorView(), R.id.viewpager);
            // The pager must hold at least two page views before page is used as a child index.
            // The tests use page 0 for invoices and page 1 for payment history.
            if (pager == null || pager.getChildCount() < 2) {
                return false;
            }
            l[0] = (ListView) pager.getChildAt(page).findViewById(R.id.lv_payment);
            return l[0].getAdapter() != null && l[0].getAdapter().getCount() > 0;
        });
        return l[0];
    }

    @Test
    public void residentSeesInvoiceAndItsDetails() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        openMenu(home, 9);
        ListView invoices = billingList(home, 0);
        assertEquals(1, invoices.getAdapter().getCount());
        assertEquals("INV-0001", rowText(invoices, 0, R.id.tv_invoice_no).trim());
        assertTrue(rowText(invoices, 0, R.id.tv_status).contains("Pending"));
        clickRow(invoices, 0);
        // Accepts either the frame container holding the invoice details or any visible fragment
        // being one.
        AppServer.await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof InvoiceDetailsFragment
                || home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InvoiceDetailsFragment && f.isVisible()));
        awaitText(home, R.id.tv_invoice_no, "INV-0001");
        assertEquals("2026-12-31", texts(home, R.id.tv_due_date).trim());
        // The seeded invoice's balance is 150.00, the same amount the payment tests expect to be
        // sent to the gateway.
        assertEquals("150.00", texts(home, R.id.tv_balance_amount).trim());
        assertNotNull(shown(home.getWindow().getDecorView(), R.id.btn_make_payment));
    }

    /** From the e-billing toolbar's make-payment icon to the invoice payment screen, the one invoice ticked. */
    static android.widget.CheckBox openInvoicePayment(FragmentActivity home) {
        openMenu(home, 9);
        billingList(home, 0);
        // The toolbar icon raises a dialog whose invoice-payment button opens the payment form.
        // The looper is idled after each tap so the dialog, and then the form, exist before they
        // are looked up.
        awaitShown(home, R.id.toolbar_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_invoice_payment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.CheckBox box = (android.widget.CheckBox) awaitShown(home, R.id.cb_confirm);
        box.setChecked(true);
        return box;
    }

    /** Pays, leaves the gateway's page as a person does (back, Exit), and returns the dialog the answer brings. */
    static android.app.Dialog payAndLeaveGateway(FragmentActivity home) {
        awaitShown(home, R.id.btn_pay_now).performClick();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Only a started-for-result intent whose class name ends in PaymentActivity stops the
        // wait. Any other such intent is taken off the queue and skipped.
        AppServer.await(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent().getClassName().endsWith("PaymentActivity"));
        // The amount sent is the full 150.00 balance of the seeded invoice.
        assertEquals("150.00", started[0].intent.getStringExtra("Amount"));
        Activity pay = Robolectric.buildActivity(com.obsaria.sdk.payment.PaymentActivity.class, started[0].intent).setup().get();
        // Back on the gateway page raises a dialog, and its positive button is the Exit that
        // closes the page.
        pay.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppServer.await(pay::isFinishing);
        // receiveResult hands the payment activity's result code and intent to the home, as the
        // system would once the page finishes. The resulting dialog appears after the looper is
        // idled.
        shadow.receiveResult(started[0].intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void invoicePaymentLeftUnpaidByTheGatewayShowsTheFailure() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        openInvoicePayment(home);
        android.app.Dialog failure = payAndLeaveGateway(home);
        // With the failing gateway answer, the dialog message is the transaction-failed text.
        assertEquals(home.getString(R.string.txt_transaction_fail), ((TextView) failure.findViewById(R.id.tv_msg)).getText().toString());
        failure.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the invoice is still pending and the history holds no new payment
        ListView invoices = billingList(home, 0);
        // After the failure the invoice still reads Pending, and the history still holds only the
        // seeded REF-1105 payment.
        assertTrue(rowText(invoices, 0, R.id.tv_status).contains("Pending"));
        ListView history = billingList(home, 1);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(rowText(history, 0, R.id.tv_reference_no).contains("REF-1105"));
    }

    @Test
    public void gatewayAnsweringPaidShowsTheSuccessDialog() {
        // Set before login so the payment result reads as successful.
        PaymentGateway.setStatusAnswer("0", "Transaction successful");
        FragmentActivity home = home("alice@maple.test", "alice123");
        openInvoicePayment(home);
        android.app.Dialog success = payAndLeaveGateway(home);
        assertEquals(home.getString(R.string.txt_transaction_success), ((TextView) success.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void amountAboveTheBalanceIsRefusedAndNothingIsPaid() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        openInvoicePayment(home);
        EditText amount = (EditText) awaitShown(home, R.id.edt_amount_to_pay);
        // 200.00 is above the 150.00 balance, so the error row shows and Pay Now is disabled.
        // 100.00 is within it, so the row goes and the button is enabled again. Both checks follow
        // setText directly, with no wait.
        amount.setText("200.00");
        assertNotNull(shown(home.getWindow().getDecorView(), R.id.rl_amount_error));
        View payNow = awaitShown(home, R.id.btn_pay_now);
        assertFalse(payNow.isEnabled());
        amount.setText("100.00");
        assertNull(shown(home.getWindow().getDecorView(), R.id.rl_amount_error));
        assertTrue(payNow.isEnabled());
    }

    @Test
    public void anotherUnitsResidentSeesNoInvoice() {
        // This account belongs to another unit, so the billing page must show the no-invoice text
        // and no invoice number INV-0001.
        FragmentActivity home = home("bob@maple.test", "bob123");
        openMenu(home, 9);
        String none = home.getString(R.string.txt_no_invoice_yet);
        View[] shown = new View[1];
        AppServer.await(() -> {
            // findText leaves the array untouched when nothing matches, so the wait ends once the
            // message has been found.
            findText(home.getWindow().getDecorView(), none, shown);
            return shown[0] != null;
        });
        assertFalse(texts(home, R.id.tv_invoice_no).contains("INV-0001"));
    }

    @Test
    public void paymentHistoryShowsThePaidPaymentAndItsDetails() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        openMenu(home, 9);
        ListView history = billingList(home, 1);
        // The seeded payment's row shows the month abbreviation NOV and the reference REF-1105.
        assertEquals("NOV", rowText(history, 0, R.id.tv_month));
        assertTrue(rowText(history, 0, R.id.tv_reference_no).contains("REF-1105"));
        clickRow(history, 0);
        AppServer.await(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PaymentDetailsFragment && f.isVisible()));
        awaitText(home, R.id.tv_transaction_no, "REF-1105");
        assertEquals("150.00", texts(home, R.id.tv_total_amount_paid).trim());
    }

    @Test
    public void residentSeesBookingAndItsDetails() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        View[] item = new View[1];
        AppServer.await(() -> {
            // Cleared on each pass so that a match from an earlier pass cannot end the wait.
            item[0] = null;
            findText(home.getWindow().getDecorView(), home.getString(R.string.txt_facility_booking), item);
            return item[0] != null;
        });
        View tile = item[0];
        // Climbs from the tile's title text up to its innerContainer ancestor, the view that takes
        // the click.
        while (tile.getId() != R.id.innerContainer) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = awaitList(home, R.id.lv_my_booking);
        assertEquals("Tennis Court", rowText(list, 0, R.id.tv_facility_name));
        clickRow(list, 0);
        awaitText(home, R.id.tv_slot, "08:00 - 09:00 (Court 1)");
    }

    static void findText(View v, String text, View[] out) {
        // Every shown TextView whose text matches is written into out[0], so after the walk it
        // holds the last match in depth-first order.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            out[0] = v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findText(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    @Test
    public void residentSeesAccountStatement() {
        FragmentActivity home = home("alice@maple.test", "alice123");
        // Entry 10 opens the account statement list, whose first row is the seeded statement.
        openMenu(home, 10);
        ListView list = awaitList(home, R.id.lv_account_statement);
        assertEquals("Statement November 2026", rowText(list, 0, R.id.tv_statement_name));
        assertEquals("NOV", rowText(list, 0, R.id.tv_month));
    }
}
