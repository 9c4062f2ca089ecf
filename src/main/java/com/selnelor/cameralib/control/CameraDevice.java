/*
 * Represents one networked camera and caches its state: sd card, battery, attributes, wifi,
 * work-mode and common settings, and user preferences. Nearly every method forwards to the static
 * helpers Setting, Command or RemoteFileManager, passing this instance's current ip. The load
 * methods copy those replies into the public fields, which are shared with any caller holding the
 * instance. loadRemotePreferences fills the common config before it reads the flip,
 * lens-correction and OSD states, because those reads take the work mode from that config.
 * snapAndDownload fetches the camera's snapshot file through the Android DownloadManager into a
 * local file named by time.
 */
package com.selnelor.cameralib.control;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selnelor.cameralib.struct.CommonConfig;
import com.selnelor.cameralib.struct.Prefer;
import com.selnelor.cameralib.struct.WorkModeConfig;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every wrapper reads this.ip when it is called, so a later setIP sends all following requests to
 * the new address without rebuilding the object.
 */
public class CameraDevice {
    private static final String TAG = "CameraDevice";
    /**
     * Keeps the address passed to the constructor; setIP never changes it, so getDefaultIP still
     * returns the first address after ip has been replaced.
     */
    private String defaultIP;
    /**
     * Starts at "1" and is overwritten by each getCamNum call with whatever the camera reports;
     * loadRemoteCommonConfig compares the global device's value with "2".
     */
    public String camNum = "1";
    public String ip;
    public String clientIP;
    public String SSID;//wifi名称
    /**
     * Set by snapAndDownload to the id DownloadManager returned, so callers can match the finished
     * download to the file named in downloadingImageName.
     */
    public long downloadingImageID;
    public String downloadingImageName;
    public String mode;
    /**
     * Stays null until a successful sd card query, and is set back to null when a query returns
     * nothing.
     */
    public Common.SdCardInfo sdCardInfo;
    public Common.BatteryInfo batteryInfo;
    public Common.DeviceAttr deviceAttr;
    public Common.WorkState recordworkState;
    public Common.WifiInfo wifiInfo;
    public WorkModeConfig modeConfig;
    public CommonConfig commonConfig;
    public Prefer prefer;
    public String capability;
    public String macAddress;
    /**
     * Only setRegisterState changes this flag; registerClient and unregisterClient leave it as it
     * is.
     */
    private boolean isRegisterOK = false;

    /**
     * volatile so a change made on one thread is seen by the others without locking.
     */
    public volatile boolean isSleeping;
    /**
     * Local work-state text. The constructor seeds it by device type, setWorkState replaces it,
     * and getWorkStateSync rebuilds it from the camera's reply.
     */
    public String workState;

    public CameraDevice(String ip) {
        this.SSID="";
        setIP(ip);
        this.defaultIP = ip;
        this.clientIP = "";
        this.mode = "NORM_REC";
        sdCardInfo = null;
        batteryInfo = null;
        deviceAttr = new Common.DeviceAttr();
        recordworkState = new Common.WorkState();
        wifiInfo = new Common.WifiInfo();
        modeConfig = new WorkModeConfig();
        commonConfig = new CommonConfig();
        prefer = new Prefer();
        capability = "";
        macAddress = null;
        defaultIP = ip;
        isSleeping =false;
        // For any device type other than the two handled here, workState is left null until a
        // setter or getWorkStateSync assigns it.
        switch (DeviceType.getCurrentDevice()) {
            case SPORT_CAMERA:
                workState = "STATEMNG_STOP";
                break;
            case DRIVING_RECORD:
                workState = "WORK_STATE_IDLE";
                break;
            default:
                break;
        }

    }

    /**
     * Unlike recordCommandStartOrStop, this uses the ip the caller passes and not this.ip, so it
     * can address another camera.
     */
    public Common.Result recordCommandStartOrStop2(String ip, String recordCmd) {
        return Command.recordCommandStartOrStop(ip, recordCmd);
    }

    /**
     * Also normalizes the preference as a side effect: null or any unknown text is rewritten to
     * "Small". Only the exact "Big" gives true, so "big" is reset to "Small" and gives false.
     */
    public boolean isDownloadBigVideo() {
        if (null == this.prefer.downloadVideo) {
            this.prefer.downloadVideo = "Small";
            return false;
        }
        switch (this.prefer.downloadVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                this.prefer.downloadVideo = "Small";
                return false;
        }
    }

