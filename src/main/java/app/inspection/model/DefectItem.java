/*
 * Reads a defect item's id and item text from JSON. code is read and discarded, so a missing code
 * key leaves item null.
 */
package app.inspection.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectItem{

    private String id,item;

    public DefectItem(JSONObject jsonObj){
        try {
            id = jsonObj.getString("id");
            jsonObj.getString("code");
            item = jsonObj.getString("item");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getItem() {
        return item;
    }
}
