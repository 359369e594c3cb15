/*
 * Shows four tabs of music choices (featured stations, the user's local library, favorites and an
 * artist search) and starts playback for whatever row the user picks. Server calls report back
 * through apiHandler, which maps each finished API method to the tabs that need a reload.
 * reloadTabWithTag runs database counts and searches on a single worker thread and records view
 * changes in a RemoteViews. tabUpdateHandler then applies those changes, and any new library
 * cursor, on the main thread. Playback goes through the bound SoundService and then opens
 * PlaybackActivity for a result, so a logout code coming back unwinds this screen too. onCreate
 * builds the tabs, onResume builds the list adapters if absent and may resync, onStart binds the
 * service and onStop unbinds it.
 */
package com.dravodex.gynoid;

import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.APIReturnResult;
import com.dravodex.gynoid.db.MediaDAO;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceInterface;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for tab switches, station row clicks, library child clicks and
 * the library info close button.
 */
public class SearchTabActivity extends TabActivity
		implements TabHost.OnTabChangeListener, AdapterView.OnItemClickListener,
		ExpandableListView.OnChildClickListener, View.OnClickListener {
	public static final String EXTRA_QUERY = "query";
	/**
	 * Tab tag to select, read from incoming intents in setupTabs and onNewIntent and written into
	 * the PlaybackActivity intents.
	 */
	public static final String EXTRA_TAB = "tab";

	/**
	 * These strings are the TabHost tags, compared against getCurrentTabTag to find the active
	 * tab.
	 */
	public static final String TAB_FEATURED = "Featured";
	public static final String TAB_LIBRARY = "My Music";
	public static final String TAB_FAVORITES = "Favorites";
	public static final String TAB_SEARCH = "Search";

	/**
	 * A filter field is shown only when its list holds more than this many stations: 20 stations
	 * hides it, 21 shows it.
	 */
	private static final int SHOW_FILTER_THRESHOLD = 20;

	/**
	 * Options menu ids; they share numbers with the context ids below but live in a separate menu.
	 */
	private static final int OPTION_CURRENTSTATION = Menu.FIRST;
	private static final int OPTION_HELP = Menu.FIRST + 1;
	private static final int OPTION_LOGOUT = Menu.FIRST + 2;

	private static final int CONTEXT_LISTEN = Menu.FIRST;
	private static final int CONTEXT_ADDFAVORITE = Menu.FIRST + 1;
	private static final int CONTEXT_REMOVEFAVORITE = Menu.FIRST + 2;
	private static final int CONTEXT_DELETESTATION = Menu.FIRST + 3;

	/**
	 * Message codes for tabUpdateHandler, sent from the worker thread in reloadTabWithTag.
	 */
	private static final int MSG_VIEWUPDATE = 1;
	private static final int MSG_LIBRARYCURSORUPDATE = 2;

	/**
	 * Shared instances obtained through getInstance in onCreate.
	 */
	private API dravodexAPI;
	private StationDAO stationDAO;
	private MediaDAO mediaDAO;

	/**
	 * Null until onServiceConnected fires after binding, and set back to null on disconnect.
	 */
	private SoundServiceInterface soundService;

	private TabHost tabHost;

	private LinearLayout emptyLibraryMessageLayout;
	private TextView emptyLibraryTextView;
	private RelativeLayout libraryInfoLayout;
	private ImageButton libraryInfoCloseButton;
	private LinearLayout emptyFavoritesMessageLayout;

	private ViewGroup contentViewGroup;
	private ImageView bgImageView;

	private EditText featuredEditText;
	private ListView featuredListView;
	private StationCursorAdapter featuredAdapter;
	private StationSearchFilter featuredFilter;

	private EditText favoritesEditText;
	private ListView favoritesListView;
	private StationCursorAdapter favoritesAdapter;
	private StationSearchFilter favoritesFilter;

	private EditText searchEditText;
	private ListView searchListView;
	private StationCursorAdapter searchAdapter;
	private StationSearchFilter searchFilter;

	private ExpandableListView libraryListView;
	private LibraryCursorAdapter libraryAdapter;

	/**
	 * Created on the thread that builds the activity, so API results are handled on the main
	 * thread; arg1 carries the status and obj the APIReturnResult naming the call.
	 */
	private Handler apiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int retVal = msg.arg1;
			APIReturnResult apiResult = (APIReturnResult)msg.obj;
			String methodName = apiResult.methodName;

			// Only a successful result triggers a refresh, and every other value is ignored. Each
			// API method name maps to the tab whose data it updates.
			switch (retVal) {
			case APIReturnResult.SUCCESS:
				if (methodName.equals("artistSearch") ||
						methodName.equals("getTopArtists")) {
					reloadTabWithTag(TAB_SEARCH);
				}
				else if (methodName.equals("mediaGetByUser")) {
					reloadTabWithTag(TAB_FAVORITES);
				}
				else if (methodName.equals("getStationOptions")) {
					// Station options feed both the featured list and the favorites list, so both
					// are reloaded.
					reloadTabWithTag(TAB_FEATURED);
					reloadTabWithTag(TAB_FAVORITES);
				}
				else if (methodName.equals("getLibraryDiff")) {
					reloadTabWithTag(TAB_LIBRARY);
				}
				else if (methodName.equals("usersLogin")) {
					// A successful re-login, started from onResume, leads into the full sync.
					syncData();
				}
				break;
			}
		}
	};

	/**
	 * One thread, so queued tab reloads run one at a time in submission order.
	 */
	private ExecutorService tabUpdateExecutor;
	/**
	 * Runs on the main thread and applies the results that the worker thread produced, since views
	 * may only be touched there.
	 */
	private Handler tabUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_VIEWUPDATE:
					RemoteViews remoteViews = (RemoteViews)msg.obj;
					if (remoteViews != null) {
						// reapply replays the recorded visibility and text actions onto the views
						// already inside contentViewGroup instead of inflating a new layout.
						remoteViews.reapply(SearchTabActivity.this, contentViewGroup);
					}
					break;
				case MSG_LIBRARYCURSORUPDATE:
					Cursor newCursor = (Cursor)msg.obj;
					if (newCursor != null) {
						// The library adapter is created lazily on the first cursor, because
						// setupLists and onCreate reset it to null; later cursors are swapped into
						// the existing adapter.
						if (libraryAdapter != null) {
							libraryAdapter.changeCursor(newCursor);
						}
						else {
							libraryAdapter = new LibraryCursorAdapter(SearchTabActivity.this, newCursor);
							libraryListView.setAdapter(libraryAdapter);
						}
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tabHost = getTabHost();
		// Created before setupLists or onResume can queue any reload.
		tabUpdateExecutor = Executors.newSingleThreadExecutor();

		dravodexAPI = API.getInstance(this);
		stationDAO = StationDAO.getInstance(this);
		mediaDAO = MediaDAO.getInstance(this);
		// With no logged-in user, the login activity is opened and this one is finished.
		if (dravodexAPI.getUserPerson() == null) {
			Intent loginIntent = new Intent(this, Gynoid.class);
			startActivity(loginIntent);
			finish();
		}

		Intent serviceIntent = new Intent(this, SoundService.class);
		// Started as well as bound, so the service keeps running between the bind in onStart and
		// the unbind in onStop, until logout stops it.
		startService(serviceIntent);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the tab content container itself, which is the
		// parent for every findViewById below and for RemoteViews.reapply.
		contentViewGroup = (ViewGroup) inflater.inflate(R.layout.searchtabs, tabHost.getTabContentView(), true);

		bgImageView = (ImageView) contentViewGroup.findViewById(R.id.SearchTabsBackgroundImageView);
		bgImageView.setImageDrawable(GynoidActivity.getWaveBGDrawable(this));

		featuredEditText = (EditText) contentViewGroup.findViewById(R.id.FeaturedFilterEditText);
		favoritesEditText = (EditText) contentViewGroup.findViewById(R.id.FavoritesFilterEditText);
		searchEditText = (EditText) contentViewGroup.findViewById(R.id.SearchEditText);
		featuredListView = (ListView) contentViewGroup.findViewById(R.id.FeaturedListView);
		favoritesListView = (ListView) contentViewGroup.findViewById(R.id.FavoritesListView);
		searchListView = (ListView) contentViewGroup.findViewById(R.id.SearchListView);
		libraryListView = (ExpandableListView) contentViewGroup.findViewById(R.id.LibraryListView);
		emptyLibraryMessageLayout = (LinearLayout) contentViewGroup.findViewById(R.id.emptyLibraryMessageLayout);
		emptyLibraryTextView = (TextView) contentViewGroup.findViewById(R.id.emptyLibraryTextView);
		libraryInfoLayout = (RelativeLayout) contentViewGroup.findViewById(R.id.LibraryInfoLayout);
		libraryInfoCloseButton = (ImageButton) contentViewGroup.findViewById(R.id.LibraryInfoCloseImageButton);
		libraryInfoCloseButton.setOnClickListener(this);
		emptyFavoritesMessageLayout = (LinearLayout) contentViewGroup.findViewById(R.id.emptyFavoritesMessageLayout);

		// onResume reads a null searchAdapter as "lists not built yet" and calls setupLists.
		featuredAdapter = null;
		favoritesAdapter = null;
		searchAdapter = null;
		libraryAdapter = null;

		soundService = null;

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setupTabs();
		// On a restore the lists are built here; on a fresh start onResume builds them because
		// searchAdapter is still null.
		if (savedInstanceState != null) {
			setupLists();
		}

		//if few stations are cached yet, fetch the top artists
		if (stationDAO.getCachedStationCount() < 100) {
			// Asks for 200 artists; on success apiHandler reloads the Search tab.
			dravodexAPI.getTopArtists(200, apiHandler);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics session, closed again in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		Intent intent = new Intent(this, SoundService.class);
		// On connection, onServiceConnected stores the interface and reloads the visible tab.
		bindService(intent, soundServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Each adapter that exists is given a null cursor so that it lets go of its current one.
		if (featuredAdapter != null) {
			featuredAdapter.changeCursor(null);
		}

		if (libraryAdapter != null) {
			libraryAdapter.changeCursor(null);
		}

		if (favoritesAdapter != null) {
			favoritesAdapter.changeCursor(null);
		}

		if (searchAdapter != null) {
			searchAdapter.changeCursor(null);
		}

		// Detaches the background drawable's callback from the image view, so the drawable no
		// longer refers back to this screen's views.
		bgImageView.getDrawable().setCallback(null);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (dravodexAPI.syncRecommended()) {
			//only reauthenticate if this is a re-entry (UpdateTime must be > 0)
			if (dravodexAPI.updateLastSyncTime() > 0) {
				SharedPreferences settings = SearchTabActivity.this.getSharedPreferences("dravodex.prefs", MODE_PRIVATE);
				// Saved credentials come from the private prefs; missing values are passed as
				// empty strings. A successful login reaches syncData through apiHandler.
				dravodexAPI.usersLogin(settings.getString("username", ""), settings.getString("password", ""), apiHandler);
			}
			else {
				syncData();
			}
		}

		// searchAdapter is the marker for whether setupLists has already run.
		if (searchAdapter == null) {
			setupLists();
		}
		else {
			//refresh what tab we were on
			reloadCurrentTab();
		}
	}

	@Override
	public void onStop() {
		// Paired with the bindService call in onStart.
		unbindService(soundServiceConnection);

		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An already running instance can be told which tab to show.
		if (intent.hasExtra(EXTRA_TAB)) {
			tabHost.setCurrentTabByTag(intent.getStringExtra(EXTRA_TAB));
		}

		// Later getIntent calls, such as the media search check in setupLists, then see this
		// intent.
		setIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child activity that logged out returns RESULT_FINISH_PLZ. This activity then forwards it
		// and closes, so the whole stack unwinds back to login.
		if (resultCode == Gynoid.RESULT_FINISH_PLZ) {
			//logged out, so close this activity
			setResult(Gynoid.RESULT_FINISH_PLZ);
			finish();
		}
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        //reclaim SQLite memory
        int bytesReleased = SQLiteDatabase.releaseMemory();

        // releaseMemory returns how many bytes SQLite freed.
        Log.d("Gynoid SearchTabs", "SQLite memory released: " + Integer.toString(bytesReleased));
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first clears a non-empty filter field on the current tab and is consumed; a second
		// Back with the field empty falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EditText activeEditText = null;

			String tabTag = tabHost.getCurrentTabTag();
			if (TAB_FEATURED.equals(tabTag)) {
				activeEditText = featuredEditText;
			}
			else if (TAB_LIBRARY.equals(tabTag)) {
				//the library tab has no filter field
			}
			else if (TAB_FAVORITES.equals(tabTag)) {
				activeEditText = favoritesEditText;
			}
			else if (TAB_SEARCH.equals(tabTag)) {
				activeEditText = searchEditText;
			}

			if (activeEditText != null) {
				Editable text = activeEditText.getText();

				if (text.length() > 0) {
					text.clear();
					activeEditText.requestFocus();

					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens the Search tab with an empty, focused field, and returning true
		// keeps the system search dialog from appearing.
		tabHost.setCurrentTabByTag(TAB_SEARCH);

		searchEditText.getText().clear();
		searchEditText.requestFocus();

		return true;
	}

	/*
	 * Options Menu Handling
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The third argument sets the display order, 1 to 3.
		menu.add(0, OPTION_CURRENTSTATION, 1, "Currently Playing").setIcon(R.drawable.ctx_currently_playing);
		menu.add(0, OPTION_HELP, 2, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, OPTION_LOGOUT, 3, "Log out").setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The service call can throw, and soundService is null until binding completes; either way
		// the error is logged and the menu is still shown.
		try {
			MenuItem currentMI = menu.findItem(OPTION_CURRENTSTATION);
			String playKey = soundService.getActiveKey();

			// Currently Playing is enabled only while the service reports an active key.
			currentMI.setEnabled(playKey != null);
		}
		catch (Exception e) {
			Log.e("SearchTabs", "Options", e);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case OPTION_CURRENTSTATION:
				Intent intent = new Intent(this, PlaybackActivity.class);
				// CLEAR_TOP reuses a PlaybackActivity already in the task and removes any
				// activities stacked above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Started for a result so that a logout inside playback comes back through
				// onActivityResult.
				startActivityForResult(intent, 0);

				result = true;
				break;
			case OPTION_HELP:
				Intent helpIntent = new Intent(Intent.ACTION_VIEW);
				helpIntent.setData(Uri.parse("http://www.musicapp.example/faq/category/52/mobile#Mobile"));
				startActivity(helpIntent);

				result = true;
				break;
			case OPTION_LOGOUT:
				// A null handler means no result of the logout call is processed here.
				dravodexAPI.usersLogout(null);

				//shutdown the sound service
				Intent shutdownIntent = new Intent(this, SoundService.class);
				// Stops the started service; unbinding alone would not end it.
				stopService(shutdownIntent);

				// RESULT_FINISH_PLZ tells the caller the user logged out. onActivityResult passes the
				// same code further up the chain when a child activity returns it.
				setResult(Gynoid.RESULT_FINISH_PLZ);
				finish();

				// The login screen is launched after this activity has been told to finish.
				Intent launchIntent = new Intent(this, Gynoid.class);
				startActivity(launchIntent);

				result = true;
				break;
		}

		// Items not handled above go to the default implementation.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/*
	 * Context Menu Handling
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the three station lists are registered for context menus, so the long-pressed view
		// is always a list with a StationCursorAdapter, and the row is read from its cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		StationCursorAdapter adapter = (StationCursorAdapter)((AdapterView)v).getAdapter();
		Cursor stationCursor = (Cursor)adapter.getItem(info.position);
		StationData stationData = new StationData(stationCursor);

		menu.add(0, CONTEXT_LISTEN, 1, "Listen to this station");

		String stationName = stationData.stationName;
		// A cached search station deliberately falls through to default, so it gets the favorite
		// item plus the stream header icon. TYPE_FAVORITE is the value the favorite action writes,
		// so only that type offers unfavorite.
		switch (stationData.stationType) {
			case StationData.TYPE_CACHEDSEARCH:
				menu.add(0, CONTEXT_ADDFAVORITE, 2, "Favorite this artist");
			default:
				menu.setHeaderIcon(R.drawable.stream);
				break;
			case StationData.TYPE_FAVORITE:
				menu.setHeaderIcon(R.drawable.stream);

				menu.add(0, CONTEXT_REMOVEFAVORITE, 3, "Unfavorite this artist");
				break;
			case StationData.TYPE_FEATURED:
				// Featured names are cut at the first colon, so "Rock: Classics" is titled "Rock";
				// colonPos > 0 leaves names with no colon, or a colon at index 0, unchanged.
				int colonPos = stationName.indexOf(':');
				if (colonPos > 0) {
					//trim away the suffix
					stationName = stationName.substring(0, colonPos);
				}

				// A built-in icon for the station key, or the default station icon when the lookup
				// returns null.
				Integer resInt = StationCursorAdapter.getIconResourceForStationKey(stationData.stationKey);

				menu.setHeaderIcon((resInt != null) ? resInt.intValue() : R.drawable.stn_dravodex);
				break;
			case StationData.TYPE_PROMO:
				colonPos = stationName.indexOf(':');
				if (colonPos > 0) {
					//trim away the suffix
					stationName = stationName.substring(0, colonPos);
				}

				File cacheDir = getCacheDir();
				// Promo icons are read from a cache-directory file named after the station key
				// with ".stationicon" appended; without the file the default icon is used.
				File iconFile = new File(cacheDir, stationData.stationKey + ".stationicon");
				if (iconFile.exists()) {
					Drawable d = new BitmapDrawable(iconFile.getAbsolutePath());
					menu.setHeaderIcon(d);
				}
				else {
					menu.setHeaderIcon(R.drawable.stn_dravodex);
				}
				break;
		}

		// The title uses the trimmed name for featured and promo stations.
		menu.setHeaderTitle(stationName);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		boolean changed = false;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The context menu only opens on the station lists, so the current tab is Featured,
		// Favorites or Search and getCurrentAdapter returns that tab's adapter.
		StationCursorAdapter adapter = getCurrentAdapter();

		Cursor stationCursor = (Cursor)adapter.getItem(menuInfo.position);
		StationData stationData = new StationData(stationCursor);

		switch (item.getItemId()) {
			case CONTEXT_LISTEN:
				startPlaybackForCursorStation(stationCursor);
				result = true;
				break;
			case CONTEXT_ADDFAVORITE:
				// The favorite is sent to the server, and the local type is changed to match so
				// the saved row moves into the favorites list.
				dravodexAPI.stationAction(API.ACTION_STATIONFAVORITE, "", stationData.stationKey, null);

				stationData.stationType = StationData.TYPE_FAVORITE;

				changed = true;
				result = true;
				break;
			case CONTEXT_REMOVEFAVORITE:
				dravodexAPI.stationAction(API.ACTION_STATIONUNFAVORITE, "", stationData.stationKey, null);

				// Unfavoriting returns the station to the plain cached search type.
				stationData.stationType = StationData.TYPE_CACHEDSEARCH;

				changed = true;
				result = true;
				break;
			case CONTEXT_DELETESTATION:
				// Deleting a favorite also unfavorites it on the server; lastUse is reset to 0 in
				// all cases.
				if (stationData.stationType == StationData.TYPE_FAVORITE) {
					dravodexAPI.stationAction(API.ACTION_STATIONUNFAVORITE, "", stationData.stationKey, null);
				}

				stationData.stationType = StationData.TYPE_CACHEDSEARCH;
				stationData.lastUse = 0;

				changed = true;
				result = true;

				break;
		}

		if (changed) {
			// The new type and last use are saved first, then the cursor is requeried so the list
			// shows the change.
			stationDAO.setStationUsages(stationData);

			stationCursor.requery();
		}

		if (!result) {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Create all the cursor adapters for each list and install them into the view.
	 */
	private void setupLists() {
		// The three station adapters start with no cursor, and each is then handed to a
		// StationSearchFilter together with its edit text.
		featuredAdapter = new StationCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] {"station_name"},
				new int[] {android.R.id.text1});
		favoritesAdapter = new StationCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] {"station_name"},
				new int[] {android.R.id.text1});
		searchAdapter = new StationCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] {"station_name"},
				new int[] {android.R.id.text1});
		// Cleared so that the next library cursor message creates a fresh adapter for the library
		// list.
		libraryAdapter = null;

		featuredListView.setAdapter(featuredAdapter);
		favoritesListView.setAdapter(favoritesAdapter);
		searchListView.setAdapter(searchAdapter);

		featuredListView.setOnItemClickListener(this);
		// Library rows are expandable, so clicks are taken on child album or playlist rows, not on
		// artists.
		libraryListView.setOnChildClickListener(this);
		favoritesListView.setOnItemClickListener(this);
		searchListView.setOnItemClickListener(this);

		// Long press menus exist only for the three station lists.
		registerForContextMenu(featuredListView);
		registerForContextMenu(favoritesListView);
		registerForContextMenu(searchListView);

		// Initial filter visibility, using the same threshold that reloadTabWithTag applies later.
		featuredEditText.setVisibility((stationDAO.getStationCount(StationDAO.SEARCHFILTER_FEATURED) > SHOW_FILTER_THRESHOLD) ? View.VISIBLE : View.GONE);
		favoritesEditText.setVisibility((stationDAO.getStationCount(StationDAO.SEARCHFILTER_FAVORITES) > SHOW_FILTER_THRESHOLD) ? View.VISIBLE : View.GONE);

		featuredFilter = new StationSearchFilter(StationSearchFilter.TYPE_FEATURED, featuredAdapter, featuredEditText, dravodexAPI, stationDAO, apiHandler);
		favoritesFilter = new StationSearchFilter(StationSearchFilter.TYPE_FAVORITES, favoritesAdapter, favoritesEditText, dravodexAPI, stationDAO, apiHandler);
		searchFilter = new StationSearchFilter(StationSearchFilter.TYPE_SEARCH, searchAdapter, searchEditText, dravodexAPI, stationDAO, apiHandler);

		Intent intent = getIntent();

		String intentAction = intent.getAction();
		// A system media search opens the Search tab and fills it with the artist extra, or the
		// general query extra when there is no artist.
		if (intentAction != null && intentAction.equals(MediaStore.INTENT_ACTION_MEDIA_SEARCH)) {
			tabHost.setCurrentTabByTag(TAB_SEARCH);

			String artistString = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
			if (artistString == null) {
				artistString = intent.getStringExtra(SearchManager.QUERY);
			}

			searchEditText.setText(artistString);

			reloadTabWithTag(TAB_SEARCH);
		}

		// Queued on the single worker after any search reload, so these run in the order Featured,
		// Library, Favorites.
		reloadTabWithTag(TAB_FEATURED);
		reloadTabWithTag(TAB_FAVORITES);
		reloadTabWithTag(TAB_LIBRARY);
	}

	/**
	 * Set up tab headers and initialize them.
	 */
	private void setupTabs() {
		Resources res = getResources();

		// Tabs are added in the order Featured, My Music, Favorites, Search, and each one shows a
		// layout inside searchtabs.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_FEATURED);
		tabSpec.setIndicator(res.getString(R.string.FeaturedTabIndicator), res.getDrawable(R.drawable.tab_featured));
		tabSpec.setContent(R.id.FeaturedTabLayout);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec(TAB_LIBRARY);
		tabSpec.setIndicator(res.getString(R.string.LibraryTabIndicator), res.getDrawable(R.drawable.tab_library));
		tabSpec.setContent(R.id.LibraryTabLayout);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec(TAB_FAVORITES);
		tabSpec.setIndicator(res.getString(R.string.SavedTabIndicator), res.getDrawable(R.drawable.tab_favorites));
		tabSpec.setContent(R.id.FavoritesTabLayout);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec(TAB_SEARCH);
		tabSpec.setIndicator(res.getString(R.string.SearchTabIndicator), res.getDrawable(R.drawable.tab_search));
		tabSpec.setContent(R.id.SearchTabLayout);
		tabHost.addTab(tabSpec);

		// From here on every tab switch reloads the newly shown tab.
		tabHost.setOnTabChangedListener(this);

		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_TAB)) {
			tabHost.setCurrentTabByTag(intent.getStringExtra(EXTRA_TAB));
		}
	}

	/**
	 * In response to a click on a list item, attempt to set up a playback session
	 * using the station described by the database cursor.
	 * 
	 * @param stationCursor
	 */
	private void startPlaybackForCursorStation(Cursor stationCursor) {
		try {
			StationData stationData = new StationData(stationCursor);

			// Only a station not already marked active is tuned, so picking the playing station
			// again just reopens playback.
			if (stationData.usageActivity != StationData.ACT_ACTIVE) {
				//try tuning to the station and make sure the GUI reflects that
				soundService.setStation(stationData.stationName, stationData.stationKey, stationData.stationType);

				// Last use is recorded as the current time in milliseconds, and the station is
				// saved as active.
				stationData.lastUse = System.currentTimeMillis();
				stationData.usageActivity = StationData.ACT_ACTIVE;

				stationDAO.setStationUsages(stationData);
			}

			Intent intent = new Intent(this, PlaybackActivity.class);
			// Tells the playback screen which tab the user came from.
			intent.putExtra(EXTRA_TAB, tabHost.getCurrentTabTag());

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		}
		catch (Exception e) {
			// Any failure, such as a missing service or a remote error, is logged, and the
			// playback screen is not opened.
			Log.e("Gynoid Playlist", "Set Artist exception", e);
		}
	}

	/**
	 * Take a playlist or local album cursor (row layout from MediaDAO), and set up
	 * a playback session using its contents.
	 * 
	 * @param playlistCursor
	 */
	private void startPlaybackForCursorPlaylist(Cursor playlistCursor) {
		try {
			// A row has either a remote playlist key or a local album key, and the remote key is
			// tried first; nothing is retuned when the key is already active.
			String playlistKey = playlistCursor.getString(MediaDAO.COL_PLAYLISTINFO_KEY);
			if (playlistKey != null) {
				if (!playlistKey.equals(soundService.getActiveKey())) {
					soundService.setPlaylist(playlistKey);
				}
			}
			else {
				String localKey = playlistCursor.getString(MediaDAO.COL_PLAYLISTINFO_LOCALKEY);
				if (localKey != null && !localKey.equals(soundService.getActiveKey())) {
					soundService.setLocalAlbum(localKey);
				}
			}

			//now un-activate all previously activated stations
			stationDAO.resetActivity(StationData.ACT_ACTIVE, StationData.ACT_INACTIVE);

			Intent intent = new Intent(this, PlaybackActivity.class);
			intent.putExtra(EXTRA_TAB, tabHost.getCurrentTabTag());

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		}
		catch (Exception e) {
			Log.e("Gynoid Playlist", "Set Playlist exception", e);
		}
	}

	/**
	 * 
	 * @return the cursor adapter that the user is currently viewing
	 */
	private StationCursorAdapter getCurrentAdapter() {
		// Returns null on the Library tab or for an unknown tag.
		StationCursorAdapter stAdapter = null;

		String tabTag = tabHost.getCurrentTabTag();
		if (TAB_FEATURED.equals(tabTag)) {
			stAdapter = featuredAdapter;
		}
		else if (TAB_FAVORITES.equals(tabTag)) {
			stAdapter = favoritesAdapter;
		}
		else if (TAB_SEARCH.equals(tabTag)) {
			stAdapter = searchAdapter;
		}

		return stAdapter;
	}

	/**
	 * Reload the list and the GUI for the current tab - either because the backing data
	 * has changed, or the user has switched tabs.
	 */
	private void reloadCurrentTab() {
		reloadTabWithTag(tabHost.getCurrentTabTag());
	}

	/**
	 * Rebuild the GUI and adapters for a given tab.
	 * Executed asynchronously on a separate thread.
	 */
	private void reloadTabWithTag(final String tabTag) {
		// Database work runs on the worker thread and view changes are only recorded here;
		// tabUpdateHandler applies them on the main thread.
		tabUpdateExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RemoteViews newView = new RemoteViews(getPackageName(), R.layout.searchtabs) {
					@Override
					public boolean onLoadClass(Class clazz) {
						return true;
					}				
				};

				// -1 means "not set": Library and Search leave stationCount at -1, so the filter
				// and empty message block below is skipped for them.
				long stationCount = -1;
				int textViewID = -1;
				int emptyMessageLayoutID = -1;

				if (TAB_FEATURED.equals(tabTag) && featuredAdapter != null) {
					stationCount = stationDAO.getStationCount(StationDAO.SEARCHFILTER_FEATURED);
					featuredFilter.executeSearch(0);

					textViewID = R.id.FeaturedFilterEditText;
				}
				else if (TAB_LIBRARY.equals(tabTag)) {
					Cursor libraryCursor = mediaDAO.getArtistInfoCursor();

					// A non-empty library hides the empty message, and the info banner shows only
					// while the transcoding count is above 0.
					if (libraryCursor.getCount() > 0) {
						newView.setViewVisibility(R.id.emptyLibraryMessageLayout, View.GONE);
						newView.setViewVisibility(R.id.LibraryInfoLayout, (dravodexAPI.getTranscodingSongsCount() > 0) ? View.VISIBLE : View.INVISIBLE);
					}
					else {
						// A negative missed count shows the loading text, 0 shows the empty text
						// and, for example, 3 shows the pending text.
						long missedCount = dravodexAPI.getMissedSongsCount();

						newView.setViewVisibility(R.id.emptyLibraryMessageLayout, View.VISIBLE);
						if (missedCount >= 0) {
							newView.setTextViewText(R.id.emptyLibraryTextView, getResources().getString((missedCount > 0) ? R.string.PendingLibraryMessage : R.string.EmptyLibraryMessage));
						}
						else {
							newView.setTextViewText(R.id.emptyLibraryTextView, getResources().getString(R.string.LoadingLibraryMessage));
						}

					}

					// The cursor is handed to the main thread, where the library adapter is
					// created or given the new cursor.
					Message updateMsg = tabUpdateHandler.obtainMessage(MSG_LIBRARYCURSORUPDATE, libraryCursor);
					tabUpdateHandler.sendMessage(updateMsg);
				}
				else if (TAB_FAVORITES.equals(tabTag) && favoritesAdapter != null) {
					stationCount = stationDAO.getFavoritesCount();
					favoritesFilter.executeSearch(0);

					textViewID = R.id.FavoritesFilterEditText;
					emptyMessageLayoutID = R.id.emptyFavoritesMessageLayout;
				}
				else if (TAB_SEARCH.equals(tabTag) && favoritesAdapter != null) {
					searchFilter.executeSearch(0);					
				}

				// For example, favorites with 0 stations hides the filter and shows the empty
				// message, and 25 stations shows the filter and hides the message; Featured sets
				// no empty layout id, so only its filter changes.
				if (stationCount >= 0) {
					if (textViewID >= 0) {
						if (stationCount > SHOW_FILTER_THRESHOLD) {
							newView.setViewVisibility(textViewID, View.VISIBLE);
						}
						else {
							newView.setViewVisibility(textViewID, View.GONE);
						}
					}

					if (emptyMessageLayoutID >= 0) {
						newView.setViewVisibility(emptyMessageLayoutID, (stationCount > 0) ? View.GONE : View.VISIBLE);
					}
				}

				// Sent for every tab, even when no action was recorded.
				Message updateMsg = tabUpdateHandler.obtainMessage(MSG_VIEWUPDATE, newView);
				tabUpdateHandler.sendMessage(updateMsg);
			}
		});
	}

	@Override
	public void onTabChanged(String tabId) {
		//refresh the new tab that the user is now looking at
		reloadCurrentTab();
	}

	/*
	 * OnClickListener
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.LibraryInfoCloseImageButton:
				// The count is zeroed too, so later library reloads keep the banner hidden.
				libraryInfoLayout.setVisibility(View.INVISIBLE);
				dravodexAPI.setTranscodingSongsCount(0);
				break;
		}
	}

	/*
	 * OnItemClickListener
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the three station lists use this listener, so the adapter is always a
		// StationCursorAdapter.
		StationCursorAdapter stAdapter = (StationCursorAdapter) parent.getAdapter();
		Cursor stationCursor = (Cursor) stAdapter.getItem(position);

		if (stationCursor != null) {
			startPlaybackForCursorStation(stationCursor);
		}
	}

	/*
	 * OnChildClickListener
	 * (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child cursor is positioned on the clicked album or playlist row; returning true
		// consumes the click.
		Cursor playlistCursor = libraryAdapter.getChild(groupPosition, childPosition);
		if (playlistCursor != null) {
			startPlaybackForCursorPlaylist(playlistCursor);
		}

		return true;
	}

	/*
	 * Refresh station options, favorites and the library from the server.
	 */
	private void syncData() {
		// Each request, on success, reloads its matching tab through apiHandler.
		dravodexAPI.getStationOptions(apiHandler);
		dravodexAPI.mediaGetByUser(null, API.MEDIATYPE_ARTIST | API.MEDIATYPE_MUSIC, API.MEDIAFILTER_FAVORITES, apiHandler);
		dravodexAPI.libraryGetDiff(apiHandler);
	}

	/**
	 * Connection to the background playback service.
	 */
	private ServiceConnection soundServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// Wraps the binder in the service interface, then refreshes the visible tab now that
			// the service is available.
			soundService = SoundServiceInterface.Stub.asInterface(iservice);
			reloadCurrentTab();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection is lost, not on a normal unbind.
			soundService = null;
		}
	};

	/**
	 * Two-level library list: group rows are artists from getArtistInfoCursor, and child rows are
	 * each artist's albums and playlists.
	 */
	public class LibraryCursorAdapter extends SimpleCursorTreeAdapter {
		public LibraryCursorAdapter(Context c, Cursor artistCursor) {
			// Both bind methods are overridden and fill in the rows themselves, so these
			// column-to-view mappings do not set the row text.
			super(c, artistCursor,
					R.layout.library_artist,
					new String[] {"artist_name", "track_count"},
					new int[] {R.id.LibraryArtistNameView, R.id.LibraryExtraInfoView},
					R.layout.library_album,
					new String[] {"playlist_name"},
					new int[] {android.R.id.text1});
		}

		@Override
		public void bindGroupView(View v, Context context, Cursor cursor, boolean isExpanded) {
			TextView artistNameView = (TextView) v.findViewById(R.id.LibraryArtistNameView);
			TextView extraInfoView = (TextView) v.findViewById(R.id.LibraryExtraInfoView);

			String artistName = cursor.getString(MediaDAO.COL_ARTISTINFO_NAME);
			int albumCount = cursor.getInt(MediaDAO.COL_ARTISTINFO_ALBUMCOUNT);
			int songCount = cursor.getInt(MediaDAO.COL_ARTISTINFO_TRACKCOUNT);
			StringBuilder extraInfo = new StringBuilder();
			// One album and one song reads "1 album (1 song)", and 3 albums with 12 songs reads "3
			// albums (12 songs)", because only counts above 1 add an s.
			extraInfo.append(albumCount).append(" album");
			if(albumCount > 1){
				extraInfo.append("s");
			}
			extraInfo.append(" (").append(songCount).append(" song");
			if(songCount > 1){
				extraInfo.append("s") ;
			}
			extraInfo.append(")");

			artistNameView.setText(artistName);
			extraInfoView.setText(extraInfo.toString());
		}

		@Override
		public void bindChildView(View v, Context context, Cursor cursor, boolean isLastChild) {
			TextView albumNameView = (TextView) v.findViewById(R.id.LibraryAlbumNameView);
			TextView albumInfoView = (TextView) v.findViewById(R.id.LibraryAlbumInfoView);

			String albumName = cursor.getString(MediaDAO.COL_PLAYLISTINFO_NAME);
			int trackCount = cursor.getInt(MediaDAO.COL_PLAYLISTINFO_TRACKCOUNT);

			StringBuilder albumInfo = new StringBuilder();
			// Nine tracks read "9 songs"; a single track reads "1 song".
			albumInfo.append(trackCount).append(" song");
			if(trackCount > 1) {
				albumInfo.append("s");
			}

			albumNameView.setText(albumName);
			albumInfoView.setText(albumInfo.toString());
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The artist row's remote and local keys look up that artist's playlists.
			String artistKey = groupCursor.getString(MediaDAO.COL_ARTISTINFO_KEY);
			String artistLocalKey = groupCursor.getString(MediaDAO.COL_ARTISTINFO_LOCALKEY);

			Cursor playlistCursor = MediaDAO.getInstance(SearchTabActivity.this).getPlaylistInfoCursorForArtist(artistKey, artistLocalKey);
			// The activity manages this child cursor's lifecycle along with its own.
			startManagingCursor(playlistCursor);

			return playlistCursor;
		}
	}
}
