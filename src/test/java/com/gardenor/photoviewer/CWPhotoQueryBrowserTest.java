/*
 * Runs the search-results list against 24 red pictures named beach00 to beach23 in the test
 * directory, a green city and a blue beach in the SD folder, so the query "beach" matches 25 rows.
 * It checks each row's title and path, thumbnails loading as the list scrolls, and a rerun of the
 * query on a media broadcast. It also checks that an item click opens CWFullscreen on that picture
 * alone, and that typing into the list filters by title.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWPhotoQueryBrowserTest {
    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        for (int i = 0; i < 24; i++) {
            TestHost.image(String.format("beach%02d.png", i), 64, 48, Color.RED);
        }
        TestHost.image("city.png", 64, 48, Color.GREEN);
        TestHost.image("../external_sd/beach.png", 64, 48, Color.BLUE);
        TestHost.mediaStore();
    }

    @After
    public void tearDown() {
        TestHost.clean();
    }

    /** The row at list position p shows a loaded thumbnail of the given colour. */
    private static boolean thumbShown(ListView list, int p, int color) {
        // Children exist only for rows on screen, so the position is offset by the first visible
        // one; a row off screen counts as not shown.
        View row = list.getChildAt(p - list.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        ImageView thumb = row.findViewById(R.id.thumbnail);
        return thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(1, 1) == color;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ActivityController<CWPhotoQueryBrowser> search(String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // The query travels as SearchManager.QUERY in an ACTION_SEARCH intent, the form the system
        // search delivers.
        return Robolectric.buildActivity(CWPhotoQueryBrowser.class, search).setup();
    }

    @Test
    public void searchListsMatchesLoadsThumbnailsRequeriesAndOpensTheViewer() throws Exception {
        ActivityController<CWPhotoQueryBrowser> controller = search("beach");
        ListView list = controller.get().getListView();

        // 25 rows are beach00 to beach23 plus the SD beach, with city left out. The SD row comes
        // first, titled without extension and with an (SD) prefix on its path.
        assertTrue(TestHost.waitFor(() -> list.getCount() == 25 && thumbShown(list, 0, Color.BLUE)));
        assertEquals("beach", text(list.getChildAt(0), R.id.text1));
        assertEquals("(SD)/beach.png", text(list.getChildAt(0), R.id.text2));
        assertEquals("/test_pictures/beach00.png", text(list.getChildAt(1), R.id.text2));

        // the first thumbnails cover the top rows; scrolling to the end loads those shown there
        list.smoothScrollToPosition(24);
        assertTrue(TestHost.waitFor(() -> thumbShown(list, 24, Color.RED)));

        // a new picture is scanned: the media broadcast reruns the query
        TestHost.image("beach_new.png", 64, 48, Color.RED);
        TestHost.mediaStore();
        // The list reruns its query on this media broadcast and picks up beach_new, making 26
        // rows.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard")));
        assertTrue(TestHost.waitFor(() -> list.getCount() == 26));

        View row = list.getChildAt(0);
        int position = list.getFirstVisiblePosition();
        // Clicks whichever row is at the top after scrolling; the viewer is opened on that one
        // picture, so it counts 1/1, and its path is the row's title plus .png under TestHost.DIR.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        CWFullscreen viewer = Robolectric.buildActivity(CWFullscreen.class, open).setup().get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "1/1".contentEquals(counter.getText())));
        assertEquals(TestHost.DIR + "/" + text(row, R.id.text1) + ".png", ((FullscreenItem) viewer.items.get(0)).filePath);
        controller.pause().stop().destroy();
    }

    @Test
    public void typingInTheListFiltersByTitle() {
        ActivityController<CWPhotoQueryBrowser> controller = search("beach");
        ListView list = controller.get().getListView();
        assertTrue(TestHost.waitFor(() -> list.getCount() == 25));

        // beach0 matches only beach00 to beach09, ten rows, with beach00 first.
        list.setFilterText("beach0");
        assertTrue(TestHost.waitFor(() -> list.getCount() == 10));
        assertEquals("beach00", text(list.getChildAt(0), R.id.text1));
        controller.pause().stop().destroy();
    }
}
