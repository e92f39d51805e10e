/*
 * Builds a new IntentFilter matching exactly four defect-report action strings. Each call returns
 * a separate filter, so one caller's changes to it do not affect another's.
 */
package app.inspection.model;

import android.content.IntentFilter;

public class DefectFilters {

    public static IntentFilter createDefectFilter(){

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
        filter.addAction("com.epicamera.vms.i_neighbour.defect_report.refresh_inquiry_progress");
        filter.addAction("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
        filter.addAction("com.epicamera.vms.i_neighbour.defect_report.refresh_defect_item_listing");
        return filter;
    }

}
