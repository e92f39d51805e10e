/*
 * Builds a new IntentFilter matching exactly two announcement actions: fetching an announcement
 * and refreshing the announcement listing.
 */
package app.model.announcement;

import android.content.IntentFilter;

public class AnnouncementFilters {

    public static IntentFilter createFilter(){

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.ioicommunity.announcement.get_announcement");
        filter.addAction("com.ixririx.ioicommunity.announcement.refresh_announcement_listing");
        return filter;
    }

}
