/*
 * Holds one inquiry comment: the sender's name, the message and the creation time, read from JSON
 * or left as empty strings. The id, gender and photo setters accept values but store nothing. Name
 * and message are given out only through CommonUtilities.encryptString.
 */
package app.inspection.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixririx.ioicommunity.utils.CommonUtilities;

public class InquiryComment implements Serializable {

    private String name,message,createdTime;

    public InquiryComment(){
        setId("");
        setName("");
        setGender("");
        setPhoto("");
        setMessage("");
        setCreatedTime("");
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getFormattedMessage() {
        return CommonUtilities.encryptString(message);
    }

    public String getFormattedName() {
        return CommonUtilities.encryptString(name);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
    }

    public void setId(String id) {
    }

    public void setPhoto(String photo) {
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * All six keys must be present, and they are read in order. For example, a missing photo key
     * leaves message and createdTime null even though name was set.
     */
    public InquiryComment(JSONObject jsonObj){

        try {
            setId(jsonObj.getString("id"));
            setName(jsonObj.getString("name"));
            setGender(jsonObj.getString("gender"));
            setPhoto(jsonObj.getString("photo"));
            setMessage(jsonObj.getString("message"));
            setCreatedTime(jsonObj.getString("createdTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
