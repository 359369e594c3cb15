/*
 * Ties a search EditText to a StationCursorAdapter. Each text change updates the adapter's
 * highlight query and schedules a delayed database query. That query runs on one shared background
 * thread, and its cursor is swapped into the adapter back on the handler's thread. The
 * constructor's filter type picks the DAO search filter used by searchFQP. For TYPE_SEARCH, remote
 * artistSearch calls also fire, at once when the text ends in a space or hyphen, or after three
 * times the delay once typing pauses. Each trimmed term is sent at most once per filter.
 */
package com.dravodex.gynoid;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.db.StationDAO;

import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class StationSearchFilter implements TextWatcher {
	public static final int TYPE_FEATURED  = 1;
	public static final int TYPE_FAVORITES = 2;
	public static final int TYPE_RECENTS   = 3;
	public static final int TYPE_SEARCH    = 4;

	private static final int MSG_AUTOSEARCH = 1;
	private static final int MSG_DBSEARCH   = 2;
	private static final int MSG_NEWCURSOR  = 3;

	/**
	 * One thread shared by all filters, so queries run one at a time in submission order and their
	 * cursors arrive in that order.
	 */
	private static Executor searchExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Matches text with at least one character before a trailing whitespace or hyphen, such as
	 * "pink " or "ac-", but not "pink" or a lone " ".
	 */
	private static Pattern endWordPattern = Pattern.compile("^.+[\\s-]$");

	private class SearchRunnable implements Runnable {
		private String searchTerm;
		private CursorAdapter adapter;
		private Handler handler;

		public SearchRunnable(String searchTerm, CursorAdapter adapter, Handler handler) {
			this.searchTerm = searchTerm;
			this.adapter = adapter;
			this.handler = handler;
		}

		public void run() {
			// Through CursorAdapter this runs the installed searchFQP off the main thread.
			Cursor cursor = adapter.runQueryOnBackgroundThread(searchTerm);

			// The cursor goes back through the handler so changeCursor runs on the handler's
			// thread.
			Message msg = handler.obtainMessage(MSG_NEWCURSOR, cursor);
			handler.sendMessage(msg);
		}
	}

	private StationCursorAdapter adapter;
	/**
	 * Terms already sent to artistSearch; only the keys matter. The table is never cleared, so
	 * repeats are suppressed for the filter's lifetime.
	 */
	private Hashtable<String, String> searchAutoTerms;
	private EditText editText;
	private API dravodexAPI;
	private StationDAO stationDAO;
	private Handler apiHandler;
	private int filterType;

	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_AUTOSEARCH: {
					/*
					 * Autosearch artists for the *current* search string.
					 */
					String searchTerms = editText.getText().toString().trim();

					// Terms of one character or less are never sent.
					if (searchTerms.length() > 1 && !searchAutoTerms.containsKey(searchTerms)) {
						searchAutoTerms.put(searchTerms, "");
						/*
						 * An autosearch fires off an artist search.
						 */
						dravodexAPI.artistSearch(searchTerms, apiHandler);
					}
					break;
				}
				case MSG_DBSEARCH:
					// msg.obj is the text captured when the search was scheduled.
					searchExecutor.execute(new SearchRunnable((String) msg.obj, adapter, this));
					break;
				case MSG_NEWCURSOR:
					// CursorAdapter.changeCursor closes the previous cursor.
					adapter.changeCursor((Cursor) msg.obj);
					break;
			}
		}
	};

	private FilterQueryProvider searchFQP = new FilterQueryProvider() {
		public Cursor runQuery(CharSequence constraint) {
			Cursor cursor = null;

			String searchString = constraint.toString();

			// Filter types map to the DAO's search filters. An unknown type yields a null cursor.
			switch (filterType) {
				case TYPE_FEATURED:
					cursor = stationDAO.getStationSearchCursor(StationDAO.SEARCHFILTER_FEATURED, searchString);
					break;
				case TYPE_FAVORITES:
					cursor = stationDAO.getStationSearchCursor(StationDAO.SEARCHFILTER_FAVORITES, searchString);
					break;
				case TYPE_RECENTS:
					cursor = stationDAO.getStationSearchCursor(StationDAO.SEARCHFILTER_RECENTS, searchString);
					break;
				case TYPE_SEARCH:
					cursor = stationDAO.getStationSearchCursor(StationDAO.SEARCHFILTER_NONE, searchString);
					break;
			}

			return cursor;
		}
	};

	/**
	 * Registers itself as the text watcher and installs searchFQP, so constructing the filter is
	 * enough to wire it up.
	 */
	public StationSearchFilter(int filterType, StationCursorAdapter adapter, EditText searchEditText, API dravodexAPI, StationDAO stationDAO, Handler apiHandler) {
		this.filterType = filterType;
		this.adapter = adapter;
		this.editText = searchEditText;
		this.dravodexAPI = dravodexAPI;
		this.stationDAO = stationDAO;
		this.apiHandler = apiHandler;

		searchAutoTerms = new Hashtable<String, String>();

		searchEditText.addTextChangedListener(this);
		adapter.setFilterQueryProvider(searchFQP);
	}

	public void afterTextChanged(Editable s) {
		// Each edit schedules the database search 100 ms later.
		executeSearch(100);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	/**
	 * Pending messages are removed before reposting, so only the last keystroke's search fires;
	 * keystrokes 50 ms apart with delay 100 give one query 100 ms after the last key and an
	 * autosearch 300 ms after it.
	 */
	public void executeSearch(long delay) {
		String currentString = editText.getText().toString();

		if (filterType == TYPE_SEARCH) {
			if (endWordPattern.matcher(currentString).matches()) {
				// The trimmed text also becomes the database query and the highlight query below.
				currentString = currentString.trim();
				if (currentString.length() > 1 && !searchAutoTerms.containsKey(currentString)) {
					searchAutoTerms.put(currentString, "");
					/*
					 * An autosearch fires off an artist search.
					 */
					dravodexAPI.artistSearch(currentString, apiHandler);
				}
			}
			/*
			 * Set the timer for *thrice* the delay for an autosearch.  This should only
			 * happen if we're not actually typing anything.
			 */
			searchHandler.removeMessages(MSG_AUTOSEARCH);
			searchHandler.sendEmptyMessageDelayed(MSG_AUTOSEARCH, delay * 3);
		}

		searchHandler.removeMessages(MSG_DBSEARCH);
		searchHandler.sendMessageDelayed(searchHandler.obtainMessage(MSG_DBSEARCH, currentString), delay);

		// Highlighting updates at once, before the new cursor arrives.
		adapter.setSearchQuery(currentString);
	}
}
