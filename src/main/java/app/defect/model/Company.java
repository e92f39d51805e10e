/*
 * Holds a company's contact and address details read from one JSON object. Several getters take a
 * flag that chooses how an empty value is shown: true returns the empty string itself, false
 * returns a dash. Parsing stops at the first missing key, leaving that field and every later one
 * null. The flagged getters then throw NullPointerException on those null fields.
 */
package app.defect.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Company implements Serializable {


    private String regNo,telephone,logo,name,postcode,state,country,
            fullAddress,address,area,guardHouseTel,guardHouseTel2;

    public Company(JSONObject jsonObj){
        try {//companyId,companyName,companyRegNo,companyTelephone,companyLogo,companyLatitude,companyLongitude,companyAddress,companyArea,companyPostcode,companyState,companyCountry
            // companyId, companyLatitude and companyLongitude are read but not kept, so they only
            // have to be present.
            jsonObj.getString("companyId");
            name = jsonObj.getString("companyName");
            regNo = jsonObj.getString("companyRegNo");
            telephone = jsonObj.getString("companyTelephone");
            logo = jsonObj.getString("companyLogo");
            jsonObj.getString("companyLatitude");
            jsonObj.getString("companyLongitude");
            address = jsonObj.getString("companyAddress");
            area = jsonObj.getString("companyArea");
            postcode = jsonObj.getString("companyPostcode");
            state = jsonObj.getString("companyState");
            country = jsonObj.getString("companyCountry");

            fullAddress = jsonObj.getString("fullAddress");
            guardHouseTel = jsonObj.getString("guardHouseTel");
            guardHouseTel2 = jsonObj.getString("guardHouseTel2");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a regNo of "" gives "" with isNull true and "-" with isNull false; a non-empty
     * regNo is returned unchanged either way.
     */
    public String getRegNo(boolean isNull) {
        return regNo.equalsIgnoreCase("") ? isNull ? regNo : "-" : regNo;
    }

    public String getTelephone(boolean isNull) {
        return telephone.equalsIgnoreCase("") ? isNull ? telephone : "-" : telephone;
    }

    public String getCountry() {
        return country;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getState() {
        return state;
    }

    /**
     * Takes no flag and maps an empty address to a dash every time.
     */
    public String getFullAddress() {
        return fullAddress.equalsIgnoreCase("") ? "-" : fullAddress;
    }

    public String getGuardHouseTel(boolean isNull) {
        return guardHouseTel.equalsIgnoreCase("") ? isNull ? guardHouseTel : "-" : guardHouseTel;

    }

    public String getGuardHouseTel2(boolean isNull) {
        return guardHouseTel2.equalsIgnoreCase("") ? isNull ? guardHouseTel2 : "-" : guardHouseTel2;
    }

    public String getAddress() {
        return address;
    }

    public String getArea() {
        return area;
    }

}
