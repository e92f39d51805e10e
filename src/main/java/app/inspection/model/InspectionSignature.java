/*
 * Holds a signature with name, relationship, type, remark, createdTime and an owner flag, either
 * built empty or parsed from JSON. setType sets the flag true only when the type equals "OWNER"
 * ignoring case and false otherwise, and setOwnerFromText can only turn it on, for exactly "Y".
 * Name and remark pass through CommonUtilities.encryptString when read.
 */
package app.inspection.model;

import java.io.Serializable;

import com.ixririx.ioicommunity.utils.CommonUtilities;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionSignature implements Serializable{

	public InspectionSignature()
	{
		setName("");
		setRelationship("");
		setType("");
		setRemark("");
		setOwnerFromText("");
		setCreatedTime("");
		// Runs after setType("") and setOwnerFromText(""), so an empty signature starts as not
		// owner.
		setOwner(false);
	}
	
	public String getCreatedTime() {
		return createdTime;
	}
	
	public String getName()
	{
		return CommonUtilities.encryptString(name);
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
		// Example: "owner" or "Owner" gives true, "TENANT" gives false; because it overwrites the
		// flag, calling setType after setOwnerFromText replaces a true set there.
		if(type.equalsIgnoreCase("OWNER"))
		{
			setOwner(true);
		}
		else
		{
			setOwner(false);
		}
	}
	
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public void setOwnerFromText(String input)
	{
		// Any other value, including "y", leaves the flag unchanged; a null input throws
		// NullPointerException.
		if(input.equals("Y"))
		{
			this.owner = true;
		}
	}
	
	public String getRelationship() 
	{
		return relationship;
	}
	
	public String getRemark()
	{
		return CommonUtilities.encryptString(remark);
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public InspectionSignature(JSONObject json)
	{
		try {
		// The first missing key throws JSONException and the later setters are skipped, so for
		// example a missing "type" leaves type, remark and createdTime null.
		setName(json.getString("name"));
		setRelationship(json.getString("relationship"));
		setType(json.getString("type"));
		setRemark(json.getString("remark"));
		setOwnerFromText("isForceClose");
		setCreatedTime(json.getString("createdTime"));
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	private String name;
	private String relationship;
	private String type;
	private String remark;
	private boolean owner;
	private String createdTime;

	/** No signature was given: the ticket carries one without a name. */
	public boolean isEmpty() { return name == null || name.isEmpty(); }
}
