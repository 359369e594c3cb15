/*
 * Holds the outcome of one API method call: the method name, its arguments, a numeric status,
 * optional JSON data and a payload object, all as public fields set by the single constructor. The
 * runnables in this package build one and send it as the obj of a Handler Message, with the status
 * copied into arg1.
 */
package com.dravodex.gynoid.api;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 *
 * Data structure used to return results from API calls and the methods they called.
 *
 */
public class APIReturnResult {
  
  /**
   * Status codes fall in two ranges: 0 to 7 for general service outcomes and 101 to 104 for
   * request-level problems.
   */
  public final static int SUCCESS = 0;
  public final static int UNKNOWN_ERROR = 1;
  public final static int SERVICE_UNAVAILABLE = 2;
  public final static int INVALID_API_KEY = 3;
  public final static int INVALID_SIGNATURE = 4;
  public final static int INVALID_VERSION = 5;
  public final static int INVALID_CALL = 6;
  public final static int MAX_REQUESTS_EXCEEDED = 7;
  public final static int PARAMETER_MISSING = 101;
  public final static int PARAMETER_INVALID = 102;
  public final static int LOGIN_REQUIRED = 103;
  public final static int PERMISSION_DENIED = 104;
  
  /**
   * Negative, so it cannot clash with either range; it marks a failure in the client-side call
   * itself.
   */
  public final static int METHOD_CALL_EXCEPTION = -1;
  
  public String methodName;
  public Hashtable<String, String> args;
  public int returnStatus;
  public JSONObject resultData;
  /**
   * Typed as Object, so receivers cast by method name; for example "metaGetAd" carries an AdInfo.
   */
  public Object resultPayload;
  
  public APIReturnResult(String methodName, Hashtable<String, String> args, int returnStatus, JSONObject resultData, Object resultPayload) {
    this.methodName = methodName;
    this.args = args;
    this.returnStatus = returnStatus;
    this.resultData = resultData;
    this.resultPayload = resultPayload;
  }
  
}
