/*
 * Marks one visitor notification as read. onPreExecute flips the item's read flag and updates the
 * shared notifications entry, doInBackground posts a READ status update to the web service, and
 * onPostExecute restyles the row. The request goes through the fragment's shared params, response
 * and requestSuccess fields.
 */
package app.notification.visitor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.tree.NodeData;

//Mark the notification as READ
class MarkAsReadTask extends AsyncTask<Void, Void, Boolean> {
    final NotificationClickListener clickListener;

    MarkAsReadTask(NotificationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        clickListener.adapter.fragment.params = new MultipartParams();
        clickListener.adapter.fragment.params.putString("sAction", "updtNotificationStatusForVisitor");
        clickListener.adapter.fragment.params.putString("iNotificationId", clickListener.item.getId());
        clickListener.adapter.fragment.params.putString("sStatusType", "READ");

        WebServiceClient client = new WebServiceClient();
        clickListener.adapter.fragment.response = client.send(clickListener.adapter.fragment.params);
        clickListener.adapter.fragment.requestSuccess = Boolean.parseBoolean(clickListener.adapter.fragment.response.get("success").toString());

        return clickListener.adapter.fragment.requestSuccess;
    }

    @Override
    protected void onPreExecute() {
        // Set before the request, so any redraw from now on already styles the row as read.
        clickListener.item.setRead(true);
        // Lowers the index of each list entry titled with the notifications string by one and
        // refreshes that list's adapter.
        for (NodeData data : CommonUtilities.advertisementList) {
            if (data.getTitle().equals(clickListener.adapter.fragment.getString(R.string.txt_notifications))) {
                data.setIndex(data.getIndex() - 1);
                CommonUtilities.advertisementDatabase.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Applied whatever success is; these are the same typeface and colour getView uses for
        // read rows.
        clickListener.holder.titleText.setTypeface(Typeface.DEFAULT);
        clickListener.holder.contentLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
    }
}
