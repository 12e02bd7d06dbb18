/*
 * Parses the server's JSON list of unit commands. loadCommands builds one command per array
 * element. Each command reads its id and title, an auth flag and, when present, a params array.
 * getParams turns that array into typed parameter objects chosen by each entry's "type" field.
 */
package com.zalnolio.olympiatracking.commands;

import android.util.Log;

import com.zalnolio.starcomonlineservices.Globals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StarcomUnitCommand {
    private static final String TAG = "UnitCommand";
    public String id;
    public String title;
    public boolean auth;
    public List<StarcomCommandParam> params;

    public StarcomUnitCommand(JSONObject command) throws JSONException {
        this.id = command.getString("id");
        this.title = command.getString("title");
        this.auth = true;
        if(command.has("auth")) {
            // Auth is true when the key is absent. When it is present, auth stays true only if the
            // parsed value equals 1.
            this.auth = (Globals.parseInt(command.getString("auth"), 1) == 1);
        }
        // Without a params key the list stays null rather than empty.
        if(command.has("params")) {
            this.params = getParams(command.getJSONArray("params"));
        }
    }

    static private List<StarcomCommandParam> getParams(JSONArray array) throws JSONException {
        List<StarcomCommandParam> result = new ArrayList<>(array.length());
        for(int i = 0, l = array.length(); i < l; i++) {
            JSONObject param = array.getJSONObject(i);
            String type = param.getString("type");
            switch (type) {
                case "select":
                    result.add(new StarcomParamSelect(param));
                    break;
                case "text":
                    result.add(new StarcomParamText(param));
                    break;
                case "float":
                    result.add(new StarcomParamDouble(param));
                    break;
                case "int":
                    result.add(new StarcomParamLong(param));
                    break;
                // Unknown types are logged and skipped, so the result can be shorter than the
                // array.
                default:
                    Log.d(TAG, "WTF, wrong crap from server");
            }
        }
        return result;
    }

    static public List<StarcomUnitCommand> loadCommands(String json) throws JSONException {
        List<StarcomUnitCommand> result = new ArrayList<>();
        // Any malformed element throws JSONException, so one bad command fails the whole load.
        JSONArray array = new JSONArray(json);
        for(int i = 0; i < array.length(); i++) {
            JSONObject command = array.getJSONObject(i);
            result.add(new StarcomUnitCommand(command));
        }
        return result;
    }
}
