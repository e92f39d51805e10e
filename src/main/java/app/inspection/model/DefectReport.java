/*
 * Holds one defect report: id, type, item, location, remark, status, a selection flag and a list
 * of Attachment objects. It is built empty by the no-argument constructor or from JSON, where the
 * ATTACHMENT value is parsed again into Attachments. Location and remark are given out only
 * through CommonUtilities.encryptString. The alias methods at the end forward to the main
 * accessors, so getRemark returns the encryptString result rather than the raw field.
 */
package app.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.defect.model.Attachment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixririx.ioicommunity.utils.CommonUtilities;

public class DefectReport implements Serializable, Parcelable {

    private String id,type,item,location,remark,status;
    /**
     * Not read from JSON. Both constructors start it false, and only setFlagged or setSelected
     * change it.
     */
    private boolean flagged;
    /**
     * The no-argument constructor sets an empty list, but JSON with an empty or null ATTACHMENT
     * sets null, so callers must handle null.
     */
    private ArrayList<Attachment> attachments;

    /**
     * Location is not set here and stays null.
     */
    public DefectReport(){
        setId("");
        setType("");
        setCode("");
        setItem("");
        setRemark("");
        setStatus("");
        setFlagged(false);
        setAttachments(new ArrayList<Attachment>());
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getId() {
        return id;
    }

    public String getItem() {
        return item;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the location passed through CommonUtilities.encryptString; the raw location has no
     * getter.
     */
    public String getFormattedLocation() {
        return CommonUtilities.encryptString(location);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Accepts a code but keeps nothing, because the class has no code field.
     */
    public void setCode(String code) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItem(String commonArea) {
        this.item = commonArea;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getFormattedRemark() {
        return CommonUtilities.encryptString(remark);
    }


    /**
     * Keys are read in order, and the first missing one ends parsing. For example, without
     * location, location, status and attachments stay null and flagged stays false.
     */
    public DefectReport(JSONObject jsonObj){

        try {//code,item,location,remark,status,[],[]
            setId(jsonObj.getString("id"));
            setType(jsonObj.getString("type"));
            setCode(jsonObj.getString("code"));
            setItem(jsonObj.getString("item"));
            setRemark(jsonObj.getString("remark"));
            setLocation(jsonObj.getString("location"));
            setStatus(jsonObj.getString("status"));
            setFlagged(false);

            String attachmentArr = jsonObj.getString("ATTACHMENT");
            // TextUtils.isEmpty also covers a null string. The value is fetched again with get and
            // turned back into text before it is parsed as an array.
            if(!TextUtils.isEmpty(attachmentArr) && !attachmentArr.equalsIgnoreCase("null"))
            {
                JSONArray ja_attachment = new JSONArray(jsonObj.get("ATTACHMENT").toString());
                ArrayList<Attachment> attachmentList = new ArrayList<>();
                Attachment attachment = null;
                // An element that is not an object throws before setAttachments runs, so
                // attachments stays null rather than holding a partial list.
                for(int k=0;k<ja_attachment.length();k++)
                {
                    JSONObject attachmentObj = ja_attachment.getJSONObject(k);
                    attachment = new Attachment(attachmentObj);

                    attachmentList.add(attachment);
                }

                setAttachments(attachmentList);
            }else{
                setAttachments(null);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    // Other names the screens call these by.

    public String getCaseId() { return getId(); }
    public String getDefectItem() { return getItem(); }
    public String getDefectType() { return getType(); }
    /**
     * Returns the encryptString result, not the raw remark.
     */
    public String getRemark() { return getFormattedRemark(); }
    public boolean isSelected() { return isFlagged(); }
    public void setSelected(boolean selected) { setFlagged(selected); }
}
