/*
 * Robolectric tests of the folders tab, CWFolderBrowser, opened from CWBrowser with
 * entered_from_fullscreen set. setUp builds a tree under TestHost.DIR: two images, a nested
 * sub/deeper/c.gif, and an external_sd folder beside it holding d.jpg; then it registers the media
 * store. open seeds the remembered folder path, launches the activity and waits through shows for
 * the list to settle. The helpers tap rows, pick context menu items by title, and read titles,
 * icon resources, toasts and the favorites count. Covered: navigation with the breadcrumb buttons,
 * returning a pick, folder and image menus, the options menu, status messages, and deleting a
 * folder's last image.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWFolderBrowserTest {
    /**
     * Keeps the trailing slash, because stored folder paths and currentPath are compared with it
     * verbatim in the assertions.
     */
    private static final String DIR = TestHost.DIR + "/";
    private final Application app = RuntimeEnvironment.getApplication();
    private CWBrowser browser;
    private CWFolderBrowser tab;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        TestHost.image("a.jpg", 32, 24, Color.RED);
        TestHost.image("b.png", 24, 32, Color.BLUE);
        TestHost.image("sub/deeper/c.gif", 8, 8, Color.GREEN);
        // Written beside the test directory, so the root view lists external_sd next to
        // test_pictures.
        TestHost.image("../external_sd/d.jpg", 8, 8, Color.GRAY);
        TestHost.mediaStore();
    }

    @After
    public void tearDown() {
        TestHost.clean();
    }

    /** Opens the browser on the folders tab, last left at path (null: never opened). */
    private void open(String path, int rows) {
        PhotoViewerPrefs.setFolderBrowserPrevDirPath(app, path);
        browser = Robolectric.buildActivity(CWBrowser.class,
                new Intent().putExtra("entered_from_fullscreen", "true")).setup().get();
        tab = TestHost.tab(CWFolderBrowser.class, browser);
        list = tab.findViewById(R.id.gallery);
        shows(rows);
    }

    /** Lets the tab run, with the clock going on, until its list shows that many rows (the first with that title, if given). */
    private void shows(int rows, String... first) {
        // Count and laid-out children are checked together, since either can be true before the
        // list is drawn. When first is given, row 0's title must also match, which tells a
        // finished reload from an older list of the same size.
        assertTrue(TestHost.waitFor(() -> tab.adapter != null && tab.adapter.getCount() == rows && list.getChildCount() == rows
                && (first.length == 0 || first[0].equals(title(0)))));
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.thumb_title)).getText().toString();
    }

    private int icon(int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.thumb_image);
        // getCreatedFromResId tells which drawable resource the row's icon was made from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void tap(int row) {
        list.performItemClick(list.getChildAt(row), row, tab.adapter.getItemId(row));
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private AlertDialog choose(int row, int title) {
        // The context menu shows as an AlertDialog here, and its adapter holds the MenuItems.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by title, so tests don't depend on item ids or order.
            if (tab.getString(title).contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                // Runs the posted menu handling before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return menu;
            }
        }
        // Fails when the menu lacks that title instead of silently clicking nothing.
        throw new AssertionError("no menu item " + tab.getString(title));
    }

    private static String toast() {
        // Reads the message from the toast's custom view, which is a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private int favorites() {
        // Counts every favorite row; the finally block closes the cursor even if getCount throws.
        Cursor c = browser.getFavoriteDb().queryAllFavorites(null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void foldersTabListsFoldersAndImagesAndMovesBetweenThem() {
        // A folder with no images is remembered as the last path, yet the tab shows the parent's
        // three rows: sub, a and b. empty itself is not listed, while sub is, because its image
        // sits further down in deeper.
        new File(DIR + "empty").mkdirs();
        open(DIR + "empty/", 3);

        assertEquals("sub", title(0));
        assertEquals(R.drawable.browser_item_folder, icon(0));
        assertEquals("a", title(1));
        assertEquals(R.drawable.fb_jpg, icon(1));
        assertEquals("b", title(2));
        assertEquals(R.drawable.fb_png, icon(2));

        // sub holds only the deeper folder, giving one row; tapping it shows c.gif.
        tap(0);
        shows(1);
        tap(0);
        shows(1, "c");
        assertEquals("c", title(0));
        assertEquals(R.drawable.fb_gif, icon(0));
        // Breadcrumb button 3 names the folder now shown, and every move saves the current path to
        // prefs.
        assertEquals("deeper", tab.buttons[3].getText().toString());
        assertEquals(DIR + "sub/deeper/", PhotoViewerPrefs.getFolderBrowserPrevDirPath(app));

        // folder_path1 goes back to the test directory and hides breadcrumb button 2; folder_path0
        // goes to the root, which lists external_sd and test_pictures with the first-folder icon.
        tab.findViewById(R.id.folder_path1).performClick();
        shows(3);
        assertEquals(View.INVISIBLE, tab.buttons[2].getVisibility());
        tab.findViewById(R.id.folder_path0).performClick();
        shows(2);
        assertEquals("external_sd", title(0));
        assertEquals(R.drawable.thumb_first_folder, icon(0));
        assertEquals("test_pictures", title(1));
    }

    @Test
    public void tappingAnImageReturnsItToTheViewer() {
        open(DIR, 3);

        // Row 2 is b.png, so the result carries its path and its directory is remembered as the
        // last selected one.
        tap(2);

        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(DIR + "b.png", shadowOf(browser).getResultIntent().getStringExtra("selected_filepath"));
        assertEquals(DIR, PhotoViewerPrefs.getPrevSelectedDirPath(app));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void folderMenuAddsItsImagesToFavoritesAndStartsASlideshow() {
        open(DIR, 3);
        // sub has no images of its own, only in sub/deeper, so the slideshow is refused and the
        // tab stays open.
        choose(0, R.string.menu_start_slideshow);
        assertEquals(tab.getString(R.string.no_images_to_slideshow), ShadowToast.getTextOfLatestToast());
        assertFalse(tab.isFinishing());

        tap(0);
        shows(1);
        // On a folder, the item titled menu_info adds its images to favorites under a progress
        // dialog; deeper holds one image.
        choose(0, R.string.menu_info);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tab.getString(R.string.adding_to_favorites), shadowOf(progress).getTitle().toString());
        assertTrue(TestHost.waitFor(() -> !progress.isShowing()));
        assertEquals(tab.getString(R.string.success_add_favorites), toast());
        assertEquals(1, favorites());

        // With an image present, the slideshow item returns start_slideshow and remembers the
        // folder.
        choose(0, R.string.menu_start_slideshow);
        assertEquals("true", shadowOf(browser).getResultIntent().getStringExtra("start_slideshow"));
        assertEquals(DIR + "sub/deeper/", PhotoViewerPrefs.getPrevSelectedDirPath(app));
    }

    @Test
    public void imageMenuAddsShowsSharesAndDeletes() {
        open(DIR, 3);
        // Row 1 is a.jpg; its id builds the content URI that the share and delete checks use.
        long id = tab.adapter.getItemId(1);
        Uri uri = ImageUtils.buildImageUri(ImageUtils.externalImageUri, id);

        // On an image, the menu_info item adds one favorite directly.
        choose(1, R.string.menu_info);
        assertEquals(tab.getString(R.string.add_favorite_success), toast());
        assertEquals(1, favorites());

        // Set-as opens a second dialog on top of the context menu.
        AlertDialog menu = choose(1, R.string.menu_set_as);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != menu);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        choose(1, R.string.menu_send_to);
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        choose(1, R.string.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tab.getString(R.string.cancel_confirm_title), shadowOf(confirm).getTitle().toString());
        // Confirming deletes the file, its media row and its favorite, and the list reloads to two
        // rows.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows(2);
        assertEquals("b", title(1));
        assertEquals(tab.getString(R.string.delete_album_success), toast());
        assertFalse(new File(DIR + "a.jpg").exists());
        Cursor c = tab.getContentResolver().query(uri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(0, favorites());
    }

    @Test
    public void optionsMenuOpensSearchAndSettings() {
        open(DIR, 3);

        assertTrue(shadowOf(tab).clickMenuItem(CWFolderBrowser.MENU_SETTINGS));
        assertEquals(CWSettings.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(tab).clickMenuItem(CWFolderBrowser.MENU_SEARCH));
        assertTrue(TestHost.searchStarted(tab));
    }

    @Test
    public void noImagesThenNoStorageShowTheStatusMessage() {
        // Cleans again and recreates an empty DIR, so the tab finds no images at all.
        TestHost.clean();
        new File(DIR).mkdirs();
        TestHost.mediaStore();
        open(DIR, 0);

        View status = tab.findViewById(R.id.status);
        assertTrue(TestHost.waitFor(() -> status.getVisibility() == View.VISIBLE));
        TextView message = tab.findViewById(R.id.updateMessage);
        // With no images at all, the status shows cannot_find_sdcard_storage even while storage is
        // present.
        assertEquals(tab.getString(R.string.cannot_find_sdcard_storage), message.getText().toString());

        TestHost.storageGone();
        browser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/sdcard")));
        // Once storage is gone and the unmount is broadcast, the message changes to the literal
        // "No storage available".
        assertTrue(TestHost.waitFor(() -> "No storage available".contentEquals(message.getText())));
    }

    @Test
    public void deletingTheLastImageOfAFolderMovesUpToTheNextImages() {
        open(DIR + "sub/deeper/", 1);
        choose(0, R.string.menu_info);
        // The second add reports that the image is already a favorite.
        choose(0, R.string.menu_info);
        assertEquals(tab.getString(R.string.add_favorite_already_favorite), toast());

        choose(0, R.string.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting c.gif leaves deeper and sub without images, so the tab moves up to DIR, showing
        // a and b, and the favorite goes with the image.
        shows(2);
        assertEquals("a", title(0));
        assertEquals(DIR, tab.currentPath);
        assertEquals(0, favorites());
    }
}
