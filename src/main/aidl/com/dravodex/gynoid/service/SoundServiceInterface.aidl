package com.dravodex.gynoid.service;

import com.dravodex.gynoid.service.SoundServiceCallbackInterface;

interface SoundServiceInterface {
    void seekTrack(int index);
    void skip(boolean isDmcaSkip);
    void prev();
    void stop();
    void playPause();
    void setStation(String stationName, String stationKey, int stationType);
    void setPlaylist(String playlistKey);
    void setLocalAlbum(String localAlbumKey);
    String getActiveKey();
    void getPlaybackProgress(out int[] outParams);
    void getCurrentTrackInfo(out String[] outParams);
    void setCallbackObject(SoundServiceCallbackInterface cbInterface);
    boolean toggleCurrentTrackFavoriteness();
    void setStationFavoriteness(boolean isFav);
    void launchBuyLink();
    void shareMedia();
    void twitterMedia();
    void hideAd();
    void adClicked();
    void moreInfoClicked();
}
