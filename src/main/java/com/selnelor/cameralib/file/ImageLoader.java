/*
 * Decodes gallery thumbnails one at a time on a Timer thread and shows them through a Handler.
 * Callers queue RelativeLayouts with decodeSampledBitmapFromResource. Every 50 ms a timer task
 * takes the oldest layout if the previous decode is marked finished. It decodes an image or a
 * video frame into an LruCache keyed by the layout's origin_file tag, then posts the layout to the
 * Handler. The Handler sets the bitmap on child view 3 and a time string on child view 1.
 * listAbsLock guards the queue, and HiDefine.mBmpAbsLock guards cache writes and the view update
 * that reads the cache.
 */
package com.selnelor.cameralib.file;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.Utility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * 缩略图解码、显示.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Static, so every loader instance takes the same lock around its own queue.
     */
    private static final Object listAbsLock = new Object();
    private LruCache<String, Bitmap> myLruCache;
    /**
     * Created by the first queued request and cancelled and nulled by release; a later request
     * creates a new one.
     */
    private Timer timer = null;
    private ArrayList<RelativeLayout> listRelative = new ArrayList<>();
    /**
     * Set false when a layout is taken from the queue. Set true again in getImageThumbnail and in
     * each path of the handler, so the timer waits rather than taking a second layout.
     */
    private boolean bDecodeFinish = true;
    /**
     * Bound to the Looper of the thread that builds the loader. msg.obj is the layout, and
     * msg.arg1 is the value from LocalPathProvider.getFileAttr, which is shown as a duration in
     * seconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RelativeLayout layout;
            HiImageView imageView;
            synchronized (listAbsLock) {
                layout = (RelativeLayout) msg.obj;
                if (layout == null) {
                    bDecodeFinish = true;
                    return;
                }
                // Children are found by fixed ids: 3 for the image view and 1 for the optional
                // time label.
                imageView = layout.findViewById(3);
                if (imageView == null) {
                    bDecodeFinish = true;
                    return;
                }
            }
            synchronized (HiDefine.mBmpAbsLock) {
                // If the bitmap was evicted or removed after the message was sent, the view is
                // left unchanged.
                Bitmap bmp = getBitmapFromMemoryCache((String) layout.getTag(R.string.origin_file));
                if (bmp == null) {
                    bDecodeFinish = true;
                    return;
                }
                imageView.setImageBitmap(bmp);
                TextView txt = layout.findViewById(1);
                if (txt != null) {
                    String strTime = "";
                    DecimalFormat fnum = new DecimalFormat();
                    fnum.applyPattern("00");
                    // For example, arg1 = 125 gives "02:05", and arg1 = 3725 gives "01:02:05".
                    if (msg.arg1 < 60 * 60) {
                        strTime = fnum.format(msg.arg1 / 60) + ":" + fnum.format(msg.arg1 % 60);
                    } else {
                        strTime = fnum.format(msg.arg1 / 60 / 60) + ":" + fnum.format(msg.arg1 % 3600 / 60) +
                                ":" + fnum.format((msg.arg1) % 60);
                    }
                    txt.setText(strTime);
                }
            }

            bDecodeFinish = true;
        }
    };

    public ImageLoader() {
        // The limit is one eighth of the maximum heap in bytes. sizeOf returns each bitmap's byte
        // count, so the cache limits bytes, not entries.
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        myLruCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount(); //api 12
            }
        };
    }

    /**
     * An existing entry for the key is kept, and the new bitmap is not stored.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {

        if (this.myLruCache.get(key) == null) {
            this.myLruCache.put(key, bitmap);
        }
    }

    /**
     * The bitmap is recycled after removal, so a view still holding it can no longer draw it.
     */
    public void removeBitmapMemoryCache(String key) {
        if (key == null) {
            return;
        }

        Bitmap bmp = this.myLruCache.get(key);
        if (bmp != null) {
            LogHelper.d(TAG, key);
            this.myLruCache.remove(key);
            bmp.recycle();
        }
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        if (key == null) {
            return null;
        }
        return myLruCache.get(key);
    }

    /**
     * Appends the layout to the queue, so decoding is first in, first out. The first call starts
     * the timer with these Resources, and later calls reuse them until release.
     */
    public void decodeSampledBitmapFromResource(Resources res,
                                                RelativeLayout layout) {
        synchronized (listAbsLock) {
            listRelative.add(layout);
        }
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new DecodeImageTimer(res), 0, 50);
        }
    }

    /**
     * Drops only the queued layouts; a decode already running still finishes and posts its
     * message.
     */
    public void clearDecodeData() {
        synchronized (listAbsLock) {
            listRelative.clear();
        }
    }

    /**
     * Stops polling. Queued layouts stay in the list and are decoded only if a later request
     * starts a new timer.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //RelativeLayout中包括小图和标注
    private void getImageThumbnail(Resources res, RelativeLayout layout) {
        // The cache key is the origin_file tag on the layout, and the file to read is the
        // image_url tag on child view 3. If the key is already cached, decoding is skipped and the
        // layout is posted again.
        if (layout == null) {
            bDecodeFinish = true;
            return;
        }
        String strKey = (String) layout.getTag(R.string.origin_file);
        bDecodeFinish = true;
        if (strKey == null) {
            return;
        }
        // Read before the cache check so the time label gets the value on both paths.
        int nMediaType = LocalPathProvider.getFileAttr(strKey);
        if (getBitmapFromMemoryCache(strKey) != null) {
            Message msg = handler.obtainMessage();
            msg.obj = layout;
            msg.arg1 = nMediaType;
            handler.sendMessage(msg);
            return;
        }
        HiImageView imageView = layout.findViewById(3);
        String strImgName = (String) imageView.getTag(R.string.image_url);
        if (strImgName == null) {
            bDecodeFinish = true;
            return;
        }
        Bitmap bmp;
        String strThumbPath = strImgName;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        bmp = null;

        // When the image_url file is missing, the suffix found in strKey picks a fallback path.
        // The image path's ending is swapped for that suffix, so "/a/IMG_1.abc" becomes
        // "/a/IMG_1.JPG". Videos also get a 170x170 frame here. For .TS and .MOV the frame is read
        // from strKey itself.
        File file = new File(strImgName);
        if (!file.exists()) {
            if (strKey.contains(".JPG")) {
                strThumbPath = strImgName.substring(0, strImgName.length() - 4) + ".JPG";
            } else if (strKey.contains(".DNG")) {
                strThumbPath = strImgName.substring(0, strImgName.length() - 4) + ".DNG";
            } else {
                if (strKey.contains(".LRV")) {
                    strThumbPath = strImgName.substring(0, strImgName.length() - 4) + ".LRV";

                    bmp = getVideoThumbnail(strThumbPath, 170, 170);
                } else if (strKey.contains(".MP4")) {
                    strThumbPath = strImgName.substring(0, strImgName.length() - 4) + ".MP4";

                    bmp = getVideoThumbnail(strThumbPath, 170, 170);
                } else if (strKey.contains(".TS")) {
                    strThumbPath = strImgName.substring(0, strImgName.length() - 3 - 1) + ".TS";
                    bmp = getVideoThumbnail(strKey, 170, 170);
                } else if (strKey.contains(".MOV")) {
                    strThumbPath = strImgName.substring(0, strImgName.length() - 4 - 1) + ".MOV";
                    bmp = getVideoThumbnail(strKey, 170, 170);

                }
            }
        }
        if (strKey.contains(".JPG")) {
            Utility.checkImageRight(strThumbPath);
        }
        // Paths ending in MP4, LRV or TS are not decoded with BitmapFactory; they use the video
        // frame from above. An existing image_url file is decoded here whatever the media type.
        if (!strThumbPath.toUpperCase().endsWith(".MP4") && !strThumbPath.toUpperCase().endsWith(".LRV")
                && !strThumbPath.toUpperCase().endsWith(".TS")) {
            if (new File(strThumbPath).exists()) {
                // This first pass only fills outWidth and outHeight and returns null.
                bmp = BitmapFactory.decodeFile(strThumbPath, opt);
                opt.inJustDecodeBounds = false;
                final int width = 160;
                final int height = 120;
                final int outWidth = opt.outWidth;
                final int outHeight = opt.outHeight;
                final int widthScale = outWidth / width;
                final int heightScale = outHeight / height;
                // inSampleSize is the smaller whole-number ratio to 160x120, with a minimum of 1.
                // A 4000x3000 image gives min(25, 25) = 25, and a 100x100 image gives 0, which
                // becomes 1.
                final int scale = Math.min(widthScale, heightScale);
                opt.inSampleSize = scale > 0 ? scale : 1;
                try {
                    //手机判定内存溢出时，抛出来的异常是 Error：OutOfMemoryError，所以必须得用Error处理。
                    bmp = BitmapFactory.decodeFile(strThumbPath, opt);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        // Any failure ends with the pic_fail_img drawable. That placeholder is cached under the
        // key, so the key is not decoded again while the entry stays in the cache.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(res, R.drawable.pic_fail_img);
        }

        synchronized (HiDefine.mBmpAbsLock) {
            addBitmapToMemoryCache(strKey, bmp);
        }

        // Posted on both the decoded and the placeholder path, so the handler always sets
        // bDecodeFinish back to true.
        Message msg = handler.obtainMessage();
        msg.obj = layout;
        msg.arg1 = nMediaType;
        handler.sendMessage(msg);
    }

    /**
     * create Thumb for video . both sportcamera and drivingrecorder .
     * param originFile (path)of video
     * return null: create Thumb fail.
     **/

    private Bitmap getVideoThumbnail(String originFile, int width, int height) {
        // The device type picks the extractor. Every type except DRIVING_RECORD uses the sport
        // camera path, and either path may return null.
        Bitmap bm = null;
        DeviceType nType = DeviceType.getCurrentDevice();
        switch (nType) {
            case SPORT_CAMERA:
                bm = getSportCameraVideoThumbnail(originFile, width, height);
                break;
            case DRIVING_RECORD:
                bm = getDrivingRecorderVideoThumbnail(originFile, width, height);
                break;
            default:
                bm = getSportCameraVideoThumbnail(originFile, width, height);
                break;
        }
        return bm;
    }

    private Bitmap getSportCameraVideoThumbnail(String originFile, int width, int height) {

        Bitmap bitmap = null;

        // createVideoThumbnail gives a MICRO_KIND frame, and extractThumbnail centre-crops and
        // scales it to width x height, recycling the input.
        bitmap = ThumbnailUtils.createVideoThumbnail(originFile,
                MediaStore.Images.Thumbnails.MICRO_KIND);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    private Bitmap getDrivingRecorderVideoThumbnail(String originFile, int width, int height) {
        Bitmap bitmap = null;
        // TS files use FFmpegMediaMetadataRetriever. For http or https sources it asks for the
        // frame near one second with option 3; for local files it takes the default frame.
        if (originFile.toUpperCase().endsWith(".TS")) {//ts
            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
            try {
                if (originFile.startsWith("http://") || originFile.startsWith("https://")) {
                    mmr.setDataSource(originFile, new HashMap<String, String>());
                    // frame closest to 1000000 微秒
                    bitmap = mmr.getFrameAtTime(1000000L, 3);
                } else {
                    mmr.setDataSource(originFile);
                    bitmap = mmr.getFrameAtTime();
                }
            } catch (RuntimeException ex) {

                LogHelper.d(TAG, "ex =" + ex.toString());

            } finally {
                try {
                    mmr.release();
                } catch (RuntimeException ex) {

                    LogHelper.d(TAG, "release ex =" + ex.toString());

                }
            }

        } else {//MP4 LRV
            // MP4, LRV and all other non-TS files use the platform MediaMetadataRetriever and take
            // the frame at time 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(originFile);
                bitmap = retriever.getFrameAtTime(0);
            } catch (RuntimeException ex) {
                // no frame could be read, bitmap stays null
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // release failures are ignored
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        // Each axis is scaled to the exact target on its own, so the aspect ratio is not kept. A
        // 1920x1080 frame scaled to 170x170 uses factors of about 0.0885 and 0.157.
        float scaleWidth = width * 1.0f / bitmap.getWidth();
        float scaleHeight = height * 1.0f / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = newBitmap;

        return bitmap;
    }

    /**
     * Runs every 50 ms on the Timer's single thread, and each run decodes at most one layout.
     */
    private class DecodeImageTimer extends TimerTask {

        private Resources mRes;

        //可以在定时器中传递参数
        public DecodeImageTimer(Resources res) {
            super();
            mRes = res;
        }

        @Override
        public void run() {
            // Skips this tick while the previous layout is still marked unfinished.
            if (!bDecodeFinish) {
                return;
            }
            RelativeLayout layout;
            synchronized (listAbsLock) {
                if (listRelative.size() == 0) {
                    return;
                }
                // The head is read and removed under the lock, so a clearDecodeData call on
                // another thread cannot empty the list between the get and the remove.
                bDecodeFinish = false;
                layout = listRelative.get(0);
                listRelative.remove(0);
            }
            getImageThumbnail(mRes, layout);
        }
    }

}
