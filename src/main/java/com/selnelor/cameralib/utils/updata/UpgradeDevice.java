package com.selnelor.cameralib.utils.updata;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Firmware packages on the phone, their upload to the camera, and package downloads from a server.
 *
 * Package files live in the upgrade folder (getUpgradePath). Their header is read as text from
 * the first 1024 bytes: characters 18..80 hold the camera model and 80..145 the version, padded
 * with anything outside [0-9a-zA-Z-] (e.g. zero bytes). A package matches a camera when its model
 * equals the camera's model (DeviceAttr.name) with the same characters removed.
 *
 * Upload, after checkupgradepktinfo.cgi gave the offset and unit size: from that offset on, each
 * piece of at most unitsize bytes is sent as
 *   POST http://[camera ip]/cgi-bin/hisnet/uploadupgradepkt.cgi?&-offset=[offset of the piece]
 *   Content-Type: application/octet-stream, body = the piece.
 * The camera appends the piece at that offset and answers "Success"; any other answer fails the
 * upload. After the last piece, upgrade.cgi (CameraDevice.upgrade) tells the camera to start.
 *
 * Server list (the ServerInfo text given to DownloadActivity): package URLs separated by line
 * breaks, spaces or commas; the file name is the part after the last '/'. An APK name carries the
 * app's versionCode as its last number, e.g. DashCam_12.apk.
 */
