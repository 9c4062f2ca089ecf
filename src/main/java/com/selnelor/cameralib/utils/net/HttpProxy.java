/*
 * Sends HTTP GET requests through one client shared by the whole process and turns each response
 * body into a status code, boolean, integer or string. doHttpGetForContent is the only method that
 * touches the network, and every other method builds on it, some by way of doForStringByKey. The
 * key-based methods parse the body into a key/value map with StringParser.getKeyValueMap and look
 * up one key. Failures come back as -1, null or false rather than as exceptions.
 */
package com.selnelor.cameralib.utils.net;

import android.net.http.AndroidHttpClient;

import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.StringParser;

import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpProxy {

    private static final String TAG = "HttpProxy";
    /**
     * A single static client is reused by every call. It is configured once in the static block
     * before first use.
     */
    private static HttpClient httpClient = AndroidHttpClient.newInstance("HiCamera");

    static {
        // Both timeouts are in milliseconds, so 30000 allows 30 seconds to connect and 30 seconds
        // between reads.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
    }

    /**
     * On any exception, statusCode becomes -1 and content holds the exception text instead of a
     * body. Callers must therefore check for 200 before treating content as response data.
     */
    public static HttpResult doHttpGetForContent(String url) {
        HttpResult result = new HttpResult();
        HttpEntity entity;
        HttpGet httpGet = new HttpGet(url);

        try {
            LogHelper.d(TAG,"try url = " + url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // The status is stored before the body is read. If reading the body then fails, the
            // catch block overwrites it with -1.
            result.statusCode = httpResponse.getStatusLine().getStatusCode();
            entity = httpResponse.getEntity();
            result.content = EntityUtils.toString(entity);
            LogHelper.d(TAG,"statusCode == " + result.statusCode);
            LogHelper.d(TAG,"content == " +  result.content);
            entity.consumeContent();
        } catch (Exception e) {
            // The value -1 can never be a real HTTP status, so callers can tell a transport
            // failure apart from a server reply.
            result.statusCode = -1;
            LogHelper.d(TAG,"Exception result.statusCode = " + e.getLocalizedMessage() + result.statusCode);
            result.content = e.toString();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the body contains "Success". Otherwise, when it contains "SvrFuncResult", the
     * code parsed from characters 15 to 19 is returned. Returns -1 for a non-200 status, for
     * neither marker, or for a code that is too short or unparsable.
     */
    public static int doForSuccess(String url) {
        HttpResult result = doHttpGetForContent(url);
        int value = -1;

        if (result.statusCode == 200 && result.content != null) {

            // "Success" is tested first, so a body containing both markers gives 0.
            if (result.content.contains("Success")){
                value = 0;
            } else if(result.content.contains("SvrFuncResult")) {
                try {
                    // This takes the five characters at indices 15 to 19. For example, "00123"
                    // there parses to 123, and "-0001" parses to -1, which looks the same as the
                    // failure value.
                    value = Integer.parseInt(result.content.substring(15,20));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

        }
        LogHelper.d(TAG, "doForSuccess value = " + value);
        return value;
    }

    /**
     * Reads the "value" key. A failed request, a missing key or any unknown text all give false,
     * so false cannot tell "off" apart from an error.
     */
    public static Boolean doForBoolean(String url){
        String camStatus = HttpProxy.doForStringByKey(url, "value");
        if (null == camStatus)
            return false;
        switch (camStatus){
            case "ON":
            case "1":
                return true;
            case "OFF":
            case "0":
                return false;
            default :
                return false;
        }
    }


    /**
     * Fills the caller's map in place. The method returns 0 only for a 200 response whose parse
     * reports a positive result.
     */
    public static int doForMap(String url, Map<String, String> map) {
        HttpResult result = doHttpGetForContent(url);
        if (result.statusCode != 200) {
            return -1;
        }

        if (StringParser.getKeyValueMap(result.content, map) <= 0) {
            return -1;
        }
        return 0;
    }

    /**
     * A failed request, a missing key, non-numeric text and a negative number all give -1. A real
     * negative value is therefore indistinguishable from an error.
     */
    public static int doForIntByKey(String url, String key) {
        String strValue = doForStringByKey(url, key);
        LogHelper.d(TAG,"strValue = " + strValue);
        if (strValue == null) {
            return -1;
        }
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        if (value < 0) {
            return -1;
        }
        return value;
    }

    /**
     * "OFF" maps to 0. Any other value has its last three characters dropped before parsing, so a
     * value of three characters or fewer gives -1.
     */
    public static int doForIntBySysDormantKey(String url, String key) {
        String strValue = doForStringByKey(url, key);
        if (strValue != null) {
            if (!strValue.equals("OFF")) {
                // Math.max keeps the end index from going negative, so a short value becomes ""
                // and fails to parse instead of throwing. For example, "12345" becomes "12", which
                // gives 12.
                strValue = strValue.substring(0, Math.max(0, strValue.length() - 3));
            } else {
                strValue = "0";
            }
        }
        LogHelper.d(TAG,"strValue = " + strValue);
        if (strValue == null) {
            return -1;
        }
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        if (value < 0) {
            return -1;
        }
        return value;
    }
    /**
     * get camchnl play status to ctrl camera play button pic
     */
    public static Boolean doForBooleanPlay(String url) {
        // Only the value "5" counts as playing; anything else, including a failed request, gives
        // false.
        String camchnl = HttpProxy.doForStringByKey(url, "camchnl");
        if (camchnl == null) {
            return false;
        }
        switch (camchnl) {
            case "5":
                return true;
            case "0":
            default:
                return false;
        }
    }



    /**
     * Returns null for a non-200 status or an absent key. The parse result is ignored, so a body
     * that fails to parse also shows up as null.
     */
    public static String doForStringByKey(String url, String key) {
        HttpResult result = HttpProxy.doHttpGetForContent(url);
        LogHelper.d(TAG, "doForStringByKey: ===" + result.statusCode);
        if (result.statusCode != 200) {
            return null;
        }

        LogHelper.d(TAG, "doForStringByKey: ===" + result.content);
        // A fresh map on each call keeps keys from earlier responses out of this lookup.
        TreeMap<String, String> map = new TreeMap<>();

        StringParser.getKeyValueMap(result.content, map);
        return map.get(key);
    }




}
