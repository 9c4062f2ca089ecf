/*
 * Shows media files as a thumbnail grid, either from the phone (mFilebrowserType 1) or from the
 * connected camera (2), and lets the user open, delete, share or download them. FileListManager
 * supplies listPathCon, the list of PathConnection entries that ImageAdapter draws into
 * HiGridView, and the scroll listener starts and clears thumbnail tasks by position. priViewHan
 * receives messages whose codes match those passed to mFilelistManager.refresh, plus directory-tab
 * clicks from AlbumColumAdapter. The shared field operType decides what taps, the menu rows and
 * the confirm button do. Child screens return through onActivityResult, which dispatches on the
 * "dlgType" extra.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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

/**
 * One activity instance owns every listener and the handler below, and all of them read and write
 * the same fields. Every callback shown here runs on the main thread except the runnable in
 * setAccessAlbum.
 */
public class LocalPhotoAlbumActivity2 extends Activity {

    private final static String TAG = "LocalPhotoAlbumActivity";

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so a second
     * onStop cannot unregister it twice.
     */
    private MessageReceiver mMessageReceiver;

    private HiGridView hiGridView;
    /**
     * Popup that holds the menu_file rows (download, share, delete, file info). It is built in
     * findView, opened by showMenu and dismissed whenever a row switches operType.
     */
    private PopupWindow preViewWindow;

    /**
     * Used as the count for clearAllBitmap when FileListManager asks for every bitmap to be
     * dropped, counting from mFirstVisibleItem.
     */
    private final int MAX_VISIBLE_COUNT = 50; //内存维护图片的个数

    /**
     * Supplies the WiFi SSID that is handed to downloads, the image viewer and the download-cache
     * clear. The WiFi listener clears it on disconnect.
     */
    private LocalPathProvider mGetLocalPath;

    //Gridview 初始化
    private View layoutBack;
    private TextView tvTitle;
    private Button btnUndo, btnConfirm;
    private TextView tvSelectAll;
    private ImageView ivModeMenu;
    private LinearLayout lineDelete, lineShare, lineDownload, lineFileInfo;
    private ImageAdapter mImgAdapter;
    private View vLeftMargin, vRightMargin;
    /**
     * Current grid window, updated on every onScroll; positions index into listPathCon.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * Snapshot of the window taken when a touch scroll starts. It is compared with the current
     * window when scrolling stops, to find which rows left the screen.
     */
    private int mLastFirstVisibleItem;
    private int mLastVisibleItemCount;
    /**
     * Stays null until the first getImageUrl, which is why onStart and the menu button check for
     * null. Grid positions, mLongPressPos and the adapter all index into whichever list is
     * assigned here last.
     */
    private ArrayList<HiDefine.PathConnection> listPathCon = null;
    //FileListManager实例
    private FileListManager mFilelistManager = new FileListManager();
    private int mFilebrowserType = 0;   // 1-本地图库, 2-相机图库
    /**
     * Besides choosing the mode, operType decides what a grid tap does: with 0 it opens the file,
     * otherwise it toggles selection. It also makes a second press on the current mode's menu row
     * only close the popup.
     */
    private int operType = 0;           // 0-none, 1-delete, 2-share, 3-download, default 0
    /**
     * Tracks the select-all toggle. Every mode change, including UndoOperate and
     * processDeleteConfirm, resets it to false.
     */
    private boolean bSelectAll = false;
    //实例FileProcessor
    private FileProcessor mFileProcessor = new FileProcessor();
    /**
     * Both helpers are inner-class instances bound to the same mFileProcessor.
     */
    private FileProcessor.FileDelete mDeleteFile = mFileProcessor.new FileDelete();
    private FileProcessor.FileDownload mDownloadFile = mFileProcessor.new FileDownload();
    /**
     * Changed by one per grid tap, replaced by the count that setSelectStatusAll returns on
     * select-all, and read by updateConfirmText.
     */
    private int nSelectCount = 0; // 标识Grid选中的图片数
    private WifiDisconnectReceiver mWifiDisReceiver;
    /**
     * SSID remembered when WiFi disconnects. On reconnect a different SSID triggers refresh code
     * 10.
     */
    private String mStrSSID = null;
    /**
     * -1 means no long-pressed item. While it holds a position, processPopupForWin and
     * processDeleteConfirm act on that single entry instead of on the selection.
     */
    private int mLongPressPos = -1;

    /**
     * While true, the next onScroll with a non-empty window starts thumbnail tasks for every
     * visible child. Most paths that change the list or the selection set it.
     */
    private boolean isRefresh = true;
    /**
     * Lets the first onScroll after a load compare visible counts once and ask for another refresh
     * if more items became visible.
     */
    private boolean bLoadOnce = false;
    private boolean isRefreshDirectory = false; // Directory是否只更新一次


    /**
     * Turned off while the pull-to-refresh header owns the touch, so the drag is not also read as
     * a tap or a long press.
     */
    private boolean isGridClickEnable = true;

    private RefreshHeadView refreshHeadView;

    //相机状态
    private String mEvent = "";

    //new  RecyclerView ---------------------------------------------------------------------------
    private List<DirectoryBean> directoryBeanList = new LinkedList<>();
    /**
     * Directory tabs built in findView from directoryBeanList according to showType; onResume
     * picks entry 0 when no directory is chosen yet.
     */
    private RecyclerView albumColumRecyclerView;
    private AlbumColumAdapter albumColumAdapter;
    private final int GET_COLUMN_REFRESH_UI = 27;
    private String currentDirectory;//当前的相册
    /**
     * 1 builds the four video directory tabs, 2 the photo tab with the bar hidden, and any other
     * value builds none.
     */
    private int showType = 0;//显示类型

