package com.dravodex.gynoid.api;

import java.io.File;

/**
*
* Contains information on an individual ad for the streamingfeeds
*
*/

public class AdInfo {
  /**
   * Values for adType. The network-ad constructor accepts any string and does not check it against
   * these.
   */
  public static final String ADTYPE_DRAVODEX = "dravodex";
  public static final String ADTYPE_ADMOB = "admob";
  public static final String ADTYPE_QUATTRO = "quattro";
  public static final String ADTYPE_GOOGLE = "google";
  
  public String adType = ADTYPE_DRAVODEX; // defaults to an ADTYPE_DRAVODEX ad
  public String adKeywords = null; // keywords to use for generic ad network integrations
  
  public String adContext; // foreground binaries are tied to a particular application context
  public String id;
  public String fgURL; // foreground
  public int bgStartColor; // background
  public int bgEndColor; // background
  public float bgCenter; // background
  public String beaconURL;
  public String clickAction;
  
  public boolean isHidden;
  public boolean hasBeenShown;
  public String fgFilePath;
  
  public AdInfo(String adContext, String id, String fgURL, int bgStartColor, int bgEndColor, float bgCenter, String beaconURL, String clickAction) {
    this.adContext = adContext;
    this.id = id;
    this.fgURL = fgURL;
    this.bgStartColor = bgStartColor;
    this.bgEndColor = bgEndColor;
    this.bgCenter = bgCenter;
    this.beaconURL = beaconURL;
    this.clickAction = clickAction;
    fgFilePath = null;
    isHidden = false;
    hasBeenShown = false;
  }
  
  /**
   * Network-ad form sets only type, keywords and beacon. id, fgURL and adContext stay null, so
   * AdRunnable skips the foreground fetch.
   */
  public AdInfo(String adNetwork, String adKeywords, String beaconURL) {
    adType = adNetwork; // should match up with constants above. Not validated.
    this.adKeywords = adKeywords;
    this.beaconURL = beaconURL;
    isHidden = false;
    hasBeenShown = false;
    
  }
  
  /**
   * Does nothing when no file was fetched or it is already gone. fgFilePath stays set, so a repeat
   * call just finds no file.
   */
  public void cleanup() {
    if (fgFilePath != null) {
      File checkFile = new File(fgFilePath);
      if (checkFile.exists()) {
        checkFile.delete();
      }
    }
  }
  

}
