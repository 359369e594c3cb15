package com.dravodex.gynoid.api;

/**
 *
 * All information pertinent to an individual Media File
 *
 */
public class MediaInfo {
  /**
   * Plain data holder with no behaviour. Unset fields stay null or 0.
   */
  public String mediaKey;
  public String mediaTitle;
  public String artistName;
  public int duration;
  public String iconURL;
  public String largeIconURL;
}
