package com.selnelor.cameralib.utils.net;

/**
 * The status and body of one camera request; statusCode -1 means no response.
 */
public class HttpResult {
    public int statusCode;
    public String content;
}
