/*
 * Keeps the signed-in session and the downloaded account data in memory and mirrors them on disk.
 * Credentials go to the shared preferences; user info, units, transmissions, monitoring and
 * notification definitions are raw JSON text files in the app's files directory. The saveRaw
 * methods write these files, and the load methods read them back, parse them and replace the
 * matching public field. Lookups search those fields through Globals, and the clear methods drop
 * in-memory state or delete the files.
 */
package com.zalnolio.starcomonlineservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarcomDataCache
{
	protected static final String TAG = "ZalnoLio";
	
	private static final String NOTIFICATIONS_JSON = "notifications.json";
	private static final String USER_INFO_JSON = "userinfo.json";
	private static final String UNITS_JSON = "units.json";
	private static final String TRANSMISSIONS_JSON = "transmissions.json";
	private static final String MONITORING_JSON = "monitoring.json";
	public static final String HISTORY_JSON = "history.json";
	/**
	 * Matches the names COMMAND_FILE_TEMPLATE produces, such as "command_3_42.json", and any name
	 * with two or more underscore-separated parts before ".json".
	 */
	public static final String COMMAND_FILE_REGEX = "command_.+_.+[.]json";
	public static final String COMMAND_FILE_TEMPLATE = "command_%d_%d.json";
	
	private static final String GLOBALS_JSON = "global-status.json";
	
	public String username = "";
	public String password = "";
	public String sessionID = "";
	public StarcomUserInfo userinfo = null;
	public StarcomUnit[] units = null;
	public List<StarcomTransmission> lastTransmissions = null;
	public MonitoringEntry[] monitoring = null;
	public List<StarcomNotificationDefinition> notificationDefinitions = null;
	
	public final Context context;

	public StarcomDataCache(Context context)
	{
		this.context = context;
	}

	/**
	 * Resets data and credentials but not notificationDefinitions. username becomes null and
	 * sessionID empty, so isLogged returns false afterwards.
	 */
	public void clear()
	{
		this.userinfo = null;
		this.units = null;
		this.lastTransmissions = null;
		this.monitoring = null;
		this.username = null;
		this.password = null;
		this.sessionID = "";
	}
	
	public void moveAssetsToDataDir()
	{
		File cacheDir = context.getCacheDir();
		File dataDir = context.getFilesDir();
		// Selects only the known data file names plus command files; anything else in the cache
		// directory stays.
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename)
			{
				if (USER_INFO_JSON.equals(filename))
					return true;
				if (UNITS_JSON.equals(filename))
					return true;
				if (TRANSMISSIONS_JSON.equals(filename))
					return true;
				if (MONITORING_JSON.equals(filename))
					return true;
				if (NOTIFICATIONS_JSON.equals(filename))
					return true;
				if (HISTORY_JSON.equals(filename))
					return true;
				if (GLOBALS_JSON.equals(filename))
					return true;

				if (filename.matches(COMMAND_FILE_REGEX))
					return true;

				return false;
			}
		});
		
		for (File f : files)
		{
			String newPath = dataDir.getAbsolutePath() + "/" + f.getName();
			// When renameTo returns false, the file stays in the cache directory and the failure
			// is only logged.
			if (!f.renameTo(new File(newPath)))
			{
				android.util.Log.d(TAG, "OOPS - failed migrating");
			}
		}
	}
	
	public void saveCredentialsToDisk()
	{
		SharedPreferences preferences = Globals.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("username", this.username);
		// The password is always stored as empty; only the username and session ID persist. apply
		// writes asynchronously.
		editor.putString("password", "");
		editor.putString("sessionID", this.sessionID);

		editor.apply();
	}
	

	public void loadCredentialsFromDisk()
	{
		SharedPreferences preferences = Globals.getPreferences(context);
		this.username = preferences.getString("username", null);
		this.password = "";
		// Missing keys load as null, and isLogged treats null the same as empty.
		this.sessionID = preferences.getString("sessionID", null);
		
		// Sets the server on the shared StarcomRequest instance, so later requests use it.
		// Usernames starting with "+" get the first host; all others, null included, get the
		// second.
		if ( (null != this.username) && this.username.startsWith("+") )
		{
			StarcomRequest.getInstance().mServer = "proxy1.tracking.example";
		}
		else
		{
			StarcomRequest.getInstance().mServer = "mobile.tracking.example";
		}
	}

	public void clearCredentialsFromDisk()
	{
		SharedPreferences preferences = Globals.getPreferences(context);
		preferences.edit().remove("username").remove("password").remove("sessionID").apply();
	}

	public void saveRawUserinfoToDisk(String data)
	{
		try
		{
			saveRawToCache(USER_INFO_JSON, data);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void saveRawUnitsToDisk(String data)
	{
		try
		{
			saveRawToCache(UNITS_JSON, data);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void saveRawTransmissionsToDisk(String data)
	{
		try
		{
			saveRawToCache(TRANSMISSIONS_JSON, data);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void saveRawMonitoringToDisk(String data)
	{
		try
		{
			saveRawToCache(MONITORING_JSON, data);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void saveNotificationDefinitionsToDisk()
	{
		try
		{
			saveRawToCache(NOTIFICATIONS_JSON, StarcomNotificationDefinition.toJSON(notificationDefinitions).toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}	
	
	public void saveRawToCache(String filename, String content) throws IOException
	{
		// Despite the method's name, files go to getFilesDir, the same directory every loader
		// reads.
		File file = new File(this.context.getFilesDir(), filename);
		
		// Null or empty content deletes the file instead of writing an empty one; a later load of
		// that name then fails with FileNotFoundException.
		if (TextUtils.isEmpty(content))
		{
			file.delete();
		}
		else
		{
			// try-with-resources closes, and so flushes, the writer even when write throws. Text
			// uses the default charset, as does the decoding in loadRawAssetFromCache.
			try (FileWriter fout = new FileWriter(file))
			{
				fout.write(content);
			}
		}
	}

	public static String loadRawAssetFromCache(String name, Context context) throws IOException
	{
		File f = new File(context.getFilesDir(), name);
		try (InputStream in = new FileInputStream(f))
		{
			// The whole file is read in one call sized by its length. If fewer bytes arrive, null
			// is returned instead of partial text. A missing file throws FileNotFoundException
			// from the stream constructor, and an empty file yields "".
			int size = (int) f.length();

			byte[] bytes = new byte[size];

			int bytesRead = in.read(bytes);
			if (bytesRead != size)
				return null;

			return new String(bytes);
		}
	}

	public String loadRawAssetFromCache(String name) throws IOException
	{
		return loadRawAssetFromCache(name, this.context);
	}

	public boolean removeCachedFile(String name)
	{
		File f = new File(this.context.getFilesDir(), name);
		return f.delete();
	}
	
	/**
	 * Deletes the downloaded data and command files; the notifications, global-status and logo
	 * files remain. A file that does not exist also reports failure and is only logged.
	 */
	public void clearDownloadableDiskCache()
	{
		File filesDir = context.getFilesDir();
		
		String[] toBeFlushed = new String[] { USER_INFO_JSON, UNITS_JSON,
				TRANSMISSIONS_JSON, MONITORING_JSON, HISTORY_JSON };

		for (String filename : toBeFlushed)
		{
			File f = new File(filesDir, filename);
			if (!f.delete())
				android.util.Log.d(TAG, "Removing cached file failed: "
						+ f.getAbsoluteFile());
		}

		deleteCachedCommandFiles();
	}

	public void deleteCachedCommandFiles()
	{
		File dir = context.getFilesDir();
		File[] commandJson = dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.matches(COMMAND_FILE_REGEX);
			}
		});

		for (File f : commandJson)
		{
			if (!f.delete())
				System.err.println("Can't remove " + f.getAbsolutePath());
		}
	}
	
	/**
	 * Adds the logo and notification definitions to the downloadable set; the global-status file
	 * is still kept.
	 */
	public void clearAllDiskCache()
	{
		clearDownloadableDiskCache();
		File logo = new File(context.getFilesDir() + "/logo.png");
		
		if (!logo.delete())
			android.util.Log.d(TAG, "Could not delete logo file");
		if (!this.removeCachedFile(NOTIFICATIONS_JSON))
			android.util.Log.d(TAG, "Could not delete custom notifications file");
	}
	
	public void loadFromDisk()
	{
		// Clearing first means any field whose load is never reached stays null. Credentials also
		// stay null, since they are not reloaded here.
		this.clear();
		// Loads run in order, and the first exception skips the rest. Example: a missing units
		// file leaves units, transmissions and monitoring null, while userinfo keeps its loaded
		// value.
		try
		{
			loadUserFromDisk();
			loadUnitsFromDisk();
			loadTransmissionsFromDisk();
			loadMonitoringFromDisk();
		} catch (JSONException e)
		{
			android.util.Log.e(TAG, "Loading cache failed - " + e.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void loadUserFromDisk() throws JSONException, IOException
	{
		String data = loadRawAssetFromCache(USER_INFO_JSON);
		if (null != data)
			userinfo = StarcomUserInfo.fromJSON(new JSONArray(data).getJSONObject(0));
		else
			userinfo = null;
	}
	
	public void loadUnitsFromDisk() throws JSONException, IOException
	{
		String data = loadRawAssetFromCache(UNITS_JSON);
		// Reset after the read but before parsing, so a parse failure leaves units null rather
		// than keeping the old value.
		units = null;
		if (null != data)
		{
			units = Globals.sortUnits(StarcomUnit.fromJSON(new JSONArray(data)));
		}
	}
	
	public void loadTransmissionsFromDisk() throws JSONException, IOException
	{
		String data = loadRawAssetFromCache(TRANSMISSIONS_JSON);
		lastTransmissions = null;
		
		if (null != data)
			lastTransmissions = StarcomTransmission.fromJSON(new JSONArray(data));
	}
	
	public void loadMonitoringFromDisk() throws JSONException, IOException
	{
		String data = loadRawAssetFromCache(MONITORING_JSON);
		monitoring = null;
		
        if (data != null)
            monitoring = MonitoringEntry.fromJSON(new JSONArray(data));
	}
	
	public void loadNotificationDefinitionsFromDisk() throws IOException, JSONException
	{
		String data = loadRawAssetFromCache(NOTIFICATIONS_JSON);
		notificationDefinitions = null;
		
		if (null != data)
			notificationDefinitions = StarcomNotificationDefinition.fromJSON(new JSONArray(data));
	}
	
	public void loadGlobalsFromDisk() throws IOException, JSONException
	{			
		String data = loadRawAssetFromCache(GLOBALS_JSON);
		if (data != null)
		{
			JSONObject glob = new JSONObject(data);
			// Overwrites lastTransmissions, the same field loadTransmissionsFromDisk fills, so
			// whichever runs last wins. A missing "transmissions" key throws JSONException.
			lastTransmissions = StarcomTransmission.fromJSON(glob.getJSONArray("transmissions"));
		}
	}

	public StarcomUnit findUnit(int unitType, long unitNumber)
	{
		return Globals.findUnit(units, unitType, unitNumber);
	}

	public StarcomTransmission findTransmission(StarcomUnit unit)
	{
		return Globals.findTransmission(lastTransmissions, unit);
	}	
	
	public StarcomUnit findUnit(StarcomNotification notification)
	{
		return Globals.findUnit(units, notification.unitType, notification.unitNumber);
	}
	
	public StarcomUnit findUnit(StarcomTransmission transmission)
	{
		return Globals.findUnit(units, transmission.unitType, transmission.unitNumber);
	}

	public boolean hasUnitType(int type)
	{
		return Globals.hasUnitType(units, type);
	}

	// Returns true if the username and sessionID variables have contents;
	// false, otherwise
	public boolean isLogged()
	{
		if (TextUtils.isEmpty(username))
			return false;

		return !TextUtils.isEmpty(sessionID);
	}
}
