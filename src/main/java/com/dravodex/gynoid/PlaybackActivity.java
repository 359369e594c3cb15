/*
 * Runs the playback screen. onCreate starts the sound service so it keeps running, and each
 * onResume binds to it again. Once connected, a callback object is registered, and the service
 * pushes track metadata, art paths, ad data, control capabilities, playlist cursors and fatal
 * errors through it. Clicks, menu items and playlist taps go to the bound soundService, and
 * handlers log any exception they hit. The DMCA and ONDEMAND modes share the same buttons and
 * switch whenever the matching capabilities callback arrives. A handler polls progress while
 * bound, and album art is carried across configuration changes in a retained InstanceInfo.
 */
package com.dravodex.gynoid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.API.PlaybackMode;
import com.dravodex.gynoid.api.AdInfo;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceCallbackInterface;
import com.dravodex.gynoid.service.SoundServiceInterface;
import com.dravodex.gynoid.util.ExternalSearch;

public class PlaybackActivity extends GynoidActivity implements
		View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	// Dialogs
	private static final int DIALOG_FATALERROR = 1;

	// Options
	private static final int OPTION_SEARCH = Menu.FIRST;
	/**
	 * Option ids run in sequence from Menu.FIRST. onCreateOptionsMenu adds them, and
	 * onPrepareOptionsMenu and onOptionsItemSelected find the items by these same values.
	 */
	private static final int OPTION_SAVESTATION = Menu.FIRST + 1;
	private static final int OPTION_UNSAVESTATION = Menu.FIRST + 2;
	private static final int OPTION_DOWNLOAD = Menu.FIRST + 3;
	private static final int OPTION_SHARE = Menu.FIRST + 4;
	private static final int OPTION_TWITTER = Menu.FIRST + 5;

	// DAOs
	private StationDAO stationDAO;
	private MediaDAO mediaDAO;

	// UI Elements
	private ImageView bgImageView;
	private ImageView albumArtImageView;
	private TextView artistNameTextView;
	private TextView songTitleTextView;
	private TextView elapsedTextView;
	private TextView durationTextView;
	private ImageButton favoriteSongImageButton;
	private ImageButton nogoodImageButton;
	private ImageButton playpauseImageButton;
	private ImageButton nextImageButton;
	private ProgressBar playbackProgressBar;

	// Ad UI elements
	private RelativeLayout adLayout;
	private ImageView adImageView;
	private ImageButton adCloseImageButton;

	private RelativeLayout googleAdLayout;
	private GoogleAdView googleAdView;
	private ImageButton googleAdCloseImageButton;

	private ImageButton playlistImageButton;
	private ImageButton moreInfoImageButton;
	private RelativeLayout songInfoLayout;
	private ListView playlistView;
	private LinearLayout playlistLayout;
	private LinearLayout trackMetadataLayout;

	private PlaylistTrackCursorAdapter playlistAdapter;

	// State
	private String iconPath = null;
	/**
	 * Tab name from the launching intent, or null if it had none. Back passes it to the search
	 * screen so that screen reopens on the same tab.
	 */
	private String tabExtra;
	/**
	 * Holds the mode of whichever capabilities callback came last. It starts as DMCA and is
	 * restored from the saved bundle when one exists.
	 */
	private PlaybackMode playbackMode;
	/**
	 * In DMCA mode this mirrors the service's canSkip, and in ONDEMAND mode its canNext. It
	 * decides whether the next button calls skip(false).
	 */
	private boolean canSkip;
	private boolean canPrev;
	/**
	 * Can only be true in DMCA mode, because the ONDEMAND callback clears it. It decides whether a
	 * refused skip shows the cannot-skip toast.
	 */
	private boolean dmcaLimited;
	private boolean isMarkedDown;
	/**
	 * When true, opening the playlist shows the mini placeholder on the playlist button instead of
	 * copying the art view's drawable.
	 */
	private boolean showingPlaceholderArt;
	private String adType;

	// API
	private SoundServiceInterface soundService;
	private API dravodexAPI;

	// Device-specific properties
	private DisplayMetrics displayMetrics;

	/**
	 * Carries the last art path and its drawable across a configuration change. setAlbumArtImage
	 * reuses the drawable when the path matches and then drops this holder.
	 */
	private static class InstanceInfo {
		public String albumArtPath;
		public Drawable albumArtDrawable;

		public InstanceInfo(String path, Drawable drawable) {
			albumArtPath = path;
			albumArtDrawable = drawable;
		}
	}

	/**
	 * Non-null only from onCreate until the first setAlbumArtImage call, which clears it in every
	 * case.
	 */
	private InstanceInfo instanceInfo;

	/**
	 * Builds the views, sets default state, starts the sound service and restores saved state.
	 * Binding happens in onResume, so no soundService call is valid yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);

		displayMetrics = new DisplayMetrics();
		// Metrics are read once here. They are used to set the art density, to scale ad bitmaps
		// and to decide which ad types are supported.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		dravodexAPI = API.getInstance(this);

		stationDAO = StationDAO.getInstance(this);
		mediaDAO = MediaDAO.getInstance(this);

		// With no logged-in user, the activity sends the user to Gynoid and finishes.
		if (dravodexAPI.getUserPerson() == null) {
			Intent gIntent = new Intent(this, Gynoid.class);
			startActivity(gIntent);
			finish();
		}

		// Setup our UI
		bgImageView = (ImageView) findViewById(R.id.PlaybackBackgroundImageView);
		bgImageView.setImageDrawable(getWaveBGDrawable(this));

		albumArtImageView = (ImageView) findViewById(R.id.AlbumArtImageView);
		artistNameTextView = (TextView) findViewById(R.id.ArtistNameTextView);
		songTitleTextView = (TextView) findViewById(R.id.SongTitleTextView);
		elapsedTextView = (TextView) findViewById(R.id.TimeElapsedTextView);
		durationTextView = (TextView) findViewById(R.id.TimeTotalTextView);
		favoriteSongImageButton = (ImageButton) findViewById(R.id.FavoriteSongImageButton);
		nogoodImageButton = (ImageButton) findViewById(R.id.NoGoodImageButton);
		playpauseImageButton = (ImageButton) findViewById(R.id.PlayPauseImageButton);
		nextImageButton = (ImageButton) findViewById(R.id.NextImageButton);
		playbackProgressBar = (ProgressBar) findViewById(R.id.PlaybackProgressBar);

		favoriteSongImageButton.setOnClickListener(this);
		nogoodImageButton.setOnClickListener(this);
		playpauseImageButton.setOnClickListener(this);
		nextImageButton.setOnClickListener(this);

		adLayout = (RelativeLayout) findViewById(R.id.AdLayout);
		adImageView = (ImageView) findViewById(R.id.AdImageView);
		adCloseImageButton = (ImageButton) findViewById(R.id.AdCloseImageButton);

		adImageView.setOnClickListener(this);
		adCloseImageButton.setOnClickListener(this);

		googleAdLayout = (RelativeLayout) findViewById(R.id.GoogleAdLayout);
		googleAdView = (GoogleAdView) findViewById(R.id.GoogleAdView);
		googleAdCloseImageButton = (ImageButton) findViewById(R.id.GoogleAdCloseImageButton);
		googleAdCloseImageButton.setOnClickListener(this);

		playlistImageButton = (ImageButton) findViewById(R.id.PlaylistImageButton);
		moreInfoImageButton = (ImageButton) findViewById(R.id.MoreInfoImageButton);
		playlistImageButton.setOnClickListener(this);
		moreInfoImageButton.setOnClickListener(this);

		songInfoLayout = (RelativeLayout) findViewById(R.id.SongInfoLayout);
		playlistView = (ListView) findViewById(R.id.TrackListView);
		playlistLayout = (LinearLayout) findViewById(R.id.TrackListingLayout);
		trackMetadataLayout = (LinearLayout) findViewById(R.id.TrackMetadataLayout);
		trackMetadataLayout.setOnClickListener(this);
		playlistView.setOnItemClickListener(this);
		playlistAdapter = new PlaylistTrackCursorAdapter(this);
		playlistView.setAdapter(playlistAdapter);

		// These defaults hold until the service reports capabilities through
		// ssDMCAControlCapabilitiesChanged or ssOnDemandControlCapabilitiesChanged.
		playbackMode = PlaybackMode.DMCA;
		canSkip = false;
		canPrev = false;
		dmcaLimited = false;
		isMarkedDown = false;
		showingPlaceholderArt = true; // Since we initially show the no_art
										// image
		adType = null;

		favoriteSongImageButton.requestFocus();

		// Start up our service.
 		Intent sIntent = new Intent(this, SoundService.class);
		// A started service keeps running after onPause unbinds. Binding alone would let the
		// service stop when the screen leaves.
		startService(sIntent);

		// Bind our volume rocker to the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();
		if ( intent.hasExtra(SearchTabActivity.EXTRA_TAB) )
			tabExtra = intent.getStringExtra(SearchTabActivity.EXTRA_TAB);
		else
			tabExtra = null;
		
		// onSaveInstanceState always writes "playbackMode", so valueOf gets a name it saved. The
		// layout visibilities fall back to VISIBLE if their keys are missing.
		if (savedInstanceState != null) {
			playlistLayout.setVisibility(savedInstanceState
					.getInt("playlistVisible", View.VISIBLE));
			songInfoLayout.setVisibility(savedInstanceState
					.getInt("songinfoVisible", View.VISIBLE));
			playbackMode = PlaybackMode.valueOf(savedInstanceState
					.getString("playbackMode"));
		}

		// Art kept from the previous instance during a configuration change, or null on a fresh
		// start.
		instanceInfo = (InstanceInfo) getLastNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Passing null closes the adapter's current cursor. The ad bitmap is then recycled,
		// because the ad view only ever holds a BitmapDrawable built here, or nothing.
		playlistAdapter.changeCursor(null);
		BitmapDrawable oldAdBkgd = (BitmapDrawable) adImageView.getDrawable();
		if (oldAdBkgd != null) {
			Bitmap oldBitmap = oldAdBkgd.getBitmap();
			if (oldBitmap != null) {
				oldBitmap.recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Raw visibility constants are stored here and applied unchanged in onCreate.
		outState.putInt("playlistVisible", playlistLayout.getVisibility());
		outState.putInt("songinfoVisible", songInfoLayout.getVisibility());
		outState.putString("playbackMode", playbackMode.toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binding leads to onServiceConnected, which registers the callback and starts progress
	 * polling.
	 */
	public void onResume() {
		super.onResume();
		Intent sIntent = new Intent(this, SoundService.class);
		// This pairs with the unbindService call in onPause.
		bindService(sIntent, soundServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void onPause() {
		// Polling is stopped before unbinding. unbindService does not trigger
		// onServiceDisconnected, so soundService stays non-null and the handler would otherwise
		// keep calling it.
		progressHandler.removeMessages(0);
		unbindService(soundServiceConnection);
		super.onPause();
	}

	// track album art separately if the activity is destroyed and recreated
	// as a result of a configuration change
	public Object onRetainNonConfigurationInstance() {
		// Returns null until some art path has been set, so the next instance then loads art from
		// scratch.
		Object data = null;
		if (iconPath != null) {
			data = new InstanceInfo(iconPath, albumArtImageView.getDrawable());
		}
		return data;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FINISH_PLZ is the code this activity sets after the fatal error dialog. Passing it
		// on lets the caller close as well.
		if (resultCode == Gynoid.RESULT_FINISH_PLZ) {
			setResult(Gynoid.RESULT_FINISH_PLZ);
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
        // Back is consumed: it restarts the search tabs activity with CLEAR_TOP on the saved tab
        // and finishes this screen.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
    	   	Intent mIntent =  new Intent(this, SearchTabActivity.class);
        	mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	if ( tabExtra != null ) {
	    		mIntent.putExtra(SearchTabActivity.EXTRA_TAB, tabExtra);
	    	}
			startActivity(mIntent);
			finish();
			rc = true;
		} else {
			rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	/**
	 * Only DIALOG_FATALERROR is built, and any other id returns null. The dialog cannot be
	 * cancelled, so its Ok button, handled by onClick(DialogInterface, int), is the only way out.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FATALERROR:
			AlertDialog.Builder efBuilder = new AlertDialog.Builder(this);
			efBuilder.setCancelable(false);
			efBuilder.setMessage(R.string.FatalSoundSystemErrorString);
			dialog = efBuilder.create();
			dialog.setTitle(R.string.app_name);
			((AlertDialog) dialog).setButton("Ok", this);
			break;
		}
		return dialog;
	}

	/**
	 * Adds six items with orders 1 to 6. Station items and download are enabled or hidden each
	 * time the menu opens, in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem m;
		m = menu.add(0, OPTION_SEARCH, 1, "Search");
		m.setIcon(android.R.drawable.ic_menu_search);
		m = menu.add(0, OPTION_SAVESTATION, 2, "Favorite this Station");
		m.setTitleCondensed("Favorite Station");
		m.setIcon(R.drawable.ctx_favorite);
		m = menu
				.add(0, OPTION_UNSAVESTATION, 3, "Unfavorite this Station");
		m.setTitleCondensed("Unfavorite Station");
		m.setIcon(R.drawable.ctx_unfavorite);
		m = menu.add(0, OPTION_DOWNLOAD, 4, "Download this song");
		m.setTitleCondensed("Download");
		m.setIcon(R.drawable.option_download);
		m = menu.add(0, OPTION_SHARE, 5, "Share this song with friends");
		m.setTitleCondensed("Share");
		m.setIcon(android.R.drawable.ic_menu_send);
		m = menu.add(0, OPTION_TWITTER, 6, "Tweet this song");
		m.setTitleCondensed("Twitter");
		m.setIcon(R.drawable.ctx_twitter);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean saveStation = false;
		boolean unsaveStation = false;
		// Station favoriting is offered only in DMCA mode. Any station type other than a cached
		// search or a favorite leaves both items hidden.
		if (playbackMode == PlaybackMode.DMCA) {
			// Reads the active station row. The cursor is closed whether or not a row exists, and
			// no row leaves both station items hidden.
			Cursor activeCursor = stationDAO.getActiveCursor();
			if (activeCursor.moveToFirst()) {
				switch (activeCursor.getInt(StationDAO.COL_STATIONTYPE)) {
				case StationData.TYPE_CACHEDSEARCH:
					saveStation = true;
					break;
				case StationData.TYPE_FAVORITE:
					unsaveStation = true;
					break;
				}
			}
			activeCursor.close();
		}
		MenuItem saveItem = menu.findItem(OPTION_SAVESTATION);
		saveItem.setEnabled(saveStation);
		saveItem.setVisible(saveStation);
		MenuItem unsaveItem = menu.findItem(OPTION_UNSAVESTATION);
		unsaveItem.setEnabled(unsaveStation);
		unsaveItem.setVisible(unsaveStation);
		// Only enable download if a song title is showing and Amazon is
		// available.
		MenuItem downloadItem = menu.findItem(OPTION_DOWNLOAD);
		downloadItem.setEnabled(songTitleTextView.getText().length() > 0
				&& ExternalSearch.isAmazonAvailable(this));
		return true;
	}

	/**
	 * Every service call here is wrapped in a try and logged, so a missing or failing service does
	 * not crash the menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_SEARCH:
			Intent searchIntent = new Intent(this, SearchTabActivity.class);
			searchIntent.putExtra(SearchTabActivity.EXTRA_TAB, SearchTabActivity.TAB_SEARCH);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0. onActivityResult acts only on RESULT_FINISH_PLZ, whatever the code.
			startActivityForResult(searchIntent, 0);
			break;
		case OPTION_SAVESTATION:
			// The new station type is saved to the database before the service is told. If
			// setStationFavoriteness throws, the database change stays in place.
			Cursor rCursor = stationDAO.getActiveCursor();
			if (rCursor.moveToFirst()) {
				StationData stationData = new StationData(rCursor);
				// These are the station types onPrepareOptionsMenu reads back.
				stationData.stationType = StationData.TYPE_FAVORITE;
				stationDAO.setStationUsages(stationData);
				try {
					soundService.setStationFavoriteness(true);
				} catch (Exception e) {
					Log.e("Gynoid Playback", "savestation", e);
				}
			}
			rCursor.close();
			break;
		case OPTION_UNSAVESTATION:
			rCursor = stationDAO.getActiveCursor();
			if (rCursor.moveToFirst()) {
				StationData stationData = new StationData(rCursor);
				stationData.stationType = StationData.TYPE_CACHEDSEARCH;
				stationDAO.setStationUsages(stationData);
				try {
					soundService.setStationFavoriteness(false);
				} catch (Exception e) {
					Log.e("Gynoid Playback", "unsavestation", e);
				}
			}
			rCursor.close();
			break;
		case OPTION_DOWNLOAD:
			try {
				soundService.launchBuyLink();
			} catch (Exception e) {
				Log.e("Gynoid Playback", "buylink", e);
			}
			break;
		case OPTION_SHARE:
			try {
				soundService.shareMedia();
			} catch (Exception e) {
				Log.e("Gynoid Playback", "share", e);
			}
			break;
		case OPTION_TWITTER:
			try {
				soundService.twitterMedia();
			} catch (Exception e) {
				Log.e("Gynoid Playback", "twitter", e);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Message 0 drives the polling. It reschedules itself only while soundService is non-null, so
	 * a null service ends the loop. onServiceConnected starts it, and onPause and
	 * onServiceDisconnected remove it.
	 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			int delay = 1000;
			if (soundService != null) {
				try {
					// The service fills this array as elapsed milliseconds, buffer percentage,
					// then total milliseconds.
					int progressData[] = new int[3];
					soundService.getPlaybackProgress(progressData);
					int elapsedMilliseconds = progressData[0];
					int bufferPercentage = progressData[1];
					int totalMilliseconds = progressData[2];
					int maxProgress = playbackProgressBar.getMax();
					// Scales the buffer percentage to the bar's max. For example, 40 percent with
					// a max of 1000 gives 400.
					playbackProgressBar
							.setSecondaryProgress((int) Math.round((float) bufferPercentage
									* maxProgress / 100.0));
					if (elapsedMilliseconds > 0 || totalMilliseconds > 0) {
						// Scales elapsed over total to the bar's max. For example, 90000 of 180000
						// ms with a max of 1000 gives 500. A total of 0 gives 0, which avoids
						// dividing by zero.
						playbackProgressBar
								.setProgress((totalMilliseconds > 0) ? Math
										.round((float) elapsedMilliseconds * maxProgress
												/ totalMilliseconds) : 0);
						// Formats as m:ss. For example, 125000 ms gives 2 minutes and (125000 %
						// 60000) / 1000 = 5 seconds, shown as "2:05".
						int elapsedMinutes = elapsedMilliseconds / 60000;
						int elapsedSeconds = (elapsedMilliseconds % 60000) / 1000;
						int totalMinutes = totalMilliseconds / 60000;
						int totalSeconds = (totalMilliseconds % 60000) / 1000;
						delay = elapsedSeconds % 1000 + 100;
						elapsedTextView.setText(String.format("%d:%02d",
								elapsedMinutes, elapsedSeconds));
						durationTextView.setText(String.format("%d:%02d",
								totalMinutes, totalSeconds));
						elapsedTextView.setVisibility(View.VISIBLE);
						durationTextView.setVisibility(View.VISIBLE);
					} else {
						// Elapsed and total are both zero, so no timing is known yet. The bar is
						// reset and both time labels are hidden.
						playbackProgressBar.setProgress(0);
						elapsedTextView.setVisibility(View.INVISIBLE);
						durationTextView.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					Log.e("Gynoid Playback", "progress", e);
				}
				// Scheduled even after an exception, so one failed read does not stop the polling.
				sendMessageDelayed(obtainMessage(0), delay);
			}
		}
	};

	/**
	 * Loads art only when the path differs from iconPath, and treats null and empty paths as the
	 * placeholder. While the playlist is visible the playlist button shows the art or the mini
	 * placeholder, and otherwise it shows the playlist icon.
	 */
	private void setAlbumArtImage(String path) {
		if (iconPath == null || !iconPath.equals(path)) {
			iconPath = path;
			boolean noart = true;
			int pv = playlistLayout.getVisibility();
			if (path == null || path.length() == 0) {
				albumArtImageView.setImageResource(R.drawable.no_art);
				if (pv == View.VISIBLE) {
					playlistImageButton.setImageResource(R.drawable.no_art_mini);
				} else {
					playlistImageButton
							.setImageResource(R.drawable.playlist_button);
				}
			} else {
				noart = false;
				Drawable artDrawable = null;
				// After a rotation the retained drawable is reused for the same path, so the file
				// is not decoded again.
				if (instanceInfo != null && path.equals(instanceInfo.albumArtPath)) {
					artDrawable = instanceInfo.albumArtDrawable;
				} else {
					// Recycle the drawable's underlying bitmap if necessary.
					if (instanceInfo != null && instanceInfo.albumArtDrawable != null) {
						((BitmapDrawable) instanceInfo.albumArtDrawable).getBitmap().recycle();
					}
					// Decodes the file at the path. Setting the target density makes the drawable
					// scale to this screen.
					BitmapDrawable d = new BitmapDrawable(path);
					d.setTargetDensity(displayMetrics);
					d.setAntiAlias(true);
					d.setDither(true);
					artDrawable = d;
				}
				albumArtImageView.setImageDrawable(artDrawable);
				if (pv == View.VISIBLE) {
					playlistImageButton.setImageDrawable(artDrawable);
				} else {
					playlistImageButton
							.setImageResource(R.drawable.playlist_button);
				}
			}
			// Kept for onClick, which chooses the playlist button image from it when the playlist
			// opens.
			showingPlaceholderArt = noart;
		}
		if (instanceInfo != null) {
			// This should be the same as instanceInfo.albumArtDrawable, so we don't need to recycle it.
			instanceInfo.albumArtDrawable = null;
			instanceInfo.albumArtPath = null;
			instanceInfo = null;
		}
	}

	/**
	 * A single try wraps every branch, so a null soundService or a remote failure only gets
	 * logged.
	 */
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.TrackMetadataLayout:
			case R.id.PlaylistImageButton:
				// The playlist toggle works only in ONDEMAND mode. It swaps the playlist and song
				// info layouts and updates the button image to match.
				if (playbackMode == PlaybackMode.ONDEMAND) {
					switch (playlistLayout.getVisibility()) {
					case View.VISIBLE:
						playlistLayout.setVisibility(View.GONE);
						songInfoLayout.setVisibility(View.VISIBLE);
						playlistImageButton
								.setImageResource(R.drawable.playlist_button);
						break;
					case View.GONE:
						playlistLayout.setVisibility(View.VISIBLE);
						songInfoLayout.setVisibility(View.GONE);
						if (showingPlaceholderArt) {
							playlistImageButton
									.setImageResource(R.drawable.no_art_mini);
						} else {
							playlistImageButton
									.setImageDrawable(albumArtImageView
											.getDrawable());
						}
						break;
					}
				}
				break;
			case R.id.MoreInfoImageButton:
				soundService.moreInfoClicked();
				break;
			case R.id.AdImageView:
				soundService.adClicked();
				break;
			case R.id.AdCloseImageButton:
			case R.id.GoogleAdCloseImageButton:
				soundService.hideAd();
				break;
			case R.id.NoGoodImageButton:
				// In DMCA mode skip(true) is always sent. The toast appears first only when
				// limited and the track is not already marked down.
				if (playbackMode == PlaybackMode.DMCA) {
					if (dmcaLimited && !isMarkedDown) {
						Toast.makeText(this, R.string.CannotSkipToastMessage,
								Toast.LENGTH_LONG).show();
					}
					soundService.skip(true);
				} else if (playbackMode == PlaybackMode.ONDEMAND) {
					// In ONDEMAND mode the same button goes to the previous track, and only when
					// canPrev allows it.
					if (canPrev) {
						soundService.prev();
					}
				}
				break;
			case R.id.FavoriteSongImageButton:
				try {
					// The service returns the track's new state. The icon follows that state, and
					// the toast appears only when the song became favorited.
					boolean songLoved = soundService
							.toggleCurrentTrackFavoriteness();
					if (songLoved) {
						Toast.makeText(this, "Song favorited!",
								Toast.LENGTH_SHORT).show();
					}
					setFavoriteButtonState(songLoved);
				} catch (Exception e) {
					Log.e("Gynoid Playback", "onClick", e);
				}
				break;
			case R.id.PlayPauseImageButton:
				soundService.playPause();
				break;
			case R.id.NextImageButton:
				// A refused skip gives the toast only under the DMCA limit. In ONDEMAND mode
				// dmcaLimited is false, so a refused skip does nothing.
				if (canSkip) {
					soundService.skip(false);
				} else if (dmcaLimited) {
					// Notify that they are trying to skip too often.
					Toast.makeText(this, R.string.CannotSkipToastMessage,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		} catch (Exception e) {
			Log.e("Gynoid Playback", "Click exception", e);
		}
	}

	/**
	 * The row position goes to the service unchanged as the track index.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			switch (parent.getId()) {
			case R.id.TrackListView:
				soundService.seekTrack(position);
				break;
			}
		} catch (Exception e) {
			Log.e("Gynoid Playback", "tracklist item click", e);
		}
	}

	/**
	 * The fatal error dialog's only button logs out, stops the service and closes with
	 * RESULT_FINISH_PLZ.
	 */
	public void onClick(DialogInterface dialog, int button) {
		try {
			Intent sIntent = new Intent(this, SoundService.class);
			// Logout and stopping the service share one try. The result is set and the activity
			// finishes even if either call throws.
			dravodexAPI.usersLogout(null);
			stopService(sIntent);
		} catch (Exception e) {
			Log.e("Gynoid Playback", "fatal error click", e);
		}
		setResult(Gynoid.RESULT_FINISH_PLZ);
		finish();
	}

	private ServiceConnection soundServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in the service interface, which every later soundService call goes
			// through.
			soundService = SoundServiceInterface.Stub.asInterface(service);
			try {
				String akey = soundService.getActiveKey();
				// No active key means nothing is queued, so the search screen is opened.
				if (akey == null) {
					Intent mIntent = new Intent(PlaybackActivity.this, SearchTabActivity.class);
					startActivity(mIntent);
					finish();
				}
				soundService.setCallbackObject(ssCallback);
				// Starts polling right away. Each handled message reschedules the next one itself.
				progressHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.e("Gynoid PlaybackActivity", "SS Connection exception", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			try {
				// Polling is stopped before the reference is cleared, so the handler's null check
				// ends the loop.
				progressHandler.removeMessages(0);
				soundService.setCallbackObject(null);
			} catch (Exception e) {
				Log.e("Gynoid PlaybackActivity", "SS Disconnect exception", e);
			}
			soundService = null;
		}
	};

	private SoundServiceCallbackInterface ssCallback = new SoundServiceCallbackInterface.Stub() {
		public void ssCurrentSongMetadataChanged(String artist, String title,
				String albumName, String artPath, String streamKey,
				boolean songInfoLink) throws RemoteException {
			// Updates the text first. setAlbumArtImage then reloads art only if the path changed.
			artistNameTextView.setText(artist);
			songTitleTextView.setText(title);
			setAlbumArtImage(artPath);
			moreInfoImageButton.setVisibility(songInfoLink ? View.VISIBLE
					: View.GONE);
		}

		public boolean ssAdTypeSupported(String type) throws RemoteException {
			boolean rc = false;
			// At density 1 every ad type is accepted. Otherwise only dravodex and google ads are.
			if (displayMetrics.density == 1. || AdInfo.ADTYPE_DRAVODEX.equals(type)
					|| AdInfo.ADTYPE_GOOGLE.equals(type)) {
				rc = true;
			}
			return rc;
		}

		// Both ad layouts start invisible, and at most one becomes visible. For example, a hidden
		// ad, a Quattro or AdMob type, or an empty bkgdPath leaves both hidden. A Google type
		// shows only the Google layout.
		public void ssAdDataChanged(String type, String query,
				boolean isHidden, String bkgdPath, int midColor, int botColor,
				float dOff, String companions) throws RemoteException {
			int dravodexAdVisibility = View.INVISIBLE;
			int googleAdVisibility = View.INVISIBLE;
			adType = type;
			if (isHidden) {
				adImageView.setImageBitmap(null);
			} else if (AdInfo.ADTYPE_QUATTRO.equals(type) || AdInfo.ADTYPE_ADMOB.equals(type)) {
				// Quattro and AdMob ads are not shown here.
			} else if (AdInfo.ADTYPE_GOOGLE.equals(type)) {
				// Builds the AdSense request with the service's query as keywords.
				AdSenseSpec adSenseSpec = new AdSenseSpec(
						"ca-mb-app-pub-XXXXXXXXXXXXXXXX");
				adSenseSpec.setCompanyName("Sample Media, inc.");
				adSenseSpec.setAppName("Sample Media Mobile");
				adSenseSpec.setChannel("YOUR_ADSENSE_CHANNEL");
				adSenseSpec.setAdType(AdSenseSpec.AdType.TEXT_IMAGE);
				adSenseSpec.setAdTestEnabled(false);
				adSenseSpec.setKeywords(query);
				googleAdView.showAds(adSenseSpec);
				googleAdVisibility = View.VISIBLE;
			} else if (bkgdPath != null && bkgdPath.length() > 0) {
				dravodexAdVisibility = View.VISIBLE;
				// Recycle the old ad bitmap if there is one
				BitmapDrawable oldAdBkgd = (BitmapDrawable) adImageView.getDrawable();
				if (oldAdBkgd != null) {
					Bitmap oldBitmap = oldAdBkgd.getBitmap();
					if (oldBitmap != null) {
						oldBitmap.recycle();
					}
				}
				
				BitmapDrawable bDrawable = new BitmapDrawable(bkgdPath);
				// Scales the ad by screen density, e.g. 320x50 at 1.5 becomes 480x75. The unscaled
				// bitmap is recycled once the copy exists. A file that did not decode has no bitmap.
				if (displayMetrics.density != 1. && bDrawable.getBitmap() != null) {
					Bitmap bitmap = bDrawable.getBitmap();
					int adWidth = Math.round(displayMetrics.density
							* bitmap.getWidth());
					int adHeight = Math.round(displayMetrics.density
							* bitmap.getHeight());
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
							adWidth, adHeight, true);
					bDrawable = new BitmapDrawable(scaledBitmap);
					bDrawable.setTargetDensity(displayMetrics);
					bitmap.recycle();
				}
				bDrawable.setAntiAlias(true);
				bDrawable.setDither(true);
				adImageView.setImageDrawable(bDrawable);
				// A vertical gradient from midColor to botColor behind the ad. dOff sets the
				// vertical centre as a fraction of the height.
				GradientDrawable gDrawable = new GradientDrawable(
						Orientation.TOP_BOTTOM, new int[] { midColor,
								botColor });
				gDrawable.setGradientCenter(0, dOff);
				adLayout.setBackgroundDrawable(gDrawable);
			}
			adLayout.setVisibility(dravodexAdVisibility);
			googleAdLayout.setVisibility(googleAdVisibility);
		}

		// DMCA mode hides the playlist and its button and shows song info. The no-good button gets
		// the red background and shows the checked icon when the track is marked down.
		public void ssDMCAControlCapabilitiesChanged(boolean canPlay,
				boolean canPause, boolean canSkip, boolean dmcaLimited,
				boolean isMarkedLovedCurrentTrack, boolean isMarkedDownCurrentTrack)
				throws RemoteException {
			playbackMode = PlaybackMode.DMCA;
			// Enabled if either action is possible. The icon shows play when canPlay is true and
			// pause otherwise.
			playpauseImageButton.setEnabled((canPlay || canPause));
			playpauseImageButton
					.setImageResource((canPlay ? R.drawable.playback_playbutton
							: R.drawable.playback_pausebutton));
			setFavoriteButtonState(isMarkedLovedCurrentTrack);
			nogoodImageButton
					.setImageResource(isMarkedDownCurrentTrack ? R.drawable.playback_nogood_checked
							: R.drawable.playback_nogood);
			nogoodImageButton.setBackgroundResource(R.drawable.playback_button_bg_red);
			nextImageButton
					.setImageResource(canSkip ? R.drawable.playback_next
							: R.drawable.playback_next_disabled);
			// The parameters share the fields' names, so qualified this is needed to store them.
			PlaybackActivity.this.canSkip = canSkip;
			PlaybackActivity.this.dmcaLimited = dmcaLimited;
			PlaybackActivity.this.isMarkedDown = isMarkedDownCurrentTrack;
			playlistLayout.setVisibility(View.GONE);
			playlistImageButton.setVisibility(View.GONE);
			songInfoLayout.setVisibility(View.VISIBLE);
		}

		// ONDEMAND mode turns the no-good button into previous and clears the DMCA flags. The
		// playlist button is shown, but the playlist layout keeps its current visibility.
		public void ssOnDemandControlCapabilitiesChanged(String activeKey,
				boolean canPlay, boolean canPause, boolean canPrev,
				boolean canNext, boolean isMarkedLovedCurrentTrack)
				throws RemoteException {
			playbackMode = PlaybackMode.ONDEMAND;
			playpauseImageButton.setEnabled((canPlay || canPause));
			playpauseImageButton
					.setImageResource((canPlay ? R.drawable.playback_playbutton
							: R.drawable.playback_pausebutton));
			setFavoriteButtonState(isMarkedLovedCurrentTrack);
			nogoodImageButton.setImageResource(canPrev ? R.drawable.playback_prev
					: R.drawable.playback_prev_disabled);
			nogoodImageButton.setBackgroundResource(R.drawable.playback_button_bg);
			nextImageButton.setImageResource(canNext ? R.drawable.playback_next
					: R.drawable.playback_next_disabled);
			PlaybackActivity.this.canSkip = canNext;
			PlaybackActivity.this.canPrev = canPrev;
			PlaybackActivity.this.dmcaLimited = false;
			PlaybackActivity.this.isMarkedDown = false;
			playlistImageButton.setVisibility(View.VISIBLE);
			// Gives the adapter the active key that arrived with these capabilities.
			playlistAdapter.setActiveKey(activeKey);
		}

		// Chooses the local or the remote playlist query. changeCursor closes the cursor it
		// replaces.
		public void ssPlaylistDataChanged(String key, boolean localPlaylist)
				throws RemoteException {
			Cursor cursor = null;
			if (localPlaylist) {
				cursor = mediaDAO.getTrackInfoForLocalPlaylistKey(key);
			} else {
				cursor = mediaDAO.getTrackInfoForPlaylistKey(key);
			}
			playlistAdapter.changeCursor(cursor);
		}

		public void ssFatalError() throws RemoteException {
			// Shows the cannot-be-cancelled fatal error dialog built in onCreateDialog.
			showDialog(DIALOG_FATALERROR);
		}
	};

	private void setFavoriteButtonState(boolean isFavorite) {
		favoriteSongImageButton
				.setImageResource(isFavorite ? R.drawable.playback_favorite_checked
						: R.drawable.playback_favorite);
	}
}
