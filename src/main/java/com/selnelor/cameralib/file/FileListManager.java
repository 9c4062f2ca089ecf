/*
 * Keeps two lists of file entries: a video list filled from the camera device in pages on
 * background threads, and a local list built from files under the local download directory.
 * Results reach the caller through the Handler: what 7 carries video lists, what 11 carries the
 * directory list, and refresh uses the caller's state code with a Boolean telling whether the
 * cache was dropped. The video list is guarded by HiDefine.mFileListLock, mFileCount holds the
 * device total or -1, and the volatile bStopRunning flag starts and stops the paging loop.
 * setHandler and setFileListManagerListen should be called before refresh, because the refresh
 * path uses both without null checks.
 */
package com.selnelor.cameralib.file;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;

/**
 * 文件列表管理类
 */

public class FileListManager {
    private static final String TAG = "FileListManager";
    /**
     * Type codes. setSelectStatusAll, deleteSelectFile and getSelectPath treat every value other
     * than FILE_VIDEO as the local photo list; only the getImageUrl filter overload tells
     * FILE_IMAGE and FILE_ALL apart.
     */
    public static final int FILE_IMAGE = 1;//FILE_IMAGE 代表图片
    public static final int FILE_VIDEO = 2;//FILE_VIDEO 代表视频
    public static final int FILE_ALL = 3;//FILE_ALL 标识所有文件
    /**
     * Each device request asks for at most this many names, so the first page covers indexes 0 to
     * 99.
     */
    private static final int PAGE_FILE_COUNT = 100;//每页请求百个文件

    /**
     * clearFileList calls this listener without a null check, so it must be set before refresh or
     * any path that clears the cache.
     */
    private FileListManagerListener mFilelistManagerListen;
    /**
     * Receives every asynchronous result; getLastFile calls obtainMessage on it directly, so it
     * must be set before refresh.
     */
    private Handler mHandler;

    /**
     * Next id given to a video entry. It only grows and is never reset by clearing, so ids in
     * mstrDVListFile rise in list order, which splitHalfSort depends on.
     */
    private int mDVPathID;
    //存放视频文件列表集合
    private java.util.ArrayList<HiDefine.PathConnection> mstrDVListFile = new java.util.ArrayList<HiDefine.PathConnection>();
    /**
     * Device file total as last read; -1 means unknown and makes the next fetch query the device
     * again. Deleting a video entry decrements it.
     */
    private int mFileCount = -1;//当前文件数

    /**
     * Local entries; their ids are the positions in the directory listing at build time, not
     * values from mDVPathID.
     */
    private java.util.ArrayList<HiDefine.PathConnection> mstrPhotoListFile = new java.util.ArrayList<HiDefine.PathConnection>();//存储照片集合
    /**
     * Device-relative name handed from getFileInfo to its worker thread through this field.
     */
    private String strFilePath = null;
    private Map<String, String> mapFileInfo = null;
    /**
     * Set once getImageUrl decides to fetch the missing pages, so repeated calls with a partial
     * list return it without starting another thread; cleared on reset.
     */
    private boolean bGetAllFileList = false;//是否获取所有文件

    /**
     * True while no paging loop runs or when a stop is requested. The loop sets it false on start
     * and true on exit, and getRemainderFileList starts a loop only while it is true. It is
     * volatile so a stop set on another thread is seen between pages.
     */
    private volatile boolean bStopRunning = true;
    private Thread mGetFilelist = null;
    private Thread mGetImageUrl = null;

    /**
     * Message what code used by getLastFile; refresh sets it before each check.
     */
    private int mFreshState = -1;

