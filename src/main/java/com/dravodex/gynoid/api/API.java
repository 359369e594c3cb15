package com.dravodex.gynoid.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.dravodex.gynoid.api.crypto.CryptoUtil;
import com.dravodex.gynoid.util.ClientDataTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class API
{
	// Call types
	public static final int CALLTYPE_API = 1;
	public static final int CALLTYPE_API_SECURE = 2;
	public static final int CALLTYPE_ADS = 3;
	public static final int CALLTYPE_NONSTANDARD = 4;

	// Method calls
	public static final String METHOD_USERLOGIN = "usersLogin";
	public static final String METHOD_USERLOGOUT = "usersLogout";
	public static final String METHOD_USERGETCURRENT = "usersGetCurrentUser";
	public static final String METHOD_USERSIGNUP = "usersSignup";
	public static final String METHOD_LIBRARYGETDIFF = "getLibraryDiff";
	public static final String METHOD_MEDIASHARE = "shareEmail";
	public static final String METHOD_ARTISTSEARCH = "artistSearch";
	public static final String METHOD_STATIONOPTIONS = "getStationOptions";
	public static final String METHOD_STATIONPLAYLIST = "getStation";
	public static final String METHOD_STATIONACTIONS = "stationActions";
	public static final String METHOD_TWITTERSEND = "tweetThis";
	public static final String METHOD_ARTISTINFO = "getArtistInfo";
	public static final String METHOD_TOPARTISTS = "getTopArtists";
	public static final String METHOD_MEDIAGETSTREAMINFO = "mediaGetStreamInfo";
	public static final String METHOD_MEDIAGETBYUSER = "mediaGetByUser";
	public static final String METHOD_CLIENTUPDATEVERSION = "getClientVersion";
	
	public static final String ADMETHOD_GETAD = "getMobileAd";
	public static final String ADMETHOD_ADACTION = "reportMobileAdAction";

	// Meta calls
	public static final String META_GETICON = "metaGetIcon";
	public static final String META_GETARTISTIMAGE = "metaGetArtistImage";
	public static final String META_GETADRESOURCES = "metaGetAd";
	
	// Station actions
	public static final String ACTION_ERROR = "error";
	public static final String ACTION_PLAY = "p";
	public static final String ACTION_PLAY_10S = "p1";
	public static final String ACTION_PLAY_20S = "p2";
	public static final String ACTION_PLAY_30S = "p3";
	public static final String ACTION_PLAY_END = "pe";
	public static final String ACTION_PLAYONDEMAND = "op";
	public static final String ACTION_PLAYONDEMAND_10S = "op1";
	public static final String ACTION_PLAYONDEMAND_20S = "op2";
	public static final String ACTION_PLAYONDEMAND_30S = "op3";
	public static final String ACTION_PLAYONDEMAND_END = "ope";
	public static final String ACTION_SONGBUYLINK = "b";
	public static final String ACTION_SONGSKIP = "s";
	public static final String ACTION_SONGEX = "x";
	public static final String ACTION_SONGUNEX = "unx";
	public static final String ACTION_SONGFAVORITE = "f";
	public static final String ACTION_SONGUNFAVORITE = "unf";
	public static final String ACTION_STATIONFAVORITE = "fa";
	public static final String ACTION_STATIONUNFAVORITE = "unfa";

	// Ads
	public static final String ADACTION_CLICK = "c";
	public static final String ADACTION_HIDE = "h";
	
	// Media filter for library operations
	public static final int MEDIAFILTER_PERSONAL = 1;
	public static final int MEDIAFILTER_FAVORITES = 2;
	public static final int MEDIAFILTER_TRACKER = 3;
	public static final int MEDIAFILTER_FEATURED = 4;
	
	// Media types for library operations
	public static final int MEDIATYPE_MUSIC = 1;
	public static final int MEDIATYPE_VIDEO = 2;
	public static final int MEDIATYPE_PHOTO = 4;
	public static final int MEDIATYPE_ARTIST = 8;
	
	// Play back modes
	public enum PlaybackMode
	{
		DMCA,
		ONDEMAND,
		LOCALFILE
	}
	
	// Misc
	static DefaultHttpClient httpClient;
	static ExecutorService executorService;
	private static API instance = null;
	
	private ClientDataTracker clientDataTracker;
	private PayloadGenerator payloadGenerator;
	private long lastSyncTime;
	private long syncCount;
	private long missedSongs;
	private long transcodingSongs;
	private File cacheDir;
	private SharedPreferences prefs;
	
	static
	{
	    HttpParams params = new BasicHttpParams();
	    // Increase max total connection to 5
	    ConnManagerParams.setMaxTotalConnections(params, 5);
	    // Set default max connections per host
	    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			public int getMaxForRoute(HttpRoute route) {
				return 3;
			}
		});
	    // Set protocol version
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    
	    // Set cookie policy to best match
	    params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
	    
	    // Create and initialize scheme registry
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(
	            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    
	    // Create an HttpClient with the ThreadSafeClientConnManager.
	    // This connection manager must be used if more than one thread will
	    // be using the HttpClient.
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	    httpClient = new DefaultHttpClient(cm, params);
	    
	    // Add compression interceptors
	    CompressionProcessor compressionProcessor = new CompressionProcessor();
	    httpClient.addRequestInterceptor(compressionProcessor);
	    httpClient.addResponseInterceptor(compressionProcessor);
	    
	    executorService = Executors.newCachedThreadPool();
	    userPerson = null;
	    
	    // Warm up the crypto functions in the background
	    executorService.submit(new Runnable()
	    {
			public void run()
			{
				CryptoUtil.warmup();
			}
	    });
	}
	
	// The person that is logged into this library
	static PersonInfo userPerson;
	public void setUserPerson(PersonInfo personInfo)
	{
		userPerson = personInfo;
	}
	
	public PersonInfo getUserPerson()
	{
		return userPerson;
	}
	
	public static synchronized API getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new API(context.getApplicationContext());
			
			// Empty out the cache directory on startup
			File cacheDir = context.getCacheDir();
			String[] files = cacheDir.list();
			for (String fileName : files)
			{
				File cacheFile = new File(cacheDir, fileName);
				if (cacheFile.canWrite())
				{
					cacheFile.delete();
				}
			}
		}
		
		return instance;
	}
	
	private API(Context context)
	{
		cacheDir = context.getCacheDir();
		prefs = context.getSharedPreferences("dravodex.prefs", Context.MODE_PRIVATE);
		
		clientDataTracker = ClientDataTracker.getInstance(context);
		payloadGenerator = new PayloadGenerator(context, this);
		lastSyncTime = 0;
		syncCount = 0;
		missedSongs = -1; // -1 as in "unused"
		transcodingSongs = -1; // -1 as in "unused"
	}
	
	public long getLastSyncTime()
	{
		return lastSyncTime;
	}
	
	public boolean syncRecommended()
	{
		// Sync once an hour
		return System.currentTimeMillis() - lastSyncTime > 3600000L;
	}
	
	public long updateLastSyncTime()
	{
		lastSyncTime = System.currentTimeMillis();
		return syncCount++;
	}
	
	public long getMissedSongsCount()
	{
		return missedSongs;
	}
	
	public void setMissedSongsCount(long newCount)
	{
		missedSongs = newCount;
	}
	
	public void setTranscodingSongsCount(long newCount)
	{
		transcodingSongs = newCount;
	}
	
	public long getTranscodingSongsCount()
	{
		return transcodingSongs;
	}
	
	private void dispatchMethod(int callType, String methodName, Hashtable<String, String> parameters, boolean useJSONParser, Handler handler)
	{
		MethodRunnable methodRunnable = new MethodRunnable(callType, methodName, parameters, useJSONParser, payloadGenerator, handler, cacheDir);
		executorService.submit(methodRunnable);
	}

	private void dispatchMethod(int callType, String methodName, Hashtable<String, String> parameters, Handler handler)
	{
		dispatchMethod(callType, methodName, parameters, true, handler);
	}
	
	/**
	 * Check if there is an update on the server for this client
	 * 
	 * @param clientVersion The current client version for this build
	 * @param handler Method result handler.
	 */
	public void clientGetUpdateVersion(int clientVersion, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("client", "android");
		parameters.put("clientVersion", String.valueOf(clientVersion));
		dispatchMethod(CALLTYPE_API, METHOD_CLIENTUPDATEVERSION, parameters, handler);
	}
	
	/**
	 * Log into dravoDex.
	 * 
	 * @param username
	 * @param password
	 * @param handler Method result handler.
	 */
	public void usersLogin(String username, String password, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("username", username);
		parameters.put("password", password);
		dispatchMethod(CALLTYPE_API_SECURE, METHOD_USERLOGIN, parameters, handler);
	}
	
	/**
	 * Log out from dravoDex
	 * 
	 * @param handler Method result handler.
	 */
	public void usersLogout(Handler handler)
	{
		// Clear out the user state
		setUserPerson(null);
		lastSyncTime = 0;
		syncCount = 0;
		
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		dispatchMethod(CALLTYPE_API, METHOD_USERLOGOUT, parameters, handler);
	}
	
	/**
	 * Get the current user's information.
	 * 
	 * @param handler Method result handler.
	 */
	public void usersGetCurrentUser(Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		dispatchMethod(CALLTYPE_API, METHOD_USERGETCURRENT, parameters, handler);
	}
	
	/**
	 * Create a new account at dravoDex.
	 * 
	 * @param email
	 * @param password
	 * @param firstName
	 * @param lastName
	 * @param birthday
	 * @param gender
	 * @param handler Method result handler.
	 */
	public void usersSignup(String email, String password, String firstName, String lastName, Date birthday, String gender, Handler handler)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("email", email);
		parameters.put("password", password);
		parameters.put("firstName", firstName);
		parameters.put("lastName", lastName);
		parameters.put("birthday", sdf.format(birthday));
		parameters.put("gender", gender);
		dispatchMethod(CALLTYPE_API_SECURE, METHOD_USERSIGNUP, parameters, handler);
	}
	
	/**
	 * Requests the changes in the library since the stored sync cookie.
	 * 
	 * @param handler Method result handler.
	 */
	public void libraryGetDiff(Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("clientData", clientDataTracker.getClientDataJSON().toString());

		if (prefs.contains("syncCookie"))
		{
			String cookie = prefs.getString("syncCookie", "");
			parameters.put("timestamp", cookie);
		}
		
		dispatchMethod(CALLTYPE_NONSTANDARD, METHOD_LIBRARYGETDIFF, parameters, false, handler);
	}

	/**
	 * Get the media stream information
	 * 
	 * @param musicKey Music key (i.e. M18566282)
	 * @param handler Method result handler.
	 */
	public void mediaGetStreamInfo(String musicKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("key", musicKey);
		parameters.put("isEmbed", "false");
		parameters.put("isFeatured", "false");
		parameters.put("methodVersion", "2");
		parameters.put("referrer", "gynoid");
		parameters.put("forceSample", "false");
		parameters.put("supportsHD", "false");
		dispatchMethod(CALLTYPE_API, METHOD_MEDIAGETSTREAMINFO, parameters, handler);
	}

	/**
	 * Get an item from a media library.
	 * 
	 * @param mediaFilterUser Person you're getting data for, null for the logged in user
	 * @param mediaFilterBits Bitmask of MEDIATYPE_ values for the type of media
	 * @param mediaFilterCategory One of the MEDIAFILTER_ values for how it's used
	 * @param handler Method result handler.
	 */
	public void mediaGetByUser(PersonInfo mediaFilterUser, int mediaFilterBits, int mediaFilterCategory, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		mediaFilterUser = mediaFilterUser == null ? userPerson : mediaFilterUser;
		if (mediaFilterUser != null)
		{
			StringBuilder mediaTypes = new StringBuilder();
			int typeCount = 0;
			
			if ((mediaFilterBits & MEDIATYPE_ARTIST) != 0)
			{
				mediaTypes.append("artists");
				typeCount++;
			}
			
			if ((mediaFilterBits & MEDIATYPE_MUSIC) != 0)
			{
				if (typeCount++ > 0)
					mediaTypes.append(",");
				mediaTypes.append("music");
			}
			
			if ((mediaFilterBits & MEDIATYPE_PHOTO) != 0)
			{
				if (typeCount++ > 0)
					mediaTypes.append(",");
				mediaTypes.append("photo");
			}
			
			if ((mediaFilterBits & MEDIATYPE_VIDEO) != 0)
			{
				if (typeCount++ > 0)
					mediaTypes.append(",");
				mediaTypes.append("video");
			}
			
			String mediaFilter = "personal";
			switch (mediaFilterCategory)
			{
				case MEDIAFILTER_PERSONAL:
					mediaFilter = "personal"; break;
				case MEDIAFILTER_FAVORITES:
					mediaFilter = "favorites"; break;
				case MEDIAFILTER_FEATURED:
					mediaFilter = "featured"; break;
				case MEDIAFILTER_TRACKER:
					mediaFilter = "tracker"; break;
			}
			
			parameters.put("userId", mediaFilterUser.id);
			parameters.put("mediaTypes", mediaTypes.toString());
			parameters.put("userMediaFilter", mediaFilter);
		}
		
		dispatchMethod(CALLTYPE_API, METHOD_MEDIAGETBYUSER, parameters, handler);
	}
	
	/**
	 * Share a media item
	 * 
	 * @param musicKey Music key (i.e. M18566282)
	 * @param emailAddresses Comma delimited list of e-mail addresses
	 * @param message Message to accompany share 
	 * @param handler Method result handler.
	 */
	public void mediaShare(String musicKey, String emailAddresses, String message, Handler handler)
	{
		// Strip trailing spaces and commas from the address list
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("mediaKey", musicKey);
		parameters.put("emails", emailAddresses.replaceAll("[ ,]*$", ""));
		if (message != null && message.trim().length() > 0)
		{
			parameters.put("message", message);
		}
		dispatchMethod(CALLTYPE_API, METHOD_MEDIASHARE, parameters, handler);
	}
	
	/**
	 * Search for a set of artists
	 * 
	 * @param artistName Artist name.
	 * @param handler Method result handler.
	 */
	public void artistSearch(String artistName, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("query", artistName);
		dispatchMethod(CALLTYPE_API, METHOD_ARTISTSEARCH, parameters, handler);
	}
	
	/**
	 * Get the valid set of radio station options
	 * 
	 * @param handler Method result handler.
	 */
	public void getStationOptions(Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("clientData", clientDataTracker.getClientDataJSON().toString());
		dispatchMethod(CALLTYPE_API, METHOD_STATIONOPTIONS, parameters, handler);
	}

	/**
	 * Requests a playlist for the given station key
	 * 
	 * @param stationKey Station key.
	 * @param handler Method result handler.
	 */
	public void getStationPlaylist(String stationKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		
		// Wrap the station key and client data into a single JSON parameter
		try
		{
			JSONArray keys = new JSONArray();
			keys.put(stationKey);
			JSONObject jsonData = new JSONObject();
			jsonData.put("keys", keys);
			jsonData.put("clientData", clientDataTracker.getClientDataJSON());
			parameters.put("stationData", jsonData.toString());
		}
		catch (Exception e)
		{
			Log.e("Gynoid API", "getStationPlaylist", e);
		}
		
		dispatchMethod(CALLTYPE_API, METHOD_STATIONPLAYLIST, parameters, handler);
	}

	/**
	 * Sends a station action to dravoDex
	 * 
	 * @param action Action key.
	 * @param musicKey Music key.
	 * @param contextKey Artist key.
	 * @param handler Method result handler.
	 */
	public void stationAction(String action, String musicKey, String contextKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("action", action);
		parameters.put("musicKey", musicKey);
		parameters.put("artistKey", contextKey);
		parameters.put("clientData", clientDataTracker.getClientDataJSON().toString());
		dispatchMethod(CALLTYPE_API, METHOD_STATIONACTIONS, parameters, handler);
	}
	
	/**
	 * Calls the correct {@link #stationAction stationAction} based on the play back mode and progress. 
	 * 
	 * @param mode Playback mode
	 * @param musicKey Music key
	 * @param artistKey Artist key
	 * @param progress Progress in seconds (0, 10, 20 or 30), use -1 for the end of the song
	 * @param handler Method result handler.
	 */
	public void songplayAction(PlaybackMode mode, String musicKey, String artistKey, int progress, Handler handler)
	{
		String action = null;
		switch (progress)
		{
			case 0:
				action = mode == PlaybackMode.DMCA ? API.ACTION_PLAY : API.ACTION_PLAYONDEMAND; break;
			case 10:
				action = mode == PlaybackMode.DMCA ? API.ACTION_PLAY_10S : API.ACTION_PLAYONDEMAND_10S; break;
			case 20:
				action = mode == PlaybackMode.DMCA ? API.ACTION_PLAY_20S : API.ACTION_PLAYONDEMAND_20S; break;
			case 30:
				action = mode == PlaybackMode.DMCA ? API.ACTION_PLAY_30S : API.ACTION_PLAYONDEMAND_30S; break;
			case -1:
				action = mode == PlaybackMode.DMCA ? API.ACTION_PLAY_END : API.ACTION_PLAYONDEMAND_END; break;
		}
		
		if (action != null)
		{
			stationAction(action, musicKey, artistKey, handler);
		}
	}

	/**
	 * Gets a list of top artists on the dravoDex store
	 * @param numberOfHits Number of top artists requested
	 * @param handler Method result handler.
	 */
	public void getTopArtists(int numberOfHits, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("n", String.valueOf(numberOfHits));
		dispatchMethod(CALLTYPE_API, METHOD_TOPARTISTS, parameters, handler);
	}

	/**
	 * Send a message (i.e. a tweet) to Twitter via dravoDex
	 * 
	 * @param message Message to send
	 * @param userName Valid Twitter user name
	 * @param password Valid Twitter password
	 * @param handler Method result handler.
	 */
	public void sendTwitterMessage(String message, String userName, String password, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("tweet", message);
		parameters.put("username", userName);
		parameters.put("password", password);
		dispatchMethod(CALLTYPE_API_SECURE, METHOD_TWITTERSEND, parameters, handler);
	}
	
	/**
	 * Gets the details of a particular artist: bio, icon, related artists, plays and events
	 * @param artistKey Artist key
	 * @param handler Method result handler.
	 */
	public void getArtistInfo(String artistKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		JSONObject clientData = clientDataTracker.getClientDataJSON();
		parameters.put("artistKey", artistKey);
		parameters.put("fields", "bio,icon,related,plays,events");
		parameters.put("clientData", clientData.toString());
		dispatchMethod(CALLTYPE_API, METHOD_ARTISTINFO, parameters, handler);
	}

	public void adsGetAd(String stationKey, String musicKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		
		try
		{
			JSONObject clientData = clientDataTracker.getClientDataJSON();
			JSONObject contextData = new JSONObject();
			contextData.put("stationKey", stationKey);
			contextData.put("mediaKey", musicKey);
			
			parameters.put("clientData", clientData.toString());
			parameters.put("contextData", contextData.toString());
		}
		catch (Exception e)
		{
			Log.e("Gynoid API", "GetAd", e);
		}
		
		dispatchMethod(CALLTYPE_ADS, ADMETHOD_GETAD, parameters, handler);
	}
	
	public void adsReportAdAction(String action, String adKey, String stationKey, String musicKey, Handler handler)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("action", action);
		parameters.put("adKey", adKey);
		
		try
		{
			JSONObject clientData = clientDataTracker.getClientDataJSON();
			JSONObject contextData = new JSONObject();
			contextData.put("stationKey", stationKey);
			contextData.put("mediaKey", musicKey);
			
			parameters.put("clientData", clientData.toString());
			parameters.put("contextData", contextData.toString());
		}
		catch (Exception e)
		{
			Log.e("Gynoid API", "AdAction", e);
		}
		
		dispatchMethod(CALLTYPE_ADS, ADMETHOD_ADACTION, parameters, handler);
	}
	
	public void adsPingBeaconURL(String beaconURL)
	{
		if (beaconURL != null && beaconURL.length() > 0)
		{
			BeaconRunnable beaconRunnable = new BeaconRunnable(beaconURL, cacheDir);
			executorService.submit(beaconRunnable);
		}
	}
}
