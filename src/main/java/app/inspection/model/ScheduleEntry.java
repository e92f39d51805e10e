/*
 * Holds one schedule entry's id, date and status as text, read from JSON or set to "" by the
 * no-argument constructor. InspectionRecord builds these from its SCHEDULE array and picks the
 * first one whose status is "A".
 */
package app.inspection.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleEntry implements Serializable{
	public ScheduleEntry()
	{
		setId("");
		setDate("");
		setStatus("");
	}
	
	private String id;
	private String date;
	private String status;
	public String getDate() {
		return date;
	}
	public String getId() 
	{
		return id;
	}
	public String getStatus()
	{
		return status;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setId(String id) 
	{
		this.id = id;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public ScheduleEntry(JSONObject json)
	{
		
		// A missing key stops the reads there; without "date", for example, both date and status
		// stay null rather than "".
		try {
			setId(json.getString("id"));
			setDate(json.getString("date"));
			setStatus(json.getString("status"));
		} catch (JSONException e) 
		{
			
			e.printStackTrace();
		}
	}
	

	// Other names the screens call these by.

	public String getDateTime() { return getDate(); }
}
