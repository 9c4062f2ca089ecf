/*
 * Shows one photo at a time from a copy of the album's path list, loading it off the main thread
 * and posting the bitmap back through mHandler. showImage records which index it loaded, so a late
 * result for a photo the user has already left is recycled instead of shown. getLocalCopy is the
 * single place a camera URL becomes a file, using a temporary file and a rename. Deletion runs on
 * a worker thread; on success the path joins mDeletedList, the activity result is rebuilt, and the
 * view moves to the next photo, or else the previous one, or closes. step decides every move, so
 * non-photo entries are skipped and never displayed.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnelor.cameralib.ui.dialog.ConfirmForActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Photo viewer. It takes the album's paths from GlobalData.getArrayPathlist and starts at extra
 * CurIndex; previous and next step over the photos (.JPG) of that list. A camera photo is fetched
 * into localDataPath/cache/<wifiSSID>/<name> once per viewer (that folder also holds thumbnails,
 * so an older file there is not trusted). Deleted paths go back to the album as dlgType 2 with
 * isDeletefile, imgPathLen and imgPath.
 */
public class SwitchImageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SwitchImageActivity";
    /** Longest side a photo is decoded to, in pixels. */
    private static final int MAX_SIDE = 1600;

    private ArrayList<String> mPathList = new ArrayList<String>();
    private ArrayList<String> mDeletedList = new ArrayList<String>();
    /** Camera photos already fetched by this viewer. */
    private Set<String> mFetched = new HashSet<String>();
    private int mIndex;
    private String mSSID;
    private ImageView ivImage;
    private TextView tvIndex;
    private Bitmap mBitmap;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_image);
        ivImage = (ImageView) findViewById(R.id.ivSwitchImage);
        tvIndex = (TextView) findViewById(R.id.tvSwitchIndex);
        findViewById(R.id.btnSwitchPrev).setOnClickListener(this);
        findViewById(R.id.btnSwitchNext).setOnClickListener(this);
        findViewById(R.id.btnSwitchDelete).setOnClickListener(this);

        if (GlobalData.getArrayPathlist() != null) {
            mPathList.addAll(GlobalData.getArrayPathlist());
        }
        mIndex = getIntent().getIntExtra("CurIndex", 0);
        mSSID = getIntent().getStringExtra("wifiSSID");
        // The result is set before any finish, so the album always receives dlgType 2, with
        // isDeletefile false while nothing has been deleted.
        setDeleteResult();
        if (mIndex < 0 || mIndex >= mPathList.size()) {
            finish();
            return;
        }
        showImage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSwitchPrev) {
            step(-1);
        } else if (v.getId() == R.id.btnSwitchNext) {
            step(1);
        } else if (v.getId() == R.id.btnSwitchDelete) {
            startActivityForResult(new Intent(this, ConfirmForActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked; only a dialog answer of dlgType 3 with oprateType true
        // deletes the photo.
        if (data != null && data.getIntExtra("dlgType", 0) == 3
                && data.getBooleanExtra("oprateType", false)) {
            deleteCurrent();
        }
    }

    @Override
    protected void onDestroy() {
        // The view drops the bitmap before it is recycled, so it never draws a recycled bitmap.
        ivImage.setImageBitmap(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    /** Moves to the nearest photo in the direction given; false when there is none. */
    private boolean step(int direction) {
        // Walks from the neighbour outward and stops at either end. For example, with [a.JPG,
        // b.MOV, c.JPG] and mIndex 0, step(1) skips index 1 and shows index 2. The match is
        // case-sensitive, so ".jpg" entries are skipped.
        for (int i = mIndex + direction; i >= 0 && i < mPathList.size(); i += direction) {
            if (mPathList.get(i).endsWith(".JPG")) {
                mIndex = i;
                showImage();
                return true;
            }
        }
        return false;
    }

    private void showImage() {
        final String path = mPathList.get(mIndex);
        // The index is captured so the posted result can tell whether the user has moved on since
        // loading started.
        final int index = mIndex;
        tvIndex.setText((mIndex + 1) + "/" + mPathList.size());
        new Thread() {
            @Override
            public void run() {
                // getLocalCopy returns null when a download fails, and decode turns that into a
                // null bitmap, so a failure shows pic_fail_img.
                final Bitmap bitmap = decode(getLocalCopy(path));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A stale or late bitmap is recycled here; a screen that is closing never
                        // gets one.
                        if (index != mIndex || isFinishing()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        Bitmap old = mBitmap;
                        mBitmap = bitmap;
                        if (bitmap == null) {
                            ivImage.setImageResource(R.drawable.pic_fail_img);
                        } else {
                            ivImage.setImageBitmap(bitmap);
                        }
                        // The old bitmap is recycled only after the view holds the new one or the
                        // failure image.
                        if (old != null) {
                            old.recycle();
                        }
                    }
                });
            }
        }.start();
    }

    private void deleteCurrent() {
        // This path is read when deletion starts, so it names the photo that was confirmed even if
        // the user steps before the worker finishes.
        final String path = mPathList.get(mIndex);
        new Thread() {
            @Override
            public void run() {
                final boolean deleted = deletePhoto(path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!deleted) {
                            ToastManager.displayToast(SwitchImageActivity.this, R.string.delete_finish_failed);
                            return;
                        }
                        mDeletedList.add(path);
                        setDeleteResult();
                        // The position is looked up again because mIndex may have changed while
                        // the worker ran.
                        int removed = mPathList.indexOf(path);
                        mPathList.remove(removed);
                        // Starting one before the removed slot makes step(1) test the entry that
                        // moved into it. For example, deleting b from [a, b, c] leaves [a, c] with
                        // mIndex 0, and step(1) shows c.
                        mIndex = removed - 1;
                        if (!step(1)) {
                            // With nothing ahead, step(-1) from the removed slot tests the entry
                            // just before it. For example, deleting c from [a, b, c] shows b; if
                            // no photo is left at all, the screen closes.
                            mIndex = removed;
                            if (!step(-1)) {
                                finish();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void setDeleteResult() {
        Intent intent = new Intent();
        intent.putExtra("dlgType", 2);
        intent.putExtra("isDeletefile", !mDeletedList.isEmpty());
        intent.putExtra("imgPathLen", mDeletedList.size());
        // The list is copied, so later deletions do not change an extra that has already been set.
        intent.putStringArrayListExtra("imgPath", new ArrayList<String>(mDeletedList));
        setResult(RESULT_OK, intent);
    }

    /** Deletes a camera photo on the camera (and its cached copy), or a local photo and its .THM. */
    private boolean deletePhoto(String path) {
        if (path.startsWith("http://")) {
            // The camera's download path is stripped to get the name the camera deletes by; a URL
            // without that prefix is passed whole.
            String prefix = GlobalData.CAMERA_DEVICE.getDownloadPath();
            String name = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
            // Any non-zero return from the camera counts as failure, and then nothing is deleted
            // locally.
            if (GlobalData.CAMERA_DEVICE.deleteFile(name) != 0) {
                return false;
            }
            File cache = getCacheFile(path);
            // The photo is gone from the camera by this point, so a failure to delete the cached
            // copy is only logged.
            if (cache != null && cache.exists() && !cache.delete()) {
                Log.d(TAG, cache.getAbsolutePath() + " delete failed");
            }
            return true;
        }
        File file = new File(path);
        // The last four characters are replaced, e.g. "/d/b.JPG" gives "/d/b.THM"; the result of
        // this delete is ignored.
        new File(path.substring(0, path.length() - 4) + ".THM").delete();
        // A file that is already missing counts as deleted.
        return (!file.exists() || file.delete());
    }

    private File getCacheFile(String url) {
        if (GlobalData.localDataPath == null) {
            return null;
        }
        // The file name is the URL's last segment, filed under the current wifiSSID folder.
        return new File(GlobalData.localDataPath,
                "cache/" + mSSID + "/" + url.substring(url.lastIndexOf("/") + 1));
    }

    /**
     * The local file of a photo; a camera photo is downloaded into the cache first. One download
     * at a time, so quick steps back and forth never write the same file twice at once.
     */
    private synchronized String getLocalCopy(String path) {
        if (!path.startsWith("http://")) {
            return path;
        }
        File cache = getCacheFile(path);
        if (cache == null) {
            return null;
        }
        // A cache file left from before this viewer opened is downloaded again, not reused.
        if (mFetched.contains(path) && cache.exists()) {
            return cache.getAbsolutePath();
        }
        cache.getParentFile().mkdirs();
        // Data is written to the temporary file and renamed only when complete, so the cache name
        // never holds a partial photo.
        File tmp = new File(cache.getAbsolutePath() + ".TMP");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(path).openConnection();
            // Connecting may take 5 s and each read may wait 10 s before an IOException ends the
            // attempt.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(10 * 1000);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            long total = 0;
            int len;
            try {
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    total += len;
                }
            } finally {
                in.close();
                out.close();
            }
            long expected = connection.getContentLength();
            // A content length of -1 (unknown) is accepted as complete; otherwise the byte count
            // must match, so a cut-off transfer is rejected.
            complete = expected < 0 || expected == total;
        } catch (IOException e) {
            Log.d(TAG, "download " + path + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any older file at the cache name is removed first so the rename can take its place.
        if (complete && (!cache.exists() || cache.delete()) && tmp.renameTo(cache)) {
            mFetched.add(path);
            return cache.getAbsolutePath();
        }
        // Failure of any kind drops the temporary file and returns null.
        tmp.delete();
        return null;
    }

    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For example, 4000x3000 goes to sample 2 (2000x1500), still over 1600, then 4 (1000x750),
        // which fits.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            // Running out of memory here shows the failure image instead of crashing.
            return null;
        }
    }
}
