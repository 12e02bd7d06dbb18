/*
 * Holds a decimal command parameter read from its JSON description and gives its value back as
 * text through getValue() and toString().
 */
package com.zalnolio.olympiatracking.commands;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decimal number parameter ("float"). Without "default" the value is 0.
 */
class StarcomParamDouble extends StarcomCommandParam {
    public Double value;

    public StarcomParamDouble(JSONObject param) throws JSONException {
        super(param);
        this.commandType = COMMAND_TYPE_FLOAT;
        // optDouble also falls back to 0 when "default" is present but is not a number.
        value = param.optDouble("default", 0);
    }

    @Override
    public String getValue() {
        // A Double prints with a decimal point, for example "12.5", or "0.0" for the default.
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
