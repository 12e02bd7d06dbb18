/*
 * A JSONObject whose puts adapt values before storing them. Booleans become 1 or 0, and NaN and
 * infinite doubles are skipped. A null Calendar is skipped, while a set one is stored as a
 * formatted date-time string.
 */
package com.zalnolio.starcomonlineservices;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class JsonWrapper extends JSONObject
{
	@Override
	public JSONObject put(String name, boolean value) throws JSONException
	{
		return put(name, (value ? 1 : 0));
	}

	@Override
	public JSONObject put(String name, double value) throws JSONException
	{
		// Plain org.json throws on non-finite doubles; here the key is simply left unset.
		if (isSafeDouble(value))
			return super.put(name, value);
		else
			return this;
	}

	public boolean isSafeDouble(double d)
	{
		if (Double.isNaN(d))
			return false;
		if (Double.isInfinite(d))
			return false;
		return true;
	}

	public JSONObject put(String name, Calendar value) throws JSONException
	{
		if (null != value)
		{
			return put(name, Globals.convertToStarcomDateTime(value));
		}
		else
		{
			return this;
		}

	}
}
