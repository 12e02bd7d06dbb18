/*
 * Parses units from the server's JSON, either one object or a whole array, and writes one back
 * with toJSON() under the same keys. Because equals and hashCode use only type and number, a unit
 * from one fetch matches the same unit from a later fetch in lists and hash sets, even after a
 * rename or icon change.
 */
package com.zalnolio.starcomonlineservices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One unit (vehicle or tracker) of the user, as get_units returns it. Two units are equal when
 * their type and number are.
 */
public class StarcomUnit
{
	public int unitType;
	public long unitNumber;
	public String name;
	public int unitIcon;

	public static StarcomUnit[] fromJSON(JSONArray ja) throws JSONException
	{
		StarcomUnit[] units = new StarcomUnit[ja.length()];
		for (int i=0; i<ja.length(); i++)
		{
			units[i] = fromJSON(ja.getJSONObject(i));
		}
		return units;
	}

	public static StarcomUnit fromJSON(JSONObject jo) throws JSONException
	{
		StarcomUnit unit = new StarcomUnit();
		unit.unitType = jo.getInt("unittype");
		unit.unitNumber = jo.getLong("unitnumber");
		unit.name = jo.optString("name", "");
		unit.unitIcon = jo.optInt("icon", 0);
		return unit;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("unittype", unitType);
		jo.put("unitnumber", unitNumber);
		jo.put("name", name);
		jo.put("icon", unitIcon);
		return jo;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof StarcomUnit))
			return false;
		StarcomUnit other = (StarcomUnit) o;
		return unitType == other.unitType && unitNumber == other.unitNumber;
	}

	@Override
	public int hashCode()
	{
		// Equal units get equal hashes; the long number is folded to an int the way Long.hashCode
		// does. For example, type 2 and number 5 give 31*2 + 5 = 67.
		return 31 * unitType + (int) (unitNumber ^ (unitNumber >>> 32));
	}
}
