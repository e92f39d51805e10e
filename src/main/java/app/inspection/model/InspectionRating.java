/*
 * Builds a rating from a JSON object and keeps its createdTime text, which getReviewDate also
 * returns under another name. A missing key throws JSONException, which is only printed and stops
 * the remaining reads.
 */
package app.inspection.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionRating implements Serializable{
	private String createdTime;
	public InspectionRating(JSONObject json)
	{
		try {
			setRating(json.getString("rating"));
			setRemark(json.getString("remark"));
			// createdTime is read last, so a missing "rating" or "remark" key leaves it null.
			setCreatedTime(json.getString("createdTime"));
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public void setRating(String rating) {
		
	}

	public void setRemark(String remark) {
		
	}

	// Other names the screens call these by.

	public String getReviewDate() { return getCreatedTime(); }
}
