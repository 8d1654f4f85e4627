/*
 * Robolectric tests of the favorites tab, CWFavoriteBrowser, inside CWBrowser, using TestHost's
 * media store and files under TestHost.DIR. setUp writes a.jpg half red and half blue, so a
 * rotation shows in the thumbnail's corner pixel, and b.png in solid green. start registers the
 * store, launches the activity and adds favorites by media id through the activity's
 * FavoritesDatabase. The tab then loads rows and thumbnails asynchronously, which tests poll with
 * TestHost.waitFor and helpers such as rowsShown and hint. Covered: listing, the empty and
 * no-storage hints, thumbnail eviction on scroll, pick and crop results, context and options menu
 * actions, and adding a folder from the images tab.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWFavoriteBrowserTest {
    /**
     * Set by start; mediaId and the result checks read it, so start or open must run first in
     * every test.
     */
    private CWBrowser browser;

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        // a.jpg: red left half, blue right half, so a quarter turn shows in the thumbnail's corner.
        Bitmap halves = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(100, 0, 200, 200, blue);
        TestHost.DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(TestHost.DIR, "a.jpg"))) {
            // JPEG blurs the edge between the two halves, which is why pixels are later compared
            // with isNear instead of exactly.
            halves.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        TestHost.image("b.png", 240, 320, Color.GREEN);
    }

    @After
    public void tearDown() {
        TestHost.clean();
    }

    /** Registers the media store, starts the browser with the intent and adds the favorites as the viewer's menu does. */
    private void start(Intent intent, String... favorites) {
        // The store is registered before the activity starts, so the tabs query it from their
        // first load; favorites are added afterwards, through the activity's own database.
        TestHost.mediaStore();
        browser = Robolectric.buildActivity(CWBrowser.class, intent).setup().get();
        for (String name : favorites) {
            // mediaId looks the file up in the store by its full path, and the favorite is stored
            // under that id.
            browser.getFavoriteDb().addFavorite(ImageUtils.externalImageUri, mediaId(name));
        }
    }

    private CWFavoriteBrowser open(Intent intent, String... favorites) {
        start(intent, favorites);
        return TestHost.tab(CWFavoriteBrowser.class, browser);
    }

    private long mediaId(String name) {
        return ImageUtils.findImageIdByPath(browser.getContentResolver(), ImageUtils.externalImageUri,
                new File(TestHost.DIR, name).getPath());
    }

    private static boolean rowsShown(ListView list, int count) {
        // Both the adapter count and laid-out children are required; a list with no children yet
        // has nothing to check and is treated as not shown.
        if (list.getCount() != count || list.getChildCount() == 0) {
            return false;
        }
        // The comparison is by reference, so a row still holding the placeholder bitmap counts as
        // not loaded.
        Bitmap blank = ((BitmapDrawable) list.getContext().getDrawable(R.drawable.thumb_blank)).getBitmap();
        for (int i = 0; i < list.getChildCount(); i++) {
            Bitmap shown = thumbnail(list.getChildAt(i));
            if (shown == null || shown == blank) {
                return false;
            }
        }
        return true;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.thumb_title)).getText().toString();
    }

    private static Bitmap thumbnail(View row) {
        Object d = ((ImageView) row.findViewById(R.id.thumb_image)).getDrawable();
        // Null when the row's image is not a BitmapDrawable, which rowsShown also treats as not
        // loaded.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static String hint(Activity tab) {
        View hint = tab.findViewById(R.id.hint_icon);
        // Null while the hint icon is hidden, so assertNull(hint(tab)) means the list has content.
        return hint.getVisibility() == View.VISIBLE ? ((TextView) hint.findViewById(R.id.emptyText)).getText().toString() : null;
    }

    /** Long-press on a row: builds its context menu as the framework does and picks the item. */
    private static void optionsItem(CWFavoriteBrowser tab, int itemId) {
        // Builds the tab's options menu on a RoboMenu and runs the create, prepare and select
        // callbacks in the framework's order; the assertion fails if prepare left the item
        // disabled.
        Menu menu = new RoboMenu(tab);
        tab.onCreateOptionsMenu(menu);
        tab.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isEnabled());
        tab.onOptionsItemSelected(menu.findItem(itemId));
    }

    private static void confirm() {
        // Clicks the positive button of the newest dialog, whichever action opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsEachFavoriteWithItsThumbnail() {
        CWFavoriteBrowser tab = open(new Intent(), "a.jpg", "b.png");
        ListView list = tab.findViewById(R.id.favoriteList);

        assertTrue(TestHost.waitFor(() -> rowsShown(list, 2)));
        assertEquals("a.jpg", label(list.getChildAt(0)));
        assertEquals("b.png", label(list.getChildAt(1)));
        assertNull(hint(tab));
    }

    @Test
    public void emptyListShowsTheNoFavoritesHintThenTheNoStorageHint() {
        CWFavoriteBrowser tab = open(new Intent());
        // "No favorites" is matched as a literal English string rather than through a resource id.
        assertTrue(TestHost.waitFor(() -> "No favorites".equals(hint(tab))));

        // storageGone makes storage look absent before the eject broadcast, so the tab's re-check
        // finds no device.
        TestHost.storageGone();
        browser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sdcard")));
        String noStorage = tab.getString(R.string.txt_nodevice);
        assertTrue(TestHost.waitFor(() -> noStorage.equals(hint(tab))));
    }

    @Test
    public void thumbnailsFollowTheScrollAndLeaveTheWindowBehind() throws Exception {
        // 110 favorites are far more than the screen holds, so scrolling to the last row moves the
        // visible window well away from the first rows.
        String[] names = new String[110];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format("n%03d.jpg", i);
            TestHost.image(names[i], 8, 8, Color.GRAY);
        }
        CWFavoriteBrowser tab = open(new Intent(), names);
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> rowsShown(list, 110)));
        // thumbMap caches thumbnails by media id; the first row's entry is present while that row
        // is on screen.
        assertTrue(tab.thumbMap.containsKey(mediaId("n000.jpg")));

        list.setSelection(109);
        assertTrue(TestHost.waitFor(() -> list.getLastVisiblePosition() == 109 && rowsShown(list, 110)));
        assertEquals("n109.jpg", label(list.getChildAt(list.getChildCount() - 1)));
        // After scrolling to the end, the first row's thumbnail has been dropped, so the cache
        // follows the visible window instead of holding all 110.
        assertFalse(tab.thumbMap.containsKey(mediaId("n000.jpg")));
    }

    @Test
    public void pickWithoutCropReturnsTheContentUri() {
        // GET_CONTENT with return-data but no crop returns the content URI, with the bitmap
        // inline.
        CWFavoriteBrowser tab = open(new Intent(Intent.ACTION_GET_CONTENT).putExtra("return-data", true), "b.png");
        ListView list = tab.findViewById(R.id.favoriteList);
        // The label becomes non-empty once the row has been bound.
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 1 && !label(list.getChildAt(0)).isEmpty()));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(ImageUtils.buildImageUri(ImageUtils.externalImageUri, mediaId("b.png")), result.getData());
        Bitmap data = result.getParcelableExtra("data");
        // b.png is solid green, so pixel (0, 0) identifies it.
        assertEquals(Color.GREEN, data.getPixel(0, 0));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void aLoaderCursorKeepsItsPlaceWhenAFavoriteIsRemoved() {
        start(new Intent(), "a.jpg", "b.png");
        // A second, independent database connection stands for a loader's cursor opened apart from
        // the activity's own.
        FavoritesDatabase loaderDb = new FavoritesDatabase(browser);
        try (Cursor c = loaderDb.queryAllFavorites(new String[] {"_id", "_data"}, null)) {
            assertTrue(c.moveToFirst());
            // After favorite 2 is deleted through the activity's database, the open cursor still
            // reads a.jpg at its current row and has no row after it.
            browser.getFavoriteDb().deleteFavoriteById(2);
            assertEquals(TestHost.DIR + "/a.jpg", c.getString(1));
            assertFalse(c.moveToNext());
        }
        loaderDb.close();
    }

    @Test
    public void tapReturnsTheImageToTheViewerOrWarnsOfAMissingFile() {
        start(new Intent(), "a.jpg", "b.png");
        // b.png is deleted from disk but stays in the media store and in favorites, so its row
        // still shows and tapping it warns.
        new File(TestHost.DIR, "b.png").delete();
        CWFavoriteBrowser tab = TestHost.tab(CWFavoriteBrowser.class, browser);
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 2 && "b.png".equals(label(list.getChildAt(1)))));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Only the start of the toast is checked, against the first line of the missing-file
        // message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tab.getString(R.string.file_not_exist_line1)));
        assertFalse(tab.isFinishing());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Without a pick action, a tap returns the file path in selected_filepath instead of a
        // URI.
        assertEquals(TestHost.DIR + "/a.jpg", shadowOf(browser).getResultIntent().getStringExtra("selected_filepath"));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void pickWithCropGoesThroughCropImageAndBackToTheCaller() {
        // PICK with crop=circle sends the choice through CropImage, whose result is then returned
        // unchanged before the browser finishes.
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("crop", "circle");
        CWFavoriteBrowser tab = open(pick, "a.jpg");
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 1 && !label(list.getChildAt(0)).isEmpty()));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent crop = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals(ImageUtils.buildImageUri(ImageUtils.externalImageUri, mediaId("a.jpg")), crop.getData());
        assertEquals("true", crop.getStringExtra("circleCrop"));

        // The URI in the crop result is arbitrary; only that the same intent is forwarded is
        // checked.
        Intent cropped = new Intent().setData(Uri.parse("content://media/external/images/media/99"));
        shadowOf(browser).receiveResult(crop, Activity.RESULT_OK, cropped);
        assertEquals(cropped, shadowOf(browser).getResultIntent());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void contextMenuShowsDetailsSharesRotatesAndRemoves() {
        CWFavoriteBrowser tab = open(new Intent(), "a.jpg", "b.png");
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> rowsShown(list, 2)));
        long id = mediaId("a.jpg");

        // Context item ids used here, as the checks after each one show: 2 details, 6 share, 3 and
        // 4 rotate, 1 remove.
        TestHost.contextItem(tab, list, 0, 2);
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        TestHost.contextItem(tab, list, 0, 6);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ImageUtils.buildImageUri(ImageUtils.externalImageUri, id), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Before rotating, the top-left corner is red; item 3 stores an orientation of 270 and
        // brings the blue half there, and item 4 brings red back.
        assertTrue(isNear(Color.RED, thumbnail(list.getChildAt(0)).getPixel(2, 2)));
        TestHost.contextItem(tab, list, 0, 3);
        assertTrue(TestHost.waitFor(() -> isNear(Color.BLUE, thumbnail(list.getChildAt(0)).getPixel(2, 2))));
        assertEquals(270, ImageUtils.getOrientationById(tab.getContentResolver(), ImageUtils.externalImageUri, id));
        TestHost.contextItem(tab, list, 0, 4);
        assertTrue(TestHost.waitFor(() -> isNear(Color.RED, thumbnail(list.getChildAt(0)).getPixel(2, 2))));

        TestHost.contextItem(tab, list, 0, 1);
        confirm();
        assertTrue(TestHost.waitFor(() -> list.getCount() == 1 && "b.png".equals(label(list.getChildAt(0)))));
        // The removal is confirmed by an IconToast carrying delete_image_success, and one favorite
        // row is left.
        assertEquals(tab.getString(R.string.delete_image_success), TestHost.iconToast().getText().toString());
        try (Cursor c = browser.getFavoriteDb().queryAllFavorites(new String[] {"media_id"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private static boolean isNear(int expected, int pixel) {
        // Compares only the red and blue channels, each within 40, which is enough to tell the two
        // halves apart despite JPEG and scaling blur.
        return Math.abs(Color.red(expected) - Color.red(pixel)) < 40 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40;
    }

    @Test
    public void optionsMenuSyncsClearsSearchesAndOpensSettings() {
        CWFavoriteBrowser tab = open(new Intent(), "a.jpg", "b.png");
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> rowsShown(list, 2)));
        // The media store re-indexes a.jpg under a new id; b.png goes away.
        ContentValues moved = new ContentValues();
        // Changing _id re-indexes a.jpg as 77 in the store; the favorite keeps the old id until
        // the sync below.
        moved.put("_id", 77);
        tab.getContentResolver().update(ImageUtils.externalImageUri, moved, "_id=?", new String[] {"" + mediaId("a.jpg")});
        tab.getContentResolver().delete(ImageUtils.buildImageUri(ImageUtils.externalImageUri, mediaId("b.png")), null, null);

        // Options item ids: 2 syncs, 1 clears all, 3 searches, 0 opens settings.
        optionsItem(tab, 2);
        confirm();
        assertTrue(TestHost.waitFor(() -> ShadowToast.getLatestToast() instanceof IconToast
                && tab.getString(R.string.sync_favorites_success).equals(TestHost.iconToast().getText().toString())));
        // Sync moves a.jpg's favorite to id 77 and drops b.png, whose media row is gone, leaving a
        // single favorite.
        assertTrue(TestHost.waitFor(() -> rowsShown(list, 1) && "a.jpg".equals(label(list.getChildAt(0)))));
        try (Cursor c = browser.getFavoriteDb().queryAllFavorites(new String[] {"media_id"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(77, c.getLong(0));
            assertEquals(1, c.getCount());
        }

        optionsItem(tab, 1);
        confirm();
        assertTrue(TestHost.waitFor(() -> list.getCount() == 0 && "No favorites".equals(hint(tab))));

        optionsItem(tab, 3);
        assertTrue(TestHost.searchStarted(tab));
        optionsItem(tab, 0);
        assertEquals(CWSettings.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addingAFolderFromTheImagesTabFillsTheListAndACancelStopsIt() throws Exception {
        // sub/c.jpg lies below the test folder and is not added with it, as the final list of only
        // a.jpg and b.png shows.
        TestHost.image("sub/c.jpg", 64, 64, Color.GRAY);
        start(new Intent());
        CWThumbBrowser images = TestHost.tab(CWThumbBrowser.class, browser);
        // AsyncTasks go to a paused executor, so the add task runs only on runAll and the cancel
        // can be clicked before it starts.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        String folder = TestHost.DIR.getPath() + "/";
        // Waits until every folder row has a child view and there are more than two folders in the
        // list.
        assertTrue(TestHost.waitFor(() -> images.dirAdapter != null && images.dirList.getChildCount() == images.dirAdapter.getCount()
                && images.dirAdapter.getCount() > 2));
        int row = 0;
        // Finds the test folder's own row by its path instead of assuming a position.
        while (!folder.equals(((ThumbDirInfo) images.dirAdapter.getItem(row)).dirPath)) {
            row++;
        }

        TestHost.contextItem(images, images.dirList, row, 0);
        // The negative button of the dialog that opens cancels the add, so running the task
        // afterwards adds nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        assertTrue(TestHost.waitFor(() -> browser.getString(R.string.no_files_added).equals(TestHost.iconToast().getText().toString())));

        // The second time nothing is cancelled: the task runs to completion and both top-level
        // images become favorites.
        TestHost.contextItem(images, images.dirList, row, 0);
        executor.runAll();
        assertTrue(TestHost.waitFor(() -> browser.getString(R.string.success_add_favorites).equals(TestHost.iconToast().getText().toString())));
        CWFavoriteBrowser tab = TestHost.tab(CWFavoriteBrowser.class, browser);
        ListView list = tab.findViewById(R.id.favoriteList);
        assertTrue(TestHost.waitFor(() -> rowsShown(list, 2)));
        assertEquals("a.jpg", label(list.getChildAt(0)));
        assertEquals("b.png", label(list.getChildAt(1)));
    }
}
