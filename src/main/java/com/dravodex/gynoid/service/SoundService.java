/*
 * Runs music playback in the background. It loads a station's track keys from the API, or reads a
 * saved or local playlist from the database, and wraps each entry in a MediaTrack. It moves one
 * track at a time through prepare, play, pause and cleanup, and prepares the following track once
 * the current one is fully buffered. Commands come from the binder, from widget start intents,
 * from music-command broadcasts and from phone and connectivity changes; all of them act on the
 * shared playlist, playIndex and playbackMode fields. Status goes back out through the registered
 * callback object, the home-screen widget and an ongoing notification.
 */
package com.dravodex.gynoid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.dravodex.gynoid.ArtistInfoActivity;
import com.dravodex.gynoid.PlaybackActivity;
import com.dravodex.gynoid.R;
import com.dravodex.gynoid.ShareActivity;
import com.dravodex.gynoid.TwitterActivity;
import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.API.PlaybackMode;
import com.dravodex.gynoid.api.APIReturnResult;
import com.dravodex.gynoid.api.AdInfo;
import com.dravodex.gynoid.api.ArtistInfo;
import com.dravodex.gynoid.api.StreamInfo;
import com.dravodex.gynoid.db.FavoriteDAO;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.util.ExternalSearch;
import com.dravodex.gynoid.widget.PlayControlWidgetProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is itself the completion target that every MediaTrack forwards to; the MediaPlayer
 * argument is ignored and playback simply advances with next().
 */
public class SoundService extends Service implements OnCompletionListener {

    /**
     * Actions that onStart recognises; the widget's play and next buttons send the first two, and
     * the third only redraws the widget.
     */
    public static final String ACTION_PLAYPAUSE = "playpause";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_WIDGETUPDATE = "widgetupdate";

	/**
	 * Broadcast action and extras that musicReceiver matches; the command extra is compared
	 * against the values below.
	 */
	private static final String MUSIC_SERVICECMD = "com.android.music.musicservicecommand";
	private static final String MUSIC_CMDNAME = "command";
    private static final String MUSIC_CMDTOGGLEPAUSE = "togglepause";
	private static final String MUSIC_CMDSTOP = "stop";
    private static final String MUSIC_CMDPAUSE = "pause";
	private static final String MUSIC_CMDPREVIOUS = "previous";
	private static final String MUSIC_CMDNEXT = "next";

    private static final int SKIP_WHAT = 1;
    /**
     * In station mode each counted skip raises skipCount and posts a SKIP_WHAT message one hour
     * later that lowers it, so at most six counted skips fall inside any one-hour window.
     */
    private static final int MAX_SKIPS_PER_HR = 6;

    private API dravodexAPI;
    private FavoriteDAO favoriteDAO;
    private MediaDAO mediaDAO;

	private NotificationManager noteMan;

    private SoundServiceCallbackInterface callbackObject; // reference to the owner (embedder) of the object

    /**
     * DMCA is station mode, with limited skips and a new fetch when the list runs out; ONDEMAND
     * streams saved playlist keys through the API; LOCALFILE plays rows whose key is a file path.
     */
    private API.PlaybackMode playbackMode;
    private String stationName; // if playing a station, stationName is the used to display the name
    private String activeKey; // activeKey is used to identify a station or playlist playback instance
    /**
     * Only picks the notification title format, and is passed back to setStation when a station is
     * fetched again or a fetch is retried.
     */
    private int stationType;
    private ArrayList<MediaTrack> playlist;
    /**
     * Index into playlist; getCurrentTrack returns null whenever it is at or past the list size,
     * for example while a station fetch is still pending on an emptied list.
     */
    private int playIndex;
    private int skipCount;

