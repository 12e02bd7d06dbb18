/*
 * Base type for one command argument built from a JSON object: the constructor needs the "id" and
 * "title" strings and throws JSONException if either is missing, and sets the type to
 * COMMAND_TYPE_OTHER. argumentClicked picks a dialog and a subclass cast from commandType, and
 * makeItSo sends getValue() under id.
 */
package com.zalnolio.olympiatracking.commands;

import org.json.JSONException;
import org.json.JSONObject;

abstract class StarcomCommandParam {

    /**
     * argumentClicked switches on these values; COMMAND_TYPE_OTHER, like any value not listed,
     * cannot be edited.
     */
    public static final int COMMAND_TYPE_OTHER = -1;
    public static final int COMMAND_TYPE_SELECT = 1;
    public static final int COMMAND_TYPE_TEXT = 2;
    public static final int COMMAND_TYPE_FLOAT = 3;
    public static final int COMMAND_TYPE_LONG = 4;

    /**
     * Used as the request parameter name in makeItSo, so it must not collide with the fixed keys
     * sent there.
     */
    public String id;
    public String title;
    public int commandType;

    public StarcomCommandParam(JSONObject object) throws JSONException {
        id = object.getString("id");
        title = object.getString("title");
        commandType = COMMAND_TYPE_OTHER;
    }

    /**
     * Returns the string sent to the server for this argument; it reflects any value changed in an
     * edit dialog.
     */
    public abstract String getValue();
}
