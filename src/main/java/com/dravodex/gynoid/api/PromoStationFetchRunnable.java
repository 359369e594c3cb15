/*
 * Downloads a station's icon and active icon into the cache directory as "<key>.stationicon" and
 * "<key>-active.stationicon". A null or empty URL skips that icon, and an existing file is kept,
 * so this class never fetches an already cached icon again. fetchURL performs the download and
 * checks the path.
 */
package com.dravodex.gynoid.api;

import java.io.File;

public class PromoStationFetchRunnable extends URLFetchRunnable {
    private String stationKey;
    private String iconURL;
    private String activeIconURL;

    public PromoStationFetchRunnable(File aCacheDir, String aStationKey, String anIconURL, String anActiveIconURL) {
        super(aCacheDir);
        stationKey = aStationKey;
        iconURL = anIconURL;
        activeIconURL = anActiveIconURL;
    }

    public void run() {
        if (iconURL != null && iconURL.length() > 0) {
            String imageDestination = stationKey + ".stationicon";
            File imageFile = new File(cacheDir, imageDestination);
            if (!imageFile.exists()) {
                fetchURL(iconURL, imageDestination);
            }
        }

        if (activeIconURL != null && activeIconURL.length() > 0) {
            String imageDestination = stationKey + "-active.stationicon";
            File imageFile = new File(cacheDir, imageDestination);
            if (!imageFile.exists()) {
                fetchURL(activeIconURL, imageDestination);
            }
        }
    }
}
