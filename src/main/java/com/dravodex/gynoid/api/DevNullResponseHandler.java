package com.dravodex.gynoid.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response body and drops it. A status of 300 or more throws HttpResponseException.
 */
public class DevNullResponseHandler implements ResponseHandler<Object> {

    public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        StatusLine status = response.getStatusLine();
        EntityUtils.consume(response.getEntity());
        if (status.getStatusCode() >= 300) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }
        return null;
    }
}
