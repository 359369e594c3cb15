/*
 * Carries one playable stream's key, artist, title, genre, icon URLs and stream URL, with
 * iconFilePath starting as null. getBestIconURL prefers the large icon when it is non-empty and
 * otherwise returns iconURL, which may itself be empty or null.
 */
package com.dravodex.gynoid.api;

public class StreamInfo {
    public String streamKey;
    public String artistKey;
    public String artistName;
    public String streamTitle;
    public String genre;
    public String iconURL;
    public String largeIconURL;
    public String streamURL;
    public String iconFilePath;

    public StreamInfo(String aStreamKey, String anArtistKey, String anArtist, String aTitle, String aGenre, String anIconURL, String aLargeIconURL, String aStreamURL) {
        streamKey = aStreamKey;
        artistKey = anArtistKey;
        artistName = anArtist;
        streamTitle = aTitle;
        genre = aGenre;
        iconURL = anIconURL;
        largeIconURL = aLargeIconURL;
        streamURL = aStreamURL;
        iconFilePath = null;
    }
    
    public String getBestIconURL() {
        if (largeIconURL != null && largeIconURL.length() > 0) {
            return largeIconURL;
        }
        
        return iconURL;
    }
}
