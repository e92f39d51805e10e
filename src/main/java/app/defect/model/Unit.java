/*
 * Builds a unit from JSON: property id, unit number, status and the residents listed under it.
 * Residents arrive nested two levels deep. Residents is an array whose first element holds a
 * Resident array of resident objects, and each of those becomes a Resident.
 */
package app.defect.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements Serializable {

    private String propertyId,unitNo,status;
    private ArrayList<Resident> residents = new ArrayList<Resident>();

    public Unit(JSONObject jsonObj){

        try {//"Residents":[{"Resident":[{"residentId","residentName","residentType"}]
            propertyId = jsonObj.getString("propertyid");
            unitNo = jsonObj.getString("unit");
            status = jsonObj.getString("status");


            if(!jsonObj.getString("Residents").equalsIgnoreCase("null")){

                String jsonArr = jsonObj.getString("Residents");
                JSONArray residentArray = new JSONArray(jsonArr);
                // Only the first wrapper element is read and any others are ignored. An empty
                // Residents array throws here and leaves residents empty.
                JSONObject resObj = residentArray.getJSONObject(0);

                // A literal null at either level, in any case, leaves the list empty without an
                // error.
                if(!resObj.getString("Resident").equalsIgnoreCase("null")){

                    String resArr = resObj.getString("Resident");
                    JSONArray resArray = new JSONArray(resArr);
                    for (int res = 0; res < resArray.length(); res++) {
                        JSONObject resObjs = resArray.getJSONObject(res);
                        residents.add(new Resident(resObjs));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public ArrayList<Resident> getResidents() {
        return residents;
    }

    public String getStatus() {
        return status;
    }
}
