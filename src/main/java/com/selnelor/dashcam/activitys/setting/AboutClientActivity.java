/*
 * Lets the user check a remote update listing for a newer build of this app and hands the download
 * to UpdateService. A tap fetches the listing with OkHttpManager unless UpdateService.isUpdate is
 * set. The callback stores the body in serverInfo and posts a message to the handler, which parses
 * the JSON, compares the "CVR708" entry's versionCode with the installed one and offers an
 * AppUpdateDialog. Confirming sets FILE_NAME, removes any old APK and starts the service.
 * mCallBack can write a download straight to FILE_NAME and report progress through the same
 * handler, and instApp then opens the package installer on that file.
 */
package com.selnelor.dashcam.activitys.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.server.UpdateService;
import com.selnelor.dashcam.utils.OkHttpManager;
import com.selnelor.dashcam.utils.Tool;
import com.selnelor.dashcam.widget.AppUpdateDialog;
import com.selnelor.dashcam.widget.ProLoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看应用
 */

public class AboutClientActivity extends Activity {

    String TAG = "AboutClientActivity";
    /**
     * Resolved once, when the class loads, under the root of external storage; every APK path is
     * built from it.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() +"/DVRCam/update/";
    private TextView textClientVersion = null;
    private TextView textBuildDate = null;
    private TextView textCheckUpdate = null;
    private ImageView ibback = null;
    private TextView ibtvTitle = null;
    private PackageManager packageManager = null;
    private PackageInfo packageInfo = null;
    private AppUpdateDialog updateDialog;
    /**
     * Handler codes for the listing request. They share handleMessage with codes 0 (progress), 4
     * (failure) and 100 (download done), so any new code must avoid those values.
     */
    private static final int MSG_GET_SERVER_INFO_SUCCESS =1001;
    private static final int MSG_GET_SERVER_INFO_FAILED =1002;
    /**
     * Body of the last listing response, read by the handler on MSG_GET_SERVER_INFO_SUCCESS; it is
     * null when reading the body failed.
     */
    private String serverInfo;
    private ProLoadingDialog proLoadingDialog;
    private String updateUrl = "http://update.example:6688/update/CVR_Update.html";
    /**
     * Full APK path shared by doSure, mCallBack and instApp. It is assigned only when the user
     * confirms an update, so the download callback and the installer depend on that having
     * happened first.
     */
    String FILE_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_client);

        // Must be set before setTextViews, which reads the package info through it.
        packageManager = this.getPackageManager();
        findViews();
        setTextViews();
        // Both dialogs are created once here and reused for every check and download.
        updateDialog = new AppUpdateDialog(this);
        proLoadingDialog = new ProLoadingDialog(this);


        //查看更新信息以及下载安装
        textCheckUpdate.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 点击查看更新
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While UpdateService.isUpdate is true, no new request is made and the user only sees
            // a toast.
            if (!UpdateService.isUpdate) {
                OkHttpManager.getInstance().getUrl(updateUrl, new OkHttpManager.HttpCallBack() {
                    @Override
                    public void onSuccess(Response response) {
                        try {
                            // The body is stored in the shared serverInfo field before the handler
                            // is told, so the field is already filled when the message arrives.
                            serverInfo = response.body().string();
                            Log.e(TAG,"onSuccess: "+serverInfo);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Nothing of an earlier check is taken for this one.
                            serverInfo = null;
                        }
                        // Sent even when reading failed; the handler then finds serverInfo empty
                        // and shows the network toast instead of parsing.
                        handler.sendEmptyMessage(MSG_GET_SERVER_INFO_SUCCESS);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed request only shows a toast; serverInfo keeps its earlier value,
                        // but nothing reads it for this code.
                        handler.sendEmptyMessage(MSG_GET_SERVER_INFO_FAILED);
                    }
                });
            } else {
                Tool.showToast(AboutClientActivity.this,getString(R.string.is_app_update));
            }

        }
    };


    //下载回调
    private OkHttpManager.HttpCallBack mCallBack = new
            OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    InputStream is = null;
                    // Reads up to 1 MB at a time, and each read posts one progress message.
                    byte[] buf = new byte[1024*1024];
                    FileOutputStream fos = null;
                    int len = 0;
                    long total = 0;
                    try {
                        // The total length is read first because every progress percentage is
                        // computed against it.
                        long contentLength = response.body().contentLength();
                        Log.e(TAG,"total------>"+contentLength);
                        is = response.body().byteStream();
                        // Creates the download folder when it is missing; mkdir creates only the
                        // last level of the path.
                        File dir = new File(FILE_PATH);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        // Writes to FILE_NAME, so doSure must already have set it; a file already
                        // at that path is overwritten.
                        File file = new File(FILE_NAME);
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf))!=-1) {
                            total += len;
                            fos.write(buf, 0, len);
                            Message msg = new Message();
                            msg.what = 0;
                            // Example: with contentLength 4,000,000 and 1,048,576 bytes written,
                            // 1048576 / 4000000 = 0.262, times 100 is 26.2, which the cast cuts to
                            // 26.
                            msg.obj = (int) ((total / (float)contentLength) * 100);
                            handler.sendMessage(msg);
                        }
                        fos.flush();
                        // Code 100 is posted only after every byte has been written and flushed,
                        // and the handler then calls instApp.
                        handler.sendEmptyMessage(100);
                    } catch (IOException e) {
                        Log.e(TAG,"异常1"+e.toString());
                        // Any read or write error posts code 4, which shows the network toast and
                        // dismisses the progress dialog.
                        handler.sendEmptyMessage(4);
                    } finally {
                        // Both streams are closed on success and on failure; an error while
                        // closing is only logged.
                        try {
                            if (is != null)
                                is.close();
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            Log.e(TAG,"异常2"+e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG,"请求异常"+e.getLocalizedMessage());
                    // A failed download request ends the same way as a write error, through code
                    // 4.
                    handler.sendEmptyMessage(4);
                }
            };
    /**
     * Built without a looper argument, so it uses the looper of the thread that constructs the
     * activity, the main thread, and runs every case there whichever thread sent the message.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // obj holds the Integer boxed in mCallBack and is unboxed here for the dialog.
                    int progress = (int) msg.obj;
                    proLoadingDialog.setProgress(progress);
                    break;
                case 4:
                    ToastManager.displayToast(AboutClientActivity.this, R.string.get_server_info_fail_check_network);
                    proLoadingDialog.dismiss();
                    break;
                case 100:
                    // Reached only after a complete download, so instApp finds the finished file
                    // at FILE_NAME.
                    instApp();
                    break;
                case MSG_GET_SERVER_INFO_SUCCESS:
                    // A null or empty serverInfo falls through to the network-failure toast below.
                    if (!TextUtils.isEmpty(serverInfo)) {
                        JSONObject info = null;
                        try {
                            info = new JSONObject(serverInfo);
                            // optInt gives 0 when "code" is missing, so a listing without it is
                            // treated as success. Any other code, or a missing or empty "apps"
                            // array, ends the case with no message to the user.
                            int code = info.optInt("code");
                            if(code ==0){
                                JSONArray array = info.optJSONArray("apps");
                                if(array!=null&&array.length()>0){
                                    for (int i=0;i<array.length();i++){
                                        // getJSONObject, getString and getInt throw JSONException
                                        // on a missing key or a wrong type. That stops the loop
                                        // and shows the network toast.
                                        JSONObject object = array.getJSONObject(i);
                                        String appName = object.getString("appName");
                                        // Only entries named "CVR708" are considered; if several
                                        // match, each is compared and may open its own dialog.
                                        if (appName.equals("CVR708")) {
                                            int versionCode =  Tool.getVersionCode(AboutClientActivity.this);
                                            final int serviceVersionCode = object.getInt("versionCode");
                                            Log.e(TAG, "handleMessage: " + versionCode + "服务器版本号：" + serviceVersionCode);
                                            // Example: installed 12 and server 13 opens the
                                            // dialog; a server value of 12 or lower shows the
                                            // up-to-date toast.
                                            if (versionCode < serviceVersionCode) {
                                                final String apkUrl = object.getString("apkUrl");
                                                String updateInfo = object.getString("updateInfo");
                                                updateDialog.showDialog(getString(R.string.app_name),updateInfo,new AppUpdateDialog.OnClickCallBack() {
                                                    @Override
                                                    public void doSure() {
                                                        // An empty apkUrl makes confirming do nothing: no
                                                        // path is set and no service is started.
                                                        if (!TextUtils.isEmpty(apkUrl)) {
                                                            // The result is FILE_PATH followed by "CVR708.apk".
                                                            FILE_NAME = FILE_PATH+appName + ".apk";
                                                            File file = new File(FILE_NAME);
                                                            File parentFile = file.getParentFile();
                                                            // mkdirs creates every missing directory in the
                                                            // path, not only the last one.
                                                            if(!parentFile.exists()){
                                                                parentFile.mkdirs();
                                                            }

                                                            // Removes any file left from an earlier download so
                                                            // it does not stay at the path.
                                                            if(file.exists()){
                                                                file.delete();
                                                            }
                                                            // The URL reaches UpdateService only as the "apkUrl"
                                                            // extra; FILE_NAME is not passed along.
                                                            Intent intent = new Intent(getApplicationContext(), UpdateService.class);
                                                            intent.putExtra("apkUrl",apkUrl);
                                                            startService(intent);
                                                        }

                                                    }
                                                });
                                            } else {
                                                Toast.makeText(AboutClientActivity.this,R.string.to_update_info,Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastManager.displayToast(AboutClientActivity.this, R.string.get_server_info_fail_check_network);
                        }
                    } else {
                        ToastManager.displayToast(AboutClientActivity.this, R.string.get_server_info_fail_check_network);
                    }
                    break;
                case MSG_GET_SERVER_INFO_FAILED:
                    ToastManager.displayToast(AboutClientActivity.this, R.string.get_server_info_fail_check_network);
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private void instApp() {
        Log.e(TAG,"安装apk :"+FILE_NAME);
        File file = new File(FILE_NAME);
        // Dismissed before the existence check, so the progress dialog closes even when no file is
        // found.
        proLoadingDialog.dismiss();
        if (!file.exists()) {
            Log.e(TAG,"安装apk 不存在");
            return;
        }
        Log.e(TAG,"安装apk");
        Intent instAPK = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            //如果在Android7.0以上,使用FileProvider获取Uri
            instAPK.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared for the app, with a path that
            // covers FILE_PATH, or getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.jwd.philips.hisi.cvr.fileprovider", file);
            instAPK.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            instAPK.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            instAPK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Started from the application context rather than the activity, which is why both
        // branches set FLAG_ACTIVITY_NEW_TASK.
        getApplicationContext().startActivity(instAPK);
    }



    private void findViews() {
        textClientVersion = (TextView) findViewById(R.id.textClientVersion);
        textBuildDate = (TextView) findViewById(R.id.textBuildDate);
        textCheckUpdate = (TextView) findViewById(R.id.textCheckUpdate);
        ibback = (ImageView) findViewById(R.id.ibback);
        ibtvTitle = (TextView) findViewById(R.id.ibtvTitle);
        ibback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ibtvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setTextViews() {
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            String version = packageInfo.versionName;
            // Example: versionName "1.5-build-ABCDEFGH" gives dashIndex 3, the version "1.5" and
            // the build text "ABCDEFGH", its last eight characters.
            int dashIndex = version.indexOf('-');
            // With no dash, or with a dash at index 0, both views keep their layout text.
            if (dashIndex > 0) {
                //version number
                String versionNumber = version.substring(0, dashIndex);
                //buildDate
                int buildDateLen = 8;
                // The build date is taken as the last eight characters of the whole name, however
                // long the text after the dash is.
                int startIndex = version.length() - buildDateLen;
                String buildDate = version.substring(startIndex);

                textClientVersion.setText("V" + versionNumber);
                textBuildDate.setText(buildDate);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, both views keep their layout text.
            e.printStackTrace();
        }

    }
}