    @Override
    public void onCreate() {
        super.onCreate();

        this.setForeground(true);

        dravodexAPI = API.getInstance(this);
        favoriteDAO = FavoriteDAO.getInstance(this);
        mediaDAO = MediaDAO.getInstance(this);

        callbackObject = null;
		// These defaults stand until a client calls setStation or one of the setPlaylist entry
		// points.
		playbackMode = API.PlaybackMode.DMCA;
		stationName = null;
		activeKey = null;
		stationType = StationData.TYPE_CACHEDSEARCH;

		playlist = new ArrayList<MediaTrack>();
		playIndex = 0;
		skipCount = 0;

        noteMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Station rows still flagged active are reset to inactive, because a newly created service
        // has nothing playing.
        StationDAO.getInstance(this).resetActivity(StationData.ACT_ACTIVE, StationData.ACT_INACTIVE);

        // listen for network state changes
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // listen for music service commands from other apps and headsets
        registerReceiver(musicReceiver, new IntentFilter(MUSIC_SERVICECMD));

        // listen for phone calls
        TelephonyManager phoneMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneMan.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The session opened here is closed with onEndSession in onDestroy.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate; removing stationRetry keeps a pending station
        // re-request from running after the service is gone.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(musicReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        apiHandler.removeCallbacks(stationRetry);

        noteMan.cancelAll();

        // stop all track activity
        cleanupTracks(null);

        // With an empty list, getCurrentTrack returns null, so the widget update below shows no
        // text and the play icon.
        playlist = new ArrayList<MediaTrack>();
        playIndex = 0;

        updateWidgets();

		FlurryAgent.onEndSession(this);

        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub instance, so all clients drive the same playlist.
        return serviceBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        String intentAction = intent.getAction();
        if (intentAction != null) {
            if (intentAction.equals(ACTION_PLAYPAUSE)) {
            	if (playlist != null && playlist.size() > 0) {
            		playPause();
            	}
            } else if (intentAction.equals(ACTION_NEXT)) {
            	if (playlist != null && playlist.size() > 0) {
                    skip(false);
            	}
            } else if (intentAction.equals(ACTION_WIDGETUPDATE)) {
            	updateWidgets();
            }
        }

    }

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // Interface to external Android components
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    private SoundServiceInterface.Stub serviceBinder = new SoundServiceInterface.Stub() {
        public void seekTrack(int index) throws RemoteException {
            // A seek from a client always asks the chosen track to start playing, not just to
            // prepare.
            SoundService.this.seekTrack(index, TrackPlayState.PLAY);
        }

        public void skip(boolean isDmcaSkip) throws RemoteException {
            SoundService.this.skip(isDmcaSkip);
        }

        public void prev() throws RemoteException {
            SoundService.this.prev();
        }

        public void stop() throws RemoteException {
            SoundService.this.stop();
        }

        public void playPause() throws RemoteException {
            SoundService.this.playPause();
        }

        public void setStation(String stationName, String stationKey, int stationType) throws RemoteException {
            SoundService.this.setStation(stationName, stationKey, stationType);
        }

        public void setPlaylist(String playlistKey) throws RemoteException {
            // The same loader serves saved playlists and local albums; the flag selects the mode
            // and whether tracks come from stored keys or from a cursor of local files.
            SoundService.this.setPlaylist(playlistKey, false);
        }

        public void setLocalAlbum(String localAlbumKey) throws RemoteException {
            SoundService.this.setPlaylist(localAlbumKey, true);
        }

        public String getActiveKey() throws RemoteException {
            return SoundService.this.activeKey;
        }

        // The caller passes an array of at least three slots: position in ms, buffer percent, and
        // duration in ms. Position and duration are -1 until the current track is prepared.
        public void getPlaybackProgress(int[] outParams) throws RemoteException {
            MediaTrack track = getCurrentTrack();
            if (track != null && track.isPrepared && track.mediaPlayer != null) {
                outParams[0] = track.mediaPlayer.getCurrentPosition();
                outParams[1] = track.bufferProgress;
                outParams[2] = track.mediaPlayer.getDuration();
            } else {
                outParams[0] = -1;
                outParams[1] = 0;
                outParams[2] = -1;
            }
        }

        // Fills two slots, artist and title; both stay null while the current track's stream info
        // has not arrived.
        public void getCurrentTrackInfo(String[] outParams) throws RemoteException {
            String artistName = null;
            String streamTitle = null;

            MediaTrack track = getCurrentTrack();
            if (track != null && track.streamInfo != null) {
                artistName = track.streamInfo.artistName;
                streamTitle = track.streamInfo.streamTitle;
            }

            outParams[0] = artistName;
            outParams[1] = streamTitle;
        }

        // Registering a callback pushes the whole current state at once. With no track, the null
        // keys make metadataChanged and adInfoChanged send blank values, and playlist data is sent
        // only when a track exists.
        public void setCallbackObject(SoundServiceCallbackInterface cbInterface) throws RemoteException {
            SoundService.this.callbackObject = cbInterface;

            MediaTrack track = getCurrentTrack();
            if (track != null) {
                SoundService.this.metadataChanged(track.mediaKey);
                SoundService.this.adInfoChanged(track.mediaKey);
                sendPlaylistDataChanged();
            } else {
                SoundService.this.metadataChanged(null);
                SoundService.this.adInfoChanged(null);
            }

            SoundService.this.sendControlOptionsChanged();
        }

        // Returns the new favorite state after flipping it in the database and reporting it; with
        // no current track nothing changes and false is returned.
        public boolean toggleCurrentTrackFavoriteness() throws RemoteException {
            boolean isFav = false;

            MediaTrack track= getCurrentTrack();
            if (track != null) {
                String trackKey = track.mediaKey;

                // set the opposite of current state
                if (favoriteDAO.isFavorited(trackKey)) {
                    isFav = false;
                } else {
                    isFav = true;
                }
                favoriteDAO.setFavoriteStatus(trackKey, FavoriteDAO.TYPE_MUSIC, isFav);

                String favActionStr = isFav ? API.ACTION_SONGFAVORITE : API.ACTION_SONGUNFAVORITE;
                dravodexAPI.stationAction(favActionStr, track.mediaKey, activeKey, null);
            }

            return isFav;
        }

        // The station action is reported with the current track's key, or an empty key when
        // nothing is loaded.
        public void setStationFavoriteness(boolean isFav) throws RemoteException {
            String mediaKey = "";

            MediaTrack track = getCurrentTrack();
            if (track != null) {
                mediaKey = track.mediaKey;
            }

            String favActionStr = isFav ? API.ACTION_STATIONFAVORITE : API.ACTION_STATIONUNFAVORITE;
            dravodexAPI.stationAction(favActionStr, mediaKey, activeKey, null);
        }

        // Runs an external search on artist and title, then reports the action; nothing happens
        // before stream info arrives.
        public void launchBuyLink() throws RemoteException {
            MediaTrack track = getCurrentTrack();
            if (track != null && track.streamInfo != null) {
                ExternalSearch.searchAmazon(SoundService.this, track.streamInfo.artistName, track.streamInfo.streamTitle);
                dravodexAPI.stationAction(API.ACTION_SONGBUYLINK, track.mediaKey, activeKey, null);
            }
        }

		// Title and artist default to empty strings; when artist info has arrived, its artist name
		// wins over the stream's.
		public void shareMedia() {
			MediaTrack track = getCurrentTrack();
			if (track != null) {
                Intent shareIntent = new Intent(SoundService.this, ShareActivity.class);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareIntent.putExtra(ShareActivity.EXTRA_MEDIAKEY, track.mediaKey);
                String title = "";
                String artistName = "";
                if (track.streamInfo != null) {
                    title = track.streamInfo.streamTitle;
                    artistName = track.streamInfo.artistName;
                }
                if (track.artistInfo != null) {
                    artistName = track.artistInfo.artistName;
                }
                shareIntent.putExtra(ShareActivity.EXTRA_TITLE, title);
                shareIntent.putExtra(ShareActivity.EXTRA_ARTIST, artistName);
                SoundService.this.startActivity(shareIntent);
			}
		}
		
		// Titles and artist names longer than 40 characters are cut to their first 40 plus "...",
		// so a 50-character title becomes 43 characters. No activity starts while stream info is
		// missing.
		public void twitterMedia() {
			MediaTrack track = getCurrentTrack();
			if (track != null) {
                Intent twitterIntent = new Intent(SoundService.this, TwitterActivity.class);
                twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                StreamInfo streamInfo = track.streamInfo;
                if (streamInfo != null) {
                	String title = streamInfo.streamTitle;
                	String artistName = streamInfo.artistName;
                    if (title.length() > 40) {
                    	title = String.format("%s...", title.substring(0, 40));
                    }
                    if (artistName.length() > 40) {
                    	artistName = String.format("%s...", artistName.substring(0, 40));
                    }
                    String twitterMessage = String.format("Listening to '%s' by %s @streamly http://x.streamly.example/%s", title, artistName, track.mediaKey);
                    twitterIntent.putExtra(TwitterActivity.EXTRA_TWITTERMESSAGE, twitterMessage);
                    SoundService.this.startActivity(twitterIntent);
                }
			}
		}

		// Marking the ad hidden before adInfoChanged makes that call send the hidden, empty
		// defaults, because it skips hidden ads.
		public void hideAd() {
			MediaTrack track = getCurrentTrack();
			if (track != null && track.adInfo != null) {
				track.adInfo.isHidden = true;
                adInfoChanged(track.mediaKey);
				// The ad id is reported for "dravodex"-type ads, and the ad type itself otherwise.
				String adKey = AdInfo.ADTYPE_DRAVODEX.equals(track.adInfo.adType) ? track.adInfo.id : track.adInfo.adType;
				dravodexAPI.adsReportAdAction(API.ADACTION_HIDE, adKey, activeKey, track.mediaKey, null); 
			}			
		}

		// The click target opens only when it is non-empty, but the click is reported either way.
		public void adClicked() {
			MediaTrack track = getCurrentTrack();
			if (track != null && track.adInfo != null) {
				String clickAction = track.adInfo.clickAction;
				if (clickAction != null && clickAction.length() > 0) {
                    Intent adclickIntent = new Intent(Intent.ACTION_VIEW);
                    adclickIntent.setData(Uri.parse(clickAction));                    
                    adclickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SoundService.this.startActivity(adclickIntent);
				}
				String adKey = AdInfo.ADTYPE_DRAVODEX.equals(track.adInfo.adType) ? track.adInfo.id : track.adInfo.adType;
				dravodexAPI.adsReportAdAction(API.ADACTION_CLICK, adKey, activeKey, track.mediaKey, null);
			}
		}

        // Does nothing until the artist info reply has arrived for the current track.
        public void moreInfoClicked() {
        	MediaTrack track = getCurrentTrack();
        	if (track != null && track.artistInfo != null) {
        		ArtistInfo info = track.artistInfo;
        		Intent intent = new Intent(SoundService.this, ArtistInfoActivity.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		intent.putExtra(ArtistInfoActivity.EXTRA_ARTISTKEY, info.artistKey);
        		intent.putExtra(ArtistInfoActivity.EXTRA_ARTISTNAME, info.artistName);
        		intent.putExtra(ArtistInfoActivity.EXTRA_ARTISTBIO, info.artistBio);
        		intent.putExtra(ArtistInfoActivity.EXTRA_ARTISTIMAGE, info.imagePath); // disk path, not URL
        		intent.putExtra(ArtistInfoActivity.EXTRA_RELATEDSTATIONS, info.relatedStations);        		 
                SoundService.this.startActivity(intent);
        	}
        }
    };

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // Play Control, Playlist Management
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    private void cleanupTracks(MediaTrack exceptThisTrack) {
        for (MediaTrack track : playlist) {
            if (track != exceptThisTrack) {
                track.setDesiredPlayState(TrackPlayState.CLEANUP);
            }
        }
    }

    /**
     * Returns null for an empty list or when playIndex is at or past its end.
     */
    private MediaTrack getCurrentTrack() {
        MediaTrack track = null;
        if (playIndex < playlist.size()) {
            track = playlist.get(playIndex);
        }
        return track;
    }

    /**
     * Null when the current track is the last one or the list is empty.
     */
    private MediaTrack getNextTrack() {
        MediaTrack track = null;
        if (playIndex < playlist.size() - 1) {
            track = playlist.get(playIndex + 1);
        }
        return track;
    }

    /**
     * The playlist fills in later: the service-level apiHandler receives the station reply and
     * calls setPlaylist(String[], boolean). Until then the list stays empty and every control
     * reports nothing to play.
     */
    private void setStation(String stationName, String stationKey, int stationTypeIn) {
        // get rid of any activity on current tracks
        cleanupTracks(null);

        // destory the outgoing playlist and reset the index
        playIndex = 0;
        playlist.clear();

        // mark what type of station we'll be playing
        playbackMode = API.PlaybackMode.DMCA;
        this.stationName = stationName;
        activeKey = stationKey;
        stationType = stationTypeIn;

        // reset skip tracking
        skipHandler.removeMessages(SKIP_WHAT);
        skipCount = 0;
        // Clearing pending SKIP_WHAT messages together with skipCount keeps an old hour-later
        // decrement from pushing the new count below zero.
        apiHandler.removeCallbacks(stationRetry);

        // launch the API request to get the playlist
        dravodexAPI.getStationPlaylist(stationKey, apiHandler);
    }

    /**
     * Unlike a station, a saved playlist or local album loads at once from the database.
     * stationName takes the playlist's name so the notification title can show it.
     */
    private void setPlaylist(String playlistKey, boolean isLocalPlaylist) {
        // get rid of any activity on current tracks
        cleanupTracks(null);

        // destory the outgoing playlist and reset the index
        playIndex = 0;
        playlist.clear();

        // mark what type of station we'll be playing
        playbackMode = isLocalPlaylist ? API.PlaybackMode.LOCALFILE : API.PlaybackMode.ONDEMAND;
        activeKey = playlistKey;
        stationName = mediaDAO.getPlaylistName(playlistKey, playbackMode == API.PlaybackMode.LOCALFILE);
        
        // reset skip tracking
        skipHandler.removeMessages(SKIP_WHAT);
        skipCount = 0;
        apiHandler.removeCallbacks(stationRetry);

        if (isLocalPlaylist) {
            // Each MediaTrack copies its columns while it is being constructed, so the cursor can
            // be closed as soon as the list is built.
            Cursor cursor = mediaDAO.getTrackInfoForLocalPlaylistKey(playlistKey);
            setPlaylist(cursor);
            cursor.close();
        } else {
            String[] keys = mediaDAO.getTrackKeysForPlaylistKey(playlistKey);
            setPlaylist(keys, isLocalPlaylist);
        }

        sendPlaylistDataChanged();
    }

    /**
     * Builds tracks for the given keys, cleans any tracks still in the list, and starts the first
     * one. An empty array leaves no current track, so only the control options are sent.
     */
    private void setPlaylist(String[] mediaKeys, boolean isLocalPlaylist) {
        ArrayList<MediaTrack> newList = new ArrayList<MediaTrack>(mediaKeys.length);

        for (String mediaKey : mediaKeys) {
            MediaTrack track = new MediaTrack(activeKey, mediaKey, dravodexAPI, this, playbackMode);
            newList.add(track);
        }

        cleanupTracks(null);
        playlist = newList;
        // launch this first node
        playIndex = 0;
        MediaTrack track = getCurrentTrack();
        if (track != null) {
            track.setDesiredPlayState(TrackPlayState.PLAY);
        }
        sendControlOptionsChanged();
    }

    /**
     * Rows are read from the cursor's current position with moveToNext(). The track columns are
     * read per row by the MediaTrack constructor.
     */
    private void setPlaylist(Cursor cursor) {
        // The row count only sizes the list; the loop reads rows until moveToNext returns false.
        int numItems = cursor.getCount();
        ArrayList<MediaTrack> newList = new ArrayList<MediaTrack>(numItems);

        while (cursor.moveToNext()) {
            MediaTrack track = new MediaTrack(activeKey, cursor, dravodexAPI, this, playbackMode);
            newList.add(track);
        }

        cleanupTracks(null);
        playlist = newList;
        // launch this first node
        playIndex = 0;
        MediaTrack track = getCurrentTrack();
        if (track != null) {
            track.setDesiredPlayState(TrackPlayState.PLAY);
        }
        sendControlOptionsChanged();
    }

    /**
     * The track reports true only when it moves toward playing; the notification is posted then,
     * and pausing removes all notifications.
     */
    private void playPause() {
        MediaTrack track = getCurrentTrack();

        if (track!= null) {
            if (track.playPause()) {
                // A track whose stream info has not come yet gets its notification from
                // metadataChanged when it does.
                if (track.streamInfo != null) {
                    sendNotification(track.streamInfo);
                }
            } else {
            	noteMan.cancelAll();
            }
        }

        sendControlOptionsChanged();
    }

    /**
     * Used by the pause broadcast; it only takes effect on a track whose requested state is PLAY.
     */
    private void pause() {
    	MediaTrack track = getCurrentTrack();
    	if (track != null) {
    		track.pause();
    	}
    }

    /**
     * A mark-down skip flips the current track's mark-down flag and reports it, and then skips
     * like a plain skip. In station mode, suppose six counted skips fall within the hour: a
     * seventh plain skip is silently dropped, while a mark-down skip still flips the flag and only
     * refreshes the controls.
     */
    private void skip(boolean isDmcaSkip) {
        MediaTrack track = getCurrentTrack();

        // if Mark Down is requested, toggle the Mark Down state
        // then change the state of the next track based on this one
        if (track != null && isDmcaSkip) {
            track.isMarkedDown  = !track.isMarkedDown;
            String markdownActionStr = track.isMarkedDown ? API.ACTION_SONGEX : API.ACTION_SONGUNEX;
            dravodexAPI.stationAction(markdownActionStr, track.mediaKey, activeKey, null);

            // inform the metadata change (the MarkDown Status changed but the track hasn't changed)
            metadataChanged(track.mediaKey);
        }

        // Outside station mode skipCount never rises, so this test always passes and the skip
        // always advances.
        if (skipCount < MAX_SKIPS_PER_HR) {
            if (playbackMode == API.PlaybackMode.DMCA) {
                skipCount++;
                // 60 * 60 * 1000 = 3,600,000 ms, one hour until this skip stops counting against
                // the limit.
                skipHandler.sendMessageDelayed(skipHandler.obtainMessage(SKIP_WHAT), 60 * 60 * 1000);

                // tell the server about the skip if it isn't a toggle
                if (track != null && !isDmcaSkip) {
                    dravodexAPI.stationAction(API.ACTION_SONGSKIP, track.mediaKey, activeKey, null);
                }
            }

            next();
        } else {
            // let the UI know about a failed skip attempt (if it's a deliberate action)
            if (isDmcaSkip) {
                sendControlOptionsChanged();
            }
        }
    }

    /**
     * Every other track is cleaned before the move, so at most the chosen track and the next one
     * it prepares keep players. An index outside the list changes nothing but still sends the
     * control options.
     */
    private void seekTrack(int index, TrackPlayState seekState) {
        if (index >= 0 && index < playlist.size()) {
            MediaTrack track = playlist.get(index);

            // get rid of any activity on the old tracks (leave 1)
            cleanupTracks(track);

            if (track != null) {
                playIndex = index;
                if (track.isInErrorState()) {
                    // a track in error state is skipped; next() also reports the control options
                    next();
                    return;
                } else {
                    track.setDesiredPlayState(seekState);
                    if (track.streamInfo != null) {
                        metadataChanged(track.mediaKey);
                        adInfoChanged(track.mediaKey);
                    } else {
                        metadataChanged(null);
                        adInfoChanged(null);
                    }

                    // before we know it, it'll be time to get up and take the reigns
                    MediaTrack nextTrack = getNextTrack();
                    // The next track is prepared right away only when the current one is already
                    // fully buffered; otherwise onTrackFullyBuffered does this later.
                    if (nextTrack != null && track.bufferProgress == 100) {
                        nextTrack.setDesiredPlayState(TrackPlayState.PREPARED);
                    }
                }
            }
        }

        sendControlOptionsChanged();
    }

    /**
     * Going back always starts the earlier track playing; there is no wrap from the first track.
     */
    private void prev() {
        if (hasPrevTrack()) {
            seekTrack(playIndex - 1, TrackPlayState.PLAY);
        }
    }

    /**
     * Example with three tracks at playIndex 2: there is no next track, so station mode fetches a
     * fresh station playlist, while on-demand and local modes clean track 2 and seek to track 0 in
     * PREPARED. The loop therefore waits for play rather than starting on its own.
     */
    private void next() {
        if (hasNextTrack()) {
            // fetch the current and next tracks
            MediaTrack oldTrack = getCurrentTrack();
            MediaTrack newTrack = getNextTrack();

            // mark the OLD track for deletion
            if (oldTrack != null) {
                // Only the outgoing track is cleaned here; an already prepared next track keeps
                // its player and starts from it.
                oldTrack.setDesiredPlayState(TrackPlayState.CLEANUP);
            }

            // get past the OLD and party ON with the NEW
            if (newTrack != null) {
                playIndex++;
                newTrack.setDesiredPlayState(TrackPlayState.PLAY);

                if (newTrack.streamInfo != null) {
                    metadataChanged(newTrack.mediaKey);
                    adInfoChanged(newTrack.mediaKey);
                } else {
                    metadataChanged(null);
                    adInfoChanged(null);
                }

                // before we know it, it'll be time to get up and take the reigns
                MediaTrack nextTrack = getNextTrack();
                if (nextTrack != null && newTrack.bufferProgress == 100) {
                    nextTrack.setDesiredPlayState(TrackPlayState.PREPARED);
                }
            }
        } else {
            // Blank metadata and ad data are sent first, because setStation empties the list until
            // the new station reply arrives.
            if (playbackMode == API.PlaybackMode.DMCA) {
                metadataChanged(null);
                adInfoChanged(null);
                setStation(stationName, activeKey, stationType);
            } else if (playbackMode == API.PlaybackMode.ONDEMAND || playbackMode == API.PlaybackMode.LOCALFILE) {
                MediaTrack track = getCurrentTrack();
                if (track != null) {
                    track.setDesiredPlayState(TrackPlayState.CLEANUP);
                }
                // loop back to the beginning
                seekTrack(0, TrackPlayState.PREPARED);
            }
        }

        sendControlOptionsChanged();
    }

    private boolean hasPrevTrack() {
        if (playIndex > 0) {
            return true;
        }

        return false;
    }

    /**
     * On an empty list size() - 1 is -1, so this is false.
     */
    private boolean hasNextTrack() {
        if (playIndex < playlist.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * Releases the current track but keeps it and playIndex in the list.
     */
    private void stop() {
        MediaTrack track = getCurrentTrack();
        if (track != null) {
            track.setDesiredPlayState(TrackPlayState.CLEANUP);
        }
    }

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // MediaTrack
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    private enum TrackInternalState {
        FRESH,
        PREPARING,
        PREPARED,
        PLAY,
        PAUSE,
        CLEANUP,
        ERROR
    };

    /**
     * The state last requested through setDesiredPlayState; controls, the widget and playPause all
     * read this rather than the internal state.
     */
    private enum TrackPlayState {
        FRESH,
        PREPARED,
        PLAY,
        PAUSE,
        CLEANUP,
        ERROR
    };

    /**
     * One playlist entry. It owns at most one MediaPlayer, fetches stream, artist and ad data
     * through its own apiHandler, and reports changes back to the service by media key.
     */
    private class MediaTrack implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener {
        /**
         * The number of player errors handled by recovery before the track is left in ERROR.
         */
        private static final int MAXERRORS = 3;
        private SoundService soundService;
        private API dravodexAPI;
        private String stationKey;
        private String mediaKey;
        private PlaybackMode playbackMode;

        private StreamInfo streamInfo;
        private ArtistInfo artistInfo;
        private AdInfo adInfo;
        private int bufferProgress;

        TrackInternalState internalState;
        private int errorCount;

        TrackPlayState desiredPlayState;

        private MediaPlayer mediaPlayer;
        /**
         * True only between onPrepared and the next cleanup, kick or enfreshen; progress queries,
         * controls and the widget treat an unprepared track as waiting.
         */
        private boolean isPrepared;
        /**
         * Flipped by mark-down skips and reported in station control options.
         */
        public boolean isMarkedDown;

        /**
         * A key-only track; its stream info, and with it the stream URL, is fetched when it is
         * first prepared.
         */
        public MediaTrack(String stationKey, String mediaKey, API api, SoundService soundService, PlaybackMode playbackMode) {
            this.stationKey = stationKey;
            this.mediaKey = mediaKey;
            this.dravodexAPI = api;
            this.soundService = soundService;
            this.playbackMode = playbackMode;

            streamInfo = null;
            artistInfo = null;
            adInfo = null;

            mediaPlayer = null;
            bufferProgress = 0;
            isPrepared = false;
            isMarkedDown = false;
            errorCount = 0;
            enfreshen();
        }

        /**
         * The key column becomes mediaKey, which prepare() uses as the file path in LOCALFILE
         * mode. Title and artist feed StreamInfo, and the album key looks up the album art.
         */
        public MediaTrack(String stationKey, Cursor cursor, API api, SoundService soundService, PlaybackMode playbackMode) {
            this.stationKey = stationKey;
            this.dravodexAPI = api;
            this.soundService = soundService;
            this.playbackMode = playbackMode;

            mediaKey = cursor.getString(MediaDAO.COL_TRACKINFO_KEY);
            streamInfo = new StreamInfo(mediaKey, null, cursor.getString(MediaDAO.COL_TRACKINFO_ARTIST), cursor.getString(MediaDAO.COL_TRACKINFO_TITLE), "", null, null, null);
            // Local tracks have their stream info from the start, so their metadata shows before
            // preparation, and cleanup keeps it for them.
            streamInfo.iconFilePath = mediaDAO.getAlbumArtForLocalAlbumKey(cursor.getString(MediaDAO.COL_TRACKINFO_ALBUMKEY));
            artistInfo = null;
            adInfo = null;

            mediaPlayer = null;
            bufferProgress = 0;
            isPrepared = false;
            isMarkedDown = false;
            errorCount = 0;
            enfreshen();
        }

        /**
         * Receives this track's API replies and tells them apart by method name; they arrive on
         * the thread that created the track.
         */
        private Handler apiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int returnCode = msg.arg1;
                APIReturnResult result = (APIReturnResult) msg.obj;
                String methodName = result.methodName;

                switch (returnCode) {
                    case APIReturnResult.SUCCESS:
                        // A track cleaned up while its request was out builds no player.
                        if (methodName.equals("mediaGetStreamInfo") && internalState == TrackInternalState.PREPARING) {
                            streamInfo = (StreamInfo) result.resultPayload;
                            if (streamInfo != null) {
                                // Artist info is requested only when the stream has a non-empty
                                // artist key, and its reply returns to this same handler.
                                if (streamInfo.artistKey != null && streamInfo.artistKey.length() > 0) {
                                    dravodexAPI.getArtistInfo(streamInfo.artistKey, this);
                                }
                                soundService.metadataChanged(mediaKey);

                                // prepare to play it
                                try {
                                    mediaPlayer = new MediaPlayer();
                                    // The partial wake lock lets the player keep running while the
                                    // screen is off.
                                    mediaPlayer.setWakeMode(soundService, PowerManager.PARTIAL_WAKE_LOCK);
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.setOnBufferingUpdateListener(MediaTrack.this);
                                    mediaPlayer.setOnCompletionListener(MediaTrack.this);
                                    mediaPlayer.setOnErrorListener(MediaTrack.this);
                                    mediaPlayer.setOnPreparedListener(MediaTrack.this);
                                    
                                    mediaPlayer.setDataSource(soundService, Uri.parse(streamInfo.streamURL));

                                    // Preparation finishes asynchronously in onPrepared, and the
                                    // track stays PREPARING until then.
                                    mediaPlayer.prepareAsync();
                                } catch (Exception e) {
                                    // A stream that cannot be set up leaves the track in ERROR.
                                    if (mediaPlayer != null) {
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    internalState = TrackInternalState.ERROR;
                                    Log.e("Gynoid MediaTrack", "api handler exception", e);
                                }
                            }
                        } else if (methodName.equals("getArtistInfo")) {
                            artistInfo = (ArtistInfo) result.resultPayload;
                            // if the artist info didn't include an image url, send an artist metadata change
                            if (artistInfo.imageURL == null) {
                                soundService.metadataChanged(mediaKey);
                            }
                        } else if (methodName.equals("metaGetArtistImage")) {
                            // handle metadata changes based on stored images
                            soundService.metadataChanged(mediaKey);
                        } else if (methodName.equals("metaGetIcon")) {
                            // handle metadata changes based on stored images
                            soundService.metadataChanged(mediaKey);
                        } else if (methodName.equals("getMobileAd")) {
                        	AdInfo info;
                        	if (result.resultPayload != null) {
                        		info = (AdInfo) result.resultPayload;
                        		// Ads of type "dravodex" from this request are not stored. Any other
                        		// type replaces adInfo and is pushed to the callback.
                        		if (!AdInfo.ADTYPE_DRAVODEX.equals(info.adType)) {
                        			adInfo = info;
                        			soundService.adInfoChanged(mediaKey);
                        		}
                        	}
                        } else if (methodName.equals("metaGetAd")) {
                            // handle ad info changes based on stored images
                            adInfo = (AdInfo) result.resultPayload;
                            soundService.adInfoChanged(mediaKey);
                        }
                        break;

                    // A failed stream-info request resets the track and asks again for the last
                    // requested state. For example, a track wanting PLAY goes back through prepare
                    // and issues a new stream-info request. Other failed requests are ignored.
                    default:
                        if (methodName.equals("mediaGetStreamInfo")) {
                            kick();
                        }
                        break;
                }
            }
        };

        /**
         * Reports play milestones at 0, 10, 20 and 30 seconds, each once, checking every 5 seconds
         * until the 30-second report is sent. The flags belong to this track and are never reset,
         * so replaying the track does not report them again.
         */
        private Handler progressStationActionHandler = new Handler() {
            private boolean sentStart = false;
            private boolean sent10 = false;
            private boolean sent20 = false;
            private boolean sent30 = false;

            @Override
            public void handleMessage(Message msg) {
            	// once we're done here, take a look for in 5 just in case we missed
                if (mediaPlayer != null) {
                	// Several milestones can go out in one pass: a first check at 31 s would send
                	// 0, 10, 20 and 30 together, and then polling stops.
                	int songtime = mediaPlayer.getCurrentPosition();
                	
                	if (!sentStart && songtime >= 0) {
                        dravodexAPI.songplayAction(playbackMode, mediaKey, soundService.activeKey, 0, null);
                		sentStart = true;
                    }
                	
                	if (!sent10 && songtime >= 10 * 1000) {
                		dravodexAPI.songplayAction(playbackMode, mediaKey, soundService.activeKey, 10, null);
                		sent10 = true;
                	}
                	if (!sent20 && songtime >= 20 * 1000) {
                		dravodexAPI.songplayAction(playbackMode, mediaKey, soundService.activeKey, 20, null);
                		sent20 = true;
                	}
                	if (!sent30 && songtime >= 30 * 1000) {
                		dravodexAPI.songplayAction(playbackMode, mediaKey, soundService.activeKey, 30, null);
                		sent30 = true;
                	}
                }
                // Polling goes on even while no player exists, until the 30-second report or until
                // cleanup or completion removes the pending message.
                if (!sent30) {
                    sendEmptyMessageDelayed(0, 5000);
                }
            }
        };

        /**
         * The track's state machine, driven by requested states. Pairs not handled below are
         * logged, but the request is still recorded. For example, asking for PREPARED while
         * playing logs and sets desiredPlayState to PREPARED without stopping the player.
         */
        public void setDesiredPlayState(TrackPlayState newDesiredPlayState) {
            boolean isStateChangeRecognized = false;

            switch (newDesiredPlayState) {
                // Preparing from FRESH or CLEANUP does not start playback, because onPrepared
                // starts only when the recorded request is PLAY.
                case PREPARED:
                    switch (internalState) {
                        case FRESH:
                        case CLEANUP:
                            prepare();
                            isStateChangeRecognized = true;
                            break;
                    }
                    break;

                case PLAY:
                    switch (internalState) {
                        case FRESH:
                        case CLEANUP:
                            // Starting from scratch only begins preparation. desiredPlayState is
                            // set to PLAY at the end of this method, before any asynchronous
                            // onPrepared, so onPrepared then starts the player.
                            prepare(); // FALL THROUGH!!
                            isStateChangeRecognized = true;
                        case PREPARING:
                        case PLAY: // NOOP
                            isStateChangeRecognized = true;
                            break;
                        // The player is ready, so playback starts now and progress polling begins.
                        case PREPARED:
                            internalState = TrackInternalState.PLAY;
                            mediaPlayer.start();
							progressStationActionHandler.sendEmptyMessage(0); // start up
                            isStateChangeRecognized = true;
                            break;
                        // Resumes a paused player and restarts progress polling; milestones
                        // already sent are not sent again.
                        case PAUSE:
                            internalState = TrackInternalState.PLAY;
                            mediaPlayer.start();
							progressStationActionHandler.sendEmptyMessage(0); // start up
                            isStateChangeRecognized = true;
                            break;
                    }
                    break;

                // Requesting pause on an unloaded track prepares it without starting it.
                case PAUSE:
                    switch (internalState) {
                        case FRESH:
                        case CLEANUP:
                            prepare();
                            isStateChangeRecognized = true;
                            break;
                        // Pausing while preparing keeps PREPARING. onPrepared later sets PREPARED
                        // and does not start, since PLAY was not requested, and a PLAY asked
                        // before then waits for onPrepared too.
                        case PREPARING:
                            // noop, let go to prepared
                            isStateChangeRecognized = true;
                            break;
                        // A prepared player that never started only takes on the PAUSE label; a
                        // later PLAY from PAUSE calls start on it.
                        case PREPARED:
                            internalState = TrackInternalState.PAUSE;
                            isStateChangeRecognized = true;
                            break;
                        case PLAY:
                            internalState = TrackInternalState.PAUSE;
                            mediaPlayer.pause();
                            isStateChangeRecognized = true;
                            break;
                    }
                    break;

                // Valid from any state. It releases the player, drops ad and artist data, resets
                // buffering, and stops progress polling. Local tracks keep their cursor-built
                // stream info, since nothing would load it again.
                case CLEANUP:
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;

						// don't delete local album art
	                    if (playbackMode != API.PlaybackMode.LOCALFILE) {
                        	// check to see if there was a temporary icon file we need to delete on the way
	                        if (streamInfo != null && streamInfo.iconFilePath != null) {
	                            File file = new File(streamInfo.iconFilePath);
	                            streamInfo.iconFilePath = null;
	                            if (file.exists()) {
	                                file.delete();
	                            }
	                        }
	                    }
                    }
                    if (adInfo != null) {
                    	adInfo.cleanup();
                    	adInfo = null;
                    }
                    if (artistInfo != null) {
                        artistInfo.cleanup();
                        artistInfo = null;
                    }
					if (playbackMode != API.PlaybackMode.LOCALFILE) {
                    	streamInfo = null;
					}

                    bufferProgress = 0;
                    isPrepared = false;

                    internalState = TrackInternalState.CLEANUP;
                    isStateChangeRecognized = true;

                    progressStationActionHandler.removeMessages(0);

                    break;

            }

            if (!isStateChangeRecognized) {
                Log.e("Gynoid SoundService", "illegal track state change: " + desiredPlayState.toString() + " (" + internalState.toString() + ") ->" + newDesiredPlayState.toString());
            }

            // The request is recorded after any prepare() call, so asynchronous callbacks such as
            // onPrepared see the new value.
            desiredPlayState = newDesiredPlayState;
        }

        // returns true if music is playing
        public boolean playPause() {
        	boolean isPlaying = false;

    		switch (desiredPlayState) {
    		case PREPARED:
    		case PAUSE:
    			setDesiredPlayState(TrackPlayState.PLAY);
    			isPlaying = true;
    			break;
    		case PLAY:
    			setDesiredPlayState(TrackPlayState.PAUSE);
    			break;
    		default:
    			Log.e("Gynoid MediaTrack", "playpause in unsupported state");
    		}
        	
        	return isPlaying;
        }

        public void pause() {
    		switch (desiredPlayState) {
    		case PLAY:
    			setDesiredPlayState(TrackPlayState.PAUSE);
    			break;
    		}
        }

		/**
		 * Seeking is applied only while the player is actually playing; otherwise the request is
		 * dropped.
		 */
		public void seek(int p) {
    		switch (internalState) {
    		case PLAY:
    			mediaPlayer.seekTo(p);
    			break;
    		}
		}

		public boolean isInErrorState() {
			return (internalState == TrackInternalState.ERROR);
		}

        /**
         * Rebuilds the track from scratch. It releases the player, resets to FRESH and reapplies
         * the last request, so a track that wanted PLAY or PAUSE prepares again. errorCount is not
         * reset, so repeated kicks still count toward MAXERRORS.
         */
        public void kick() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            TrackPlayState oldDesiredPlayState = desiredPlayState;

            enfreshen();

            setDesiredPlayState(oldDesiredPlayState);
        }


        /**
         * Only FRESH or CLEANUP tracks prepare. A local file builds its player at once from the
         * path in mediaKey, while a streamed track first asks for stream info and builds its
         * player in apiHandler.
         */
        private void prepare() {
            switch (internalState) {
                case FRESH:
                case CLEANUP:
                    internalState = TrackInternalState.PREPARING;

                    if (playbackMode == API.PlaybackMode.LOCALFILE) {
                        // if the on-demand track is a local file, start it up
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setWakeMode(soundService, PowerManager.PARTIAL_WAKE_LOCK);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setOnBufferingUpdateListener(this);
                            mediaPlayer.setOnCompletionListener(this);
                            mediaPlayer.setOnErrorListener(this);
                            mediaPlayer.setOnPreparedListener(this);
                            
                            mediaPlayer.setDataSource(mediaKey);

                            mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            // A file that cannot be opened, e.g. one since removed, leaves the
                            // track in ERROR, which seekTrack passes over.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            internalState = TrackInternalState.ERROR;
                            Log.e("Gynoid MediaTrack", "api handler exception", e);
                        }
                    } else {
                        // otherwise prepare the StreamInfo
                        dravodexAPI.mediaGetStreamInfo(mediaKey, apiHandler);

    					// start the ad request if we haven't already done that
                        if (adInfo == null) {
                            dravodexAPI.adsGetAd(stationKey, mediaKey, apiHandler);
                        }
                    }
                    break;
            }
        }

