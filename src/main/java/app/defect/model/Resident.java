/*
 * Holds one resident's id, name and type from the residentId, residentName and residentType keys.
 * A missing key stops parsing and leaves that field and the later ones null.
 */
package app.defect.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Resident implements Serializable {

    private String id,name,type;

    public Resident(JSONObject jsonObj){

        try {//residentId,residentName,residentType
            id = jsonObj.getString("residentId");
            name = jsonObj.getString("residentName");
            type = jsonObj.getString("residentType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
