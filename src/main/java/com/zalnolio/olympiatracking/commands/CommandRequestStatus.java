/*
 * Holds the state of one pending command request (its step, absolute deadline, request id and
 * target unit) and round-trips it through SharedPreferences. All keys are fixed, so only one
 * request can be stored at a time, and a later save overwrites the previous one. save marks the
 * stored entry as available, load reports that flag, and removeFrom deletes every key including
 * the flag.
 */
package com.zalnolio.olympiatracking.commands;

import android.content.SharedPreferences;

//
// Tracks a pending command request and persists it in SharedPreferences
//
public class CommandRequestStatus {
	/**
	 * Every field -1 and no message marks an empty status, matching the defaults load uses for
	 * missing keys.
	 */
	public CommandRequestStatus() {
		timeoutSeconds = -1;
		currentStep = -1;
		requestID = -1;
		timeoutTime = -1;
		unitType = -1;
		unitNumber = -1;
		message = null;
	}

	public CommandRequestStatus(int secondsTimeout, long reqID, int utype, long unumber, String userMessage) {
		currentStep = 0;
		requestID = reqID;
		timeoutSeconds = secondsTimeout;
		// The deadline is absolute wall-clock milliseconds: a 30 s timeout created at 1 000 000 ms
		// gives 1 030 000.
		timeoutTime = System.currentTimeMillis() + secondsTimeout * 1000;
		message = userMessage;
		unitType = utype;
		unitNumber = unumber;
	}

	/**
	 * Fields are overwritten even when nothing is stored, leaving the -1 defaults; the return
	 * value says whether a saved request exists.
	 */
	public boolean load(SharedPreferences prefs) {
		timeoutSeconds = prefs.getInt("CommandRequestStatus.timeoutSeconds", -1);
		currentStep = prefs.getInt("CommandRequestStatus.currentStep", -1);
		timeoutTime = prefs.getLong("CommandRequestStatus.timeoutTime", -1);
		requestID = prefs.getLong("CommandRequestStatus.requestID", -1);
		message = prefs.getString("CommandRequestStatus.message", null);
		unitType = prefs.getInt("CommandRequestStatus.unitType", -1);
		unitNumber = prefs.getLong("CommandRequestStatus.unitNumber", -1);

		return prefs.getBoolean("CommandRequestStatus.available", false);
	}

	public void save(SharedPreferences prefs) {
		// apply commits to memory at once and writes to disk in the background, so a load right
		// after save sees the new values.
		prefs.edit()
				.putInt("CommandRequestStatus.timeoutSeconds", timeoutSeconds)
				.putInt("CommandRequestStatus.currentStep", currentStep)
				.putLong("CommandRequestStatus.timeoutTime", timeoutTime)
				.putLong("CommandRequestStatus.requestID", requestID)
				.putString("CommandRequestStatus.message", message)
				.putInt("CommandRequestStatus.unitType", unitType)
				.putLong("CommandRequestStatus.unitNumber", unitNumber)
				.putBoolean("CommandRequestStatus.available", true)
				.apply();
	}

	/**
	 * After this, load returns false and resets the fields to their defaults.
	 */
	public void removeFrom(SharedPreferences prefs) {
		prefs.edit()
				.remove("CommandRequestStatus.timeoutSeconds")
				.remove("CommandRequestStatus.currentStep")
				.remove("CommandRequestStatus.timeoutTime")
				.remove("CommandRequestStatus.requestID")
				.remove("CommandRequestStatus.message")
				.remove("CommandRequestStatus.unitType")
				.remove("CommandRequestStatus.unitNumber")
				.remove("CommandRequestStatus.available")
				.apply();
	}

	public int timeoutSeconds;
	public int currentStep;
	public long timeoutTime;
	public long requestID;
	private String message;
	public int unitType;
	public long unitNumber;
}
