package com.dravodex.gynoid.service;

interface SoundServiceCallbackInterface {
    void ssCurrentSongMetadataChanged(String artist, String title, String albumName, String artPath, String streamKey, boolean songInfoLink);
    boolean ssAdTypeSupported(String type);
    void ssAdDataChanged(String type, String query, boolean isHidden, String bkgdPath, int midColor, int botColor, float dOff, String companions);
    void ssDMCAControlCapabilitiesChanged(boolean canPlay, boolean canPause, boolean canSkip, boolean dmcaLimited, boolean isMarkedLovedCurrentTrack, boolean isMarkedDownCurrentTrack);
    void ssOnDemandControlCapabilitiesChanged(String activeKey, boolean canPlay, boolean canPause, boolean canPrev, boolean canNext, boolean isMarkedLovedCurrentTrack);
    void ssPlaylistDataChanged(String key, boolean localPlaylist);
    void ssFatalError();
}
