/*
 * Queries and manages files and firmware on a device by building GET URLs under "/cgi-bin/hisnet"
 * on the given host. Each method hands its URL to the HttpProxy helper that fits the expected
 * reply: an integer or string read by key, a caller-supplied map to fill, a success code, or, for
 * file lists, raw content that StringParser splits into the caller's list. Parameters go into the
 * query through String.format without encoding. The methods are static and share no state.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.StringParser;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class RemoteFileManager {
	/**
	 * Returns whatever doForIntByKey reads for the key "count" in the reply.
	 */
	public static int getDirFileCount(String device, String dir) {
		String requestUrl = String.format("http://%s%s/getdirfilecount.cgi?&-dir=%s", device, "/cgi-bin/hisnet", dir);
		return HttpProxy.doForIntByKey(requestUrl, "count");
	}
	/**
	 * start and end are sent as decimal integers; any status other than 200 logs the body and
	 * returns -1, otherwise the caller's list is filled and StringParser's return value is passed
	 * back.
	 */
	public static int getFileList(String device, int start, int end, List<String> filelist){
        String requestUrl = String.format("http://%s%s/getfilelist.cgi?&-start=%d&-end=%d", device, "/cgi-bin/hisnet", start, end);
		HttpResult result = HttpProxy.doHttpGetForContent(requestUrl);
		if(result.statusCode != HttpURLConnection.HTTP_OK) {
			LogHelper.e("getFileList", result.content);
			return -1;
		}
		return StringParser.getStringList(result.content, filelist);
	}

    /**
     * Works like getFileList with an added dir parameter, and logs its failures under the same
     * "getFileList" tag.
     */
    public static int getDirFileList(String device, String dirname, int start, int end, List<String> filelist){
        String requestUrl = String.format("http://%s%s/getdirfilelist.cgi?&-dir=%s&-start=%d&-end=%d", device, "/cgi-bin/hisnet", dirname, start, end);
        HttpResult result = HttpProxy.doHttpGetForContent(requestUrl);
        if(result.statusCode != HttpURLConnection.HTTP_OK) {
            LogHelper.e("getFileList", result.content);
            return -1;
        }
        return StringParser.getStringList(result.content, filelist);

    }
	
	
	/**
	 * Fills the caller's map with the fields doForMap reads from the reply and returns doForMap's
	 * result.
	 */
	public static int getFileInfo(String device, String filename, Map<String,String> map){
        String requestUrl = String.format("http://%s%s/getfileinfo.cgi?&-name=%s", device, "/cgi-bin/hisnet", filename);
        return HttpProxy.doForMap(requestUrl, map);
	}

    /**
     * Differs from getVideoVerboseFileInfo only in the endpoint it calls.
     */
    public static int getPhotoVerboseFileInfo(String device, String filename,
                                Map<String,String> map){
        String requestUrl = String.format("http://%s%s/getverbosefileinfo.cgi?&-name=%s", device, "/cgi-bin/hisnet", filename);
        return HttpProxy.doForMap(requestUrl, map);
    }

    public static int getVideoVerboseFileInfo(String device, String filename,
                                              Map<String,String> map){
        String requestUrl = String.format("http://%s%s/getvideoverbosefileinfo.cgi?&-name=%s", device, "/cgi-bin/hisnet", filename);
        return HttpProxy.doForMap(requestUrl, map);
    }
	
	public static int deleteFile(String device, String filename){
        String requestUrl = String.format("http://%s%s/deletefile.cgi?&-name=%s", device, "/cgi-bin/hisnet", filename);
        return HttpProxy.doForSuccess(requestUrl);
	}

    /**
     * Sends the bare "-format" flag with no value; any fields in the reply are put into the
     * caller's map.
     */
    public static int formatSdCard(String device, Map<String,String> map){
        String requestUrl = String.format("http://%s%s/sdcommand.cgi?&-format", device, "/cgi-bin/hisnet");
        return HttpProxy.doForMap(requestUrl, map);
    }

    /**
     * Sends no parameters, so the request carries no package data of its own.
     */
    public static int upgrade(String device){
        String requestUrl = String.format("http://%s%s/upgrade.cgi", device, "/cgi-bin/hisnet");
        return HttpProxy.doForSuccess(requestUrl);
    }

    /**
     * Returns the string that doForStringByKey reads for the key "capability".
     */
    public static String getdircapability(String device){
        String requestUrl = String.format("http://%s%s/getdircapability.cgi?", device, "/cgi-bin/hisnet");
        return HttpProxy.doForStringByKey(requestUrl, "capability");
    }

    public static int deleteAllFiles(String device){
        String requestUrl = String.format("http://%s%s/deleteallfiles.cgi?", device, "/cgi-bin/hisnet");
        return HttpProxy.doForSuccess(requestUrl);
    }

    /**
     * All three values go into the query as given, so pktlen must already be a string such as
     * "1024".
     */
    public static int checkupgradepktinfo(String device, String pktname, String softversion, String pktlen, Map<String,String> map)
    {
        String requestUrl = String.format("http://%s%s/checkupgradepktinfo.cgi?&-model=%s&-softversion=%s&-pktlen=%s", device, "/cgi-bin/hisnet", pktname, softversion, pktlen);
        return HttpProxy.doForMap(requestUrl, map);
    }

};
