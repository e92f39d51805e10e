/*
 * Records whether an inspection has been scheduled and, when a DETAIL object is present, holds its
 * InspectionRecord. The flag comes from the hadScheduled text through setScheduledFlag. The
 * aliases at the end expose the record as getInspection and the flag as isEnabled.
 */
package app.inspection.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleInfo implements Serializable {

    private boolean hadScheduled;
    private InspectionRecord detail;

    public ScheduleInfo(JSONObject jsonObj){

        try {
            setScheduledFlag(jsonObj.getString("hadScheduled"));//hadScheduled,DETAIL[]

            // An empty or literal null DETAIL gives a null detail, and a missing DETAIL key throws
            // and also leaves it null.
            String scheduleObj = jsonObj.getString("DETAIL");
            if(!TextUtils.isEmpty(scheduleObj) && !scheduleObj.equalsIgnoreCase("null")) {
                JSONObject scheduleObject = new JSONObject(jsonObj.get("DETAIL").toString());
                setDetail(new InspectionRecord(scheduleObject));
            }else{
                setDetail(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "Y" in either case gives true; any other text, such as "N" or an empty string, gives false.
     * A null argument throws NullPointerException.
     */
    public void setScheduledFlag(String scheduled) {
        if(scheduled.equalsIgnoreCase("Y"))
            setHadScheduled(true);
        else
            setHadScheduled(false);
    }

    public boolean isHadScheduled() {
        return hadScheduled;
    }

    public void setHadScheduled(boolean hadScheduled) {
        this.hadScheduled = hadScheduled;
    }

    public InspectionRecord getDetail() {
        return detail;
    }

    public void setDetail(InspectionRecord detail) {
        this.detail = detail;
    }

    // Other names the screens call these by.

    public InspectionRecord getInspection() { return getDetail(); }
    public boolean isEnabled() { return isHadScheduled(); }
}
