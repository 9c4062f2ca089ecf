package com.selnelor.cameralib.control;

import android.util.Log;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.net.HttpProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({ "all" })
public class Setting
{
    private static final String TAG = "Setting";
    
    // Sentinel compared against the return of HttpProxy.doForMap to detect a failed request; the
    // null-argument guards below return the same -1 literally.
    private final static int FAILURE = -1;
    
    // Response key under which the getcommparam and getcamparam scripts return a parameter's
    // current value; used by getScreenBrightness, getCommParameter and getParameter.
    public static final String VALUE = "value";
    
    /**
     * 获取电池电量
     */
    public static Common.BatteryInfo getBatteryInfo(String strIp)
    {
        // 电池电量，电池充电状态,是否外部电源
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getbatterycapacity.cgi?").toString();
        
        // HttpProxy.doForMap fills this map with the key/value pairs parsed from the reply, and
        // its int result is the only failure signal checked here.
        TreeMap<String, String> map = new TreeMap<String, String>();
        int ret = HttpProxy.doForMap(cmd, map);
        
        // A failed request returns null, so callers must tell "no answer" apart from a BatteryInfo
        // whose fields are zero.
        if (FAILURE == ret)
        {
            return null;
        }
        
        Common.BatteryInfo batteryInfo = new Common.BatteryInfo();
        String capacityStr = map.get("capacity");
        String strChargeTag = map.get("charge");
        String strACTag = map.get("ac");
        try
        {
            // Each flag is set only when its key is present; a missing key leaves the field at the
            // BatteryInfo default, and any value other than exactly "1" (such as "0" or "true")
            // gives false.
            if (strChargeTag != null) 
            {
                batteryInfo.bCharging = strChargeTag.equals("1");
            }
            if (strACTag != null) 
            {
                batteryInfo.bAC = strACTag.equals("1");
            }
            // Capacity is kept only within 0..100: "85" gives 85, while "150" or "-5" are replaced
            // by 0.
            if (null != capacityStr)
            {
                batteryInfo.capactiy = Integer.parseInt(capacityStr);
                if (batteryInfo.capactiy > 100 || batteryInfo.capactiy < 0)
                {
                    batteryInfo.capactiy = 0;
                }
            }
        }
        catch (NumberFormatException e)
        {
            batteryInfo.capactiy = 0;
        }
        return batteryInfo;
    }
    
    public static Common.SdCardInfo getSdState(String strIp) 
    {
        TreeMap<String, String> map = new TreeMap<String, String>();
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getsdstatus.cgi?").toString();
        // Same map-based request as getBatteryInfo; on failure the method logs and returns null
        // before any field is read.
        int ret = HttpProxy.doForMap(cmd, map);
        if (FAILURE == ret) 
        {   
            LogHelper.d(TAG, "FAILURE == ret");
            return null;
        }
        
        Common.SdCardInfo sdCardInfo = new Common.SdCardInfo();
        String strstate = map.get("sdstatus");
        String strfree = map.get("sdfreespace");
        String strtotal = map.get("sdtotalspace");
        String strPartitionnum = map.get("partitionnum");
        LogHelper.d(TAG, "state = " + strstate + ", free = " + strfree + ", total = " + strtotal);

        // Map the device status code to the card state; a missing or unknown code yields no info
        switch (null == strstate ? "" : strstate)
        {
            // Status "0" from the device is stored as card state 2.
            case "0":
            {
                sdCardInfo.sdState = 2;
                break;
            }
            
            // Status "1" from the device is stored as card state 0.
            case "1":
            {
                sdCardInfo.sdState = 0;
                break;
            }
            
            // Status "4" from the device is stored as card state 3.
            case "4":
            {
                sdCardInfo.sdState = 3;
                break;
            }
            
            default:
            {
                // The state is set before returning, but the object is discarded because the
                // method returns null.
                sdCardInfo.sdState = 3;
                return null;
            }
        }
        // Sizes arrive with a " MB" suffix that is stripped before parsing, so "29804 MB" becomes
        // 29804; a missing key gives -1. A value that is still not an integer after stripping
        // throws NumberFormatException, which is not caught here and reaches the caller.
        if (null != strtotal) 
        {
        
            sdCardInfo.sdtotalspace = Integer.parseInt(strtotal.replace(" MB", ""));
        }
        else
        { 
            sdCardInfo.sdtotalspace = -1;
        }
        // Free space is parsed the same way as total space, with -1 when the key is absent.
        if (null != strfree) 
        {   
            sdCardInfo.sdfreespace = Integer.parseInt(strfree.replace(" MB", ""));
           
        } 
        else
        {
            sdCardInfo.sdfreespace = -1;
   
        }
        
        // Runs after the switch and overrides its result with state 1, but only when the raw
        // string is exactly "0"; a reply of "0 MB" parses to 0 above yet does not match here.
        if ("0".equals(strfree)) 
        {
            sdCardInfo.sdState = 1;
            
        }
        
        // Partition count has no suffix stripping; a missing key gives -1, and a non-numeric value
        // throws out of the method.
        if (null != strPartitionnum) 
        {           
            sdCardInfo.partitionnum = Integer.parseInt(strPartitionnum);
         
        } 
        else
        {
            sdCardInfo.partitionnum = -1;  
        }
        return sdCardInfo;
    }
    
