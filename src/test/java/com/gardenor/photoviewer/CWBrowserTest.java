/*
 * Robolectric tests of the CWBrowser tab activity against a real file tree and a media-store
 * provider set up by TestHost. setUp writes two images, registers ScanningStore under the "media"
 * authority and points the folders tab at the test directory, so each test starts on a two-row
 * folder list. Tests drive the activity through intents and broadcasts, then poll with
 * TestHost.waitFor for the loads that finish asynchronously. ScanningStore.scanning is a static
 * flag shared by the test thread and the provider; tests toggle it to make the media scanner
 * appear to start and stop.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import com.gardenor.media.MediaStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWBrowserTest {
    /**
     * Application context used for PhotoViewerPrefs; the activity under test runs in the same
     * application, so preferences set here are the ones it reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store while the device's scanner runs on external storage. */
    public static class ScanningStore extends MediaStoreProvider {
        /**
         * volatile so that a write from the test thread is seen by a provider query on any other
         * thread; setUp resets it to false so no test inherits a running scan.
         */
        static volatile boolean scanning;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the scanner-status URI is faked: a one-row cursor naming the external volume
            // stands for a scan in progress. Every other query, and this one while scanning is
            // false, falls through to the real store.
            if (scanning && MediaStore.getMediaScannerUri().equals(uri)) {
                MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
                c.addRow(new Object[] { MediaStore.VOLUME_EXTERNAL });
                return c;
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        TestHost.image("a.jpg", 320, 240, Color.RED);
        TestHost.image("b.png", 240, 320, Color.BLUE);
        ScanningStore.scanning = false;
        Robolectric.setupContentProvider(ScanningStore.class, "media");
        // Remembering the test directory as the last folder is what makes folders(browser, 2) see
        // exactly a.jpg and b.png.
        PhotoViewerPrefs.setFolderBrowserPrevDirPath(app, TestHost.DIR + "/");
    }

    @After
    public void tearDown() {
        TestHost.clean();
    }

    private static CWBrowser browser(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the tabs exist before a test inspects them.
        return Robolectric.buildActivity(CWBrowser.class, intent).setup().get();
    }

    private static CWFolderBrowser folders(CWBrowser browser, int rows) {
        CWFolderBrowser tab = TestHost.tab(CWFolderBrowser.class, browser);
        // The tab's adapter is created and filled asynchronously, so a single check would race the
        // load; this waits until it exists and holds exactly rows entries.
        assertTrue(TestHost.waitFor(() -> tab.adapter != null && tab.adapter.getCount() == rows));
        return tab;
    }

    private static void tap(CWFolderBrowser tab, int position) {
        ListView list = tab.findViewById(R.id.gallery);
        // A null view is passed; only the position and the adapter's own id for that row reach the
        // click listener.
        list.performItemClick(null, position, tab.adapter.getItemId(position));
    }

    private static void broadcast(String action) {
        // Media broadcasts carry the mount point as a file URI; receivers that filter on the file
        // scheme would not match an intent without data.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("file:///mnt/sdcard")));
    }

    @Test
    public void opensOnTheLastUsedTabWithVerticalTabs() {
        // 2 is the favorites tab's index, as the tag assertion below confirms.
        PhotoViewerPrefs.setPrevEnteredBrowserType(app, 2);
        CWBrowser browser = browser(new Intent());
        TabHost host = browser.getTabHost();

        assertEquals(2, host.getCurrentTab());
        assertEquals(browser.getString(R.string.favorites), host.getCurrentTabTag());
        assertNotNull(shadowOf(host).getSpecByTag(browser.getString(R.string.folderBrowser)));
        assertNotNull(shadowOf(host).getSpecByTag(browser.getString(R.string.allImage)));
        // The tab widget is the app's vertical variant and lays its tabs out in a vertical
        // LinearLayout.
        assertTrue(host.getTabWidget() instanceof CWVerticalTabWidget);
        assertEquals(LinearLayout.VERTICAL, host.getTabWidget().getOrientation());
    }

    @Test
    public void pickReturnsTheChosenImage() {
        // return-data asks for the chosen bitmap inline in the result, which is checked below
        // through the "data" extra.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*").putExtra("return-data", true);
        CWBrowser browser = browser(pick);
        CWFolderBrowser tab = folders(browser, 2);
        // Row 0 is a.jpg, the 320x240 red image, so the returned bitmap must be 320 pixels wide.
        long id = tab.adapter.getItemId(0);

        tap(tab, 0);

        ShadowActivity shadow = shadowOf(browser);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result URI is the external images content URI followed by the media id the adapter
        // reports for the tapped row.
        assertEquals(Uri.parse("content://media/external/images/media/" + id), shadow.getResultIntent().getData());
        Bitmap data = shadow.getResultIntent().getParcelableExtra("data");
        assertEquals(320, data.getWidth());
        assertTrue(tab.isFinishing());
    }

    @Test
    public void pickWithCropGoesThroughCropImageAndForwardsItsResult() {
        // crop=circle and outputX are passed through to CropImage, the first one as
        // circleCrop="true".
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("crop", "circle")
                .putExtra("outputX", 96);
        CWBrowser browser = browser(pick);
        CWFolderBrowser tab = folders(browser, 2);
        long id = tab.adapter.getItemId(1);

        tap(tab, 1);

        ShadowActivity.IntentForResult crop = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // The crop is started for a result by the browser, not by the tab, with
        // REQUEST_PICK_IMAGE, so its result comes back to CWBrowser.
        assertEquals(CWBrowser.REQUEST_PICK_IMAGE, crop.requestCode);
        assertEquals(Uri.parse("content://media/external/images/media/" + id), crop.intent.getData());
        assertEquals("true", crop.intent.getStringExtra("circleCrop"));
        assertEquals(96, crop.intent.getIntExtra("outputX", 0));

        // A cancelled crop sets RESULT_CANCELED; a later OK result replaces it and forwards the
        // crop's intent unchanged.
        shadowOf(browser).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        Intent cropped = new Intent("inline-data");
        shadowOf(browser).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(cropped, shadowOf(browser).getResultIntent());
    }

    @Test
    public void scanDialogShowsWhileTheScannerRunsAndStopClosesTheBrowser() {
        // Set before the activity starts, so its first scanner check already sees a scan running.
        ScanningStore.scanning = true;
        CWBrowser browser = browser(new Intent());
        String refused = browser.getString(R.string.m_invlid_appcert_string);
        // The scan dialog and the licence check's refusal toast both appear asynchronously, so the
        // test waits for both before going on.
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(ShadowToast.getTextOfLatestToast())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(browser.getString(R.string.sdScan_title), shadowOf(dialog).getTitle().toString());

        // Clearing the flag before the finished broadcast makes the re-check report no scan, which
        // closes the dialog.
        ScanningStore.scanning = false;
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing()));

        ScanningStore.scanning = true;
        broadcast(Intent.ACTION_MEDIA_SCANNER_STARTED);
        // The second scan builds a new dialog instance instead of showing the first one again.
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        // the licence check has closed the browser already (its toast is shown): Stop closes it again
        shadowOf(browser).resetIsFinishing();
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so the dismissal and the finish have happened before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void mediaEventsResetAndReloadTheOpenTab() throws Exception {
        CWBrowser browser = browser(new Intent());
        CWFolderBrowser tab = folders(browser, 2);
        // status is the tab's status panel: visible while storage is unmounted, gone once storage
        // is back and the scan has finished.
        View status = tab.findViewById(R.id.status);

        broadcast(Intent.ACTION_MEDIA_UNMOUNTED);
        assertTrue(TestHost.waitFor(() -> status.getVisibility() == View.VISIBLE));
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        assertTrue(TestHost.waitFor(() -> status.getVisibility() == View.GONE));

        // the scanner, while it runs, adds an image to the media store
        ScanningStore.scanning = true;
        ContentValues row = new ContentValues();
        row.put("_data", TestHost.image("c.jpg", 8, 8, Color.GREEN).getPath());
        // The insert notifies observers of the images URI while the scanning flag is set; the open
        // tab is expected to reload and append c.jpg after a.jpg and b.png at position 2.
        browser.getContentResolver().insert(ImageUtils.externalImageUri, row);
        assertTrue(TestHost.waitFor(() -> tab.adapter.getCount() == 3));
        assertEquals("c.jpg", tab.adapter.getItem(2));
    }
}
