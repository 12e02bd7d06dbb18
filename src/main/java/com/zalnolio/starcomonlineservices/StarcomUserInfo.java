/*
 * Reads the account's settings from JSON where no key is required, so an empty object yields every
 * default.
 */
package com.zalnolio.starcomonlineservices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged in user's account, as get_userinfo returns it.
 */
public class StarcomUserInfo
{
	public String logoURL;
	public int mapType;
	public int distanceUnits;
	public boolean allowCommands;
	public boolean allowStatus;
	public boolean addUnitsByCode;

	public static StarcomUserInfo fromJSON(JSONObject jo) throws JSONException
	{
		StarcomUserInfo info = new StarcomUserInfo();
		info.logoURL = jo.optString("logourl", "");
		info.mapType = jo.optInt("maptype", 0);
		// -1 is the value when the server sends no distance units, unlike mapType, which falls
		// back to 0.
		info.distanceUnits = jo.optInt("distanceunits", -1);
		// The flags are read as strings and handed to Globals.getBoolean, with "0" passed for any
		// flag that is missing.
		info.allowCommands = Globals.getBoolean(jo.optString("allowcommands", "0"));
		info.allowStatus = Globals.getBoolean(jo.optString("allowstatus", "0"));
		info.addUnitsByCode = Globals.getBoolean(jo.optString("addunitsbycode", "0"));
		return info;
	}
}
