/*
 * Models an inspection ticket parsed from JSON: text fields, four "Y" text flags, a list of
 * DefectReport cases, an optional joint inspection ScheduleInfo and an optional
 * InspectionSignature. Each nested part is read as text first and left null when empty or "null".
 * After parsing, callers run updateCanClose with the viewer's role to compute canClose, which
 * stays false until then; canOverrideByCrm and getOpenCases answer other questions from the same
 * state without changing it.
 */
package app.inspection.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import com.ixririx.ioicommunity.utils.CommonUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionTicket implements Serializable{

	public InspectionTicket(JSONObject json)
	{
		// Keys are read in this order and the first missing one throws JSONException, which is
		// only printed; every field after it keeps its default (null or false) and no nested part
		// is read.
		try {
		setTicketNo(json.getString("ticketNo"));
		setLotNo(json.getString("lotNo"));
		setUnitId(json.getString("unitId"));
		setUnit(json.getString("unit"));
		setName(json.getString("name"));
		setRelationship(json.getString("relationship"));
		setDayTaken(json.getString("dayTaken"));
		setStatus(json.getString("status"));
		// Flag texts are compared to "Y" ignoring case; anything else, such as "N", gives false,
		// and a JSON null arrives from getString as "null" and so also gives false.
		setRequireJointInspectionFromText(json.getString("requireJointInspection"));
		setAllowOwnerClose(json.getString("allowOwnerClose"));
		setCreatedTime(json.getString("createdTime"));
		setHadLinkedDefectFromText(json.getString("hadLinkedDefect"));
		setReopened(json.getString("reopened"));
		setDueDate(json.getString("dueDate"));

		String cases = json.getString("CASE");
		// getString gives the raw value's text, so "" or "null" means no cases and the list stays
		// null, not empty.
		if(!TextUtils.isEmpty(cases) && !cases.equalsIgnoreCase("null"))
		{
			 JSONArray jsonCases = new JSONArray(json.get("CASE").toString());
			 ArrayList<DefectReport> cases2 = new ArrayList<DefectReport>();
			 for (int i = 0; i < jsonCases.length(); i++) 
			 {
				 JSONObject object = jsonCases.getJSONObject(i);
				 DefectReport entry = new DefectReport(object);
				 cases2.add(entry);
			 }
			 setCases(cases2);
		}
		else
		{
			setCases((ArrayList<DefectReport>) null);
		}

		String jointInspection = json.getString("JOINT_INSPECTION");
		if(!TextUtils.isEmpty(jointInspection) && !jointInspection.equalsIgnoreCase("null"))
		{
			 JSONObject jsonJoint = new JSONObject(json.get("JOINT_INSPECTION").toString());
			 ScheduleInfo joint2 = new ScheduleInfo(jsonJoint);
			 setJointInspection(joint2);
		}
		else
		{
			setJointInspection((ScheduleInfo) null);
		}
		
		String signature = json.getString("SIGNATURE");
		if(!TextUtils.isEmpty(signature) && !signature.equalsIgnoreCase("null"))
		{
			 JSONObject jsonSignature = new JSONObject(json.get("SIGNATURE").toString());
			 InspectionSignature signature2 = new InspectionSignature(jsonSignature);
			 setSignature(signature2);
		}
		else
		{
			setSignature((InspectionSignature) null);
		}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	private String ticketNo;
	private String lotNo;
	private String unit;
	private String name;
	private String relationship;
	private String dayTaken;
	private String status;
	private String createdTime;
	private String dueDate;
	private ScheduleInfo jointInspection;
	private InspectionSignature signature;
	private ArrayList<DefectReport> cases;
	private boolean canClose;
	/**
	 * Resets canClose to false first, so any path that does not reach a setCanClose(true) leaves
	 * false. A CRM viewer can close only with crmPermission and a close mode of "DMT" in any case;
	 * any other viewer can close only when allowOwnerClose is set. When a joint inspection is
	 * required, that role rule applies only after the joint inspection has been scheduled and its
	 * detail status is exactly "A".
	 */
	public void updateCanClose(boolean isCRM, boolean crmPermission, String inspectionCloseMode)
	{
		setCanClose(false);
		// Example: requireJointInspection true, isCRM false, allowOwnerClose true and a scheduled
		// joint inspection with detail status "P" gives false; with status "A" it gives true.
		if(isRequireJointInspection())
		{
			// A null joint inspection, detail or status, or a null close mode for a permitted CRM
			// viewer, throws NullPointerException here, which is caught and leaves canClose false.
			try
			{
			if(getJointInspection().isHadScheduled())
			{
				if(getJointInspection().getDetail().getStatus().equals("A"))
				{
					if(isCRM)
					{
						if(crmPermission)
						{
							if(inspectionCloseMode.equalsIgnoreCase("DMT"))
							{
								setCanClose(true);
							}
							else
							{
								setCanClose(false);
							}
						}
						else
						{
							setCanClose(false);
						}
					}
					else
					{
						if(isAllowOwnerClose())
						{
							setCanClose(true);
						}
						else
						{
							setCanClose(false);
						}
					}
				}
				else
				{
					setCanClose(false);
				}
			}
			else
			{
				setCanClose(false);
			}
			}
			catch(NullPointerException ex)
			{
				setCanClose(false);
				ex.printStackTrace();
			}
		}
		else
		{
			// Here a permitted CRM viewer needs a non-null inspectionCloseMode, since no exception
			// is caught on this branch.
			if(isCRM)
			{
				if(crmPermission)
				{
					if(inspectionCloseMode.equalsIgnoreCase("DMT"))
					{
						setCanClose(true);
					}
					else
					{
						setCanClose(false);
					}
				}
				else
				{
					setCanClose(false);
				}
			}
			else
			{
				if(isAllowOwnerClose())
				{
					setCanClose(true);
				}
				else
				{
					setCanClose(false);
				}
			}
		}
	}
	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public void setUnitId(String unitId) {
		
	}

	public String getDayTaken() {
		return dayTaken;
	}

	public void setDayTaken(String dayTaken) {
		this.dayTaken = dayTaken;
	}

	public ScheduleInfo getJointInspection() {
		return jointInspection;
	}
	public String getLotNo() 
	{
		return lotNo;
	}
	public String getName() 
	{
		return CommonUtilities.encryptString(name);
	}
	public void setLotNo(String lotNo) {
		this.lotNo = lotNo;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getRelationship() 
	{
		return relationship;
	}
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public InspectionSignature getSignature() {
		return signature;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public String getUnit() 
	{
		return CommonUtilities.encryptString(unit);
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getDueDate() 
	{
		return dueDate;
	}

	public void setDueDate(String dueDate) 
	{
		this.dueDate = dueDate;
	}
	
	public boolean isHadLinkedDefect() 
	{
		return hadLinkedDefect;
	}
	
	public boolean isRequireJointInspection() 
	{
		return requireJointInspection;
	}
	
	public boolean isCanClose() {
		return canClose;
	}
	public void setCanClose(boolean canClose) 
	{
		this.canClose = canClose;
	}
	
	public boolean isAllowOwnerClose() {
		return allowOwnerClose;
	}
	
	private boolean allowOwnerClose;
	public void setAllowOwnerCloseFlag(boolean input) 
	{
		this.allowOwnerClose = input;
	}
	
	

/**
 * The close mode is checked only after both booleans are true, so it may be null when either is
 * false. Example: "crm" with notReopened true gives true, while "DMT" gives false here even though
 * updateCanClose allows closing with it.
 */
public boolean canOverrideByCrm(boolean isCRM, boolean crmPermission, String inspectionCloseMode)
{
	return isCRM && crmPermission && inspectionCloseMode.equalsIgnoreCase("CRM") && isNotReopened();
}

// Cases whose status is "N".
public ArrayList<DefectReport> getOpenCases()
{
	// Always returns a new list, empty when cases is null, so callers can iterate without a null
	// check; the matching is case-sensitive.
	ArrayList<DefectReport> openCases = new ArrayList<DefectReport>();
	 if(cases != null)
	 {
		 for(int i = 0; i < cases.size(); i++)
		 {
			 DefectReport caseEntry = cases.get(i);
			 if(caseEntry.getStatus().equals("N")) {
				 openCases.add(caseEntry);
			 }
		 }
	 }
	 return openCases;
}

/**
 * Defaults to false until setReopened runs, so canOverrideByCrm returns false for a ticket whose
 * reopened value was never read.
 */
private boolean notReopened;
 public boolean isNotReopened() {
	return notReopened;
}

private boolean requireJointInspection;
private boolean hadLinkedDefect;
 
 public void setHadLinkedDefectFlag(boolean input)
 {
	 this.hadLinkedDefect = input;
 }
 
 public void setRequireJointInspectionFlag(boolean input)
 {
	 this.requireJointInspection = input;
 }
	 /**
	  * This and the two parsers below use equalsIgnoreCase, so "y" also counts as true; a null
	  * input throws NullPointerException.
	  */
	 public void setHadLinkedDefectFromText(String string)
	 {
		 if(string.equalsIgnoreCase("Y"))
		 {
			 setHadLinkedDefectFlag(true);
		 }
		 else
		 {
			 setHadLinkedDefectFlag(false);
		 }
	 }
	 public void setRequireJointInspectionFromText(String string)
	 {
		 if(string.equalsIgnoreCase("Y"))
		 {
			 setRequireJointInspectionFlag(true);
		 }
		 else
		 {
			 setRequireJointInspectionFlag(false);
		 }
	 }
	 public void setAllowOwnerClose(String string)
	 {
		 if(string.equalsIgnoreCase("Y"))
		 {
			 setAllowOwnerCloseFlag(true);
		 }
		 else
		 {
			 setAllowOwnerCloseFlag(false);
		 }
	 }
	 
	 // "Y" marks a reopened ticket; stored inverted as notReopened.
	 public void setReopened(String string)
	 {
		 // Example: "Y" or "y" gives notReopened false; "N", "" or "null" gives true.
		 if(string.equalsIgnoreCase("Y"))
		 {
			 notReopened = false;
		 }
		 else
		 {
			 notReopened = true;
		 }
	 }
	 public ArrayList<DefectReport> getCases() 
	 {
		 return cases;
	 }
	 public void setCases(ArrayList<DefectReport> cases)
	 {
		 this.cases = cases;
	 }
	 public void setJointInspection(ScheduleInfo jointInspection)
	 {
		this.jointInspection = jointInspection;
	 }
	 public void setSignature(InspectionSignature signature) 
	 {
		this.signature = signature;
	 }
	

	// Other names the screens call these by.

	public ArrayList<DefectReport> getDefectItems() { return getCases(); }
}