    /**
     * 获取所有文件列表，即第二页之后的文件
     *
     * @param strDir 目录名
     */
    private void getAllFileList(final String strDir) {
        // Runs only when the device total is known and positive.
        if (mFileCount > 0) {
            LogHelper.d(TAG, "getAllFileList:" + mFileCount);
            mGetFilelist = new Thread() {
                public void run() {
                    // The remaining count is computed inside the thread from the list size at that
                    // moment, so a page added by getImageUrl in the meantime is not fetched twice.
                    int nGetFileCount = mFileCount - mstrDVListFile.size();//需要获取的文件数量
                    if (nGetFileCount <= 0) return;

                    //获取文件名集合
                    java.util.ArrayList<String> strFileList = new java.util.ArrayList<String>();
                    // Number of requests, e.g. 150 remaining gives 150 / 100 + 1 = 2.
                    int nPageNum = nGetFileCount / PAGE_FILE_COUNT + 1;//页数
                    String strPath = GlobalData.CAMERA_DEVICE.getDownloadPath();//获取当前下载路径
                    GlobalData.CAMERA_DEVICE.isDownloadBigVideo();

                    // Marks the loop as running; exit and the clearing paths set it true to stop
                    // it between pages.
                    bStopRunning = false;
                    while (nPageNum > 0) {//依次请求每页文件
                        // The start index is always the current list size. Pages before the last
                        // end at start + 100; the last ends at start + remainder - 1. The return
                        // value is the number of names added to strFileList, or -1 on failure.
                        int nFileCount = GlobalData.CAMERA_DEVICE.getDirFileList(mstrDVListFile.size(), nPageNum > 1 ? mstrDVListFile.size() + PAGE_FILE_COUNT : mstrDVListFile.size() + nGetFileCount % PAGE_FILE_COUNT - 1, strFileList, strDir);
                        LogHelper.d(TAG, "nfilecount = " + nFileCount);
                        // On failure the loop stops and the entries already added stay in the
                        // list.
                        if (nFileCount == -1) {
                            LogHelper.d(TAG, "getFileList is failed");
                            break;
                        }

                        //遍历存放视频文件集合
                        synchronized (HiDefine.mFileListLock) {
                            for (int i = 0; i < nFileCount; i++) {
                                String strFileName = strFileList.get(i);
                                HiDefine.PathConnection PathConn = new HiDefine.PathConnection();
                                PathConn.strPath = strPath + strFileName;
                                // Ids continue from mDVPathID, keeping the ascending order across
                                // pages.
                                PathConn.nPathID = mDVPathID++;
                                mstrDVListFile.add(PathConn);
                            }
                        }

                        strFileList.clear();
                        // Counts down by the names actually returned, not by the number asked for.
                        nGetFileCount -= nFileCount;
                        nPageNum--;

                        // The stop request is checked only after a whole page; on stop the entire
                        // video list is cleared, including pages fetched earlier.
                        if (bStopRunning) {//取消请求
                            synchronized (HiDefine.mFileListLock) {
                                mstrDVListFile.clear();
                            }
                            break;
                        }

                    }

                    // Marks that no loop is running, so getRemainderFileList may start another.
                    bStopRunning = true;

                }
            };
            mGetFilelist.start();
        }
    }

    /**
     * onRemoveBitmap receives a position in the list just before that entry is removed; both
     * callers pass an index, not a path id. onRemoveAllBitmap is called before the video cache is
     * cleared.
     */
    public interface FileListManagerListener {
        void onRemoveBitmap(int nPathID);

        void onRemoveAllBitmap();
    }

    public FileListManager() {
    }

    /**
     * Stops and waits for both worker threads but keeps both lists and the counts; the flag stays
     * true afterwards.
     */
    public void exit() {
        //通知加载线程停止并等待其结束
        bStopRunning = true;
        try {
            if (mGetFilelist != null) {
                // join blocks the caller until the current page request returns, because the loop
                // checks the flag only between pages.
                mGetFilelist.join();
            }
            if (mGetImageUrl != null) {
                mGetImageUrl.join();
            }
        } catch (InterruptedException nInterruptedException) {
            nInterruptedException.printStackTrace();
        }
        //将不再使用的引用赋值为null，便于垃圾回收
        mGetFilelist = null;
        mGetImageUrl = null;
    }

    public void setFileListManagerListen(FileListManagerListener nFileListManagerListen) {
        mFilelistManagerListen = nFileListManagerListen;
    }

    /**
     * Fetches missing pages only when entries are missing and no paging loop runs, so repeated
     * refreshes do not start two loops.
     */
    private void getRemainderFileList(String strDir) {
        if (mFileCount > mstrDVListFile.size() && bStopRunning) {
            getAllFileList(strDir);
        }
    }

    public void setHandler(Handler nHandler) {
        mHandler = nHandler;
    }

    /**
     * Returns at once; the result arrives later as a message whose what is nFreshState.
     */
    public void refresh(int nFreshState, String strDir) {//刷新当前文件
        mFreshState = nFreshState;
        getLastFile(strDir);
    }

