/*
 * Looks up a stream's best icon URL and downloads it into the cache. On success it sets
 * streamInfo.iconFilePath and posts a "metaGetIcon" result. The handler gets no message when the
 * URL is empty, is a gif, is the placeholder image, or the fetch returns null.
 */
package com.dravodex.gynoid.api;

import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 *
 * Fetches the icon normally, broadcasts that it is ready.
 *
 */
class IconRunnable extends URLFetchRunnable {
  private StreamInfo streamInfo;
  private Handler resultHandler;
  
  public IconRunnable(StreamInfo streamInfo, File cacheDir, Handler resultHandler) {
    super(cacheDir);
    this.streamInfo = streamInfo;
    this.resultHandler = resultHandler;
  }
  
  @Override
  public void run() {
    String iconURL = streamInfo.getBestIconURL();
    
    if (iconURL != null && iconURL.length() != 0) {
      // Skip gifs and the placeholder album art.
      if ( (iconURL.endsWith(".gif")) || (iconURL.endsWith("no_album_art_100x100.png")) ) return;
      
      // For example, stream key "42" is saved as "42.icon".
      String destinationFilename = (streamInfo.streamKey + ".icon");
      String savePath = fetchURL(iconURL, destinationFilename);
      
      // A null path counts as a failed fetch, so callers must not wait for a reply.
      if (savePath != null) {
        // Got the icon, now broadcast the news.
        streamInfo.iconFilePath = savePath;
        APIReturnResult returnResults = new APIReturnResult("metaGetIcon", null, APIReturnResult.SUCCESS, null, streamInfo);
        
        Message responseMessage = resultHandler.obtainMessage(0, APIReturnResult.SUCCESS, 0, returnResults);
        resultHandler.sendMessage(responseMessage);
        
      }
      
    }
  }
}
