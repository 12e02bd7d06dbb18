/*
 * Parses the server's transmission records from JSON, either one object or a whole array, and
 * writes one back with toJSON() under the same keys. Only unittype, unitnumber, latitude and
 * longitude are required. A missing one throws JSONException, while every other key falls back to
 * a default.
 */
package com.zalnolio.starcomonlineservices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last known position of a unit. velocity is NaN and health -1 when unknown.
 */
public class StarcomTransmission
{
	public int unitType;
	public long unitNumber;
	public double latitude;
	public double longitude;
	public String address;
	public String extraHTML;
	public double uncertainty;
	public int color;
	public double velocity = Double.NaN;
	public Calendar datetime_actual;
	public int health = -1;
	public String healthMessage = "";

	public static List<StarcomTransmission> fromJSON(JSONArray ja) throws JSONException
	{
		// Sized to the array; if one element fails to parse, the exception ends the loop and no
		// list is returned.
		List<StarcomTransmission> list = new ArrayList<StarcomTransmission>(ja.length());
		for (int i=0; i<ja.length(); i++)
		{
			list.add(fromJSON(ja.getJSONObject(i)));
		}
		return list;
	}

	public static StarcomTransmission fromJSON(JSONObject jo) throws JSONException
	{
		StarcomTransmission t = new StarcomTransmission();
		t.unitType = jo.getInt("unittype");
		t.unitNumber = jo.getLong("unitnumber");
		t.latitude = jo.getDouble("latitude");
		t.longitude = jo.getDouble("longitude");
		// The null fallback leaves address and extraHTML null when their keys are absent, unlike
		// healthMessage, which falls back to an empty string.
		t.address = jo.optString("address", null);
		t.extraHTML = jo.optString("extrahtml", null);
		t.uncertainty = jo.optDouble("uncertainty", 0);
		t.color = jo.optInt("color", 0);
		t.velocity = jo.optDouble("velocity", Double.NaN);
		t.datetime_actual = Globals.convertUtcStarcomToAndroidDate(jo.optString("datetime_actual", ""));
		t.health = jo.optInt("health", -1);
		t.healthMessage = jo.optString("healthmsg", "");
		return t;
	}

	public JSONObject toJSON() throws JSONException
	{
		JsonWrapper jo = new JsonWrapper();
		jo.put("unittype", unitType);
		jo.put("unitnumber", unitNumber);
		jo.put("latitude", latitude);
		jo.put("longitude", longitude);
		jo.put("address", address);
		jo.put("extrahtml", extraHTML);
		jo.put("uncertainty", uncertainty);
		jo.put("color", color);
		jo.put("velocity", velocity);
		jo.put("datetime_actual", datetime_actual);
		jo.put("health", health);
		jo.put("healthmsg", healthMessage);
		return jo;
	}
}
