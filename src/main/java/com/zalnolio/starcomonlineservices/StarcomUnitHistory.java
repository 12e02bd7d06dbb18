package com.zalnolio.starcomonlineservices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a unit's history report (get_report_data). ignition is -1 when unknown, 0 off and 1
 * on; int_lights holds the colour the map drew the row in.
 */
public class StarcomUnitHistory
{
	public Calendar datetime_actual;
	public double latitude;
	public double longitude;
	public int ignition = -1;
	public int int_lights;
	public double mileage;
	public String reasonStr;
	public String velocityStr;
	public String internalTemperatureStr;
	public String externalTemperatureStr;
	public String humidityStr;
	public String internalBattery;

	public static List<StarcomUnitHistory> fromJSON(JSONArray ja) throws JSONException
	{
		List<StarcomUnitHistory> list = new ArrayList<StarcomUnitHistory>(ja.length());
		for (int i=0; i<ja.length(); i++)
		{
			list.add(fromJSON(ja.getJSONObject(i)));
		}
		return list;
	}

	public static StarcomUnitHistory fromJSON(JSONObject jo) throws JSONException
	{
		StarcomUnitHistory h = new StarcomUnitHistory();
		h.datetime_actual = Globals.convertUtcStarcomToAndroidDate(jo.optString("datetime_actual", ""));
		// Never null: a missing time reads as the current time.
		if (h.datetime_actual == null)
			h.datetime_actual = Calendar.getInstance();
		h.latitude = jo.getDouble("latitude");
		h.longitude = jo.getDouble("longitude");
		h.ignition = jo.optInt("ignition", -1);
		h.mileage = jo.optDouble("mileage", 0);
		h.reasonStr = jo.optString("reason", "");
		h.velocityStr = jo.optString("velocity", "");
		h.internalTemperatureStr = jo.optString("internaltemperature", "");
		h.externalTemperatureStr = jo.optString("externaltemperature", "");
		h.humidityStr = jo.optString("humidity", "");
		h.internalBattery = jo.optString("internalbattery", "");
		return h;
	}
}