    /**
     * findView must run before setTitle, photoOrDVswitch and setAdapter because it creates the
     * views, the popup rows and mImgAdapter those calls use. It also must come after showType is
     * read, because the tab list depends on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.e(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_browser_gridview);
        Intent intentRet = getIntent();
        //处理 Activity 的显示类型
        mFilebrowserType = intentRet.getIntExtra("filebrowserType", 1);//1是本地图库，2是相机图库
        // Missing extras default to local gallery (1) and showType 0, which leaves the directory
        // list empty.
        showType = intentRet.getIntExtra("showType", 0);//显示类型是图库还是视屏
        findView();
        setTitle();
        photoOrDVswitch();//控制分享，删除，下载功能是否显示
        hiGridView.setAdapter(mImgAdapter);
        //处理横竖屏左右留边
        DisplayMetrics disp = getResources().getDisplayMetrics();
        // In portrait the side margin views are removed, and in landscape they stay to pad the
        // grid.
        if (disp.heightPixels > disp.widthPixels) {
            vLeftMargin.setVisibility(View.GONE);
            vRightMargin.setVisibility(View.GONE);
        }
        // FileListManager can ask for one bitmap to be dropped at a given index, or for a
        // MAX_VISIBLE_COUNT-long run starting at the first visible item.
        mFilelistManager.setFileListManagerListen(new FileListManager.FileListManagerListener() {
            @Override
            public void onRemoveBitmap(int nFirstVisibleItem) {
                mImgAdapter.clearAllBitmap(nFirstVisibleItem, 1);
            }

            @Override
            public void onRemoveAllBitmap() {
                mImgAdapter.clearAllBitmap(mFirstVisibleItem, MAX_VISIBLE_COUNT);
            }
        });
        hiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                LogHelper.e(TAG, "onItemClick 查看图片");
                if (!isGridClickEnable) {
                    return;
                }
                LogHelper.e(TAG, "onItemClick operType = " + operType);
                // With no operation active a tap opens the file, and selection state is never
                // touched.
                if (operType == 0) {
                    startImageDetail(listPathCon.get(position).strPath, position);
                    LogHelper.e(TAG, "onItemClick:1 operType startImageDetail = " +
                            listPathCon.get(position).strPath + " >");
                    return;
                }
                // In share mode only paths ending exactly in ".JPG" can be selected; the check is
                // case-sensitive, so "x.jpg" is ignored as well.
                if (2 == operType && !listPathCon.get(position).strPath.endsWith(".JPG")) {
                    LogHelper.e(TAG, "onItemClick:2 operType startImageDetail = " +
                            listPathCon.get(position).strPath.endsWith(".JPG") + " >");
                    return;
                }
                // 选中标记与背景的子视图ID
                View imgCheck = view.findViewById(2);
                View imgBackcolor = view.findViewById(4);
                // Toggling flips bSelect and the two overlay views on the tapped cell directly,
                // without rebinding the grid. nSelectCount follows each flip, so the confirm label
                // stays in step.
                if (listPathCon.get(position).bSelect) {
                    //如果原选中图片，则现改变为取消
                    listPathCon.get(position).bSelect = false;
                    imgCheck.setVisibility(View.GONE);
                    imgBackcolor.setVisibility(View.GONE);
                    nSelectCount--;
                } else {
                    //原图片没选中，则改变为选中
                    listPathCon.get(position).bSelect = true;
                    imgCheck.setVisibility(View.VISIBLE);
                    imgBackcolor.setVisibility(View.VISIBLE);
                    nSelectCount++;
                }
                updateConfirmText();
            }
        });
        //滚动屏幕监听
        hiGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int nScrollState) {
                LogHelper.e(TAG, "nScrollState = " + nScrollState +
                        ", mVisibleItemCount = " + mVisibleItemCount);
                // When a finger starts dragging, pending loads are cancelled and the window is
                // snapshotted. The idle branch needs that snapshot to work out direction and
                // distance.
                if (nScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    mImgAdapter.cancelAllTasks();
                    mImgAdapter.setClearShowNotFresh(true);
                    mLastFirstVisibleItem = mFirstVisibleItem;
                    mLastVisibleItemCount = mVisibleItemCount;
                } else if (nScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { //屏幕停止滚动
                    int i;
                    boolean bDirectUp;
                    int nVisibleCount, mLastItemIndex;
                    //Up, Down, direct confirmation
                    if (mLastFirstVisibleItem < mFirstVisibleItem) {
                        if ((mFirstVisibleItem - mLastFirstVisibleItem) > mLastVisibleItemCount) {
                            nVisibleCount = mLastVisibleItemCount;
                        } else {
                            nVisibleCount = (mFirstVisibleItem - mLastFirstVisibleItem);
                        }
                        mLastItemIndex = mLastFirstVisibleItem;
                        bDirectUp = false;
                        LogHelper.e(TAG, "mLastFirstVisibleItem " + mLastFirstVisibleItem +
                                ", nVisibleCount " + nVisibleCount);
                        mImgAdapter.clearAllBitmap(mLastItemIndex, nVisibleCount);
                    } else {
                        // Scrolled toward earlier items, or not moved: rows that fell off the
                        // bottom are freed, starting just past the new last item. Example: old
                        // first 20, count 12, new first 14, count 12 gives start 26 and count
                        // (12+20)-(14+12)=6, clearing 26 to 31. If the new window ends before the
                        // old one began, the whole old window is cleared; with no movement and
                        // equal counts the count is 0.
                        if ((mFirstVisibleItem + mVisibleItemCount) > mLastFirstVisibleItem) {
                            mLastItemIndex = mFirstVisibleItem + mVisibleItemCount;
                        } else {
                            mLastItemIndex = mLastFirstVisibleItem;
                        }
                        if ((mFirstVisibleItem + mVisibleItemCount) < mLastFirstVisibleItem) {
                            nVisibleCount = mLastVisibleItemCount;
                        } else {
                            nVisibleCount = (mLastVisibleItemCount + mLastFirstVisibleItem) -
                                    (mFirstVisibleItem + mVisibleItemCount);
                        }
                        bDirectUp = true;
                        LogHelper.e(TAG, "mLastFirstVisibleItem = " + mLastItemIndex +
                                ", nVisibleCount = " + nVisibleCount);
                        mImgAdapter.clearAllBitmap(mLastItemIndex, nVisibleCount);
                    }
                    //UI浏览区域重启任务
                    for (i = 0; i < mVisibleItemCount; i++) {
                        //向上
                        if (!bDirectUp) {
                            mImgAdapter.startTask(view.getChildAt(i), mFirstVisibleItem + i);
                        } else {
                            //向下
                            mImgAdapter.startTask(view.getChildAt(mVisibleItemCount - i - 1),
                                    (mVisibleItemCount - i - 1) + mFirstVisibleItem);
                        }
                    }
                    mImgAdapter.setClearShow(false);
                }
            }

            // Called repeatedly while the grid moves and after layout changes. It only records the
            // window, apart from the one-time size check and the refresh pass.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int i;
                LogHelper.e(TAG, "onScroll firstVisibleItem " + firstVisibleItem
                        + ", visibleItemCount = " + visibleItemCount);
                mFirstVisibleItem = firstVisibleItem;
                //加载完成，或者UI刷新之后，打开滚动后刷新功能
                if (!bLoadOnce && !isRefresh) {
                    //可见个数不一致，少了，需要补充
                    if (mVisibleItemCount < visibleItemCount) {
                        isRefresh = true;
                    }
                    bLoadOnce = true;
                }
                mVisibleItemCount = visibleItemCount;
                if (isRefresh) {
                    LogHelper.e(TAG, "mFirstVisibleItem = " + mFirstVisibleItem
                            + ", mVisibleItemCount = " + mVisibleItemCount);
                    // isRefresh is cleared only when at least one item is visible, so a callback
                    // arriving before layout (count 0) leaves the pass pending for the next call.
                    if (mVisibleItemCount != 0) {
                        isRefresh = false;
                    }
                    for (i = 0; i < mVisibleItemCount; i++) {
                        mImgAdapter.startTask(view.getChildAt(i), mFirstVisibleItem + i);
                    }
                }
            }
        });
        //长按弹出预览菜单
        hiGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                LogHelper.e(TAG, "onItemLongClick");
                if (!isGridClickEnable) {
                    return true;
                }
                if (operType != 0) {
                    return true;
                }
                // Opens the preview popup for the pressed file with request code 0. Its answer
                // comes back through onActivityResult as dlgType 1 and is handled by
                // processPopupForWin using mLongPressPos.
                Intent intent = new Intent(LocalPhotoAlbumActivity2.this, PopupWinforPreviewActivity.class);
                intent.putExtra("OriFileName", listPathCon.get(position).strPath);
                if (mFilebrowserType == 2) {
                    intent.putExtra("bDownloadVisiable", true);
                    intent.putExtra("bShareVisiable", false);
                    intent.putExtra("bPushVisiable", true);
                } else {
                    intent.putExtra("bPushVisiable", false);
                }
                startActivityForResult(intent, 0);
                // Stored after the launch call; the result is delivered in a later callback, so
                // the position is set by then.
                mLongPressPos = position;
                return true;
            }
        });
        //    下拉刷新
        refreshHeadView.setOnRefreshListener(new RefreshHeadView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                if (mFilebrowserType == 2) {
                    mFilelistManager.refresh(6, currentDirectory);
                }
                refreshHeadView.finishDataRefreshing();
            }
        });
        // In the camera gallery with no operation, the refresh header sees each touch first. If it
        // consumes the touch, grid clicks are disabled; any touch it does not consume turns them
        // back on.
        hiGridView.setOnToulisten(new HiGridView.OnTouchEventListen() {

            @Override
            public boolean OnTouchEvent(MotionEvent motionEvent) {
                if (mFilebrowserType == 2 && operType == 0) {
                    boolean bRet = refreshHeadView.onTouch(motionEvent);
                    if (bRet) {
                        mImgAdapter.setClearShowNotFresh(false);
                        isGridClickEnable = false;
                        return true;
                    }
                }
                isGridClickEnable = true;
                return false;

            }
        });
        // The menu opens only when there is at least one file.
        ivModeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listPathCon != null && listPathCon.size() > 0) {
                    showMenu();
                }
            }
        });
        //分享点击项
        lineShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the row of the mode already active just closes the popup; otherwise
                // menuShare switches the mode.
                if (operType == 2) {
                    preViewWindow.dismiss();
                } else {
                    menuShare();
                }
            }
        });
        //删除点击项
        lineDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for delete: closes the popup if already in delete mode, otherwise
                // enters it.
                if (operType == 1) {
                    preViewWindow.dismiss();
                } else {
                    menuDelete();
                }
            }
        });
        //下载点击项
        lineDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "operType = " + operType);
                // Same pattern for download, mode 3.
                if (operType == 3) {
                    preViewWindow.dismiss();
                } else {
                    menuDownload();
                }
            }
        });
        //处理各个Btn响应
        //确认按钮响应
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===btnConfirm click===");
                doOperate();
            }
        });
        //取消按钮响应
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===btnUndo click===");
                UndoOperate();
            }
        });
        //返回按钮响应
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===layoutBack click===");
                // From normal mode this stops loading, frees the visible thumbnails and closes the
                // screen. Inside a selection mode it only leaves that mode.
                if (operType == 0) {
                    mFilelistManager.exit();
                    mImgAdapter.cancelAllTasks();//关闭所有任务
                    mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
                    finish();
                } else {
                    UndoOperate();
                }
            }
        });
        //点击标题返回
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutBack.performClick();
            }
        });
        // 全选响应
        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.e(TAG, "===tvSelectAll click===");
                // The select-all toggle marks or unmarks every entry through FileListManager; on
                // select, the returned count becomes nSelectCount. isRefresh and
                // setClearShow(false) make the visible cells redraw with their new marks.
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
                isRefresh = true;
                mImgAdapter.setClearShow(false);
            }
        });
    }

    /**
     * 更新"完成"按钮的文字
     */
    private void updateConfirmText() {
        // With nothing selected the button shows the plain verb and is disabled. Otherwise the
        // format strings add the count, as in delete_format with 3. With operType 0 the text is
        // left alone and only the enabled state changes.
        if (nSelectCount == 0) {
            switch (operType) {
                case 1:
                    btnConfirm.setText(String.format(getString(R.string.action_delete)));
                    break;
                case 2:
                    btnConfirm.setText(String.format(getString(R.string.share)));
                    break;
                case 3:
                    btnConfirm.setText(String.format(getString(R.string.action_download)));
                    break;
                default:
                    break;
            }
            btnConfirm.setEnabled(false);
        } else {
            switch (operType) {
                case 1:
                    btnConfirm.setText(String.format(getString(R.string.delete_format), nSelectCount));
                    break;
                case 2:
                    btnConfirm.setText(String.format(getString(R.string.share_format), nSelectCount));
                    break;
                case 3:
                    btnConfirm.setText(String.format(getString(R.string.download_format), nSelectCount));
                    break;
                default:
                    break;
            }
            btnConfirm.setEnabled(true);
        }
    }

