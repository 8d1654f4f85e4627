/*
 * Drives the crop screen CropImage under Robolectric against a solid red 320x240 JPEG, which is
 * written and scanned into the media store before each test. Each test then checks the crop box
 * rectangles, the touch handling, and what each intent extra makes the screen return or write. A
 * test builds the activity with crop(), which waits for the boxes to appear. It moves them with
 * drag(), saves with press(), and reads the result through the activity's shadow. Face boxes come
 * from the DeviceFaceDetector shadow; a test sets its static face list before building, and
 * tearDown empties it.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mdpi qualifier makes dp equal pixels, so the asserted view-pixel widths do not depend on
 * density. The shadows entry installs DeviceFaceDetector for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", shadows = CropImageTest.DeviceFaceDetector.class)
public class CropImageTest {
    /**
     * Plays the device's face detection library, which Robolectric lacks: it finds the faces a test
     * sets (x, y, eye distance, in the detector bitmap's pixels), in RGB_565 bitmaps only, as the
     * FaceDetector docs require.
     */
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * Rows of {midpoint x, midpoint y, eye distance}. The field is static, so it outlives a
         * test unless tearDown resets it.
         */
        static float[][] faces = {};

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            // A bitmap in any other config reports zero faces, so face boxes appear only if the
            // activity hands the detector an RGB_565 bitmap.
            return bitmap.getConfig() == Bitmap.Config.RGB_565 ? faces.length : 0;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            // Writes the private fields that FaceDetector.Face reads back, so i must be below the
            // count fft_detect returned.
            ReflectionHelpers.setField(face, "mMidPointX", faces[i][0]);
            ReflectionHelpers.setField(face, "mMidPointY", faces[i][1]);
            ReflectionHelpers.setField(face, "mEyesDist", faces[i][2]);
            // Every face reports 0.6, which is above FaceDetector.Face.CONFIDENCE_THRESHOLD of
            // 0.4.
            ReflectionHelpers.setField(face, "mConfidence", 0.6F);
        }
    }

    /** Another app's provider: it shares the files under TestHost.DIR by content URIs of its own. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last segment names the file under DIR. It is opened read-only whatever
            // mode is asked, and a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(TestHost.DIR, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query gets a cursor, so a caller asking for the file's path column gets nothing;
            // only openFile serves these URIs.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File source;

    @Before
    public void setUp() throws Exception {
        // Cleaning here as well as in tearDown means a test starts empty even after an earlier run
        // was killed.
        TestHost.clean();
        source = TestHost.image("a.jpg", 320, 240, Color.RED);
        // This comes after image() because the provider scans only when it is created. As the only
        // image found, a.jpg gets _id 1, the row that intent() points at.
        TestHost.mediaStore();
    }

    @After
    public void tearDown() {
        // Empties the static face list, so the next test starts with a detector that finds
        // nothing.
        DeviceFaceDetector.faces = new float[][] {};
        TestHost.clean();
    }

    /** The intent a caller sends: the image's media-store URI plus extras (name, value pairs). */
    private Intent intent(Object... extras) {
        Intent intent = new Intent().setClassName("com.gardenor.photoviewer", CropImage.class.getName())
                .setData(Uri.parse("content://media/external/images/media/1"));
        // Extras come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is not a Boolean, Integer or Uri is cast to String, so any other type
        // throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else if (value instanceof Uri) {
                intent.putExtra((String) extras[i], (Uri) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        return intent;
    }

    /** Builds CropImage on the intent and waits until its crop boxes are in place. */
    private static CropImage crop(Intent intent) {
        // setup() runs the activity through create, start, resume and visible. The boxes are added
        // later by looper work, hence the wait, and a timeout fails the test.
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        assertTrue(TestHost.waitFor(() -> !crop.cropImageView.highlights.isEmpty()));
        return crop;
    }

    /** Presses a button of the crop screen and waits until any progress dialog it opens has closed. */
    private static void press(CropImage crop, int id) {
        crop.findViewById(id).performClick();
        // Checks the last dialog Robolectric recorded, so a progress dialog opened by the click is
        // awaited, and one already closed passes at once.
        assertTrue(TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** A finger goes down at (x, y) in the crop view, moves by (dx, dy) and lifts. */
    private static void drag(CropImage crop, float x, float y, float dx, float dy) {
        // All three events share the down time t and are stamped t, t+1 and t+2, so they read as
        // one gesture.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // f is 0 for the down and 1 for the move and the lift, so both of those land at (x+dx,
            // y+dy). With dx = dy = 0 the gesture is a tap.
            float f = i == 0 ? 0 : 1;
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], x + f * dx, y + f * dy, 0);
            // Sent straight to the crop view rather than the window, so x and y are in the view's
            // own coordinates.
            crop.cropImageView.dispatchTouchEvent(e);
            e.recycle();
        }
        // The condition is true at once, so this only advances the main looper 100 ms to run what
        // the gesture posted; the result is ignored.
        TestHost.waitFor(() -> true);
    }

    /** The crop box in view pixels. */
    private static Rect box(CropImage crop, int i) {
        // drawRect is the box as drawn, in view pixels, while getCropRect() is in image pixels.
        // Index i follows the order the boxes were added.
        return ((HighlightView) crop.cropImageView.highlights.get(i)).drawRect;
    }

    private static boolean red(int pixel) {
        // Uses thresholds instead of exact equality because JPEG compression shifts a solid colour
        // slightly. A transparent pixel fails on alpha.
        return Color.alpha(pixel) == 255 && Color.red(pixel) > 200 && Color.green(pixel) < 50;
    }

    private static Bitmap inlineResult(CropImage crop) {
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // A returned bitmap is marked by the action "inline-data" and carried in the "data" extra.
        assertEquals("inline-data", result.getAction());
        return result.getParcelableExtra("data");
    }

    @Test
    public void viewerCropMenuSavesANewImageBesideTheSourceAndShowsIt() {
        // Built without an intent, the viewer finds its images through the media store, so the
        // single a.jpg gives "1/1".
        CWFullscreen viewer = Robolectric.buildActivity(CWFullscreen.class).setup().get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "1/1".contentEquals(counter.getText())));

        // Clicking menu item id 3 must start an activity for a result with request code 1000. That
        // intent is what builds the crop screen below.
        shadowOf(viewer).clickMenuItem(3);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        CropImage crop = crop(started.intent);
        press(crop, R.id.btnSet);

        // The copy goes beside the source under a name derived from "a". It keeps the default box
        // width of 192.
        File saved = new File(TestHost.DIR, "a-crop-1.jpg");
        assertEquals(192, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The result's action is the new image's media-store URI. Its _data must be the saved
        // file, which proves the save also inserted a row.
        try (Cursor c = crop.getContentResolver().query(Uri.parse(result.getAction()),
                new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(saved.getPath(), c.getString(0));
        }

        // Delivering the result back to the viewer must reload its list to two images and select
        // the new one.
        shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(TestHost.waitFor(() -> "1/2".contentEquals(counter.getText())));
        assertEquals(saved.getPath(), ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath);
    }

    @Test
    public void dragMovesTheBoxInsideTheImageAndAnEdgeResizesIt() {
        CropImage crop = crop(intent());
        Rect r = box(crop, 0);
        // The default box is 192x192, centred in the 320x240 image: (320-192)/2 = 64 and
        // (240-192)/2 = 24.
        assertEquals(new Rect(64, 24, 256, 216), crop.highlightView.getCropRect());

        // A drag from the centre moves the box, and the asserted numbers fit a view scale of 1.5.
        // So 30 and 15 view pixels become 20 and 10 image pixels: 64+20 = 84 and 24+10 = 34.
        drag(crop, r.centerX(), r.centerY(), 30, 15);
        assertEquals(new Rect(84, 34, 276, 226), crop.highlightView.getCropRect());
        // A far drag is clamped at the image edges, right 320 and bottom 240. That gives left =
        // 320-192 = 128 and top = 240-192 = 48.
        drag(crop, r.centerX(), r.centerY(), 300, 300);
        assertEquals(new Rect(128, 48, 320, 240), crop.highlightView.getCropRect());
        // A drag that starts at (5, 5), outside the box, changes nothing.
        drag(crop, 5, 5, 30, 30);
        assertEquals(new Rect(128, 48, 320, 240), crop.highlightView.getCropRect());

        // Read again because the move changed the drawn rect, whose left edge is grabbed next.
        r = box(crop, 0);
        // Grabbing the left edge resizes instead of moving. 60 view pixels are 40 image pixels, so
        // left goes from 128 to 168 while the other sides stay.
        drag(crop, r.left, r.centerY(), 60, 0);
        assertEquals(new Rect(168, 48, 320, 240), crop.highlightView.getCropRect());
        // The drawn width reaches 288 view pixels only after further looper work, so it is polled
        // instead of read at once.
        assertTrue(TestHost.waitFor(() -> box(crop, 0).width() == 288));
    }

    @Test
    public void resizingKeepsAspectXToAspectY() {
        CropImage crop = crop(intent("aspectX", 2, "aspectY", 1));
        // With aspect 2:1 the default box is 192x96, centred vertically: (240-96)/2 = 72.
        assertEquals(new Rect(64, 72, 256, 168), crop.highlightView.getCropRect());

        Rect r = box(crop, 0);
        // Pulling the right edge 30 view pixels (20 image pixels) widens the box to 212. The
        // height follows at 212/2 = 106, growing 5 on each side: 72-5 = 67 and 168+5 = 173.
        drag(crop, r.right, r.centerY(), 30, 0);
        assertEquals(new Rect(64, 67, 276, 173), crop.highlightView.getCropRect());
    }

    @Test
    public void circleCropStaysRoundWhenResizedAndComesBackRound() {
        // "crop" and "circleCrop" go in as strings, while return-data is a boolean.
        CropImage crop = crop(intent("crop", "circle", "circleCrop", "true", "return-data", true));
        Rect r = box(crop, 0);
        // This is the same right-edge pull as above. The square box grows to 212, and both
        // vertical sides move 10, from 24 and 216 to 14 and 226.
        drag(crop, r.right, r.centerY(), 30, 0);
        assertEquals(new Rect(64, 14, 276, 226), crop.highlightView.getCropRect());

        press(crop, R.id.btnSet);
        Bitmap b = inlineResult(crop);
        assertEquals(212, b.getWidth());
        assertEquals(212, b.getHeight());
        // Outside the circle the 212x212 result is transparent, as at (2, 2) near a corner. Its
        // centre (106, 106) keeps the source red.
        assertEquals(0, Color.alpha(b.getPixel(2, 2)));
        assertTrue(red(b.getPixel(106, 106)));
    }

    @Test
    public void severalFacesGetABoxEachAndATapPicksOne() {
        // Three faces in detector pixels, set before the build because detection runs while the
        // screen loads.
        DeviceFaceDetector.faces = new float[][] {{40, 80, 8}, {120, 80, 12}, {200, 80, 16}};
        CropImage crop = crop(intent("return-data", true));
        assertEquals(3, crop.cropImageView.highlights.size());
        // The middle face, with eye distance 12, gets the asserted 60x60 box.
        assertEquals(new Rect(120, 70, 180, 130),
                ((HighlightView) crop.cropImageView.highlights.get(1)).getCropRect());
        assertTrue(ShadowToast.showedToast(crop.getString(R.string.multiface_crop_help)));
        // With several faces no box is current until the user picks one; the toast asks for that.
        assertTrue(crop.highlightView == null);

        Rect r = box(crop, 1);
        // A zero-length drag is a tap. On the middle box it makes that box current and ends the
        // wait for a pick.
        drag(crop, r.centerX(), r.centerY(), 0, 0);
        assertSame(crop.cropImageView.highlights.get(1), crop.highlightView);
        assertFalse(crop.waitForPick);

        press(crop, R.id.btnSet);
        // The returned crop is that face's box, 60 pixels wide.
        assertEquals(60, inlineResult(crop).getWidth());
    }

    @Test
    public void outputExtraWritesTheCropAtOutputXYUnscaledToThatUri() {
        Uri out = Uri.fromFile(new File(TestHost.DIR, "out.png"));
        // outputX and outputY fix the result size, and scale false asks for no scaling. The format
        // extra picks PNG for out.png.
        CropImage crop = crop(intent("output", out, "outputFormat", "PNG", "outputX", 100, "outputY", 80, "scale", false));
        press(crop, R.id.btnSet);

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // With an output URI, the result action is that URI as a string, and the image is written
        // to it rather than returned inline.
        assertEquals(out.toString(), shadowOf(crop).getResultIntent().getAction());
        Bitmap b = BitmapFactory.decodeFile(out.getPath());
        assertEquals(100, b.getWidth());
        assertEquals(80, b.getHeight());
        // The source is solid red, so a red pixel at (0, 0) shows the corner holds image pixels,
        // not an empty fill.
        assertTrue(red(b.getPixel(0, 0)));
    }

    @Test
    public void pickWithCropReturnsTheBitmapScaledToOutputXY() {
        // Here the box is scaled to outputX x outputY, 96x64, unlike the unscaled output test
        // above.
        CropImage crop = crop(intent("crop", "true", "return-data", true, "outputX", 96, "outputY", 64));
        press(crop, R.id.btnSet);

        Bitmap b = inlineResult(crop);
        assertEquals(96, b.getWidth());
        assertEquals(64, b.getHeight());
    }

    @Test
    public void setWallpaperExtraSetsTheWallpaper() {
        CropImage crop = crop(intent("setWallpaper", true));
        press(crop, R.id.btnSet);

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Read from the WallpaperManager shadow's system bitmap, which is 192 wide like the
        // default box.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(crop)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(192, wallpaper.getWidth());
    }

    @Test
    public void deviceRotationKeepsTheTurnedPhotoAndItsBox() throws Exception {
        // Rewrites a.jpg, the same file as source, at 800x600 before its EXIF orientation is
        // changed.
        TestHost.image("a.jpg", 800, 600, Color.RED);
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // stored orientation 90
        exif.saveAttributes();
        // Registers the provider again so its new scan records orientation 90 for the row.
        TestHost.mediaStore();
        CropImage crop = crop(intent());
        // The screen turns the bitmap by the row's orientation, so the 800x600 file shows 600
        // wide.
        assertEquals(600, crop.mBitmap.getWidth());
        Rect before = crop.highlightView.getCropRect();

        shadowOf(crop).resetIsFinishing(); // past the device check's refusal
        RuntimeEnvironment.setQualifiers("+land");
        crop.onConfigurationChanged(crop.getResources().getConfiguration()); // the manifest's configChanges
        // The reload after the change is posted work, so the boxes are awaited again.
        assertTrue(TestHost.waitFor(() -> !crop.cropImageView.highlights.isEmpty()));
        assertEquals(600, crop.mBitmap.getWidth());
        assertEquals(800, crop.mBitmap.getHeight());
        // The box keeps its image-pixel rect across the rotation.
        assertEquals(before, crop.highlightView.getCropRect());
    }

    @Test
    public void anotherAppsImageHasNoFileToSaveBesideSoTheCropReturnsCanceled() {
        Robolectric.setupContentProvider(SharedFiles.class, "shared");
        CropImage crop = crop(intent().setData(Uri.parse("content://shared/a.jpg")));
        shadowOf(crop).resetIsFinishing(); // past the device check's refusal
        // Set first because RESULT_CANCELED is also an activity's default code. The assertion then
        // proves the save itself set it.
        crop.setResult(Activity.RESULT_FIRST_USER);
        press(crop, R.id.btnSet);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        CropImage crop = crop(intent());
        // As above, a non-default code comes first, so each exit must set RESULT_CANCELED itself.
        crop.setResult(Activity.RESULT_FIRST_USER);
        crop.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        crop.setResult(Activity.RESULT_FIRST_USER);
        crop.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void uncertifiedDeviceGetsAToastAndTheCropScreenCloses() {
        // Only setup(), not crop(): the refusal path adds no boxes to wait for.
        ActivityController<CropImage> controller = Robolectric.buildActivity(CropImage.class, intent()).setup();
        String refusal = controller.get().getString(R.string.m_invlid_appcert_string);
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedToast(refusal)));
        assertTrue(controller.get().isFinishing());

        // Runs the rest of the lifecycle, so the refused activity is destroyed before the next
        // test.
        controller.pause().stop().destroy();
    }
}