        /**
         * Resets the fields without releasing a player, so callers must release first, as kick
         * does, or have no player, as the constructors do.
         */
        private void enfreshen() {
            mediaPlayer = null;
            bufferProgress = 0;
            isPrepared = false;
            internalState = TrackInternalState.FRESH;
            desiredPlayState = TrackPlayState.FRESH;
        }

        //---------------------------------------------------------------------------------------------------------------

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferProgress = percent;

            if (percent == 100) {
                soundService.onTrackFullyBuffered(this);
            }
        }


        // the completion handler should not be doing any playlist management, so bubble it up to the owner
        public void onCompletion(MediaPlayer mp) {
            soundService.onCompletion(mp);
            progressStationActionHandler.removeMessages(0);
            dravodexAPI.songplayAction(playbackMode, mediaKey, soundService.activeKey, -1, null);
        }

		/**
		 * Every error is reported to the server. Within the first three errors, code -3 gives up
		 * and raises a fatal error, and any other code kicks the track to rebuild it. From the
		 * fourth error on, the track just stays in ERROR. Returning true tells MediaPlayer the
		 * error was handled, so it does not also call onCompletion.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			String errStr= String.format("MediaPlayer error. what: %d, extra: %d", what, extra); 
			Log.e("Gynoid SoundService", errStr);
			dravodexAPI.stationAction(API.ACTION_ERROR, mediaKey, errStr, null);

			errorCount++;
			if (errorCount <= MAXERRORS) {
				switch (what) {
				case -3:
					// give up on this track and report a fatal error
					errorCount = MAXERRORS;
					internalState = TrackInternalState.ERROR;
					soundService.onFatalError(this);
					break;
				default:
					// try to restore the system
					kick();
					break;
				}
			} else {
				internalState = TrackInternalState.ERROR;
			}
	        return true;
		}

		/**
		 * Once preparation finishes the track always counts as prepared, but it starts only when
		 * PLAY was requested; a PREPARED or PAUSE request leaves it loaded and still.
		 */
		public void onPrepared(MediaPlayer mp) {
            internalState = TrackInternalState.PREPARED;
            isPrepared = true;

			switch (desiredPlayState) {
            case PLAY:
                internalState = TrackInternalState.PLAY;
    	        mp.start();
				progressStationActionHandler.sendEmptyMessage(0); // start up
				break;
			}
			
            // Update the playback wait/play state
            soundService.sendControlOptionsChanged();
		}
    }

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // Communication out to other components
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    private void updateWidgets() {
		RemoteViews widgetviews = new RemoteViews(getPackageName(), R.layout.playcontrolwidget);

		// stuff the data into an object
		String nowPlayingArtist = null;
		String nowPlayingTitle = null;
		boolean isPlaying = false;

		MediaTrack track = getCurrentTrack();
		if (track != null) {
            if (track.streamInfo != null) {
                nowPlayingArtist = track.streamInfo.artistName;
                nowPlayingTitle = track.streamInfo.streamTitle;
            }
            if (track.isPrepared) {
                switch (track.desiredPlayState) {
                case PLAY:
                    isPlaying = true;
                    break;
                }
            }
		}

		if (isPlaying) {
			widgetviews.setImageViewResource(R.id.PlayControlWidgetPlayButton, R.drawable.playback_pausebutton);			
		} else {
			widgetviews.setImageViewResource(R.id.PlayControlWidgetPlayButton, R.drawable.playback_playbutton);
		}

		Intent intent = new Intent(this, SoundService.class);
		intent.setAction(ACTION_PLAYPAUSE);
		// Both service intents use request code 0, but they differ in action, so they stay
		// separate PendingIntents.
		PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 0, intent, 0);

		intent = new Intent(this, SoundService.class);
		intent.setAction(ACTION_NEXT);
		PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, intent, 0);

		// intent to launch the player UI (PlaybackActivity)
		intent = new Intent(this, PlaybackActivity.class);            
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingPlaybackIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Both texts are null when there is no track or no stream info yet.
		widgetviews.setTextViewText(R.id.PlayControlWidgetArtistText, nowPlayingArtist);
		widgetviews.setTextViewText(R.id.PlayControlWidgetTitleText, nowPlayingTitle);
		widgetviews.setOnClickPendingIntent(R.id.PlayControlWidgetPlayButton, pendingPlayPauseIntent);
		widgetviews.setOnClickPendingIntent(R.id.PlayControlWidgetNextButton, pendingNextIntent);
		widgetviews.setOnClickPendingIntent(R.id.PlayControlWidgetMetadataLayout, pendingPlaybackIntent);

		ComponentName playcontrolCompName = new ComponentName(this, PlayControlWidgetProvider.class);
		AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(this);
		appWidgetMan.updateAppWidget(playcontrolCompName, widgetviews);
    }

	/**
	 * Posts or replaces the single ongoing notification with id 0; the cancelAll calls elsewhere
	 * remove it.
	 */
	private void sendNotification(StreamInfo info) {
    	Notification note = new Notification(R.drawable.menubar, null, 0);
    	note.flags = Notification.FLAG_ONGOING_EVENT;

    	// intent to launch the player UI (PlaybackActivity)
    	Intent noteIntent = new Intent(this, PlaybackActivity.class);            
        noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingPlaybackIntent = PendingIntent.getActivity(this, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // XXX: Localization alert
        String noteTitle = "";
        if (playbackMode == API.PlaybackMode.DMCA) {
        	switch (stationType) {
            case StationData.TYPE_FEATURED:
        	case StationData.TYPE_PROMO:
        		// For featured and promo stations, only the text before the first colon is shown,
        		// so "Foo:Bar" becomes "Foo". A colon at index 0 or no colon keeps the whole name.
        		int colon = stationName.indexOf(':');
        		String station;
        		if (colon > 0) {
        			station = stationName.substring(0, colon);
        		} else {
        			station = stationName;
        		}
        		noteTitle = station + " Radio on Streamly";
        		break;
        	default:
        		noteTitle = stationName + " Radio on Streamly";
        		break;
        	}
        } else if (playbackMode == API.PlaybackMode.ONDEMAND || playbackMode == API.PlaybackMode.LOCALFILE) {
        	// Saved playlists and local albums use the playlist name that setPlaylist stored.
        	noteTitle = stationName + " on Streamly";        	
        }
        // The body reads "artist - title".
        String noteBody = String.format("%s - %s",
        		info.artistName,
        		info.streamTitle);
    	note.setLatestEventInfo(this, noteTitle, noteBody, pendingPlaybackIntent);
    	noteMan.notify(0, note);
	}

	/**
	 * Sends only when a callback is registered and the key is null or names the current track.
	 * Replies for a track that is no longer current, such as a pre-prepared next track, are
	 * therefore dropped. The notification update here also happens only while a callback is
	 * registered.
	 */
	private void metadataChanged(String mediaKey) {
        if (callbackObject != null) {
            MediaTrack currentTrack = getCurrentTrack();
            if (mediaKey == null || (currentTrack != null && currentTrack.mediaKey.equals(mediaKey))) {
                String title = "";
                String artistName = "";
                // No album name is ever supplied, so clients always receive an empty string.
                String albumName = "";
                String streamKey = "";
                String iconFilePath = null;
                boolean hasArtistInfo = false;

                if (currentTrack != null && currentTrack.streamInfo != null) {
                    artistName = currentTrack.streamInfo.artistName;
                    title = currentTrack.streamInfo.streamTitle;
                    iconFilePath = currentTrack.streamInfo.iconFilePath;
                    streamKey = currentTrack.streamInfo.streamKey;
                    if (currentTrack.artistInfo != null) { // set it, but don't use it unless the callee allows
                        artistName = currentTrack.artistInfo.artistName;
                        hasArtistInfo = true;
                    }
                    
					if (currentTrack.desiredPlayState == TrackPlayState.PLAY) {
						sendNotification(currentTrack.streamInfo);
					} else {
						noteMan.cancelAll();
					}
                }
                
                // A failing callback, for example a client whose process has ended, is logged.
                // Because updateWidgets sits inside the try, the widget is not refreshed in that
                // case.
                try {
                	callbackObject.ssCurrentSongMetadataChanged(artistName, title, albumName, iconFilePath, streamKey, hasArtistInfo);
                	updateWidgets();
                } catch (Exception e) {
                	Log.e("Gynoid SoundService", "metadata callback", e);
                }
            }
        }
    }

    /**
     * Sends the hidden, no-ad defaults when there is no ad, the ad is hidden, or the client does
     * not support its type. The beacon is pinged once per AdInfo, and only when a supporting
     * client is sent the ad.
     */
    private void adInfoChanged(String mediaKey) {
        if (callbackObject != null) {
            MediaTrack currentTrack = getCurrentTrack();
            if (mediaKey == null || (currentTrack != null && currentTrack.mediaKey.equals(mediaKey))) {
                try {
                    String adType = null;
                    String adKeywords = null;
                    boolean isHidden = true;
                    String adImagePath = null;
                    int leftColor = 0;
                    int rightColor = 0;
                    float gradientDx = 0.5f;
                    String clickAction = null;

                    if (currentTrack != null && currentTrack.adInfo != null && !currentTrack.adInfo.isHidden) {
                        // handle different ad types differently
                        AdInfo adInfo = currentTrack.adInfo;
                        if (callbackObject.ssAdTypeSupported(adInfo.adType)) {
                            adType = adInfo.adType;
                            adKeywords = adInfo.adKeywords;
                            isHidden = adInfo.isHidden;
                            adImagePath = adInfo.fgFilePath;
                            leftColor = adInfo.bgStartColor;
                            rightColor = adInfo.bgEndColor;
                            gradientDx = adInfo.bgCenter;
                            clickAction = adInfo.clickAction;
                            
                            // if this ad has not been seen yet, ping its beacon and set the flag
                            // This marks the ad as having been seen IF it's one we care about
                            if (!adInfo.hasBeenShown) {
                            	adInfo.hasBeenShown = true;
                                dravodexAPI.adsPingBeaconURL(adInfo.beaconURL);
                            }
                        }
                    }
                    Log.d("keywords", adKeywords != null ? adKeywords : "null"); 
                    callbackObject.ssAdDataChanged(adType, adKeywords, isHidden, adImagePath, leftColor, rightColor, gradientDx, clickAction);
                } catch (Exception e) {
                    Log.e("Gynoid SoundService", "adInfo callback", e);
                }
            }
        }
    }

    /**
     * Until the current track is prepared, play, pause, previous and next are all false, which the
     * UI treats as waiting. For example, with three on-demand tracks at playIndex 0, previous is
     * false and next is true; at playIndex 2 it is the reverse.
     */
    private void sendControlOptionsChanged() {
        if (callbackObject != null) {
            MediaTrack currentTrack = getCurrentTrack();
            boolean canPlay = false;
            boolean canPause = false;
            boolean canPrev = false;
            boolean canNext = false;
            boolean isFavorited = false;
            boolean isMarkedDown = false;
            boolean throttled = false;
            String currentTrackMediaKey = null;

            throttled = skipCount >= MAX_SKIPS_PER_HR;

            if (currentTrack != null) {
            	currentTrackMediaKey = currentTrack.mediaKey;

            	if (currentTrack.isPrepared) {
            		// switch on the todo, which infers the current state
            		switch (currentTrack.desiredPlayState) {
                    case PREPARED:
                    case PAUSE:
                        canPlay = true;
                        break;
                    case PLAY:
                        canPause = true;
                        break;
            		}
            		
            		if (playbackMode == API.PlaybackMode.DMCA) {
            			// Station mode has no previous track, and next is allowed only while under
            			// the hourly skip limit.
            			canNext = !throttled;
            		} else {
            			canPrev = playIndex > 0;
            			canNext = playIndex < (playlist.size() - 1);
            		}
            	}

                // Favorite and mark-down state are reported even before preparation.
                isFavorited = favoriteDAO.isFavorited(currentTrack.mediaKey);
                isMarkedDown = currentTrack.isMarkedDown;
            }

        	try {
            	if (playbackMode == API.PlaybackMode.DMCA) {
            		callbackObject.ssDMCAControlCapabilitiesChanged(canPlay, canPause, canNext, throttled, isFavorited, isMarkedDown);
        		} else if (playbackMode == API.PlaybackMode.ONDEMAND || playbackMode == API.PlaybackMode.LOCALFILE) {            		
            		callbackObject.ssOnDemandControlCapabilitiesChanged(currentTrackMediaKey, canPlay, canPause, canPrev, canNext, isFavorited);
            	}
            	updateWidgets();
        	} catch (Exception e) {
        		Log.e("Gynoid SoundService", "control options callback", e);
        	}
        }
    }

    /**
     * Sends the active key and whether it names a local album; no callback means nothing is sent.
     */
    private void sendPlaylistDataChanged() {
        if (callbackObject != null) {
            try {
                callbackObject.ssPlaylistDataChanged(activeKey, playbackMode == API.PlaybackMode.LOCALFILE);
            } catch (Exception e) {
                Log.e("Gynoid SoundService", "playlist data callback", e);
            }
        }
    }

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // Playlist Management from listeners
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    // this is sent by a mediatrack when it's buffered data is fully fledged
    public void onTrackFullyBuffered(MediaTrack track) {
        MediaTrack activeTrack = getCurrentTrack();

        // set the next track desired state (if there is one)
        // this has no effect if the track is playing or in another state
        if (activeTrack == track) {
            MediaTrack nextTrack = getNextTrack();
            if (nextTrack != null) {
                nextTrack.setDesiredPlayState(TrackPlayState.PREPARED);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    public void onFatalError(MediaTrack mediaTrack) {
        try {
			if (callbackObject != null) {
			    callbackObject.ssFatalError();
			}
		} catch (Exception e) {
			Log.e("Gynoid SoundService", "awesome fatal error", e);
		}
    }

    // Complete Listener: skip if playing on demand or start another station if playing stations
    public void onCompletion(MediaPlayer mp) {
        next();
    }

    //=================================================================================================================
    //----------------------------------------------------------------------------------------------------------------
    // Handlers and Receivers
    //----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================

    private Handler apiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int returnCode = msg.arg1;
            APIReturnResult result = (APIReturnResult) msg.obj;
            String methodName = result.methodName;

            switch (returnCode) {
                case APIReturnResult.SUCCESS:
                    if (methodName.equals("getStation")) {
                        String[] mediaKeys = (String[]) result.resultPayload;
                        setPlaylist(mediaKeys, false);
                    }
                    break;

                default:
                    if (methodName.equals("getStation")) {
                        // wait a second, then request the station again, leaving the main
                        // thread free meanwhile
                        postDelayed(stationRetry, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * A new station or playlist, or the service's end, cancels a pending retry.
     */
    private Runnable stationRetry = new Runnable() {
        public void run() {
            // Repeats the whole setStation sequence with the current fields, so the list is
            // cleared and the skip count reset again.
            setStation(stationName, activeKey, stationType);
        }
    };

    //----------------------------------------------------------------------------------------------------------------

	private Handler skipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            skipCount--;
            sendControlOptionsChanged();
		}
	}; 

    //----------------------------------------------------------------------------------------------------------------

	private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String cmd = intent.getStringExtra(SoundService.MUSIC_CMDNAME);

			if (SoundService.MUSIC_CMDTOGGLEPAUSE.equals(cmd)) {
				playPause();
			} else if (SoundService.MUSIC_CMDSTOP.equals(cmd)) {
				// Like the binder's stop, this releases the current track without removing it from
				// the list.
				stop();
			} else if (SoundService.MUSIC_CMDPAUSE.equals(cmd)) {
				pause();
			} else if (SoundService.MUSIC_CMDPREVIOUS.equals(cmd)){
				// the previous command is ignored
			} else if (SoundService.MUSIC_CMDNEXT.equals(cmd)){
                next();
			} 
		}
	};

    //----------------------------------------------------------------------------------------------------------------

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // restart a track that failed while the network was down
            NetworkInfo info = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                MediaTrack track = getCurrentTrack();
                if (track != null && track.isInErrorState()) {
                    track.kick();
                }
			}

			// The reason extra, when present, is only logged.
			String reason = extras.getString(ConnectivityManager.EXTRA_REASON);
            if (reason != null) {
            	Log.d("Gynoid SoundService", reason);
            }
		}
	};

    //----------------------------------------------------------------------------------------------------------------

    private boolean callInterrupted = false;
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
                // if we interrupted playback, try to start again
			    if (callInterrupted) {
                    // The track resumes only if it is still paused; a track changed by the user
                    // during the call is left as it is.
                    MediaTrack track = getCurrentTrack();
                    if (track != null && track.desiredPlayState == TrackPlayState.PAUSE) {
                        track.setDesiredPlayState(TrackPlayState.PLAY);
                        sendControlOptionsChanged();
                    }
                    callInterrupted = false;
                }
                break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                // Ringing followed by off-hook pauses only once, because the second event finds
                // callInterrupted already set.
                if (!callInterrupted) {
                    MediaTrack track = getCurrentTrack();
                    // only pause playback
                    if (track != null && track.desiredPlayState == TrackPlayState.PLAY) {
                        track.setDesiredPlayState(TrackPlayState.PAUSE);
                        sendControlOptionsChanged();
                        callInterrupted = true;
                    }
                }
				break;
			default:
				break;
			}
		}		
	};

}