    /**
     * Returns 0 and caches the reply on success. On a null reply it returns -1 and clears the
     * cache, so a later getSdcardInfo call returns null and not stale data.
     */
    public int getSdCardInfoSync() {
        Common.SdCardInfo ret = Setting.getSdState(this.ip);
        if (ret == null) {
            this.sdCardInfo = null;
            return -1;
        }
        this.sdCardInfo = ret;
        return 0;
    }

    public Common.SdCardInfo getSdcardInfo( ) {
        return this.sdCardInfo;
    }

    /**
     * Same normalization as isDownloadBigVideo, applied to the preview preference.
     */
    public boolean isPreviewBigBitRate() {
        if (null == this.prefer.previewVideo) {
            this.prefer.previewVideo = "Small";
            return false;
        }
        switch (this.prefer.previewVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                this.prefer.previewVideo = "Small";
                return false;
        }
    }

    /**
     * Each setting is read as a pair: first its allowed values, then its current value. Photo
     * resolution comes from PHOTO and all other settings from NORM_REC. That makes twenty separate
     * requests, and each result is stored as returned, with no check.
     */
    public void loadRemoteWorkModeConfig() {
        modeConfig.videoNormalResolutionValues = getCapability("NORM_REC", "MEDIAMODE");
        modeConfig.videoNormalResolution = getParameter("NORM_REC", "MEDIAMODE");
        modeConfig.photoNormalResolutionValues = getCapability("PHOTO", "MEDIAMODE");
        modeConfig.photoNormalResolution = getParameter("PHOTO", "MEDIAMODE");
        modeConfig.videoNormalCodecValues = getCapability("NORM_REC", "ENC_PAYLOAD_TYPE");
        modeConfig.videoNormalCodec = getParameter("NORM_REC", "ENC_PAYLOAD_TYPE");
        modeConfig.videoNormalTypeValues = getCapability("NORM_REC", "REC_TYPE");
        modeConfig.videoNormalType = getParameter("NORM_REC", "REC_TYPE");
        modeConfig.videoNormalModeValues = getCapability("NORM_REC", "VIDEOMODE");
        modeConfig.videoNormalMode = getParameter("NORM_REC", "VIDEOMODE");
        modeConfig.lapseIntervalValues = getCapability("NORM_REC", "LAPSE_INTERVAL");
        modeConfig.lapseInterval = getParameter("NORM_REC", "LAPSE_INTERVAL");
        modeConfig.splitTimeValues = getCapability("NORM_REC", "Rec_Split_Time");
        modeConfig.splitTime = getParameter("NORM_REC", "Rec_Split_Time");
        modeConfig.mdSensitivityValues = getCapability("NORM_REC", "MD_SENSITIVITY");
        modeConfig.mdSensitivity = getParameter("NORM_REC", "MD_SENSITIVITY");
        modeConfig.mWdrValues = getCapability("NORM_REC", "WDR");
        modeConfig.mWdr = getParameter("NORM_REC", "WDR");
        modeConfig.antiflickerValues = getCapability("NORM_REC", "ANTIFLICKER");
        modeConfig.antiflicker = getParameter("NORM_REC", "ANTIFLICKER");
    }

    /**
     * The four common settings use the same pair of reads, allowed values first and then the
     * current value, as the work-mode loader.
     */
    public void loadRemoteCommonConfig() {
        this.commonConfig.sysVolumeValues = this.getCommCapability("VOLUME");
        this.commonConfig.sysVolume = this.getCommParameter("VOLUME");
        this.commonConfig.screenAutoSleepValues = this.getCommCapability("SCREEN_DORMANT");
        this.commonConfig.screenAutoSleep = this.getCommParameter("SCREEN_DORMANT");

        this.commonConfig.gsrSensitivityValues = this.getCommCapability("GSR_SENSITIVITY");
        this.commonConfig.gsrSensitivity = this.getCommParameter("GSR_SENSITIVITY");
        this.commonConfig.gsrParkingValues = this.getCommCapability("GSR_PARKING");
        this.commonConfig.gsrParking = this.getCommParameter("GSR_PARKING");

        // The work-mode choices are fixed here rather than queried. Only the current mode is read
        // from the camera.
        commonConfig.workModeValues = "NORM_REC,PHOTO";
        commonConfig.workMode = getWorkMode();
        // The camera count is read through GlobalData.CAMERA_DEVICE, not this instance, and the
        // call also overwrites that object's camNum. A preview id of "1" maps to back, and any
        // other reply maps to front.
        if ("2".equals(GlobalData.CAMERA_DEVICE.getCamNum())) {
            commonConfig.camIdValues = "front,back";
            if ("1".equals(getPreviewCamId())) {
                commonConfig.camId = "back";
            } else {
                commonConfig.camId = "front";
            }
        } else {
            commonConfig.camIdValues = "front";
            commonConfig.camId = "front";
        }
    }

