package com.selnelor.dashcam.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tool {
    private static final String TAG = "Tool";
    /** The connection log kept beside the app's other files; it starts over past LOG_MAX bytes. */
    private static final String LOG_FILE = Environment.getExternalStorageDirectory() + "/DVRCam/log/connect_log.txt";
    private static final long LOG_MAX = 512 * 1024;

    /** Appends one time-stamped line to the connection log. Failures are only logged. */
    public static synchronized void write_log(String msg) {
        Log.d(TAG, msg);
        File file = new File(LOG_FILE);
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, file.length() < LOG_MAX)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write_log: " + e.getMessage());
        }
    }

    /** The app's own versionCode, or 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