    /**
     * Same reset as getImageUrl with bNew: stop and join the workers, empty the video list and
     * forget the total.
     */
    private void clearFileList() {
        //停止加载线程并清空视频文件列表
        bStopRunning = true;//通知加载线程停止
        try {
            if (mGetFilelist != null) {
                mGetFilelist.join();//等待线程结束
            }
            if (mGetImageUrl != null) {
                mGetImageUrl.join();
            }
        } catch (InterruptedException nInterruptedException) {
            nInterruptedException.printStackTrace();
        }
        mGetFilelist = null;//释放线程引用
        mGetImageUrl = null;

        bStopRunning = false;
        // Listener is told before the list is emptied and is called without a null check.
        mFilelistManagerListen.onRemoveAllBitmap();//清空bitmap，这个为接口

        //移除当前缓存的文件列表
        synchronized (HiDefine.mFileListLock) {
            mstrDVListFile.clear();
        }
        // The total becomes unknown, so the next getImageUrl call queries the device count again.
        mFileCount = -1;
        bGetAllFileList = false;
    }

    /**
     * Sets or clears the selection flag on every entry of one list and returns that list's size;
     * the video list is changed under the lock.
     */
    public int setSelectStatusAll(int nType, boolean bSelect) {
        if (nType == FILE_VIDEO) {
            Log.e(TAG, "setSelectStatusAll: mstrDVListFile.size()" + mstrDVListFile.size());
            synchronized (HiDefine.mFileListLock) {
                for (int i = 0; i < mstrDVListFile.size(); i++) {
                    mstrDVListFile.get(i).bSelect = bSelect;
                }
                return mstrDVListFile.size();
            }
        } else {
            Log.e(TAG, " mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
            for (int i = 0; i < mstrPhotoListFile.size(); i++) {
                mstrPhotoListFile.get(i).bSelect = bSelect;
            }
            return mstrPhotoListFile.size();
        }
    }

    /**
     * Replaces the list reference; later photo getImageUrl calls clear and refill the object
     * passed here.
     */
    public void setMstrPhotoListFile(ArrayList<HiDefine.PathConnection> mstrPhotoListFile) {
        this.mstrPhotoListFile = mstrPhotoListFile;
    }

    /**
     * Deletes selected entries from disk and from the list. A failed delete is only logged; the
     * entry is removed from the list anyway.
     */
    public void deleteSelectFile(int nType) {
        if (nType == FILE_VIDEO) {
            // Walks backwards so remove(i) cannot shift entries not yet visited.
            synchronized (HiDefine.mFileListLock) {
                for (int i = mstrDVListFile.size() - 1; i >= 0; i--) {
                    if (mstrDVListFile.get(i).bSelect) {
                        // A video entry's path is the download path plus the device name, so this
                        // deletes the local copy.
                        File file = new File(mstrDVListFile.get(i).strPath);
                        if (!file.delete()) {
                            LogHelper.d(TAG, file.getAbsolutePath() + " delete failed");
                        }
                        mstrDVListFile.remove(i);
                    }
                }
            }
        } else {
            LogHelper.d(TAG, "mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
            // Walks backwards so remove(i) does not shift entries not yet visited, and
            // onRemoveBitmap gets the position the entry had at that moment.
            for (int i = mstrPhotoListFile.size() - 1; i >= 0; i--) {
                LogHelper.d(TAG, "mstrPhotoListFile.size() = " + mstrPhotoListFile.get(i).strPath + "==" + mstrPhotoListFile.get(i).bSelect);
                if (mstrPhotoListFile.get(i).bSelect) {
                    //删除照片
                    File file = new File(mstrPhotoListFile.get(i).strPath);
                    Log.e(TAG, "deleteSelectFile: =====" + mstrPhotoListFile.get(i).strPath);
                    if (file.exists()) {
                        if (!file.delete()) {
                            LogHelper.d(TAG, file.getAbsolutePath() + " delete failed");
                        }
                    }

                    //删除缩略图
                    //文件的路径
                    String strFileNameWithoutExt = mstrPhotoListFile.get(i).strPath.substring(0, mstrPhotoListFile.get(i).strPath.length() - 4);
                    String strFileNameWithExt = strFileNameWithoutExt + ".THM";
                    File fileTHM = new File(strFileNameWithExt);
                    Log.e(TAG, "deleteSelectFile:删除缩略图 =====" + mstrPhotoListFile.get(i).strPath);
                    if (fileTHM.exists()) {
                        if (!fileTHM.delete()) {
                            LogHelper.d(TAG, fileTHM.getAbsolutePath() + " delete failed");
                        }
                    }

                    if (mFilelistManagerListen != null) {
                        // Reports position i before removal; because of the backwards walk, higher
                        // positions are reported first.
                        mFilelistManagerListen.onRemoveBitmap(i);
                    }

                    mstrPhotoListFile.remove(i);
                }
            }
        }
    }

    /**
     * Collects selected paths in list order, optionally with their ids in selectIndex, and sets
     * each collected entry's flag to bSelect, so passing false clears the selection while reading
     * it.
     */
    public ArrayList<String> getSelectPath(int nType, boolean bSelect, ArrayList<Integer> selectIndex) {
        ArrayList<String> nSelectPath = new ArrayList<>();
        if (nType == FILE_VIDEO) {
            synchronized (HiDefine.mFileListLock) {
                for (int i = 0; i < mstrDVListFile.size(); i++) {
                    if (mstrDVListFile.get(i).bSelect) {
                        nSelectPath.add(mstrDVListFile.get(i).strPath);//存放所有选中视频
                        if (selectIndex != null) {
                            selectIndex.add(mstrDVListFile.get(i).nPathID);
                        }
                        mstrDVListFile.get(i).bSelect = bSelect;
                    }
                }
            }
        } else {
            for (int i = 0; i < mstrPhotoListFile.size(); i++) {
                if (mstrPhotoListFile.get(i).bSelect) {
                    nSelectPath.add(mstrPhotoListFile.get(i).strPath);//存放所有选中图片
                    if (selectIndex != null) {
                        selectIndex.add(mstrPhotoListFile.get(i).nPathID);
                    }
                    mstrPhotoListFile.get(i).bSelect = bSelect;
                }
            }
        }

        return nSelectPath;
    }

    /**
     * Binary search by nPathID, returning the position or -1. Ids rise by at least one per entry
     * and removals only close gaps, so an entry with id v sits at index v or lower; that is why
     * high starts at min(size - 1, value).
     */
    private int splitHalfSort(java.util.ArrayList<HiDefine.PathConnection> arrayList, int value) {
        int low = 0;
        int high = (arrayList.size() - 1) < value ? (arrayList.size() - 1) : value;
        int center = 0;
        //判断参数是否合法
        if (high < 0) {
            // An empty list or a negative value gives -1 before any access.
            return -1;
        }
        // Fast path for when the list has no gaps up to the target; e.g. ids 0 to 9 with id 3
        // removed and value 5 gives high 5 and id 6 there, so the loop finds id 5 at index 4.
        if (arrayList.get(high).nPathID == value) {
            return high;
        }

        LogHelper.d(TAG, value - (arrayList.get(high).nPathID - value) + ":" + value + ":" + arrayList.get(high).nPathID);
        low = 0;
        while (low <= high) {
            center = (high + low) / 2;
            if (arrayList.get(center).nPathID == value) {
                return center;
            } else if (arrayList.get(center).nPathID < value) {
                low = center + 1;
            } else {
                high = center - 1;
            }
        }
        return -1;
    }

    /**
     * Clears the whole cache directory and returns the bytes deleted, or -1 when there is nothing
     * to list.
     */
    public static int clearDownloadCache() {//DVR 清除缓存
        return clearCache("cache");
    }

    /**
     * Clears one subdirectory of the cache; the byte total is discarded.
     */
    public void clearDownloadCache(String strDir)//清除上一次下载缓存
    {
        clearCache("cache/" + strDir);
    }

    /*
    清空缓存目录，返回删除文件的总大小
     */
    private static int clearCache(String strDir) {
        int nTotalSize = 0;
        // -1 tells a missing local data path apart from a cache that held 0 bytes.
        if (GlobalData.localDataPath == null)
            return -1;
        String strCachePath = GlobalData.localDataPath.getAbsolutePath() + "/" + strDir;
        File fCache = new File(strCachePath);
        // Every name ends with the empty string, so this filter accepts every child.
        String[] strFileType = {""};
        // The no-argument filter accepts every entry; File.list returns null when the path is not
        // a readable directory.
        String[] strNameList = fCache.list(new fileFilter());

        if (strNameList == null) {
            return -1;
        }

        for (int i = 0; i < strNameList.length; i++) {
            String strName = strCachePath + "/" + strNameList[i];
            File fChildCache = new File(strName);
            String[] strChildNameList = fChildCache.list(new fileFilter(strFileType));
            // A null child listing means the entry is a plain file or unreadable; it is deleted
            // without adding its size.
            if (strChildNameList == null) {
                if (fChildCache.exists()) {
                    if (!fChildCache.delete()) {
                        LogHelper.d(TAG, fChildCache.getAbsolutePath() + " delete failed");
                    }
                }
            } else {
                // Only files one level below each entry are counted and deleted, then the entry
                // itself is removed; File.delete returns false on a directory that still has
                // contents, and that is logged.
                for (int j = 0; j < strChildNameList.length; j++) {
                    File file = new File(strCachePath + "/" + strNameList[i] + "/" + strChildNameList[j]);
                    if (file.exists()) {
                        nTotalSize += file.length();
                        if (!file.delete()) {
                            LogHelper.d(TAG, file.getAbsolutePath() + " delete failed");
                        }
                    }
                }

                if (fChildCache.exists()) {
                    if (!fChildCache.delete()) {
                        LogHelper.d(TAG, fChildCache.getAbsolutePath() + " delete failed");
                    }
                }
            }
        }

        return nTotalSize;

    }

    /**
     * Fetches a comma-separated directory list on a worker thread and posts it as what 11 with an
     * ArrayList of DirectoryBean; e.g. "A,B" gives ids "0" and "1" with only "A" checked.
     */
    public void getImageDirectory() {
        final Thread getDirectory = new Thread() {
            public void run() {
                String directory = GlobalData.CAMERA_DEVICE.getdircapability();

                // A null or empty reply posts nothing.
                if (directory == null || "".equals(directory)) {
                    return;
                }

                ArrayList<DirectoryBean> dir = new ArrayList<>();

                String s[] = directory.split(",");
                LogHelper.d(TAG, "directory = " + directory + ", s = " + s.toString());

                for (int i = 0; i < s.length; i++) {
                    DirectoryBean mdir = new DirectoryBean();
                    mdir.setId("" + i);
                    mdir.setName(s[i]);
                    if (i == 0) {
                        mdir.setChecked(true);
                    } else {
                        mdir.setChecked(false);
                    }
                    dir.add(mdir);
                }
                // Without a Handler the parsed list is dropped.
                if (mHandler != null) {
                    LogHelper.d(TAG, "size = " + dir.size());
                    Message message = mHandler.obtainMessage();
                    message.what = 11;
                    message.obj = dir;
                    mHandler.sendMessage(message);
                }
            }
        };

        getDirectory.start();
    }

    /**
     * Filters paths by suffix with a case-sensitive check: FILE_IMAGE keeps .JPG and .DNG,
     * FILE_VIDEO keeps every other path, FILE_ALL keeps all, and any other code returns an empty
     * list. e.g. "a.jpg" in lower case counts as video.
     */
    public ArrayList<String> getImageUrl(int type, ArrayList<HiDefine.PathConnection> ListFile, int NeedType) {
        ArrayList<String> ListUrl = new ArrayList<String>();

        for (int i = 0; i < ListFile.size(); i++) {
            String strFile = ListFile.get(i).strPath;

            switch (NeedType) {
                case FILE_IMAGE: {
                    if (strFile.endsWith(".JPG") || strFile.endsWith(".DNG"))
                        ListUrl.add(ListFile.get(i).strPath);
                }
                break;
                case FILE_VIDEO: {
                    if (strFile.endsWith(".JPG") || strFile.endsWith(".DNG")) {

                    } else
                        ListUrl.add(ListFile.get(i).strPath);
                }
                break;
                case FILE_ALL: {
                    ListUrl.add(ListFile.get(i).strPath);
                }
                break;
            }
        }
        return ListUrl;
    }

    /**
     * For videos, returns the live list at once and fills it on a worker thread; for anything
     * else, rebuilds the local list from disk and returns it filled.
     */
    public ArrayList<HiDefine.PathConnection> getImageUrl(int nType, String strDir, boolean bNew) {    //这个get告知cameradevice需要获取哪个路径下的照片数据
        Log.e(TAG, "getImageUrl: " + nType + "==" + strDir + "==");
        // bNew drops the cached video list and total before anything else, so the fetch below
        // starts from index 0.
        if (bNew) {
            //停止加载线程并清空视频文件列表
            bStopRunning = true;//通知加载线程停止
            try {
                if (mGetFilelist != null) {
                    mGetFilelist.join();//等待线程结束
                }
                if (mGetImageUrl != null) {
                    mGetImageUrl.join();
                }
            } catch (InterruptedException nInterruptedException) {
                nInterruptedException.printStackTrace();
            }
            mGetFilelist = null;//释放线程引用
            mGetImageUrl = null;

            bStopRunning = false;

            //移除当前缓存的文件列表
            synchronized (HiDefine.mFileListLock) {
                mstrDVListFile.clear();
            }
            mFileCount = -1;
            bGetAllFileList = false;
        }

        if (nType == FILE_VIDEO) //请求视频
        {
            //已知文件总数时，判断是否还需要继续获取文件列表
            if (mFileCount > 0) {
                // Returns the held list without a request once a full page or all files are held.
                if (PAGE_FILE_COUNT <= mstrDVListFile.size() || mstrDVListFile.size() == mFileCount) {  //已获取至少一页或已获取全部文件
                    return mstrDVListFile;  //直接返回文件列表，不需要重新获取
                } else {    //列表数小于文件总数
                    // Only the first call that sees a partial list, e.g. 30 of 250, goes on to
                    // fetch; later calls return the list as it stands.
                    if (bGetAllFileList) {  //已经在重新获取
                        return mstrDVListFile;
                    } else {    //重新获取文件列表
                        bGetAllFileList = true;
                        LogHelper.d(TAG, "mstrDVListFile.size = " + mstrDVListFile.size());
                    }
                }
            }

            //获取第一页文件列表
            mGetImageUrl = new Thread() {
                public void run() {
                    //文件总数未知时，获取DVR文件总数
                    if (mFileCount < 0) {
                        mFileCount = GlobalData.CAMERA_DEVICE.getDirFileCount(strDir);

                        // With no files or a failed count, posts what 7 with the live, possibly
                        // empty list and fetches nothing.
                        if (mFileCount <= 0) {  //DVR没有文件或获取失败
                            if (mHandler != null) {
                                Message message = mHandler.obtainMessage();
                                message.what = 7;
                                message.obj = mstrDVListFile;
                                mHandler.sendMessage(message);
                            }
                            return;
                        }
                    }

                    java.util.ArrayList<String> strFileList = new java.util.ArrayList<String>();//存放文件名称集合

                    //从已获取的文件数开始
                    int nStart = mstrDVListFile.size();
                    LogHelper.d(TAG, "nStart = " + nStart + ", strDVListFile.size() = " + mstrDVListFile.size() + ", mFileCount = " + mFileCount);
                    // The second argument is nStart + min(remaining - 1, 99), e.g. mFileCount 250
                    // and an empty list ask for 0..99, while 40 files ask for 0..39. getDirFileList
                    // returns the number of names added, or -1 on failure.
                    int nFileCount = GlobalData.CAMERA_DEVICE.getDirFileList(nStart, nStart + ((mFileCount - mstrDVListFile.size() - 1 > PAGE_FILE_COUNT) ? (PAGE_FILE_COUNT - 1) : (mFileCount - mstrDVListFile.size() - 1)), strFileList, strDir);   //调用cameradevice获取文件列表

                    if (nFileCount != -1) {   //DVR获取文件列表成功
                        LogHelper.d(TAG, "nFileCount = " + nFileCount);
                        String strPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
                        //将下载路径和DVR文件名组装成为该文件的真实路径
                        synchronized (HiDefine.mFileListLock) {
                            for (int i = 0; i < nFileCount; i++) {
                                String strFileName = strFileList.get(i);
                                HiDefine.PathConnection PathConn = new HiDefine.PathConnection();
                                PathConn.strPath = strPath + strFileName;
                                PathConn.nPathID = mDVPathID++;
                                mstrDVListFile.add(PathConn);
                            }
                        }

                        if (mHandler != null) {
                            Message message = mHandler.obtainMessage();
                            message.what = 7;
                            // Posts a copy, so the receiver does not see entries added later by
                            // the paging thread.
                            message.obj = new ArrayList<>(mstrDVListFile);
                            mHandler.sendMessage(message);
                            // Further pages are fetched only when the total exceeds one page and a
                            // Handler is set; getAllFileList recomputes what is still missing.
                            if (mFileCount > PAGE_FILE_COUNT) { //文件列表总数超过一页最大数
                                getAllFileList(strDir);
                            }
                        }
                    }

                    strFileList.clear();
                }
            };

            mGetImageUrl.start();

            // The caller gets the same list object the worker fills, possibly still empty at this
            // point.
            return mstrDVListFile;
        } else {
            // The local list is cleared first, so a missing path or an unreadable directory
            // returns it empty.
            mstrPhotoListFile.clear();

            File fCache = GlobalData.localDataPath;

            if (fCache == null) {  //本地存储路径未获取
                Log.e(TAG, "getImageUrl: 空空");
                return mstrPhotoListFile;
            }

            Log.e(TAG, "getImageUrl: ==========" + fCache.getPath());

            // Files are read from download/strDir under the local data path; mkdir creates only
            // the last directory level.
            String strName = fCache.getAbsolutePath() + "/download/" + strDir;  //指定路径地址
            File fsubCache = new File(strName);
            if (!fsubCache.exists()) {
                if (!fsubCache.mkdir()) {
                    LogHelper.d(TAG, fsubCache.getAbsolutePath() + " mkdir failed");
                }
            }

            // The filter lowercases each name, so ".jpg" also matches "A.JPG".
            String strFileType[] = {".mp4", ".jpg", ".lrv", ".ts", ".mov"};
            String strFileList[] = fsubCache.list(new fileFilter(strFileType));

            if (strFileList == null) {
                return mstrPhotoListFile;
            }

            String strPath = fsubCache.getAbsolutePath();
            for (int i = 0; i < strFileList.length; i++) {
                HiDefine.PathConnection PathConn = new HiDefine.PathConnection();
                PathConn.strPath = strPath + "/" + strFileList[i];
                // The id is the position in File.list order, which the platform does not sort.
                PathConn.nPathID = i;
                mstrPhotoListFile.add(PathConn);
            }

            return mstrPhotoListFile;
        }
    }

    /**
     * Removes only the first entry with an equal path; the photo list keeps no total to update.
     */
    public void deletePhotoFileList(String strFile) {
        int i = 0;
        for (i = 0; i < mstrPhotoListFile.size(); i++) {
            if (strFile.equals(mstrPhotoListFile.get(i).strPath)) {
                mstrPhotoListFile.remove(i);
                break;
            }
        }
    }

    /**
     * Removes the first entry with an equal path under the lock and lowers the device total to
     * match.
     */
    public void deleteDVFileList(String strFile) {
        int i = 0;
        LogHelper.d(TAG, strFile);
        synchronized (HiDefine.mFileListLock) {
            for (i = 0; i < mstrDVListFile.size(); i++) {
                if (strFile.equals(mstrDVListFile.get(i).strPath)) {
                    mstrDVListFile.remove(i);
                    mFileCount--;
                    break;
                }
            }
        }
    }

    /**
     * Finds the entry by id with binary search, tells the listener its position, then removes it
     * and lowers the total; an unknown id does nothing.
     */
    public void deleteDVFileList(int nPathID) {
        synchronized (HiDefine.mFileListLock) {
            int nPos = splitHalfSort(mstrDVListFile, nPathID);

            if (nPos != -1) {
                if (mFilelistManagerListen != null) {
                    mFilelistManagerListen.onRemoveBitmap(nPos);
                }

                mstrDVListFile.remove(nPos);
                mFileCount--;
            }
        }

    }

    /**
     * Checks on a worker thread whether the cached video list still matches the device. The
     * message obj is true when the cache was dropped and false when it was kept, in which case
     * missing pages may be fetched.
     */
    private void getLastFile(final String strDir) {
        Thread getImageUrl = new Thread() {
            public void run() {
                int FileCount = GlobalData.CAMERA_DEVICE.getDirFileCount(strDir);
                Message message = mHandler.obtainMessage();
                message.what = mFreshState;
                // A negative count drops the cache.
                if (FileCount < 0)    //无文件夹
                {
                    clearFileList();
                    message.obj = true;
                    mHandler.sendMessage(message);
                    return;
                }
                // A differing total drops the cache, including when no total was known (-1).
                if (mFileCount != FileCount)//本地文件数和DVR文件数不一致，清空
                {
                    message.obj = true;
                    clearFileList();
                    mHandler.sendMessage(message);
                    return;
                }

                //获取最后一个文件列表
                java.util.ArrayList<String> strFileList = new java.util.ArrayList<String>();
                // When both totals are 0 the empty cache is kept.
                if (mFileCount > 0) {
                    // Asks for the single entry at the device's last index and compares it with
                    // the first cached entry.
                    int nStart = mFileCount - 1;
                    int nEnd = mFileCount - 1;
                    /*DVR返回最后一个文件信息
                            * */
                    GlobalData.CAMERA_DEVICE.getDirFileList(nStart, nEnd, strFileList, strDir);
                    // If the device returns anything other than one name, or the cache is empty,
                    // the cache is dropped below, as when the count fails.
                    if (strFileList.size() == 1) {
                        if (mstrDVListFile.size() > 0) {
                            // The extension-tolerant match below is used only when
                            // isDownloadBigVideo returns false; otherwise only the full-name test
                            // applies.
                            if (!GlobalData.CAMERA_DEVICE.isDownloadBigVideo()) {
                                if (strFileList.get(0).endsWith(".MP4")) {  //MP4视频，比较去掉扩展名后的文件名
                                    // Drops the extension letters but keeps the dot, e.g. "A.MP4"
                                    // becomes "A.", so a cached path for the same base name with
                                    // another extension still matches. The same applies to .TS below.
                                    if (mstrDVListFile.get(0).strPath.contains(strFileList.get(0).substring(0, strFileList.get(0).length() - 3))) {
                                        message.obj = false;
                                        getRemainderFileList(strDir);
                                        mHandler.sendMessage(message);
                                        return;
                                    }
                                } else {    //判断是否是TS视频
                                    if (strFileList.get(0).endsWith(".TS")) {
                                        if (mstrDVListFile.get(0).strPath.contains(strFileList.get(0).substring(0, strFileList.get(0).length() - 2))) {
                                            message.obj = false;
                                            getRemainderFileList(strDir);
                                            mHandler.sendMessage(message);
                                            return;
                                        }
                                    }
                                }
                            }

                            // Falls back to a full-name match against the first cached path; no
                            // match drops the cache.
                            if (mstrDVListFile.get(0).strPath.contains(strFileList.get(0))) {   //列表中是否包含此文件
                                message.obj = false;
                                getRemainderFileList(strDir);
                            } else {
                                message.obj = true;
                                clearFileList();
                            }
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                    message.obj = true;
                    clearFileList();
                    mHandler.sendMessage(message);
                } else {
                    message.obj = false;
                    getRemainderFileList(strDir);
                    mHandler.sendMessage(message);
                }
            }
        };
        getImageUrl.start();
    }

    /**
     * Fetches file details into mapFileInfo and blocks until done despite the thread. Paths not
     * containing the download path are ignored. A .THM or .LRV name is asked for as the .MP4 of
     * the same base, e.g. "A.THM" becomes "A.MP4".
     */
    public void getFileInfo(String strFile, Map<String, String> mapFileInfo) {
        if (strFile == null) {
            return;
        }

        if (GlobalData.CAMERA_DEVICE.getDownloadPath() == null) {
            return;
        }

        if (!strFile.contains(GlobalData.CAMERA_DEVICE.getDownloadPath()))
            return;

        // Cuts off as many leading characters as the download path has, leaving the name the
        // device knows.
        strFilePath = strFile.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());

        if (strFilePath.endsWith(".THM") || strFilePath.endsWith(".LRV")) {
            strFilePath = strFilePath.substring(0, strFilePath.length() - 4);
            strFilePath += ".MP4";
        }
        LogHelper.d(TAG, strFile);
        this.mapFileInfo = mapFileInfo;

        Thread getFileInfo = new Thread() {
            public void run() {
                getFileInfoThread(FileListManager.this.mapFileInfo);
            }
        };
        getFileInfo.start();

        try {
            // Joining right after start makes the call synchronous, so the map is filled when
            // getFileInfo returns.
            getFileInfo.join();    //等待线程结束
        } catch (InterruptedException nInterruptedException) {
            nInterruptedException.printStackTrace();
        }
    }

    /**
     * Reads the name from strFilePath, which getFileInfo sets before starting the thread.
     */
    private void getFileInfoThread(Map<String, String> mapFileInfo) {
        LogHelper.d(TAG, strFilePath);

        GlobalData.CAMERA_DEVICE.getFileInfo(strFilePath, mapFileInfo);

    }

    /*
    文件过滤器，主要用来过滤指定后缀的文件
     */
    static class fileFilter implements FilenameFilter {
        /**
         * Suffixes to accept; bGetDir set by the no-argument constructor makes every name pass.
         */
        private String[] mtype;
        private boolean bGetDir = false;

        public fileFilter() {
            bGetDir = true;
        }

        public fileFilter(String strType[]) {
            mtype = strType;
        }

        /**
         * Compares the lowercased name with each suffix as given, so suffixes must be lowercase to
         * match; e.g. "A.MP4" passes ".mp4" but would not pass ".MP4".
         */
        public boolean accept(File dir, String filename) {
            //如果非过滤文件类型
            if (bGetDir) {
                return true;
            }
            //过滤特定格式文件
            for (String type : mtype) {
                if (filename.toLowerCase().endsWith(type)) {  //endwith  判断是否以某个后缀为结尾
                    return true;
                }
            }
            return false;
        }
    }

}
