/*
 * Saves an HTTP response body to a new file in the cache directory and returns that file. A status
 * of 300 or above throws HttpResponseException. A response without an entity, or a failed copy,
 * returns null, and a failed copy also deletes the partial file.
 */
package com.dravodex.gynoid.api;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class TempFileResponseHandler implements ResponseHandler<File> {

    /**
     * Directory where the numbered response files are created.
     */
    private File cacheDir;

    public TempFileResponseHandler(File aCacheDir) {
        cacheDir = aCacheDir;
    }

    public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        StatusLine status = response.getStatusLine();
        // Redirects count as failures too, so a 301 throws just as a 404 does.
        if (status.getStatusCode() >= 300) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            File responseFile = null;
            int fileTries = 0;
            // Try up to 21 names; the last one is used even if it already exists.
            while (fileTries <= 20) {
                try {
                    // Names run from handler-0.response to handler-20.response. createNewFile
                    // returns true only for a file it created, so concurrent handlers normally get
                    // distinct files.
                    responseFile = new File(cacheDir, String.format("handler-%d.response", fileTries++));
                    if (responseFile.createNewFile()) {
                        break;
                    }
                } catch(Exception e) {
                    Log.e("TempFileResponseHandler", "handleResponse", e);
                    break;
                }
            }

            if (responseFile != null) {
                FileOutputStream temporaryFile = null;
                try {
                    temporaryFile = new FileOutputStream(responseFile);
                    InputStream eis = entity.getContent();
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                    while ((bytesRead = eis.read(buffer)) > 0) {
                        temporaryFile.write(buffer, 0, bytesRead);
                    }
                    // The file is closed before it is returned, so the whole body is flushed for
                    // the caller.
                    temporaryFile.close();
                    return responseFile;
                } catch(Exception e) {
                    Log.e("TempFileResponseHandler", "handleResponse", e);
                    // The client itself consumes the entity after a handler; the file is ours.
                    if (temporaryFile != null) {
                        temporaryFile.close();
                    }
                    responseFile.delete();
                }
            }
        }

        return null;
    }
}
