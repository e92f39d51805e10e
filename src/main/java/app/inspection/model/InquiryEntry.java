/*
 * Holds one inquiry entry: id, name, status, message, reply count, creation time and whether it is
 * an enquiry. The enquiry flag is not read directly; setType derives it from the type string. Name
 * and message leave only through CommonUtilities.encryptString. The aliases at the end forward to
 * the accessors, so getName and getMessage return the encryptString results.
 */
package app.inspection.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixririx.ioicommunity.utils.CommonUtilities;

public class InquiryEntry implements Serializable {

    /**
     * totalReply is kept as the text received; it is never parsed into a number.
     */
    private String id,name,status,message,createdTime,totalReply;
    private boolean enquiry;

    /**
     * setType("") falls to the default branch, so enquiry starts false.
     */
    public InquiryEntry(){
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setType("");
        setPhoto("");
        setType("");
        setMessage("");
        setTotalReply("");
        setStatus("");
        setCreatedTime("");
        setEnquiry(false);
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormattedName() {
        return CommonUtilities.encryptString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
    }

    public void setPhoto(String photo) {
    }

    /**
     * Only the exact, case-sensitive text ENQUIRY sets the flag; LOG, a lower-case "enquiry" or
     * any other value clears it. A null type throws NullPointerException from the switch.
     */
    public void setType(String type) {
        switch(type){
            case "ENQUIRY":
                setEnquiry(true);
                break;

            case "LOG":
                setEnquiry(false);
                break;

            default:
                setEnquiry(false);
                break;
        }

    }

    public String getStatus() {
        return status;
    }

    public String getTotalReply() {
        return totalReply;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalReply(String totalReply) {
        this.totalReply = totalReply;
    }

    public String getFormattedMessage() {
        return CommonUtilities.encryptString(message);
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEnquiry() {
        return enquiry;
    }

    public void setEnquiry(boolean enquiry) {
        this.enquiry = enquiry;
    }

    /**
     * A missing key ends parsing. For example, without a type key, enquiry stays false and status,
     * message, totalReply and createdTime stay null.
     */
    public InquiryEntry(JSONObject jsonObj){

        try {
            setId(jsonObj.getString("id"));
            setName(jsonObj.getString("name"));
            setGender(jsonObj.getString("gender"));
            setPhoto(jsonObj.getString("photo"));
            setType(jsonObj.getString("type"));
            setStatus(jsonObj.getString("status"));
            setMessage(jsonObj.getString("message"));
            setTotalReply(jsonObj.getString("totalReply"));
            setCreatedTime(jsonObj.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Other names the screens call these by.

    public String getDateTime() { return getCreatedTime(); }
    public String getMessage() { return getFormattedMessage(); }
    public String getName() { return getFormattedName(); }
    public String getTotalReplies() { return getTotalReply(); }
    public boolean isInquiry() { return isEnquiry(); }
}
