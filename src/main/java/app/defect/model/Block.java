/*
 * Builds a block from JSON: its id from blockStreetId, its name, and a list of Unit objects. The
 * units come from the Unit value, whose text is parsed again as a JSON array of unit objects.
 */
package app.defect.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Block{

    private String id,name;
    private ArrayList<Unit> units = new ArrayList<Unit>();

    public Block(JSONObject jsonObj){

        try {
            id = jsonObj.getString("blockStreetId");
            // The value is discarded, but the call still throws if type is absent, which skips
            // name and the units.
            jsonObj.getString("type");
            name = jsonObj.getString("name");

            // A literal null, in any case, leaves units empty. An element that is not an object
            // stops the loop, and the units added before it are kept.
            if(!jsonObj.getString("Unit").equalsIgnoreCase("null")){
                String jsonArr = jsonObj.getString("Unit");
                JSONArray unitArray = new JSONArray(jsonArr);
                for (int unit = 0; unit < unitArray.length(); unit++) {
                    JSONObject unitObj = unitArray.getJSONObject(unit);
                    units.add(new Unit(unitObj));
                }
            }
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

    public ArrayList<Unit> getUnits() {
        return units;
    }
}
