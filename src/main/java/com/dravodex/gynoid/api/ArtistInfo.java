/*
 * Plain holder for one artist's details and the local path of its downloaded image. cleanup
 * deletes that image file if it exists.
 */
package com.dravodex.gynoid.api;

import java.io.File;

/**
*
* All information pertinant to an individual Artist
*
*/
public class ArtistInfo {
  public String artistName;
  public String artistKey;
  public String artistBio; 
  public String imageURL;
  public String playCount;
  public String[] relatedStations;
  public String imagePath;
  /**
   * The iconURL argument is stored as imageURL. imagePath starts null and is filled in only by
   * ArtistInfoRunnable.
   */
  public ArtistInfo(String artistName, String artistKey, String artistBio, String iconURL, String playCount, String[] relatedStations) {
    this.artistName = artistName;
    this.artistKey = artistKey;
    this.artistBio = artistBio;
    this.imageURL = iconURL;
    this.playCount = playCount;
    this.relatedStations = relatedStations;
    this.imagePath = null;
  }
  
  /**
   * Returns only the name, which may be null.
   */
  public String toString() {
    return artistName;
  }
  
  /**
   * The file is deleted, but imagePath keeps its old value.
   */
  public void cleanup() {
    if (imagePath != null) {
      File checkFile = new File(imagePath);
      if (checkFile.exists()) {
        checkFile.delete();
      }
    }
  }
}
