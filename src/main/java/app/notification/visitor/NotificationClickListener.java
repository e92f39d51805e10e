/*
 * Handles a tap on a notification row. Unread items get a MarkAsReadTask, then the app navigates
 * by role and opens VisitDetailFragment for the item's type id on top of the hidden list.
 */
package app.notification.visitor;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.profile.VisitDetailFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.NotificationItem;
import com.ixririx.ioicommunity.utils.CommonUtilities;

class NotificationClickListener implements View.OnClickListener {
    final NotificationForVisitorFragment.NotificationAdapter adapter;
    final NotificationItem item;
    final NotificationForVisitorFragment.NotificationAdapter.ViewHolder holder;

    NotificationClickListener(NotificationForVisitorFragment.NotificationAdapter adapter, NotificationItem item, NotificationForVisitorFragment.NotificationAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // Update notification status to READ if it UNREAD, else do nothing just show Visitor visit detail
        if (!item.isRead()) {
            // Runs asynchronously; the navigation below does not wait for it.
            new MarkAsReadTask(this).execute((Void) null, null, null);
        }


        CommonUtilities.navigateToHomeByRole(adapter.fragment.getActivity(), adapter.fragment.userType);

        // Navigate to Visitor Visit Details
        Fragment fragment = new VisitDetailFragment();
        Bundle bundle = new Bundle();
        // The detail screen receives the item's type id, not the notification id.
        bundle.putString("ID", item.getTypeId());
        bundle.putString("caller", "Notification");
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = adapter.fragment.getActivity().getSupportFragmentManager().beginTransaction();
        // Adding and hiding, instead of replacing, keeps the list fragment and its loaded rows.
        // Popping this back stack entry removes the detail and shows the list again.
        fragmentTransaction.add(R.id.frame_container, fragment);
        fragmentTransaction.hide(adapter.fragment);
        fragmentTransaction.addToBackStack("fragment_notification_detail");
        fragmentTransaction.commit();

    }
}
