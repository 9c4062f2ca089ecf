/*
 * Sends camera control actions to a device as HTTP GET requests and turns each reply into a
 * Common.Result. executeCommand maps an action constant to a query path through the cgiFilesParams
 * table, while snapCommand and recordCommandStartOrStop build their query directly. All three
 * share one reply handling: HTTP 200 means success, a status of -1 means the connection failed,
 * and any other status has an error code parsed out of the reply body. The class holds no state,
 * so calls can be made in any order.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;

import java.net.HttpURLConnection;

public class Command {
    public static final int ACTION_RECORD_START = 0;
    public static final int ACTION_RECORD_STOP = 1;
    public static final int ACTION_PHOTO = 2;
    public static final int ACTION_BURST = 3;
    public static final int ACTION_TIMELAPSE_START = 4;
    public static final int ACTION_TIMELAPSE_STOP = 5;
    public static final int ACTION_TIMER_START = 6;
    public static final int ACTION_TIMER_STOP = 7;
    public static final int ACTION_VIDEO_COMMON_START = 10;
    public static final int ACTION_VIDEO_COMMON_STOP = 11;
    public static final int ACTION_VIDEO_LOOP_START = 12;
    public static final int ACTION_VIDEO_LOOP_STOP = 13;
    public static final int ACTION_VIDEO_TIMELAPSE_START = 14;
    public static final int ACTION_VIDEO_TIMELAPSE_STOP = 15;
    public static final int ACTION_VIDEO_SNAP_START = 16;
    public static final int ACTION_VIDEO_SNAP_STOP = 17;
    public static final int ACTION_VIDEO_SLOW_START = 18;
    public static final int ACTION_VIDEO_SLOW_STOP = 19;
    public static final int ACTION_BUTT = 20;

    /**
     * Indexed directly by the action value, so entry N must stay in step with the constant equal
     * to N; its 20 entries cover indices 0 to 19, which is why ACTION_BUTT (20) works as the
     * exclusive upper bound.
     */
    static final String[] cgiFilesParams = new String[] {
            "/workmodecmd.cgi?&-cmd=start",     //ACTION_RECORD_START
            "/workmodecmd.cgi?&-cmd=stop",      //ACTION_RECORD_STOP
            "/workmodecmd.cgi?&-cmd=start",      //ACTION_PHOTO
            "/workmodecmd.cgi?&-cmd=start",     //ACTION_BURST
            "/workmodecmd.cgi?&-cmd=start",     //ACTION_TIMELAPSE_START
            "/workmodecmd.cgi?&-cmd=stop",          //ACTION_TIMELAPSE_STOP
            "/workmodecmd.cgi?&-cmd=start",     //ACTION_TIMER_START
            "/workmodecmd.cgi?&-cmd=stop",      //ACTION_TIMER_STOP
            "/workmodecmd.cgi?&-cmd=start",      //index 8, no action defined
            "/workmodecmd.cgi?&-cmd=stop",       //index 9, no action defined
            "/workmodecmd.cgi?&-cmd=start",      //ACTION_VIDEO_COMMON START
            "/workmodecmd.cgi?&-cmd=stop",       //ACTION_VIDEO_COMMON STOP
            "/workmodecmd.cgi?&-cmd=start",      //ACTION_VIDEO_LOOP START
            "/workmodecmd.cgi?&-cmd=stop",       //ACTION_VIDEO_LOOP STOP
            "/workmodecmd.cgi?&-cmd=start",      //ACTION_VIDEO_TIMELAPSE START
            "/workmodecmd.cgi?&-cmd=stop",       //ACTION_VIDEO_TIMELAPSE STOP
            "/workmodecmd.cgi?&-cmd=start",      //ACTION_VIDEO_SNAP START
            "/workmodecmd.cgi?&-cmd=stop",        //ACTION_VIDEO_SNAP STOP
            "/workmodecmd.cgi?&-cmd=start",       //ACTION_VIDEO_SLOW START
            "/workmodecmd.cgi?&-cmd=stop" ,        //ACTION_VIDEO_SLOW STOP
    };

    public static Common.Result executeCommand(String device, int action) {
        Common.Result result = new Common.Result();
        // Rejects values such as 20 or -1 before they are used as an array index, which would
        // otherwise throw ArrayIndexOutOfBoundsException; the Result goes back without any field
        // set here.
        if(action >= ACTION_BUTT || action <0){
            LogHelper.e("executeCommand", "Invalid command args");
            return result;
        }
        //Host/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=start
        String requestUrl = String.format("http://%s%s%s", device, "/cgi-bin/hisnet", cgiFilesParams[action]);
        HttpResult httpResult = HttpProxy.doHttpGetForContent(requestUrl);
        // Only exactly 200 counts as success; any other real status, such as 404 or 500, takes the
        // error branch.
        if (httpResult.statusCode == HttpURLConnection.HTTP_OK) {
            //expected value
            result.returnCode = 0;
            result.errorCode = 0;
        } else {
            result.returnCode = -1;

            //connect failed
            if (httpResult.statusCode == -1) {
                // Leaves errorCode as Common.Result was constructed, so callers can tell a
                // connection failure apart from an error the device reported.
                return result;
            }

            try {
                // Takes the body text from offset 15 up to the last double quote; if the body has
                // no quote, lastIndexOf returns -1 and substring throws, and a null body or
                // non-numeric text also throws, so every such case ends as errorCode -1.
                int errEndIndex = httpResult.content.lastIndexOf("\"");
                result.errorCode = Integer.parseInt(httpResult.content.substring(15, errEndIndex));
            } catch (Exception e) {
                result.errorCode = -1;
            }

        }

        return result;
    }

    /**
     * Follows the same reply handling as executeCommand but always sends cmd=trigger, with no
     * action table and no range check.
     */
    public static Common.Result snapCommand(String device)
    {
        Common.Result result = new Common.Result();
        //Host/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=trigger
        String requestUrl = String.format("http://%s%s/workmodecmd.cgi?&-cmd=trigger", device, "/cgi-bin/hisnet");
        HttpResult httpResult = HttpProxy.doHttpGetForContent(requestUrl);
        if (httpResult.statusCode == HttpURLConnection.HTTP_OK) {
            //expected value
            result.returnCode = 0;
            result.errorCode = 0;
        } else {
            result.returnCode = -1;

            //connect failed
            if (httpResult.statusCode == -1) {
                return result;
            }

            try {
                int errEndIndex = httpResult.content.lastIndexOf("\"");
                result.errorCode = Integer.parseInt(httpResult.content.substring(15, errEndIndex));
            } catch (Exception e) {
                result.errorCode = -1;
            }

        }

        return result;

    }

    /**
     * Inserts recordCmd verbatim as the cmd value, without URL encoding. On success it returns
     * early with only returnCode set to 0, and the parse path assigns only errorCode, so
     * returnCode keeps the value Common.Result starts with.
     */
    public static Common.Result recordCommandStartOrStop(String device, String recordCmd)
    {
        Common.Result result = new Common.Result();
        //Host/cgi-bin/hisnet/workmodecmd.cgi?&-cmd=start
        String requestUrl = String.format("http://%s%s/workmodecmd.cgi?&-cmd=%s", device, "/cgi-bin/hisnet", recordCmd);
        HttpResult httpResult = HttpProxy.doHttpGetForContent(requestUrl);
        if (httpResult.statusCode == HttpURLConnection.HTTP_OK) {
                //expected value
                result.returnCode = 0;
                return result;
            } else {
                //connect failed
                if (httpResult.statusCode == -1) {
                    result.returnCode = -1;
                    return result;
                }
                try {
                    int errEndIndex = httpResult.content.lastIndexOf("\"");
                    result.errorCode = Integer.parseInt(httpResult.content.substring(15, errEndIndex));
                } catch (Exception e) {
                    result.errorCode = -1;
                }
            }

        return result;
    }
};
