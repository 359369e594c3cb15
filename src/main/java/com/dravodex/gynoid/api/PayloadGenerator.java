/*
 * Turns parsed API responses into client results and database updates, picking a handler by the
 * request's method name. The constructor fills a table that maps method names to public handler
 * methods, each taking (MethodRunnable, JSONObject, File). generatePayload looks the name up,
 * calls the handler by reflection and returns what it returns. Handlers read the JSON, write
 * stations, media, favorites and events through the DAO singletons, and queue icon and image
 * downloads on API.executorService along with the request's result handler. generateUserGetCurrent
 * stores the current user in API.userPerson, and generateMediaGetByUser stores nothing without it,
 * so the user lookup has to run first.
 */
package com.dravodex.gynoid.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;

import com.dravodex.gynoid.api.crypto.CryptoUtil;
import com.dravodex.gynoid.db.EventDAO;
import com.dravodex.gynoid.db.FavoriteDAO;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.util.ClientDataTracker;
import com.dravodex.gynoid.util.TextUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayloadGenerator {
    /**
     * Used to push song counts and to request further library diffs from generateLibraryGetDiff.
     */
    private API dravodexAPI;
    private ClientDataTracker clientDataTracker;
    /**
     * Holds the sync cookie saved after each successful library diff.
     */
    private SharedPreferences prefs;
    private StationDAO stationDAO;
    private MediaDAO mediaDAO;
    private FavoriteDAO favoriteDAO;
    private EventDAO eventDAO;

    /**
     * Keys are request method names, and several names can share one handler, as usersLogin and
     * usersSignup do.
     */
    private Hashtable<String, Method> handlerTable;
    /**
     * Cache directory passed to every download runnable that these handlers start.
     */
    private File cacheDir;

    public PayloadGenerator(Context context, API dravodexAPI) {
        this.dravodexAPI = dravodexAPI;
        this.clientDataTracker = ClientDataTracker.getInstance(context);
        this.cacheDir = context.getCacheDir();
        this.prefs = context.getSharedPreferences("dravodex.prefs", Context.MODE_PRIVATE);

        stationDAO = StationDAO.getInstance(context);
        mediaDAO = MediaDAO.getInstance(context);
        favoriteDAO = FavoriteDAO.getInstance(context);
        eventDAO = EventDAO.getInstance(context);

        handlerTable = new Hashtable<String, Method>();
        Class<?> thisClass = this.getClass();
        // getMethod finds only public methods with exactly these parameter types, so every handler
        // must be public and declare all three, even when it ignores some.
        Class<?>[] argClasses = { MethodRunnable.class, JSONObject.class, File.class };
        // All registrations share one try, so the first failed lookup logs and leaves that name
        // and every later one unregistered, and generatePayload then returns null for them.
        try {
            handlerTable.put("usersLogin", thisClass.getMethod("generateSignupLogin", argClasses));
            handlerTable.put("usersSignup", thisClass.getMethod("generateSignupLogin", argClasses));
            handlerTable.put("mediaGetStreamInfo", thisClass.getMethod("generateMediaGetStreamInfo", argClasses));
            handlerTable.put("artistSearch", thisClass.getMethod("generateArtistSearch", argClasses));
            handlerTable.put("getStationOptions", thisClass.getMethod("generateStationOptions", argClasses));
            handlerTable.put("getStation", thisClass.getMethod("generateStationPlaylist", argClasses));
            handlerTable.put("getTopArtists", thisClass.getMethod("generateTopArtists", argClasses));
            handlerTable.put("usersGetCurrentUser", thisClass.getMethod("generateUserGetCurrent", argClasses));
            handlerTable.put("getLibraryDiff", thisClass.getMethod("generateLibraryGetDiff", argClasses));
            handlerTable.put("mediaGetByUser", thisClass.getMethod("generateMediaGetByUser", argClasses));
            handlerTable.put("getArtistInfo", thisClass.getMethod("generateArtistInfo", argClasses));
            handlerTable.put("getClientVersion", thisClass.getMethod("generateClientUpdateVersion", argClasses));
            handlerTable.put("getMobileAd", thisClass.getMethod("generateAdGet", argClasses));
        } catch (Exception e) {
            Log.e("Payload Generator", "Registration error:", e);
        }
    }

    /**
     * Returns the handler's result, or null when the name is unregistered or the handler throws.
     * Any required JSON key a handler reads but the result lacks ends up here as a logged error.
     * The temp file is deleted in every case, so a handler must finish reading it before it
     * returns.
     */
    public Object generatePayload(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) {
        Object outputObject = null;
        try {
            Method invokedMethod = handlerTable.get(aRunnable.methodName);
            if (invokedMethod != null) {
                try {
                    // invoke wraps any exception from the handler in an InvocationTargetException,
                    // and that wrapper is what gets logged.
                    outputObject = invokedMethod.invoke(this, aRunnable, methodResult, tempFile);
                } catch (Exception e) {
                    Log.e("Payload Generator", "Payload invocation error:", e);
                }
            }
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return outputObject;
    }

    public Object generateSignupLogin(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        // Returns the statusDetails text as is; if it is absent, the caller gets null through
        // generatePayload.
        return methodResult.getString("statusDetails");
    }

    /**
     * Returns null unless p, ep, v and h are all present. Icon work is queued on
     * API.executorService rather than awaited, so the StreamInfo can reach the caller before its
     * icon is ready.
     */
    public Object generateMediaGetStreamInfo(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        StreamInfo outInfo = null;

        if (methodResult.has("p") && methodResult.has("ep") && methodResult.has("v") && methodResult.has("h")) {
            // Derive the stream path from p, ep, v and the current network type.
            String streamFileName = CryptoUtil.streamFileName(methodResult.getString("p"), methodResult.getString("ep"),
                                                methodResult.getString("v"), clientDataTracker.getDataNetworkTypeString());

            // Stream address is http://<h>/G/6/<streamFileName>.flv
            StringBuilder flvURLBuilder = new StringBuilder("http://");
            flvURLBuilder.append(methodResult.getString("h"));
            flvURLBuilder.append("/G/6/");
            flvURLBuilder.append(streamFileName);
            flvURLBuilder.append(".flv");
            String flvURL = flvURLBuilder.toString();

            String artistName;
            // A missing artist name falls back to "Unknown Artist".
            if (methodResult.isNull("artist")) {
                artistName = "Unknown Artist";
            } else {
                artistName = methodResult.getString("artist");
            }

            // optString with a null fallback keeps a missing artistKey null, which skips the
            // station insert below.
            String artistKey = methodResult.optString("artistKey", null);
            String cleanArtistName = TextUtil.toTitleCase(artistName);
            // The title cleanup receives the raw artist name, not the title-cased one.
            String cleanSongTitle = TextUtil.cleanupSongTitle(artistName, methodResult.getString("title"));

            String genre = "";
            if (methodResult.has("genre")) {
                genre = methodResult.getString("genre");
            }
            // title, iconUrl and largeIconUrl are required, and a missing one throws before the
            // icon task and the station insert. The stream key comes from the request arguments,
            // not from the response.
            outInfo = new StreamInfo(aRunnable.args.get("key"), artistKey, cleanArtistName, cleanSongTitle, genre, methodResult.getString("iconUrl"),
                                        methodResult.getString("largeIconUrl"), flvURL);

            API.executorService.execute(new IconRunnable(outInfo, cacheDir, aRunnable.resultHandler));

            if (artistKey != null && artistKey.length() > 0) {
                // A non-empty artistKey also records the artist as a station keyed by that key,
                // with every numeric field zero.
                StationData newArtistStation = new StationData(0, cleanArtistName, null, artistKey, 0, 0, 0);
                stationDAO.insertStation(newArtistStation, false);
            }
        }

        return outInfo;
    }

    /**
     * Stores one station per search hit and always returns null, so callers read the hits from the
     * station store. Every item is parsed before insertStations runs, so a single item lacking
     * artistName or id means none are stored.
     */
    public Object generateArtistSearch(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        if (methodResult.has("items")) {
            JSONArray resultArray = methodResult.getJSONArray("items");
            int arrayCount = resultArray.length();
            ArrayList<StationData> newStationData = new ArrayList<StationData>(arrayCount);
            for (int i = 0; i < arrayCount; i++) {
                JSONObject newArtist = resultArray.getJSONObject(i);
                StationData newStation = new StationData(0, newArtist.getString("artistName"), null, newArtist.getString("id"), 0, 0, 0);
                newStation.cleanupName();
                newStationData.add(newStation);
            }

            stationDAO.insertStations(newStationData, false);
        }

        return null;
    }

    /**
     * Each entry goes to stationOptions with usage type TYPE_FEATURED. When both icon URLs are
     * non-empty, it goes instead to promoStations with TYPE_PROMO. Each list is stored with its matching type, but
     * only the non-promo list is returned.
     */
    public Object generateStationOptions(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        if (methodResult.has("items")) {
            JSONObject stationObject = methodResult.getJSONObject("items");

            ArrayList<StationData> stationOptions = new ArrayList<StationData>();
            ArrayList<StationData> promoStations = new ArrayList<StationData>();
            Iterator<?> stationKeys = stationObject.keys();
            while (stationKeys.hasNext()) {
                String keyName = (String)stationKeys.next();
                JSONObject newFeatured = stationObject.getJSONObject(keyName);

                String title = newFeatured.getString("Title");
                String sortName = newFeatured.getString("SortName");
                String description = newFeatured.getString("Description");

                String iconURL = newFeatured.getString("IconURL");
                String activeIconURL = newFeatured.getString("SelectedIconURL");

                StationData newStationData;
                int usageType = StationData.TYPE_FEATURED;

                ArrayList<StationData> selectedArray = stationOptions;
                if (iconURL.length() > 0 && activeIconURL.length() > 0) {
                    // Stations with both icons are promo stations; fetch their icons now.
                    Runnable promoRunnable = new PromoStationFetchRunnable(cacheDir, keyName, iconURL, activeIconURL);
                    // run() is called directly, so both icon downloads finish on this thread
                    // before the station is added to its list.
                    promoRunnable.run();
                    usageType = StationData.TYPE_PROMO;
                    selectedArray = promoStations;
                }

                // The station name is "title:description".
                String stationName = title + ":" + description;
                // For example, Title "Rock" and Description "Hits" give the name "Rock:Hits". The
                // sort name and the key pass through unchanged.
                newStationData = new StationData(0, stationName, sortName, keyName, usageType, 0, 0);
                selectedArray.add(newStationData);
            }

            // Each insert runs only for a non-empty list, so a response without promo entries
            // leaves the stored promo stations untouched by this call.
            if (stationOptions.size() > 0) {
                stationDAO.insertSpecialStations(stationOptions, StationData.TYPE_FEATURED, true);
            }

            if (promoStations.size() > 0) {
                stationDAO.insertSpecialStations(promoStations, StationData.TYPE_PROMO, true);
            }

            return stationOptions;
        }
        return null;
    }

    /**
     * Returns the items as a String array in response order: zero-length for an empty list, null
     * when items is absent. Nothing is stored.
     */
    public Object generateStationPlaylist(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        Object outObject = null;
        if (methodResult.has("items")) {
            JSONArray stationObject = methodResult.getJSONArray("items");
            int arrayCount = stationObject.length();
            String[] outSongs = new String[arrayCount];
            for (int i = 0; i < arrayCount; i++) {
                outSongs[i] = stationObject.getString(i);
            }
            outObject = outSongs;
        }
        return outObject;
    }

    /**
     * Each result is an object whose first key is the artist id and whose value is the name. For
     * example, {"42":"Some Band"} gives id "42" and name "Some Band" before cleanupName. The
     * stations are stored and also returned; without results the return is null.
     */
    public Object generateTopArtists(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        Object outObject = null;
        if (methodResult.has("results")) {
            JSONArray artistObject = methodResult.getJSONArray("results");
            int arrayCount = artistObject.length();
            ArrayList<StationData> stationOptions = new ArrayList<StationData>(arrayCount);
            JSONObject singleJSON;
            for (int i = 0; i < arrayCount; i++) {
                singleJSON = artistObject.getJSONObject(i);
                // org.json returns null from names() for an empty object, so an empty entry throws
                // here and generatePayload logs it.
                String artistId = singleJSON.names().getString(0);
                String artistName = singleJSON.getString(artistId);
                StationData newStationData = new StationData(0, artistName, null, artistId, 0, 0, 0);
                newStationData.cleanupName();
                stationOptions.add(newStationData);
            }

            stationDAO.insertStations(stationOptions, false);
            outObject = stationOptions;
        }
        return outObject;
    }

    /**
     * Only the first item is used. It becomes API.userPerson and is also returned. An empty or
     * absent list returns null and leaves API.userPerson as it was.
     */
    public Object generateUserGetCurrent(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        if (methodResult.has("items")) {
            JSONArray resultArray = methodResult.getJSONArray("items");
            if (resultArray.length() > 0) {
                PersonInfo userPerson = new PersonInfo(resultArray.getJSONObject(0));
                API.userPerson = userPerson;
                return userPerson;
            }
        }
        return null;
    }

    /**
     * Reads the diff from tempFile rather than methodResult, and always returns null. returnStatus
     * becomes SUCCESS only when insertMedia succeeds and the first two counters it fills are
     * equal; otherwise the cookie is not saved and no follow-up request is made.
     */
    public Object generateLibraryGetDiff(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        // insertMedia fills these three counters and the one-element cookie array as
        // out-parameters.
        int[] trackMediaStates = new int[3];
        String[] outSyncCookie = new String[1];
        boolean insertSuccess = mediaDAO.insertMedia(tempFile, trackMediaStates, outSyncCookie);
        if (insertSuccess && trackMediaStates[0] == trackMediaStates[1]) {
            dravodexAPI.setMissedSongsCount(trackMediaStates[2]);
            dravodexAPI.setTranscodingSongsCount(trackMediaStates[2]);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("syncCookie", outSyncCookie[0]);
            // commit writes synchronously, so the cookie is on disk before the follow-up request
            // below is made.
            editor.commit();

            // If we're not done, get more synchronization data.
            if (trackMediaStates[0] > 0) {
                // The follow-up request reuses the same result handler.
                dravodexAPI.libraryGetDiff(aRunnable.resultHandler);
            }
            aRunnable.returnStatus = APIReturnResult.SUCCESS;
        }

        return null;
    }

    public Object generateMediaGetByUser(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        // Only results for the current user are stored.
        String targetUserId = aRunnable.args.get("userId");
        String userMediaFilter = aRunnable.args.get("userMediaFilter");

        // Stores nothing unless API.userPerson is set, its id equals the userId argument, and
        // items is present; only the "favorites" filter is handled. It always returns null.
        if (API.userPerson != null && API.userPerson.id.equals(targetUserId) && methodResult.has("items")) {
            JSONArray resultArray = methodResult.getJSONArray("items");
            int arrayCount = resultArray.length();
            if (userMediaFilter.equals("favorites")) {
                StationData activeStation = null;
                // Only the first row of the active cursor is used. With no rows, activeStation
                // stays null and no favorite keeps a usage activity.
                Cursor activeCursor = stationDAO.getActiveCursor();
                if (activeCursor.moveToFirst()) {
                    activeStation = new StationData(activeCursor);
                }
                activeCursor.close();

                ArrayList<StationData> stationOptions = new ArrayList<StationData>();
                ArrayList<String> favoriteSongIds = new ArrayList<String>();
                // Artist items become favorite stations and music items become favorite song ids;
                // items of any other type are skipped.
                for (int i = 0; i < arrayCount; i++) {
                    JSONObject singleObject = resultArray.getJSONObject(i);
                    String objectType = singleObject.getString("type");

                    if (objectType.equals("artist")) {
                        String artistName = singleObject.getString("artistName");
                        String artistId = singleObject.getString("id");
                        StationData stationToAdd;
                        // The active station keeps its usage activity.
                        if (activeStation != null && activeStation.stationKey.equals(artistId)) {
                            stationToAdd = new StationData(0, artistName, null, artistId, StationData.TYPE_FAVORITE, activeStation.usageActivity, 0);
                        } else {
                            stationToAdd = new StationData(0, artistName, null, artistId, StationData.TYPE_FAVORITE, 0, 0);
                        }
                        stationToAdd.cleanupName();
                        stationOptions.add(stationToAdd);
                    } else if (objectType.equals("music")) {
                        String songId = singleObject.getString("id");
                        favoriteSongIds.add(songId);
                    }
                }

                // Both calls run even when the lists are empty, so an empty favorites response is
                // passed on as empty lists.
                stationDAO.insertSpecialStations(stationOptions, StationData.TYPE_FAVORITE, true);
                favoriteDAO.replaceFavorites(favoriteSongIds, FavoriteDAO.TYPE_MUSIC);
            }
        }

        return null;
    }

    /**
     * Requires artistName, bio, icon, plays and a related object, and a missing one throws before
     * anything is stored. Related artists are stored as stations, and their keys, in iteration
     * order, become relatedStations.
     */
    public Object generateArtistInfo(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        Object outObject = null;
        if (methodResult.has("items")) {
            JSONObject artistObject = methodResult.getJSONObject("items");
            String artistName = TextUtil.toTitleCase(artistObject.getString("artistName"));
            String artistBio = artistObject.getString("bio");
            String artistIcon = artistObject.getString("icon");
            String artistPlays = artistObject.getString("plays");
            // The artist key comes from the request arguments, not from the response.
            ArtistInfo newInfo = new ArtistInfo(artistName, aRunnable.args.get("artistKey"), artistBio, artistIcon, artistPlays, null);
            JSONObject relatedObject = artistObject.getJSONObject("related");
            int relatedCount = relatedObject.length();
            if (relatedCount > 0) {
                ArrayList<StationData> stationOptions = new ArrayList<StationData>(relatedCount);
                // The array is sized to the related object's key count, which is exactly how many
                // keys the iterator yields, so the index stays in range.
                String[] relatedArtists = new String[relatedCount];
                int collectedRelatedCount = 0;

                Iterator<?> relatedKeys = relatedObject.keys();
                while (relatedKeys.hasNext()) {
                    String keyName = (String)relatedKeys.next();
                    String caseName = TextUtil.toTitleCase((String)relatedObject.get(keyName));
                    StationData stationToAdd = new StationData(0, caseName, null, keyName, 0, 0, 0);
                    stationOptions.add(stationToAdd);

                    relatedArtists[collectedRelatedCount++] = keyName;
                }

                newInfo.relatedStations = relatedArtists;
                stationDAO.insertStations(stationOptions, false);
            }

            // Fetch the artist image in the background.
            if (newInfo.imageURL != null) {
                // The image download runs on API.executorService, so the ArtistInfo is returned
                // without waiting for it.
                API.executorService.submit(new ArtistInfoRunnable(newInfo, cacheDir, aRunnable.resultHandler));
            }

            if (artistObject.has("events")) {
                // The whole artist object is passed, and insertEvents reads the events entry from
                // it.
                eventDAO.insertEvents(artistObject);
            }

            outObject = newInfo;
        }

        return outObject;
    }

    public Object generateClientUpdateVersion(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        if (methodResult.has("items")) {
            // Returns the items value as a string; the return is null when items is absent.
            return methodResult.getString("items");
        }

        return null;
    }

    /**
     * A response with adKey becomes a direct ad whose image is fetched in the background. Failing
     * that, one with adNetwork becomes a network ad whose keywords default to "music". adKey wins
     * when both are present, and a response with neither returns null.
     */
    public Object generateAdGet(MethodRunnable aRunnable, JSONObject methodResult, File tempFile) throws Exception {
        Object outObject = null;

        if (methodResult.has("adKey")) {
            String contextData = aRunnable.args.get("contextData");
            String adId = methodResult.getString("adKey");
            String imageURL = methodResult.getString("foregroundImageUrl");
            // The top color defaults to opaque black (alpha 255) and the bottom to black at alpha
            // 64. The gradient midpoint is fixed at 0.5.
            int topColor = methodResult.optInt("bgStartColor", Color.argb(255, 0, 0, 0));
            int bottomColor = methodResult.optInt("bgEndColor", Color.argb(64, 0, 0, 0));
            float colorMiddle = 0.5f;
            // optString with no fallback yields an empty string for a missing beacon or click
            // action.
            String beaconURL = methodResult.optString("beaconUrl");
            String clickAction = methodResult.optString("clickAction");

            AdInfo newAdInfo = new AdInfo(contextData, adId, imageURL, topColor, bottomColor, colorMiddle, beaconURL, clickAction);
            API.executorService.submit(new AdRunnable(newAdInfo, cacheDir, aRunnable.resultHandler));
            outObject = newAdInfo;
        } else if (methodResult.has("adNetwork")) {
            String adNetwork = methodResult.getString("adNetwork");
            String adKeywords = "music";
            if (methodResult.has("keywords")) {
                adKeywords = methodResult.getString("keywords");
            }
            // impressionUrl is required for network ads; without it the whole call throws.
            String adImpressionURL = methodResult.getString("impressionUrl");
            AdInfo newAdInfo = new AdInfo(adNetwork, adKeywords, adImpressionURL);
            outObject = newAdInfo;
        }

        return outObject;
    }
}
