/*
 * Base for background tasks that GET a URL through the shared API.httpClient. fetchURL saves the
 * body to a file in the cache directory; consumeURL reads the body and discards it. Subclasses
 * supply run() and call these methods from it. Both methods log failures instead of throwing, and
 * fetchURL returns the saved file's absolute path or null.
 */
package com.dravodex.gynoid.api;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class URLFetchRunnable implements Runnable {
    protected File cacheDir;
    /**
     * One 32 KB buffer per instance is shared by both methods, so one instance must not fetch on
     * two threads at once.
     */
    private byte[] urlBytes;

    public URLFetchRunnable(File aCacheDir) {
        cacheDir = aCacheDir;
        urlBytes = new byte[32768];
    }

    /**
     * Returns null when the destination resolves outside the cache directory, when the response
     * has no entity, or on any error. An existing file with that name is overwritten.
     */
    protected String fetchURL(String imageURL, String destinationFilename) {
        try {
            File destinationFile = new File(cacheDir, destinationFilename);
            // The check runs before any request is sent, so a rejected name costs no download.
            if (!isInsideCacheDir(destinationFile)) {
                Log.e("Gynoid IconRunnable", "urlfetch destination outside cache directory: " + destinationFilename);
                return null;
            }

            HttpGet urlGet = new HttpGet(imageURL);
            HttpResponse getResponse = API.httpClient.execute(urlGet);
            HttpEntity getEntity = getResponse.getEntity();
            if (getEntity != null) {
                // Open up the space to save the data.
                InputStream getStream = getEntity.getContent();
                FileOutputStream fos = null;
                boolean written = false;
                try {
                    fos = new FileOutputStream(destinationFile);

                    // Read and stow the data.
                    int bytesRead = 0;
                    while ((bytesRead = getStream.read(urlBytes)) != -1) {
                        fos.write(urlBytes, 0, bytesRead);
                    }
                    written = true;
                } finally {
                    // Close the files, also when the read or the write fails, which returns the
                    // connection to the client and drops the partial file.
                    if (fos != null) {
                        fos.close();
                    }
                    if (!written) {
                        destinationFile.delete();
                    }
                    getStream.close();
                }
                
                return destinationFile.getAbsolutePath();
            }
        } catch(Exception e) {
            Log.e("Gynoid IconRunnable", "urlfetch GET super unhappy.", e);
        }

        return null;
    }

    /**
     * Issues the GET only for its effect on the server and reads the body to the end, which lets
     * the client release the connection.
     */
    protected void consumeURL(String songURL) {
        try {
            HttpGet urlGet = new HttpGet(songURL);
            HttpResponse getResponse = API.httpClient.execute(urlGet);
            HttpEntity getEntity = getResponse.getEntity();
            if (getEntity != null) {
                // Open the response stream.
                InputStream getStream = getEntity.getContent();

                // Read and discard the data.
                while (getStream.read(urlBytes) != -1) { }

                // Close the stream.
                getStream.close();
            }
        } catch(Exception e) {
            Log.e("Gynoid IconRunnable", "urlfetch CONSUME super unhappy.", e);
        }
    }

    private boolean isInsideCacheDir(File file) throws IOException {
        // A null cacheDir falls back to the process's working directory.
        File base = (cacheDir != null) ? cacheDir : new File("");
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/cache2/x" from counting as inside
        // "/data/cache".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." and ".", so "../prefs.xml" under "/data/cache" becomes
        // "/data/prefs.xml", which lacks the "/data/cache/" prefix and is rejected.
        return file.getCanonicalPath().startsWith(basePath);
    }

}
