/*
 * Carries four string fields of a transmission (location, received, reason, state) and converts
 * them to and from a flat JSON object.
 */
package com.zalnolio.olympiatracking.commands;

import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionDetails {
    public String location;
    public String received;
    public String reason;
    public String state;

    public String toJson( ) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("location", location);
        object.put("received", received);
        object.put("reason", reason);
        object.put("state", state);
        return object.toString();
    }

    public TransmissionDetails() {
    }

    public TransmissionDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // All four keys are required: getString throws JSONException when any one of them is
        // missing.
        location = object.getString("location");
        received = object.getString("received");
        reason = object.getString("reason");
        state = object.getString("state");
    }
}
