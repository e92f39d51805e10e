/*
 * Holds a person's profile fields, filled by one of two constructors. The one-argument form reads
 * only id, name, gender and photo. The two-argument form takes the id from its type argument and
 * reads the rest, including the contact and document fields. Flagged getters show an empty value
 * either as itself or as a dash.
 */
package app.defect.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Person implements Serializable {

    private String id,name,gender,photo,position,email,mobile,nationality,passport,permit;

    /**
     * Leaves position, email, mobile, nationality, passport and permit null, so the flagged
     * getters for those fields throw NullPointerException on a person built this way.
     */
    public Person(JSONObject jsonObj){
        try {
            id = jsonObj.getString("id");
            name = jsonObj.getString("name");
            gender = jsonObj.getString("gender");
            photo = jsonObj.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPosition() {
        return position;
    }

    /**
     * isNull true keeps an empty email as ""; false turns it into "-".
     */
    public String getEmail(boolean isNull) {
        return email.equalsIgnoreCase("") ? isNull ? email : "-" : email;
    }

    public String getMobile(boolean isNull) {
        return mobile.equalsIgnoreCase("") ? isNull ? mobile : "-" : mobile;
    }

    public String getNationality(boolean isNull) {
        return nationality.equalsIgnoreCase("") ? isNull ? nationality : "-" : nationality;
    }

    public String getPassport(boolean isNull) {
        return passport.equalsIgnoreCase("") ? isNull ? passport : "-" : passport;
    }

    public String getPermit(boolean isNull) {
        return permit.equalsIgnoreCase("") ? isNull ? permit : "-" : permit;
    }

    /**
     * The id comes from the type argument, not from JSON. A missing key stops parsing and leaves
     * the later fields null; for example, with no passport key, passport, permit and photo stay
     * null.
     */
    public Person(String type,JSONObject jsonObj){

        try {
            id = type;
            name = jsonObj.getString("name");
            gender = jsonObj.getString("gender");
            nationality = jsonObj.getString("nationality");
            email = jsonObj.getString("email");
            mobile = jsonObj.getString("mobile");
            position = jsonObj.getString("position");
            passport = jsonObj.getString("passport");
            permit = jsonObj.getString("permit");
            photo = jsonObj.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Other names the screens call these by.

    public String getIdNo(boolean isNull) { return getPassport(isNull); }
    /**
     * Like getIdNo above, passes the flag through unchanged, so the empty-to-dash rule is the same
     * as for getPermit.
     */
    public String getWorkingPermit(boolean isNull) { return getPermit(isNull); }
    public String getPhotoName() { return getPhoto(); }
}
