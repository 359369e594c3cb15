/*
 * Pairs two HttpClient interceptors. On the request side it asks for gzip unless the caller
 * already set Accept-Encoding. On the response side, when the entity's Content-Encoding names gzip
 * or deflate, it swaps in a wrapper entity that decompresses the body as it is read.
 */
package com.dravodex.gynoid.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 *
 * Adds a gzip accept-encoding header,
 * unzips contents if encoded with gzip or deflate.
 *
 */
public class CompressionProcessor 
  implements HttpRequestInterceptor, HttpResponseInterceptor {
    
    private static final String ENC_GZIP = "gzip";
    private static final String ENC_DEFLATE = "deflate";
    /**
     * Only gzip is advertised, but deflate responses are still decoded on the response side.
     */
    private static final String ACCEPTED_ENCODINGS = ENC_GZIP;
    
    public void process(HttpRequest request, HttpContext context)
      throws HttpException, IOException {
      
      // An Accept-Encoding header set by the caller is left untouched.
      if (!request.containsHeader("Accept-Encoding")) {
        request.addHeader("Accept-Encoding", ACCEPTED_ENCODINGS);
      }
      
    }
    
    public void process(HttpResponse response, HttpContext context)
      throws HttpException, IOException {
      HttpEntity entity = response.getEntity();
      // Responses without a body pass through unchanged.
      if (entity == null) {
        return;
      }
      
      Header header = entity.getContentEncoding();
      if (header != null) {
        HeaderElement[] encodings = header.getElements();
        // Each match wraps the original entity, not the previous wrapper, so the last matching
        // name wins; "gzip, deflate" ends with a deflate wrapper around the raw body.
        for (HeaderElement encoding : encodings) {
          // Lowercased so that names like "GZIP" still match.
          String enc = encoding.getName().toLowerCase();
          if (enc.equals(ENC_GZIP) || enc.equals(ENC_DEFLATE)) {
            DecompressionEntity de = new DecompressionEntity(enc, entity);
            response.setEntity(de);
          }
        }
      }
    }
    
    /**
     * Wraps an entity so that its content is decompressed with gzip or
     * deflate on read. The decompressed length is unknown, so -1 is reported.
     */
    private class DecompressionEntity extends HttpEntityWrapper {
      private String encoding;
      public DecompressionEntity(String encoding, HttpEntity wrapped) {
        super(wrapped);
        this.encoding = encoding;
      }
      
      public InputStream getContent() throws IOException, IllegalStateException {
        // The decoding stream is built on each call; GZIPInputStream reads the gzip header at
        // construction and throws IOException if it is invalid.
        InputStream wrappedInput = wrappedEntity.getContent();
        return encoding.equals(ENC_GZIP) ? new GZIPInputStream(wrappedInput) :
          encoding.equals(ENC_DEFLATE) ? new InflaterInputStream(wrappedInput) : wrappedInput;
      }
      
      public long getContentLength() {
        return -1;
      }
      
    }
  }
