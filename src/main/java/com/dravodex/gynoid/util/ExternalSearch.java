/*
 * Launches one external app's search activity by explicit package and class name, passing a search
 * string and a search type (0 for songs, 1 for albums) as extras. isAmazonAvailable resolves the
 * same explicit intent to check that the activity is installed. Callers should check that first,
 * because startActivity throws ActivityNotFoundException when nothing matches.
 */
package com.dravodex.gynoid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ExternalSearch {
	private static final String AMAZON_PACKAGE_NAME = "com.amazon.mp3";
	private static final String AMAZON_CLASS_NAME = "com.amazon.mp3.android.client.SearchActivity";

	private static final String AMAZON_EXTRA_SEARCH_STRING = "actionSearchString";
	private static final String AMAZON_EXTRA_SEARCH_TYPE = "actionSearchType";

	private static final int AMAZON_SEARCH_TYPE_SONGS = 0;
	private static final int AMAZON_SEARCH_TYPE_ALBUMS = 1;
	
	public static boolean isAmazonAvailable(Context context) {
		Intent i = new Intent(Intent.ACTION_SEARCH);
		i.setClassName(AMAZON_PACKAGE_NAME, AMAZON_CLASS_NAME);

		PackageManager pm = context.getPackageManager();
		// Only a resolved explicit component counts; no resolve flags are passed.
		if (pm.resolveActivity(i, 0) != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void searchAmazon(Context context, String artist, String title) {
		Intent i = new Intent(Intent.ACTION_SEARCH);
		i.setClassName(AMAZON_PACKAGE_NAME, AMAZON_CLASS_NAME);
		// Artist and title are joined with one space, e.g. "Artist" and "Song" give "Artist Song";
		// a null part becomes the text "null".
		i.putExtra(AMAZON_EXTRA_SEARCH_STRING, artist + " " + title);
		i.putExtra(AMAZON_EXTRA_SEARCH_TYPE, AMAZON_SEARCH_TYPE_SONGS);
		
		// NEW_TASK lets a non-activity context, such as the application context, start the
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static void searchAmazonForAlbums(Context context, String query) {
		Intent i = new Intent(Intent.ACTION_SEARCH);
		i.setClassName(AMAZON_PACKAGE_NAME, AMAZON_CLASS_NAME);
		i.putExtra(AMAZON_EXTRA_SEARCH_STRING, query);
		// The album query is passed unchanged, with the album search type.
		i.putExtra(AMAZON_EXTRA_SEARCH_TYPE, AMAZON_SEARCH_TYPE_ALBUMS);
		
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	
}
