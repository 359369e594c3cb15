/*
 * Turns station cursor rows into list rows. Each row shows a type icon: a stream drawable for
 * cached-search and favorite stations, a canned or default drawable for featured stations, and a
 * cached bitmap file for promo stations. Featured and promo names are split at their first colon
 * into a name and an extra line. setSearchQuery compiles the trimmed query's tokens into
 * highlightPattern, which getView uses to color each match in the name and extra text. Setting or
 * clearing the query calls notifyDataSetChanged so visible rows redraw.
 */
package com.dravodex.gynoid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cursor columns read here are StationDAO's name, key, type and activity. Featured and promo
 * stations use the featured layout, and all others use the plain station layout.
 */
public class StationCursorAdapter extends SimpleCursorAdapter {
	/**
	 * With getViewTypeCount returning 2, ListView recycles featured and default rows in separate
	 * pools, so convertView always has the layout that getItemViewType named.
	 */
	private static final int VIEWTYPE_DEFAULT  = 0;
	private static final int VIEWTYPE_FEATURED = 1;
	private static final int VIEWTYPE_COUNT    = 2;

	/**
	 * Maps station keys to drawables, shared by every adapter instance; both favorite keys map to
	 * the same icon.
	 */
	private static HashMap<String, Integer> cannedIcons = new HashMap<String, Integer>();

	static {
		cannedIcons.put("Spotlight", R.drawable.stn_spotlight);
		cannedIcons.put("Discover", R.drawable.stn_discover);
		cannedIcons.put("TopSongs", R.drawable.stn_top100);
		cannedIcons.put("FavoriteArtists", R.drawable.stn_favorites);
		cannedIcons.put("FavoriteSongs", R.drawable.stn_favorites);
	}

	/**
	 * Returns null when the key has no canned icon, so callers pick their own fallback.
	 */
	public static Integer getIconResourceForStationKey(String stationKey) {
		return cannedIcons.get(stationKey);
	}

	private LayoutInflater inflater;
	/**
	 * Null while no search is active, and getView then sets plain text.
	 */
	private Pattern highlightPattern;
	/**
	 * The trimmed query that highlightPattern was built from, used to skip rebuilding for the same
	 * query.
	 */
	private String searchQuery;
	private int searchForeground;
	private Pattern tokenizerPattern;

	private DisplayMetrics displayMetrics;

	/**
	 * Promo icons are read from the app's cache directory.
	 */
	File cacheDir;

