/*
 * Deletes one visitor notification. onPreExecute removes the row locally and adjusts the counters
 * on the UI thread, then doInBackground posts a DELETE status update for the notification's id to
 * the web service. All state goes through the listener's adapter and that adapter's fragment, and
 * this task overwrites the fragment's params, response and requestSuccess fields.
 */
package app.notification.visitor;

import android.os.AsyncTask;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.tree.NodeData;

class DeleteNotificationTask extends AsyncTask<Void, Void, Boolean> {
    final DeleteClickListener clickListener;
    /**
     * Filled from the item in onPreExecute, which AsyncTask runs before doInBackground.
     */
    String notificationId = "";

    DeleteNotificationTask(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        clickListener.adapter.fragment.params = new MultipartParams();
        clickListener.adapter.fragment.params.putString("sAction", "updtNotificationStatusForVisitor");
        clickListener.adapter.fragment.params.putString("iNotificationId", notificationId);
        clickListener.adapter.fragment.params.putString("sStatusType", "DELETE");

        WebServiceClient client = new WebServiceClient();
        clickListener.adapter.fragment.response = client.send(clickListener.adapter.fragment.params);
        clickListener.adapter.fragment.requestSuccess = Boolean.parseBoolean(clickListener.adapter.fragment.response.get("success").toString());

        return clickListener.adapter.fragment.requestSuccess;
    }

    @Override
    protected void onPreExecute() {
        // This is checked before the decrement. Example: a totalCount of 40 gives true, so after
        // the removal loadNotifications(39, 1) asks for one record to refill the page; a
        // totalCount of 37 gives false and only the list is redrawn.
        boolean isOnLastPosition = ((clickListener.adapter.fragment.totalCount % 20) == 0);

        clickListener.adapter.fragment.totalCount--;
        notificationId = clickListener.item.getId();
        // adapter.items is the fragment's notificationDataList, so this removes the row from the
        // data the list shows.
        clickListener.adapter.items.remove(clickListener.item);

        if (isOnLastPosition) {
            clickListener.adapter.fragment.loadNotifications(clickListener.adapter.fragment.totalCount, 1);
        } else {
            clickListener.adapter.notifyDataSetChanged();
            clickListener.adapter.fragment.listView.invalidateViews();
        }

        for (NodeData data : CommonUtilities.advertisementList) {
            if (data.getTitle().equals(clickListener.adapter.fragment.getString(R.string.txt_notifications))) {
                data.setIndex(data.getIndex() - 1);
                CommonUtilities.advertisementDatabase.notifyDataSetChanged();
            }
        }
    }
}
