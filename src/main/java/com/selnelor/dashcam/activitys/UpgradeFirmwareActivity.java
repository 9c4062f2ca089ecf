/*
 * Lists the firmware packages stored on the phone that match the connected camera, checks the
 * chosen package's header with the camera, and uploads it while a progress dialog is shown.
 * onStart fills the list with matching package names. A row's button starts a worker thread that
 * reads the header, asks the camera for an offset and unit size, and hands the file to
 * UpgradeDevice. Progress and results come back as messages, from the upload listener and from the
 * worker thread, to one Handler that updates or dismisses the dialog and shows toasts. The worker
 * thread stores the path, file, model, version, offset and unit size in activity fields rather
 * than in locals.
 */
package com.selnelor.dashcam.activitys;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class UpgradeFirmwareActivity extends Activity {
    private static final String TAG = "UpgradeFirmwareActivity";
    private ListView listViewPackage;
    private ProgressDialog progressDialog;
    /**
     * Codes for the messages handled below. The listener and the worker thread send them, and the
     * same handler is also given to the upload manager.
     */
    private static final int MSG_UPLOAD_PROGRESS = 10001;
    private static final int MSG_UPLOAD_SUCCESS = 10002;
    private static final int MSG_UPLOAD_FAILED = 10003;
    private static final int MSG_UPLOAD_CANCELED = 10004;
    private static final int MSG_CHECK_UPGRADEPKT_INFO = 10005;
    private static final int MSG_CHECK_UPGRADEPKT_NAME_ERROR = 10006;
    private static final int MSG_UPLOAD_SD_ERROR = 10008;
    private UpgradeDevice upgradeManager;
    /**
     * Set from the tapped row before the worker thread starts, and read by that thread.
     */
    private String pathname = null;
    /**
     * Taken from the camera's reply and passed as strings to upload.
     */
    private String offset = null;
    private String unitsize = null;
    /**
     * Parsed from the package header by the worker thread. Both stay in the fields after a run
     * until the next run overwrites them.
     */
    private String hardwareModel = null;
    private String softversion = null;
    private File file = null;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it runs its messages on that thread. Background code posts here instead of touching views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_PROGRESS:
                    // arg1 carries the total and arg2 the amount sent, as packed in onUploading.
                    // For example, max 2048 and value 512 fills a quarter of the bar.
                    progressDialog.setMax(msg.arg1);
                    progressDialog.setProgress(msg.arg2);
                    break;
                case MSG_UPLOAD_SUCCESS:
                    progressDialog.dismiss();
                    ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.upload_success);
                    Intent intent = new Intent(UpgradeFirmwareActivity.this, DeviceManageActivity.class);
                    // If DeviceManageActivity is already in the task, CLEAR_TOP closes the
                    // activities above it, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case MSG_UPLOAD_FAILED:
                    progressDialog.dismiss();
                    ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.upload_failed);
                    break;
                case MSG_UPLOAD_CANCELED:
                    // A cancel gets no toast and no dialog call here.
                    break;
                case MSG_CHECK_UPGRADEPKT_INFO:
                    progressDialog.dismiss();
                    ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.check_pkt_failed);
                    break;
                case MSG_CHECK_UPGRADEPKT_NAME_ERROR:
                    progressDialog.dismiss();
                    ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.check_pkt_name_failed);
                    break;
                case MSG_UPLOAD_SD_ERROR:
                    progressDialog.dismiss();
                    ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.event_sdcard_not_exist);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Turns UpgradeDevice callbacks into handler messages, so the callbacks may arrive on any
     * thread.
     */
    private final UpgradeDevice.UploadListener uploadListener = new UpgradeDevice.UploadListener() {

        @Override
        public void onUploading(int maxValue, int value) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_UPLOAD_PROGRESS;
            msg.arg1 = maxValue;
            msg.arg2 = value;
            handler.sendMessage(msg);
        }

        @Override
        public void onUploadSuccess() {
            Message msg = handler.obtainMessage();
            msg.what = MSG_UPLOAD_SUCCESS;
            handler.sendMessage(msg);
        }

        @Override
        public void onUploadFailed() {
            Message msg = handler.obtainMessage();
            msg.what = MSG_UPLOAD_FAILED;
            handler.sendMessage(msg);
        }

        public void onUploadCanceled() {
            Message msg = handler.obtainMessage();
            msg.what = MSG_UPLOAD_CANCELED;
            handler.sendMessage(msg);
        }
    };

    String[] packages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_firmware);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        // The listener is set once here. The handler is attached later, on each button tap.
        upgradeManager = new UpgradeDevice();
        upgradeManager.setUploadListener(uploadListener);

        listViewPackage = (ListView) findViewById(R.id.listViewPackage);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.upload_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside touches do not close it, so while it is shown it covers the list and
        // only the negative button acts.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeManager.stopUpload();
                    }
                });
    }

    @Override
    protected void onStart() {
        // Runs on each onStart, so the list is rebuilt every time the activity becomes visible
        // again and picks up packages added in the meantime. Matching uses the connected camera's
        // attributes from GlobalData.
        packages = UpgradeDevice.getMatchedFirmware(this, GlobalData.CAMERA_DEVICE.deviceAttr);
        LocalFirmwareAdapter adapter = new LocalFirmwareAdapter(UpgradeFirmwareActivity.this);
        adapter.setDataSource(packages);
        listViewPackage.setAdapter(adapter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Adapter over an array of package file names. setDataSource must be called before the list
     * asks for its count.
     */
    class LocalFirmwareAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;
        private String[] packages;

        public LocalFirmwareAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        public void setDataSource(String[] data) {
            packages = data;
        }

        @Override
        public int getCount() {
            return packages.length;
        }

        @Override
        public Object getItem(int position) {
            return packages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
            // reuses the cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.local_firmware_item, null);
                holder = new ViewHolder();
                holder.textFirmwareName = (TextView) convertView.findViewById(R.id.textFirmwareName);
                holder.btnUpgradeFirmware = (Button) convertView.findViewById(R.id.btnUpgradeFirmware);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textFirmwareName.setText((String) getItem(position));
            // The listener is set again on each bind because a recycled row may now show a
            // different position.
            holder.btnUpgradeFirmware.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filename = (String) getItem(position);
                    // The row's file name is appended to the upgrade folder path as it stands.
                    pathname = UpgradeDevice.getUpgradePath(mContext) + filename;
                    upgradeManager.setHandler(handler);
                    // Shown before the thread starts, so the dialog covers the list during the
                    // header check as well as the upload.
                    progressDialog.show();

                    // File reading and the camera requests run off the main thread. Every outcome
                    // is reported by a message rather than by touching views.
                    new Thread() {
                        @Override
                        public void run() {
                            // check have sdcard
                            if (GlobalData.CAMERA_DEVICE.getSdCardInfo() == -1) {
                                // A getSdCardInfo result of -1 is treated as no card in the
                                // camera, and the package is not read.
                                handler.sendEmptyMessage(MSG_UPLOAD_SD_ERROR);
                                return;
                            }

                            file = new File(pathname);
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);
                                // Only the first 1024 bytes are read, and one read call may fill
                                // less. Any bytes it leaves unfilled stay zero.
                                byte[] buf = new byte[1024];
                                fis.read(buf);
                                // Decoding uses the platform's default charset.
                                String head = new String(buf, Charset.defaultCharset());
                                // These offsets count characters of the decoded text, so the
                                // header must decode to at least 145 characters. A shorter one
                                // throws here, and the package is refused below.
                                String filehardwareModel = head.substring(18, 80);
                                // The model is characters 18 to 79 (62 characters) and the version
                                // is characters 80 to 144 (65 characters). The filter then keeps
                                // only letters, digits and hyphens, so padding and zero bytes drop
                                // out.
                                String filesoftversion = head.substring(80, 145);
                                hardwareModel = filehardwareModel.replaceAll("[^0-9a-zA-Z-]", "");
                                softversion = filesoftversion.replaceAll("[^0-9a-zA-Z-]", "");
                                String softversiontmp = "";
                                // A header whose model or version field holds no allowed character
                                // is refused as a bad package name.
                                if ("".equals(hardwareModel) || "".equals(softversion) || hardwareModel == null
                                        || softversion == null) {
                                    handler.sendEmptyMessage(MSG_CHECK_UPGRADEPKT_NAME_ERROR);
                                    return;
                                }
                                // Builds the version sent to the device: each of the first four
                                // characters, each followed by a dot, then the last eight
                                // characters.
                                String[] res = softversion.substring(0, 4).split("");
                                for (int i = 0; i < res.length; i++) {
                                    softversiontmp += res[i] + ".";
                                }
                                // A version shorter than eight characters throws here, and the
                                // catch drops it.
                                softversion = softversiontmp + softversion.substring(softversion.length() - 8, softversion.length());
                            } catch (Exception e) {
                                // Any failure while reading, decoding or cutting the header ends
                                // here, the substring calls included.
                                e.printStackTrace();
                                // No version is left from this read or an earlier package's.
                                softversion = null;
                            } finally {
                                // The stream is closed on every path, including the early return
                                // after an empty model or version.
                                try {
                                    if (null != fis) {
                                        fis.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Catches a read or a header that failed.
                            if (hardwareModel == null || softversion == null) {
                                handler.sendEmptyMessage(MSG_CHECK_UPGRADEPKT_NAME_ERROR);
                                return;
                            }
                            // Sends the camera at the device's IP the model, the trimmed version
                            // and the file size in bytes as a decimal string. A null reply is
                            // reported as a failed package check.
                            Map<String, String> map = CameraDevice.checkupgradepktinfo(GlobalData.CAMERA_DEVICE.ip,
                                    hardwareModel, softversion.trim(), String.valueOf(file.length()));
                            if(map != null){
                                // The values are read from the reply by these keys and passed on
                                // unchanged.
                                offset = map.get("offset");
                                unitsize = map.get("unitsize");
                            }
                            if (map == null){
                                handler.sendEmptyMessage(MSG_CHECK_UPGRADEPKT_INFO);
                                return;
                            } else if (Integer.valueOf(offset) > file.length()) {
                                handler.sendEmptyMessage(MSG_CHECK_UPGRADEPKT_NAME_ERROR);
                                return;
                            } else {
                                // From here on, progress and the result arrive through
                                // uploadListener.
                                upgradeManager.upload(file,offset,unitsize);
                            }
                        }
                    }.start();
                }
            });
            return convertView;
        }

        /**
         * Caches a row's views in its tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView textFirmwareName;
            Button btnUpgradeFirmware;
        }
    }
}
