/*
 * Shows one directory of album files in a thumbnail grid, with a row of three directory tabs above
 * it, for either the local store or the camera (mFilebrowserType 2 turns on the camera-side
 * refresh, Wi-Fi watching and download menu). Thumbnails load through ImageAdapter tasks started
 * for the visible cells: onScroll starts them while isRefresh is set, and the scroll-idle handler
 * frees bitmaps that left the screen and restarts tasks for the new window. A popup menu switches
 * the grid into a selection mode (operType 1 delete, 2 share, 3 download), and the bottom toolbar
 * then confirms through doOperate or leaves through UndoOperate. Results from preview, detail and
 * dialog activities return through onActivityResult keyed by "dlgType". FileListManager and the
 * tab adapter post messages to priViewHan, which reloads listPathCon from the manager. Camera
 * broadcasts received by MessageReceiver can close the screen or start a storage refresh.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.file.FileProcessor;
import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.ui.HiGridView;
import com.selnelor.cameralib.ui.RefreshHeadView;
import com.selnelor.cameralib.ui.dialog.PopupWinforPreviewActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.adapter.AlbumColumAdapter;
import com.selnelor.dashcam.adapter.ImageAdapter;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocalPhotoAlbumActivity extends Activity{
    private static final String TAG = "LocalPhotoAlbumActivity";
    /**
     * Number of thumbnails freed, starting at the first visible item, when the file manager asks
     * for all bitmaps to be dropped.
     */
    private final int MAX_VISIBLE_COUNT = 50;
    /**
     * Entries of the current directory; an entry's index equals its grid position. It is handed to
     * mImgAdapter in getImageUrl and replaced by the handler's reload cases, so positions from the
     * grid index into it directly.
     */
    private ArrayList<HiDefine.PathConnection> listPathCon = null;
    private FileListManager mFilelistManager = new FileListManager();
    /**
     * Read from the "filebrowserType" extra, 1 when absent; only the value 2 selects the
     * camera-side behavior, every other value the local one.
     */
    private int mFilebrowserType = 0;
    /**
     * 0 is plain browsing; 1, 2 and 3 are the delete, share and download selection modes set by
     * the menu methods and reset to 0 by UndoOperate, processDeleteConfirm and doOperate.
     */
    private int operType = 0;
    private boolean bSelectAll = false;
    private HiGridView hiGridView;
    private ImageAdapter mImgAdapter;
    private View vLeftMargin, vRightMargin;
    private MessageReceiver mMessageReceiver;

    private FileProcessor mFileProcessor = new FileProcessor();
    private FileProcessor.FileDelete mDeleteFile = mFileProcessor.new FileDelete();
    private FileProcessor.FileDownload mDownloadFile = mFileProcessor.new FileDownload();
    /**
     * Kept in step with the entries' bSelect flags by item taps and select-all, and used only to
     * label and enable btnConfirm.
     */
    private int nSelectCount = 0;
    private LinearLayout lineShare, lineDelete, lineDownload, lineFileInfo;
    private PopupWindow preViewWindow;
    private String mStrSSID = null;
    private View layoutBack;
    private ImageView ivModeMenu;
    private Button btnConfirm, btnUndo;
    private TextView tvSelectAll, tvTitle;
    private LocalPathProvider mGetLocalPath;
    /**
     * Grid position chosen by long press; -1 means actions apply to the multi-selection instead.
     * It is reset after each popup action, except delete, which keeps it until
     * processDeleteConfirm.
     */
    private int mLongPressPos = -1;
    private WifiDisconnectReceiver mWifiDisReceiver;
    /**
     * onScroll keeps mFirstVisibleItem and mVisibleItemCount current; the mLast pair is a snapshot
     * taken when a touch scroll starts, so the idle handler can work out which cells left the
     * screen.
     */
    private int mFirstVisibleItem, mVisibleItemCount, mLastFirstVisibleItem, mLastVisibleItemCount;
    /**
     * While true, the next onScroll that reports visible cells starts load tasks for every visible
     * cell and then clears the flag; set wherever the list or the selection marks change.
     */
    private boolean isRefresh = true;
    /**
     * One-shot guard for the visible-count check in onScroll; the handler's reload cases clear it
     * again.
     */
    private boolean bLoadOnce = false;
    /**
     * Makes onResume fetch the directory and reset the selection mode only on the first resume of
     * this instance.
     */
    private boolean isRefreshDirectory = false;
    /**
     * Turned off while the pull-to-refresh header consumes a grid touch, so the same gesture
     * cannot also open or toggle an item.
     */
    private boolean isGridClickEnable = true;
    /**
     * Last storage event id from MessageReceiver; handler case 8 reads it to pick the toast or the
     * retry.
     */
    private String mEvent = "";

    private RefreshHeadView refreshHeadView;

    private  RecyclerView albumColumRecyclerView;
    private List<DirectoryBean> directoryBeanList = new LinkedList<>();
    private AlbumColumAdapter albumColumAdapter;
    private final int GET_COLUMN_REFRESH_UI = 27;
    /**
     * Name of the selected directory tab, passed to every list fetch and refresh; filled from the
     * first tab or from handler case 12.
     */
    private String currentDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_browser_gridview);
        Intent intent = getIntent();
        mFilebrowserType = intent.getIntExtra("filebrowserType", 1);
        // findView must run first: setTitile, photoOrDVswitch and the listeners below use the
        // views and the adapter it creates.
        findView();
        setTitile();
        photoOrDVswitch();
        hiGridView.setAdapter(mImgAdapter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Portrait means taller than wide, e.g. 1080x2340; the side margin views are dropped only
        // then.
        boolean bPortrait = (dm.heightPixels > dm.widthPixels)? true : false;
        if (bPortrait) {
            vLeftMargin.setVisibility(View.GONE);
            vRightMargin.setVisibility(View.GONE);
        }

        // The manager can ask to drop one cached bitmap by position, or a window of
        // MAX_VISIBLE_COUNT bitmaps starting at the first visible item.
        mFilelistManager.setFileListManagerListen(new FileListManager.FileListManagerListener() {
            @Override
            public void onRemoveBitmap(int position) {
                mImgAdapter.clearAllBitmap(position, 1);
            }
            @Override
            public void onRemoveAllBitmap() {
                mImgAdapter.clearAllBitmap(mFirstVisibleItem, MAX_VISIBLE_COUNT);
            }
        });

        hiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int nPathPos, long id) {
                LogHelper.e(TAG, "onItemClick 查看图片");
                if (!isGridClickEnable)
                    return;
                LogHelper.e(TAG, "onItemClick operType = " + operType);
                // In browse mode a tap opens the file. In share mode, paths not ending in ".JPG"
                // (case-sensitive) are ignored. Any other mode toggles the item's selection.
                if (0 == operType) {
                    startImageDetail(listPathCon.get(nPathPos).strPath, nPathPos);
                    LogHelper.e(TAG, "onItemClick:1 operType startImageDetail = " +
                            listPathCon.get(nPathPos).strPath+" >");
                } else if (2 == operType && !listPathCon.get(nPathPos).strPath.endsWith(".JPG")) {
                    LogHelper.e(TAG, "onItemClick:2 operType startImageDetail = " +
                            listPathCon.get(nPathPos).strPath.endsWith(".JPG")+" >");
                    return;
                }else{
                    // selection mark views of the grid item
                    View checkView = itemView.findViewById(2);
                    View checkIcon = itemView.findViewById(4);

                    // The toggle flips bSelect and shows or hides the marks on this item view
                    // directly, without notifying the adapter. The count moves by one, so with two
                    // items already selected in delete mode a third tap gives 3 and the
                    // delete_format label.
                    if (listPathCon.get(nPathPos).bSelect) {
                        listPathCon.get(nPathPos).bSelect = false;
                        checkView.setVisibility(View.GONE);
                        checkIcon.setVisibility(View.GONE);
                        nSelectCount--;
                    } else {
                        listPathCon.get(nPathPos).bSelect = true;
                        checkView.setVisibility(View.VISIBLE);
                        checkIcon.setVisibility(View.VISIBLE);
                        nSelectCount++;
                    }
                    updateConfirmText();
                }

            }
        });

        hiGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int nScrollState) {
                LogHelper.e(TAG, "nScrollState = " + nScrollState + ", mVisibleItemCount = " +
                        mVisibleItemCount);

                switch (nScrollState) {
                    // At the start of a touch scroll, pending loads are cancelled and the window
                    // is snapshotted for the idle branch.
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mImgAdapter.cancelAllTasks();
                        mImgAdapter.setClearShowNotFresh(true);
                        mLastFirstVisibleItem = mFirstVisibleItem;
                        mLastVisibleItemCount = mVisibleItemCount;
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        int nNextScrollType = 0;
                        int nVisibleCount = 0;
                        // Scrolled down: cells before the new first item are freed, at most the
                        // old visible count. Example: old first 10, count 12. A new first of 16
                        // frees 6 cells from 10; a new first of 30 frees 12 cells from 10.
                        if (mLastFirstVisibleItem < mFirstVisibleItem) {
                            if ((mFirstVisibleItem - mLastFirstVisibleItem) > mLastVisibleItemCount) {
                                nVisibleCount = mLastVisibleItemCount;
                            } else {
                                nVisibleCount = (mFirstVisibleItem - mLastFirstVisibleItem);
                            }
                            LogHelper.e(TAG, "mLastFirstVisibleItem " + mLastFirstVisibleItem + ", nVisibleCount " +
                                    nVisibleCount);

                            mImgAdapter.clearAllBitmap(mLastFirstVisibleItem, nVisibleCount);
                            nNextScrollType = 0;
                        } else {
                            // Scrolled up or not moved: the freed range is the part of the old
                            // window past the new window's end. Example: old 30..41, new first 24,
                            // count 12, end 36 > 30, so it frees 12+30-36 = 6 cells from 36. With
                            // new first 10, end 22 < 30, so the whole old window of 12 from 30 is
                            // freed.
                            int nLastFirstVisableItem = 0;
                            if ((mFirstVisibleItem+mVisibleItemCount) > mLastFirstVisibleItem) {
                                nLastFirstVisableItem = mFirstVisibleItem+mVisibleItemCount;
                            } else {
                                nLastFirstVisableItem = mLastFirstVisibleItem;
                            }

                            if ((mFirstVisibleItem+mVisibleItemCount) < mLastFirstVisibleItem) {
                                nVisibleCount = mLastVisibleItemCount;
                            } else {
                                nVisibleCount = mLastVisibleItemCount+mLastFirstVisibleItem - (mFirstVisibleItem+mVisibleItemCount);
                            }
                            LogHelper.e(TAG, "mLastFirstVisibleItem = " + nLastFirstVisableItem + ", nVisibleCount = " + nVisibleCount);
                            mImgAdapter.clearAllBitmap(nLastFirstVisableItem, nVisibleCount);
                            nNextScrollType = 1;
                        }
                        // After a downward scroll, loads start from the top visible child.
                        // Otherwise the loop walks from the last visible child back to the first.
                        for (int i = 0; i < mVisibleItemCount; i++) {
                            if (0 == nNextScrollType) {
                                mImgAdapter.startTask(absListView.getChildAt(i), mFirstVisibleItem + i);
                            } else {
                                // TODO:最后的索引位置可能不是 mFirstVisibleItem+mVisibleItemCount
                                mImgAdapter.startTask(absListView.getChildAt(mVisibleItemCount-i-1),
                                        mVisibleItemCount-i-1+mFirstVisibleItem);
                            }
                        }
                        mImgAdapter.setClearShow(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                LogHelper.e(TAG, "onScroll firstVisibleItem " + firstVisibleItem + ", visibleItemCount = " + visibleItemCount);
                mFirstVisibleItem = firstVisibleItem;
                // Once after each reload (bLoadOnce cleared by the handler), more visible cells
                // than before forces a full load of the visible window.
                if(!bLoadOnce && !isRefresh) {
                    if (mVisibleItemCount < visibleItemCount) {
                        isRefresh = true;
                    }
                    bLoadOnce = true;
                }
                mVisibleItemCount = visibleItemCount;
                if (isRefresh) {
                    LogHelper.e(TAG, "mFirstVisibleItem = " + mFirstVisibleItem + ", mVisibleItemCount = " + mVisibleItemCount);
                    // isRefresh stays set while the grid reports no children, so the load happens
                    // on the first onScroll after layout.
                    if (0 != mVisibleItemCount) {
                        isRefresh = false;
                    }
                    for(int i=0;i<mVisibleItemCount;i++) {
                        // getChildAt(i) is the i-th on-screen child, which shows list position
                        // mFirstVisibleItem+i.
                        mImgAdapter.startTask(absListView.getChildAt(i), mFirstVisibleItem+i);
                    }
                }
            }
        });

        hiGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogHelper.e(TAG, "onItemLongClick");
                // Long press is swallowed, returning true, while a pull gesture is active or any
                // selection mode is on.
                if (!isGridClickEnable)
                    return true;
                if (0 != operType)
                    return true;

                // The popup activity gets the path and the actions to offer: for the camera,
                // download and push are shown and share hidden. Its result comes back through
                // onActivityResult, and processPopupForWin acts on mLongPressPos.
                Intent intent = new Intent(LocalPhotoAlbumActivity.this, PopupWinforPreviewActivity.class);
                intent.putExtra("OriFileName", listPathCon.get(position).strPath);
                if (2 == mFilebrowserType) {
                    intent.putExtra("bDownloadVisiable", true);
                    intent.putExtra("bShareVisiable", false);
                    intent.putExtra("bPushVisiable", true);
                } else
                    intent.putExtra("bPushVisiable", false);

                startActivityForResult(intent, 0);
                mLongPressPos = position;
                return true;
            }

        });

        refreshHeadView.setOnRefreshListener(new RefreshHeadView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                    // Only the camera type refreshes, with code 6, which the handler also handles.
                    // The header is finished at once, without waiting for that result.
                    if (mFilebrowserType == 2) {
                        mFilelistManager.refresh(6, currentDirectory);
                    }
                    refreshHeadView.finishDataRefreshing();
            }
        });
        hiGridView.setOnToulisten(new HiGridView.OnTouchEventListen() {
            @Override
            public boolean OnTouchEvent(MotionEvent event) {
                // Grid touches reach the pull header only when browsing camera files; when the
                // header takes the touch, item clicks are disabled until it lets go.
                if ((mFilebrowserType == 2) &&
                        (0 == operType)) {
                    boolean result = refreshHeadView.onTouch(event);
                    if (result) {
                        mImgAdapter.setClearShowNotFresh(false);
                        isGridClickEnable = false;
                    } else {
                        isGridClickEnable = true;
                    }
                    return result;
                }
                isGridClickEnable = true;
                return false;
            }
        });
        ivModeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "onClick: ====" + listPathCon.size());
                // The menu opens only when the current directory has entries.
                if (listPathCon != null && listPathCon.size() > 0)
                   showMenu();
            }
        });

        lineShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu entry dismisses the popup if its mode is already active; otherwise it
                // switches to that mode. Share is mode 2, delete 1, download 3.
                if (2 == operType) {
                    preViewWindow.dismiss();
                } else {
                    menuShare();
                }
            }
        });

        lineDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == operType) {
                    preViewWindow.dismiss();
                } else {
                    menuDelete();
                }
            }
        });

        lineDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG,"operType = "+operType);

                if (3 == operType) {
                    preViewWindow.dismiss();
                } else {
                    menuDownload();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===btnConfirm click===");
                doOperate();
            }
        });

        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===btnUndo click===");
                UndoOperate();
            }
        });

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===layoutBack click===");
                // In browse mode, back stops the manager, cancels loads and frees visible bitmaps
                // before closing; in a selection mode it only leaves the mode.
                if (0 == operType) {
                    mFilelistManager.exit();
                    mImgAdapter.cancelAllTasks();
                    mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
                    finish();
                } else
                    UndoOperate();
            }
        });


        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title acts as a second back button.
                layoutBack.performClick();
            }
        });

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogHelper.e(TAG, "===tvSelectAll click===");
                // Select-all toggles: the manager sets every entry's flag and returns how many it
                // set; turning it off clears all flags and the count.
                nSelectCount = 0;
                if (!bSelectAll) {
                    nSelectCount = mFilelistManager.setSelectStatusAll(mFilebrowserType, true);
                    btnConfirm.setEnabled(true);
                    bSelectAll = true;
                } else {
                    mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
                    nSelectCount = 0;
                    bSelectAll = false;
                }

                updateConfirmText();

                // Forces a reload of the visible cells so the selection marks redraw.
                isRefresh = true;
                mImgAdapter.setClearShow(false);
            }
        });
    }

    /**
     * With nothing selected, the button shows the bare action name and is disabled. Otherwise it
     * shows the count through the format string, e.g. 4 in delete mode uses delete_format with 4.
     * In mode 0 no case matches and only the enabled state changes.
     */
    private void updateConfirmText() {
        if (0 == nSelectCount) {
            switch(operType){
                case 1:
                    btnConfirm.setText(String.format(getString(R.string.action_delete)));
                    break;
                case 2:
                    btnConfirm.setText(String.format(getString(R.string.share)));
                    break;
                case 3:
                    btnConfirm.setText(String.format(getString(R.string.action_download)));
                    break;
            }
            btnConfirm.setEnabled(false);
        } else {
            switch(operType){
                case 1:
                    btnConfirm.setText(String.format(getString(R.string.delete_format), nSelectCount));
                    break;
                case 2:
                    btnConfirm.setText(String.format(getString(R.string.share_format), nSelectCount));
                    break;
                case 3:
                    btnConfirm.setText(String.format(getString(R.string.download_format), nSelectCount));
                    break;
            }
            btnConfirm.setEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        LogHelper.e(TAG, "onStart");
        // The Wi-Fi watcher and message receiver registered here are removed again in onStop.
        starListenWifi();
        if (mFilebrowserType == 2) {
            // A non-null list means the screen was shown before, so the camera list is refreshed
            // with code 5 on return.
            if (listPathCon != null) {
                mFilelistManager.refresh(5, currentDirectory);
            }
        }
        isRefresh = true;
        mImgAdapter.setClearShow(false);

        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver,new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogHelper.e(TAG, "onResume");
        // The directory fetch and mode reset happen on the first resume only; isRefreshDirectory
        // stays true afterward.
        if(!isRefreshDirectory){
            mFilelistManager.getImageDirectory();
            UndoOperate();
            isRefreshDirectory = true;
        }
        // Local files are reloaded on every resume. findView always adds three tabs, so get(0)
        // exists and yields "emr".
        if (mFilebrowserType == 1) {
            //本地加载当前目录
            if (TextUtils.isEmpty(currentDirectory)) {
                currentDirectory = directoryBeanList.get(0).getName();
            }
            getImageUrl();
            LogHelper.e(TAG, "getImageUrl onResume");
        }
        // For the camera type, the first tab is chosen and loaded once, when no directory has been
        // picked yet.
        if(TextUtils.isEmpty(currentDirectory)){
            currentDirectory = directoryBeanList.get(0).getName();
            getImageUrl();
        }



        super.onResume();
    }


    private void getImageUrl() {
        // The old list is emptied before the manager's result replaces it, and isRefresh makes
        // onScroll start loads for the new entries.
        if (listPathCon!=null && listPathCon.size() > 0){
            listPathCon.clear();
            isRefresh = true;
        }
        //获取当前目录的图片列表
        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, true);
        // The adapter receives the new list reference, so later in-place changes such as removals
        // are shared with it.
        mImgAdapter.setFileList(listPathCon);
        mImgAdapter.setClearShow(true);
    }

    @Override
    protected void onStop() {
        LogHelper.e(TAG, "onStop");
        // Undoes onStart's registrations, stops the manager and cancels pending thumbnail loads.
        stopLislenWifi();
        mFilelistManager.exit();
        mImgAdapter.cancelAllTasks();
        if (null != mMessageReceiver) {
            unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        super.onStop();
    }

    private void findView() {
        refreshHeadView = (RefreshHeadView) findViewById(R.id.refresh_header_view);
        hiGridView = (HiGridView) findViewById(R.id.ibImgGridView);
        //设置下拉刷新依赖的view
        refreshHeadView.setAbsListView(hiGridView);
        ivModeMenu = (ImageView) findViewById(R.id.ibPreviewMenu);
        tvSelectAll = (TextView) findViewById(R.id.ibSelectAll);
        tvTitle = (TextView) findViewById(R.id.ibtvTitle);
        btnConfirm = (Button) findViewById(R.id.ibConfirm);
        btnUndo = (Button) findViewById(R.id.ibUndo);
        layoutBack = findViewById(R.id.ibback);
        vLeftMargin = findViewById(R.id.left_margin);
        vRightMargin = findViewById(R.id.right_margin);
        // Refresh results and other manager messages reach priViewHan; the handler's case codes
        // match the refresh codes this class passes.
        mFilelistManager.setHandler(priViewHan);
        // listPathCon is still null here; getImageUrl supplies the real list later.
        mImgAdapter=new ImageAdapter(LocalPhotoAlbumActivity.this,R.id.ibImgGridView,listPathCon);

        // The menu layout is inflated once and reused by showMenu. The focusable popup closes on
        // outside taps.
        View layoutMenu = View.inflate(this.getApplicationContext(), R.layout.menu_file, null);
        lineDownload = (LinearLayout) layoutMenu.findViewById(R.id.ibdownload);
        lineShare = (LinearLayout) layoutMenu.findViewById(R.id.ibshare);
        lineDelete = (LinearLayout) layoutMenu.findViewById(R.id.ibdelete);
        lineFileInfo = (LinearLayout) layoutMenu.findViewById(R.id.ibfileInfo);
        preViewWindow = new PopupWindow(layoutMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable is set on the popup.
        preViewWindow.setBackgroundDrawable(new ColorDrawable(0));

        mGetLocalPath=new LocalPathProvider(LocalPhotoAlbumActivity.this);

        //相册分栏目
        albumColumRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumColumRecyclerView.setHasFixedSize(true);
        // Four-column grid for the directory tabs.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this,4);
        mLayoutManager.setAutoMeasureEnabled(true);
        albumColumRecyclerView.setLayoutManager(mLayoutManager);
        albumColumRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Three fixed tabs with ids "0" to "2", the first checked. The adapter gets priViewHan,
        // and handler case 12 reads the chosen name from msg.obj and the index from arg1.
        String[] names = {"emr","norm","photo"};
        for (int i = 0; i < names.length; i++) {
            DirectoryBean node = new DirectoryBean();
            node.setId( i + "");
            node.setName(names[i]);
            if(i == 0){
                node.setChecked(true);
            }else{
                node.setChecked(false);
            }
            directoryBeanList.add(node);
        }
        albumColumAdapter = new AlbumColumAdapter(this,priViewHan,directoryBeanList);
        albumColumRecyclerView.setAdapter(albumColumAdapter);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the grid are also fed to the pull header in camera browse mode; the
        // header's result is ignored here.
        if ((mFilebrowserType == 2) &&
                (0 == operType)) {
            refreshHeadView.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogHelper.d(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In a selection mode, back is consumed as undo. In browse mode, loads and bitmaps are
            // freed and the default handling closes the screen.
            if (0 != operType) {
                // 此处显示与Undo相同
                UndoOperate();
                return true;
            } else {
                mImgAdapter.cancelAllTasks();
                mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        if (mFilebrowserType == 2) {
            ;
        }
        // Frees the visible thumbnails and releases the adapter before destruction.
        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
        mImgAdapter.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an intent or extras are ignored, and an absent or unknown "dlgType"
        // (getInt gives 0) matches no case.
        if (null == data)
            return;
        Bundle bundle = data.getExtras();
        if (null == bundle) {
            return;
        }

        int type = bundle.getInt("dlgType");
        switch (type) {
            case 1:
                processPopupForWin(bundle);
                break;
            case 2:
                processSwitchImage(bundle);
                break;
            case 3:
                processDeleteConfirm(bundle);
                break;
            case 4:
                processDeleteFresh(bundle);
                break;
            case 5:
                processDownloadOption(bundle);
                break;
        }
    }

    private void processSwitchImage(Bundle bundle) {
        // Acts only when the detail screen reports deleted files. Each path is dropped from the
        // adapter's cache and from the manager's camera or local list.
        if (bundle.getBoolean("isDeletefile")&& bundle.getInt("imgPathLen")!=0) {
            ArrayList<String> list = bundle.getStringArrayList("imgPath");
            mImgAdapter.removeBitmap(list);
            if (mFilebrowserType == 2) {
                for (int i = 0; i < list.size(); i++) {
                    mFilelistManager.deleteDVFileList(list.get(i));
                }
            } else {
                for (int i = 0; i < list.size(); i++) {
                    mFilelistManager.deletePhotoFileList(list.get(i));
                }
            }
        }
        // Clears the shared path list that startImageDetail filled, whichever branch ran.
        GlobalData.setArrayPathlist(null);
    }

    private void processPopupForWin(Bundle bundle) {
        // The "oprateType" extra picks the action for the long-pressed item. Delete keeps
        // mLongPressPos so processDeleteConfirm removes just that item; the other actions reset it
        // afterward.
        int nOption = bundle.getInt("oprateType");
        switch (nOption) {
            case 1:
                mDeleteFile.confirmDeletefile(this);
                break;
            case 2:
                // The Wi-Fi watcher is stopped before sharing, as in doOperate's share case.
                stopLislenWifi();
                ArrayList<String> tmpArr = new ArrayList<String>();
                tmpArr.add(listPathCon.get(mLongPressPos).strPath);
                FileProcessor.FileShare.shareImg(this, tmpArr);
                mLongPressPos = -1;
                break;
            case 3:
                ArrayList<String> listTmp = new ArrayList<String>();
                listTmp.add(listPathCon.get(mLongPressPos).strPath);
                mDownloadFile.downloadExceptionDlg(listTmp, mGetLocalPath.getStrSSID(), this);
                mLongPressPos = -1;
                break;
            case 4:
                FileProcessor.FileInfo.fileInfoDialog(this, listPathCon.get(mLongPressPos).strPath);
                mLongPressPos = -1;
                break;
        }
    }

    private void processDeleteFresh(Bundle bundle) {
        // Ids that the delete dialog stored in GlobalData are removed from the camera list. An
        // empty id list shows the failure toast instead of success.
        ArrayList<Integer> listDeleteID = GlobalData.getArrayInt();
        for (int a = 0; a < listDeleteID.size(); a++) {
            mFilelistManager.deleteDVFileList(listDeleteID.get(a).intValue());
        }
        if (listDeleteID.size() > 0)
            ToastManager.displayToast(this, R.string.deletefile_success);
        else
            ToastManager.displayToast(this,R.string.delete_finish_failed);
        isRefresh = true;
        mImgAdapter.setClearShow(false);
    }

    private void processDownloadOption(Bundle bundle) {
        // Hands the chosen "Option" and the current SSID to the download dialog.
        int nOpetion = bundle.getInt("Option");
        mDownloadFile.downloadFileDialg(this, mGetLocalPath.getStrSSID(), nOpetion);
    }

    private void processDeleteConfirm(Bundle bundle) {
        // Nothing happens unless the dialog returned true; mLongPressPos is still reset at the
        // end.
        boolean bRet = bundle.getBoolean("oprateType", false);
        if (bRet) {
            // -1 means a multi-selection delete, so the screen leaves delete mode; a single
            // long-press delete keeps the current mode.
            if (mLongPressPos == -1) {
                operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                tvSelectAll.setVisibility(View.GONE);
                setTitile();
                bSelectAll = false;
            }
            if (mFilebrowserType == 2) {
                // Camera deletes go through the delete dialog with both paths and ids, taken from
                // the selected entries or from the one long-pressed entry.
                ArrayList<Integer> listId = new ArrayList<Integer>();
                ArrayList<String> listFilePath = null;
                if (mLongPressPos == -1) {
                    listFilePath = mFilelistManager.getSelectPath(mFilebrowserType, false, listId);
                } else {
                    listFilePath = new ArrayList<String>();
                    listFilePath.add(listPathCon.get(mLongPressPos).strPath);
                    listId.add(listPathCon.get(mLongPressPos).nPathID);
                }
                mDeleteFile.startDeleteDlg(listFilePath, listId, this);
            } else {
                isRefresh = true;
                if (mLongPressPos == -1) {
                    mFilelistManager.deleteSelectFile(mFilebrowserType);
                } else {
                    String filePath = listPathCon.get(mLongPressPos).strPath;
                    File f=new File(filePath);
                    if(f.exists()){
                        if (!f.delete()) {
                            LogHelper.d(TAG, f.getAbsolutePath() + " delete failed");
                        }
                    }
                    // The thumbnail sidecar shares the base name: "/x/A.JPG" gives "/x/A.THM".
                    String thmPath = filePath.substring(0,filePath.length()-4) + ".THM";
                    f = new File(thmPath);
                    f.delete();
                    // The bitmap at this position is freed before the entry is removed, while
                    // positions still match the grid.
                    mImgAdapter.clearAllBitmap(mLongPressPos, 1);
                    listPathCon.remove(mLongPressPos);
                }
                mImgAdapter.setClearShow(false);
                ToastManager.displayToast(this, R.string.deletefile_success);
            }
        }
        mLongPressPos = -1;
    }

    private void starListenWifi() {
        // Only the camera type watches Wi-Fi, and only one receiver is ever registered at a time.
        if (2 == mFilebrowserType) {
            if (null == mWifiDisReceiver) {
                mWifiDisReceiver = new WifiDisconnectReceiver(this);
                mWifiDisReceiver.setOnWifilistener(new WifiDisconnectReceiver.setNetworkListener() {
                    @Override
                    public void onWifiStateChanged(NetworkInfo.DetailedState state) {
                        switch (state) {
                            // On disconnect, the current SSID is remembered and then cleared in
                            // the provider.
                            case DISCONNECTED:
                                mStrSSID = mGetLocalPath.getStrSSID();
                                LogHelper.d(TAG, "mStrSSID:" + mStrSSID);
                                mGetLocalPath.setClearSSID();
                                break;
                            case CONNECTED:
                                // On reconnect, nothing happens without a remembered SSID or when
                                // it is the same network; a different one triggers refresh code
                                // 10.
                                if(mStrSSID==null)return;
                                if (mStrSSID.equals(mGetLocalPath.getStrSSID())) {
                                    return;
                                }
                                mFilelistManager.refresh(10, currentDirectory);
                                break;
                        }
                    }
                });
                IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(mWifiDisReceiver, intentFilter);
            }
        }
    }

    private void stopLislenWifi() {
        // Safe to call repeatedly: the field is cleared after unregistering.
        if (null != mWifiDisReceiver) {
            mWifiDisReceiver.release();
            unregisterReceiver(mWifiDisReceiver);
            mWifiDisReceiver = null;
        }

    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "data" extra is parsed into a message whose obj is a SyncStateMessage;
            // unparsable data is dropped.
            String message = intent.getStringExtra("data");
            LogHelper.d(TAG,"data = "+message);
            Message syncStateMsg =  SyncMessageManager.parseSyncMessage(message);
            if(syncStateMsg == null) return;
            SyncStateMessage syncStateMessage = (SyncStateMessage)syncStateMsg.obj;
            LogHelper.d(TAG, "syncStateMessage.state is " +syncStateMessage.eventid);
            switch (syncStateMessage.eventid) {
                case "STATEMNG_EMR_BEGIN":
                    finish();
                    break;
                // Closes the screen only when arg1 is "1".
                case "MD_MOTIONSTATE_CHANGE":
                    if("1".equals(syncStateMessage.arg1)){
                        finish();
                    }
                    break;
                case "STORAGEMNG_MOUNTED":
                case "STORAGEMNG_DEV_ERROR":
                case "STORAGEMNG_DEV_UNPLUGED":
                case "STORAGEMNG_FS_CHECK_FAILED":
                case "STORAGEMNG_FS_EXCEPTION":
                case "STORAGEMNG_MOUNT_FAILED":
                    // Storage events refresh the camera list with code 8 after freeing visible
                    // bitmaps. The event id is stored for handler case 8 whatever the browser
                    // type.
                    if (mFilebrowserType == 2) {
                        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
                        mFilelistManager.refresh(8, currentDirectory);
                    }
                    mEvent = syncStateMessage.eventid;
                    break;
            }

        }
    }

    private void showMenu(){
        // The file-info entry is always hidden in this menu.
        lineFileInfo.setVisibility(View.GONE);
        // Waits in 100 ms steps until the popup reports a nonzero width before showing it.
        while (0 == preViewWindow.getWidth()) {
            LogHelper.d(TAG, "showMenu");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Offsets are in dp scaled by density: at density 2 the popup sits 148 px left and 26 px
        // below the menu icon.
        preViewWindow.showAsDropDown(ivModeMenu, -(int) (74 * dm.density),
                (int) (13 * dm.density));
    }
    
    private void photoOrDVswitch(){
        // For local files, share is offered only on the third tab (selectItem 2, "photo") and
        // download never is; the camera shows download and hides share.
        if (mFilebrowserType == 1) {
            if (selectItem != 2){
                lineShare.setVisibility(View.GONE);
            }else{
                lineShare.setVisibility(View.VISIBLE);
            }
            lineDownload.setVisibility(View.GONE);
        }else {
            lineDownload.setVisibility(View.VISIBLE);
            lineShare.setVisibility(View.GONE);
        }
    }
    
    private void  menuDelete(){
        // Each mode method relabels the title and button, shows the toolbar, disables confirm,
        // closes the menu and clears every selection flag. menuShare and menuDownload follow the
        // same pattern with their own mode number.
        tvTitle.setText(R.string.delete_file);
        findViewById(R.id.bottom_toolbar).setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.action_delete);
        operType = 1;
        tvSelectAll.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(false);
        preViewWindow.dismiss();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
        mImgAdapter.setClearShow(false);
        mLongPressPos = -1;
        bSelectAll = false;
    }
    
    private void  menuShare(){
        tvTitle.setText(R.string.share_file);
        findViewById(R.id.bottom_toolbar).setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.share);
        operType = 2;
        tvSelectAll.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(false);
        preViewWindow.dismiss();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
        mImgAdapter.setClearShow(false);
        mLongPressPos = -1;
        bSelectAll = false;
    }
    
    private void menuDownload(){
        tvTitle.setText(R.string.file_browser);
        findViewById(R.id.bottom_toolbar).setVisibility(View.VISIBLE);
        btnConfirm.setText(R.string.action_download);
        operType = 3;
        tvSelectAll.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(false);
        preViewWindow.dismiss();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
        mImgAdapter.setClearShow(false);
        mLongPressPos = -1;
        bSelectAll = false;
    }

    private void  UndoOperate(){
        // Returns to browse mode: hides the toolbar and select-all, restores the title, clears all
        // flags and the count, and reloads visible cells so marks disappear.
        operType = 0;
        findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
        tvSelectAll.setVisibility(View.GONE);
        setTitile();
        mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
        isRefresh = true;
        mImgAdapter.setClearShow(false);
        bSelectAll = false;
        nSelectCount = 0;
    }
    
    private void  doOperate(){
        switch (operType){
            case 1:
                // Delete goes through a confirmation dialog, and the grid stays in delete mode for
                // now.
                mDeleteFile.confirmDeletefile(this);
                break;
            case 2:
                // Share stops the Wi-Fi watcher, collects the selected paths, leaves share mode,
                // then hands the paths over; the selection flags are not cleared here.
                stopLislenWifi();
                ArrayList<String> list = mFilelistManager.getSelectPath(mFilebrowserType, false, null);
                operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility(View.GONE);
                setTitile();
                bSelectAll = false;
                FileProcessor.FileShare.shareImg(LocalPhotoAlbumActivity.this,list);
                break;
            case 3:
                ArrayList<String> listFile = mFilelistManager.getSelectPath(mFilebrowserType,false, null);
                mDownloadFile.downloadExceptionDlg(listFile, mGetLocalPath.getStrSSID(), LocalPhotoAlbumActivity.this);
                // Download posts what 0, which the handler's case 0 ignores, then leaves download
                // mode and redraws the grid.
                Message msg= priViewHan.obtainMessage();
                msg.what=0;
                msg.arg1=0;
                priViewHan.sendMessage(msg);
                operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility(View.GONE);
                setTitile();
                bSelectAll = false;
                mImgAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void startImageDetail(String pathUrl, int nImagePos) {
        // A null path is ignored. Otherwise the visible bitmaps are freed before another screen
        // opens.
        if (null == pathUrl)
            return;
        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);

        // ".JPG" opens the image viewer with this index and the list size; the full path list goes
        // through GlobalData, which processSwitchImage clears on return.
        if (pathUrl.endsWith(".JPG")) {
            Intent intent = new Intent(this, SwitchImageActivity.class);
            intent.putExtra("CurIndex", nImagePos);
            intent.putExtra("PathNum", listPathCon.size());
            ArrayList<String> list = new ArrayList<String>();
            for (int a = 0; a < listPathCon.size(); a++) {
                list.add(listPathCon.get(a).strPath);
            }
            intent.putExtra("wifiSSID", mGetLocalPath.getStrSSID());
            LogHelper.d(TAG, "mGetLocalPath.wifiSSID = " + mGetLocalPath.getStrSSID());
            GlobalData.setArrayPathlist(list);
            startActivityForResult(intent, 0);
            mImgAdapter.setClearShowNotFresh(true);
        } else if (pathUrl.endsWith(".MOV") || pathUrl.endsWith(".TS")) {
            // ".MOV" and ".TS" open SimplePlayer at this file's index within the list the manager
            // builds for code 2; indexOf gives -1 if the path is missing from it.
            ArrayList<String> listPlayer = mFilelistManager.getImageUrl(mFilebrowserType,listPathCon,
                    2);
            Intent intent = new Intent(this, SimplePlayer.class);
            int position = listPlayer.indexOf(pathUrl);
            intent.putExtra("start", position);
            intent.putStringArrayListExtra("list", listPlayer);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            mImgAdapter.setClearShowNotFresh(false);
        }else {
            // Any other extension opens VideoControlActivity with the same start index and list.
            ArrayList<String> listPlayer=mFilelistManager.getImageUrl(mFilebrowserType,listPathCon,
                    2);
            Intent intent = new Intent(this, VideoControlActivity.class);
            int position = listPlayer.indexOf(pathUrl);
            intent.putExtra("start", position);
            intent.putStringArrayListExtra("list", listPlayer);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            mImgAdapter.setClearShowNotFresh(false);
        }
    }

    private void setTitile(){
        // The camera type gets the gallery title, every other type the fixed local-files title.
        if (mFilebrowserType == 2)
            tvTitle.setText(R.string.camera_gallery);
        else
            tvTitle.setText("本地文件");
    }

    //设置摄像头access album
    private void setAccessAlbum(final boolean bEnable) {
        // The camera call runs on a new thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.setAccessAlbum(bEnable);
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tab index from handler case 12, read by photoOrDVswitch; 0 until a tab is tapped.
     */
    int selectItem;
    /**
     * Runs on the main thread. Every case that reads msg.obj except 12 casts it to Boolean, so
     * senders must supply one.
     */
    private Handler priViewHan = new Handler() {
    	// Counts automatic retries after a mount that found an empty directory.
    	private int mFreshCount = 0;
        private static final int MAX_FRESH_COUNT = 3;
    	
        @Override
        public void handleMessage(Message msg) {
            LogHelper.d(TAG, "msg.what = " + msg.what);
            LogHelper.d(TAG, "msg.obj = " + msg.obj);

            switch (msg.what) {
                case 0:
                	break;
                case 5:
                case 6:
                    // Refresh codes 5 and 6: on true the list is fetched again and the one-shot
                    // visible-count check is re-armed; either way the visible cells are reloaded.
                    if ((Boolean)msg.obj) {
                        bLoadOnce = false;
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, false);
                    }
                    isRefresh = true;
                    mImgAdapter.setClearShow(false);
                    break;
                case 7:
                    mImgAdapter.notifyDataSetChanged();
                    break;
                case 8:
                    // Refresh code 8 after a storage event: on true the list is reloaded, and for
                    // error or unplug events a toast is shown and the retry counter reset.
                    if ((Boolean)msg.obj) {
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType,currentDirectory, false);
                        isRefresh = true;
                        mImgAdapter.setClearShow(false);
                        switch (mEvent) {
                            default:
                            case "":
                                break;
                            case "STORAGEMNG_MOUNTED":
                                break;
                            case "STORAGEMNG_DEV_ERROR":
                            case "STORAGEMNG_FS_CHECK_FAILED":
                            case "STORAGEMNG_FS_EXCEPTION":
                            case "STORAGEMNG_MOUNT_FAILED":
                                ToastManager.displayToast(LocalPhotoAlbumActivity.this, R.string.event_sdcard_error);
                                mFreshCount = 0;
                                break;
                            case "STORAGEMNG_DEV_UNPLUGED":
                                // Unplugging also drops the download cache kept for the current
                                // SSID.
                                mFilelistManager.clearDownloadCache(mGetLocalPath.getStrSSID());
                                ToastManager.displayToast(LocalPhotoAlbumActivity.this, R.string.event_sdcard_not_exist);
                                mFreshCount = 0;
                                break;
                        }

                    }else{
                        // After a mount that left the directory empty, code 8 is retried every 2 s
                        // up to MAX_FRESH_COUNT times. Counts 0, 1 and 2 schedule a retry; at 3
                        // the counter returns to 0 without one.
                        if (mEvent.equals("STORAGEMNG_MOUNTED") && (listPathCon.size() == 0)) {
                            // SD卡中没有图片时，需要自动刷新
                            if (mFreshCount < MAX_FRESH_COUNT) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFilelistManager.refresh(8, currentDirectory);
                                        mFreshCount++;
                                    }
                                }, 2000);
                            } else {
                                mFreshCount = 0;
                            }
                        } else
                            mFreshCount = 0;
                    }
                    break;
                case 10:
                    // Refresh code 10 after a Wi-Fi change: on true the adapter re-reads the SSID
                    // and visible cells reload.
                    if ((Boolean)msg.obj) {
                        mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory,false);
                        isRefresh = true;
                        bLoadOnce = false;
                        mImgAdapter.updateSSID();
                        mImgAdapter.setClearShow(false);
                    }
                    break;
                case 12:
                    // A tab tap: the tab list redraws, the menu entries follow the new tab, and
                    // the scroll snapshot is zeroed because the new list starts at the top.
                    LogHelper.e(TAG,"==========COLUMN_CLICK=========");
                    if (directoryBeanList!=null && directoryBeanList.size()>0){
                        albumColumAdapter.notifyDataSetChanged();
                    }
                    selectItem = msg.arg1;
                    photoOrDVswitch();
                    currentDirectory = (String)msg.obj;
                    mFirstVisibleItem = 0;
                    mVisibleItemCount = 0;
                    mLastFirstVisibleItem = 0;
                    mLastVisibleItemCount = 0;
                    // The new directory is loaded before the selection mode is reset, so
                    // UndoOperate clears flags on the new list.
                    getImageUrl();
                    UndoOperate();
                    break;
            }
        }
    };
}
