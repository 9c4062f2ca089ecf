/*
 * Shows camera files as grid cells and loads each cell's thumbnail in the background. addImage
 * builds each cell in code and getView fills it, finding its parts by the ids 1 to 5 set there.
 * startTask runs a LoadImageTask for one position. The task derives a .THM URL, downloads it
 * through a .TMP file if no local copy exists, copies it to a .JPG name, and asks ImageLoader to
 * decode into the cell. The list is read and swapped under HiDefine.mFileListLock, and each
 * started task stays in taskCollection until it finishes, so cancelAllTasks can stop them.
 */
package com.selnelor.dashcam.adapter;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.ImageLoader;
import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageAdapter extends ArrayAdapter<HiDefine.PathConnection> {
    private static final String TAG="ImageAdapter";
    /**
     * Cell edge in dp. It is multiplied by the display density in addImage.
     */
    private static final int IMAGE_WIDTH_HEIGHT=85;
    /**
     * Passed to TextView.setTextSize(float), which reads it as sp.
     */
    private static final int TIME_TEXT_SIZE=7;
    private static final int SELECT_X_POS=2;
    private static final int SELECT_Y_POS=2;

    private List<HiDefine.PathConnection> mPathConList=null;
    private Context mContext;
    private ImageLoader imgLoader;
    private LocalPathProvider mGetLocalPath;
    private DisplayMetrics mDispalyMetrix=new DisplayMetrics();
    /**
     * Tasks still running. Each task adds itself when constructed and removes itself in
     * onPostExecute. cancelAllTasks clears the whole set.
     */
    private Set<LoadImageTask> taskCollection=null;

    /**
     * When true, getView blanks a cell's image, cache entry and time text before reuse, except at
     * position 0.
     */
    private boolean bClearShow=true;

    private class LoadImageTask extends AsyncTask<String, Void, Void>{
        private View mVShowlayout=null;
        /**
         * Created with no looper argument, so it runs on the looper of the thread that constructs
         * the task, not the background thread. The decode uses only this task's layout; the path
         * in msg.obj is not read.
         */
        private Handler decodeImghan=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                imgLoader.decodeSampledBitmapFromResource(
                        mContext.getResources(),
                        (RelativeLayout)mVShowlayout);
            }
        };

        public LoadImageTask(View vLayout){
            taskCollection.add(this);
            mVShowlayout=vLayout;
        }

        @Override
        protected Void doInBackground(String... params){
            // The returned bitmap is not kept. Only the .THM download below leads to a decode.
            ThumbnailUtils.createVideoThumbnail(
                    params[0],
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            // Drops the last four characters and appends .THM, so "/x/a.MP4" becomes "/x/a.THM".
            // This assumes a three-letter extension.
            downloadImage(params[0].substring(0,params[0].length()-4)+".THM");
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            taskCollection.remove(this);
        }

        private void downloadImage(String strImageUrl)  {
            // With no mounted external storage, no message is posted and the cell is never
            // decoded.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                LogHelper.d(TAG,"has no sdcard");
                return;
            }

            String LocalFileName = mGetLocalPath.getImagePath(strImageUrl);
            LogHelper.d(TAG,"LocalFileName = " + LocalFileName);
            if (LocalFileName == null) {
                LogHelper.d(TAG,"LocalFileName is null");
                return;
            }

            File imageFile = new File(LocalFileName);
            Log.e(TAG, "downloadImage: "+strImageUrl );
            // Downloads only when no local copy exists and the URL contains the device's download
            // path. Otherwise the else branch posts the local path straight away.
            if (!imageFile.exists()&&strImageUrl.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())){
                HttpURLConnection urlConnection=null;
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    URL url = new URL(strImageUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // 5 s to connect and 6 s between reads. A timeout lands in the catch below.
                    urlConnection.setConnectTimeout(5*1000);
                    urlConnection.setReadTimeout(6*1000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    in = new BufferedInputStream(urlConnection.getInputStream());

                    // Writes to a .TMP sibling, so a partial download never sits under the final
                    // name.
                    imageFile = new File(LocalFileName+".TMP");
                    out = new BufferedOutputStream(new FileOutputStream(imageFile));

                    byte[] buf = new byte[1024];
                    int nLenRead = 0;
                    int nFileLenght = urlConnection.getContentLength();
                    LogHelper.d(TAG,"nFileLenght = " + nFileLenght);
                    while ((nLenRead = in.read(buf)) != -1) {
                        out.write(buf, 0, nLenRead);
                        out.flush();
                        // The cancel check runs after each 1024-byte chunk has been written, so
                        // cancel(true) stops the copy within one chunk.
                        if (isCancelled()) {
                            LogHelper.d(TAG,"isCancelled");

                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A download cut short is not kept.
                    new File(LocalFileName+".TMP").delete();
                } finally {
                    try{
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }

                        if(urlConnection!=null){
                            urlConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // A cancelled task deletes its temp file and posts nothing.
                if (isCancelled()) {
                    if (imageFile.exists()) {
                        if (!imageFile.delete())
                            LogHelper.d(TAG," delete " + imageFile.getAbsolutePath() + " failed");
                    }
                    return;
                }

                // A failed rename is only logged, and the copy and decode below still run.
                if (!imageFile.renameTo(new File(LocalFileName))){
                    LogHelper.d(TAG,"rename " + imageFile.getAbsolutePath() + " failed");
                }
                String LocalFileNameJPG = null;
                // Swaps the last four characters for .JPG, so "a.THM" becomes "a.JPG". The .THM
                // file is kept beside the copy.
                LocalFileNameJPG = LocalFileName.substring(0, LocalFileName.length() - 4) + ".JPG";
                fileCopyRightWay(LocalFileName, LocalFileNameJPG);
                LogHelper.d(TAG,"downloadImage  LocalFileName = " + LocalFileNameJPG);
                // imageFile still names the .TMP path at this point.
                LogHelper.d(TAG,"downloadImage  imageFile.getAbsolutePath() = " + imageFile.getAbsolutePath());


                Message msg = decodeImghan.obtainMessage();
                msg.obj = LocalFileNameJPG;
                decodeImghan.sendMessage(msg);
            }else {
                // This branch posts the .THM local path, while the download branch posts the .JPG
                // copy.
                Message msg = decodeImghan.obtainMessage();
                msg.obj = LocalFileName;
                decodeImghan.sendMessage(msg);
                LogHelper.d(TAG,LocalFileName+" is exists=="+imageFile.exists());
            }
            return;
        }

        /**
         * Copies in 1024-byte chunks. IO errors are printed, not thrown, and the writer is
         * flushed and closed even after a failure.
         */
        private void fileCopyRightWay(String fileSourcePath, String fileTargetPath) {
            FileInputStream fileReader = null;
            FileOutputStream fileWriter = null;
            try {
                fileReader = new FileInputStream(fileSourcePath);
                fileWriter = new FileOutputStream(fileTargetPath);
                byte[] buffer = new byte[1024]; //每次读取一堆字节，不用一个一个读取
                int len = -1;
                while ((len = fileReader.read(buffer)) != -1) {//如果源文件读取完毕结束循环
                    fileWriter.write(buffer, 0, len);//边读边写
                }

            } catch (IOException e) {
                System.out.println(e.getMessage());
            } finally {//释放资源必须写
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }
    }

    public ImageLoader getImgLoader(){
        return imgLoader;
    }

    /**
     * Cancels tasks for the old list before replacing it under the shared lock.
     */
    public void setFileList(List<HiDefine.PathConnection> fileList){
        cancelAllTasks();
        synchronized(HiDefine.mFileListLock){
            mPathConList=fileList;
        }
    }

    public void release(){
        imgLoader.release();
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent){
        HiDefine.PathConnection pathConnection=null;
        // Only new cells are built. A recycled convertView already has the children with ids 1 to
        // 5.
        if(convertView==null){
            convertView=addImage();
        }
        synchronized(HiDefine.mFileListLock){
        // Out-of-range positions get the cell back unfilled.
        if(mPathConList==null||mPathConList.size()<=position){
            return convertView;
        }
        pathConnection=mPathConList.get(position);
        }
        TextView tvTime=(TextView)convertView.findViewById(1);
        View vPlayIcon=convertView.findViewById(5);
        View vSelcetIcon=convertView.findViewById(2);
        View vMaskLayer=convertView.findViewById(4);
        HiImageView imgShow=(HiImageView)convertView.findViewById(3);

        String strFileName=pathConnection.strPath;
        String strImageUrl=strFileName.substring(0,strFileName.length()-4)+".THM";

        // Tags the image view with the local path of its .THM file under the image_url key.
        imgShow.setTag(R.string.image_url,
                mGetLocalPath.getImagePath(strImageUrl));
        // Position 0 is never cleared here. The cache entry removed is keyed by the original file
        // path, not the thumbnail path.
        if(bClearShow&&position>0){
            imgShow.setImageBitmap(null);
            imgLoader.removeBitmapMemoryCache(strFileName);
            tvTime.setText("");
        }


        // Only names ending in upper-case .JPG count as photos. Every other name shows the time
        // text and play icon.
        if(strFileName.endsWith(".JPG")){
            tvTime.setVisibility(View.GONE);
            vPlayIcon.setVisibility(View.GONE);
        }else{
            tvTime.setVisibility(View.VISIBLE);
            vPlayIcon.setVisibility(View.VISIBLE);
        }

        if(pathConnection.bSelect){
            vSelcetIcon.setVisibility(View.VISIBLE);
            vMaskLayer.setVisibility(View.VISIBLE);
        }else{
            vSelcetIcon.setVisibility(View.GONE);
            vMaskLayer.setVisibility(View.GONE);
        }
        // Stores the original path on the cell for callers that read the R.string.origin_file tag.
        convertView.setTag(R.string.origin_file, strFileName);
        return convertView;
    }

    @Override
    public int getCount(){
        // Reads the list without taking the shared lock, unlike getItemId and getView.
        if(mPathConList==null){
            return 0;
        }
        return mPathConList.size();
    }

    @Override
    public long getItemId(int position){
        synchronized(HiDefine.mFileListLock) {

            // Returns 0 for out-of-range positions or a null list, otherwise the entry's nPathID.
            if (mPathConList == null || mPathConList.size() <= position) {
                return 0;
            }
            return mPathConList.get(position).nPathID;
        }
    }

    private View addImage(){
        LinearLayout.LayoutParams lParams;
        // With IMAGE_WIDTH_HEIGHT 85 and density 2.0, the cell is 170 × 170 px. The image, mask
        // and outer layout share this size.
        lParams=new LinearLayout.LayoutParams(
                (int)(IMAGE_WIDTH_HEIGHT*mDispalyMetrix.density),
                (int)(IMAGE_WIDTH_HEIGHT*mDispalyMetrix.density));
        HiImageView imageShow=new HiImageView(getContext());
        ImageView view_maskLayer=new ImageView(getContext());
        imageShow.setLayoutParams(lParams);
        view_maskLayer.setLayoutParams(lParams);
        imageShow.setBackgroundResource(R.drawable.pic_default_img);
        view_maskLayer.setBackgroundResource(R.drawable.mask_layer);
        imageShow.setPadding(1,1,1,1);
        imageShow.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout vLayout=new RelativeLayout(getContext());

        vLayout.setLayoutParams(new AbsListView.LayoutParams(
                (int)(IMAGE_WIDTH_HEIGHT*mDispalyMetrix.density),
                (int)(IMAGE_WIDTH_HEIGHT*mDispalyMetrix.density)));
        imageShow.setId(3);
        vLayout.addView(imageShow);

        ImageView imgSelcetIcon=new ImageView(getContext());
        RelativeLayout.LayoutParams layoutParam=new RelativeLayout.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT
                );
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The density is cast to int before multiplying, so density 1.5 gives 1 × 2 = 2 px.
        layoutParam.topMargin=(int)mDispalyMetrix.density*SELECT_X_POS;
        layoutParam.rightMargin=(int)mDispalyMetrix.density*SELECT_Y_POS;
        imgSelcetIcon.setLayoutParams(layoutParam);
        imgSelcetIcon.setBackgroundResource(R.drawable.icon_select);
        view_maskLayer.setId(4);
        // Children are added in z-order. The mask covers the image, and the select icon, play icon
        // and time text sit on top.
        vLayout.addView(view_maskLayer);
        imgSelcetIcon.setId(2);
        vLayout.addView(imgSelcetIcon);

        ImageView imageTypeIcon=new ImageView(getContext());
        TextView tvTime=new TextView(getContext());
        imageTypeIcon.setBackgroundResource(R.drawable.selector_play);
        RelativeLayout.LayoutParams imgParam=new RelativeLayout.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        imgParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imgParam.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams txtParam=new RelativeLayout.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        txtParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txtParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        imageTypeIcon.setLayoutParams(imgParam);
        tvTime.setTextColor(mContext.getResources().getColor(R.color.button_text_color));
        tvTime.setBackgroundResource(R.drawable.video_time_bg);
        tvTime.setLayoutParams(txtParam);

        tvTime.setTextSize(TIME_TEXT_SIZE);
        tvTime.setGravity(Gravity.CENTER);

        // These ids are the fixed numbers getView looks up with findViewById, so the two methods
        // must keep them in step.
        tvTime.setId(1);
        imageTypeIcon.setId(5);

        vLayout.addView(imageTypeIcon);
        vLayout.addView(tvTime);
        return vLayout;
    }

    public void startTask(View vShowlayout, int nPos){
        try{
            // Starts a task only for an in-range position. A new task is made for each call.
            synchronized (HiDefine.mFileListLock){
                if(mPathConList==null){
                    return;
                }

                if(mPathConList.size()>nPos){
                    new LoadImageTask(vShowlayout).execute(mPathConList.get(nPos).strPath);
                }
            }

        }catch (IllegalStateException e){
            // An IllegalStateException from execute is only logged.
            e.printStackTrace();
            LogHelper.d(TAG, "IllegalStateException");
        }
    }

    public  ImageAdapter(Context context, int textViewResourceId, List<HiDefine.PathConnection> objects){
        // The same list object goes to ArrayAdapter and to mPathConList.
        super(context, textViewResourceId, objects);
        mPathConList=objects;
        mDispalyMetrix =context.getResources().getDisplayMetrics();
        mContext=context;
        imgLoader=new ImageLoader();
        mGetLocalPath=new LocalPathProvider(context);
        taskCollection=new HashSet<LoadImageTask>();
    }

    public void setClearShow(boolean bShow){
        // Also refreshes the list view. setClearShowNotFresh sets the flag without a refresh.
        bClearShow=bShow;
        notifyDataSetChanged();
    }

    public void updateSSID() {
        mGetLocalPath.setClearSSID();
    }


    public void setClearShowNotFresh(boolean bShow){
        bClearShow=bShow;
    }


    public void removeBitmap(List<String> list){
        if (list == null) return ;
        for (int i = 0; i < list.size(); i ++){
            imgLoader.removeBitmapMemoryCache(list.get(i));
        }
    }


    /**
     * Clears cache entries for the visible range, clipped to the list size. With first 3, count 10
     * and size 8, pos becomes 8 and entries 3 to 7 are removed.
     */
    public void clearAllBitmap(int firstVisibleItem, int visibleItemCount){
        synchronized (HiDefine.mFileListLock) {
            if(mPathConList==null){
                return;
            }
            // A negative or past-the-end first index clears nothing.
            if (firstVisibleItem < 0 || firstVisibleItem >= mPathConList.size())return;
            int pos = firstVisibleItem + visibleItemCount;
            pos = (pos > mPathConList.size()) ? mPathConList.size() : pos;
            for (int i = firstVisibleItem; i < pos; i++) {
                imgLoader.removeBitmapMemoryCache(mPathConList.get(i).strPath);
            }
        }
    }

    public void cancelAllTasks(){
        if(taskCollection!=null){
            for(LoadImageTask task:taskCollection){
                // cancel(true) may interrupt the download, and the isCancelled checks in
                // downloadImage end it.
                task.cancel(true);
            }
            taskCollection.clear();
        }
        // Also drops ImageLoader's pending decode data, even when no task was running.
        imgLoader.clearDecodeData();
    }
}
