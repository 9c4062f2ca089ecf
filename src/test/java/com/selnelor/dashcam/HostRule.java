package com.selnelor.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.application.DashCamApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.camera.StandInCamera;
import standin.update.StandInUpdateServer;

/**
 * The host of a run: the stand-in camera on 127.0.0.1:80, the update server, and a phone whose
 * Wi-Fi (127.0.0.2, a camera SSID) puts the camera at 127.0.0.1, with its permissions granted and
 * its external storage mounted.
 */
public class HostRule extends ExternalResource {
    public static final String CAMERA_SSID = "CVR-0001";
    /**
     * The phone's shared storage, one for the whole run as on a phone: classes keep paths under
     * it in constants made when they first load.
     */
    private static final Path STORAGE = new File("target/phone-storage").getAbsoluteFile().toPath();
    public StandInCamera camera;
    public StandInUpdateServer updates;
    private final int serverVersion;
    /** Screens started and not yet stopped: stopped after the test, so their timers end with it. */
    private final Set<Activity> started = ConcurrentHashMap.newKeySet();
    /** The service that DashCamApp starts; Robolectric only records the start, so the host runs it. */
    private ServiceController<MessageService> messages;

    public HostRule(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    public HostRule() {
        this(1);
    }

    @Override
    protected void before() throws Throwable {
        camera = new StandInCamera("127.0.0.1", 80, Files.createTempDirectory("camera").toFile());
        camera.start();
        updates = new StandInUpdateServer(serverVersion);
        updates.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        joinWifi(CAMERA_SSID);
        // FileProvider keeps the storage roots it first saw; each test has storage of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        messages = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            public void onActivityStopped(Activity activity) {
                started.remove(activity);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    protected void after() {
        messages.destroy();
        for (Activity activity : started) {
            new Instrumentation().callActivityOnStop(activity);
        }
        // What the test and the stopped screens set going (a timer's last tick, the unregister as
        // the app leaves the screen) reaches this test's camera, not the next one's.
        for (long end = System.currentTimeMillis() + 40_000; appIsRunning() && System.currentTimeMillis() < end; ) {
            LockSupport.parkNanos(10_000_000);
        }
        camera.stop();
        StandInCamera.deleteTree(camera.root);
        updates.stop();
        DashCamApp app = DashCamApp.myApplication;
        if (app != null && EventBus.getDefault().isRegistered(app.getMyBiz())) {
            EventBus.getDefault().unregister(app.getMyBiz());
        }
    }

    /** Whether a thread other than the test's own is in the app's code. */
    private static boolean appIsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.selnelor.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The camera as DeviceManageActivity.guessDeviceIP finds it for the phone at 127.0.0.2. */
    public static CameraDevice cameraFound() {
        GlobalData.CAMERA_DEVICE = new CameraDevice("127.0.0.1");
        GlobalData.DEFAULTE_IP = "127.0.0.1";
        GlobalData.CAMERA_DEVICE.clientIP = "127.0.0.2";
        return GlobalData.CAMERA_DEVICE;
    }

    /** The phone is connected to the network ssid with the address 127.0.0.2. */
    public static void joinWifi(String ssid) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper in steps of 100 ms until done holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier done, Duration limit) throws InterruptedException {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /** Every text shown in the latest dialog, joined. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the screen of activity to target/screens/name, where a person can look at it. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
