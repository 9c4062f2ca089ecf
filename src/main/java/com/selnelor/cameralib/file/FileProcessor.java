/*
 * Provides the file actions a camera gallery uses. FileInfo builds the strings for a details
 * screen. FileShare sends one or many files to the system share chooser. FileDownload checks a
 * selection against the local download folder before it opens the download progress screen, and
 * FileDelete opens the confirm and delete screens. The inner classes keep no state in common.
 * FileDownload and FileDelete pass their path lists to DlgForProcessActivity through
 * GlobalData.setArrayPathlist, not in the Intent. FileDownload keeps the list that
 * downloadExceptionDlg scanned, so downloadFileDialg must run later on the same instance.
 * FileDownload and FileDelete are non-static inner classes, so they need a FileProcessor instance.
 */
package com.selnelor.cameralib.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.ui.dialog.ConfirmForActivity;
import com.selnelor.cameralib.ui.dialog.DlgForProcessActivity;
import com.selnelor.cameralib.ui.dialog.DownloadExceptionActivity;
import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 类功能说明:文件处理.
 */
public class FileProcessor {
    /**
     * 文件信息操作.
     */
    public static class FileInfo {
        private static final String TAG = "FileInfo";

        /**
         * Builds the name, path, time and size strings and opens FileInfoActivity. A path under
         * the camera's download path is described from the create and size properties that
         * FileListManager reads. Any other path is described from the local File's modification
         * time and length. A null path or context returns without starting anything.
         */
        public static void fileInfoDialog(Context context, String filePath) {
            if (filePath == null || context == null) {
                return;
            }
            Intent intent = new Intent(context, FileInfoActivity.class);
            // With no '/' in the path, lastIndexOf gives -1, so the whole path becomes the file
            // name.
            int start = filePath.lastIndexOf("/");
            String fileName = filePath.substring(start + 1);
            intent.putExtra("Filename", String.format(context.getString(R.string.filename), fileName));
            intent.putExtra("StoragePath", String.format(context.getString(R.string.storage_path), filePath));

            long lSize = 0;
            String cDateTime = "";
            // contains matches the download path anywhere in the string, not only as a prefix.
            if (filePath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                try {
                    FileListManager FileManager = new FileListManager();
                    Map<String, String> property = new HashMap<String, String>();
                    FileManager.getFileInfo(filePath, property);
                    // The create property may be absent; formatDateTime turns null into an empty
                    // string.
                    cDateTime = property.get("create");
                    cDateTime = formatDateTime(cDateTime);
                    String strSize = property.get("size");

                    if (strSize != null) {

                        // Fewer than 10 characters always fits in an int, because the largest such
                        // number is 999999999. Longer strings, such as "4294967296", go through
                        // stringToLong so values above Integer.MAX_VALUE are kept.
                        if (strSize.length() < 10) {
                            lSize = Integer.parseInt(strSize);
                        } else {
                            LogHelper.d(TAG, strSize);
                            lSize = stringToLong(strSize);
                        }
                    }

                    property.clear();

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                File file = new File(filePath);
                Date fileDate = new Date(file.lastModified());
                // Local files use the same yyyy/MM/dd HH:mm:ss form that formatDateTime produces
                // for camera files.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                cDateTime = formatter.format(fileDate);
                lSize = file.length();
            }
            intent.putExtra("ModifyTime", String.format(context.getString(R.string.ibmodifyTime), cDateTime));

            // Units step by 1024. A size below 1024 uses the filesize_bytes pattern. For example,
            // 1536 bytes falls in the next branch and formats 1536/1024 = 1.5 with the filesize
            // pattern plus " KB".
            if (lSize < 1024) {
                intent.putExtra("FileSize",
                        String.format(context.getString(R.string.filesize_bytes), lSize) + " B");
            } else if (lSize < 1048576) {
                intent.putExtra("FileSize",
                        String.format(context.getString(R.string.filesize), (float) lSize / 1024) + " KB");
            } else if (lSize < 1073741824) {
                intent.putExtra("FileSize",
                        String.format(context.getString(R.string.filesize), (float) lSize / 1024 / 1024) + " MB");
            } else {
                intent.putExtra("FileSize",
                        String.format(context.getString(R.string.filesize), (float) lSize / 1024 / 1024 / 1024) + " GB");
            }
            context.startActivity(intent);
        }

        /**
         * 将20160525170745格式化成"2016/05/25 17:07:45"
         *
         * @param strDateTime 待格式化时间
         * @return String
         */
        private static String formatDateTime(String strDateTime) {
            // Returns the input unchanged in three cases: it already holds both '/' and ':', its
            // length is not exactly 14, or parsing throws ParseException. Null becomes an empty
            // string.
            if (strDateTime == null) {
                return "";
            }
            // 已经是格式好的。不做处理
            if (strDateTime.contains("/") && strDateTime.contains(":")) {
                return strDateTime;
            }

            if (strDateTime.length() != 14) {
                return strDateTime;
            }

            SimpleDateFormat sf0 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat sf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            try {
                Date date = sf0.parse(strDateTime);
                if (date != null) {
                    strDateTime = sf1.format(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return strDateTime;
        }

        /**
         * StringToLong.
         *
         * @param str string
         * @return long
         */
        private static long stringToLong(String str) {
            // Adds each character's offset from '0' (0x30) as the next decimal digit. For example,
            // "1234" gives ((1*10+2)*10+3)*10+4 = 1234. The input is expected to hold digits only,
            // with no sign.
            long val = 0;
            for (int i = 0; i < str.length(); i++) {
                val = val * 10 + (str.charAt(i) - 0x30);
            }
            return val;
        }
    }

    /**
     * 文件分享操作.
     */
    public static class FileShare {
        private static void shareImage(Context context, String filePath) {

            Intent intent = new Intent(Intent.ACTION_SEND);

            if (filePath.endsWith(".JPG") || filePath.endsWith(".DNG")) {
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_image));
            } else {
                if (filePath.endsWith(".TS")) {
                    intent.setType("video/mp2ts");
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_video));
                } else {
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_video));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.jwd.philips.hisi.cvr.fileprovider",
                        new File(filePath));
                intent.putExtra(Intent.EXTRA_STREAM, photoURI);

            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            }

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }

        /**
         * 分享多个文件，只有一个文件时按单个文件分享.
         */
        private static void shareImage(Context context, ArrayList<String> imageUris) {

            // A single path goes through the single-file overload so it gets a suffix-based MIME
            // type. An empty list does not return here; it builds an empty multiple share.
            if (imageUris.size() == 1) {
                shareImage(context, imageUris.get(0));
                return;
            }

            ArrayList<Uri> files = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (int i = 0; i < imageUris.size(); i++) {
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            "com.jwd.philips.hisi.cvr.fileprovider", new File(imageUris.get(i)));
                    Log.e("hzx", "shareImage:分享多个文件 " + uri.toString());
                    files.add(uri);
                }
            } else {
                for (int i = 0; i < imageUris.size(); i++) {
                    files.add(Uri.fromFile(new File(imageUris.get(i))));
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // Every file in a multiple share is declared image/jpg, whatever its suffix.
            intent.setType("image/jpg");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }

        /**
         * Sharing needs a network other than the camera's. If the phone has Wi-Fi with an assigned
         * IP and an SSID that Utility.isCameraWifi does not accept, it shares at once. Otherwise
         * it disconnects, clears the saved configuration for the current SSID when there is one,
         * calls connectStartInternet, and then shares.
         */
        public static void shareImg(final Context context, ArrayList<String> pathlist) {
            HiWifiManager hiWifiManager = new HiWifiManager(context);
            WifiInfo wifiInfo = hiWifiManager.getConnectWifiInfo();
            if (wifiInfo != null) {
                // getIpAddress() returns 0 when no address has been assigned.
                if ((wifiInfo.getIpAddress() != 0) && (wifiInfo.getSSID() != null) && (!Utility.isCameraWifi(wifiInfo.getSSID()))) {
                    shareImage(context, pathlist);
                    return;
                }
            }
            hiWifiManager.disconnectWifi();
            if (wifiInfo != null) {
                hiWifiManager.clearConfigure(wifiInfo.getSSID());
            }
            hiWifiManager.connectStartInternet();
            shareImage(context, pathlist);
        }
    }

    /**
     * 下载文件处理.
     */
    public class FileDownload {
        private final String TAG = "FileDownload";
        /**
         * Holds the whole selection from the last downloadExceptionDlg call. downloadFileDialg
         * uses it for every option except 3. It is null until downloadExceptionDlg has passed its
         * localDataPath check.
         */
        private ArrayList<String> mListPath;
        /**
         * Holds the entries of that selection that have no matching local file. It is emptied and
         * rebuilt on each downloadExceptionDlg call.
         */
        private ArrayList<String> mNoExistList = new ArrayList<>();

        /**
         * Counts the selected camera files that already exist locally. If there are any, it opens
         * DownloadExceptionActivity with that count and request code 0. If there are none, it goes
         * straight to downloadFileDialg with option 1. It returns early, storing nothing, when
         * GlobalData.localDataPath is null.
         */
        public void downloadExceptionDlg(ArrayList<String> listPath, String cameraSSID, Activity activity) {
            if (GlobalData.localDataPath == null) {
                return;
            }

            mNoExistList.clear();
            String imageDir = GlobalData.localDataPath.getAbsolutePath() + "/download/";
            LogHelper.d(TAG, "imageDir = " + imageDir);
            File fileDir = new File(imageDir);
            // A failed mkdirs is only logged; each existence check below then finds no file.
            if (!fileDir.exists()) {
                boolean bRet = fileDir.mkdirs();
                if (bRet == false) {
                    LogHelper.d(TAG, fileDir.getAbsolutePath() + " mkdirs() failed");
                }
            }
            int nCount = 0;
            for (int i = 0; i < listPath.size(); i++) {
                // The name and folder that DlgForProcessActivity saves the file under.
                String path = GlobalData.CAMERA_DEVICE.isDownloadBigVideo() ? Utility.getBigFilePath(listPath.get(i))
                        : Utility.getSmallFilePath(listPath.get(i));
                int nIndexpos = path.lastIndexOf("/");
                String fileName = path.substring(nIndexpos + 1);
                // The folder is the text from four characters after the last "sd" up to the last
                // slash. For example, ".../sd0/photo/IMG.JPG" gives folder "photo", which is
                // checked as imageDir + "front_photo/IMG.JPG".
                String folder = path.substring(path.lastIndexOf("sd") + 4, nIndexpos);
                // Local files are matched by name alone in their download folder, not by size or
                // content.
                File file = new File(imageDir + (folder.matches("emr|norm|photo") ? "front_" : "") + folder + "/" + fileName);
                if (file.exists()) {
                    nCount++;
                } else {
                    mNoExistList.add(listPath.get(i));
                }
            }

            // Kept for a later downloadFileDialg call on this instance.
            mListPath = listPath;
            if (nCount > 0) {
                Intent intent = new Intent(activity, DownloadExceptionActivity.class);
                intent.putExtra("SameFileCount", nCount);
                activity.startActivityForResult(intent, 0);
            } else {
                downloadFileDialg(activity, cameraSSID, 1);
            }
        }

        /**
         * Starts DlgForProcessActivity in download mode (progressType 2) with the option and SSID
         * extras. The path list goes through GlobalData.
         */
        public void downloadFileDialg(Activity activity, String ssid, int nOption) {
            Intent intent = new Intent(activity, DlgForProcessActivity.class);

            // option 3: download only the files that do not exist locally
            if (nOption == 3) {
                // When every selected file already exists, no screen is started.
                if (mNoExistList.size() == 0) {
                    return;
                }
                GlobalData.setArrayPathlist(mNoExistList);
            } else {
                // Option 1 and any value other than 3 use the whole selection.
                GlobalData.setArrayPathlist(mListPath);
            }
            intent.putExtra("progressType", 2);
            intent.putExtra("option", nOption);
            intent.putExtra("SSID", ssid);

            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * 文件删除操作.
     */
    public class FileDelete {
        /**
         * Opens ConfirmForActivity with request code 0, the same code used by every screen started
         * in this file.
         */
        public void confirmDeletefile(Activity activity) {
            Intent intentdialog = new Intent(activity, ConfirmForActivity.class);
            activity.startActivityForResult(intentdialog, 0);
        }

        /**
         * Starts the progress screen in delete mode (progressType 1). The paths go through
         * GlobalData, and task IDs go in the nTaskIDArray extra, which is left out when taskIdlist
         * is null.
         */
        public void startDeleteDlg(ArrayList<String> listPath, ArrayList<Integer> taskIdlist, Activity activity) {
            Intent intent = new Intent(activity, DlgForProcessActivity.class);
            intent.putExtra("progressType", 1);
            GlobalData.setArrayPathlist(listPath);
            if (taskIdlist != null) {
                intent.putIntegerArrayListExtra("nTaskIDArray", taskIdlist);
            }

            activity.startActivityForResult(intent, 0);
        }
    }
}