    /**
     * Each Boolean is stored only when not null, so a failed read keeps the earlier preference.
     * Brightness is stored only when above zero, so a reply of 0 or a negative code is ignored.
     */
    public void loadRemotePreferences() {
        LogHelper.d(TAG, "loadRemotePreferences");

        Boolean audioCodec = this.getAudioEncode();
        if (audioCodec != null) {
            this.prefer.audioCodec = audioCodec;
        }

        Boolean keyTone = this.getKeyToneEncode();
        if (keyTone != null) {
            this.prefer.keyTone = keyTone;
        }

        Boolean backRec = this.getVoSwitchState();
        if (backRec != null) {
            this.prefer.backRec = backRec;
        }

        int screenBrightness = this.getScreenBrightness();
        if (screenBrightness > 0) {
            this.prefer.screenBrightness = screenBrightness;
        }

        // The return code is ignored. A key missing from the reply leaves that wifiInfo field as
        // it was, so prefer may receive values from an earlier read.
        this.getWifiInfo(this.wifiInfo);
        this.prefer.wifiSSID = this.wifiInfo.wifissid;
        this.prefer.wifiChannel = this.wifiInfo.wifichannel;
        LogHelper.d(TAG, "wifiSSID = " + this.prefer.wifiSSID + ", wifiPassword = " + this.prefer.wifiChannel);

        // The common config must load first, because the three state reads below take
        // commonConfig.workMode from it.
        loadRemoteCommonConfig();
        loadRemoteWorkModeConfig();
        Boolean flipState = this.getFlipState(this.commonConfig.workMode);
        if (flipState != null) {
            this.prefer.flipstate = flipState;
        }

        Boolean ldcstate = this.getLdcState(this.commonConfig.workMode);
        if (ldcstate != null) {
            this.prefer.ldcstate = ldcstate;
        }

        Boolean osdstate = this.getOsdState(this.commonConfig.workMode);
        if (osdstate != null) {
            this.prefer.osdstate = osdstate;
        }
    }

    /**
     * RTSP on port 554; for format "sub" the URL ends with ":554/livestream/sub".
     */
    public String getVideoRtspURL(String format) {
        return "rtsp://" + this.ip + ":554/livestream/" + format;
    }

