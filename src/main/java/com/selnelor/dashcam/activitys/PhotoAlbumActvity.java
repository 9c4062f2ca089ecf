/*
 * Shows a grid of photos and videos, either from the phone (filebrowserType 1) or from the
 * connected camera (type 2), with a row of directory tabs above it and a popup menu that switches
 * the grid into delete, share or download selection modes. FileListManager fills listPathCon and
 * answers through the priViewHan handler, which also receives the directory list and tab clicks.
 * ImageAdapter draws the thumbnails, and the scroll listener tells it which cells to load and
 * which bitmaps to free. operType (0 browse, 1 delete, 2 share, 3 download) is shared state that
 * every click handler checks, and UndoOperate sets it back to 0. Dialog and viewer results return
 * through onActivityResult keyed by dlgType, while a device broadcast receiver, registered in
 * onStart and removed in onStop, reacts to storage and recording events.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

public class PhotoAlbumActvity extends Activity {

    private static final String TAG = "PhotoAlbumActvity";

    /**
     * Number of cells, counted from the first visible position, whose bitmaps are freed when
     * FileListManager asks for all bitmaps to be removed.
     */
    private final int MAX_VISIBLE_COUNT = 50;
    private HiGridView hiGridView;
    private RefreshHeadView refreshHeadView;
    private WifiDisconnectReceiver mWifiDisReceiver;
    private PopupWindow preViewWindow;
    private LinearLayout lineDownload, lineShare, lineDelete, lineFileInfo;
    private ImageView ivModeMenu;//popupmenu
    private TextView tvTitle;//FileBrower
    private View layoutBack;//ibback
    private TextView tvSelectAll;
    private Button btnConfirm;
    private Button btnUndo;
    /**
     * Current mode: 0 browses and opens items, 1 selects for delete, 2 selects JPG files for
     * share, 3 selects for download; click, menu, back and confirm handlers all branch on it.
     */
    private int operType;
    private ImageAdapter mImgAdapter;
    /**
     * File entries of the current directory. It stays null until the first getImageUrl call, and
     * grid positions index straight into it in the click, long-click and result handlers.
     */
    private ArrayList<HiDefine.PathConnection> listPathCon = null;
    private LocalPathProvider mGetLocalPath;
    private FileListManager mFilelistManager = new FileListManager();
    /**
     * 1 for local files and 2 for camera files; onCreate reads it from the intent with 1 as the
     * default, and many branches (title, menu entries, refresh, Wi-Fi listening, delete path)
     * depend on it.
     */
    private int mFilebrowserType = 0;
    private boolean bSelectAll = false;
    private FileProcessor mFileProcessor = new FileProcessor();
    private FileProcessor.FileDelete mDeleteFile = mFileProcessor.new FileDelete();
    private FileProcessor.FileDownload mDownloadFile = mFileProcessor.new FileDownload();
    /**
     * Number of selected cells. The item click handler keeps it in step with the toggles,
     * select-all sets it from FileListManager, and each mode change resets it; updateConfirmText
     * turns it into the button label.
     */
    private int nSelectCount = 0;
    private RecyclerView albumColumRecyclerView;
    private AlbumColumAdapter albumColumAdapter;
    private String currentDirectory;
    private String mStrSSID = null;
    /**
     * Grid position of the file acted on from the long-press popup, or -1 when a pending delete
     * applies to the multi-selection; the popup and delete-confirm handlers read it and set it
     * back to -1.
     */
    private int mLongPressPos = -1;
    /**
     * When true, the next onScroll call starts loading tasks for every visible cell; list changes
     * set it, and onScroll clears it once a non-empty visible range has been handled.
     */
    private boolean isRefresh = true;
    /**
     * Lets onScroll check once after a list reload whether more cells became visible and another
     * full load is needed; reload messages clear it.
     */
    private boolean bLoadOnce = false;
    /**
     * Makes onResume request the directory list and reset the mode only once per activity
     * instance.
     */
    private boolean isRefreshDirectory = false;
    private MessageReceiver mMessageReceiver;
    /**
     * False while the pull-to-refresh header is taking the touch, so a click or long click ending
     * that drag is ignored.
     */
    private boolean isGridClickEnable = true;

    /**
     * Id of the last storage event from MessageReceiver; handler case 8 turns it into a toast and
     * decides whether to retry an empty list.
     */
    private String mEvent = "";

    private View vLeftMargin, vRightMargin;

    /**
     * Tab data for the directory row, handed to AlbumColumAdapter; findView fills it with three
     * default tabs and handler message 11 replaces its contents, each change followed by
     * notifyDataSetChanged.
     */
    private List<DirectoryBean> directoryBeanList = new LinkedList<DirectoryBean>();//数据源

    private final int GET_COLUMN_REFRESH_UI = 27;//column栏更新

    private int mFirstVisibleItem; // first Visible item
    private int mVisibleItemCount; // Visible item count

    /**
     * Visible range saved when a touch scroll begins; once scrolling stops, comparing it with the
     * current range tells which cells left the screen and need their bitmaps freed.
     */
    private int mLastFirstVisibleItem;
    private int mLastVisibleItemCount;

    /**
     * Picks the title for local browsing: 1 local videos, 2 local images, anything else the phone
     * gallery title; read from the intent with default 0.
     */
    private int showType = 0;

    /**
     * Builds the views, sets the title and menu entries for the browser type, and attaches every
     * listener; the file list itself is loaded later by onResume and by handler messages.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        LogHelper.e (TAG, "onCreate");
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.file_browser_gridview);

        Intent intent = getIntent ();
        mFilebrowserType = intent.getIntExtra ("filebrowserType", 1);
        showType = intent.getIntExtra ("showType", 0);

        // findView has to come first, because it creates mImgAdapter, the popup rows and the
        // handler link that the calls and listeners below rely on.
        findView ();

        setTitile ();

        photoOrDVswitch ();

        hiGridView.setAdapter (mImgAdapter);

        DisplayMetrics mDisplayMetrics = getResources ().getDisplayMetrics ();
        // In portrait the side margin views are removed so the grid takes the full width; in
        // landscape they stay.
        if (mDisplayMetrics.heightPixels > mDisplayMetrics.widthPixels) {
            vLeftMargin.setVisibility (View.GONE);
            vRightMargin.setVisibility (View.GONE);
        }

        //init or reset data
        mFilelistManager.setFileListManagerListen (new FileListManager.FileListManagerListener () {
            @Override
            public void onRemoveBitmap (int position) {
                // One entry was removed, so only that cell's bitmap is freed.
                mImgAdapter.clearAllBitmap (position, 1);
            }

            @Override
            public void onRemoveAllBitmap () {
                // A full reset frees MAX_VISIBLE_COUNT cells from the first visible position, e.g.
                // positions 40 to 89 when the grid shows item 40 at the top.
                mImgAdapter.clearAllBitmap (mFirstVisibleItem, MAX_VISIBLE_COUNT);
            }
        });

        // In browse mode a tap opens the file; in a selection mode it toggles the entry's bSelect
        // flag and the cell's marks, keeping nSelectCount equal to the number of entries switched
        // on.
        hiGridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position,
                                     long id) {
                LogHelper.e (TAG, "onItemClick 查看图片");
                if (!isGridClickEnable) {
                    return;
                }
                LogHelper.e (TAG, "onItemClick operType = " + operType);
                if (operType == 0) {
                    startImageDetail (listPathCon.get (position).strPath, position);
                    LogHelper.e (TAG, "onItemClick:1 operType startImageDetail = " + listPathCon.get (position).strPath + " >");
                    return;
                } else if (operType == 2) {
                    //only JPG files can be selected for sharing
                    if (!listPathCon.get (position).strPath.endsWith (".JPG")) {
                        LogHelper.e (TAG, "onItemClick:2 operType startImageDetail = " + listPathCon.get (position).strPath.endsWith (".JPG") + " >");
                        return;
                    }
                }
                // The cell's children with ids 2 and 4 are shown or hidden here directly, so the
                // selection mark appears without redrawing the whole grid.
                View check_view = view.findViewById (2);
                View select_size = view.findViewById (4);
                if (listPathCon.get (position).bSelect) {
                    listPathCon.get (position).bSelect = false;
                    check_view.setVisibility (View.GONE);
                    select_size.setVisibility (View.GONE);
                    nSelectCount = nSelectCount - 1;
                } else {
                    listPathCon.get (position).bSelect = true;
                    check_view.setVisibility (View.VISIBLE);
                    select_size.setVisibility (View.VISIBLE);
                    nSelectCount = nSelectCount + 1;
                }
                updateConfirmText ();

            }
        });

        // While the finger drags, loading is cancelled and the range is remembered; when scrolling
        // stops, bitmaps of cells that moved off screen are freed and loading restarts for the
        // cells now shown.
        hiGridView.setOnScrollListener (new AbsListView.OnScrollListener () {

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {
                //scrollState = SCROLL_STATE_IDLE:0, SCROLL_STATE_TOUCH_SCROLL:1,SCROLL_STATE_FLING:2
                LogHelper.e (TAG, "nScrollState = " + scrollState + ", mVisibleItemCount = " + mVisibleItemCount);

                int startNum;
                int nVisibleCount = 0;
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        boolean isDirectionUp = true;//false down; true up
                        // Scrolled down: cells from the old first position up to the new first one
                        // left at the top. E.g. old first 10 with 12 visible and new first 16
                        // frees 6 cells from 10; a new first of 30 is capped at the 12 that were
                        // visible.
                        if (mLastFirstVisibleItem < mFirstVisibleItem) {
                            isDirectionUp = false;
                            startNum = mLastFirstVisibleItem;

                            nVisibleCount =
                                    ((mFirstVisibleItem - mLastFirstVisibleItem) >
                                            mLastVisibleItemCount) ?
                                            mLastVisibleItemCount :
                                            (mFirstVisibleItem - mLastFirstVisibleItem);
                            LogHelper.e (TAG,
                                    "mLastFirstVisibleItem " + mLastFirstVisibleItem + ", nVisibleCount " + nVisibleCount);
                            mImgAdapter.clearAllBitmap (mLastFirstVisibleItem,
                                    nVisibleCount);
                        } else {
                            // Scrolled up or not moved: cells past the new bottom left the screen.
                            // E.g. old first 20 with 12 visible (20 to 31), new first 14 with 12
                            // visible: bottom is 26, so 12 + 20 - 26 = 6 cells from 26 are freed.
                            // If the new bottom lies above the old first, all 12 old cells are
                            // freed from the old first; with no movement the count is 0.
                            isDirectionUp = true;
                            startNum = (mFirstVisibleItem + mVisibleItemCount >
                                    mLastFirstVisibleItem) ?
                                    (mFirstVisibleItem + mVisibleItemCount) :
                                    mLastFirstVisibleItem;

                            if ((mFirstVisibleItem + mVisibleItemCount) <
                                    mLastFirstVisibleItem) {
                                nVisibleCount = mLastVisibleItemCount;
                            } else {
                                nVisibleCount = mLastVisibleItemCount +
                                        mLastFirstVisibleItem -
                                        (mFirstVisibleItem + mVisibleItemCount);
                            }
                            LogHelper.e (TAG, "mLastFirstVisibleItem = " +
                                    startNum + ", nVisibleCount = " + nVisibleCount);
                            mImgAdapter.clearAllBitmap (startNum, nVisibleCount);
                        }
                        //reverse direction to update views in visible screen
                        for (int i = 0; i < mVisibleItemCount; i++) {
                            // Scrolling up loads from the bottom cell, scrolling down from the top
                            // one; child index i always maps to list position i +
                            // mFirstVisibleItem.
                            if (isDirectionUp) {
                                mImgAdapter.startTask (view.getChildAt (mVisibleItemCount - i - 1), mVisibleItemCount - i - 1 + mFirstVisibleItem);
                            } else {
                                mImgAdapter.startTask (view.getChildAt (i), i + mFirstVisibleItem);
                            }
                        }
                        mImgAdapter.setClearShow (false);
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // SCROLL_STATE_FLING has no case, so a fling after a drag keeps the
                        // baseline saved when the drag started and is compared against it when the
                        // grid comes to rest.
                        mImgAdapter.cancelAllTasks ();
                        mImgAdapter.setClearShowNotFresh (true);

                        mLastFirstVisibleItem = mFirstVisibleItem;

                        mLastVisibleItemCount = mVisibleItemCount;
                        break;
                }
            }

            @Override
            public void onScroll (AbsListView view, int firstVisibleItem,
                                  int visibleItemCount, int totalItemCount) {
                LogHelper.e (TAG,
                        "onScroll firstVisibleItem " + firstVisibleItem + ", visibleItemCount = " + visibleItemCount);
                // Records the range on every callback; while isRefresh is set it starts loading
                // for all visible cells, and isRefresh stays set until a callback with at least
                // one visible cell, so a call before layout does not use up the reload.
                mFirstVisibleItem = firstVisibleItem;

                // Runs once per reload: if more cells are visible now than at the previous
                // callback, say 4 then 12, another full load is forced for the larger range.
                if (!bLoadOnce && !isRefresh) {
                    if (mVisibleItemCount < visibleItemCount) {
                        isRefresh = true;
                    }
                    bLoadOnce = true;
                }
                mVisibleItemCount = visibleItemCount;
                if (isRefresh) {
                    LogHelper.e (TAG, "mFirstVisibleItem = " + mFirstVisibleItem + ", mVisibleItemCount = " + mVisibleItemCount);
                    if (mVisibleItemCount != 0) {
                        isRefresh = false;
                    }
                    for (int i = 0; i < mVisibleItemCount; i++) {
                        mImgAdapter.startTask (view.getChildAt (i), i + mFirstVisibleItem);
                    }
                }
            }
        });

        // Works only in browse mode: opens PopupWinforPreviewActivity for the pressed file with
        // request code 0 and remembers its position for the result handlers. Camera files get
        // download and push entries with share hidden; local files hide push.
        hiGridView
                .setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
                    @Override
                    public boolean onItemLongClick (AdapterView<?> parent, View view,
                                                    int position, long id) {
                        LogHelper.e (TAG, "onItemLongClick");
                        if (!isGridClickEnable) {
                            return true;
                        }
                        if (operType != 0) {
                            return true;
                        }

                        String strPath = listPathCon.get (position).strPath;
                        Intent intent = new Intent (PhotoAlbumActvity.this,
                                PopupWinforPreviewActivity.class);
                        intent.putExtra ("OriFileName", strPath);
                        if (mFilebrowserType == 2) {
                            intent.putExtra ("bDownloadVisiable", true);
                            intent.putExtra ("bShareVisiable", false);
                            intent.putExtra ("bPushVisiable", true);
                        } else {
                            intent.putExtra ("bPushVisiable", false);
                        }
                        PhotoAlbumActvity.this.startActivityForResult (intent, 0);

                        mLongPressPos = position;

                        return true;
                    }
                });

        // Pull to refresh reloads the current directory only for camera files, with refresh code
        // 6; the header is closed right away in both cases.
        refreshHeadView.setOnRefreshListener (new RefreshHeadView.PullToRefreshListener () {
            @Override
            public void onRefresh () {
                if (mFilebrowserType == 2) {
                    mFilelistManager.refresh (6, currentDirectory);
                }
                refreshHeadView.finishDataRefreshing ();
            }
        });

        // The refresh header sees grid touches only while browsing camera files; while it consumes
        // them, grid clicks are disabled and the event is not passed on to the grid.
        hiGridView.setOnToulisten (new HiGridView.OnTouchEventListen () {

            @Override
            public boolean OnTouchEvent (MotionEvent event) {
                if (mFilebrowserType == 2 && operType == 0) {
                    if (refreshHeadView.onTouch (event)) {
                        mImgAdapter.setClearShowNotFresh (false);
                        isGridClickEnable = false;
                        return true;
                    }
                }
                isGridClickEnable = true;
                return false;
            }


        });


        ivModeMenu.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                showMenu ();
            }
        });

        // Choosing the entry of the mode already active just closes the menu; any other choice
        // enters that selection mode.
        lineShare.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (operType == 2) {
                    preViewWindow.dismiss ();
                } else {
                    menuShare ();
                }
            }
        });

        lineDelete.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (operType == 1) {
                    preViewWindow.dismiss ();
                } else {
                    menuDelete ();
                }
            }
        });

        lineDownload.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                LogHelper.e (TAG, "operType = " + operType);
                if (operType == 3) {
                    preViewWindow.dismiss ();
                } else {
                    menuDownload ();
                }
            }
        });

        btnConfirm.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                LogHelper.e (TAG, "===btnConfirm click===");
                doOperate ();
            }
        });

        btnUndo.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                LogHelper.e (TAG, "===btnUndo click===");

                UndoOperate ();
            }
        });

        // In browse mode this stops the file manager and thumbnail loading, frees the visible
        // bitmaps and closes the activity; in a selection mode it only leaves the mode.
        layoutBack.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                LogHelper.e (TAG, "===layoutBack click===");
                if (operType == 0) {
                    mFilelistManager.exit ();
                    mImgAdapter.cancelAllTasks ();
                    mImgAdapter.clearAllBitmap (mFirstVisibleItem, mVisibleItemCount);
                    finish ();
                } else {
                    UndoOperate ();
                }
            }
        });

        tvTitle.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                layoutBack.performClick ();
            }
        });

        // Selects or clears every entry through FileListManager, which returns how many it
        // selected; the cells' marks are not touched here, so isRefresh makes the grid reload its
        // visible cells. Share mode hides this control, so it acts only in delete and download
        // modes.
        tvSelectAll.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick (View v) {
                LogHelper.e (TAG, "===tvSelectAll click===");
                nSelectCount = 0;
                if (!bSelectAll) {
                    nSelectCount = mFilelistManager.setSelectStatusAll (mFilebrowserType,
                            true);
                    btnConfirm.setEnabled (true);
                    bSelectAll = true;
                } else {
                    mFilelistManager
                            .setSelectStatusAll (mFilebrowserType, false);
                    nSelectCount = 0;
                    bSelectAll = false;
                }
                // updateConfirmText decides the final enabled state, so select-all in an empty
                // directory leaves the confirm button disabled despite the call above.
                updateConfirmText ();

                isRefresh = true;
                mImgAdapter.setClearShow (false);
            }
        });
    }

    /**
     * With nothing selected the button shows the plain action label and is disabled; otherwise it
     * shows the format string filled with the count, e.g. 3 in delete mode fills delete_format
     * with 3. Browse mode (0) leaves the text as it is but still sets the enabled state.
     */
    private void updateConfirmText () {
        //update confirm button text with the selected count
        if (nSelectCount == 0) {
            switch (operType) {
                case 1:
                    btnConfirm.setText (String
                            .format (getString (R.string.action_delete)));
                    break;
                case 2:
                    btnConfirm.setText (String
                            .format (getString (R.string.share)));
                    break;
                case 3:
                    btnConfirm.setText (String
                            .format (getString (R.string.action_download)));
                    break;
                default:
                    break;
            }
            btnConfirm.setEnabled (false);
        } else {
            switch (operType) {
                case 1:
                    btnConfirm.setText (
                            String.format (getString (R.string.delete_format),
                                    nSelectCount));
                    break;
                case 2:
                    btnConfirm.setText (
                            String.format (getString (R.string.share_format),
                                    nSelectCount));
                    break;
                case 3:
                    btnConfirm.setText (
                            String.format (getString (R.string.download_format),
                                    nSelectCount));
                    break;
                default:
                    break;
            }
            btnConfirm.setEnabled (true);
        }
    }

    /**
     * Starts Wi-Fi listening for camera browsing, asks for a camera reload (code 5) only if a list
     * was already loaded, marks the grid for a full reload and registers the device message
     * receiver; onStop removes both receivers.
     */
    @Override
    protected void onStart () {
        LogHelper.e (TAG, "onStart");
        starListenWifi ();
        if (mFilebrowserType == 2 && listPathCon != null) {
            mFilelistManager.refresh (5, currentDirectory);
        }
        isRefresh = true;
        mImgAdapter.setClearShow (false);

        mMessageReceiver = new MessageReceiver ();
        registerReceiver (mMessageReceiver,
                new IntentFilter ("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        super.onStart ();
    }

    /**
     * The first resume requests the directory list, whose reply (message 11) loads the first
     * directory's files, and resets the mode; local browsing also reloads its files on every
     * resume.
     */
    @Override
    protected void onResume () {
        LogHelper.e (TAG, "onResume");
        if (!isRefreshDirectory) {
            mFilelistManager.getImageDirectory ();
            isRefreshDirectory = true;
            UndoOperate ();
        }
        if (mFilebrowserType == 1) {
            getImageUrl ();
            LogHelper.e (TAG, "getImageUrl onResume");
        }
        super.onResume ();
    }

    /**
     * 获取照片地址
     */
    private void getImageUrl () {
        // An existing list is emptied and the selection count and button reset before the new list
        // is fetched and given to the adapter.
        if (listPathCon != null && listPathCon.size () > 0) {
            listPathCon.clear ();
            isRefresh = true;
            nSelectCount = 0;
            updateConfirmText ();
        }
        listPathCon = mFilelistManager.getImageUrl (mFilebrowserType, currentDirectory,
                true);
        mImgAdapter.setFileList (listPathCon);
        mImgAdapter.setClearShow (true);
    }

    /**
     * Undoes what onStart registered and stops the file manager and thumbnail tasks;
     * mMessageReceiver is set to null so a later onStop does not unregister it twice.
     */
    @Override
    protected void onStop () {
        LogHelper.e (TAG, "onStop");
        stopLislenWifi ();
        mFilelistManager.exit ();
        mImgAdapter.cancelAllTasks ();
        if (mMessageReceiver != null) {
            unregisterReceiver (mMessageReceiver);
            mMessageReceiver = null;
        }
        super.onStop ();
    }

    /**
     * find view
     */
    private void findView () {

        refreshHeadView = (RefreshHeadView)findViewById (R.id.refresh_header_view);
        hiGridView = (HiGridView)findViewById (R.id.ibImgGridView);
        refreshHeadView.setAbsListView (hiGridView);
        ivModeMenu = (ImageView)findViewById (R.id.ibPreviewMenu);
        tvSelectAll = (TextView)findViewById (R.id.ibSelectAll);
        tvTitle = (TextView)findViewById (R.id.ibtvTitle);
        btnConfirm = (Button)findViewById (R.id.ibConfirm);
        btnUndo = (Button)findViewById (R.id.ibUndo);
        layoutBack = findViewById (R.id.ibback);
        vLeftMargin = findViewById (R.id.left_margin);
        vRightMargin = findViewById (R.id.right_margin);

        // Every FileListManager answer arrives through priViewHan, so the handler is set before
        // any request; the adapter starts with listPathCon still null until getImageUrl supplies a
        // list.
        mFilelistManager.setHandler (priViewHan);
        mImgAdapter = new ImageAdapter (PhotoAlbumActvity.this, R.id.ibImgGridView,
                listPathCon);
        LayoutInflater inflaterPre = LayoutInflater.from (getApplicationContext ());
        // The menu layout is inflated once and kept in a PopupWindow; its rows get their listeners
        // in onCreate and photoOrDVswitch hides the entry the browser type does not offer.
        View contentViewPreview = inflaterPre.inflate (R.layout.menu_file, null);
        lineDownload = (LinearLayout)contentViewPreview
                .findViewById (R.id.ibdownload);
        lineShare = (LinearLayout)contentViewPreview.findViewById (R.id.ibshare);
        lineDelete = (LinearLayout)contentViewPreview.findViewById (R.id.ibdelete);
        lineFileInfo = (LinearLayout)contentViewPreview
                .findViewById (R.id.ibfileInfo);

        // The last argument makes the popup focusable, and the transparent background lets a touch
        // outside or the back key dismiss it.
        preViewWindow = new PopupWindow (contentViewPreview, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        preViewWindow.setBackgroundDrawable (new ColorDrawable (0x00000000));

        mGetLocalPath = new LocalPathProvider (this);

        albumColumRecyclerView = (RecyclerView)findViewById (R.id.recycler_view);
        albumColumRecyclerView.setHasFixedSize (true);
        // The tab row is laid out as a grid of four columns.
        GridLayoutManager layoutManager = new GridLayoutManager (this, 4);
        layoutManager.setAutoMeasureEnabled (true);
        albumColumRecyclerView.setLayoutManager (layoutManager);
        albumColumRecyclerView.setItemAnimator (new DefaultItemAnimator ());

        // Three default tabs get ids 0 to 2 with the first one checked; handler message 11 later
        // replaces them with the directories the file manager reports.
        String[] columnTabName = {"emr", "norm", "photo"};
        GlobalData.CAMERA_DEVICE.SSID.contains ("");

        for (int i = 0; i < columnTabName.length; i++) {
            DirectoryBean directoryTap = new DirectoryBean ();
            directoryTap.setId (i + "");
            directoryTap.setName (columnTabName[i]);
            if (i == 0)
                directoryTap.setChecked (true);
            else
                directoryTap.setChecked (false);
            directoryBeanList.add (directoryTap);
        }

        // The tab adapter receives priViewHan, the same handler whose message 12 switches the
        // current directory.
        albumColumAdapter = new AlbumColumAdapter (this, priViewHan, directoryBeanList);
        albumColumRecyclerView.setAdapter (albumColumAdapter);
    }

    /**
     * Touches that no child view consumed also reach the refresh header in camera browse mode; the
     * header's return value is not used here.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (mFilebrowserType == 2 && operType == 0) {
            refreshHeadView.onTouch (event);
        }
        return super.onTouchEvent (event);
    }

    /**
     * Back leaves a selection mode and consumes the key; in browse mode it stops loading, frees
     * the visible bitmaps and lets the default handling close the activity.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        LogHelper.d (TAG, "onKeyDown");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (operType != 0) {
                    UndoOperate ();
                    return true;
                } else {
                    mImgAdapter.cancelAllTasks ();
                    mImgAdapter.clearAllBitmap (mFirstVisibleItem, mVisibleItemCount);
                }
                break;
        }
        return super.onKeyDown (keyCode, event);
    }

    @Override
    protected void onDestroy () {
        LogHelper.d (TAG, "onDestroy");
        // Bitmaps are freed before the adapter releases its resources.
        mImgAdapter.clearAllBitmap (mFirstVisibleItem, mVisibleItemCount);
        mImgAdapter.release ();
        super.onDestroy ();
    }

    /**
     * @Brief 对话框显示，删除，确认，下载，分享显示模块
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        LogHelper.d (TAG, "onActivityResult");
        super.onActivityResult (requestCode, resultCode, intent);

        // Every activity here is started with request code 0, so the dlgType extra, not the
        // request code, chooses the handler; a missing dlgType reads as 0 and nothing happens.
        if (intent == null) {
            return;
        }

        Bundle retBundle = intent.getExtras ();
        if (retBundle == null) {
            return;
        }

        int type = retBundle.getInt ("dlgType");

        switch (type) {
            case 2:
                processSwitchImage (retBundle);
                break;
            case 1:
                processPopupForWin (retBundle);
                break;
            case 4:
                processDeleteFresh (retBundle);
                break;
            case 5:
                processDownloadOption (retBundle);
                break;
            case 3:
                processDeleteConfirm (retBundle);
                break;
            default:
                break;
        }

    }

    /**
     * After the image viewer closes, removes the files it deleted from the thumbnail cache and
     * from the camera or local list, then sets the shared path list, filled in startImageDetail,
     * back to null.
     */
    private void processSwitchImage (Bundle bundle) {
        boolean isDeletefile = bundle.getBoolean ("isDeletefile");
        if (isDeletefile) {
            int nPathlenth = bundle.getInt ("imgPathLen");
            if (nPathlenth != 0) {
                ArrayList<String> path = bundle.getStringArrayList ("imgPath");
                mImgAdapter.removeBitmap (path);
                if (mFilebrowserType == 2) {
                    for (int i = 0; i < path.size (); i++) {
                        mFilelistManager.deleteDVFileList (path.get (i));
                    }
                } else {
                    for (int i = 0; i < path.size (); i++) {
                        mFilelistManager.deletePhotoFileList (path.get (i));
                    }
                }
            }
        }
        GlobalData.setArrayPathlist (null);
    }

    /**
     * Runs the action chosen in the long-press popup on the file at mLongPressPos: 1 delete, 2
     * share, 3 download, 4 file info. Delete leaves mLongPressPos set, because
     * processDeleteConfirm still needs it to know which file to remove.
     */
    private void processPopupForWin (Bundle bundle) {
        ArrayList<String> arrlist;
        int operateType = bundle
                .getInt ("oprateType");
        switch (operateType) {
            case 1:
                mDeleteFile.confirmDeletefile (PhotoAlbumActvity.this);
                break;
            case 2:
                // The Wi-Fi listener is stopped before sharing; mWifiDisReceiver becomes null, so
                // onStart registers a new one when the activity returns.
                stopLislenWifi ();
                arrlist = new ArrayList<String> ();
                arrlist.add (listPathCon.get (mLongPressPos).strPath);
                FileProcessor.FileShare.shareImg (PhotoAlbumActvity.this, arrlist);
                mLongPressPos = -1;
                break;
            case 3:
                arrlist = new ArrayList<String> ();
                arrlist.add (listPathCon.get (mLongPressPos).strPath);
                mDownloadFile.downloadExceptionDlg (arrlist, mGetLocalPath.getStrSSID (),
                        PhotoAlbumActvity.this);
                mLongPressPos = -1;
                break;
            case 4:
                FileProcessor.FileInfo.fileInfoDialog (PhotoAlbumActvity.this,
                        listPathCon.get (mLongPressPos).strPath);
                mLongPressPos = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Camera deletions report their file ids through GlobalData.getArrayInt; each id is removed
     * from the list, and an empty id list is reported as a failed delete.
     */
    private void processDeleteFresh (Bundle bundle) {
        final ArrayList<Integer> arrDvID = GlobalData.getArrayInt ();
        for (int i = 0; i < arrDvID.size (); i++) {
            mFilelistManager.deleteDVFileList (arrDvID.get (i).intValue ());
        }
        if (arrDvID.size () > 0) {
            ToastManager.displayToast (PhotoAlbumActvity.this,
                    R.string.deletefile_success);
        } else {
            ToastManager.displayToast (PhotoAlbumActvity.this,
                    R.string.delete_finish_failed);
        }
        isRefresh = true;
        mImgAdapter.setClearShow (false);
    }

    private void processDownloadOption (Bundle bundle) {
        int option = bundle.getInt ("Option");
        mDownloadFile.downloadFileDialg (PhotoAlbumActvity.this,
                mGetLocalPath.getStrSSID (), option);
    }

    /**
     * On confirmation a multi-select delete (mLongPressPos -1) first leaves delete mode. Camera
     * files go to startDeleteDlg with their paths and ids, either every selected one or the
     * long-pressed one; local files are deleted right here. mLongPressPos is reset whether or not
     * the user confirmed.
     */
    private void processDeleteConfirm (Bundle bundle) {
        ArrayList<String> arrlist;
        final boolean bConfirm = bundle
                .getBoolean ("oprateType", false);
        if (bConfirm) {

            if (mLongPressPos == -1) {//多张(删除)
                operType = 0;
                findViewById (R.id.bottom_toolbar).setVisibility (View.GONE);
                tvSelectAll.setVisibility (View.GONE);
                setTitile ();
                bSelectAll = false;
            }
            if (mFilebrowserType == 2) {
                ArrayList<Integer> arrID = new ArrayList<Integer> ();
                if (mLongPressPos == -1) {
                    arrlist = mFilelistManager.getSelectPath (mFilebrowserType, false,
                            arrID);
                } else {
                    arrlist = new ArrayList<String> ();
                    arrlist.add (listPathCon.get (mLongPressPos).strPath);
                    arrID.add (listPathCon.get (mLongPressPos).nPathID);
                }
                mDeleteFile.startDeleteDlg (arrlist, arrID, PhotoAlbumActvity.this);
            } else {
                isRefresh = true;
                if (mLongPressPos == -1) {
                    mFilelistManager.deleteSelectFile (mFilebrowserType);
                } else {
                    String str = listPathCon.get (mLongPressPos).strPath;
                    File file = new File (str);
                    if (file.exists ()) {
                        if (!file.delete ()) {
                            LogHelper.d (TAG, file.getAbsolutePath () + " delete failed");
                        }
                    }
                    String thmFile;
                    // The companion .THM file has the same base name: the last four characters, a
                    // dot and three letters, are replaced, so /x/A001.JPG gives /x/A001.THM.
                    thmFile = str.substring (0, str.length () - 4) + ".THM";
                    File f = new File (thmFile);
                    f.delete ();

                    // The cell's bitmap is freed before the entry is removed, while the position
                    // still refers to it.
                    mImgAdapter.clearAllBitmap (mLongPressPos, 1);
                    listPathCon.remove (mLongPressPos);
                }
                mImgAdapter.setClearShow (false);
                ToastManager.displayToast (PhotoAlbumActvity.this,
                        R.string.deletefile_success);
            }
        }
        mLongPressPos = -1;
    }

    /**
     * Only camera browsing listens, with at most one receiver. A disconnect stores the current
     * SSID and clears it in LocalPathProvider; a later connect reloads the list (code 10) only
     * when the stored SSID differs from what LocalPathProvider then reports, and does nothing if
     * no disconnect was seen.
     */
    private void starListenWifi () {
        if (mFilebrowserType == 2 && mWifiDisReceiver == null) {
            mWifiDisReceiver = new WifiDisconnectReceiver (PhotoAlbumActvity.this);
            mWifiDisReceiver.setOnWifilistener (new WifiDisconnectReceiver.setNetworkListener () {//wifi change
                @Override
                public void onWifiStateChanged (NetworkInfo.DetailedState stateInfo) {
                    switch (stateInfo) {
                        case CONNECTED:
                            if (mStrSSID == null) break;
                            if (mStrSSID.equals (mGetLocalPath.getStrSSID ()))
                                break;
                            mFilelistManager.refresh (10, currentDirectory);
                            break;
                        case DISCONNECTED:
                            mStrSSID = mGetLocalPath.getStrSSID ();
                            LogHelper.d (TAG, "mStrSSID:" + mStrSSID);
                            mGetLocalPath.setClearSSID ();
                            break;
                    }
                }
            });
            IntentFilter filter = new IntentFilter ("android.net.wifi.STATE_CHANGE");
            this.registerReceiver (mWifiDisReceiver, filter);
        }
    }

    private void stopLislenWifi () {
        // The receiver is released before it is unregistered, and the field is nulled so
        // starListenWifi can register a fresh one later.
        if (mWifiDisReceiver != null) {
            mWifiDisReceiver.release ();
            this.unregisterReceiver (mWifiDisReceiver);
            mWifiDisReceiver = null;
        }
    }

    /**
     * showMenu subroutine
     */
    private void showMenu () {
        // The file info entry is hidden in this menu; file info stays reachable through the
        // long-press popup.
        lineFileInfo.setVisibility (View.GONE);
        while (preViewWindow.getWidth () == 0) {
            LogHelper.d (TAG, "showMenu");
            try {
                Thread.sleep (100);
            } catch (InterruptedException e) {
                e.printStackTrace ();
            }
        }
        // The offsets are dp values turned into pixels: with density 3 the popup moves 222 px left
        // and 39 px down from the menu icon.
        DisplayMetrics dm = getResources ().getDisplayMetrics ();
        preViewWindow.showAsDropDown (ivModeMenu,
                -(int)(dm.density * 74), (int)(dm.density * 13));
    }

    private void photoOrDVswitch () {
        // Local files can be shared but not downloaded, camera files downloaded but not shared;
        // delete is offered for both.
        if (mFilebrowserType == 1) {
            lineDownload.setVisibility (View.GONE);
            lineShare.setVisibility (View.VISIBLE);
        } else {
            lineDownload.setVisibility (View.VISIBLE);
            lineShare.setVisibility (View.GONE);
        }
    }

    /**
     * menuDelete subroutine
     */
    private void menuDelete () {
        // Enters delete mode: shows the bottom toolbar with a disabled confirm button, clears any
        // earlier selection and sets mLongPressPos to -1 so the later confirm acts on the
        // multi-selection.
        tvTitle.setText (R.string.file_browser);
        findViewById (R.id.bottom_toolbar).setVisibility (View.VISIBLE);
        btnConfirm.setText (R.string.action_delete);
        operType = 1;
        tvSelectAll.setVisibility (View.VISIBLE);
        btnConfirm.setEnabled (false);
        preViewWindow.dismiss ();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll (mFilebrowserType, false);
        mImgAdapter.setClearShow (false);
        mLongPressPos = -1;
        bSelectAll = false;
    }

    /**
     * menuShare subroutine
     */
    private void menuShare () {
        // Like delete mode but with operType 2 and no select-all; the item click handler then lets
        // only names ending in .JPG be picked.
        tvTitle.setText (R.string.file_browser);
        findViewById (R.id.bottom_toolbar).setVisibility (View.VISIBLE);
        btnConfirm.setText (R.string.share);
        operType = 2;
        tvSelectAll.setVisibility (View.GONE);
        btnConfirm.setEnabled (false);
        preViewWindow.dismiss ();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll (mFilebrowserType, false);
        mImgAdapter.setClearShow (false);
        mLongPressPos = -1;
        bSelectAll = false;
    }

    /**
     * menuDownload subroutine
     */
    private void menuDownload () {
        // Like delete mode but with operType 3; select-all stays available.
        tvTitle.setText (R.string.file_browser);
        findViewById (R.id.bottom_toolbar).setVisibility (View.VISIBLE);
        btnConfirm.setText (R.string.action_download);
        operType = 3;
        tvSelectAll.setVisibility (View.VISIBLE);
        btnConfirm.setEnabled (false);
        preViewWindow.dismiss ();
        nSelectCount = 0;
        mFilelistManager.setSelectStatusAll (mFilebrowserType, false);
        mImgAdapter.setClearShow (false);
        mLongPressPos = -1;
        bSelectAll = false;
    }

    /**
     * undo operate subroutine
     */
    private void UndoOperate () {

        // Returns to browse mode: hides the toolbar and select-all, restores the title, deselects
        // every entry and forces the grid to reload its visible cells so the marks go away.
        operType = 0;
        findViewById (R.id.bottom_toolbar).setVisibility (View.GONE);
        tvSelectAll.setVisibility (View.GONE);
        setTitile ();
        mFilelistManager.setSelectStatusAll (mFilebrowserType, false);
        isRefresh = true;
        mImgAdapter.setClearShow (false);
        bSelectAll = false;
        nSelectCount = 0;
    }

    /**
     * doOperate subroutine
     */
    private void doOperate () {
        ArrayList<String> arrlist;
        Message msg;
        // Delete only asks for confirmation here. Share and download act at once on the selected
        // paths and then leave the mode on their own without calling UndoOperate, so
        // FileListManager's selection flags are not cleared in those branches.
        switch (operType) {
            case 1:
                mDeleteFile.confirmDeletefile (PhotoAlbumActvity.this);
                break;
            case 2:
                stopLislenWifi ();
                arrlist = mFilelistManager
                        .getSelectPath (mFilebrowserType, false, null);
                FileProcessor.FileShare.shareImg (PhotoAlbumActvity.this, arrlist);
                operType = 0;
                findViewById (R.id.bottom_toolbar).setVisibility (View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility (View.GONE);
                setTitile ();
                bSelectAll = false;
                break;
            case 3:
                arrlist = mFilelistManager
                        .getSelectPath (mFilebrowserType, false, null);
                mDownloadFile.downloadExceptionDlg (arrlist, mGetLocalPath.getStrSSID (),
                        PhotoAlbumActvity.this);

                msg = priViewHan.obtainMessage ();
                msg.what = 0;
                msg.arg1 = 0;
                priViewHan.sendMessage (msg);

                operType = 0;
                findViewById (R.id.bottom_toolbar).setVisibility (View.GONE);
                nSelectCount = 0;
                tvSelectAll.setVisibility (View.GONE);
                setTitile ();
                bSelectAll = false;
                mImgAdapter.notifyDataSetChanged ();
                break;
            default:
                break;
        }
    }

    /**
     * startImageDetail subroutine
     */
    private void startImageDetail (String str, int position) {
        // Frees the visible thumbnails, then routes by name ending, case-sensitively: .JPG opens
        // SwitchImageActivity for a result at the tapped position, with every path passed through
        // GlobalData; .MOV and .TS open SimplePlayer and any other ending VideoControlActivity,
        // both given the list from getImageUrl with mode 2 and the file's index in it.
        if (str == null) return;
        mImgAdapter.clearAllBitmap (mFirstVisibleItem, mVisibleItemCount);

        if (!str.endsWith (".JPG")) {
            if (str.endsWith (".MOV") || str.endsWith (".TS")) {
                ArrayList<String> arrList = mFilelistManager.getImageUrl (
                        mFilebrowserType, listPathCon,
                        2);
                Intent intent = new Intent (this, SimplePlayer.class);
                intent.putExtra ("start", arrList.indexOf (str));
                intent.putStringArrayListExtra ("list", arrList);
                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity (intent);

                mImgAdapter.setClearShowNotFresh (false);
            } else {
                ArrayList<String> arrList = mFilelistManager.getImageUrl (
                        mFilebrowserType, listPathCon,
                        2);
                Intent intent = new Intent (this, VideoControlActivity.class);
                intent.putExtra ("start", arrList.indexOf (str));
                intent.putStringArrayListExtra ("list", arrList);
                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity (intent);

                mImgAdapter.setClearShowNotFresh (false);
            }
        } else {
            Intent intent = new Intent (this, SwitchImageActivity.class);
            intent.putExtra ("CurIndex", position);
            intent.putExtra ("PathNum", listPathCon.size ());
            ArrayList<String> arrList = new ArrayList<String> ();
            for (int i = 0; i < listPathCon.size (); i++) {
                arrList.add (listPathCon.get (i).strPath);
            }
            intent.putExtra ("wifiSSID", mGetLocalPath.getStrSSID ());
            LogHelper.d (TAG, "mGetLocalPath.wifiSSID = " + mGetLocalPath.getStrSSID ());
            GlobalData.setArrayPathlist (arrList);
            startActivityForResult (intent, 0);
            mImgAdapter.setClearShowNotFresh (true);
        }

    }

    /**
     * sdcard or camera title adjustment
     */
    private void setTitile () {
        if (mFilebrowserType == 2) {
            tvTitle.setText (R.string.camera_gallery);
        } else {
            if (showType == 1) {
                tvTitle.setText (R.string.localVideos);
            } else if (showType == 2) {
                tvTitle.setText (R.string.localImages);
            } else {
                tvTitle.setText (R.string.phone_gallery);
            }
        }
    }

    /**
     * priViewHan handler
     */
    private Handler priViewHan = new Handler () {
        // Caps how many delayed reloads follow a mount event that still yields an empty list;
        // mFreshCount counts them.
        private final static int MAX_FRESH_COUNT = 3;
        private int mFreshCount = 0;

        // Handles answers from FileListManager and the tab adapter: 5, 6 and 8 reload the list
        // when obj is true, 7 only redraws, 10 follows a Wi-Fi reconnect, 11 delivers the
        // directory list and 12 a tab change.
        public void handleMessage (android.os.Message msg) {

            LogHelper.d (TAG, "msg.what = " + msg.what);
            LogHelper.d (TAG, "msg.obj = " + msg.obj);
            switch (msg.what) {
                case 5:
                case 6:
                    if ((Boolean)msg.obj) {
                        // Clearing bLoadOnce lets onScroll check the visible count once more for
                        // the new list.
                        bLoadOnce = false;
                        listPathCon = mFilelistManager.getImageUrl (mFilebrowserType, currentDirectory, false);
                    }
                    isRefresh = true;
                    mImgAdapter.setClearShow (false);
                    break;
                case 7:
                    mImgAdapter.notifyDataSetChanged ();
                    break;
                case 8://storage event refresh
                    if ((Boolean)msg.obj) {
                        listPathCon = mFilelistManager.getImageUrl (mFilebrowserType, currentDirectory, false);
                        isRefresh = true;
                        mImgAdapter.setClearShow (false);

                        int event = -1;
                        // The stored event name becomes a local code: 0 (unplugged) clears the
                        // download cache and reports a missing card, 1 to 4 share one error toast,
                        // and 5 (mounted) shows nothing.
                        switch (mEvent) {
                            case "STORAGEMNG_MOUNTED":
                                event = 5;
                                break;
                            case "STORAGEMNG_DEV_UNPLUGED":
                                event = 0;
                                break;
                            case "STORAGEMNG_FS_CHECK_FAILED":
                                event = 2;
                                break;
                            case "STORAGEMNG_MOUNT_FAILED":
                                event = 4;
                                break;
                            case "STORAGEMNG_DEV_ERROR":
                                event = 1;
                                break;
                            case "STORAGEMNG_FS_EXCEPTION":
                                event = 3;
                                break;
                        }
                        switch (event) {
                            case 0:
                                mFilelistManager.clearDownloadCache (mGetLocalPath.getStrSSID ());
                                ToastManager.displayToast (PhotoAlbumActvity.this,
                                        R.string.event_sdcard_not_exist);
                                mFreshCount = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                ToastManager.displayToast (PhotoAlbumActvity.this,
                                        R.string.event_sdcard_error);
                                mFreshCount = 0;
                                break;
                        }
                    }
                    //retry a few times while the card is mounted but the list is still empty
                    if (("STORAGEMNG_MOUNTED".equals (mEvent)) && (listPathCon.size () == 0)
                            && mFreshCount < MAX_FRESH_COUNT) {
                        // Each retry reloads after 2000 ms with code 8, which lands here again;
                        // with MAX_FRESH_COUNT 3 the count goes 0, 1, 2, so at most three reloads
                        // follow one mount while the list stays empty.
                        postDelayed (new Runnable () {
                            @Override
                            public void run() {
                                mFilelistManager.refresh(8, currentDirectory);
                                mFreshCount++;
                            }
                        },2000);
                        break;
                    }
                    // Any other outcome resets the counter, so the next mount event gets its full
                    // three retries.
                    mFreshCount = 0;
                    break;
                case 10://wifi reconnected
                    // After a reconnect the adapter picks up the new SSID and the grid is marked
                    // for a full reload.
                    if ((Boolean)msg.obj) {
                        mFilelistManager.getImageUrl (mFilebrowserType, currentDirectory, false);
                        isRefresh = true;
                        bLoadOnce = false;
                        mImgAdapter.updateSSID ();
                        mImgAdapter.setClearShow (false);
                    }
                    break;
                case 11:
                    LogHelper.e (TAG, "=======得到文件夹目录=======");
                    // The tabs are replaced and the first directory becomes current; getImageUrl
                    // then loads its files and resets the selection count.
                    directoryBeanList.clear ();
                    directoryBeanList.addAll ((List<DirectoryBean>)msg.obj);
                    albumColumAdapter.notifyDataSetChanged ();
                    currentDirectory = directoryBeanList.get (0).getName ();
                    getImageUrl ();
                    break;
                case 12:
                    LogHelper.e (TAG, "==========COLUMN_CLICK=========");
                    if (directoryBeanList != null && directoryBeanList.size () > 0) {
                        albumColumAdapter.notifyDataSetChanged ();
                    }
                    // The clicked directory name arrives in obj; the scroll bookkeeping is zeroed
                    // because positions from the old list no longer apply, then the new list is
                    // loaded and any selection mode is left.
                    currentDirectory = (String)msg.obj;
                    mFirstVisibleItem = 0;
                    mVisibleItemCount = 0;
                    mLastFirstVisibleItem = 0;
                    mLastVisibleItemCount = 0;
                    getImageUrl ();
                    UndoOperate ();
                    break;
                default:
                    break;
            }
        }
    };

    private void setAccessAlbum (final boolean bEnable) {
        // The flag is handed to GlobalData.CAMERA_DEVICE on a new thread, so the caller does not
        // wait for it.
        new Thread (new Runnable () {
            @Override
            public void run () {
                GlobalData.CAMERA_DEVICE.setAccessAlbum (bEnable);
            }
        }).start ();
    }

    /**
     * 监听状态变化
     */
    class MessageReceiver extends BroadcastReceiver {

        /**
         * Parses the data extra of each device broadcast. Storage events make camera browsing free
         * the visible thumbnails and reload with code 8, and the event id is stored in mEvent for
         * handler case 8. A STATEMNG_EMR_BEGIN event, or a motion-state change whose arg1 is "1",
         * closes the browser.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String data = intent
                    .getStringExtra ("data");
            LogHelper.d (TAG, "data = " + data);
            Message msg = SyncMessageManager.parseSyncMessage (data);
            if (msg == null) {
                return;
            }
            SyncStateMessage syncStateMessage = (SyncStateMessage)msg.obj;
            LogHelper.d (TAG,
                    "syncStateMessage.state is " + syncStateMessage.eventid);
            switch (syncStateMessage.eventid) {
                case "STORAGEMNG_DEV_UNPLUGED":
                case "STORAGEMNG_DEV_ERROR":
                case "STORAGEMNG_FS_CHECK_FAILED":
                case "STORAGEMNG_FS_EXCEPTION":
                case "STORAGEMNG_MOUNT_FAILED":
                case "STORAGEMNG_MOUNTED":
                    if (mFilebrowserType == 2) {
                        mImgAdapter.clearAllBitmap (mFirstVisibleItem, mVisibleItemCount);
                        mFilelistManager
                                .refresh (8, currentDirectory);
                    }
                    // mEvent is stored for local browsing too, although only camera browsing
                    // starts a reload here.
                    mEvent = syncStateMessage.eventid;
                    break;
                case "STATEMNG_EMR_BEGIN":
                    finish ();
                    break;
                case "MD_MOTIONSTATE_CHANGE":
                    if ("1".equals (syncStateMessage.arg1)) {
                        finish ();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