    /**
     * onStart runs before onResume, so on the very first start listPathCon is still null and no
     * refresh is sent. Coming back to a camera gallery that was already loaded sends code 5.
     */
    @Override
    protected void onStart() {
        LogHelper.e(TAG, "onStart");
        //监听WiFi状态
        starListenWifi();
        //重新回到页面时刷新相机图库
        if (mFilebrowserType == 2 && listPathCon != null) {//执行文件刷新
            mFilelistManager.refresh(5, currentDirectory);
        }
        isRefresh = true;
        mImgAdapter.setClearShow(false);

        //动态注册广播接收器
        mMessageReceiver = new MessageReceiver();
        // The action string must match what the camera side broadcasts; MessageReceiver reads its
        // "data" extra.
        IntentFilter intentFilter = new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
        registerReceiver(mMessageReceiver, intentFilter);
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogHelper.e(TAG, "onResume");
        // Directory loading and the mode reset happen on the first resume only, because the flag
        // is never cleared.
        if (!isRefreshDirectory) {
            mFilelistManager.getImageDirectory();//获取相册录像的目录
            isRefreshDirectory = true;
            UndoOperate();
        }
        // The local gallery reloads its list on every resume.
        if (mFilebrowserType == 1) {//打开本地图库
            getImageUrl();
            LogHelper.e(TAG, "getImageUrl onResume");
        }
        // findView always adds at least one tab for showType 1 or 2, so entry 0 exists here. In
        // the local gallery the first resume therefore loads twice: once above with no directory,
        // then here with the first tab's name.
        if (showType == 1) {
            if (currentDirectory == null || currentDirectory.equals("")) {
                currentDirectory = directoryBeanList.get(0).getName();
                getImageUrl();
            }
        } else if (showType == 2) {
            if (currentDirectory == null || currentDirectory.equals("")) {
                currentDirectory = directoryBeanList.get(0).getName();
                getImageUrl();
            }
        }
        super.onResume();
    }