    public static String getSdprompt(String strIp) 
    {
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getsdpromptinfo.cgi?").toString();
        // Returns only the text under sdPromptDesc, leaving its interpretation to the caller.
        return HttpProxy.doForStringByKey(cmd, "sdPromptDesc");
    }
    
    public static Boolean getFlipState(String strIp, String workMode) 
    {
        // The query starts with "?&", so the first parameter slot is empty and the parameters
        // follow in the device's "-name=value" form; workMode is inserted as given.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamparam.cgi?").append("&").append("-workmode=").append(workMode).append("&").append("-type=FLIP")
                .toString();
        // doForBoolean turns the device's reply into a Boolean; the boxed return type lets the
        // result be null, so callers should not unbox it blindly.
        return HttpProxy.doForBoolean(cmd);
    }
    
    public static Boolean getLdcState(String strIp, String workMode) 
    {
        // Same getcamparam request as getFlipState, differing only in type=LDC.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamparam.cgi?").append("&").append("-workmode=").append(workMode).append("&").append("-type=LDC")
                .toString();
        return HttpProxy.doForBoolean(cmd);
    }
    
    public static Boolean getOsdState(String strIp, String workMode) 
    {
        // Same getcamparam request as getFlipState, differing only in type=OSD.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamparam.cgi?").append("&").append("-workmode=").append(workMode).append("&").append("-type=OSD")
                .toString();
        return HttpProxy.doForBoolean(cmd);
    }
    
    public static Boolean getVoSwitchState(String strIp) 
    {
        StringBuilder strUrl = new StringBuilder();
        // Unlike the three getters above, the work mode is fixed to NORM_REC and the type is
        // BACK_REC.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getcamparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=BACK_REC");
        LogHelper.d(TAG, "getVoSwitchState = " + strUrl.toString());
        return HttpProxy.doForBoolean(strUrl.toString());
    }
    
