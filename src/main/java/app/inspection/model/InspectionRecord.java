/*
 * Holds one inspection record parsed from JSON: text fields plus a list of ScheduleEntry objects
 * built from the nested SCHEDULE array. The no-argument constructor sets each stored string to ""
 * and the schedules to an empty list, while the JSON constructor may leave schedules null.
 * getActiveSchedule scans that list in order for the first entry whose status is "A". Name and
 * remark are returned through CommonUtilities.encryptString rather than as stored.
 */
package app.inspection.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import com.ixririx.ioicommunity.utils.CommonUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionRecord implements Serializable{
	public InspectionRecord()
	{
		setInspectionId("");
		setSuggestedBy("");
		setStatus("");
		setRemark("");
		setName("");
		setGender("");
		setPhoto("");
		setCreatedTime("");
		setSchedules(new ArrayList<ScheduleEntry>());
	}
	private String inspectionId;
	private String suggestedBy;
	private String status;
	private String remark;
	private String name;
	private String createdTime;
	private ArrayList<ScheduleEntry> schedules;
	public void setCreatedTime(String input)
	{
		this.createdTime = input;
	}
	
	public String getCreatedTime()
	{
		return this.createdTime;
	}
	
	public String getInspectionId() 
	{
		return inspectionId;
	}
	public String getName()
	{
		return CommonUtilities.encryptString(name);
	}
	public void setPhoto(String photo) 
	{
	}
	public String getRemark()
	{
		return CommonUtilities.encryptString(remark);
	}
	public void setRemark(String remark) 
	{
		this.remark = remark;
	}
	 public String getStatus() {
		  return status;
	}
	 public void setGender(String gender)
	 {
	 }
	public String getSuggestedBy()
	{
		return suggestedBy;
	}
	 public void setSchedules(ArrayList<ScheduleEntry> input) 
	 {
		this.schedules = input;
	 }
	 public void setInspectionId(String inspectionId) {
		 this.inspectionId = inspectionId;
	 }
	 public void setName(String name) {
		 this.name = name;
	 }
	 public ArrayList<ScheduleEntry>  getSchedules() 
	 {
		 return schedules;
	 }
	 public void setStatus(String status) {
		 this.status = status;
	 }
	 public void setSuggestedBy(String suggestedBy)
	 {
		 this.suggestedBy = suggestedBy;
	 }
	 
	 // Returns the first schedule with status "A", or null if none.
	 public ScheduleEntry getActiveSchedule()
	 {
		 ScheduleEntry entry = null;
		 // A null list (a JSON record with no usable SCHEDULE) or an empty one returns null
		 // without looping.
		 if(schedules != null && schedules.size() > 0)
		 {
			 for(int i = 0; i < schedules.size();i++)
			 {
				 ScheduleEntry currentEntry = schedules.get(i);
				 // The match is case-sensitive, so an entry with status "a" is skipped.
				 if(currentEntry.getStatus().equals("A"))
				 {
					 entry = currentEntry;
					 break;
				 }
			 }
		 }
		 return entry;
	 }
	 
	 public InspectionRecord(JSONObject json)
	 {
		 // Keys are read in this order, and the first missing key throws JSONException; every
		 // later field, including schedules, keeps its default null.
		 try {
			 setInspectionId(json.getString("inspectionId"));
			 setSuggestedBy(json.getString("suggestedBy"));
			 setStatus(json.getString("status"));
			 setRemark(json.getString("remark"));
			 setName(json.getString("name"));
			 setGender(json.getString("gender"));
			 setPhoto(json.getString("photo"));
			 setCreatedTime(json.getString("createdTime"));
			 
			 // getString returns the raw value as text even when SCHEDULE holds an array, so the
			 // check below can treat "" or a JSON null (text "null") as no schedules before any
			 // parsing.
			 String schedule = json.getString("SCHEDULE");
			 if(!TextUtils.isEmpty(schedule) && !schedule.equalsIgnoreCase("null"))
			 {
					// The array is parsed from the text form of the raw value, so SCHEDULE works
					// whether it arrives as an array or as a string holding one.
					JSONArray jsonSchedule = new JSONArray(json.get("SCHEDULE").toString());
					ArrayList<ScheduleEntry> schedules = new ArrayList<ScheduleEntry>();
					for (int i = 0; i < jsonSchedule.length(); i++) 
					{
						JSONObject object = jsonSchedule.getJSONObject(i);
						// Entries are added in array order, which is the order getActiveSchedule
						// uses to choose the first match.
						ScheduleEntry entry = new ScheduleEntry(object);
						schedules.add(entry);
					}
					setSchedules(schedules);
			 }
			 else
			 {
				 // Example: "SCHEDULE": null leaves schedules null, not empty as the no-argument
				 // constructor would.
				 setSchedules((ArrayList<ScheduleEntry>)null);
			 }
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		 
	 }
}
