/*
 * Shows one artist's name, image, bio and related stations, all taken from the launching intent's
 * extras, and lets the user favorite the artist or start a related station. onCreate builds a list
 * from three header views and a station cursor adapter, then populateFromIntent fills them,
 * loading related rows from StationDAO by key. Favorite changes are sent to the API through
 * stationAction and also written to the local station row with setStationUsages. Playback goes
 * through the sound service, which is bound in onStart and unbound in onStop, so soundService is
 * usable only between onServiceConnected and onStop.
 */
package com.dravodex.gynoid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceInterface;
import com.dravodex.gynoid.util.ExternalSearch;
import com.dravodex.gynoid.util.TextUtil;

import java.io.File;

/**
 * One instance is registered both for list row taps and for clicks on the fan button and its
 * label.
 */
public class ArtistInfoActivity extends GynoidActivity
    implements AdapterView.OnItemClickListener, View.OnClickListener {
    
    /**
     * Data object given to the bio header; onItemClick compares the clicked item to it to tell the
     * bio row apart from station rows.
     */
    private static final String ITEM_BIO = "bio";
    
    /**
     * Intent extra keys: the artist key is used for DAO lookups and API calls, the image extra is
     * a file path, and the related extra is a string array of station keys.
     */
    public static final String EXTRA_ARTISTKEY = "artistKey";
    public static final String EXTRA_ARTISTNAME = "artistName";
    public static final String EXTRA_ARTISTBIO = "artistBio";
    public static final String EXTRA_ARTISTIMAGE = "artistImage";
    public static final String EXTRA_RELATEDSTATIONS = "related";
    
    /**
     * Options menu ids; the context menu ids below reuse the same numbers because each menu has
     * its own callback.
     */
    private static final int OPTION_CURRENTSTATION = Menu.FIRST;
    private static final int OPTION_SEARCH = Menu.FIRST + 1;
    private static final int OPTION_DOWNLOAD = Menu.FIRST + 2;
    
    private static final int CONTEXT_LISTEN = Menu.FIRST;
    private static final int CONTEXT_ADDFAVORITE = Menu.FIRST + 1;
    private static final int CONTEXT_REMOVEFAVORITE = Menu.FIRST + 2;
    
    // Service where sound and api calls are handled.
    private SoundServiceInterface soundService;
    private API dravodexAPI;
    private StationDAO stationDAO;
    
    private StationCursorAdapter relatedAdapter;
    
    // UI References
    private ListView listView;
    private TextView artistNameTextView;
    private TextView artistBioTextView;
    private ImageView artistImageView;
    private ImageView bgImageView;
    
    private TextView fanTextView;
    private ImageButton fanButton;
    
    /**
     * True while the full bio is shown; it is saved in onSaveInstanceState and read back in
     * onCreate, so a rotation keeps the choice.
     */
    boolean bioRevealed;
    
    // Anonymous class that connects to the SoundService
    private ServiceConnection soundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, 
                IBinder boundService) {
            // Converts the binder to the generated interface; calls through it can throw
            // RemoteException, which callers here catch as Exception.
            soundService = SoundServiceInterface.Stub.asInterface(boundService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // From here on, calls such as getActiveKey hit a null reference and end up in the
            // callers' catch blocks.
            soundService = null;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.artistinfo);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        bgImageView = (ImageView) findViewById(R.id.ArtistInfoBackgroundImageView);
        bgImageView.setImageDrawable(GynoidActivity.getWaveBGDrawable(this));

        listView = (ListView) findViewById(R.id.ArtistInfoListView);

        // Inflated against the list so layout params fit the ListView, but not attached;
        // addHeaderView attaches them.
        View headerView = inflater.inflate(R.layout.artistinfoheader, listView, false);
        View bioView = inflater.inflate(R.layout.artistinfo_bio, listView, false);
        View relatedHeaderView = inflater.inflate(R.layout.artistinfo_relatedheader, listView, false);

        // The order sets the positions: fixed header at 0, bio at 1, related label at 2, station
        // rows from 3. Only the bio header is selectable, and only it carries ITEM_BIO as its
        // data.
        listView.addHeaderView(headerView, null, false);
        listView.addHeaderView(bioView, ITEM_BIO, true);
        listView.addHeaderView(relatedHeaderView, null, false);
        
        // Starts with no cursor; populateFromIntent swaps in the related stations and onDestroy
        // swaps back to null.
        relatedAdapter = new StationCursorAdapter(
                this,
                android.R.layout.simple_list_item_1,
                null,
                new String[] { "station_name" },
                new int[] { android.R.id.text1 }
                );
        
        listView.setAdapter(relatedAdapter);
        
        artistNameTextView = (TextView) findViewById(R.id.ArtistNameTextView);
        artistBioTextView = (TextView) findViewById(R.id.ArtistBioTextView);
        artistImageView = (ImageView) findViewById(R.id.ArtistImageView);
        
        fanButton = (ImageButton) findViewById(R.id.ArtistFanButton);
        fanTextView = (TextView) findViewById(R.id.ArtistFanTextView);
        
        fanButton.setOnClickListener(this);
        fanTextView.setOnClickListener(this);
        
        listView.setOnItemClickListener(this);
        // Long presses open onCreateContextMenu, which adds items only for station (cursor) rows.
        registerForContextMenu(listView);
                
        bioRevealed = false;
        // Volume keys change music volume while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        if(savedInstanceState != null)
        {
            bioRevealed = savedInstanceState.getBoolean("bioRevealed");
        }
        
        stationDAO = StationDAO.getInstance(this);
        dravodexAPI = API.getInstance(this);
        
        // Must run after the DAO is set, since it looks up station rows by key.
        populateFromIntent();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("bioRevealed", bioRevealed);
        
        super.onSaveInstanceState(outState);
    }
    
    
    
    @Override
    public void onStart() {
        super.onStart();

        // Bind the sound service.
        Intent soundServiceIntent = new Intent(this, SoundService.class);        
        // Binding is asynchronous, so soundService stays null until onServiceConnected runs;
        // BIND_AUTO_CREATE starts the service if needed.
        bindService(soundServiceIntent, soundServiceConnection, Context.BIND_AUTO_CREATE);
  
    }
 
    @Override
    public void onDestroy() {
        // changeCursor(null) closes the related-stations cursor before the activity goes away.
        relatedAdapter.changeCursor(null);
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
    
        // Pairs with bindService in onStart.
        unbindService(soundServiceConnection);
        
        super.onStop();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes the decoded artist image to the recreated activity, so populateFromIntent can
        // reuse it instead of reading the file again.
        InstanceInfo info = new InstanceInfo(artistImageView.getDrawable());
        return info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FINISH_PLZ is passed on to this activity's caller, and this activity closes, so
        // it travels back up the activity stack.
        if(resultCode == Gynoid.RESULT_FINISH_PLZ)
        {
            setResult(Gynoid.RESULT_FINISH_PLZ);
            finish();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        //  Group id, item id, order, title
        menu.add(0, OPTION_CURRENTSTATION, 1, "Currently Playing").setIcon(R.drawable.ctx_currently_playing);
        menu.add(0, OPTION_SEARCH, 2, "Search").setIcon(android.R.drawable.ic_menu_search);
        // The condensed title is used where space is short.
        MenuItem downloadMenuItem = menu.add(0, OPTION_DOWNLOAD, 3, "Download music by this artist");
        downloadMenuItem.setTitleCondensed("Download");
        downloadMenuItem.setIcon(R.drawable.option_download);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Disable and Enable options.
        MenuItem currentMenuItem = menu.findItem(OPTION_CURRENTSTATION);
        try {
            // If the service is not bound yet, the call fails, the exception is logged, and the
            // item keeps its previous enabled state.
            String activeKey = soundService.getActiveKey();
            currentMenuItem.setEnabled(activeKey != null);
        } catch (Exception e) {
            Log.e("ArtistInfo", "options prepare", e);
        }

        MenuItem downloadMenuItem = menu.findItem(OPTION_DOWNLOAD);
        // Download is enabled only when ExternalSearch reports its album search is available.
        downloadMenuItem.setEnabled(ExternalSearch.isAmazonAvailable(this));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTION_CURRENTSTATION:
                // CLEAR_TOP brings an existing PlaybackActivity forward and drops the activities
                // above it; this screen then finishes itself.
                Intent intent = new Intent(ArtistInfoActivity.this, PlaybackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                finish();
                return true;
            case OPTION_SEARCH:
            {
                Intent searchIntent = new Intent(this, SearchTabActivity.class);
                // EXTRA_TAB picks which tab the search screen opens on.
                searchIntent.putExtra(SearchTabActivity.EXTRA_TAB, SearchTabActivity.TAB_SEARCH);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(searchIntent, 0);
                finish();
            }
                break;
            case OPTION_DOWNLOAD:
            {
                Intent intent2 = getIntent();
                Bundle bundle = intent2.getExtras();
                if(bundle != null)
                {
                    // Runs the album search by artist name and also sends ACTION_SONGBUYLINK with
                    // the artist key, passing the same empty string and null as the other
                    // stationAction calls here.
                    String key = bundle.getString(ArtistInfoActivity.EXTRA_ARTISTKEY);
                    String name = bundle.getString(ArtistInfoActivity.EXTRA_ARTISTNAME);
                    ExternalSearch.searchAmazonForAlbums(this, name);
                    dravodexAPI.stationAction(API.ACTION_SONGBUYLINK, "", key, null);
                }
                
                break;
            }
            default:
                break;
        }

        // Every case except OPTION_CURRENTSTATION reaches this call, and its return value becomes
        // the result.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Get the context menu information
        
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Header positions give their data object or null, so the instanceof test skips them;
        // station rows give the adapter's cursor moved to that row.
        Object item = listView.getItemAtPosition(adapterMenuInfo.position);
        if(item instanceof Cursor)
        {
            Cursor cursor = (Cursor) item;
            // Reads the cursor's current row, so it must happen before anything else moves the
            // cursor.
            StationData stationData = new StationData(cursor);
            menu.add(0, CONTEXT_LISTEN, 1, "Listen to this station");

            String title = stationData.stationName;
            
            // Example: a TYPE_FEATURED station named "Rock: top picks" gets the header title
            // "Rock", the discover icon and only the Listen item. A cached search gets Listen plus
            // Favorite, and a favorite gets Listen plus Unfavorite.
            switch(stationData.stationType)
            {
                // A cached search station adds a favorite item, then falls through to share the
                // default icon.
                case StationData.TYPE_CACHEDSEARCH:
                    menu.add(0, CONTEXT_ADDFAVORITE, 2, "Favorite this artist");
                    // falls through to the default header icon
                default:
                    // Types not listed here get only the Listen item and the stream icon.
                    menu.setHeaderIcon(R.drawable.stream);
                    break;
                
                case StationData.TYPE_FAVORITE:
                    menu.setHeaderIcon(R.drawable.stn_favorites);
                    menu.add(0, CONTEXT_REMOVEFAVORITE, 3, "Unfavorite this artist");
                    break;
                    
                case StationData.TYPE_FEATURED:
                    int colonIndex = title.indexOf(':');
                    // The colonIndex > 0 test keeps the full name when there is no colon or it
                    // comes first, so the title never becomes empty.
                    if(colonIndex > 0)
                    {
                        title = title.substring(0, colonIndex);
                    }
                    
                    menu.setHeaderIcon(R.drawable.stn_discover);
                    break;
                    
                case StationData.TYPE_PROMO:
                    // Remove extra information
                    colonIndex = title.indexOf(':');
                    if(colonIndex > 0)
                    {
                        title = title.substring(0, colonIndex);
                    }
                    
                    // Promo icons are looked for in the app cache directory as the station key
                    // plus ".stationicon"; if that file is missing, the discover icon is used.
                    File cacheDir = getCacheDir();
                    File iconFile = new File(cacheDir, stationData.stationKey + ".stationicon");
                    if(iconFile.exists())
                    {
                        menu.setHeaderIcon(new BitmapDrawable(iconFile.getAbsolutePath()));
                    }
                    else
                    {
                        menu.setHeaderIcon(R.drawable.stn_discover);
                    }
                    
                    break;
            }
            
            menu.setHeaderTitle(title);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set only by the favorite cases, so the DAO write and requery below run only for them.
        boolean handled = false;
        
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Object o = listView.getItemAtPosition(adapterMenuInfo.position);
        if(o instanceof Cursor)
        {
            Cursor cursor = (Cursor) o;
            StationData stationData = new StationData(cursor);
            switch(item.getItemId())
            {
                case CONTEXT_LISTEN:
                    // Returns before the handled block because starting playback saves its own
                    // usage data.
                    startPlaybackForCursorStation(cursor);
                    return true;
                case CONTEXT_ADDFAVORITE:
                    dravodexAPI.stationAction(API.ACTION_STATIONFAVORITE, "", stationData.stationKey, null);
                    // Favoriting sets TYPE_FAVORITE and unfavoriting resets it to TYPE_CACHEDSEARCH.
                    stationData.stationType = StationData.TYPE_FAVORITE;
                    handled = true;
                    break;
                case CONTEXT_REMOVEFAVORITE:
                    dravodexAPI.stationAction(API.ACTION_STATIONUNFAVORITE, "", stationData.stationKey, null);
                    stationData.stationType = StationData.TYPE_CACHEDSEARCH;
                    handled = true;
                    break;
            }
            
            if(handled)
            {
                // Saves the new type locally, then requery refreshes the rows so the next context
                // menu offers the opposite action.
                stationDAO.setStationUsages(stationData);
                cursor.requery();
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }
    
    // Internal Methods
    private void updateFavoritenessControls(boolean isFavorite)
    {
        // Callers pass the state they have just read or set on the local station row.
        if(isFavorite)
        {
            fanButton.setImageResource(R.drawable.playback_favorite_checked);
            fanTextView.setText("Unfavorite this Artist");
        }
        else
        {
            fanButton.setImageResource(R.drawable.playback_favorite);
            fanTextView.setText("Favorite this Artist");
        }
    }
    
    private void populateFromIntent()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras nothing is filled in, and the views keep their layout defaults.
        if(bundle != null)
        {
            // Handle reset
            InstanceInfo info = (InstanceInfo)getLastNonConfigurationInstance();
            
            String artistKey = bundle.getString(EXTRA_ARTISTKEY);
            String artistName = bundle.getString(EXTRA_ARTISTNAME);
            String artistImage = bundle.getString(EXTRA_ARTISTIMAGE);
            String[] relatedKeys = bundle.getStringArray(EXTRA_RELATEDSTATIONS);
            
            artistNameTextView.setText(artistName);
            populateBio(bundle);
            
            // The image view is hidden when the path extra is missing or the file does not exist.
            if(artistImage != null)
            {
                if(info != null)
                {
                    // Reuses the retained drawable instead of decoding the file again.
                    artistImageView.setImageDrawable(info.artistImage);
                }
                else
                {
                    File artistImageFile = new File(artistImage);
                    if(artistImageFile.exists())
                    {
                        BitmapDrawable drawable = new BitmapDrawable(artistImage);
                        // Scales for the screen's density and smooths the bitmap with
                        // anti-aliasing and dithering.
                        drawable.setTargetDensity(getResources().getDisplayMetrics());
                        drawable.setAntiAlias(true);
                        drawable.setDither(true);
                        artistImageView.setImageDrawable(drawable);
                        artistImageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        artistImageView.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                artistImageView.setVisibility(View.GONE);
            }
            
            // The favorite controls change only when a local row exists for the key; otherwise
            // they keep their initial look.
            if(artistKey != null && artistKey.length() > 0)
            {
                StationData stationData = stationDAO.getStationWithKey(artistKey);
                if(stationData != null)
                {
                    updateFavoritenessControls(stationData.stationType == StationData.TYPE_FAVORITE);
                }
            }
            
            // A missing or empty related list leaves the adapter without a cursor, so only the
            // headers show.
            if(relatedKeys != null && relatedKeys.length > 0)
            {
                relatedAdapter.changeCursor(stationDAO.getStationsWithKeys(relatedKeys));
            }
        }
    }
    
    private void populateBio(Bundle bundle)
    {
        // A null bundle, as passed by onItemClick, means the bio is read again from the intent
        // extras.
        if(bundle == null)
        {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        }
        
        if(bundle != null)
        {
            String artistBio = bundle.getString(EXTRA_ARTISTBIO);
            if(artistBio != null && artistBio.length() > 0)
            {
                
                // Initially reveal the BIO as one sentence.
                if(!bioRevealed)
                {
                    // Collapsed form: the first sentence plus a "(more)" cue; tapping the bio row
                    // flips bioRevealed and rebuilds this text.
                    artistBio = TextUtil.getFirstSentence(artistBio) + ".. " + "(more)";
                }
                
                artistBioTextView.setText(artistBio);
                artistBioTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hidden when there is no bio text.
                artistBioTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Start Playback
     * 
     * 
     */
    private void startPlaybackForCursorStation(Cursor cursor)
    {
        // If setStation throws, the catch skips the navigation below, so this screen stays open.
        try {

            // Only bother to change if the currently playing station is not already Artist.
            StationData stationData = new StationData(cursor);
            // Skips switching when the station is already active. Otherwise it switches, records
            // the time and marks it active.
            if(stationData.usageActivity != StationData.ACT_ACTIVE)
        	{
            	soundService.setStation(stationData.stationName, stationData.stationKey, stationData.stationType);
            	// lastUse is stored as milliseconds since the epoch.
            	stationData.lastUse = System.currentTimeMillis();
            	stationData.usageActivity = StationData.ACT_ACTIVE;
            	stationDAO.setStationUsages(stationData);                
        	}

            Intent intent = new Intent(ArtistInfoActivity.this, PlaybackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
            finish();
            
        } catch (Exception e) {
            Log.e("Gynoid Playlist", "Set Artist exception", e);
        }
    }
    
    // View.OnClickListener Methods
    public void onClick(View view) {
        // The button and its label share one handler, so either one toggles favoriting.
        switch (view.getId()) {
            case R.id.ArtistFanButton:
            case R.id.ArtistFanTextView:
            {
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                {
                    String action;
                    String artistKey = bundle.getString(EXTRA_ARTISTKEY);
                    // Nothing happens when the key is missing or has no local row.
                    if(artistKey != null && artistKey.length() > 0)
                    {
                        StationData stationData = stationDAO.getStationWithKey(artistKey);
                        if(stationData != null)
                        {
                            // Toggles between favorite and cached search and updates the controls
                            // before the server call. The local row is saved after it.
                            if(stationData.stationType == StationData.TYPE_FAVORITE)
                            {
                                stationData.stationType = StationData.TYPE_CACHEDSEARCH;
                                action = API.ACTION_STATIONUNFAVORITE;
                                updateFavoritenessControls(false);
                            }
                            else
                            {
                                stationData.stationType = StationData.TYPE_FAVORITE;
                                action = API.ACTION_STATIONFAVORITE;
                                updateFavoritenessControls(true);
                            }
                            
                            dravodexAPI.stationAction(action, "", artistKey, null);
                            stationDAO.setStationUsages(stationData);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // AdapterView.OnItemClickListener Methods
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        // Header positions give ITEM_BIO for the bio row and null for the others; station rows
        // give a Cursor moved to that row.
        Object o = parent.getItemAtPosition(position);
        if(o != null)
        {
            if(ITEM_BIO.equals(o))
            {
                // Switches between the one-sentence and the full bio.
                bioRevealed = !bioRevealed;
                populateBio(null);
            }
            else if(o instanceof Cursor)
            {
                startPlaybackForCursorStation((Cursor)o);
            }
        }
    }
    
    /**
     * Holds what onRetainNonConfigurationInstance hands to the recreated activity; only the artist
     * drawable is carried.
     */
    private class InstanceInfo {
        public InstanceInfo(Drawable aImage) {
            artistImage = aImage;
        }
        public Drawable artistImage;
    }
}
