/*
 * Holds one monitoring row (time, name, driver, event, address) and converts it to and from JSON.
 * Both directions use the same key names. Arrays are converted element by element in index order.
 */
package com.zalnolio.starcomonlineservices;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringEntry
{
	private Calendar when;
	private String name;
	private String driver;
	private String event;
	private String address;

	public JSONObject toJSON() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("datetime", Globals.convertToStarcomDateTime(when));
		jo.put("name", name);
		jo.put("driver", driver);
		jo.put("event", event);
		jo.put("address", address);
		return jo;
	}
	
	public static JSONArray toJSON(MonitoringEntry[] arr) throws JSONException
	{
		JSONArray ja = new JSONArray();
		for (int i=0; i<arr.length; i++)
		{
			ja.put(i, arr[i].toJSON());
		}
		return ja;
	}
	
	public static MonitoringEntry[] fromJSON(JSONArray ja) throws JSONException
	{
		// A null array yields an empty result rather than null.
		int len = 0;
		if (null != ja)
			len = ja.length();
		MonitoringEntry[] arr = new MonitoringEntry[len];
		for (int i=0; i<len; i++)
		{
			arr[i] = fromJSON(ja.getJSONObject(i));
		}
		
		return arr;
	}
	
	/**
	 * Every key is required: getString throws JSONException when one is missing, which fails the
	 * whole array parse.
	 */
	public static MonitoringEntry fromJSON(JSONObject jo) throws JSONException
	{
		MonitoringEntry me = new MonitoringEntry();
		me.when = Globals.convertLtzStarcomToAndroidDate(jo.getString("datetime"));
		me.name = jo.getString("name");
		me.driver = jo.getString("driver");
		me.event = jo.getString("event");
		me.address = jo.getString("address");
		return me;
	}
	 
}
