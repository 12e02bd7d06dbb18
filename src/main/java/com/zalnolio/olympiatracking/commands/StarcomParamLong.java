/*
 * Holds a whole-number command parameter read from its JSON description and gives its value back
 * as text through getValue() and toString().
 */
package com.zalnolio.olympiatracking.commands;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whole number parameter ("int"). Without "default" the value is 0.
 */
class StarcomParamLong extends StarcomCommandParam {
    public Long value;

    public StarcomParamLong(JSONObject param) throws JSONException {
        super(param);
        this.commandType = COMMAND_TYPE_LONG;
        // optLong drops the fraction of a decimal default, for example 12.7 gives 12.
        value = param.optLong("default", 0);
    }

    @Override
    public String getValue() {
        // Gives plain digits, for example "12".
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
