/*
 * Sends named commands to one HTTPS API endpoint through a shared Volley queue and turns the
 * replies into model objects. Everything runs through a lazily created singleton, and setup must
 * be called first to give it the Context the queue is built from and the StarcomDataCache that
 * supplies saved credentials and receives results. Each public helper fills a parameter map and
 * hands it to requestGetMember, which adds credentials, locale and the command name, then posts
 * the request. The helper's listener parses the reply, updates the cache and calls the caller's
 * listener, while parse failures go to the error listener. Replies that begin with an error code
 * become StarcomVolleyError, and every request carries a tag so cancelAll can drop it.
 */
package com.zalnolio.starcomonlineservices;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarcomRequest {
	private static final String TAG = "Starcom:NETWORK";

	public RequestQueue mQueue;
	public Context mContext;
	public StarcomDataCache mCache;
	public String mServer;


	/**
	 * When true, each request logs its URI, the reply status and the full decoded reply body.
	 */
	public static boolean DEBUG_NETWORK = false;

	public static String PROTOCOL_SOURCE_NAME;

	/**
	 * These are the codes the server puts at the start of an error reply, and parseNetworkResponse
	 * extracts them into StarcomVolleyError.getErrorCode.
	 */
	public static final int APIERROR_USER_UNAUTHORIZED = 601;
	public static final int APIERROR_COMMAND_UNKNOWN = 602;
	public static final int APIERROR_NO_MATCHING_DATA = 603;
	public static final int APIERROR_RECORD_NOT_FOUND = 604;
	public static final int APIERROR_BAD_UNIT_NUMBER = 605;
	public static final int APIERROR_BAD_UNIT_TYPE = 606;
	public static final int APIERROR_UNIT_NOT_FOUND = 607;
	public static final int APIERROR_UNIT_UNAUTHORIZED = 608;
	public static final int APIERROR_BAD_START_DATE = 609;
	public static final int APIERROR_BAD_END_DATE = 610;
	public static final int APIERROR_BAD_TIME_RANGE = 611;
	public static final int APIERROR_TIME_RANGE_EXCEEDED = 612;
	public static final int APIERROR_NO_SUCH_REPORT = 613;
	public static final int APIERROR_BAD_SCALE = 614;
	public static final int APIERROR_BAD_LONGITUDE = 615;
	public static final int APIERROR_BAD_LATITUDE = 616;
	public static final int APIERROR_BAD_RADIUS = 617;
	public static final int APIERROR_NO_POINTS = 618;
	public static final int APIERROR_EVEN_POINTS_NUMBER = 619;
	public static final int APIERROR_BAD_COUNTRY_NAME = 620;
	public static final int APIERROR_BAD_CITY_NAME = 621;
	public static final int APIERROR_BAD_LINK_TYPE = 622;
	public static final int APIERROR_OUTGOING_COMMAND_UNAUTHORIZED = 623;
	public static final int APIERROR_OUTGOING_COMMAND_UNKNOWN = 624;
	public static final int APIERROR_OUTGOING_COMMAND_FAILED = 625;
	public static final int APIERROR_NO_REGISTRATION_ID = 626;
	public static final int APIERROR_NO_MATCHING_SESSION = 627;
	public static final int APIERROR_BAD_LOGIN_TYPE = 628;
	public static final int APIERROR_SESSION_EXPIRED = 629;
	public static final int APIERROR_ACCOUNT_EXPIRED = 630;
	public static final int APIERROR_MISSING_TIME = 631;
	public static final int APIERROR_MISSING_KIND = 632;
	public static final int APIERROR_RECORD_ALREADY_EXISTS = 633;
	public static final int APIERROR_MISSING_PARAMETER = 634;
	public static final int APIERROR_BAD_PARAMETER = 635;

	private static StarcomRequest sInstance;

	/**
	 * These feed requestGetMember's DefaultRetryPolicy: an 8000 ms first timeout and up to 3
	 * retries. The multiplier of 1 is applied by Volley as timeout += timeout*1, so the waits grow
	 * 8000, 16000, 32000, 64000 ms.
	 */
	private static final int STARCOM_TIMEOUT = 8000;
	private static final int STARCOM_RETRY_COUNT = 3;
	private static final float STARCOM_BACKOUT = 1;

	/**
	 * This must run before the first request, because getQueue builds the queue from mContext and
	 * the credential and result handling reads mCache. When no cache is given, a new
	 * StarcomDataCache is made from the context.
	 */
	public static void setup(Context context, StarcomDataCache cacheToUse) {
		StarcomRequest global = getInstance();
		global.mContext = context;

		if (cacheToUse != null) {
			global.mCache = cacheToUse;
		} else {
			global.mCache = new StarcomDataCache(global.mContext);
		}
	}
	
	/**
	 * Drops every queued or running request whose tag equals tag. The no-argument form uses TAG,
	 * which is the tag attached by each overload that takes no tag argument.
	 */
	public static void cancelAll(Object tag) {
		StarcomRequest global = getInstance();
		RequestQueue queue = global.getQueue();
		queue.cancelAll(tag);
	}


	public static void cancelAll() {
		cancelAll(TAG);
	}

	public static void sessionCreate(Object tag, final Listener<String> createSessionListener, final ErrorListener errorHandler) {
		StarcomRequest global = getInstance();
		// The map starts empty, but requestGetMember still adds a cached session ID or the cached
		// user and pass, so an earlier login travels with this call.
		HashMap<String, String> params = new HashMap<String, String>();
		global.requestGetMember(tag, "session_create", params, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The reply must be a JSON object with an sid string. A malformed reply is wrapped
				// in VolleyError and sent to errorHandler instead of createSessionListener.
				try {
					JSONObject json = new JSONObject(response);
					String newSessionID = json.getString("sid");
					createSessionListener.onResponse(newSessionID);
				} catch (JSONException e) {
					e.printStackTrace();
					VolleyError volleyError = new VolleyError(e);
					errorHandler.onErrorResponse(volleyError);
				}

			}
		}, errorHandler);
	}
	
	public static void sessionCreate(Listener<String> createSessionListener, ErrorListener errorHandler) {
		sessionCreate(TAG, createSessionListener, errorHandler);
	}

	public static void sessionLogin(String newSessionID, final String username, final String password, Listener<String> sessionLoginListener, ErrorListener errorHandler) {
		sessionLogin(TAG, newSessionID, username, password, sessionLoginListener, errorHandler);
	}

	public static void sessionLogin(String tag, final String newSessionID, final String username, final String password, final Listener<String> sessionLoginListener, ErrorListener errorListener) {
		final StarcomRequest request = getInstance();
		HashMap<String, String> params = new HashMap<String, String>();
		// Putting both user and pass in the map makes requestGetMember use them rather than a
		// cached session, so the new sid given here is not replaced by the cached one.
		params.put("user", username);
		params.put("pass", password);
		params.put("sid", newSessionID);
		params.put("type", SESSION_STARCOM);
		request.requestGetMember(tag, "session_login", params, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Serialize it!
				request.mCache.username = username;
				// Credentials are cached and saved before the listener runs, so requests started
				// from the listener already carry the new session ID. The raw reply is passed on
				// unparsed.
				request.mCache.password = password;
				request.mCache.sessionID = newSessionID;
				request.mCache.saveCredentialsToDisk();
				
				sessionLoginListener.onResponse(response);
			}
		}, errorListener);
	}
	
	public static void sessionCreateAndLogin(final String newUserName, final String newPassword, final Listener<String> sessionLoginListener, final ErrorListener errorHandler) {
		sessionCreateAndLogin(TAG, newUserName, newPassword, sessionLoginListener, errorHandler);
	}
	
	public static void sessionCreateAndLogin(final String tag, final String newUserName, final String newPassword, final Listener<String> sessionLoginListener, final ErrorListener errorHandler) {
		// The same tag and errorHandler serve both steps, so cancelAll(tag) stops the chain at
		// either step, and a failure in either step reaches one handler.
		sessionCreate(tag, new Listener<String>() {

			@Override
			public void onResponse(String newSessionID) {
				sessionLogin(tag, newSessionID, newUserName, newPassword, sessionLoginListener, errorHandler);				
			}
		}, errorHandler);
	}

	public static void userInfo(Object tag, final Listener<StarcomUserInfo> userInfoListener, final ErrorListener errorHandler) {
		final StarcomRequest request = getInstance();
		HashMap<String, String> params = new HashMap<String, String>();

		request.requestGetMember(tag, "get_userinfo", params, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// The reply is an array whose first object holds the user details. An empty
					// array makes getJSONObject(0) throw, and that exception lands in
					// errorHandler.
					JSONArray json = new JSONArray(response);
					JSONObject details = json.getJSONObject(0);
					request.mCache.userinfo = StarcomUserInfo.fromJSON(details);
					request.mCache.saveRawUserinfoToDisk(response);
					userInfoListener.onResponse(request.mCache.userinfo);
				} catch (JSONException e) {
					e.printStackTrace();
					VolleyError volleyError = new VolleyError(e);
					errorHandler.onErrorResponse(volleyError);
				}

			}
		}, errorHandler);
	}

	public static void userInfo(Listener<StarcomUserInfo> response, ErrorListener errorHandler) {
		userInfo(TAG, response, errorHandler);
	}
	
	public static void units(Listener<StarcomUnit[]> response, ErrorListener errorHandler) {
		units(TAG, response, errorHandler);
	}


	public static void units(Object tag, final Listener<StarcomUnit[]> unitsListener, final ErrorListener errorHandler) {
		final StarcomRequest request = getInstance();
		HashMap<String, String> params = new HashMap<String, String>();

		request.requestGetMember(tag, "get_units", params, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONArray json = new JSONArray(response);
					// Units are sorted by Globals.sortUnits before being cached, so the cache and
					// the listener see the same sorted array, while the disk copy stays the raw
					// reply.
					StarcomUnit[] sortedUnits = Globals.sortUnits(StarcomUnit.fromJSON(json));

					request.mCache.saveRawUnitsToDisk(response);
					request.mCache.units = sortedUnits;
					unitsListener.onResponse(sortedUnits);
				} catch (JSONException e) {
					e.printStackTrace();
					VolleyError volleyError = new VolleyError(e);
					errorHandler.onErrorResponse(volleyError);
				}

			}
		}, errorHandler);
	}

	/**
	 * Fetches the last known position of each of the user's units; the reply is saved to disk and
	 * kept in the cache.
	 */
	public static void transmissions(Object tag, final Listener<List<StarcomTransmission>> transmissionsListener, final ErrorListener errorHandler) {
		final StarcomRequest request = getInstance();
		HashMap<String, String> params = new HashMap<String, String>();

		request.requestGetMember(tag, "get_transmissions", params, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// Parsing comes first, so a malformed reply leaves both the disk copy and
					// lastTransmissions unchanged.
					List<StarcomTransmission> transmissions = StarcomTransmission.fromJSON(new JSONArray(response));
					request.mCache.saveRawTransmissionsToDisk(response);
					request.mCache.lastTransmissions = transmissions;
					transmissionsListener.onResponse(transmissions);
				} catch (JSONException e) {
					e.printStackTrace();
					VolleyError volleyError = new VolleyError(e);
					errorHandler.onErrorResponse(volleyError);
				}

			}
		}, errorHandler);
	}

	public static StarcomRequest getInstance() {
		// Creation is lazy and takes no lock, and the first call also fixes the server host used
		// for every URI.
		if (sInstance == null) {
			sInstance = new StarcomRequest();
			sInstance.mServer = "mobile.tracking.example";
		}

		return sInstance;
	}

	public RequestQueue getQueue() {
		// The queue is created on first use under a lock on this instance and rechecked inside the
		// lock. Volley.newRequestQueue needs mContext, so setup must come first.
		if (mQueue == null) {
			synchronized (this) {
				if (mQueue == null) {
					mQueue = Volley.newRequestQueue(mContext);
				}
			}
		}

		return mQueue;
	}

	private static void request(String methodName, HashMap<String, String> params, Listener<String> response, ErrorListener errorHandler) {
		request(TAG, methodName, params, response, errorHandler);
	}
	
	public static void request(Object tag, String methodName, HashMap<String, String> params, Listener<String> response, ErrorListener errorHandler) {
		// This is the public entry for commands that have no dedicated helper, and the reply
		// reaches the listener as the raw string.
		getInstance().requestGetMember(tag, methodName, params, response, errorHandler);
	}
	

	public static class StarcomVolleyError extends VolleyError {
		private final int errorCode;

		public StarcomVolleyError(int errorCode, String errorMessage, NetworkResponse response) {
			// The exception message is the whole reply body decoded as UTF-8, while the numeric
			// code is kept separately for getErrorCode.
			super(new String(response.data, Charset.forName("UTF-8")));
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
	}

	public static class StarcomVolleyRequest extends StringRequest {
		private final Map<String, String> mParams;

		public StarcomVolleyRequest(int method, String url, Map<String, String> params, Listener<String> listener, ErrorListener errorListener) {
			super(method, url, listener, errorListener);
			mParams = params;
		}

		/**
		 * Volley sends this map as the form-encoded POST body, so all command parameters travel in
		 * the body and not in the URI.
		 */
		@Override
		protected Map<String, String> getParams() {
			return mParams;
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
			if (DEBUG_NETWORK) Log.d(TAG, "Uri replied with code: " + networkResponse.statusCode);

		    String parsed;
		    try {
		    	parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
		    
				if (DEBUG_NETWORK) Log.d(TAG, "DATA IS: " + parsed);
				
				// An error reply is read as one leading character, a numeric code, a space and
				// then the message. For a body like "#605 Bad unit number", the code text is "605"
				// and the message is "Bad unit number", giving StarcomVolleyError 605
				// (APIERROR_BAD_UNIT_NUMBER).
				int error_location = parsed.indexOf(' ');

				if (error_location > 0) {
					// Error, need to extract the value
					String errorCodeStr = parsed.substring(1, error_location);
					String errorMessage = parsed.substring(error_location + 1);

					int errorCode = Globals.parseInt(errorCodeStr, -1);
					// Only a prefix that parses to a code other than -1 counts as an error.
					// Otherwise the text falls through to the success path below.
					if (errorCode != -1) {
						return Response.error(new StarcomVolleyError(errorCode, errorMessage, networkResponse));
					}
				}
		    } catch (UnsupportedEncodingException e) {
		        // If the declared charset is unsupported, the body is decoded with the platform
		        // default and the error-code check is skipped.
		        parsed = new String(networkResponse.data);
		    }

		    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(networkResponse));
		}

	}

	private void requestGetMember(Object tag, String methodName, Map<String, String> urlParams, Response.Listener<String> response, Response.ErrorListener errorHandler) {
		Uri.Builder uriBuilder = new Uri.Builder();
		// Every command goes to the same path on mServer, and the command itself is named by the
		// commandname parameter.
		uriBuilder.scheme("https").authority(mServer).appendPath("mongol").appendPath("api.php");

		boolean useSessionId = false;
		
		// Explicit user and pass in the map win. Otherwise a non-empty cached session ID is added
		// and replaces any sid already in the map, and failing that, missing user and pass are
		// filled from the cache. The caller's map is changed in place.
		if (urlParams != null) {
			// Add the session or username password
			if (mCache != null) {				
				if (urlParams.containsKey("user") && urlParams.containsKey("pass")) {
					useSessionId = false;
					if (DEBUG_NETWORK) {
						Log.d(TAG, "Forcing username+password");
					}
				} else {
					// Prefer the session ID when one is cached
					useSessionId = !TextUtils.isEmpty(mCache.sessionID);
					
				}
				
				if (useSessionId) {
					urlParams.put("sid", mCache.sessionID);
					
				} else {
					if (!urlParams.containsKey("user") && !TextUtils.isEmpty(mCache.username)) {
						urlParams.put("user", mCache.username);
					}
					if (!urlParams.containsKey("pass") && !TextUtils.isEmpty(mCache.password)) {
						urlParams.put("pass", mCache.password);
					} 
				}
			}
			
			if (mContext != null) {
				// Set locale on all requests, possibly override any set manually
				urlParams.put("lang", Globals.getLocale(mContext));
			}
			
		} else {
			// Blank!
			urlParams = new HashMap<String, String>();
		}

		// These three are always set and overwrite caller values. With a null map they are the
		// only parameters, with no credentials or lang.
		urlParams.put("format", "json1");
		urlParams.put("source", PROTOCOL_SOURCE_NAME);
		urlParams.put("commandname", methodName);
		
		String uri = uriBuilder.build().toString();
		
		if (DEBUG_NETWORK) Log.d(TAG, "REQUEST URI = " + uri);		
		
		StarcomVolleyRequest request = new StarcomVolleyRequest(Request.Method.POST, uri, urlParams, response, errorHandler);
		try {
			// Drops any Accept-Encoding entry from the header map that getHeaders returns. An
			// AuthFailureError here is only printed, and the request still goes out.
			request.getHeaders().remove("Accept-Encoding");
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		// The tag lets cancelAll(tag) find this request later.
		request.setTag(tag);
		request.setRetryPolicy(new DefaultRetryPolicy(STARCOM_TIMEOUT, STARCOM_RETRY_COUNT, STARCOM_BACKOUT));
		getQueue().add(request);		
	}
	
    /**
     * Fetches a raw byte body, using GET by default. It bypasses requestGetMember, so no
     * credentials, locale or command parameters are added.
     */
    public static class ByteArrayRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;

        public ByteArrayRequest(String url, Response.Listener<byte[]> listener,
                Response.ErrorListener errorListener) {
            this(Method.GET, url, listener, errorListener);
        }

        public ByteArrayRequest(int method, String url,
                Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            if (response == null) {
                return null;
            }
            
            // Only status 200 counts, and the success result carries a null cache entry, so Volley
            // stores nothing for it.
            if (response.statusCode != 200) {
            	return null;
            }

            return Response.success(response.data, null);
        }

        @Override
        protected void deliverResponse(byte[] response) {
            // With no listener, the bytes are dropped silently.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }
    
	/**
	 * Holds the same text as TAG.
	 */
	private static final String NETWORK_TAG = "Starcom:NETWORK";

	/**
	 * These are login type values sent as the type parameter, and sessionLogin always sends
	 * SESSION_STARCOM.
	 */
	public static final String SESSION_STARCOM = "0";
	public static final String SESSION_FACEBOOK = "1";
	public static final String SESSION_TWITTER = "2";
	public static final String SESSION_GOOGLE = "3";

}
