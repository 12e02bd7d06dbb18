/*
 * Holds one notification rule (a name, unit type, unit numbers, enabled weekdays, reason codes and
 * a daily time window) and converts it to and from JSON. The window travels as minutes after
 * midnight: toJSON flattens each Time to hour*60+minute, and fromJSON rebuilds each Time through
 * Globals.convertDayOffsetToTime. The unit numbers, weekdays and reasons pass through matching
 * pairs of Globals helpers.
 */
package com.zalnolio.starcomonlineservices;

import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarcomNotificationDefinition {
	private static final String TAG = "StarcomNotificationDef";
	
	public String name = "";
	public int unitType = 9;
	public long[] unitNumbers = new long[0]; 
	public boolean[] enabledWeekDays = new boolean[]{true, true, true, true, true, true, true};
	public int[] enabledReasons = new int[0];
	
	public Time startTime;
	public Time endTime;
	
	/**
	 * The default window is 0 to 1439 minutes, which is 00:00 to 23:59 (23*60+59), so a new rule
	 * covers the whole day, and all seven weekdays start enabled.
	 */
	public StarcomNotificationDefinition() {
		startTime = Globals.convertDayOffsetToTime(0);
		endTime = Globals.convertDayOffsetToTime(1439);
	}
	
	/* JSON conversion stuff !! */

	public static StarcomNotificationDefinition fromJSON(JSONObject json) throws NumberFormatException, JSONException {
		// Every key is read with a get method, so a missing or mistyped key throws JSONException
		// instead of keeping the constructor default.
		StarcomNotificationDefinition result = new StarcomNotificationDefinition();
		result.name = json.getString("name");
		result.unitType = json.getInt("unitType");
		result.unitNumbers = Globals.getLongs(json.getString("unitNumbers"));
		result.enabledWeekDays = Globals.getWeekdaysFromBitMask(json.getInt("weekdays"));
		result.enabledReasons = Globals.getIntegers(json.getString("reasons"));
		result.startTime = Globals.convertDayOffsetToTime(json.getInt("startTime"));
		result.endTime = Globals.convertDayOffsetToTime(json.getInt("endTime"));
		return result;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("unitType", unitType);
		json.put("unitNumbers", Globals.toString(unitNumbers));
		json.put("weekdays", Globals.getWeekDayBitMask(enabledWeekDays));
		json.put("reasons", Globals.toString(enabledReasons));
		json.put("startTime", getStartMinutes());
		json.put("endTime", getEndMinutes());
		return json;
	}
	
	public static JSONArray toJSON(List<StarcomNotificationDefinition> items) throws JSONException {
		JSONArray result = new JSONArray();
		
		// A null list gives an empty array, and null entries are logged and skipped. Each other
		// entry is put at its own list index.
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				StarcomNotificationDefinition curDef = items.get(i);
				if (curDef == null) {
					Log.d(TAG, "WTF, definition is null");
				} else {
					result.put(i, curDef.toJSON());
				}
			}
		}
		
		return result;
	}
	
	public static List<StarcomNotificationDefinition> fromJSON(JSONArray json) throws JSONException {
		// A null array yields an empty list, and one bad element throws, so no partial list is
		// returned.
		final int count = json != null ? json.length() : 0;
		List<StarcomNotificationDefinition> result = new ArrayList<StarcomNotificationDefinition>(count);
		
		for (int i = 0; i < count; i++) {
			JSONObject curJSON = json.getJSONObject(i);
			StarcomNotificationDefinition cur = StarcomNotificationDefinition.fromJSON(curJSON);
			result.add(i, cur);
		}
		
		return result;
	}
	
	public int getEndMinutes() {
		return convertDateToMinutes(endTime);
	}
	
	private int getStartMinutes() {
		return convertDateToMinutes(startTime);
	}
	
	private int convertDateToMinutes(Time time) {
		// Seconds and the date are ignored, so 13:45 gives 45 + 13*60 = 825.
		return time.minute + (time.hour * 60);
	}
}