	@SuppressWarnings("deprecation")
	public StationCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);

		cacheDir = context.getCacheDir();
		displayMetrics = context.getResources().getDisplayMetrics();
 		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchForeground = context.getResources().getColor(R.color.search_match_fg);
		tokenizerPattern = StationDAO.getTokenizerPattern();
		highlightPattern = null;
		searchQuery = null;
	}

	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		int result = VIEWTYPE_DEFAULT;

		// CursorAdapter.getItem moves the shared cursor to this position and returns it.
		Cursor cursor = (Cursor) getItem(position);
		int stationType = cursor.getInt(StationDAO.COL_STATIONTYPE);
		switch (stationType) {
			case StationData.TYPE_FEATURED:
			case StationData.TYPE_PROMO:
				result = VIEWTYPE_FEATURED;
				break;
		}

		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		Cursor cursor = (Cursor) getItem(position);

		String stationName, stationExtra = null;
		int stationType, stationActive;

		stationName   = cursor.getString(StationDAO.COL_STATIONNAME);
		String stationKey  = cursor.getString(StationDAO.COL_STATIONKEY);
		stationType   = cursor.getInt(StationDAO.COL_STATIONTYPE);
		stationActive = cursor.getInt(StationDAO.COL_USAGEACTIVITY);

		// Inflates only when there is no recycled view, which relies on getItemViewType agreeing
		// with this switch.
		if (view == null) {
			switch (stationType) {
				case StationData.TYPE_FEATURED:
				case StationData.TYPE_PROMO:
					view = inflater.inflate(R.layout.station_featured, parent, false);
					break;
				default:
					view = inflater.inflate(R.layout.station, parent, false);
					break;
			}
		}

		ImageView typeImageView = (ImageView)view.findViewById(R.id.StationTypeImageView);

		switch (stationType) {
			case StationData.TYPE_CACHEDSEARCH:
				typeImageView.setImageResource(R.drawable.stream);
				break;
			case StationData.TYPE_FAVORITE:
				typeImageView.setImageResource(R.drawable.stream);
				break;
			case StationData.TYPE_FEATURED:
				/*
				 * Do we have a canned icon for this station?
				 */
				Integer resInt = cannedIcons.get(stationKey);
				// An unknown featured key falls back to stn_dravodex; for example, "TopSongs" gets
				// stn_top100.
				typeImageView.setImageResource(resInt != null ? resInt.intValue() : R.drawable.stn_dravodex);

				// Splits only when the colon is past position 0; for example, "Rock:Classic hits"
				// gives name "Rock" and extra "Classic hits", while ":x" stays whole.
				int stationExtraIndex = stationName.indexOf(':');
				if (stationExtraIndex > 0) {
					stationExtra = stationName.substring(stationExtraIndex + 1);
					stationName = stationName.substring(0, stationExtraIndex);
				}
				break;
			case StationData.TYPE_PROMO:
				// The cached icon file is named after the station key, with an "-active" suffix
				// when the station is active. A missing file falls back to the default icon.
				File file = new File(cacheDir, stationKey + (stationActive == StationData.ACT_ACTIVE ? "-active.stationicon" : ".stationicon"));

				if (file.exists()) {
					BitmapDrawable drawable = new BitmapDrawable(file.getAbsolutePath());
					// Scales the decoded bitmap to the screen density.
					drawable.setTargetDensity(displayMetrics);
					typeImageView.setImageDrawable(drawable);
				} else {
					typeImageView.setImageResource(R.drawable.stn_dravodex);
				}

				stationExtraIndex = stationName.indexOf(':');
				if (stationExtraIndex > 0) {
					stationExtra = stationName.substring(stationExtraIndex + 1);
					stationName = stationName.substring(0, stationExtraIndex);
				}
				break;
		}

		TextView stationNameTextView = (TextView) view.findViewById(R.id.StationNameTextView);

		// The pattern was built from the lowercased query, so matching runs on the lowercased name
		// while spans are applied to the original text.
		if (highlightPattern != null) {
			SpannableString spannableString = new SpannableString(stationName);

			Matcher m = highlightPattern.matcher(stationName.toLowerCase());
			while (m.find()) {
				ForegroundColorSpan textSpan = new ForegroundColorSpan(searchForeground);
				spannableString.setSpan(textSpan, m.start(), m.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			stationNameTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
		} else {
			stationNameTextView.setText(stationName);
		}

		TextView stationExtraTextView = (TextView) view.findViewById(R.id.StationExtraTextView);
		if (stationExtra != null) {
			// Layouts without StationExtraTextView skip the extra text.
			if (stationExtraTextView != null) {
				if (highlightPattern != null) {
					SpannableString spannableString = new SpannableString(stationExtra);

					Matcher m = highlightPattern.matcher(stationExtra.toLowerCase());
					while (m.find()) {
						ForegroundColorSpan textSpan = new ForegroundColorSpan(searchForeground);
						spannableString.setSpan(textSpan, m.start(), m.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}

					stationExtraTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
				} else {
					stationExtraTextView.setText(stationExtra);
				}
			}
		} else if (stationExtraTextView != null) {
			// A recycled row keeps no extra line from the station it showed before.
			stationExtraTextView.setText(null);
		}

		return view;
	}

	/**
	 * Whitespace-only input clears highlighting, and repeating the current trimmed query returns
	 * without any rebuild or redraw.
	 */
	public void setSearchQuery(String searchQuery) {
		String trimmedSearchQuery = searchQuery.trim();
		if (trimmedSearchQuery != null && trimmedSearchQuery.length() != 0) {
			if (!trimmedSearchQuery.equals(this.searchQuery)) {
				String lowerSearchQuery = trimmedSearchQuery.toLowerCase();

				/*
				 * This is a little bit complicated.
				 *
				 * We are going to prepare a list of words to highlight.
				 * We're going to get all "words" in the search string
				 * (using the current tokenizer), put escaped copies of them
				 * in a regex token match for highlights,  and qualify it with
				 * the tokenizer itself (so that highlights occur on token
				 * boundaries) and then match against station names.
				 */
				String[] tokens = tokenizerPattern.split(lowerSearchQuery);
				// If, for example, the tokenizer splits on single spaces, "Pink  Floyd" yields
				// "pink", "" and "floyd". The empty token is skipped, giving \Qpink\E|\Qfloyd\E.
				StringBuilder sb = new StringBuilder();
				int realTokens = 0;
				for (String token : tokens) {
					if (token.length() == 0) {
						continue;
					}

					// Counts kept tokens so that "|" goes only between them.
					if (realTokens++ > 0) {
						sb.append("|");
					}
					sb.append(Pattern.quote(token));
				}
				String fullTokenMatch = sb.toString();

				// The lookbehind makes each match start at the beginning of the text or right
				// after a tokenizer match, while the end is free, so "pin" highlights the start of
				// "pink". Java needs a bounded-length lookbehind, so the tokenizer pattern must
				// have a maximum length or compile throws.
				highlightPattern = Pattern.compile("(?<=^|" + tokenizerPattern.pattern() + ")(" + fullTokenMatch + ")");
				this.searchQuery = trimmedSearchQuery;
				// Redraws visible rows with the new highlights.
				notifyDataSetChanged();
			}
		} else if (highlightPattern != null) {
			highlightPattern = null;
			this.searchQuery = null;
			// Redraws visible rows without the old highlights.
			notifyDataSetChanged();
		}
	}
}