    public static int setVoSwitchState(String strIp, String strISstate) 
    {
        // 设置摄像头状态
        StringBuilder strUrl = new StringBuilder();
        // The value is appended as given, with no URL encoding, and the work mode is fixed to
        // NORM_REC whatever mode the device is in; the int from doForSuccess is the status handed
        // back to the caller.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcamparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("BACK_REC")
                .append('&').append("-value=").append(strISstate);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setFlipState(String strIp, String strISstate) 
    {
        // 设置摄像头状态
        StringBuilder strUrl = new StringBuilder();
        // Writes FLIP for NORM_REC only; reading it back with getFlipState needs "NORM_REC" as the
        // workMode to query the same setting.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcamparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("FLIP")
                .append('&').append("-value=").append(strISstate);
        return HttpProxy.doForSuccess(strUrl.toString());

    }

    public static int setLdcState(String strIp, String strISstate) 
    {
        // 设置摄像头状态
        StringBuilder strUrl = new StringBuilder();
        // Writes LDC through setcamparam; setLdcEncode writes LDC through setworkmodeparam
        // instead, so the two reach different scripts.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcamparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("LDC")
                .append('&').append("-value=").append(strISstate);
        return HttpProxy.doForSuccess(strUrl.toString());
        
    }
    
    public static int setOsdState(String strIp, String strISstate) 
    {
        // 设置摄像头状态
        StringBuilder strUrl = new StringBuilder();
        // Writes OSD for NORM_REC through setcamparam, in the same form as the other setters
        // above.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcamparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("OSD")
                .append('&').append("-value=").append(strISstate);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    // 获取音频编码
    public static Boolean getAudioEncode(String strIp) 
    {
        // Common parameters go through getcommparam, which takes a type but no work mode.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcommparam.cgi?").append("&").append("-type=").append("AUDIO").toString();
        
        return HttpProxy.doForBoolean(cmd);
    }
    
    // 获取按键提示音
    public static Boolean getKeyToneEncode(String strIp) 
    {
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcommparam.cgi?").append("&").append("-type=").append("KEYTONE").toString();
        
        return HttpProxy.doForBoolean(cmd);
    }
    
    // 获取电子防抖
    public static Boolean getDisEncode(String strIp) 
    {
        // Reads DIS through getworkmodeparam with the work mode fixed to NORM_REC.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getworkmodeparam.cgi?").append("&").append("-workmode=").append("NORM_REC")
                .append("&").append("-type=").append("DIS").toString();
        
        return HttpProxy.doForBoolean(cmd);
    }
    
    // 获取镜头矫正
    public static Boolean getLdcEncode(String strIp) 
    {
        // Reads LDC through getworkmodeparam, while getLdcState reads it through getcamparam with
        // a caller-chosen mode.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getworkmodeparam.cgi?").append("&").append("-workmode=").append("NORM_REC")
                .append("&").append("-type=").append("LDC").toString();

        return HttpProxy.doForBoolean(cmd);
    }
    
    // 设置音频编码状态
    public static int setAudioEncode(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        // Counterpart of getAudioEncode: same type through setcommparam, value appended as given.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcommparam.cgi?").append("&")
                .append("-type=").append("AUDIO").append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }

    // 设置按键提示音
    public static int setKeyToneEncode(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcommparam.cgi?").append("&")
                .append("-type=").append("KEYTONE").append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    // 设置电子防抖
    public static int setDisEncode(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        // Counterpart of getDisEncode, writing through setworkmodeparam for NORM_REC.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setworkmodeparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("DIS")
                .append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }

    // 设置镜头矫正
    public static int setLdcEncode(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setworkmodeparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("LDC")
                .append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int getDeviceAttr(String strIp, Map<String, String> mapOfDevInfo) 
    {
        // The map is checked before any request, so a null map returns -1 and nothing is sent;
        // otherwise the caller's map receives the device attributes and doForMap's result is
        // returned.
        if (null == mapOfDevInfo)
        {   
            return -1;
        }
        
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getdeviceattr.cgi?").toString();
        return HttpProxy.doForMap(cmd, mapOfDevInfo);
    }
    
    public static int setSystemTime(String strIp, GregorianCalendar dateTime)
    {
        // A null calendar returns -1 without contacting the device.
        if (null == dateTime)
        {
            return -1;
        }
        int nYear = dateTime.get(GregorianCalendar.YEAR);
        // Calendar months are zero-based, so January (0) becomes 1 and is sent as "01".
        int nMonth = dateTime.get(GregorianCalendar.MONTH) + 1;
        int nDay = dateTime.get(GregorianCalendar.DAY_OF_MONTH);
        // Fields are read in the calendar's own time zone, so the device gets the wall-clock time
        // of whatever zone the caller set.
        int nHour24 = dateTime.get(GregorianCalendar.HOUR_OF_DAY);
        int nMinute = dateTime.get(GregorianCalendar.MINUTE);
        int nSeconds = dateTime.get(GregorianCalendar.SECOND);
        // The time is sent as 14 digits in year-month-day-hour-minute-second order, each padded:
        // year 2024, month 1, day 5, hour 9, minute 7, second 3 gives "20240105090703".
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setsystime.cgi")
                .append("?&").append("-time=").append(String.format("%04d%02d%02d%02d%02d%02d",
                nYear, nMonth, nDay, nHour24, nMinute, nSeconds)).toString();
        
        return HttpProxy.doForSuccess(cmd);
    }
    
    // 获取待机时间显示状态
    public static Boolean getTimeOsd(String strIp) 
    {
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getworkmodeparam.cgi?").append("&").append("-workmode=").append("NORM_REC")
                .append("&").append("-type=").append("TIME_OSD").toString();
        return HttpProxy.doForBoolean(cmd);
    }

    // 设置待机时间显示
    public static int setTimeOsd(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        // Counterpart of getTimeOsd, writing TIME_OSD through setworkmodeparam for NORM_REC.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setworkmodeparam.cgi?").append("&")
                .append("-workmode=").append("NORM_REC").append('&').append("-type=").append("TIME_OSD")
                .append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static void restoreFactorySettings(String strIp) 
    {
        // Unlike the other calls, the reset is written straight to a socket and no reply is read,
        // so the method returns nothing and the caller cannot learn whether the device accepted
        // it.
        setSocketNoReply("/reset.cgi?", strIp);
    }
    
    public static int getWifi(String strIp, Map<String, String> mapOfWifiInfo) 
    {
        //获取当前的WIFI的SSID和频道
        if (null == mapOfWifiInfo)
        {
            // A null map returns -1 before any request is made.
            return -1;
        }
        
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getwifi.cgi?")
                .toString();
        // The caller's map receives whatever keys the getwifi script returns.
        return HttpProxy.doForMap(cmd, mapOfWifiInfo);
    }
    
    public static int setWifi(String strIp, String strSSID, String strChannel) 
    {
        StringBuilder strUrl = new StringBuilder();
        // SSID and channel are appended unencoded, so an SSID containing '&', spaces or '='
        // changes the query the device receives.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setwifi.cgi?").append("&")
                .append("-wifissid=").append(strSSID).append('&').append("-wifichannel=").append(strChannel);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    // 获取屏幕亮度
    public static int getScreenBrightness(String strIp) 
    {
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcommparam.cgi?").append("&").append("-type=").append("SCREEN_BRIGHTNESS").toString();
        // doForIntByKey reads the brightness from the VALUE key as an int.
        return HttpProxy.doForIntByKey(cmd, VALUE);
    }
    
    // 设置屏幕亮度
    public static int setScreenBrightness(String strIp, String str) 
    {
        StringBuilder strUrl = new StringBuilder();
        // The brightness is passed as a string and appended as given.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcommparam.cgi?").append("&")
                .append("-type=").append("SCREEN_BRIGHTNESS").append('&').append("-value=").append(str);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    // Sends a raw GET request on port 80 without reading any reply
    private static void setSocketNoReply(String strUrl, String strIp) 
    {
        java.net.Socket sockt = null;
        OutputStream out = null;
        
        try 
        {
            LogHelper.d(TAG, "strUrl = " + strUrl);
            // Connects to port 80 directly, bypassing HttpProxy; the IP string is used both as the
            // socket host and as the Host header value.
            sockt = new java.net.Socket(strIp, 80);
            sockt.setSoTimeout(6000);
            out = sockt.getOutputStream();
            StringBuilder header = new StringBuilder();
            // strUrl is the script path with its query, so "/reset.cgi?" yields the request line
            // "GET /cgi-bin/hisnet/reset.cgi? HTTP/1.1".
            header.append("GET ").append("/cgi-bin/hisnet").append(strUrl).append(" HTTP/1.1\r\n");
            header.append("Host: " + strIp + "\r\n");
            header.append("Connection: Keep-Alive\r\n");
            header.append("User-Agent: HiCamera\r\n");
            // The empty line ends the header block; without it the server would keep waiting for
            // more headers.
            header.append("\r\n");
            // Only the request bytes are written; the method then goes straight to finally and
            // closes the connection without waiting for a response.
            out.write(header.toString().getBytes(Charset.defaultCharset()));
        } 
        catch (UnknownHostException e) 
        {
            LogHelper.d(TAG, "strUrl = UnknownHostException");
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            LogHelper.d(TAG, "strUrl = IOException");
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                // The socket is closed first; its stream is then closed separately, each only if
                // it was created, so a failed connect skips both.
                if (null != sockt) 
                {
                    sockt.close();
                }
                if (null != out) 
                {
                    out.close();
                }
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    public static String getWorkMode (String strIp) 
    {
        String strUrl = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getworkmode.cgi?").toString();
        // Returns the device's current mode as text under the workmode key; setWorkMode takes the
        // same kind of string.
        return HttpProxy.doForStringByKey(strUrl, "workmode");
    }
    
    public static String getCamNum(String strIp) 
    {
        String strUrl = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamnum.cgi?").toString();
        // The camera count is returned as a string under camnum, not parsed into a number.
        return HttpProxy.doForStringByKey(strUrl, "camnum");
    }
    
    public static String getPreviewCamId(String strIp) {
        Log.e(TAG, "getPreviewCamId: "+strIp);
        String strUrl = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getpreviewcamid.cgi?").toString();
        // Returns the previewed camera's id as text under previewcamid.
        return HttpProxy.doForStringByKey(strUrl, "previewcamid");
    }
    
    public static int getWorkState(String strIp, Map<String, String> mapOfWorkState ) 
    {
        
        // A null map returns -1 before any request is made, as in getDeviceAttr and getWifi.
        if (null == mapOfWorkState)
        {   
            return -1;
        }
        
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getworkstate.cgi?").toString();
        return HttpProxy.doForMap(cmd, mapOfWorkState);
    }
    
    public static int setWorkMode (String strIp, String strNewMode) 
    {
        StringBuilder strUrl = new StringBuilder();
        // The new mode string is appended as given, with no check against the modes the device
        // reports.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setworkmode.cgi?").append("&")
                .append("-workmode=").append(strNewMode);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static String getCommCapability(String strIp, String strTYPE) 
    {
        // Asks which values a common parameter type accepts, returned as text under the capability
        // key.
        String strUrl = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getcommparamcapability.cgi?")
                .append("&").append("-type=").append(strTYPE).toString();
        
        return HttpProxy.doForStringByKey(strUrl, "capability");
    }
    
    // 通用参数值
    public static String getCommParameter(String strIp, String strTYPE) 
    {
        // General form of the typed getcommparam getters: getCommParameter(ip,
        // "SCREEN_BRIGHTNESS") sends the same URL as getScreenBrightness but returns the raw
        // string.
        String strUrl = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcommparam.cgi?").append("&").append("-type=").append(strTYPE).toString();
        
        return HttpProxy.doForStringByKey(strUrl, VALUE);
    }
    
    // 设置通用参数值
    public static int setCommParameter(String strIp, String strTYPE, String strValue) 
    {
        StringBuilder strUrl = new StringBuilder();
        // General form of the setcommparam setters, with type and value both supplied by the
        // caller.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcommparam.cgi?").append("&")
                .append("-type=").append(strTYPE).append('&').append("-value=").append(strValue);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    // 获取工作模式能力
    public static String getCapability(String strIp, String strMode, String strTYPE) 
    {
        // Like getCommCapability, but for a work-mode parameter, so a mode is sent as well as the
        // type.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamparamcapability.cgi?").append("&").append("-workmode=").append(strMode)
                .append("&").append("-type=").append(strTYPE).toString();
        return HttpProxy.doForStringByKey(cmd, "capability");
    }
    
    // 获取工作模式值
    public static String getParameter(String strIp, String strMode, String strTYPE) 
    {
        // General form of the getcamparam readers: getParameter(ip, "NORM_REC", "FLIP") sends the
        // same URL as getFlipState(ip, "NORM_REC") but returns the raw value string instead of a
        // Boolean.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet")
                .append("/getcamparam.cgi?").append("&").append("-workmode=").append(strMode).append("&")
                .append("-type=").append(strTYPE).toString();
        return HttpProxy.doForStringByKey(cmd, VALUE);
    }
    
    // 设置工作模式参数
    public static int setParameter(String strIp, String strMode, String strTYPE, String strValue) 
    {
        StringBuilder strUrl = new StringBuilder();
        // General form of the setcamparam setters, for any mode rather than only NORM_REC.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setcamparam.cgi?").append("&")
                .append("-workmode=").append(strMode).append('&').append("-type=").append(strTYPE)
                .append('&').append("-value=").append(strValue);
        return  HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int registerClient(String strIp,String strMyIP)
    {
        StringBuilder strUrl = new StringBuilder();
        // Sends operation=register with the client's own address, which the caller must supply.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/client.cgi?").append("&")
                .append("-operation=").append("register").append('&').append("-ip=").append(strMyIP);
        return  HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int unregisterClient(String strIp,String strMyIP)
    {
        StringBuilder strUrl = new StringBuilder();
        // Same script and form as registerClient, with operation=unregister.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/client.cgi?").append("&")
                .append("-operation=").append("unregister").append('&').append("-ip=").append(strMyIP);
        return  HttpProxy.doForSuccess(strUrl.toString());
    }     
    
    public static int setAccessAlbum(String strIp, boolean bEnable)
    {
        StringBuilder strUrl = new StringBuilder();
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setaccessalbum.cgi?").append("&")
                .append("-enable=");
        // The boolean is sent as 1 or 0, the same encoding used by the other enable setters below.
        strUrl.append(bEnable ? 1 : 0);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setScreenAutoSleep(String strIp, int nBlankScreenTime)
    {
        StringBuilder strUrl = new StringBuilder();
        // The time value is appended as a plain decimal int, without range checks.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setscreenautosleep.cgi?").append("&")
                .append("-time=").append(nBlankScreenTime);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setSleepClock(String strIp, boolean bEnable)
    {
        StringBuilder strUrl = new StringBuilder();
        // Enable flag sent as 1 or 0 to setsleepclock.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setsleepclock.cgi?").append("&")
                .append("-enable=");
        strUrl.append(bEnable ? 1 : 0);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setKeySound(String strIp, boolean bEnable)
    {
        StringBuilder strUrl = new StringBuilder();
        // Enable flag sent as 1 or 0 to setkeysound.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setkeysound.cgi?").append("&")
                .append("-enable=");
        strUrl.append(bEnable ? 1 : 0);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setLogoState(String strIp, boolean bEnable)
    {
        StringBuilder strUrl = new StringBuilder();
        // Enable flag sent as 1 or 0 to setlogoosd.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setlogoosd.cgi?").append("&")
                .append("-enable=");
        strUrl.append(bEnable ? 1 : 0);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setBootMusic(String strIp, boolean bEnable)
    {
        StringBuilder strUrl = new StringBuilder();
        // Enable flag sent as 1 or 0 to setbootmusic.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/setbootmusic.cgi?").append("&")
                .append("-enable=");
        strUrl.append(bEnable ? 1 : 0);
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int voswitch(String strIp)
    {
        StringBuilder strUrl = new StringBuilder();
        // The voswitch script takes no parameters, so the URL ends right after "?".
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/voswitch.cgi?");
        return HttpProxy.doForSuccess(strUrl.toString());
    }
    
    public static int setCheckConnect(String strIp, String strMyIP)
    {
        StringBuilder strUrl = new StringBuilder();
        // Sends the client's own address to checkconnect and returns the doForSuccess status.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/checkconnect.cgi?").append("&")
                .append("-ip=").append(strMyIP);
        return HttpProxy.doForSuccess(strUrl.toString()); 
    }
    
    public static String getcamchnl(String strIp, int nCamId) 
    {
        // The numeric camera id is appended as decimal text, and the answer is read under the
        // camchnl key.
        String cmd = new StringBuilder().append("http://").append(strIp).append("/cgi-bin/hisnet").append("/getcamchnl.cgi?")
                .append("&").append("-camid=").append(nCamId).toString();
        return HttpProxy.doForStringByKey(cmd, "camchnl");
    }
    public static String checkupgradepktinfo(String strIp ,String strModel, String strSoftVersion, String strPktLen)
    {
        StringBuilder strUrl = new StringBuilder();
        // Model, software version and package length are sent as strings appended as given; the
        // device's verdict comes back as text under SvrFuncResult.
        strUrl.append("http://").append(strIp).append("/cgi-bin/hisnet").append("/checkupgradepktinfo.cgi?").append("&")
                .append("-model=").append(strModel).append("&").append("-softversion=").append(strSoftVersion)
                .append("&").append("-pktlen=").append(strPktLen);
        return HttpProxy.doForStringByKey(strUrl.toString(), "SvrFuncResult");
    }

}
