/*
 * Fills the download folder under GlobalData.localDataPath with copies of files the HostRule
 * camera creates, then opens LocalPhotoAlbumActivity2, or the older LocalPhotoAlbumActivity, with
 * the extras the launcher's local buttons use. The tests cover listing by folder tab, deleting and
 * sharing selected files, opening files in the viewer or player, empty and missing folders, and
 * scaled thumbnails. The helpers LIMIT, thumbnails, menu, select, answer and tab come from
 * PhotoAlbumActvityTest. Each open replaces the album and grid fields, and waits until the grid
 * holds the expected number of laid-out cells before anything is clicked or inspected.
 */
package com.selnelor.dashcam.activitys;

import static com.selnelor.dashcam.activitys.PhotoAlbumActvityTest.LIMIT;
import static com.selnelor.dashcam.activitys.PhotoAlbumActvityTest.answer;
import static com.selnelor.dashcam.activitys.PhotoAlbumActvityTest.menu;
import static com.selnelor.dashcam.activitys.PhotoAlbumActvityTest.select;
import static com.selnelor.dashcam.activitys.PhotoAlbumActvityTest.thumbnails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give real pixel colors and decoded bitmap sizes for the thumbnail checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotoAlbumActivity2Test {
    @Rule
    public HostRule host = new HostRule();
    private Activity album;
    private GridView grid;

    @Before
    public void setUp() {
        // The launcher's buttons work before any camera is found.
        GlobalData.CAMERA_DEVICE = new CameraDevice("");
    }

    /** Puts a copy of the camera's file dir/n (or its .LRV twin for a video) into download/folder, as a download does. */
    private File downloaded(String dir, int n, String folder, String suffix) throws Exception {
        // For a video the .MP4 name is swapped for .LRV, so the copy comes from the camera's .LRV
        // file.
        File source = new File(host.camera.root, host.camera.addFile(dir, n).replace(".MP4", ".LRV"));
        // Only the last extension is replaced: "a.LRV" with suffix ".TS" becomes "a.TS".
        File local = new File(GlobalData.localDataPath, "download/" + folder + "/" + source.getName().replaceAll("\\.\\w+$", suffix));
        local.getParentFile().mkdirs();
        // Files.copy does not overwrite, so downloading the same file into the same folder twice
        // throws.
        Files.copy(source.toPath(), local.toPath());
        return local;
    }

    /** Opens the local album as DeviceManageActivity's local photos (2) and local videos (1) buttons do. */
    private void open(Class<? extends Activity> screen, int showType, int count) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("filebrowserType", 1).putExtra("showType", showType);
        album = Robolectric.buildActivity(screen, intent).setup().get();
        grid = album.findViewById(R.id.ibImgGridView);
        // Both counts must match: the adapter's count alone does not mean the cells exist yet for
        // getChildAt.
        assertTrue(HostRule.waitFor(() -> grid.getCount() == count && grid.getChildCount() == count, LIMIT));
    }

    @Test
    public void photosAndVideosAreListedByFolder() throws Exception {
        downloaded("photo", 1, "front_photo", ".JPG");
        downloaded("photo", 2, "front_photo", ".JPG");
        open(LocalPhotoAlbumActivity2.class, 2, 2);
        assertEquals(album.getString(R.string.localImages), ((TextView) album.findViewById(R.id.ibtvTitle)).getText());
        // A photo album hides the folder tabs.
        assertEquals(View.GONE, album.findViewById(R.id.recycler_view).getVisibility());
        // The photos themselves are the thumbnails, in the camera's blue.
        assertTrue(HostRule.waitFor(() -> Color.blue(thumbnails(grid, 2)) > 120, LIMIT));
        // The screenshot is only for a person to look at; its file is not checked.
        HostRule.screenshot(album, "local_album.png");

        downloaded("emr", 1, "front_emr", ".LRV");
        downloaded("norm", 1, "front_norm", ".LRV");
        downloaded("norm", 2, "front_norm", ".LRV");
        open(LocalPhotoAlbumActivity2.class, 1, 1);
        RecyclerView tabs = album.findViewById(R.id.recycler_view);
        // Videos get four folder tabs; the one shown first lists one file, and tab 2 lists two.
        assertEquals(4, tabs.getAdapter().getItemCount());
        PhotoAlbumActvityTest.tab(album, 2);
        assertTrue(HostRule.waitFor(() -> grid.getCount() == 2 && grid.getChildCount() == 2, LIMIT));
    }

    @Test
    public void deletesSelectedFiles() throws Exception {
        File first = downloaded("photo", 1, "front_photo", ".JPG");
        File second = downloaded("photo", 2, "front_photo", ".JPG");
        open(LocalPhotoAlbumActivity2.class, 2, 2);
        menu(album, R.id.ibdelete);
        // The phone lists files in no set order, so the cell to select is found by its path.
        select(grid, cell(first));
        album.findViewById(R.id.ibConfirm).performClick();
        // Only after the confirmation dialog is accepted is the file deleted and the grid reduced
        // to one cell.
        answer(album, R.id.btnConfirmOk);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void sharesSelectedPhotosAsContentUris() throws Exception {
        File first = downloaded("photo", 1, "front_photo", ".JPG");
        downloaded("photo", 2, "front_photo", ".JPG");
        open(LocalPhotoAlbumActivity2.class, 2, 2);
        menu(album, R.id.ibshare);
        // Selecting both cells shares both photos, whatever order they are listed in.
        select(grid, 0, 1);
        album.findViewById(R.id.ibConfirm).performClick();
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The shared URIs use the app's FileProvider authority instead of file paths.
        assertEquals("com.jwd.philips.hisi.cvr.fileprovider", uris.get(0).getAuthority());
        // Opening the URI through the content resolver must map back to this test's file and
        // return its exact bytes.
        try (InputStream in = album.getContentResolver().openInputStream(uris.get(0))) {
            assertArrayEquals(Files.readAllBytes(first.toPath()), in.readAllBytes());
        }
    }

    /** The grid position of file (the phone lists a folder in no set order). */
    private int cell(File file) {
        int i = 0;
        while (!file.getPath().equals(grid.getChildAt(i).getTag(R.string.origin_file))) {
            i++;
        }
        return i;
    }

    /** Clicks the cell of file and returns the screen it starts. */
    private Intent click(File file) {
        select(grid, cell(file));
        return shadowOf(album).getNextStartedActivity();
    }

    /** A .TS video opens in SimplePlayer at its place in the list, and plays. */
    private void plays(File video) {
        Intent player = click(video);
        assertEquals(SimplePlayer.class.getName(), player.getComponent().getClassName());
        // The player receives the whole list plus a start index, and the entry at that index must
        // be this video.
        assertEquals(video.getPath(), player.getStringArrayListExtra("list").get(player.getIntExtra("start", -1)));
        Activity playing = Robolectric.buildActivity(SimplePlayer.class, player).setup().get();
        ImageView play = playing.findViewById(R.id.ivPlay);
        // A pause icon on the button means playback started as soon as the player opened.
        assertEquals(R.drawable.simpleplayer_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** A photo opens in the viewer, which gets the album's paths. */
    private void views(File photo) {
        Intent viewer = click(photo);
        assertEquals(SwitchImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets only an index; the paths come from GlobalData's list, which the album
        // filled.
        assertEquals(photo.getPath(), GlobalData.getArrayPathlist().get(viewer.getIntExtra("CurIndex", -1)));
    }

    @Test
    public void filesOpenInTheViewerAndThePlayer() throws Exception {
        File video = downloaded("emr", 1, "front_emr", ".TS");
        File photo = downloaded("photo", 1, "front_photo", ".JPG");
        // showType 1 lists the front_emr video and showType 2 the front_photo photo, one cell
        // each.
        open(LocalPhotoAlbumActivity2.class, 1, 1);
        plays(video);
        open(LocalPhotoAlbumActivity2.class, 2, 1);
        views(photo);
    }

    /** The older local album, started as its code expects, lists download/emr and opens files the same way. */
    @Test
    public void olderLocalAlbumOpensFilesTheSameWay() throws Exception {
        downloaded("emr", 1, "emr", ".LRV");
        File video = downloaded("emr", 2, "emr", ".TS");
        File photo = downloaded("photo", 1, "emr", ".JPG");
        // showType 0 with three files of mixed kinds in download/emr must list all three.
        open(LocalPhotoAlbumActivity.class, 0, 3);
        plays(video);
        views(photo);
    }

    @Test
    public void emptyOrMissingDownloadFolderListsNothing() throws Exception {
        // The download folder does not exist yet, so the first open covers a missing folder and
        // the second an empty one.
        assertFalse(new File(GlobalData.localDataPath, "download").exists());
        open(LocalPhotoAlbumActivity2.class, 2, 0);
        new File(GlobalData.localDataPath, "download/front_photo").mkdirs();
        open(LocalPhotoAlbumActivity2.class, 2, 0);
        // With nothing listed the menu stays shut.
        album.findViewById(R.id.ibPreviewMenu).performClick();
        // No popup window at all means the menu refused to open, not that it opened empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void largePhotoIsShownScaledDown() throws Exception {
        File photo = new File(GlobalData.localDataPath, "download/front_photo/2026_1201_120001_001.JPG");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(LocalPhotoAlbumActivity2.class, 2, 1);
        // With no .THM beside it, the photo is decoded at a quarter: 640 / 160.
        ImageView cell = grid.getChildAt(0).findViewById(3);
        // The drawable only becomes a BitmapDrawable once the decoded photo is set, so the width
        // is read after that.
        assertTrue(HostRule.waitFor(() -> cell.getDrawable() instanceof BitmapDrawable, LIMIT));
        assertEquals(160, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
    }
}
