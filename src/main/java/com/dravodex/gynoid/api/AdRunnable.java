/*
 * Downloads an ad's foreground image into the cache directory when the ad has one. It records the
 * local path on the same AdInfo and then posts a "metaGetAd" result holding that AdInfo to the
 * handler.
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
public class AdRunnable extends URLFetchRunnable {
  private AdInfo adInfo;
  private Handler resultHandler;
  
  public AdRunnable(AdInfo adInfo, File cacheDir, Handler resultHandler) {
    super(cacheDir);
    this.adInfo = adInfo;
    this.resultHandler = resultHandler;
  }
  
  @Override
  public void run() {
    if (adInfo.fgURL != null) {
      // For example, an adContext hash of 12345 and id "7" give "12345-7-fg.ad". adContext must be
      // non-null whenever fgURL is set, or hashCode throws.
      String destFilename = String.format("%d-%s-fg.ad", adInfo.adContext.hashCode(), adInfo.id);
      adInfo.fgFilePath = fetchURL(adInfo.fgURL, destFilename);
    }
    
    APIReturnResult returnResults = new APIReturnResult("metaGetAd", null, APIReturnResult.SUCCESS, null, adInfo);
    
    // The status is always SUCCESS, so receivers must check fgFilePath themselves.
    Message responseMessage = resultHandler.obtainMessage(0, APIReturnResult.SUCCESS, 0, returnResults);
    resultHandler.sendMessage(responseMessage);
    
  }
}
