package com.dravodex.gynoid.api;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the response body parsed as a JSONObject, or null when there is no body. A status of
 * 300 or more throws HttpResponseException.
 */
public class JSONResponseHandler implements ResponseHandler<JSONObject> {

    public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() >= 300) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }

        try {
            return new JSONObject(EntityUtils.toString(entity, "UTF-8"));
        } catch (JSONException e) {
            throw new ClientProtocolException("Reply is not a JSON object", e);
        }
    }
}
