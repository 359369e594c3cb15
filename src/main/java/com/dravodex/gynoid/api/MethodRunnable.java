package com.dravodex.gynoid.api;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.dravodex.gynoid.api.crypto.CryptoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * Constructs valid HTTP POST including the correct MD5 signature for the
 * specified API call and executes it. Data is returned on a separate thread via
 * a handler using JSON, or temporary binary file as determined by call type.
 * 
 */

class MethodRunnable implements Runnable {
	/**
	 * run() picks one of these by callType and appends methodName directly.
	 */
	private static final String apiURLBase = "http://api.service.example/api/json/";
	private static final String apiSecureURLBase = "https://api.service.example/api/json/";
	private static final String nonStandardURLBase = "http://api.service.example/api/text/";
	private static final String adURLBase = "http://www.service.example/ads/api/json/";

	private static final String apiVersion = "1.0";
	private static final String apiKey = "YOUR_API_KEY";
	private static final String apiSecret = "YOUR_API_SECRET";
	/**
	 * These handlers are shared by every call on every thread.
	 */
	private static DevNullResponseHandler nullResponseHandler = new DevNullResponseHandler();
	private static JSONResponseHandler jsonResponseHandler = new JSONResponseHandler();

	private int callType;
	public String methodName;
	public Hashtable<String, String> args;
	public Handler resultHandler;
	public int returnStatus;

	private boolean resultIsJSON;
	private File cacheDir;
	private PayloadGenerator payloadGenerator;

	/**
	 * The system property dravodex.server (e.g. http://127.0.0.1:8123), when set, takes the place
	 * of the scheme and host of a URL base; unset, the base is used as written.
	 */
	static String serverURL(String urlBase) {
		String server = System.getProperty("dravodex.server");
		return server == null ? urlBase : urlBase.replaceFirst("^https?://[^/]+", server);
	}

	public MethodRunnable(int callType, String methodName,
			Hashtable<String, String> args, boolean resultIsJSON,
			PayloadGenerator payloadGenerator, Handler resultHandler,
			File cacheDir) {
		this.callType = callType;
		this.methodName = methodName;
		this.args = args;
		// Stays UNKNOWN_ERROR for non-JSON calls, since only the JSON branch reads "statusCode".
		this.returnStatus = APIReturnResult.UNKNOWN_ERROR;
		this.resultIsJSON = resultIsJSON;
		this.payloadGenerator = payloadGenerator;
		this.resultHandler = resultHandler;
		this.cacheDir = cacheDir;
	}

	/**
	 * Adds version, apiKey and later dateFormat to the caller's own table, which is then returned
	 * in the result.
	 */
	public void run() {
		args.put("version", apiVersion);
		args.put("apiKey", apiKey);

		ArrayList<String> paramKeys = new ArrayList<String>(args.keySet());

		// Sorting makes the signed string independent of Hashtable iteration order.
		Collections.sort(paramKeys);

		// The signed string is methodName, then key=value pairs with no separator, then the
		// secret. For example, "a.b" with {x=1, apiKey=K, version=1.0} gives
		// "a.bapiKey=Kversion=1.0x=1" followed by the secret.
		StringBuilder hashBuilder = new StringBuilder(methodName);

		for (String paramKey : paramKeys) {
			hashBuilder.append(paramKey);
			hashBuilder.append("=");
			hashBuilder.append(args.get(paramKey));
		}

		hashBuilder.append(apiSecret);

		// Not part of the sig generation so add this here.
		args.put("dateFormat", "unixtimestamp");

		// Build POST params.
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();

		// Order here does not matter. sig is appended last and is never part of its own hash.
		for (Map.Entry<String, String> arg : args.entrySet()) {
			postParams.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
		}

		postParams.add(new BasicNameValuePair("sig", CryptoUtil
				.md5Hash(hashBuilder.toString())));

		try {
			String urlBase = apiURLBase;
			// CALLTYPE_API and any unknown type both use the plain JSON base.
			switch (callType) {
			// Standard JSON call
			case API.CALLTYPE_API:
				urlBase = apiURLBase;
				break;
			// JSON call w/ SSL encryption
			case API.CALLTYPE_API_SECURE:
				urlBase = apiSecureURLBase;
				break;
			// JSON call to the ad server
			case API.CALLTYPE_ADS:
				urlBase = adURLBase;
				break;
			// Non-standard text file call (does not return JSON)
			case API.CALLTYPE_NONSTANDARD:
				urlBase = nonStandardURLBase;
				break;
			default:
				urlBase = apiURLBase;
				break;
			}
			String methodURL = serverURL(urlBase) + methodName;

			HttpPost httpPost = new HttpPost(methodURL);
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			JSONObject jsonResultObject = null;
			File tempFile = null;
			long startTime = SystemClock.elapsedRealtime();

			// With no handler, the response is read and dropped, and payloadGenerator is never
			// called.
			if (resultHandler == null) {
				// no result requested, no binary temp files expected, consume text only
				API.httpClient.execute(httpPost, nullResponseHandler);
			} else {
				if (resultIsJSON) {
					jsonResultObject = API.httpClient.execute(httpPost, jsonResponseHandler);
					// A null reply or one without "statusCode" counts as METHOD_CALL_EXCEPTION. A
					// non-integer code throws and lands in the catch below.
					returnStatus = (jsonResultObject != null && jsonResultObject.has("statusCode")) ? jsonResultObject.getInt("statusCode") : APIReturnResult.METHOD_CALL_EXCEPTION;
				} else {
					TempFileResponseHandler responseHandler = new TempFileResponseHandler(
							cacheDir);
					// Binary calls leave returnStatus at UNKNOWN_ERROR. The payload comes only
					// from the temp file.
					tempFile = API.httpClient.execute(httpPost, responseHandler);
				}

				// Receives null for whichever of the JSON object and temp file this call type did
				// not produce.
				Object payload = payloadGenerator.generatePayload(this,
						jsonResultObject, tempFile);

				APIReturnResult returnResults = new APIReturnResult(methodName,
						args, returnStatus, jsonResultObject, payload);

				// The status is copied into arg1 so receivers can branch without unpacking obj.
				Message responseMessage = resultHandler.obtainMessage(0,
						returnStatus, 0, returnResults);

				resultHandler.sendMessage(responseMessage);
			}

			// Timing is logged only for calls that did not throw, and it includes the handler
			// dispatch.
			long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			
			Log.d("Gynoid MethodRunnable", String.format("%s took %d ms to execute.", methodName, elapsedTime));
			
		} catch (Exception e) {
			// Request, parsing and payload failures all report METHOD_CALL_EXCEPTION with no data,
			// and only when a handler was given.
			Log.e("API Methodrunnable", "Method Call Exception", e);
			if (resultHandler != null) {
				APIReturnResult returnResults = new APIReturnResult(methodName,
						args, APIReturnResult.METHOD_CALL_EXCEPTION, null, null);
				resultHandler.sendMessage(resultHandler.obtainMessage(0,
						APIReturnResult.METHOD_CALL_EXCEPTION, 0, returnResults));
			}
		}
	}
}
