/*
 * Drives the album screen under Robolectric against host.camera and checks both the requests the
 * screen sends to the camera and what it shows. The helpers launch the album with the extras the
 * preview passes, wait for the grid to fill from one camera folder, click folder tabs and
 * popup-menu items, and select grid cells. answer plays out each screen the album starts, such as
 * confirm or progress dialogs, and then hands that screen's result back to the album. Every test
 * shares the album and grid fields that launch sets, so launch or open must run first. Each wait
 * polls HostRule.waitFor for at most LIMIT.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.ui.dialog.DlgForProcessActivity;
import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give decoded bitmaps real pixels, which thumbnails reads to tell the red video
 * thumbnails from the blue photo ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAlbumActvityTest {
    /**
     * Upper bound for every poll in these tests and in answer; a wait still false after it fails
     * its assertTrue.
     */
    static final Duration LIMIT = Duration.ofSeconds(30);
    /**
     * The rule supplies host.camera, whose files, request log and stop() the tests read and drive.
     */
    @Rule
    public HostRule host = new HostRule();
    /**
     * Set by launch and replaced on every call; null before it.
     */
    private Activity album;
    private GridView grid;

    @Before
    public void setUp() {
        // Runs before every test, so the album always opens as if the camera had already been
        // found.
        HostRule.cameraFound();
    }

    /** Opens the album as PreviewMainActivity2.goCvrFile does. */
    private void launch() {
        // Extras 2 and 0 are the values PreviewMainActivity2Test expects the preview to send when
        // it opens the album.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActvity.class)
                .putExtra("filebrowserType", 2).putExtra("showType", 0);
        // setup() takes the activity through create, start and resume, so the grid exists when it
        // is looked up just below.
        album = Robolectric.buildActivity(PhotoAlbumActvity.class, intent).setup().get();
        grid = album.findViewById(R.id.ibImgGridView);
    }

    /** Opens the album and waits for the count files of its first folder. */
    private void open(int count) throws Exception {
        launch();
        // The album starts on the emr folder, so that folder's request and count are the ones
        // awaited.
        shown("emr", count);
    }

    /** Waits until the grid lays out the count files of the camera folder dir. */
    private void shown(String dir, int count) throws Exception {
        // All three must hold at once: the count request for dir was sent, the adapter holds count
        // items, and count cells are laid out, so the helpers below can address cells by index.
        // With count 0, only the request has to be seen.
        assertTrue(HostRule.waitFor(() -> host.camera.requests.contains("/cgi-bin/hisnet/getdirfilecount.cgi?&-dir=" + dir)
                && grid.getCount() == count && grid.getChildCount() == count, LIMIT));
    }

    /**
     * position indexes the folder tabs; in these tests 1 is norm and 2 is photo. The tab must
     * already be bound to a view holder, or findViewHolderForAdapterPosition returns null and the
     * click throws.
     */
    static void tab(Activity activity, int position) {
        RecyclerView tabs = activity.findViewById(R.id.recycler_view);
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The item is looked up in the latest popup window, so the menu button's click must show that
     * popup before returning.
     */
    static void menu(Activity activity, int item) {
        activity.findViewById(R.id.ibPreviewMenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /**
     * Child index i stands in for adapter position i, which holds only while the first cell shown
     * is position 0, as after open.
     */
    static void select(GridView grid, int... positions) {
        for (int i : positions) {
            grid.performItemClick(grid.getChildAt(i), i, 0);
        }
    }

    /** Starts the screen that the activity started last, clicks click (0: none), waits until it closes and hands its result back. */
    static Activity answer(Activity activity, int click) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        if (click != 0) {
            dialog.findViewById(click).performClick();
        }
        assertTrue(HostRule.waitFor(dialog::isFinishing, LIMIT));
        shadowOf(activity).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return dialog;
    }

    /** The first n cells show a bitmap; returns the colour at the middle of the last one, or 0. */
    static int thumbnails(GridView grid, int n) {
        // Holds the bitmap of the cell checked last; after the loop that is cell n-1.
        Bitmap bitmap = null;
        for (int i = 0; i < n; i++) {
            // If fewer than n cells are laid out, d is null and the method returns 0. The image is
            // the view with id 3 inside each cell.
            Drawable d = grid.getChildCount() < n ? null : ((ImageView) grid.getChildAt(i).findViewById(3)).getDrawable();
            bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            // A missing or recycled bitmap in any of the n cells yields 0. Its red, green and blue
            // are all 0, so the colour tests fail and the wait polls again.
            if (bitmap == null || bitmap.isRecycled()) {
                return 0;
            }
        }
        // Middle pixel of the last cell; callers check one colour above 120 and another below 90.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void click(View view) {
        view.performClick();
        // Idling the main looper runs what the click posted before the next assertion reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheCameraFoldersAndThumbnails() throws Exception {
        // As the preview does before the album opens: thumbnails are fetched anew.
        FileListManager.clearDownloadCache();
        // The camera's emr folder starts with three files.
        open(3);
        assertTrue(host.camera.requests.contains("/cgi-bin/hisnet/getdircapability.cgi?"));
        // Three folder tabs are expected, one per folder the camera reports.
        assertEquals(3, ((RecyclerView) album.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(album.getString(R.string.camera_gallery), ((TextView) album.findViewById(R.id.ibtvTitle)).getText());
        // The videos' .THM thumbnails are drawn in the red the camera gave them.
        assertTrue(HostRule.waitFor(() -> Color.red(thumbnails(grid, 3)) > 120 && Color.green(thumbnails(grid, 3)) < 90, LIMIT));
        // Each is also kept as a .JPG, byte for byte.
        for (String video : host.camera.listDir("emr")) {
            // The last four characters, the extension with its dot, become ".THM"; for example
            // "x.MP4" gives "x.THM".
            String thm = video.substring(0, video.length() - 4) + ".THM";
            // The local copy sits under cache/<CAMERA_SSID>/ with the same base name and ".JPG".
            File jpg = new File(GlobalData.localDataPath, "cache/" + HostRule.CAMERA_SSID + "/" + new File(thm).getName().replace(".THM", ".JPG"));
            assertArrayEquals(Files.readAllBytes(new File(host.camera.root, thm).toPath()), Files.readAllBytes(jpg.toPath()));
        }
        HostRule.screenshot(album, "camera_album.png");
        // The photos show their own thumbnails, in blue, not the videos' of the same place in a list.
        tab(album, 2);
        shown("photo", 3);
        assertTrue(HostRule.waitFor(() -> Color.blue(thumbnails(grid, 3)) > 120 && Color.red(thumbnails(grid, 3)) < 90, LIMIT));
    }

    @Test
    public void foldersArePagedAndRefreshed() throws Exception {
        // Adds 147 photos to the three already there, 150 in all.
        for (int i = 4; i <= 150; i++) {
            host.camera.addFile("photo", i);
        }
        open(3);
        tab(album, 2);
        assertTrue(HostRule.waitFor(() -> grid.getAdapter().getCount() == 150, LIMIT));
        // Lists are fetched in pages of 100 with an inclusive end index: 0–99, then 100–149 for
        // the remaining 50.
        assertTrue(host.camera.requests.contains("/cgi-bin/hisnet/getdirfilelist.cgi?&-dir=photo&-start=0&-end=99"));
        assertTrue(host.camera.requests.contains("/cgi-bin/hisnet/getdirfilelist.cgi?&-dir=photo&-start=100&-end=149"));
        // A photo taken meanwhile shows after a pull on the grid.
        host.camera.addFile("photo", 151);
        // A drag from y=10 down to y=400 on the grid, all at one timestamp, acts as the pull that
        // refreshes the list.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
        // 151: the listing now includes the photo added after the grid filled.
        assertTrue(HostRule.waitFor(() -> grid.getAdapter().getCount() == 151, LIMIT));
    }

    @Test
    public void downloadsSelectedFilesWithProgress() throws Exception {
        open(3);
        // The download menu item comes first; cells are selected after it, and ibConfirm starts
        // the download screen.
        menu(album, R.id.ibdownload);
        select(grid, 0, 1);
        album.findViewById(R.id.ibConfirm).performClick();
        // Click 0: the progress screen finishes on its own once the downloads are done.
        Activity dialog = answer(album, 0);
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progressbar)).getProgress());
        assertEquals("2 of 2 files downloaded", ShadowToast.getTextOfLatestToast());
        // The small twins (.LRV) of the videos land in the folder the local album lists.
        for (int i = 0; i < 2; i++) {
            // For each MP4 the file fetched is its .LRV, saved under download/front_emr.
            String name = new File(host.camera.listDir("emr").get(i)).getName().replace(".MP4", ".LRV");
            assertArrayEquals(Files.readAllBytes(new File(host.camera.root, "sd0/emr/" + name).toPath()),
                    Files.readAllBytes(new File(GlobalData.localDataPath, "download/front_emr/" + name).toPath()));
        }
    }

    @Test
    public void downloadAgainAsksAndAFailingCameraIsReported() throws Exception {
        open(3);
        tab(album, 2);
        shown("photo", 3);
        // Where photo 0 is saved; the second round must not overwrite it.
        File local = new File(GlobalData.localDataPath, "download/front_photo/" + new File(host.camera.listDir("photo").get(0)).getName());
        // Round 0 downloads plainly. In round 1 the same file already exists locally, so a
        // same-file dialog is started before the progress screen.
        for (int round = 0; round < 2; round++) {
            menu(album, R.id.ibdownload);
            select(grid, 0);
            album.findViewById(R.id.ibConfirm).performClick();
            if (round == 1) {
                // peek leaves the intent queued, so the answer call just below still handles the
                // dialog; SameFileCount is 1 for the one selected file.
                assertEquals(1, shadowOf(album).peekNextStartedActivity().getIntExtra("SameFileCount", 0));
                // Keep both saves the new copy with "_1" before the extension.
                answer(album, R.id.btnKeepBoth);
            }
            answer(album, 0);
        }
        assertTrue(local.exists());
        assertTrue(new File(local.getPath().replace(".JPG", "_1.JPG")).exists());

        // With the camera stopped, downloading photo 1 fails.
        host.camera.stop();
        menu(album, R.id.ibdownload);
        select(grid, 1);
        album.findViewById(R.id.ibConfirm).performClick();
        answer(album, 0);
        assertEquals(album.getString(R.string.download_finish_failed), ShadowToast.getTextOfLatestToast());
        // Only the two files from the rounds above remain: the failed download leaves nothing in
        // the folder.
        assertEquals(2, local.getParentFile().list().length);
    }

    @Test
    public void deletesSelectedFilesOnTheCamera() throws Exception {
        open(3);
        List<String> before = host.camera.listDir("emr");
        menu(album, R.id.ibdelete);
        // Cells 0 and 2 are deleted, so only the file at index 1 should remain.
        select(grid, 0, 2);
        album.findViewById(R.id.ibConfirm).performClick();
        // The confirm dialog is answered with OK, and the progress screen follows.
        answer(album, R.id.btnConfirmOk);
        answer(album, 0);
        assertEquals(album.getString(R.string.deletefile_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(before.get(1)), host.camera.listDir("emr"));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void fileInfoShowsTheCameraTimeAndSize() throws Exception {
        open(3);
        File file = new File(host.camera.root, host.camera.listDir("emr").get(0));
        // A long click opens a popup screen, and its info button then starts FileInfoActivity.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        answer(album, R.id.btnPopupInfo);
        Intent info = shadowOf(album).getNextStartedActivity();
        assertEquals(FileInfoActivity.class.getName(), info.getComponent().getClassName());
        // The camera file's modification time in the default time zone, in the format the info
        // screen is expected to show.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(file.lastModified()));
        assertEquals(album.getString(R.string.ibmodifyTime, time), info.getStringExtra("ModifyTime"));
        // The size is bytes / 1024 as a float, passed to the filesize string, with " KB" appended;
        // a 2048-byte file passes 2.0.
        assertEquals(album.getString(R.string.filesize, file.length() / 1024f) + " KB", info.getStringExtra("FileSize"));
    }

    @Test
    public void photoViewerStepsThroughThePhotos() throws Exception {
        open(3);
        tab(album, 2);
        shown("photo", 3);
        // In the photo folder, clicking a cell opens the viewer at once instead of selecting it.
        select(grid, 1);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("CurIndex", -1));
        Activity viewer = Robolectric.buildActivity(SwitchImageActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.ivSwitchImage);
        TextView index = viewer.findViewById(R.id.tvSwitchIndex);
        // The camera's photo (64 pixels wide), not its thumbnail (32).
        assertTrue(HostRule.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, LIMIT));
        // The index text is 1-based: CurIndex 1 shows as "2/3".
        assertEquals("2/3", index.getText().toString());
        viewer.findViewById(R.id.btnSwitchNext).performClick();
        assertEquals("3/3", index.getText().toString());
        viewer.findViewById(R.id.btnSwitchPrev).performClick();
        // Two steps back from 3/3 reach the first photo.
        viewer.findViewById(R.id.btnSwitchPrev).performClick();
        assertEquals("1/3", index.getText().toString());
    }

    @Test
    public void videoPlaysInTheListPlayer() throws Exception {
        // A 2048-byte MOV written into norm makes it four files; the test expects it at position
        // 3.
        File mov = new File(host.camera.root, "sd0/norm/2026_1201_120009_009.MOV");
        Files.write(mov.toPath(), new byte[2048]);
        open(3);
        tab(album, 1);
        shown("norm", 4);
        select(grid, 3);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(SimplePlayer.class.getName(), intent.getComponent().getClassName());
        // start is the 0-based position of the clicked cell, and the title shows it 1-based as
        // 4/4.
        assertEquals(3, intent.getIntExtra("start", -1));
        assertEquals(4, intent.getStringArrayListExtra("list").size());
        Activity player = Robolectric.buildActivity(SimplePlayer.class, intent).setup().get();
        TextView title = player.findViewById(R.id.title);
        ImageView play = player.findViewById(R.id.ivPlay);
        assertEquals(mov.getName() + " (4/4)", title.getText().toString());
        // The player starts out playing, so it shows the pause icon; one click switches it to the
        // play icon.
        assertEquals(R.drawable.simpleplayer_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Each click is followed by an idle main loop, as between a user's taps.
        click(play);
        assertEquals(R.drawable.simpleplayer_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(player.findViewById(R.id.ivPrev));
        assertTrue(title.getText().toString().endsWith("(3/4)"));
        click(player.findViewById(R.id.ivNext));
        assertTrue(title.getText().toString().endsWith("(4/4)"));
        click(player.findViewById(R.id.back));
        assertTrue(player.isFinishing());
    }

    @Test
    public void emptyFolderListsNothing() throws Exception {
        for (String name : host.camera.listDir("emr")) {
            new File(host.camera.root, name).delete();
        }
        open(0);
        // With a count of 0, no file list is requested at all.
        assertFalse(host.camera.requests.stream().anyMatch(r -> r.contains("getdirfilelist")));
    }

    @Test
    public void unreachableCameraLeavesTheAlbumEmpty() throws Exception {
        host.camera.stop();
        // launch rather than open: with the camera stopped, no folder count is awaited.
        launch();
        tab(album, 1);
        // A fixed pause of two seconds: this condition never holds, and the result is ignored.
        HostRule.waitFor(() -> false, Duration.ofSeconds(2));
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(album.isFinishing());
    }

    @Test
    public void downloadGoesOnWhenThePhoneTurns() throws Exception {
        open(3);
        menu(album, R.id.ibdownload);
        select(grid, 0);
        album.findViewById(R.id.ibConfirm).performClick();
        ActivityController<DlgForProcessActivity> dialog = Robolectric.buildActivity(DlgForProcessActivity.class,
                shadowOf(album).getNextStartedActivity()).setup();
        Configuration turned = new Configuration(dialog.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is applied to the progress screen while the download is
        // running.
        dialog.configurationChange(turned);
        assertTrue(HostRule.waitFor(dialog.get()::isFinishing, LIMIT));
        assertEquals(album.getString(R.string.download_finish2), ShadowToast.getTextOfLatestToast());
    }
}