    /**
     * 获取图片
     */
    private void getImageUrl() {
        // Rebuilds the grid list for the current mode and directory. Any old list is emptied
        // first, with the selection count and the confirm label reset, before the new list is
        // fetched and handed to the adapter.
        Log.e(TAG, "getImageUrl: " + mFilebrowserType);
        if (listPathCon != null && listPathCon.size() > 0) {
            listPathCon.clear();
            isRefresh = true;
            nSelectCount = 0;
            updateConfirmText();
        }
        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory,true);
        mImgAdapter.setFileList(listPathCon);
        mImgAdapter.setClearShow(true);
    }

    @Override
    protected void onStop() {
        // Undoes onStart: the WiFi listener and the message receiver are removed, and loading
        // stops.
        LogHelper.e(TAG, "onStop");
        super.onStop();
        stopLislenWifi();
        mFilelistManager.exit();
        mImgAdapter.cancelAllTasks();
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
    }

    /**
     * Finds the views and builds the adapter, the popup menu and the directory tabs. onCreate
     * reads showType before calling it, because the tab set depends on that value.
     */
    private void findView() {
        refreshHeadView = (RefreshHeadView) findViewById(R.id.refresh_header_view);
        hiGridView = (HiGridView) findViewById(R.id.ibImgGridView);
        refreshHeadView.setAbsListView(hiGridView);
        ivModeMenu = (ImageView) findViewById(R.id.ibPreviewMenu);
        tvSelectAll = (TextView) findViewById(R.id.ibSelectAll);
        tvTitle = (TextView) findViewById(R.id.ibtvTitle);
        btnConfirm = (Button) findViewById(R.id.ibConfirm);
        btnUndo = (Button) findViewById(R.id.ibUndo);
        layoutBack = findViewById(R.id.ibback);
        vLeftMargin = findViewById(R.id.left_margin);
        vRightMargin = findViewById(R.id.right_margin);

        //初始化FileListManager Handler
        mFilelistManager.setHandler(priViewHan);
        //ImgGridView Adapter 配置
        mImgAdapter = new ImageAdapter(this, R.id.ibImgGridView, listPathCon);//注意这里Gridview是id
        // The menu rows live in this separately inflated view, not in the activity layout, so they
        // are looked up on additionView.
        View additionView = View.inflate(getApplicationContext(), R.layout.menu_file,
                null);
        lineDownload = (LinearLayout) additionView.findViewById(R.id.ibdownload);
        lineShare = (LinearLayout) additionView.findViewById(R.id.ibshare);
        lineDelete = (LinearLayout) additionView.findViewById(R.id.ibdelete);
        lineFileInfo = (LinearLayout) additionView.findViewById(R.id.ibfileInfo);
        preViewWindow = new PopupWindow(additionView, ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, true);
        preViewWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mGetLocalPath = new LocalPathProvider(this);
        albumColumRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        albumColumRecyclerView.setHasFixedSize(true);
        // The tab bar is a four-column grid, so the four video tabs fill one row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setAutoMeasureEnabled(true);
        albumColumRecyclerView.setLayoutManager(layoutManager);
        albumColumRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if (showType == 1) {
            String[] directorys = new String[]{"front_emr", "back_emr", "front_norm", "back_norm"};
            for (int i = 0; i < directorys.length; i++) {
                DirectoryBean directoryBean = new DirectoryBean();
                directoryBean.setId(i + "");
                directoryBean.setName(directorys[i]);
                if (i == 0) {
                    directoryBean.setChecked(true);
                } else {
                    directoryBean.setChecked(false);
                }
                directoryBeanList.add(directoryBean);
            }
        } else if (showType == 2) {
            // The loop stops at length-1, so only "front_photo" becomes a tab, and the bar is then
            // hidden.
            String[] directorys = new String[]{"front_photo", "back_photo"};
            for (int i = 0; i < directorys.length - 1; i++) {
                DirectoryBean directoryBean = new DirectoryBean();
                directoryBean.setId(i + "");
                directoryBean.setName(directorys[i]);
                if (i == 0) {
                    directoryBean.setChecked(true);
                } else {
                    directoryBean.setChecked(false);
                }
                directoryBeanList.add(directoryBean);
            }
            albumColumRecyclerView.setVisibility(View.GONE);
        }
        // The tab adapter gets priViewHan; handler case 12 expects msg.obj to be the clicked
        // directory name as a String.
        albumColumAdapter = new AlbumColumAdapter(this, priViewHan, directoryBeanList);
        albumColumRecyclerView.setAdapter(albumColumAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself are passed to the refresh header under the same
        // condition as the grid's touch listener.
        if (mFilebrowserType == 2 && operType == 0) {
            refreshHeadView.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        // Stops loading when the screen loses focus; onStop repeats the same two calls.
        super.onPause();
        Log.e(TAG, "onPause: ");
        mFilelistManager.exit();
        mImgAdapter.cancelAllTasks();
    }

    //实现系统回退
    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        LogHelper.d(TAG, "onKeyDown");
        // Back inside a selection mode only leaves the mode and consumes the key. In normal mode
        // thumbnails are freed and super handles the key.
        if (nKeyCode == KeyEvent.KEYCODE_BACK) {
            if (operType != 0) {
                UndoOperate();
                return true;
            } else {
                mImgAdapter.cancelAllTasks();//关闭所有任务
                mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
            }
        }
        return super.onKeyDown(nKeyCode,event);
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        // Frees the last visible window, then lets the adapter release the rest.
        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
        mImgAdapter.release();
        super.onDestroy();
    }

    //子页面返回处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child is started with request code 0, so the "dlgType" extra alone picks the
        // handler. A child that returns no intent or no extras is ignored.
        LogHelper.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        switch (bundle.getInt("dlgType")) {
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
        // After the image viewer, deleted paths are removed from the adapter and from the camera
        // or local list. The shared path list set in startImageDetail is cleared either way.
        if (bundle.getBoolean("isDeletefile")) {
            int nPathLen = bundle.getInt("imgPathLen");
            if (0 != nPathLen) {
                ArrayList<String> imgPathList = bundle
                        .getStringArrayList("imgPath");
                mImgAdapter.removeBitmap(imgPathList);
                int i;
                if (mFilebrowserType == 2) {
                    for (i = 0; i < imgPathList.size(); i++) {
                        mFilelistManager.deleteDVFileList(imgPathList.get(i));
                    }
                } else {
                    for (i = 0; i < imgPathList.size(); i++) {
                        mFilelistManager.deletePhotoFileList(imgPathList.get(i));
                    }
                }
            }
        }
        GlobalData.setArrayPathlist(null);
    }

    /**
     * Maps the preview popup's chosen action. Delete keeps mLongPressPos set so
     * processDeleteConfirm later deletes just that file; share, download and info use the pressed
     * entry and reset it to -1.
     */
    private void processPopupForWin(Bundle bundle) {
        int nPopType = bundle.getInt("oprateType");
        switch (nPopType) {
            case 1:
                mDeleteFile.confirmDeletefile(LocalPhotoAlbumActivity2.this);
                break;
            case 2:
                ArrayList<String> tempList = new ArrayList<>();
                tempList.add(listPathCon.get(mLongPressPos).strPath);
                FileProcessor.FileShare.shareImg(LocalPhotoAlbumActivity2.this, tempList);
                mLongPressPos = -1;
                break;
            case 3:
                ArrayList<String> pathProList = new ArrayList<>();
                pathProList.add(listPathCon.get(mLongPressPos).strPath);
                mDownloadFile.downloadExceptionDlg(pathProList, mGetLocalPath.getStrSSID(), LocalPhotoAlbumActivity2.this);
                mLongPressPos = -1;
                break;
            case 4:
                FileProcessor.FileInfo.fileInfoDialog(LocalPhotoAlbumActivity2.this, listPathCon.get(mLongPressPos).strPath);
                mLongPressPos = -1;
                break;
        }
    }

    private void processDeleteFresh(Bundle bundle) {
        // Reads the camera file IDs left in GlobalData and removes each from the camera list
        // through the int overload. An empty list is reported as a failure.
        ArrayList<Integer> arrDvID = GlobalData.getArrayInt();
        for (int i = 0; i < arrDvID.size(); i++) {
            mFilelistManager.deleteDVFileList(arrDvID.get(i).intValue());
        }
        if (arrDvID.size() > 0) {
            ToastManager.displayToast(LocalPhotoAlbumActivity2.this, R.string.deletefile_success);
        } else {
            ToastManager.displayToast(LocalPhotoAlbumActivity2.this, R.string.delete_finish_failed);
        }
        isRefresh = true;
        mImgAdapter.setClearShow(false);
    }

    private void processDownloadOption(Bundle bundle) {
        // Passes the chosen download option and the current SSID to the download dialog.
        int nOptionStatus = bundle.getInt("Option");
        mDownloadFile.downloadFileDialg(LocalPhotoAlbumActivity2.this, mGetLocalPath.getStrSSID(), nOptionStatus);
    }

    private void processDeleteConfirm(Bundle bundle) {
        // A missing flag reads as false, which skips deletion; mLongPressPos is reset in every
        // case.
        boolean bConfirm = bundle.getBoolean("oprateType", false);
        if (bConfirm) {
            // A multi-selection delete leaves delete mode before deleting; a long-press delete
            // never entered a mode.
            if (mLongPressPos == -1) {
                operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                tvSelectAll.setVisibility(View.GONE);
                setTitle();
                bSelectAll = false;
            }
            Log.e(TAG, "processDeleteConfirm: " + mFilebrowserType);
            // For the camera, getSelectPath fills arrDvID alongside the paths, or the single
            // pressed entry supplies both. The device deletion dialog takes both lists.
            if (mFilebrowserType == 2) {
                ArrayList<Integer> arrDvID = new ArrayList<>();
                ArrayList<String> gImgPath = null;
                if (mLongPressPos == -1) {
                    gImgPath = mFilelistManager.getSelectPath(mFilebrowserType, false, arrDvID);
                } else {
                    gImgPath = new ArrayList<>();
                    gImgPath.add(listPathCon.get(mLongPressPos).strPath);
                    arrDvID.add(listPathCon.get(mLongPressPos).nPathID);
                }
                mDeleteFile.startDeleteDlg(gImgPath, arrDvID, LocalPhotoAlbumActivity2.this);
            } else {
                isRefresh = true;
                // Local multi-delete hands the current list, with its bSelect flags, to
                // FileListManager and lets it delete the selected files.
                if (mLongPressPos == -1) {
                    Log.e(TAG, "processDeleteConfirm:非长按 删除文件");
                    mFilelistManager.setMstrPhotoListFile(listPathCon);
                    for (HiDefine.PathConnection pathConnection : listPathCon) {
                        Log.e(TAG, "processDeleteConfirm: " + pathConnection.strPath + "==" + pathConnection.bSelect);
                    }
                    mFilelistManager.deleteSelectFile(mFilebrowserType);
                } else {
                    Log.e(TAG, "processDeleteConfirm:长按 删除文件");
                    //删除文件
                    String imgPath = listPathCon.get(mLongPressPos).strPath;
                    File file = new File(imgPath);
                    if (file.exists()) {
                        if (!file.delete()) {
                            LogHelper.d(TAG, file.getAbsolutePath() + " delete failed");
                        }
                    }
                    // The thumbnail name replaces the last four characters, so "/d/IMG1.JPG"
                    // becomes "/d/IMG1.THM"; the result of deleting it is not checked.
                    String thumbName = imgPath.substring(0, imgPath.length() - 4) + ".THM";
                    file = new File(thumbName);
                    file.delete();
                    // The cached bitmap is dropped before the entry is removed, so the index still
                    // names the deleted file.
                    mImgAdapter.clearAllBitmap(mLongPressPos, 1);//清除此文件的缩略图
                    listPathCon.remove(mLongPressPos);
                }
                mImgAdapter.setClearShow(false);
                ToastManager.displayToast(LocalPhotoAlbumActivity2.this, R.string.deletefile_success);
            }
        }
        mLongPressPos = -1;
    }

    /**
     * Created during construction on the main thread, so it runs there. Codes 5 and 6 are list
     * reloads, 7 a redraw, 8 a storage-event reload with retries, 10 a reload after a WiFi change,
     * and 12 a directory-tab click.
     */
    private Handler priViewHan = new Handler() {
        /*
         * 自定义定时刷新次数
         */
        private static final int MAX_FRESH_COUNT = 3; //定义刷新定时器3次
        private int mFreshCount;

        {
            // Counts delayed retries of code 8 while the card is mounted but the list stays empty.
            mFreshCount = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            LogHelper.d(TAG, "msg.what = " + msg.what);
            LogHelper.d(TAG, "msg.obj = " + msg.obj);
            switch (msg.what) {
                case 5:
                case 6:
                    // msg.obj must be a non-null Boolean, since it is unboxed here. Only on
                    // success is the list replaced and the one-time size check re-armed; the grid
                    // redraws in both cases.
                    if ((Boolean) (msg.obj)) {
                        bLoadOnce = false;
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory,false);
                    }
                    isRefresh = true;
                    mImgAdapter.setClearShow(false);
                    break;
                case 7:
                    mImgAdapter.notifyDataSetChanged();
                    break;
                case 8:
                    // On success the list is reloaded and a toast is chosen from the last storage
                    // event; an unplug also clears the download cache for the current SSID. A
                    // mounted card with an empty list retries after 2 s.
                    if ((Boolean) (msg.obj)) {
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory,false);
                        isRefresh = true;
                        mImgAdapter.setClearShow(false);
                        //根据存储事件提示
                        switch (mEvent) {
                            case "STORAGEMNG_DEV_UNPLUGED":
                                mFilelistManager.clearDownloadCache(mGetLocalPath.getStrSSID());
                                ToastManager.displayToast(LocalPhotoAlbumActivity2.this, R.string.event_sdcard_not_exist);
                                mFreshCount = 0;
                                break;
                            case "STORAGEMNG_FS_CHECK_FAILED":
                            case "STORAGEMNG_DEV_ERROR":
                            case "STORAGEMNG_MOUNT_FAILED":
                            case "STORAGEMNG_FS_EXCEPTION":
                                ToastManager.displayToast(LocalPhotoAlbumActivity2.this, R.string.event_sdcard_error);
                                mFreshCount = 0;
                                break;
                        }
                    } else if ("STORAGEMNG_MOUNTED".equals(mEvent) &&
                            listPathCon.size() == 0 && mFreshCount < MAX_FRESH_COUNT) {
                        //当视频文件夹无图库文件时，循环刷新缩略图
                        postDelayed(new Runnable() {
                            public void run() {
                                mFilelistManager.refresh(8, currentDirectory);
                                mFreshCount++;
                            }
                            //等2秒后重新刷新
                        }, 2 * 1000);
                    } else {
                        mFreshCount = 0;
                    }
                    break;
                case 10:
                    // On success the list is fetched again, the load flags are reset and the
                    // adapter picks up the new SSID before redrawing.
                    if ((Boolean) (msg.obj)) {
                        mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory,false);
                        isRefresh = true;
                        bLoadOnce = false;
                        mImgAdapter.updateSSID();
                        mImgAdapter.setClearShow(false);
                    }
                    break;
                //设置点击分类目录
                case 12:
                    //如果是子相册点击更新父的状态
                    if (directoryBeanList != null && directoryBeanList.size() > 0) {
                        // Redrawing the tab grid shows the new single checked tab.
                        albumColumAdapter.notifyDataSetChanged();//保持单选状态
                    }
                    currentDirectory = (String) msg.obj;
                    LogHelper.e(TAG, "==========COLUMN_CLICK=========" + currentDirectory);
                    // Scroll bookkeeping is zeroed so the next idle comparison does not clear
                    // bitmaps at positions from the previous directory.
                    mFirstVisibleItem = 0;
                    mVisibleItemCount = 0;
                    mLastFirstVisibleItem = 0;
                    mLastVisibleItemCount = 0;
                    getImageUrl();
                    UndoOperate();
                    break;
            }
        }
    };

    private void starListenWifi() {
        // Only the camera gallery watches WiFi, and the null check prevents registering a second
        // receiver.
        if ((mFilebrowserType == 2) && (mWifiDisReceiver == null)) {
            mWifiDisReceiver = new WifiDisconnectReceiver(this);
            mWifiDisReceiver
                    .setOnWifilistener(new WifiDisconnectReceiver.setNetworkListener() {
                        @Override
                        public void onWifiStateChanged(
                                NetworkInfo.DetailedState state) {
                            switch (state) {
                                case CONNECTED:
                                    // Nothing happens on reconnect if no disconnect was seen or if
                                    // the provider reports the same SSID as before. Otherwise the
                                    // list is reloaded with code 10.
                                    if (mStrSSID == null) {
                                        return;
                                    }
                                    if (mStrSSID.equals(mGetLocalPath
                                            .getStrSSID())) {
                                        return;
                                    }
                                    mFilelistManager
                                            .refresh(10, currentDirectory);
                                    break;
                                case DISCONNECTED:
                                    // Remembers the SSID before clearing it in the provider, so
                                    // the next CONNECTED can compare against it.
                                    mStrSSID = mGetLocalPath.getStrSSID();
                                    LogHelper.d(TAG, "mStrSSID:" + mStrSSID);
                                    mGetLocalPath.setClearSSID();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

            IntentFilter intentFilter = new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiDisReceiver, intentFilter);
        }
    }

    private void stopLislenWifi() {
        // release runs before unregistering; nulling the field lets starListenWifi register again
        // on the next onStart.
        if (mWifiDisReceiver != null) {
            mWifiDisReceiver.release();
            unregisterReceiver(mWifiDisReceiver);
            mWifiDisReceiver = null;
        }
    }

    /**
     * 显示当前Activity的弹出菜单
     */
    private void showMenu() {
        // The file info row is for single-file actions, so it is hidden in this grid-wide menu.
        lineFileInfo.setVisibility(View.GONE);
        while (preViewWindow.getWidth() == 0) {
            LogHelper.d(TAG, "showMenu");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        DisplayMetrics disp = getResources().getDisplayMetrics();
        // Offsets are in dp scaled to pixels and truncated. At density 2 the menu drops 148 px
        // left and 26 px down from the menu icon.
        int offsetx = -(int) (74 * disp.density);
        int offsety = (int) (13 * disp.density);
        preViewWindow.showAsDropDown(ivModeMenu, offsetx, offsety);
    }

    private void photoOrDVswitch() {
        // The local gallery shows share except for showType 1 and never shows download. The camera
        // gallery shows download but not share. Delete is never hidden here.
        if (mFilebrowserType == 1) {
            if (showType == 1) {
                lineShare.setVisibility(View.GONE);
            } else {
                lineShare.setVisibility(View.VISIBLE);
            }
            lineDownload.setVisibility(View.GONE);
        } else {
            lineDownload.setVisibility(View.VISIBLE);
            lineShare.setVisibility(View.GONE);
        }
    }


    /**
     * 弹出菜单之【删除】响应
     */
    private void menuDelete() {
        // Entering delete mode shows the toolbar and select-all, disables confirm until something
        // is picked, clears every selection, redraws and forgets any long-press target.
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

    /**
     * 弹出菜单之【分享】响应
     */
    private void menuShare() {
        // Entering share mode resets state the same way as menuDelete; the grid tap handler then
        // accepts only ".JPG" files.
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

    /**
     * 弹出菜单之【下载】响应
     */
    private void menuDownload() {
        // Entering download mode resets state the same way as menuDelete, under the file-browser
        // title.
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

    /**
     * 取消操作
     */
    private void UndoOperate() {
        // Back to normal browsing: the toolbar is hidden, the title restored and every selection
        // cleared. It also runs on the first resume and after a directory switch.
        Log.e(TAG, "UndoOperate: " + mFilebrowserType);
        operType = 0;
        findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
        tvSelectAll.setVisibility(View.GONE);
        setTitle();
        mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
        isRefresh = true;
        mImgAdapter.setClearShow(false);
        bSelectAll = false;
        nSelectCount = 0;
    }

    /**
     * 确认操作
     */
    private void doOperate() {
        Log.e(TAG, "doOperate: " + operType);
        // Delete only opens the confirmation here and leaves the mode unchanged;
        // processDeleteConfirm resets it when a confirmed result arrives. Share and download act
        // on the selected paths and leave the mode at once.
        switch (operType) {
            case 1:
                mDeleteFile.confirmDeletefile(LocalPhotoAlbumActivity2.this);
                break;

            case 2:
                ArrayList<String> gImgPath = mFilelistManager.getSelectPath(mFilebrowserType, false, null);
                FileProcessor.FileShare.shareImg(LocalPhotoAlbumActivity2.this, gImgPath);
                operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility(View.GONE);
                setTitle();
                bSelectAll = false;
                break;

            case 3:
                ArrayList<String> pathProList = mFilelistManager.getSelectPath(mFilebrowserType, false, null);
                mDownloadFile.downloadExceptionDlg(pathProList, mGetLocalPath.getStrSSID(), LocalPhotoAlbumActivity2.this);
                Message message = priViewHan.obtainMessage();
                message.what = 0;
                message.arg1 = 0;
                priViewHan.sendMessage(message);
              operType = 0;
                findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility(View.GONE);
                setTitle();
                bSelectAll = false;
                mImgAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * 跳转到图片或视频的详情页面
     */
    private void startImageDetail(String strPath, int position) {
        // A null path is ignored. The visible thumbnails are freed before the next screen opens,
        // and the path's extension picks the viewer.
        if (strPath == null) {
            return;
        }
        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
        // Images go to the swipe viewer with the full path list in GlobalData rather than in the
        // intent; its result returns as dlgType 2 and processSwitchImage clears that list.
        if (strPath.endsWith(".JPG")) {
            Intent intent = new Intent(LocalPhotoAlbumActivity2.this,
                    SwitchImageActivity.class);
            intent.putExtra("CurIndex", position);
            intent.putExtra("PathNum", listPathCon.size());
            ArrayList<String> strinList = new ArrayList<>();
            for (int index = 0; index < listPathCon.size(); index++) {
                strinList.add(listPathCon.get(index).strPath);
            }
            intent.putExtra("wifiSSID", mGetLocalPath.getStrSSID());
            LogHelper.d(TAG, "mGetLocalPath.wifiSSID = " + mGetLocalPath.getStrSSID());
            GlobalData.setArrayPathlist(strinList);
            startActivityForResult(intent, 0);
            mImgAdapter.setClearShowNotFresh(true);
        } else if (strPath.endsWith(".MOV") || strPath.endsWith(".TS")) {
            ArrayList<String> strinList = mFilelistManager.getImageUrl(mFilebrowserType,listPathCon,2);
            Intent intent = new Intent(LocalPhotoAlbumActivity2.this,
                    SimplePlayer.class);
            intent.putExtra("start", strinList.indexOf(strPath));
            intent.putStringArrayListExtra("list", strinList);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mImgAdapter.setClearShowNotFresh(false);
        } else {
            ArrayList<String> strinList = mFilelistManager.getImageUrl(mFilebrowserType,listPathCon,2);
            Intent intent = new Intent(LocalPhotoAlbumActivity2.this,
                    VideoControlActivity.class);

            intent.putExtra("start", strinList.indexOf(strPath));
            intent.putStringArrayListExtra("list", strinList);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mImgAdapter.setClearShowNotFresh(false);
        }
    }


    private void setTitle() {
        // The camera title always wins; the local title depends on showType, with the
        // phone-gallery title for any value other than 1 or 2.
        if (mFilebrowserType == 2) {
            tvTitle.setText(R.string.camera_gallery);
        } else {
            if (showType == 1) {
                tvTitle.setText(R.string.localVideos);
            } else if(showType == 2) {
                tvTitle.setText(R.string.localImages);
            }else {
                tvTitle.setText(R.string.phone_gallery);
            }
        }
    }

    //广播接收器，接收相机设备消息
    class MessageReceiver extends BroadcastReceiver {
        //广播内容放在message中
        @Override
        public void onReceive(Context context, Intent intent) {
            //广播回传的数据对它进行解码
            String data = intent.getStringExtra("data");
            // Broadcast payloads are parsed into a Message, and text that does not parse is
            // dropped. For storage events the camera gallery frees thumbnails and reloads with
            // code 8. The event id is kept in mEvent in both modes so handler case 8 can pick its
            // toast.
            LogHelper.d(TAG, "data = " + data);
            Message msg = SyncMessageManager.parseSyncMessage(data);
            if (msg == null) {
                return;
            }
            // msg.obj is assumed to be a SyncStateMessage for any message that parseSyncMessage
            // returns.
            SyncStateMessage syncStateMessage = (SyncStateMessage) msg.obj;
            LogHelper.d(TAG, "syncStateMessage.state is " + syncStateMessage.eventid);
            switch (syncStateMessage.eventid) {
                case "STORAGEMNG_DEV_UNPLUGED":
                case "STORAGEMNG_FS_CHECK_FAILED":
                case "STORAGEMNG_FS_EXCEPTION":
                case "STORAGEMNG_DEV_ERROR":
                case "STORAGEMNG_MOUNT_FAILED":
                case "STORAGEMNG_MOUNTED":
                    if (mFilebrowserType == 2) {
                        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
                        mFilelistManager.refresh(8, currentDirectory);
                    }
                    mEvent = syncStateMessage.eventid;
                    break;
                // An emergency-recording start closes the screen, and so does a motion-state
                // change whose arg1 is "1".
                case "STATEMNG_EMR_BEGIN":
                    finish();
                    break;
                case "MD_MOTIONSTATE_CHANGE":
                    if ("1".equals(syncStateMessage.arg1)) {
                        finish();
                    }
                    break;
            }

        }
    }

    /**
     * The device call runs on a new thread each time, off the UI thread, and its result is not
     * reported back.
     */
    private void setAccessAlbum(final boolean bEnable) {
        // 新启一个线程执行
        new Thread(new Runnable() {
            public void run() {
                GlobalData.CAMERA_DEVICE.setAccessAlbum(bEnable);
            }
        }).start();
    }
}
