package com.dravodex.gynoid.api;

import java.io.File;

/**
 * 
 * Requests the beacon URL and discards the response.
 * 
 */
public class BeaconRunnable extends URLFetchRunnable {
	private String beaconURL;

	public BeaconRunnable(String beaconURL, File cacheDir) {
		super(cacheDir);
		this.beaconURL = beaconURL;
	}

	@Override
	public void run() {
		// Only the request itself matters. Nothing is sent back to any handler.
		consumeURL(beaconURL);
	}

}
