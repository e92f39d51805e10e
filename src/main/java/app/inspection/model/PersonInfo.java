/*
 * Holds a person's name, remark and createdTime, read from JSON or set to "" by the no-argument
 * constructor. Name and remark are returned through CommonUtilities.encryptString, while
 * createdTime is returned as stored.
 */
package app.inspection.model;

import java.io.Serializable;

import com.ixririx.ioicommunity.utils.CommonUtilities;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfo implements Serializable{
	private String createdTime;
	private String name;
	private String remark;

	public String getCreatedTime() {
		return createdTime;
	}
	
	public String getName()
	{
		return CommonUtilities.encryptString(name);
	}
	
	public String getRemark()
	{
		return CommonUtilities.encryptString(remark);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public PersonInfo()
	{
		// Sets name, remark and createdTime to "", so those stored fields are never null after
		// this constructor.
		setId("");
		setName("");
		setGender("");
		setPhoto("");
		setRemark("");
		setCreatedTime("");
	}

	public void setGender(String gender) {
		
	}
	
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public void setId(String id) {
		
	}

	public void setPhoto(String photo) {
		
	}
	
	public PersonInfo(JSONObject json)
	{
		// The first missing key throws JSONException, which is only printed; for example a missing
		// "name" leaves name, remark and createdTime null.
		try {
			setId(json.getString("id"));
			setName(json.getString("name"));
			setGender(json.getString("gender"));
			setPhoto(json.getString("photo"));
			setRemark(json.getString("remark"));
			setCreatedTime(json.getString("createdTime"));
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
