/*
 * Sets up the app only in the process named after the package: global device settings and native
 * libraries, the MyDeviceBiz device manager, the message service, the OkGo HTTP client and page
 * analytics. A lifecycle callback counts started activities against stopped ones and tells
 * MyDeviceBiz to disconnect once none is visible. The static myApplication and the myBiz field are
 * set only after the main-process check passes.
 */
package com.selnelor.dashcam.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.biz.MyDeviceBiz;
import com.lzy.okgo.OkGo;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.OkHttpClient;

public class DashCamApp extends Application {
    public static DashCamApp myApplication;
    MyDeviceBiz myBiz ;
    @Override
    public void onCreate() {
        super.onCreate();
        // In any other process the rest of set-up is skipped, so myApplication and myBiz stay null
        // there.
        if(!isMainPid()){
            return;
        }
        myApplication = this;
        DeviceType.setCurrentDevice(DeviceType.DRIVING_RECORD);
        GlobalData.initFileDataPath(getApplicationContext());
        GlobalData.loadLibrarys();
        
        // The constructor loads the saved devices and registers on EventBus; init then makes the
        // first saved device current and posts the first StartTimerProc, which starts the
        // three-second connection loop. init relies on the registration made in the constructor.
        myBiz = new MyDeviceBiz(this);
        myBiz.init();
        startService(new Intent(this,MessageService.class));
        //OkGo 设置
        //必须调用初始化
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkGo must be initialised with the application before use; failed requests are retried up
        // to 3 times.
        OkGo.getInstance().init(this)                            //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置OkHttpClient，不设置将使用默认的
                .setRetryCount(3);
        // AUTO mode lets the analytics library record activity pages by itself.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Each start is matched by a decrement in onActivityStopped.
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When the count reaches zero, no activity is visible and the device connection is
                // dropped; not so when the activity is only made anew, as on rotation. The clamp
                // to 0 keeps an unmatched stop from driving the count negative.
                activityCount--;
                if (activityCount <= 0 && !activity.isChangingConfigurations()) {
                    activityCount = 0;
                    // 不可见.
                    getMyBiz().disConnect();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
    /**
     * Depends on myApplication, which is set only in the main process once onCreate has run.
     */
    public static Context getContext() {
        return myApplication.getApplicationContext();
    }
    public MyDeviceBiz getMyBiz() {
        return myBiz;
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. The entries there end in NUL bytes, and trim
     * removes these because they sort below the space character. Any failure is printed and gives
     * null, and the reader is closed in every case.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/"+pid+"/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Number of started activities minus stopped ones, updated by the callbacks registered in
     * onCreate.
     */
    int activityCount = 0;
    /**
     * 判断主进程
     * @return Boolean
     */
    private boolean isMainPid() {
        String packageName = getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        // A null name, from a failed /proc read, counts as the main process, so full set-up still
        // runs.
        return processName == null || processName.equals(packageName);
    }
}
