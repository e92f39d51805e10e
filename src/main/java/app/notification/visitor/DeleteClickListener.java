/*
 * Click handler for a row's trash button: it holds the list adapter and that row's item, and each
 * click starts a new DeleteNotificationTask that reads both through this listener.
 */
package app.notification.visitor;

import android.view.View;

import com.ixririx.ioicommunity.helper.NotificationItem;

class DeleteClickListener implements View.OnClickListener {
    final NotificationForVisitorFragment.NotificationAdapter adapter;
    final NotificationItem item;

    DeleteClickListener(NotificationForVisitorFragment.NotificationAdapter adapter, NotificationItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        new DeleteNotificationTask(this).execute((Void) null, null, null);
    }
}