    /**
     * Base HTTP address with a trailing slash, so remote paths can be appended directly.
     */
    public String getDownloadPath() {
        return "http://" + this.ip + "/";
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getIp() {
        return this.ip;
    }

    public Common.Result executeCommand(int cmdId) {
        return Command.executeCommand(this.ip, cmdId);
    }

    /**
     * The count is requested twice, once for the log and once for the return value, so two
     * requests go out and the logged number can differ from the returned one.
     */
    public int getDirFileCount(String directory) {
        Log.e(TAG, "getDirFileCount:文件总数 " + RemoteFileManager.getDirFileCount(this.ip, directory));

        return RemoteFileManager.getDirFileCount(this.ip, directory);
    }

    /**
     * The parameter order differs from RemoteFileManager.getDirFileList, which takes path before
     * start and end.
     */
    public int getDirFileList(int start, int end, List<String> lists, String path) {
        return RemoteFileManager.getDirFileList(this.ip, path,  start, end, lists);
    }

    public int voswitch() {
        return Setting.voswitch(this.ip);
    }

    public int getFileInfo(String path, Map<String, String> fileinfoMap) {
        return RemoteFileManager.getFileInfo(this.ip, path, fileinfoMap);
    }

    public int deleteFile(String path) {
        return RemoteFileManager.deleteFile(this.ip, path);
    }

    public String getVideoResolution() {
        return Setting.getParameter(this.ip, "NORM_REC", "MEDIAMODE");
    }

    /**
     * Same pattern as the sd card query: 0 and cache on success, -1 and a null cache on failure.
     */
    public int getBatteryInfo() {
        Common.BatteryInfo ret = Setting.getBatteryInfo(this.ip);
        if (ret == null) {
            this.batteryInfo = null;
            return -1;
        }
        this.batteryInfo = ret;
        return 0;
    }

    public int getSdCardInfo() {
        Common.SdCardInfo ret = Setting.getSdState(this.ip);
        if (ret == null) {
            this.sdCardInfo = null;
            return -1;
        }
        this.sdCardInfo = ret;
        return 0;
    }

    public String getSdPromptInfo() {
        return Setting.getSdprompt(this.ip);
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getTimelapseInfo() {
        return Setting.getParameter(this.ip, "LPSE_PHOTO", "LAPSE_INTERVAL");
    }

    public String getTimerInfo() {
        return Setting.getParameter(this.ip, "DLAY_PHOTO", "DELAY_TIME");
    }

    public Boolean getFlipState(String workMode) {
        return Setting.getFlipState(this.ip, workMode);
    }

    public Boolean getLdcState(String workMode) {
        return Setting.getLdcState(this.ip, workMode);
    }

    public Boolean getOsdState(String workMode) {
        return Setting.getOsdState(this.ip,workMode);
    }

    public Boolean getVoSwitchState() {
        return Setting.getVoSwitchState(this.ip);
    }

    public int setVoSwitchState(String state) {
        return Setting.setVoSwitchState(this.ip, state);
    }

    public int setFlipState(String state) {
        return Setting.setFlipState(this.ip, state);
    }

    public int setLdcState(String state) {
        return Setting.setLdcState(this.ip, state);
    }

    public int setOsdState(String state) {
        return Setting.setOsdState(this.ip, state);
    }

    public Boolean getAudioEncode() {
        return Setting.getAudioEncode(this.ip);
    }

    public Boolean getKeyToneEncode() {
        return Setting.getKeyToneEncode(this.ip);

    }

    public Boolean getDisEncode() {
        return Setting.getDisEncode(this.ip);
    }

    public Boolean getLdcEncode() {
        return Setting.getLdcEncode(this.ip);

    }

    public int setAudioEncode(String state) {
        return Setting.setAudioEncode(this.ip, state);
    }

    public int setKeyToneEncode(String state) {
        return Setting.setKeyToneEncode(this.ip, state);
    }

    public int setDisEncode(String state) {
        return Setting.setDisEncode(this.ip, state);
    }

    public int setLdcEncode(String state) {
        return Setting.setLdcEncode(this.ip, state);
    }

    /**
     * Fills the caller's object. Only a result of exactly -1 stops early. The "model" key is
     * required: without it the method returns -1 and name is left unchanged. The other keys are
     * optional, and only those present overwrite fields.
     */
    public int getDeviceAttr(Common.DeviceAttr deviceAttr) {
        Map<String, String> deviceattr = new TreeMap<String, String>();
        int ret = Setting.getDeviceAttr(this.ip, deviceattr);
        if (-1 == ret) return -1;
        String name = deviceattr.get("model");
        if (name != null) {
            deviceAttr.name = name;
        } else return -1;
        String serialnum = deviceattr.get("serialnum");
        if (serialnum != null) {
            deviceAttr.serialNum = serialnum;
        }
        String softVersion = deviceattr.get("softversion");
        if (softVersion != null) {
            deviceAttr.softVersion = softVersion;
        }
        String hardVersion = deviceattr.get("hardversion");
        if (hardVersion != null) {
            deviceAttr.hardVersion = hardVersion;
        }

        String type = deviceattr.get("type");
        if (type != null) {
            deviceAttr.type = type;
        }
        return 0;

    }

    /**
     * All three keys are required, and the method returns -1 at the first one missing. Earlier
     * fields are already written by then. For example, a reply with workmode and running but no
     * emrrecord updates those two fields and still returns -1. This cached workState string is not
     * touched.
     */
    public int getWorkState(Common.WorkState workState) {
        Map<String, String> worktate = new TreeMap<String, String>();
        int ret = Setting.getWorkState(this.ip, worktate);
        if (-1 == ret) return -1;

        String workmode = worktate.get("workmode");
        if (workmode != null) {
            workState.workmode = workmode;
        } else return -1;
        String running = worktate.get("running");
        if (running != null) {
            workState.running = running;
        } else return -1;

        String emrrecord = worktate.get("emrrecord");
        if (emrrecord != null) {
            workState.emrrecord = emrrecord;
        } else return -1;
        return 0;
    }

    /**
     * Returns the cached text only; no request is sent.
     */
    public String getWorkState() {
        return this.workState;
    }

    public void setWorkState(String workState) {
        this.workState = workState;
    }

    /**
     * Unlike getDeviceAttr, this does not stop at a missing key. It copies every key present and
     * returns -1 if any key was missing. For example, a reply without "links" updates ssid, enable
     * and channel and returns -1.
     */
    public int getWifiInfo(Common.WifiInfo wifiInfo) {
        Map<String, String> wifiinfo = new TreeMap<String, String>();
        int ret = Setting.getWifi(this.ip, wifiinfo);
        if (-1 == ret) return -1;
        ret = 0;

        String wifissid = wifiinfo.get("wifissid");
        if (wifissid != null) {
            wifiInfo.wifissid = wifissid;
        } else {
            ret = -1;
        }

        String enablewifi = wifiinfo.get("enablewifi");
        if (enablewifi != null) {
            wifiInfo.enablewifi = enablewifi;
        } else {
            ret = -1;
        }

        String wifichannel = wifiinfo.get("wifichannel");
        if (wifichannel != null) {
            wifiInfo.wifichannel = wifichannel;
        } else {
            ret = -1;
        }

        String links = wifiinfo.get("links");
        if (links != null) {
            wifiInfo.links = links;
        } else ret = -1;

        return ret;
    }

    /**
     * Sends the phone's current time as a new GregorianCalendar in the default time zone.
     */
    public int setPhoneTime2Camera() {
        return Setting.setSystemTime(this.ip, new GregorianCalendar());
    }

    public Boolean getTimeOsd() {
        return Setting.getTimeOsd(this.ip);
    }

    public int setTimeOsd(String state) {
        return Setting.setTimeOsd(this.ip, state);
    }
    public int upgrade(){
        return RemoteFileManager.upgrade(this.ip);

    }
    /**
     * Static and not tied to this.ip; the target comes from the device argument. Returns null when
     * the helper reports -1, and otherwise returns the map the helper filled.
     */
    public static Map<String, String> checkupgradepktinfo(String device,String pktname,String pktver,String pktlen) {
        TreeMap<String, String> checkpktinfo = new TreeMap<String, String>();
        int ret = RemoteFileManager.checkupgradepktinfo(device,pktname,pktver,pktlen, checkpktinfo);
        if (-1 == ret) return null;
        return checkpktinfo;
    }
    /**
     * A null map is replaced so the reply can still be read. The helper's return value is ignored;
     * success is judged only by "sdstatus" equal to "1", and a missing key or any other value
     * gives -1.
     */
    public int formatSdCard(Map<String, String> info) {
        if(info==null){
            info = new TreeMap<String, String>();
        }
        RemoteFileManager.formatSdCard(this.ip, info);
        String sdstatus = info.get("sdstatus");
        if (sdstatus!=null && sdstatus.equals("1")){
            return 0;
        }else
        return -1;
    }

    public void restoreFactorySettings() {
         Setting.restoreFactorySettings(this.ip);
    }

    public int setWifiSsidPassword(String ssidname, String password) {
        return Setting.setWifi(this.ip, ssidname, password);
    }

    public int getScreenBrightness() {
        return Setting.getScreenBrightness(this.ip);
    }

    public int setScreenBrightness(String state) {
        return Setting.setScreenBrightness(this.ip, state);
    }

    public String getDefaultIP() {
        return defaultIP;
    }

    public String getWorkMode() {
        return Setting.getWorkMode(this.ip);
    }

    /**
     * TextUtils.isEmpty is true for null and for "", so no request is sent before an address is
     * set.
     */
    public String getdircapability() {
        if (!TextUtils.isEmpty(ip)) {
            return RemoteFileManager.getdircapability(this.ip);
        }
        return "";
    }

    /**
     * Overwrites the cached camNum on every call with the camera's reply.
     */
    public String getCamNum() {
        camNum = Setting.getCamNum(this.ip);
        return camNum;
    }

    public String getPreviewCamId() {
        return Setting.getPreviewCamId(this.ip);
    }

    public int setWorkMode(String state) {
        return Setting.setWorkMode(this.ip, state);
    }

    public String getCommCapability(String key) {
        return Setting.getCommCapability(this.ip, key);
    }

    public String getCommParameter(String key) {
        return Setting.getCommParameter(this.ip, key);
    }

    public int setCommParameter(String key, String value) {
        return Setting.setCommParameter(this.ip, key, value);
    }

    public String getCapability(String type, String key) {
        return Setting.getCapability(this.ip, type, key);
    }

    public String getParameter(String type, String key) {
        return Setting.getParameter(this.ip, type, key);
    }

    public int setParameter(String type, String key, String value) {
        return Setting.setParameter(this.ip, type, key, value);
    }

    /**
     * Sends clientIP, which stays "" until setClientIP is called.
     */
    public int registerClient() {
        return Setting.registerClient(this.ip, this.clientIP);
    }

    public int unregisterClient() {
        return Setting.unregisterClient(this.ip, this.clientIP);
    }

    public Common.Result snapCommand() {
        return Command.snapCommand(this.ip);
    }

    public Common.Result recordCommandStartOrStop(String recordCmd) {
        return Command.recordCommandStartOrStop(this.ip, recordCmd);
    }

    public int setAccessAlbum(boolean allow) {
        return Setting.setAccessAlbum(this.ip, allow);
    }

    /**
     * Fixed path to the camera's temporary snapshot file.
     */
    public String getSnapUrl() {
        return "http://" + this.ip + "/sd/YICarCam/Photo/temp.JPG";
    }

    /**
     * The month is incremented because Calendar months start at 0. Milliseconds use %d without
     * padding, so 7 ms gives a name ending in "_7.JPG". The name is built before the request is
     * queued, so downloadingImageName already holds the path when downloadingImageID is set.
     */
    public void snapAndDownload(Context context) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(this.getSnapUrl()));
        Calendar now = Calendar.getInstance();
        this.downloadingImageName = GlobalData.localDataPath.getAbsolutePath() + "/download" + String.format("/%04d%02d%02d_%02d%02d%02d_%d.JPG",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                now.get(Calendar.MILLISECOND));

        // Saves into the "download" folder under GlobalData.localDataPath, using the timestamped
        // name built above.
        req.setDestinationUri(Uri.fromFile(new File(this.downloadingImageName)));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadingImageID = dm.enqueue(req);
    }

