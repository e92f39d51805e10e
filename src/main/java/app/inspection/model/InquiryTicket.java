/*
 * Holds one inquiry ticket with its number, status, timestamps and an optional InspectionRating.
 * The two constructors read different sets of keys. The flagged one reads unit, name and dayTaken
 * only for a unit admin and dueDate only otherwise, and it also parses a RATING object. The
 * one-argument form reads both dueDate and dayTaken and never sets unit, name or rating. Unit and
 * name are exposed only through CommonUtilities.encryptString.
 */
package app.inspection.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixririx.ioicommunity.utils.CommonUtilities;

public class InquiryTicket implements Serializable {

    private String ticketId,ticketNo,status,unit,name,createdTime,modifiedTime,closeTime,dueDate,dayTaken;
    private InspectionRating rating;

    /**
     * isUnitAdmin picks the keys. true reads unit, name and dayTaken and leaves dueDate null;
     * false reads dueDate and leaves the other three null.
     */
    public InquiryTicket(JSONObject jsonObj,boolean isUnitAdmin){

        try {
            setTicketId(jsonObj.getString("ticketId"));
            setTicketNo(jsonObj.getString("ticketNo"));
            setStatus(jsonObj.getString("status"));
            setCreatedTime(jsonObj.getString("createdTime"));
            setModifiedTime(jsonObj.getString("modifiedTime"));
            setCloseTime(jsonObj.getString("closeTime"));
            if(isUnitAdmin) {
                setUnit(jsonObj.getString("unit"));
                setName(jsonObj.getString("name"));
                setDayTaken(jsonObj.getString("dayTaken"));
            }else{
                setDueDate(jsonObj.getString("dueDate"));

            }

            // An empty or literal null RATING gives a null rating, and a missing RATING key throws
            // and also leaves it null, so getRating callers must handle null. Any other value's
            // text is parsed as an object and handed to InspectionRating.
            String ratingObj = jsonObj.getString("RATING");
            if(!TextUtils.isEmpty(ratingObj) && !ratingObj.equalsIgnoreCase("null")) {
                JSONObject ratingObject = new JSONObject(jsonObj.get("RATING").toString());
                setRating(new InspectionRating(ratingObject));
            }else{
                setRating(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setRating(InspectionRating rating) {
        this.rating = rating;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getDayTaken() {
        return dayTaken;
    }

    public void setDayTaken(String dayTaken) {
        this.dayTaken = dayTaken;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Passes name through CommonUtilities.encryptString. name is null on tickets built by the
     * one-argument constructor or with isUnitAdmin false.
     */
    public String getFormattedName() {
        return CommonUtilities.encryptString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public InspectionRating getRating() {
        return rating;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFormattedUnit() {
        return CommonUtilities.encryptString(unit);
    }

    /**
     * Reads eight keys in order, including both dueDate and dayTaken, and leaves unit, name and
     * rating null. A missing dayTaken key throws only after all the other fields are set.
     */
    public InquiryTicket(JSONObject jsonObj){

        try {
            setTicketId(jsonObj.getString("ticketId"));
            setTicketNo(jsonObj.getString("ticketNo"));
            setStatus(jsonObj.getString("status"));
            setCreatedTime(jsonObj.getString("createdTime"));
            setModifiedTime(jsonObj.getString("modifiedTime"));
            setCloseTime(jsonObj.getString("closeTime"));
            setDueDate(jsonObj.getString("dueDate"));
            setDayTaken(jsonObj.getString("dayTaken"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
