/*
 * Downloads an APK from the URL passed in the start intent into a fixed folder on external
 * storage, showing an ongoing notification with a progress bar, then opens the system package
 * installer on the saved file. onStartCommand builds the notification once, creates a Handler on
 * the calling thread's looper and hands the URL to OkHttpManager with mCallBack. The callback (or
 * the alternate downFile thread) streams bytes to tempFile and posts numbered messages to
 * MyHandler: 3 refreshes progress, 2 finishes and installs, 4 shows a failure toast. The fields
 * isUpdate and download_precent are shared between the writing code and the handler.
 */
package com.selnelor.dashcam.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.OkHttpManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
    String TAG = UpdateService.class.getSimpleName();

    private RemoteViews views;
    private Notification notification;
    NotificationCompat.Builder mBuilder;
    private File tempFile = null;
    String url;
    private boolean cancelUpdate = false;
    private NotificationManager nm;
    /**
     * Last whole percent written; the writer sets it and case 3 of the handler reads it, so a
     * refresh always shows the newest value rather than the one in its message.
     */
    private int download_precent = 0;
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/DVRCam/update/";
    private MyHandler myHandler;

    /**
     * Static so other classes can see whether bytes are flowing; set true per chunk and cleared on
     * completion, failure and onDestroy.
     */
    public static boolean isUpdate = false;
    /**
     * The same id is used for notify and cancel, so progress updates replace one notification
     * instead of stacking new ones.
     */
    private int notificationId = 708;
    private String updateUrl = "http://updates.example:6688/dodata/app/update/CVR_Update.html";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: ");
        // nm doubles as a first-start flag: the channel and notification are built only once, even
        // though a repeated start still makes a new handler and a new request.
        if (nm == null) {
            Log.e(TAG, "onStartCommand: 启动服务");
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            showProgressNotify();
        }
        // onStartCommand runs on the main thread, so this handler delivers every message to the
        // main looper, where notifications and toasts can be touched.
        myHandler = new MyHandler(Looper.myLooper(), UpdateService.this);
        // Must be set before the request, because both download paths read url later to name the
        // saved file.
        url = intent.getStringExtra("apkUrl");
        Log.e(TAG, "onStartCommand: =下载地址=" + url);

        //获取URL, 发起请求
        OkHttpManager.getInstance().getUrl(url, mCallBack);
        // Restarted after the system ends it, the service gets its intent again.
        return START_REDELIVER_INTENT;
    }

    //获取PendingIntent
    public PendingIntent getDefalutIntent(int flags) {
        // Wraps an empty Intent with request code 1; FLAG_UPDATE_CURRENT makes a repeat call reuse
        // the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(), flags);
        return pendingIntent;
    }

    //通知栏显示进度
    public void showProgressNotify() {
        Log.i("down", "showProgressNotify:");
        // Channels exist only from API 26, and the builder below names channel "1", so it has to
        // be created first there.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("1", "channelname", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }

        mBuilder = new NotificationCompat.Builder(this, "1");
        mBuilder.setContentTitle(getResources().getString(R.string.app_name) + getString(R.string.tv_update))
                .setContentText(getString(R.string.to_update))
                .setContentIntent(getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setTicker("")
                .setWhen(System.currentTimeMillis())
                .setPriority(8)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId("1")    //这是8.0必须加的参数
                .setSmallIcon(R.drawable.ic_launcher);

        // Starts a determinate bar at 0 of 100; MyHandler later calls setProgress on this same
        // builder and rebuilds it.
        mBuilder.setProgress(100, 0, false);
        Notification notification = mBuilder.build();

        // The result is only logged; the notification is posted whether or not notifications are
        // enabled.
        boolean notificationEnabled = NotificationManagerCompat.from(UpdateService.this).areNotificationsEnabled();
        Log.e(TAG, "showProgressNotify: ===" + notificationEnabled);

        nm.notify(notificationId, notification);
    }

    //销毁
    @Override
    public void onDestroy() {
        super.onDestroy();
        isUpdate = false;
        download_precent = 0;
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }

    //下载文件。
    private void downFile(final String url) {
        // Runs the blocking HTTP call and file writes off the calling thread, reporting back only
        // through myHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse responce = null;
                    responce = httpClient.execute(get);
                    HttpEntity entity = responce.getEntity();

                    long max = entity.getContentLength();
                    InputStream inputStream = entity.getContent();

                    // A null body is still reported as message 2 with the current tempFile.
                    if (inputStream == null) {
                        Message message = myHandler.obtainMessage(2, tempFile);
                        myHandler.sendMessage(message);
                        return;
                    }

                    // mkdir creates only the last folder, so this succeeds only when the parent
                    // DVRCam folder already exists.
                    File f = new File(FILE_PATH);
                    if (!f.exists()) {
                        if (!f.isDirectory()) {
                            f.mkdir();
                        }
                    }
                    // The file is named after the last URL path segment: a URL ending in
                    // "/files/app.apk" is saved as FILE_PATH + "app.apk".
                    tempFile = new File(FILE_PATH, url.substring(url.lastIndexOf("/") + 1));

                    Log.e(TAG, "run: 下载APK==" + tempFile.getPath());
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }

                    tempFile.createNewFile();

                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    long total = 0;
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        isUpdate = true;
                        bos.write(buffer, 0, len);
                        total += len;
                        // Each 1 KB chunk posts a message; with max 4096, after 1024 bytes
                        // total/max*100 = 25.
                        int pro = (int) ((double) total / max * 100);
                        download_precent = pro;
                        Message message = myHandler.obtainMessage(3, pro);
                        myHandler.sendMessage(message);
                    }
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                    inputStream.close();
                    bis.close();

                    Message message = myHandler.obtainMessage(2, tempFile);
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    Message message = myHandler.obtainMessage(4, getString(R.string.get_server_info_fail_check_network));
                    myHandler.sendMessage(message);
                    Log.e(TAG, "run: 更新异常" + e.getLocalizedMessage());
                }
            }
        }.start();
    }

    //安装APK
    private void Instanll(File file, Context context) {
        Log.e(TAG, "Instanll:安装APK " + file.getPath());
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);

        // Nothing is launched for a missing file; the service has already been stopped by then.
        if (!file.exists()) {
            Log.e(TAG, "Instanll: APK不存在");
            return;
        }

        try {
            // Sleeps for one second on the handler's thread before starting the installer.
            Thread.sleep(1000);
            // From API 24 the file goes through the FileProvider whose authority is the package
            // name plus ".fileprovider", and the read grant lets the installer open it.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // Below API 24 a plain file Uri is passed.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "instApp: 安装异常" + e.getLocalizedMessage());
        }
    }

    //请求更新回调
    private OkHttpManager.HttpCallBack mCallBack = new OkHttpManager.HttpCallBack() {
        @Override
        public void onSuccess(Response response) {
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                // OkHttp returns -1 when the length is unknown; then pro comes out negative, the
                // check below never passes and no progress message is sent.
                long fileSize = response.body().contentLength();
                Log.e(TAG, "total------>" + fileSize);
                long fileSizeDownloaded = 0;
                inputStream = response.body().byteStream();

                // Both checks create the same single folder; the second finds it already present
                // unless the first mkdir failed.
                File f = new File(FILE_PATH);
                if (!f.exists()) {
                    f.mkdir();
                }
                File f2 = new File(FILE_PATH);
                if (!f2.exists() && !f2.isDirectory()) {
                    f2.mkdir();
                }
                tempFile = new File(FILE_PATH, url.substring(url.lastIndexOf("/") + 1));
                Log.e(TAG, "run: 下载APK==" + tempFile.getPath());
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                tempFile.createNewFile();
                download_precent = 0;
                fos = new FileOutputStream(tempFile);
                // A 1 MB buffer means each read returns at most that many bytes.
                byte[] buffer = new byte[1024 * 1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileSizeDownloaded += len;
                    isUpdate = true;
                    fos.write(buffer, 0, len);
                    // With fileSize 2,000,000 and 1,048,576 bytes read, 0.524 * 100 gives pro 52.
                    int pro = (int) ((fileSizeDownloaded / (float) fileSize) * 100);
                    // Posting only when the whole percent rises caps progress messages at about
                    // 101 per download, however small the reads are.
                    if (download_precent < pro) {
                        download_precent = pro;
                        Message message = myHandler.obtainMessage(3, pro);
                        myHandler.sendMessage(message);
                    }
                }
                // Cleared before message 2 is handled, so isUpdate is already false while the file
                // is being flushed.
                isUpdate = false;
                fos.flush();
                // Message 2 carries the file that will be installed.
                Message message = myHandler.obtainMessage(2, tempFile);
                myHandler.sendMessage(message);
            } catch (IOException e) {
                Log.e(TAG, "异常1" + e.toString());
                Message message = myHandler.obtainMessage(4, getString(R.string.get_server_info_fail_check_network));
                myHandler.sendMessage(message);
            } finally {
                // Closes both streams whether writing finished or failed.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "异常2" + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "请求异常" + e.getLocalizedMessage());
            //toast 提示
            Message message = myHandler.obtainMessage(4, getString(R.string.get_server_info_fail_check_network));
            myHandler.sendMessage(message);
        }
    };

    //更新进度
    class MyHandler extends Handler {
        /**
         * Context used for toasts and for starting the installer; onStartCommand passes the
         * service itself.
         */
        private Context context;

        public MyHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) return;
            switch (msg.what) {
                case 3:
                    Log.e(TAG, "handleMessage: " + download_precent);
                    // Case 3 ignores msg.obj and reads the shared field instead.
                    mBuilder.setProgress(100, download_precent, false);
                    mBuilder.setContentText("已下载" + download_precent + "%");
                    nm.notify(notificationId, mBuilder.build());
                    break;
                case 2:
                    Log.e(TAG, "handleMessage: 下载完成");
                    isUpdate = false;
                    download_precent = 0;
                    // The notification is removed before stopSelf so it does not stay when the
                    // service ends.
                    nm.cancel(notificationId);
                    // stopSelf runs before the install call, but Instanll still runs to the end in
                    // this call because it uses the context and file it has been given.
                    UpdateService.this.stopSelf();
                    Instanll((File) msg.obj, context);
                    break;
                case 4:
                    // Case 4 removes the notification but keeps the service running.
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    isUpdate = false;
                    nm.cancel(notificationId);
                    break;
                // Case 0 only shows msg.obj as a toast and changes no state.
                case 0:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
