/*
 * Builds a select-type command parameter from a JSON object. Every entry of its "options" array
 * adds its key/label pairs to an ordered map. The optional "default" key is what getValue returns,
 * and toString shows that key's label, or null when there is no default or the key is not among
 * the options.
 */
package com.zalnolio.olympiatracking.commands;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StarcomParamSelect extends StarcomCommandParam{
    public LinkedHashMap<String, String> options;
    public String defaultKey;

    public StarcomParamSelect(JSONObject object) throws JSONException {
        super(object);
        this.commandType = COMMAND_TYPE_SELECT;
        options = new LinkedHashMap<>();
        JSONArray opts = object.getJSONArray("options");
        // Each array element may hold several pairs. A key that repeats keeps its first position
        // in the map but takes the later label.
        for(int i = 0; i < opts.length(); i++) {
            JSONObject o = opts.getJSONObject(i);
            Iterator<String> keys = o.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = o.getString(key);
                options.put(key, value);
            }
        }
        if(object.has("default")) {
            defaultKey = object.getString("default");
        }
    }

    @Override
    public String getValue() {
        return defaultKey;
    }

    @Override
    public String toString() {
        return options.get(defaultKey);
    }
}
