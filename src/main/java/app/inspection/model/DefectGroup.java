/*
 * Builds a defect group from JSON: its id, its type and a list of DefectItem objects. The items
 * come from the ITEM value, whose text is parsed again as a JSON array.
 */
package app.inspection.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectGroup{

    private String id,type;
    private ArrayList<DefectItem> items = new ArrayList<DefectItem>();

    public DefectGroup(JSONObject jsonObj){
        try {
            id = jsonObj.getString("id");
            type = jsonObj.getString("type");
            // A literal null, in any case, leaves items empty. An element that is not an object
            // stops the loop, and the earlier items are kept.
            if(!jsonObj.getString("ITEM").equalsIgnoreCase("null")){
                String jsonArr = jsonObj.getString("ITEM");
                JSONArray itemArray = new JSONArray(jsonArr);
                for (int ite = 0; ite < itemArray.length(); ite++) {
                    JSONObject itemObj = itemArray.getJSONObject(ite);
                    items.add(new DefectItem(itemObj));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DefectItem> getItems() {
        return items;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