    public int setVideoResolution(String resolution) {
        return Setting.setParameter(this.ip, "NORM_REC", "MEDIAMODE", resolution);
    }

    public int setScreenAutoSleep(int time) {
        return Setting.setScreenAutoSleep(this.ip, time);
    }

    public int setSleepClock(boolean openClose) {
        return Setting.setSleepClock(this.ip, openClose);
    }

    public int setKeySound(boolean openClose) {
        return Setting.setKeySound(this.ip, openClose);
    }

    public int setBootMusic(boolean openClose) {
        return Setting.setBootMusic(this.ip, openClose);
    }

    public int setLogoState(boolean openClose) {
        return Setting.setLogoState(this.ip, openClose);
    }

    /**
     * Sends the same clientIP that registerClient uses.
     */
    public int setConnect() {
        return Setting.setCheckConnect(this.ip, this.clientIP);
    }

    public String getcamchnl(int chno) {
        return Setting.getcamchnl(this.ip, chno);
    }

    public boolean IsRegisterOk() {
        return isRegisterOK;
    }

    public void setRegisterState(boolean state) {
        this.isRegisterOK = state;
    }

    public String getClientIP(){
        return clientIP;
    }
    /**
     * Works like getWorkState, but also rebuilds the cached workState. It first stores the raw
     * workmode. If a later key is missing, it returns -1 with that raw value left in place. Once
     * all keys are present, the raw value is replaced by a derived state.
     */
    public int getWorkStateSync(Common.WorkState workState) {
        Map<String, String> worktate = new TreeMap<String, String>();
        int ret = Setting.getWorkState(this.ip, worktate);
        if (-1 == ret) return -1;

        String workmode = worktate.get("workmode");
        if (workmode != null) {
            workState.workmode = workmode;
            this.workState =  workmode;
        } else return -1;
        String running = worktate.get("running");
        if (running != null) {
            workState.running = running;
        } else return -1;

        String emrrecord = worktate.get("emrrecord");
        if (emrrecord != null) {
            workState.emrrecord = emrrecord;
        } else return -1;
        // Emergency recording takes precedence over normal recording
        if("true".equals(workState.emrrecord)){
            this.workState = "STATEMNG_EMR_BEGIN";
        }else if("true".equals(workState.running)){
            this.workState = "STATEMNG_START";
        }else {
              this.workState = "WORK_STATE_IDLE";
        }
        return 0;
    }
}
