/*
 * Models one notification about a unit, identified by unitType and unitNumber. It moves between
 * JSON objects and arrays, Intent extras, and Calendar values. Both epoch fields hold milliseconds
 * in memory. The JSON reader takes the actual time from a UTC date string, while the Intent form
 * carries it as whole seconds. On input, arrival time and read flag are optional and default to
 * the current time and false.
 */
package com.zalnolio.starcomonlineservices;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarcomNotification
{
	public String message;
	public long unitNumber;
	public int unitType;
	public long id;
	public long actualEpoch;
	public long arrivalEpoch;
	private static final String TAG = "StarcomNotification";
	public String reason;
	public double longitude;
	public double latitude;
	public boolean isRead = false;
	
	public static List<StarcomNotification> fromJsonArray(JSONArray ja) throws JSONException
	{
		// The list keeps the array's order. Any malformed element throws, and no partial list is
		// returned.
		List<StarcomNotification> notifications = new ArrayList<StarcomNotification>(ja.length());
		for (int i=0; i <ja.length(); i++)
		{
			notifications.add(i, fromJson(ja.getJSONObject(i)));
		}
		return notifications;
	}
	
	private static StarcomNotification fromJson(JSONObject jo) throws JSONException
	{
		StarcomNotification notification = new StarcomNotification();
		notification.id = jo.getLong("id");
		notification.message = jo.getString("message");
		notification.reason = jo.getString("reason");
		notification.unitType = jo.getInt("unittype");
		notification.unitNumber = jo.getLong("unitnumber");
		notification.longitude = jo.getDouble("longitude");
		notification.latitude = jo.getDouble("latitude");
		// The UTC date string is parsed and kept as epoch milliseconds.
		notification.actualEpoch = Globals.convertUtcStarcomToAndroidDate(jo.getString("datetime_actual")).getTimeInMillis();
		// optLong falls back to the current time when the key is absent or not a number.
		notification.arrivalEpoch = jo.optLong("datetime_arrival", System.currentTimeMillis());
		notification.isRead = jo.optBoolean("isread", false);
		return notification;
		
	}
	
	public JSONObject toJson() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("id", this.id);
		jo.put("message", this.message);
		jo.put("reason", this.reason);
		jo.put("unittype", this.unitType);
		jo.put("unitnumber", this.unitNumber);
		jo.put("longitude", this.longitude);
		jo.put("latitude", this.latitude);
		// Written as the decimal string of the millisecond epoch.
		jo.put("datetime_actual", Long.toString(actualEpoch));
		jo.put("datetime_arrival", this.arrivalEpoch);
		jo.put("isread", this.isRead);
		return jo;
	}
	
	public static StarcomNotification fromIntent(Intent it)
	{
		StarcomNotification msg = new StarcomNotification();
		
        // toIntent writes no id, so ids do not survive the Intent form and -1 is used.
        msg.id = -1;
        msg.message = it.getStringExtra("message");
        // Each string extra is parsed with 0 given as the default value.
        msg.unitNumber = Globals.parseLong(it.getStringExtra("unitnumber"), 0);
        msg.unitType = Globals.parseInt(it.getStringExtra("unittype"), 0);
        msg.longitude = Globals.parseDouble(it.getStringExtra("longitude"), 0);
        msg.latitude = Globals.parseDouble(it.getStringExtra("latitude"), 0);
        // The extra holds seconds, so "5" becomes 5,000 ms.
        msg.actualEpoch = 1000*Globals.parseLong(it.getStringExtra("datetime_actual"), 0);
        msg.reason = it.getStringExtra("reason");
        msg.arrivalEpoch = it.getLongExtra("arrivalEpoch", System.currentTimeMillis());
        msg.isRead = it.getBooleanExtra("isread", false);
        
        return msg;
	}

	public Intent toIntent()
	{
		Intent it = new Intent();
		
		it.putExtra("message", message);
		it.putExtra("unitnumber", Long.toString(unitNumber));
		it.putExtra("unittype", Integer.toString(unitType));
		it.putExtra("longitude", Double.toString(longitude));
		it.putExtra("latitude", Double.toString(latitude));
		// Seconds are truncated: 5,678 ms is sent as "5" and comes back from fromIntent as 5,000
		// ms.
		it.putExtra("datetime_actual", Long.toString(actualEpoch/1000));
		// Sent as a long extra, not a string like the other numbers, and fromIntent reads it back
		// with getLongExtra.
		it.putExtra("arrivalEpoch", arrivalEpoch);
		it.putExtra("isread", isRead);

		return it;
	}
	
	public static String toString(StarcomNotification[] msgs) throws JSONException
	{
		JSONArray ja = new JSONArray();
		for (int i=0; i < msgs.length; i++)
		{
			ja.put(msgs[i].toJson());
		}
		// Both overloads pretty-print with a two-space indent.
		return ja.toString(2);
	}
	
	public static String toString(List<StarcomNotification> msgs) throws JSONException
	{
		JSONArray ja = new JSONArray();
		for (StarcomNotification msg : msgs)
		{
			ja.put(msg.toJson());
		}
		return ja.toString(2);
	}
	
	/**
	 * Returns a new Calendar in the default time zone set to the stored instant, so callers can
	 * change it freely.
	 */
	public Calendar getArrivalDate()
	{
		Date d = new Date(arrivalEpoch);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}
	
	public Calendar getActualDate()
	{
		Date d = new Date(actualEpoch);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}
	
}
