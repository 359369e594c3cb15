/*
 * Downloads an artist's image when imageURL is non-empty and stores the local path in
 * artistInfo.imagePath. It then always posts a "metaGetArtistImage" SUCCESS result with the same
 * ArtistInfo as its payload.
 */
package com.dravodex.gynoid.api;

import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
*
* Fetches the image normally, broadcasts that it is ready.
*
*/
public class ArtistInfoRunnable extends URLFetchRunnable {
  private ArtistInfo artistInfo;
  private Handler resultHandler;
  
  public ArtistInfoRunnable(ArtistInfo artistInfo, File cacheDir, Handler resultHandler) {
    super(cacheDir);
    this.artistInfo = artistInfo;
    this.resultHandler = resultHandler;
  }
  
  @Override
  public void run() {
    if (artistInfo.imageURL != null && artistInfo.imageURL.length() > 0) {
      // For example, artist key "abc" gives "abc-info.image".
      String destFilename = String.format("%s-info.image", artistInfo.artistKey);
      artistInfo.imagePath = fetchURL(artistInfo.imageURL, destFilename);
    }
    
    APIReturnResult returnResults = new APIReturnResult("metaGetArtistImage", null, APIReturnResult.SUCCESS, null, artistInfo);
    
    // This is sent even when there was no image URL, so receivers must test imagePath for null.
    Message responseMessage = resultHandler.obtainMessage(0, APIReturnResult.SUCCESS, 0, returnResults);
    resultHandler.sendMessage(responseMessage);
    
  }
}
