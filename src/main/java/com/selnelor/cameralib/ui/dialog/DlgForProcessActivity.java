/*
 * Shows a progress dialog that deletes or downloads a batch of camera files on a background
 * thread, chosen by the intent's "progressType" (1 delete, 2 download). The path list is taken
 * from GlobalData, which is then cleared. Worker threads post messages to the handler, which
 * updates the text and progress bar, shows the download outcome and finishes the activity. Delete
 * results return through setResult plus GlobalData.setArrayInt. The bUndoOperate flag, set by the
 * cancel button or back key, is polled by both worker loops so they stop after the current file.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.cameralib.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DlgForProcessActivity extends Activity {
    private static final String TAG = "DlgForProcessActivity";
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnCancel;
    /**
     * Device file paths for this run; read and finally cleared by the worker thread, while the
     * handler reads its size for the message text.
     */
    private ArrayList<String> mListStrPath;
    /**
     * Optional task IDs matched to mListStrPath by index; may be null, in which case a delete
     * success is recorded only in bDeleteSuccess.
     */
    private ArrayList<Integer> mListID;
    /**
     * IDs whose deleteFile call returned 0; passed back through GlobalData rather than the result
     * intent.
     */
    private ArrayList<Integer> mListDeleteID = new ArrayList<Integer>();
    private int mProgressType;

    private ProgressBar mDownloadProcess;
    private String strSSID;

    private boolean bDeleteSuccess = false;
    private boolean bUndoOperate = false;
    /**
     * With value 2, a downloaded file never replaces an existing local file; a "_N" suffix is
     * added instead.
     */
    private int mOption;
    /**
     * Suffix picked by the last option-2 rename in downloadImage; the next loop pass in
     * startDownlaod uses it for the cache-copy name and then resets it to 0.
     */
    private int mRenameCount;

    private static final int DELETE_PROCESS = 0;   //正在删除
    private static final int DELETE_FINISH = 1;    //删除结束
    private static final int DOWNLOAD_FINISH = 2;  //下载结束
    private static final int DOWNLOAD_CANCEL = 3;  //下载取消
    private static final int DOWNLOAD_TOTAL_PROCESS = 4; //总的下载进度
    private static final int DOWNLOAD_PROCESS = 5; //每一个文件的下载进度

    /**
     * Built with the no-argument Handler, so it is bound to the thread creating the activity, the
     * main thread; every view update from the workers goes through here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DELETE_PROCESS:
                    // arg1 is the 1-based index of the file being deleted, e.g. "3 of 10".
                    tvMessage.setText(String.format(getString(R.string.deletefile_msg2), msg.arg1, mListStrPath.size()));
                    break;

                case DELETE_FINISH:
                    // arg1 carries the list size, not the number of files actually deleted.
                    setReturnForResult(msg.arg1);
                    finish();
                    break;
                case DOWNLOAD_TOTAL_PROCESS:
                    String strMsg;
                    // A single file gets a fixed message with no "n of m" counter.
                    if (mListStrPath.size() != 1) {
                        strMsg = String.format(getString(R.string.download_tip), msg.arg1, mListStrPath.size());
                    } else {
                        strMsg = getString(R.string.download_message);
                    }

                    tvMessage.setText(strMsg);
                    break;
                case DOWNLOAD_FINISH:
                    // arg1 is the number of successful files and arg2 the total, so with one file
                    // arg1 is either 1 or 0.
                    if (msg.arg2 == 1) //仅仅下载一个
                    {
                        if (msg.arg1 == 1) {
                            ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_finish2);
                        } else {
                            ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_finish_failed);
                        }
                    } else {
                        ToastManager.displayToast(DlgForProcessActivity.this, String.format(getString(R.string.download_finish), msg.arg1, msg.arg2));
                    }
                    finish();
                    break;
                case DOWNLOAD_CANCEL:
                    ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_cancel);
                    finish();
                    break;
                case DOWNLOAD_PROCESS:
                    // Per-file percentage, 0 to 100, sent only by primary downloads in
                    // downloadImage.
                    mDownloadProcess.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_progress);
        findView();

        // Touches outside the dialog must not close it; the only exits are the cancel button, the
        // back key, or the handler finishing the activity.
        setFinishOnTouchOutside(false);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitPropram();
            }

        });

    }

    /**
     * Sets the stop flag in both modes but finishes the activity only in download mode; the return
     * value tells onKeyDown whether the activity was closed.
     */
    private boolean exitPropram() {
        bUndoOperate = true;
        if (mProgressType == 2) // 下载时，可以取消；删除则不能取消
        {
            finish();
            return true;
        }
        return false;
    }

    private void findView() {

        tvTitle = (TextView) findViewById(R.id.tvDialogTitle);
        tvMessage = (TextView) findViewById(R.id.tvDialogMessage);
        btnCancel = (Button) findViewById(R.id.btnDialogCancel);

        mDownloadProcess = (ProgressBar) findViewById(R.id.download_progressbar);

        Intent intent = getIntent();

        // The list is handed over through GlobalData, and the global is cleared so a later dialog
        // cannot reuse the same list.
        mListStrPath = GlobalData.getArrayPathlist();
        GlobalData.setArrayPathlist(null);

        strSSID = intent.getStringExtra("SSID");

        // A missing extra falls back to 1, the delete mode.
        mProgressType = intent.getIntExtra("progressType", 1);
        switch (mProgressType) {
            case 1:
                mListID = intent.getIntegerArrayListExtra("nTaskIDArray");
                tvTitle.setText(R.string.deletefile_tip);

                mListDeleteID.clear();
                bDeleteSuccess = false;
                mDownloadProcess.setVisibility(View.GONE);
                findViewById(R.id.pbDialogProgress).setVisibility(View.VISIBLE);
                // The delete thread starts immediately, before onCreate returns, so the views must
                // already be found above.
                StartDeleteThread();
                break;
            case 2:
                findViewById(R.id.pbDialogProgress).setVisibility(View.GONE);
                mOption = intent.getIntExtra("option", 1);
                mDownloadProcess.setVisibility(View.VISIBLE);
                tvTitle.setText(R.string.download_title);
                startDownlaod();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes each path on the device in order, posting progress before each attempt; a return of
     * 0 from deleteFile counts as success.
     */
    private void StartDeleteThread() {
        new Thread() {
            @Override
            public void run() {

                for (int i = 0; i < mListStrPath.size(); ++i) {
                    try {
                        Message message = handler.obtainMessage();
                        message.what = DELETE_PROCESS; // 当前删除的图片数量
                        message.arg1 = i + 1;
                        handler.sendMessage(message);


                        String deletePath = mListStrPath.get(i);
                        if (deletePath.endsWith(".LRV")) {
                            // A low-res .LRV preview is deleted through its main video name, e.g.
                            // "clip.LRV" becomes "clip.MP4".
                            deletePath = deletePath.substring(0, deletePath.length() - 4) +
                                    ".MP4";
                        }
                        // When the path holds the local download prefix, that many leading
                        // characters are cut off so the device receives a device-relative path.
                        if (deletePath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) //截取路径:去掉下载路径前缀
                        {
                            deletePath = deletePath.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());
                        }
                        if (GlobalData.CAMERA_DEVICE.deleteFile(deletePath) == 0) {
                            if (mListID != null) {
                                mListDeleteID.add(mListID.get(i));
                            } else {
                                bDeleteSuccess = true;
                            }

                        }
                        // Checked after the attempt, so the file in progress is still deleted
                        // before the loop stops.
                        if (bUndoOperate)//点击取消
                        {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Message message = handler.obtainMessage();
                message.what = DELETE_FINISH;
                // Reports the full list size even when the loop stopped early.
                message.arg1 = mListStrPath.size();
                handler.sendMessage(message);
                mListStrPath.clear();

            }
        }.start();
    }

    /**
     * Packs the delete outcome for the caller: dialog type 4, the count, the success flag, and the
     * deleted IDs through GlobalData.
     */
    private void setReturnForResult(int deleteImageCount) {

        Intent intent = new Intent();

        intent.putExtra("dlgType", 4);
        intent.putExtra("imgPathLen", deleteImageCount);

        GlobalData.setArrayInt(mListDeleteID);
        intent.putExtra("bDeleteSuccess", bDeleteSuccess);

        setResult(RESULT_OK, intent);
    }

    /**
     * Downloads one URL into a ".TMP" file and renames it only when the byte count exactly matches
     * Content-Length. strLocalPath is used only as a flag: null means a primary download, which
     * posts progress and, in option 2, picks a free "_N" name; non-null suppresses both.
     */
    private boolean downloadImage(String strImagePath, String strLocalPath) {

        String strImageName = strImagePath.substring(strImagePath.lastIndexOf("/") + 1);
        String strLocalDataPath = null;
        if (GlobalData.localDataPath != null) {
            strLocalDataPath = GlobalData.localDataPath.getAbsolutePath();
        }
        // With no local data directory the method fails before any network call.
        if (strLocalDataPath == null) {
            return false;
        }
        String imageUrl = strImagePath; // 需要抓取的 文件 的路径
        LogHelper.d(TAG, "imageUrl = " + imageUrl);

        String mydir = "";
        if (imageUrl != null && !"".equals(imageUrl)) {
            // Takes the folder after "sd" plus two characters; e.g. "…/sd1/emr/f.MP4" yields
            // "emr/".
            int idx = imageUrl.lastIndexOf("sd");
            String strTemp = imageUrl.substring(idx + 4);
            idx = strTemp.lastIndexOf("/");
            mydir = strTemp.substring(0, idx + 1);
        }
        // 驾驶模式文件保存到前录模式文件夹
        Log.e(TAG, "downloadImage:==== " + mydir);
        // Three device folders are stored under their "front_" local folders.
        if (mydir.equals("emr/")) {
            mydir = "front_emr/";
        }
        if (mydir.equals("norm/")) {
            mydir = "front_norm/";
        }
        if (mydir.equals("photo/")) {
            mydir = "front_photo/";
        }

        // The final name is the download folder plus the remapped folder plus the device file
        // name.
        String dir = strLocalDataPath + "/download/" + mydir; // 本地文件的存储路径
        File fileDir = new File(dir);
        fileDir.mkdirs();
        String strLocalFileName = dir + strImageName;
        LogHelper.d(TAG, "LocalFileName = " + strLocalFileName);

        InputStream is = null; // 连接的输入流
        BufferedOutputStream bos = null; // 输出的相机中文件的文件流
        HttpURLConnection huc = null; // 连接
        int lastPrecent = 0;
        int nProcess = 0;
        // Resets the bar to 0 at the start of each primary download.
        if (strLocalPath == null) {
            Message message = handler.obtainMessage();
            message.what = DOWNLOAD_PROCESS;
            message.arg1 = 0;
            handler.sendMessage(message);
        }
        int nFileLenght = 0;
        File imageFile = null; // 创建要保存到本地的文件
        nProcess = 0;
        LogHelper.d(TAG, "Downloading  " + imageUrl);
        try {
            URL url = new URL(imageUrl);
            huc = (HttpURLConnection) url.openConnection();
            // Connect times out after 5 s and each read after 6 s; either surfaces as an
            // IOException caught below.
            huc.setConnectTimeout(5000);
            huc.setReadTimeout(6000);
            huc.setDoInput(true);
            huc.setDoOutput(false);
            is = new BufferedInputStream(huc.getInputStream());
            // Data goes to a ".TMP" name first, so an interrupted transfer never appears under the
            // final name.
            File tmpFile = new File(strLocalFileName + ".TMP");
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

            byte[] b = new byte[1024];
            int n = -1;
            nFileLenght = 0;
            // Content-Length is -1 when unknown; then the length check below stops the loop after
            // the first chunk, and the count mismatch turns the result into a failure.
            nFileLenght = huc.getContentLength();
            // 只有拿到文件长度后才记录临时文件，之前出错直接返回失败
            imageFile = tmpFile;
            nProcess = 0;
            LogHelper.d(TAG, "nFileLenght = " + nFileLenght);
            while ((n = is.read(b)) != -1) {
                bos.write(b, 0, n);
                bos.flush();
                nProcess += n;
                if (strLocalPath == null) {
                    // Float math avoids integer truncation; e.g. 512000 of 1024000 bytes gives 50.
                    int nPrecent = (int) (1.0f * nProcess / nFileLenght * 100);
                    // Posting only on a change keeps progress messages to about one per percent.
                    if (nPrecent != lastPrecent) {
                        Message message = handler.obtainMessage();
                        message.what = DOWNLOAD_PROCESS; // 当前文件的下载百分比
                        message.arg1 = nPrecent;
                        handler.sendMessage(message);
                        lastPrecent = nPrecent;
                    }
                }
                // Stops once the declared length is reached, even if the server keeps sending.
                if (nProcess >= nFileLenght) {
                    LogHelper.d(TAG, "nProcess = " + nProcess);
                    break;
                }
                // On cancel the byte count stays short of the length, so the partial file is
                // deleted below.
                if (bUndoOperate) {
                    LogHelper.d(TAG, "bUndoOperate = " + bUndoOperate);
                    break;
                }
            }

            is.close();
            bos.close();
            if (huc != null) {
                huc.disconnect();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "MalformedURLException");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "IOException");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (huc != null) {
                    huc.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.d(TAG, "IOException close");
            }
        }

        if (imageFile == null) {
            return false;
        }

        // Success needs the received bytes to equal the declared length, and that length must be
        // non-zero.
        if (nProcess == nFileLenght && nFileLenght != 0) {
            // Any option other than 2 renames straight to the target name with no collision check.
            if (mOption != 2) {
                if (!imageFile.renameTo(new File(strLocalFileName)))
                {
                    LogHelper.d(TAG, "rename " + imageFile.getAbsolutePath() + "failed, unknow OP");
                }
            } else {
                File NewimageFile;
                String strTmp = "";
                String strPath1 = "";     //前半部分
                String strPath2 = "";     //JPG 总头部分
                // Splits at the last dot; e.g. "/d/x.JPG" gives base "/d/x", extension ".JPG" and
                // prefix "/d/x_".
                int idx = strLocalFileName.lastIndexOf(".");
                strTmp = strLocalFileName.substring(idx);//仅为了找到拓展名
                strPath1 = strLocalFileName.substring(0, idx);
                strPath2 = strPath1 + "_";
                if (strLocalPath == null) {
                    mRenameCount = 0;
                    NewimageFile = new File(strLocalFileName);
                    if (NewimageFile.exists()) {
                        // Tries x_1 through x_99 and takes the first free name, recording the
                        // suffix; if all are taken, x_99 is used.
                        for (int i = 1; i < 100; i++) {
                            strLocalFileName = strPath2 + i + strTmp;
                            mRenameCount = i;
                            NewimageFile = new File(strLocalFileName);
                            if (!NewimageFile.exists()) {
                                break;
                            }
                        }
                    }
                }
                if (!imageFile.renameTo(new File(strLocalFileName)))
                {
                    LogHelper.d(TAG, "rename" + imageFile.getAbsolutePath() + " failed");
                }
            }
            // Returns true even if the rename failed; that case is only logged.
            return true;
        } else {
            // An incomplete transfer removes the temp file and reports failure.
            if (imageFile.exists()) // 如果传输没完成，且文件存在则删除文件
            {
                if (!imageFile.delete()) {
                    LogHelper.d(TAG, imageFile.getAbsolutePath() + " delete failed");
                }
            }
            LogHelper.d(TAG, "nFileLenght:" + nFileLenght + ":imageFile.length():" + imageFile.length() + ":nProcess:" + nProcess);
        }
        return false;
    }

    /**
     * For each path, tries three sources in turn: a copy from the SSID cache folder, a download of
     * the small or big variant from the device, then the .THM thumbnail. Successes and attempts
     * are counted, and a summary is posted only when every file was processed without a cancel.
     */
    private void startDownlaod() {
        new Thread() {
            @Override
            public void run() {
                int imageRealCount = 0;
                int imageCount = 0;
                boolean bSuccess = false; // 某一个文件是否下载成功？

                for (int i = 0; i < mListStrPath.size(); ++i) // 下载每一个图片
                {
                    Message message = handler.obtainMessage();
                    message.what = DOWNLOAD_TOTAL_PROCESS;
                    message.arg1 = i + 1;
                    handler.sendMessage(message);

                    String imagePath = mListStrPath.get(i); // 图片文件在设备上的完整路径
                    LogHelper.d(TAG, "strpathFile = " + imagePath);
                    String imageName = ""; // 图片文件名称
                    int idx = imagePath.lastIndexOf("/"); //找到文件名称
                    imageName = imagePath.substring(idx + 1);
                    LogHelper.d(TAG, "imageName = " + imageName + ", mrenamecount = " + mRenameCount);

                    // The cache is keyed by camera SSID and file name, e.g. cache/<SSID>/f.JPG.
                    String strCacheImage = GlobalData.localDataPath.getAbsolutePath() + "/cache/" + strSSID + "/" + imageName; // 本地缓存中的文件路径

                    File tmpfile = null;

                    // 1：从本地缓存文件夹中载入文件
                    String strLocImage = "";
                    if ((tmpfile = new File(strCacheImage)).exists()) {
                        String strLocalDir = "";
                        int idxtemp = imagePath.lastIndexOf("sd");
                        // Starting three characters past "sd" keeps the leading slash; e.g.
                        // "…/sd1/emr/f.MP4" gives "/emr/", which follows "/download" below.
                        strLocalDir = imagePath.substring(idxtemp + 3, imagePath.lastIndexOf("/") + 1);

                        // mRenameCount here comes from the previous file's download, e.g. a prior
                        // rename to "_2" makes this copy "f_2.JPG".
                        if (mOption == 2) //如果多个下载目的相同，也要保证不互相覆盖
                        {
                            if (mRenameCount == 0) {
                                // The last four characters are taken as the extension and replaced
                                // with ".JPG"; e.g. "f.MP4" becomes "f.JPG".
                                strLocImage = GlobalData.localDataPath.getAbsolutePath() + "/download" + strLocalDir + imageName.substring(0, imageName.length() - 4) + ".JPG";
                            } else {
                                strLocImage = GlobalData.localDataPath.getAbsolutePath() + "/download" + strLocalDir + imageName.substring(0, imageName.length() - 4) + "_" + mRenameCount + ".JPG";
                            }
                        } else {
                            strLocImage = GlobalData.localDataPath.getAbsolutePath() + "/download" + strLocalDir + imageName.substring(0, imageName.length() - 4) + ".JPG";
                        }
                        LogHelper.d(TAG, "strCacheImage = " + strCacheImage + ", localPath = " + strLocImage);
                        tmpfile = null;
                        mRenameCount = 0;
                        if (copyFile(strCacheImage, strLocImage)) {
                            bSuccess = true;
                        } else {
                            bSuccess = false;
                        }
                    } else {
                        bSuccess = false;
                    }

                    // 2：从设备下载文件
                    if (!bSuccess) {
                        // The device setting decides which of the two Utility path helpers builds
                        // the URL.
                        if (!GlobalData.CAMERA_DEVICE.isDownloadBigVideo()) {
                            bSuccess = downloadImage(Utility.getSmallFilePath(imagePath), null);
                        } else {
                            bSuccess = downloadImage(Utility.getBigFilePath(imagePath), null);
                        }
                    }

                    // 3：下载 .THM格式文件
                    if (!bSuccess) {
                        String strTmpPath = imagePath; //THM文件的完整路径

                        // The same four-character cut gives the thumbnail name, e.g. "f.MP4"
                        // becomes "f.THM".
                        strTmpPath = strTmpPath.substring(0, strTmpPath.length() - 4); //去掉后四位扩展名
                        strTmpPath += ".THM";
                        // strLocImage is empty unless a cache file existed; being non-null, it
                        // turns off progress messages and rename suffixes in downloadImage.
                        bSuccess = downloadImage(strTmpPath, strLocImage);
                    }
                    LogHelper.d(TAG, "bSuccess = " + bSuccess);
                    ++imageCount;
                    if (bSuccess) {
                        ++imageRealCount;
                    }

                    // A cancel takes effect only after the current file finishes all three
                    // attempts.
                    if (bUndoOperate) {
                        break;
                    }
                }

                // A cancelled run posts nothing here; the activity was already closed by
                // exitPropram.
                if (imageCount == mListStrPath.size() && !bUndoOperate) {

                    Message message = handler.obtainMessage();
                    message.what = DOWNLOAD_FINISH;
                    message.arg1 = imageRealCount;
                    message.arg2 = mListStrPath.size();
                    handler.sendMessage(message);
                }
                mListStrPath.clear();
            }
        }.start();
    }

    /**
     * Copies byte by byte, replacing any existing destination; returns false if the source is
     * missing or any exception occurs, including a missing destination folder.
     */
    private boolean copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        boolean bResult = true;
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                inStream = new FileInputStream(oldPath); //读入原文件
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    // Prints the running byte total after every 1024-byte chunk.
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogHelper.d(TAG, "copyfile");
        return bResult;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys go to the default handling. Back goes there only when exitPropram closed the
        // dialog in download mode; in delete mode it is consumed, and the dialog stays open.
        if (keyCode != KeyEvent.KEYCODE_BACK || exitPropram()) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

}
