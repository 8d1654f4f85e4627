/*
 * Robolectric tests that drive the fullscreen viewer through its buttons and options menu, and
 * check the choosers, dialogs and toasts these lead to, along with GIF playback and storage
 * broadcasts. setUp writes two images through TestHost. Each test then calls open, which registers
 * the media store, launches the viewer and waits until the counter shows the expected position and
 * the device check has finished the activity. Results are read back from Robolectric shadows:
 * started intents, the latest dialog and the latest toast. tearDown destroys the controller before
 * TestHost.clean, so the viewer's teardown runs after every test.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer's menu, its buttons that open other screens, GIFs, storage events and the device check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWFullscreenMenuTest {
    /**
     * The 320x240 red JPEG. It is listed first, so a viewer opened on two images shows it as 1/2
     * and the details dialog names it "a".
     */
    private File a;
    /**
     * The 240x320 blue PNG. It is second in the list, so it is reached as 2/2.
     */
    private File b;
    /**
     * Set only by open, so tearDown skips destroy in a test that never opened the viewer.
     */
    private ActivityController<CWFullscreen> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        a = TestHost.image("a.jpg", 320, 240, Color.RED);
        b = TestHost.image("b.png", 240, 320, Color.BLUE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy(); // as the system does after the device check's finish; closes the favorites db
        }
        TestHost.clean();
    }

    /** Registers the media store, starts the viewer from the launcher and waits for the image and the device check. */
    private CWFullscreen open(String count) {
        TestHost.mediaStore();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(CWFullscreen.class, launcher).setup();
        CWFullscreen viewer = controller.get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        // Both conditions must hold: the counter proves the first image is placed, and isFinishing
        // proves the device check has already run. Without the second condition, a test could read
        // the toast before it exists.
        assertTrue(TestHost.waitFor(() -> count.contentEquals(counter.getText()) && viewer.isFinishing()));
        return viewer;
    }

    /** Opens the options menu as the menu key does and taps the item. */
    private static void pressMenu(Activity activity, int id) {
        // The same call path a menu-key press takes, with flags 0, so the activity's own item
        // handler runs rather than a test-only path. The ids the tests use are 0 browse, 1
        // details, 2 share, 4 favorites and 5 settings, as their asserts show.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        // The condition is always true, so the result is ignored. The call is made only for the
        // work TestHost.waitFor does before it checks.
        TestHost.waitFor(() -> true);
    }

    private static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    private static Uri uriOf(CWFullscreen viewer, File file) {
        // The choosers carry a content URI, not a file path, so the expected value is rebuilt the
        // way the viewer does it: the media store id found by path, then appended to the external
        // image URI.
        long id = ImageUtils.findImageIdByPath(viewer.getContentResolver(), ImageUtils.externalImageUri, file.getPath());
        return ImageUtils.buildImageUri(ImageUtils.externalImageUri, id);
    }

    @Test
    public void uncertifiedDeviceShowsToastAndFinishes() {
        CWFullscreen viewer = open("1/2");

        // Under the test device the check fails on every run, so this toast is the one every open
        // ends with.
        assertEquals(viewer.getString(R.string.m_invlid_appcert_string), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void attachAndShareOpenChoosersWithTheImage() {
        CWFullscreen viewer = open("1/2");

        viewer.findViewById(R.id.attach_button).performClick();
        // Each getNextStartedActivity call consumes one intent, so the share chooser read later is
        // the menu's own and not this button's.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The attach chooser title is compared as a literal, while the share title below comes
        // from a string resource.
        assertEquals("Set picture as", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(uriOf(viewer, a), attach.getData());
        assertEquals("image/*", attach.getType());

        // Item 2 shares the current image, which is still a because nothing has moved the viewer.
        pressMenu(viewer, 2);
        chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(viewer.getString(R.string.intent_chooser_title_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uriOf(viewer, a), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The geocoder of a device with a network: every position is at one address. */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.JAPAN);
            address.setAddressLine(0, "1-1 Chiyoda, Tokyo");
            return Collections.singletonList(address);
        }
    }

    /** The JPEG's EXIF with the position 35.5 N, 139.75 E; the caller saves it. */
    private static ExifInterface located(File jpeg) throws IOException {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // The rational 35 degrees 30 minutes gives 35 + 30/60 = 35.5, the value the details dialog
        // must show. Likewise 139 and 45 minutes below give 139.75.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        return exif;
    }

    @Test
    @Config(shadows = ShadowAddressGeocoder.class)
    public void detailsShowFileExifAndAddress() throws Exception {
        // The position, make, model, white balance and time are saved into a's EXIF before open,
        // so the viewer reads them from the file it loads.
        ExifInterface exif = located(a);
        exif.setAttribute(ExifInterface.TAG_MAKE, "Gardenor");
        exif.setAttribute(ExifInterface.TAG_MODEL, "GV-1");
        // In the EXIF standard, white balance 1 means manual, which is why the dialog is expected
        // to show "Manual".
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "1");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2012:03:04 05:06:07");
        exif.saveAttributes();
        CWFullscreen viewer = open("1/2");

        pressMenu(viewer, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View details = dialog.getWindow().getDecorView();
        // The address fills in after the dialog appears, so it is polled; the other fields are
        // asserted only once it has arrived.
        assertTrue(TestHost.waitFor(() -> "1-1 Chiyoda, Tokyo".contentEquals(text(details, R.id.detail_location).getText())));
        assertEquals("a", text(details, R.id.detail_name).getText().toString());
        assertEquals(Formatter.formatFileSize(viewer, a.length()), text(details, R.id.detail_size).getText().toString());
        assertEquals("320 x 240", text(details, R.id.detail_resolution).getText().toString());
        SimpleDateFormat exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        exifDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected date is the EXIF time read as UTC, then printed with the default format in
        // the default zone. A viewer that parses it in another zone would fail here.
        assertEquals(new SimpleDateFormat().format(exifDate.parse("2012:03:04 05:06:07")),
                text(details, R.id.detail_date).getText().toString());
        assertEquals("Gardenor", text(details, R.id.detail_make).getText().toString());
        assertEquals("GV-1", text(details, R.id.detail_model).getText().toString());
        assertEquals("Manual", text(details, R.id.detail_white_balance).getText().toString());
        assertEquals("35.5", text(details, R.id.detail_latitude).getText().toString());
        assertEquals("139.75", text(details, R.id.detail_longitude).getText().toString());
    }

    private static int toastIcon() {
        // Index 1 of the compound drawables is the top one. Its resource id tells which icon the
        // toast carries.
        return shadowOf(TestHost.iconToast().getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void addToFavoritesStoresTheImageOnce() {
        CWFullscreen viewer = open("1/2");

        // The first add shows the busy icon and the second the failed icon, so a duplicate is
        // refused rather than stored twice.
        pressMenu(viewer, 4);
        assertEquals("Added to favorites", TestHost.iconToast().getText().toString());
        assertEquals(R.drawable.busy_icon, toastIcon());
        pressMenu(viewer, 4);
        assertEquals("Already in favorites", TestHost.iconToast().getText().toString());
        assertEquals(R.drawable.failed_icon, toastIcon());

        // A fresh FavoritesDatabase reads what the viewer wrote. Exactly one row holding a's path
        // proves the second add changed nothing.
        Cursor c = new FavoritesDatabase(viewer).queryAllFavorites(new String[] { "_data" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(a.getPath(), c.getString(0));
        c.close();
    }

    @Test
    public void browseShowsTheChosenImageAndStartsTheSlideshow() {
        CWFullscreen viewer = open("1/2");
        ShadowActivity shadow = shadowOf(viewer);

        pressMenu(viewer, 0);
        // This read consumes the menu's start, so the next getNextStartedActivityForResult returns
        // the browse button's own request.
        assertEquals(CWBrowser.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        viewer.findViewById(R.id.browse_button).performClick();
        ShadowActivity.IntentForResult browse = shadow.getNextStartedActivityForResult();
        assertEquals(CWBrowser.class.getName(), browse.intent.getComponent().getClassName());
        assertEquals("true", browse.intent.getStringExtra("entered_from_fullscreen"));
        // The viewer matches the browser's result by this request code, so the receiveResult call
        // below must carry the same intent.
        assertEquals(2000, browse.requestCode);

        // The result names b and asks for a slideshow, so the viewer must jump to 2/2 and start
        // playing from there.
        shadow.receiveResult(browse.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_filepath", b.getPath()).putExtra("start_slideshow", "true"));
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "2/2".contentEquals(counter.getText())));
        assertEquals(b.getPath(), ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath);
        assertTrue(viewer.slideshowRunning);
    }

    /** An 8x8 GIF that loops for ever over one frame per colour, each shown for 50 ms. */
    private static void writeGif(File file, int... colors) throws IOException {
        // The GIF is built in memory first, then copied to the file in one write inside
        // try-with-resources.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes());
        out.write(new byte[] { 8, 0, 8, 0, (byte) 0x81, 0, 0 }); // 4-entry global table
        for (int i = 0; i < 4; i++) {
            // Fewer than four colours leave the remaining table entries at 0. Frame i draws with
            // table index i, so each frame takes the colour passed at position i.
            int c = i < colors.length ? colors[i] : 0;
            out.write(new byte[] { (byte) Color.red(c), (byte) Color.green(c), (byte) Color.blue(c) });
        }
        out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
        out.write("NETSCAPE2.0".getBytes());
        out.write(new byte[] { 3, 1, 0, 0, 0 });
        for (int i = 0; i < colors.length; i++) {
            out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0, 5, 0, 0, 0 });
            out.write(new byte[] { 0x2C, 0, 0, 0, 0, 8, 0, 8, 0, 0, 2 });
            // LZW at 3 bits a code: clear code (4) then the colour index, for each pixel, then end (5)
            byte[] lzw = new byte[49];
            int bit = 0;
            for (int p = 0; p <= 128; p++) {
                // p runs from 0 to 128. Even p emits the clear code and odd p emits index i,
                // giving 64 pixels, the whole 8x8 frame. p = 128 emits the end code.
                int code = p == 128 ? 5 : p % 2 == 0 ? 4 : i;
                for (int k = 0; k < 3; k++, bit++) {
                    // Bits are packed least significant first. Bit k of the code lands at position
                    // bit % 8 of byte bit / 8; for example, bit 10 goes to position 2 of byte 1.
                    lzw[bit / 8] |= ((code >> k) & 1) << (bit % 8);
                }
            }
            // The length byte of 49 precedes the data block, and the 0 written after it ends the
            // frame's block list.
            out.write(lzw.length);
            out.write(lzw);
            out.write(0);
        }
        out.write(0x3B);
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
    }

    private static int centreColour(CWFullscreen viewer) {
        View view = viewer.imageView;
        // The view is drawn into an off-screen bitmap, so the test sees what is painted, whatever
        // the view holds internally.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void smallGifPlaysItsFrames() throws Exception {
        // a.gif joins the two images, making three. The counter's 1/3 shows the GIF is the first
        // item.
        writeGif(new File(TestHost.DIR, "a.gif"), Color.GREEN, Color.BLUE);
        CWFullscreen viewer = open("1/3");

        // Seeing blue and then green shows the frames are changing over time, not just one frame
        // drawn once.
        assertTrue(TestHost.waitFor(() -> centreColour(viewer) == Color.BLUE));
        assertTrue(TestHost.waitFor(() -> centreColour(viewer) == Color.GREEN));
        assertTrue(viewer.gifRunning);
    }

    @Test
    public void storageGoneShowsMessageAndScannerDialogCancelCloses() {
        // The folder exists when the viewer opens, so it can be deleted later as if the card were
        // removed.
        File card = new File("/mnt/sdcard/external_sd");
        card.mkdirs();
        CWFullscreen viewer = open("1/2");
        View message = viewer.findViewById(R.id.usb_cdrom_message_layout);
        assertEquals(View.GONE, message.getVisibility());

        card.delete();
        // The folder is removed before the broadcast, so the viewer finds nothing there and shows
        // the empty message instead of the storage message.
        viewer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        TestHost.waitFor(() -> true);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No images found", text(message, R.id.usb_cdrom_message).getText().toString());

        // Reset so that the isFinishing check after Cancel proves Cancel finished the viewer, not
        // the earlier device check.
        shadowOf(viewer).resetIsFinishing();
        Dialog loading = ShadowDialog.getLatestDialog();
        viewer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.fromFile(card)));
        // The task queue is run one task at a time, at most 100 times, until a dialog newer than
        // the earlier one shows up. This avoids idling past the dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == loading; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(viewer.getString(R.string.loading_dialog_media_message),
                text(dialog.getWindow().getDecorView(), R.id.loading_dialog_message).getText().toString());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor(() -> true);
        assertTrue(viewer.isFinishing());

        // This time storage is gone as well, so the eject broadcast leads to the storage message
        // instead of the empty one.
        TestHost.storageGone();
        viewer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sdcard")));
        TestHost.waitFor(() -> true);
        assertEquals("Storage not available", text(message, R.id.usb_cdrom_message).getText().toString());
    }

    @Test
    public void slideshowHoldsBackAttachShareAndDetails() {
        CWFullscreen viewer = open("1/2");
        // A slideshow is running from here on, and each of the three actions below must be refused
        // while it runs.
        viewer.findViewById(R.id.slideshow_button).performClick();
        assertTrue(viewer.slideshowRunning);

        viewer.findViewById(R.id.attach_button).performClick();
        // Attach is refused with a toast instead of a chooser.
        assertEquals(viewer.getString(R.string.slideshow_running_force_stop), ShadowToast.getTextOfLatestToast());
        pressMenu(viewer, 2);
        // Captured after share, so the check below proves details opened no new dialog; the null
        // next start shows share started nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        pressMenu(viewer, 1);
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void gifReachedInASlideshowShowsItsOwnImage() throws Exception {
        // Four items: a.gif first (a two-frame loop), then a, b and c.gif, a single yellow frame
        // reached last.
        writeGif(new File(TestHost.DIR, "a.gif"), Color.GREEN, Color.BLUE);
        writeGif(new File(TestHost.DIR, "c.gif"), Color.YELLOW);
        CWFullscreen viewer = open("1/4");
        // The slideshow starts only after the first GIF has shown a frame, so its playback is
        // already running.
        assertTrue(TestHost.waitFor(() -> centreColour(viewer) == Color.BLUE));

        viewer.findViewById(R.id.slideshow_button).performClick();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "4/4".contentEquals(counter.getText())));
        // Yellow at the centre shows c.gif drew its own frame, not a frame left over from a.gif.
        assertEquals(Color.YELLOW, centreColour(viewer));
    }

    @Test
    public void detailsHideWhatTheImageDoesNotHave() throws Exception {
        // a gets a position but no make or model, and no address shadow is installed in this test.
        located(a).saveAttributes();
        CWFullscreen viewer = open("1/2");

        // a JPEG with a position the geocoder finds no address for
        pressMenu(viewer, 1);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The location row hides once the address lookup returns nothing, so it is polled before
        // the other rows are checked.
        assertTrue(TestHost.waitFor(() -> details.findViewById(R.id.layout_loc).getVisibility() == View.GONE));
        assertEquals(View.GONE, details.findViewById(R.id.detail_make_row).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.detail_latitude_row).getVisibility());

        // a PNG: no EXIF at all
        viewer.showNextImageAnimated(false);
        pressMenu(viewer, 1);
        View png = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("b", text(png, R.id.detail_name).getText().toString());
        assertEquals("240 x 320", text(png, R.id.detail_resolution).getText().toString());
        for (int row : new int[] { R.id.detail_make_row, R.id.detail_model_row, R.id.detail_white_balance_row,
                R.id.detail_latitude_row, R.id.detail_longitude_row, R.id.layout_loc }) {
            // A PNG has no EXIF, so every EXIF-backed row and the location row must be gone, not
            // just left empty.
            assertEquals(View.GONE, png.findViewById(row).getVisibility());
        }
    }
}
