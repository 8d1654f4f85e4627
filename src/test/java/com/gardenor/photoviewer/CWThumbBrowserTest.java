/*
 * Exercises the all-images tab of CWBrowser. It covers the folder list with image counts and up to
 * three previews per row, the thumbnail grid of one folder, and the results handed back when the
 * browser is opened from the viewer, for ACTION_PICK or for ACTION_GET_CONTENT. Each test writes
 * pictures and lets open() scan them and start the browser. It then waits with folderList or
 * openFolder until previews replace their loading placeholders before touching anything. Context
 * menu items are chosen by id through TestHost.contextItem, and favourites are counted straight
 * from the browser's favourite database.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWThumbBrowserTest {
    /**
     * The test directory with a trailing slash, the form in which the browser stores folder paths
     * and which file paths extend.
     */
    private static final String PICTURES = TestHost.DIR + "/";
    /**
     * Where the picture written as ../top.jpg lands, outside the test directory; it is deleted by
     * hand before and after each test.
     */
    private static final File TOP = new File("/mnt/sdcard/top.jpg");
    /**
     * Kept after open so tests can read its result and favourites and fetch the tab again.
     */
    private CWBrowser browser;

    @Before
    public void setUp() {
        TestHost.clean();
        TOP.delete();
    }

    @After
    public void tearDown() {
        TestHost.clean();
        TOP.delete();
    }

    /** a.jpg (red) and b.png (blue) in test_pictures, c.jpg in test_pictures/sub. */
    private static void pictures() throws Exception {
        TestHost.image("a.jpg", 320, 240, Color.RED);
        TestHost.image("b.png", 240, 320, Color.BLUE);
        TestHost.image("sub/c.jpg", 200, 200, Color.GREEN);
    }

    /** The media store scans what is in storage now; then the browser starts with the all-images tab. */
    private CWThumbBrowser open(Intent intent) {
        // The browser lists folders from the media store, so the scan has to come after the
        // pictures are written.
        TestHost.mediaStore();
        browser = Robolectric.buildActivity(CWBrowser.class, intent).setup().get();
        return TestHost.tab(CWThumbBrowser.class, browser);
    }

    private static View row(CWThumbBrowser thumbs, String label) {
        // Only rows on screen are searched: a folder scrolled away or removed gives null.
        for (int i = 0; i < thumbs.dirList.getChildCount(); i++) {
            View row = thumbs.dirList.getChildAt(i);
            if (label.contentEquals(((TextView) row.findViewById(R.id.label)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** The view shows a thumbnail rather than the placeholder drawn while it loads. */
    private static boolean shows(View view, int id, int placeholder) {
        ImageView image = view.findViewById(id);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && bitmap(view, id) != ((BitmapDrawable) view.getContext().getDrawable(placeholder)).getBitmap();
    }

    private static Bitmap bitmap(View view, int id) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Waits until the list has its rows and every row in view shows its first preview. */
    private static CWThumbBrowser folderList(CWThumbBrowser thumbs, int rows) {
        // The count shows the adapter holds every folder, the child count that rows are laid out;
        // then each visible row's left preview must have loaded.
        assertTrue(TestHost.waitFor(() -> {
            boolean ready = thumbs.dirList.getCount() == rows && thumbs.dirList.getChildCount() > 0;
            for (int i = 0; ready && i < thumbs.dirList.getChildCount(); i++) {
                ready = shows(thumbs.dirList.getChildAt(i), R.id.left_icon, R.drawable.img_loading_icon);
            }
            return ready;
        }));
        return thumbs;
    }

    private static void openFolder(CWThumbBrowser thumbs, String label, int images) {
        View row = row(thumbs, label);
        int position = thumbs.dirList.getPositionForView(row);
        // The position doubles as the id; the wait ends once the grid holds the given number of
        // cells and the last one shows a thumbnail instead of thumb_blank.
        thumbs.dirList.performItemClick(row, position, position);
        assertTrue(TestHost.waitFor(() -> thumbs.fileGrid.getChildCount() == images && shows(thumbs.fileGrid.getChildAt(images - 1), R.id.thumbImage, R.drawable.thumb_blank)));
    }

    /** Long-press as the framework does it: the menu is built with the row's AdapterContextMenuInfo, then the item is chosen. */
    private int favorites() {
        // Counts every favourite row; try-with-resources closes the cursor.
        try (Cursor cursor = browser.getFavoriteDb().queryAllFavorites(null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void folderListShowsAllImagesAndEachFolderWithLabelCountAndPreviews() throws Exception {
        pictures();
        TestHost.image("../top.jpg", 100, 100, Color.WHITE);
        TestHost.image("../external_sd/d.jpg", 100, 100, Color.BLACK);
        // Five rows: All images, test_pictures, sub, Internal storage for top.jpg and SD card for
        // d.jpg.
        CWThumbBrowser thumbs = folderList(open(new Intent()), 5);

        View all = row(thumbs, "All images");
        assertEquals(0, thumbs.dirList.getPositionForView(all));
        // The count icon's drawable level carries the number of images: five for All images, two
        // for test_pictures.
        assertEquals(5, ((ImageView) all.findViewById(R.id.dir_count_1)).getDrawable().getLevel());
        // All images shows left, right and top previews and hides the bottom one; test_pictures,
        // with two images, hides its top one.
        assertTrue(shows(all, R.id.left_icon, R.drawable.img_loading_icon) && shows(all, R.id.right_icon, R.drawable.img_loading_icon)
                && shows(all, R.id.top_icon, R.drawable.img_loading_icon));
        assertEquals(View.GONE, all.findViewById(R.id.bottom_icon).getVisibility());
        View pictures = row(thumbs, "test_pictures");
        assertEquals(2, ((ImageView) pictures.findViewById(R.id.dir_count_1)).getDrawable().getLevel());
        // Its left preview is red a.jpg.
        assertTrue(Color.red(bitmap(pictures, R.id.left_icon).getPixel(10, 10)) > 200);
        assertEquals(View.GONE, pictures.findViewById(R.id.top_icon).getVisibility());
        assertTrue(shows(row(thumbs, "sub"), R.id.left_icon, R.drawable.img_loading_icon));
        assertTrue(shows(row(thumbs, "Internal storage"), R.id.left_icon, R.drawable.img_loading_icon));
        assertTrue(shows(row(thumbs, "SD card"), R.id.left_icon, R.drawable.img_loading_icon));
        assertEquals(View.GONE, thumbs.statusView.getVisibility());
    }

    @Test
    public void tappingAFolderShowsItsImageGridAndSlashGoesBackToTheList() throws Exception {
        pictures();
        // Without top.jpg and d.jpg there are three rows: All images, test_pictures and sub.
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);

        openFolder(thumbs, "test_pictures", 2);
        assertEquals(View.GONE, thumbs.dirList.getVisibility());
        // Red a.jpg comes first, then blue b.png; sub's c.jpg is not in this grid.
        assertTrue(Color.red(bitmap(thumbs.fileGrid.getChildAt(0), R.id.thumbImage).getPixel(5, 5)) > 200);
        assertTrue(Color.blue(bitmap(thumbs.fileGrid.getChildAt(1), R.id.thumbImage).getPixel(5, 5)) > 200);
        assertEquals(View.VISIBLE, thumbs.navButtons[1].getVisibility());
        assertEquals("test_pictures", thumbs.navButtons[1].getText().toString());

        // Fetching the tab again brings back the open folder: grid shown, list hidden, label kept.
        CWThumbBrowser reopened = TestHost.tab(CWThumbBrowser.class, browser);
        assertTrue(TestHost.waitFor(() -> reopened.fileGrid.getChildCount() == 2));
        assertEquals(View.GONE, reopened.dirList.getVisibility());
        assertEquals("test_pictures", reopened.navButtons[1].getText().toString());

        // The first nav button leads back to the folder list and hides the second button.
        thumbs.navButtons[0].performClick();
        folderList(thumbs, 3);
        assertEquals(View.GONE, thumbs.fileGrid.getVisibility());
        assertEquals(View.INVISIBLE, thumbs.navButtons[1].getVisibility());
    }

    @Test
    public void tappingAnImageReturnsItToTheViewer() throws Exception {
        pictures();
        // With entered_from_fullscreen set, a tap ends the browser with RESULT_OK (-1) and
        // selected_filepath, and stores the folder with its trailing slash.
        CWThumbBrowser thumbs = folderList(open(new Intent().putExtra("entered_from_fullscreen", "true")), 3);
        openFolder(thumbs, "test_pictures", 2);

        thumbs.fileGrid.performItemClick(thumbs.fileGrid.getChildAt(1), 1, 1);

        assertEquals(-1, shadowOf(browser).getResultCode());
        assertEquals(PICTURES + "b.png", shadowOf(browser).getResultIntent().getStringExtra("selected_filepath"));
        assertEquals(PICTURES, PhotoViewerPrefs.getPrevSelectedDirPath(thumbs));
        assertTrue(thumbs.isFinishing());
    }

    @Test
    public void pickReturnsTheContentUriWithTheBitmap() throws Exception {
        pictures();
        // return-data true asks for the bitmap in the data extra next to the content Uri built
        // from the picture's media store id.
        CWThumbBrowser thumbs = folderList(open(new Intent(Intent.ACTION_PICK).putExtra("return-data", true)), 3);
        openFolder(thumbs, "test_pictures", 2);
        long id = ((FileItem) thumbs.fileItems.get(0)).mId;

        thumbs.fileGrid.performItemClick(thumbs.fileGrid.getChildAt(0), 0, 0);

        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(-1, shadowOf(browser).getResultCode());
        assertEquals(ContentUris.withAppendedId(ImageUtils.externalImageUri, id), result.getData());
        assertTrue(((Bitmap) result.getParcelableExtra("data")).getWidth() > 0);
    }

    @Test
    public void pickWithCropStartsCropImageFromTheBrowser() throws Exception {
        pictures();
        // crop circle turns a tap into a CropImage start for result with request code 3000,
        // circleCrop true and the picture's content Uri.
        CWThumbBrowser thumbs = folderList(open(new Intent(Intent.ACTION_GET_CONTENT).putExtra("crop", "circle")), 3);
        openFolder(thumbs, "sub", 1);
        long id = ((FileItem) thumbs.fileItems.get(0)).mId;

        thumbs.fileGrid.performItemClick(thumbs.fileGrid.getChildAt(0), 0, 0);

        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        Intent crop = started.intent;
        assertEquals(3000, started.requestCode);
        assertEquals(new ComponentName(thumbs, CropImage.class), crop.getComponent());
        assertEquals(ContentUris.withAppendedId(ImageUtils.externalImageUri, id), crop.getData());
        assertEquals("true", crop.getStringExtra("circleCrop"));
    }

    @Test
    public void folderMenuAddsTheFolderToFavoritesAndStartsASlideshow() throws Exception {
        pictures();
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);

        // Item 0 on row 0, All images, adds all three pictures, hence three favourites; the wait
        // is for the IconToast that confirms it.
        TestHost.contextItem(thumbs, thumbs.dirList, 0, 0);
        assertTrue(TestHost.waitFor(() -> ShadowToast.getLatestToast() instanceof IconToast));
        assertEquals("Added to favorites", TestHost.iconToast().getText().toString());
        assertEquals(3, favorites());

        // Item 5 on sub returns start_slideshow and stores sub/ as the last folder.
        TestHost.contextItem(thumbs, thumbs.dirList, thumbs.dirList.getPositionForView(row(thumbs, "sub")), 5);
        assertEquals(-1, shadowOf(browser).getResultCode());
        assertEquals("true", shadowOf(browser).getResultIntent().getStringExtra("start_slideshow"));
        assertEquals(PICTURES + "sub/", PhotoViewerPrefs.getPrevSelectedDirPath(thumbs));
    }

    @Test
    public void imageMenuFavoritesDetailsShareRotateAndDelete() throws Exception {
        pictures();
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);
        openFolder(thumbs, "test_pictures", 2);

        // In the grid, item 0 adds only the one picture.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 0);
        assertEquals("Added to favorites", TestHost.iconToast().getText().toString());
        assertEquals(1, favorites());

        // Item 2 opens the details dialog, which names the picture without its extension.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 2);
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("a", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detail_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Item 6 sends the picture's content Uri through a chooser wrapping ACTION_SEND.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 6);
        Intent chooser = shadowOf(thumbs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        long id = ((FileItem) thumbs.fileItems.get(0)).mId;
        assertEquals(ContentUris.withAppendedId(ImageUtils.externalImageUri, id), send.getParcelableExtra(Intent.EXTRA_STREAM));

        View cell = thumbs.fileGrid.getChildAt(0);
        Bitmap before = bitmap(cell, R.id.thumbImage);
        // a.jpg is landscape, so its cell is opaque at the middle of the left edge. After item 4
        // turns it, that pixel is transparent and the stored orientation reads 90.
        assertEquals(255, Color.alpha(before.getPixel(0, before.getHeight() / 2)));
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 4);
        assertTrue(TestHost.waitFor(() -> bitmap(thumbs.fileGrid.getChildAt(0), R.id.thumbImage) != before));
        Bitmap turned = bitmap(thumbs.fileGrid.getChildAt(0), R.id.thumbImage);
        assertEquals(0, Color.alpha(turned.getPixel(0, turned.getHeight() / 2)));
        assertEquals(90, ImageUtils.getOrientationById(thumbs.getContentResolver(), ImageUtils.externalImageUri, id));
        // Item 3 turns it back to 0.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 3);
        assertEquals(0, ImageUtils.getOrientationById(thumbs.getContentResolver(), ImageUtils.externalImageUri, id));

        // Item 1 asks first. Confirming deletes the file, its favourite and its cell, leaving
        // b.png first.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> thumbs.fileGrid.getChildCount() == 1));
        assertEquals("Image deleted", TestHost.iconToast().getText().toString());
        assertFalse(new File(PICTURES + "a.jpg").exists());
        assertEquals(0, favorites());
        assertEquals(PICTURES + "b.png", ((FileItem) thumbs.fileItems.get(0)).filePath);

        // Deleting the folder's last picture removes the folder: the list comes back with two rows
        // and the grid hides.
        TestHost.contextItem(thumbs, thumbs.fileGrid, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        folderList(thumbs, 2);
        assertEquals(View.GONE, thumbs.fileGrid.getVisibility());
        assertNull(row(thumbs, "test_pictures"));
    }

    @Test
    public void optionsMenuSearchesAndOpensSettings() throws Exception {
        pictures();
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);
        RoboMenu menu = new RoboMenu(thumbs);
        // Menu items are looked up by id: 0 is Settings and 3 is Search.
        assertTrue(thumbs.onCreateOptionsMenu(menu));

        assertEquals("Settings", menu.findItem(0).getTitle().toString());
        assertTrue(thumbs.onOptionsItemSelected(menu.findItem(0)));
        assertEquals(new ComponentName(thumbs, CWSettings.class), shadowOf(thumbs).getNextStartedActivity().getComponent());
        assertEquals("Search", menu.findItem(3).getTitle().toString());
        assertTrue(thumbs.onOptionsItemSelected(menu.findItem(3)));
        assertTrue(TestHost.searchStarted(thumbs));
    }

    @Test
    public void storageGoneShowsTheStatusBar() throws Exception {
        pictures();
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);

        // Storage is made unavailable before the unmount broadcast, so the browser finds neither
        // internal storage nor the SD card.
        TestHost.storageGone();
        browser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/sdcard")));
        assertTrue(TestHost.waitFor(() -> thumbs.statusView.getVisibility() == View.VISIBLE));
        assertEquals("Internal storage and SD card are not available",
                ((TextView) thumbs.statusView.findViewById(R.id.cw_nav_spacecount_view)).getText().toString());
    }

    @Test
    public void noImagesShowsTheStatusBar() {
        // Nothing is written, so the scan is empty and the list gets no rows.
        CWThumbBrowser thumbs = open(new Intent());

        assertTrue(TestHost.waitFor(() -> thumbs.statusView.getVisibility() == View.VISIBLE));
        assertEquals("No images found in internal storage",
                ((TextView) thumbs.statusView.findViewById(R.id.cw_nav_spacecount_view)).getText().toString());
        assertEquals(0, thumbs.dirList.getChildCount());
    }

    @Test
    public void previewsLoadForTheFoldersScrolledIntoView() throws Exception {
        for (int i = 0; i < 24; i++) {
            // 24 one-picture folders plus All images make 25 rows, more than fit on screen.
            TestHost.image(String.format("f%02d/p.png", i), 8, 8, Color.YELLOW);
        }
        CWThumbBrowser thumbs = folderList(open(new Intent()), 25);
        // Index 1 is the first real folder, after All images.
        ThumbDirInfo first = (ThumbDirInfo) thumbs.dirItems.get(1);

        thumbs.dirList.setSelection(24);

        assertTrue(TestHost.waitFor(() -> thumbs.dirList.getLastVisiblePosition() == 24
                && shows(thumbs.dirList.getChildAt(thumbs.dirList.getChildCount() - 1), R.id.left_icon, R.drawable.img_loading_icon)));
        // Once the list shows its end, the first folder's preview is no longer in dirThumbCache,
        // so the cache does not hold every folder's preview.
        assertFalse(thumbs.dirThumbCache.containsKey(first.idList.get(0)));
    }

    @Test
    public void allImagesRowOpensEveryImageAndAVanishedLastFolderReopensTheList() throws Exception {
        pictures();
        CWThumbBrowser thumbs = folderList(open(new Intent()), 3);

        // All images opens a grid of all three pictures, sub's included, with c.jpg third.
        openFolder(thumbs, "All images", 3);
        assertEquals("All images", thumbs.navButtons[1].getText().toString());
        assertEquals(PICTURES + "sub/c.jpg", ((FileItem) thumbs.fileItems.get(2)).filePath);

        // The stored last folder no longer exists, so fetching the tab again falls back to the
        // folder list with three rows.
        PhotoViewerPrefs.setThumbBrowserPrevDirPath(thumbs, PICTURES + "gone/");
        folderList(TestHost.tab(CWThumbBrowser.class, browser), 3);
    }
}