public class UpgradeDevice {
    private static final String TAG = "UpgradeDevice";
    private static final String UPGRADE_DIR = "upgrade";
    private static final String FIELD_FILTER = "[^0-9a-zA-Z-]";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)\\D*$");
    private static final int TIMEOUT = 30000;
    /** File name to URL, from the last server list parsed. */
    private static final Map<String, String> serverFiles = new HashMap<String, String>();

    private UploadListener uploadListener;
    private Handler handler;
    private volatile boolean stopped;

    public interface UploadListener {
        void onUploading(int maxValue, int value);

        void onUploadSuccess();

        void onUploadFailed();

        void onUploadCanceled();
    }

    public void setUploadListener(UploadListener listener) {
        uploadListener = listener;
    }

    /**
     * Listener calls are posted to this handler's thread; without one they come from the upload
     * thread. Set as an upgrade begins, before its package check: a stopUpload from then on holds
     * for the upload that follows.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        stopped = false;
    }

    /** Starts sending file from byte offset in pieces of unitsize bytes on a thread of its own. */
    public void upload(final File file, final String offset, final String unitsize) {
        new Thread("UpgradeUpload") {
            @Override
            public void run() {
                int result = send(file, offset, unitsize);
                report(result, 0, 0);
            }
        }.start();
    }

    /** The upload stops before its next piece and reports onUploadCanceled. */
    public void stopUpload() {
        stopped = true;
    }

    private static final int UPLOADING = 0, SUCCESS = 1, FAILED = 2, CANCELED = 3;

    private int send(File file, String offsetText, String unitsizeText) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long offset = Long.parseLong(offsetText.trim());
            int unitsize = Integer.parseInt(unitsizeText.trim());
            long length = file.length();
            if (unitsize <= 0 || offset < 0 || offset > length) {
                return FAILED;
            }
            in.seek(offset);
            byte[] piece = new byte[unitsize];
            while (offset < length) {
                if (stopped) {
                    return CANCELED;
                }
                int count = (int) Math.min(unitsize, length - offset);
                in.readFully(piece, 0, count);
                if (!postPiece(offset, piece, count)) {
                    return FAILED;
                }
                offset += count;
                report(UPLOADING, (int) length, (int) offset);
            }
            if (stopped) {
                return CANCELED;
            }
            return GlobalData.CAMERA_DEVICE.upgrade() == 0 ? SUCCESS : FAILED;
        } catch (Exception e) {
            LogHelper.d(TAG, "upload failed: " + e);
            return FAILED;
        }
    }

    private static boolean postPiece(long offset, byte[] piece, int count) throws IOException {
        URL url = new URL("http://" + GlobalData.CAMERA_DEVICE.ip
                + "/cgi-bin/hisnet/uploadupgradepkt.cgi?&-offset=" + offset);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(count);
            OutputStream out = conn.getOutputStream();
            out.write(piece, 0, count);
            out.close();
            if (conn.getResponseCode() != 200) {
                return false;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream body = conn.getInputStream()) {
                byte[] buf = new byte[256];
                for (int n; (n = body.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
            }
            return reply.toString().contains("Success");
        } finally {
            conn.disconnect();
        }
    }

    private void report(final int state, final int max, final int value) {
        final UploadListener listener = uploadListener;
        if (listener == null) {
            return;
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case UPLOADING:
                        listener.onUploading(max, value);
                        break;
                    case SUCCESS:
                        listener.onUploadSuccess();
                        break;
                    case CANCELED:
                        listener.onUploadCanceled();
                        break;
                    default:
                        listener.onUploadFailed();
                        break;
                }
            }
        };
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
        }
    }

    /** The folder of firmware packages (and server downloads), ending with a separator. */
    public static String getUpgradePath(Context context) {
        File dir = context.getExternalFilesDir(UPGRADE_DIR);
        if (dir == null) {
            dir = new File(context.getFilesDir(), UPGRADE_DIR);
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** Names of the packages in the upgrade folder made for this camera's model; null if none can be told. */
    public static String[] getMatchedFirmware(Context context, Common.DeviceAttr deviceAttr) {
        if (deviceAttr == null || deviceAttr.name == null) {
            return null;
        }
        File[] files = new File(getUpgradePath(context)).listFiles();
        if (files == null) {
            return null;
        }
        String model = deviceAttr.name.replaceAll(FIELD_FILTER, "");
        List<String> matched = new ArrayList<String>();
        for (File file : files) {
            if (file.isFile() && model.equals(readModel(file))) {
                matched.add(file.getName());
            }
        }
        Collections.sort(matched);
        return matched.toArray(new String[0]);
    }

    private static String readModel(File file) {
        byte[] buf = new byte[1024];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(buf);
        } catch (IOException e) {
            return null;
        }
        String head = new String(buf, Charset.defaultCharset());
        return head.length() < 80 ? null : head.substring(18, 80).replaceAll(FIELD_FILTER, "");
    }

    /** The file names of the server list; their URLs are kept for download. */
    public static List<String> parseServerFileList(String serverInfo) {
        List<String> names = new ArrayList<String>();
        synchronized (serverFiles) {
            serverFiles.clear();
            if (serverInfo == null) {
                return names;
            }
            for (String item : serverInfo.split("[,\\s]+")) {
                String name = item.substring(item.lastIndexOf('/') + 1);
                if (!item.matches("(?i)https?://.+") || name.isEmpty() || serverFiles.containsKey(name)) {
                    continue;
                }
                serverFiles.put(name, item);
                names.add(name);
            }
        }
        return names;
    }

    /** True when the APK's version (the last number in its name) is above this app's, or cannot be told. */
    public static boolean serverHaveLatestAPK(Context context, String apkName) {
        Matcher matcher = LAST_NUMBER.matcher(apkName);
        if (!matcher.find()) {
            return true;
        }
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return Long.parseLong(matcher.group(1)) > installed;
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return true;
        }
    }

    /** Whether the file is already in the upgrade folder. */
    public static boolean exists(Context context, String fileName) {
        return new File(getUpgradePath(context) + fileName).exists();
    }

    /** Queues the server file into the upgrade folder with DownloadManager; -1 if its URL is unknown. */
    public static long download(Context context, String fileName) {
        String url;
        synchronized (serverFiles) {
            url = serverFiles.get(fileName);
        }
        if (url == null) {
            return -1;
        }
        // DownloadManager would otherwise save under a new name beside an old copy.
        new File(getUpgradePath(context) + fileName).delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDestinationInExternalFilesDir(context, UPGRADE_DIR, fileName);
        if (fileName.endsWith(".apk")) {
            request.setMimeType(APK_MIME);
        }
        return downloadManager(context).enqueue(request);
    }

    /** {bytes downloaded, total bytes}; zeros while they are not known. */
    public static int[] getDownloadProgress(Context context, long downloadId) {
        int[] progress = {0, 0};
        Cursor cursor = downloadManager(context).query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    progress[0] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    progress[1] = (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            } finally {
                cursor.close();
            }
        }
        return progress;
    }

    public static void cancelDownload(Context context, long downloadId) {
        if (downloadId != -1) {
            downloadManager(context).remove(downloadId);
        }
    }

    /**
     * Opens the installer for a finished download (uri as DownloadManager.getUriForDownloadedFile
     * gives it) whose server URL names an APK; other downloads (firmware packages) stay where they are.
     */
    public static void installAPK(Context context, Uri uri) {
        String url = null;
        Cursor cursor = downloadManager(context).query(
                new DownloadManager.Query().setFilterById(ContentUris.parseId(uri)));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                }
            } finally {
                cursor.close();
            }
        }
        if (url == null || !url.endsWith(".apk")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static DownloadManager downloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
