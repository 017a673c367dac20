/*
 * Holds the user's email, PIN, activation code and activation state, and converts them to and from
 * a JSON object that stores the PIN under the key "pwd".
 */
package com.image.securelocker;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public UserData() {
    }

    public String email = "", pin = "", activationCode = "";
    Boolean activated = false;

    /**
     * A missing or mistyped key stops parsing at that point, keeping the fields read so far and
     * the defaults for the rest.
     */
    public static UserData fromJSON(JSONObject jObj) {
        UserData u = new UserData();
        try {
            u.email = jObj.getString("email");
            u.pin = jObj.getString("pwd");
            u.activationCode = jObj.getString("activationCode");
            u.activated = jObj.getBoolean("activated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return u;
    }

    public JSONObject toJSON() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("email", email);
            jObj.put("pwd", pin);
            jObj.put("activationCode", activationCode);
            jObj.put("activated", activated);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj;
    }
}
