/*
 * Holds a free-text command parameter whose value starts as the JSON "default" string, or null
 * when there is none, and is returned by both getValue and toString.
 */
package com.zalnolio.olympiatracking.commands;

import org.json.JSONException;
import org.json.JSONObject;

class StarcomParamText extends StarcomCommandParam {
    public String value;

    public StarcomParamText(JSONObject param) throws JSONException {
        super(param);
        this.commandType = COMMAND_TYPE_TEXT;
        if(param.has("default")) {
            value = param.getString("default");
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
