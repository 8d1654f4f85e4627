/*
 * Robolectric tests of the fullscreen viewer's own behaviour: which images it opens on from the
 * launcher or from a view intent, touch gestures, controls, rotation, the slideshow and its
 * settings. setUp writes two images and registers the media store. Each test then calls open,
 * whose await waits until the counter, the progress dialog and the bitmap show that loading has
 * finished. Gestures are synthetic MotionEvents built by touch, with the downTime field shared
 * across each gesture. Timing is driven by idling the main looper for set spans, so each assert
 * lands at a known point in an animation or in the slideshow's interval.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWFullscreenTest {
    /**
     * Set by open, or directly in launcherWithoutImagesSaysSo, so tearDown can destroy the viewer.
     */
    private ActivityController<CWFullscreen> controller;
    private CWFullscreen viewer;
    private TextView counter;

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        TestHost.image("a.jpg", 320, 240, Color.RED);
        TestHost.image("b.png", 240, 320, Color.BLUE);
        TestHost.mediaStore();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy(); // as the system does after the device check's finish; closes the favorites db
        }
        TestHost.clean();
    }

    @Test
    public void launcherOpensOnTheImagesInStorage() {
        // Built without an intent and never destroyed here, because the controller field is left
        // unset.
        CWFullscreen viewer = Robolectric.buildActivity(CWFullscreen.class).setup().get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);

        assertTrue(TestHost.waitFor(() -> "1/2".contentEquals(counter.getText())));
        // a.jpg comes first in the list, so the viewer starts on it when nothing was saved before.
        assertEquals(TestHost.DIR + "/a.jpg", ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath);
    }

    @Test
    public void launcherOpensOnTheLastFolderAtTheLastImage() throws Exception {
        String sub = TestHost.DIR + "/sub/";
        // Files under sub are inserted into the media store by hand, because setUp registered the
        // store before they existed.
        scanned(TestHost.image("sub/c.jpg", 320, 240, Color.GREEN));
        scanned(TestHost.image("sub/d.jpg", 320, 240, Color.YELLOW));
        Context context = RuntimeEnvironment.getApplication();
        PhotoViewerPrefs.resetPreferences(context);
        PhotoViewerPrefs.markPhotoViewerExecuted(context);
        // Type 1 with a saved folder and file makes the launcher reopen that folder at d.jpg, its
        // second image, hence 2/2.
        PhotoViewerPrefs.setPrevEnteredBrowserType(context, 1);
        PhotoViewerPrefs.setPrevSelectedDirPath(context, sub);
        PhotoViewerPrefs.setPrevSelectedFilePath(context, sub + "d.jpg");

        open(null, "2/2");

        assertEquals(sub + "d.jpg", current());
    }

    @Test
    public void launcherOpensOnFavorites() {
        Context context = RuntimeEnvironment.getApplication();
        PhotoViewerPrefs.resetPreferences(context);
        PhotoViewerPrefs.markPhotoViewerExecuted(context);
        // Type 2 with b stored as the only favorite makes the launcher open a one-item list, 1/1,
        // on b.
        PhotoViewerPrefs.setPrevEnteredBrowserType(context, 2);
        PhotoViewerPrefs.setPrevSelectedFilePath(context, TestHost.DIR + "/b.png");
        new FavoritesDatabase(context).addFavorite(ImageUtils.externalImageUri, idOf("b.png"));

        open(null, "1/1");

        assertEquals(TestHost.DIR + "/b.png", current());
    }

    @Test
    public void launcherWithoutImagesSaysSo() {
        // With no rows in the store, the viewer has nothing to show and must show the empty
        // message instead.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ImageUtils.externalImageUri, null, null);
        controller = Robolectric.buildActivity(CWFullscreen.class).setup();
        viewer = controller.get();
        View message = viewer.findViewById(R.id.usb_cdrom_message_layout);

        assertTrue(TestHost.waitFor(() -> message.getVisibility() == View.VISIBLE));
        assertEquals("No images found", ((TextView) viewer.findViewById(R.id.usb_cdrom_message)).getText().toString());
    }

    @Test
    public void viewIntentOpensOnlyThatImage() {
        // A content URI built from b's media store id, so the viewer must resolve it back to b's
        // path.
        Uri uri = Uri.withAppendedPath(ImageUtils.externalImageUri, String.valueOf(idOf("b.png")));
        open(new Intent(Intent.ACTION_VIEW, uri), "1/1");

        assertEquals(TestHost.DIR + "/b.png", current());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.browse_button).getVisibility());
        Menu menu = menu();
        // With a single image opened from outside, items 0, 2, 3, 4 and 5 are all hidden.
        for (int item : new int[] {0, 2, 3, 4, 5}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }

    @Test
    public void viewIntentWithFileUriAllowsSharing() {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(TestHost.DIR, "a.jpg"))), "1/1");

        // With a file URI, browse (0) stays hidden but share (2) is offered.
        assertFalse(menu().findItem(0).isVisible());
        assertTrue(menu().findItem(2).isVisible());
    }

    @Test
    public void dragAndFlingShowTheNeighbours() throws Exception {
        scanned(TestHost.image("c.png", 240, 320, Color.GREEN));
        open(null, "1/3");

        // A slow, short drag: 100 px over 500 ms. It is neither a swipe nor a fling, so the image
        // springs back to 1/3 with no offset.
        drag(400, 400, 300, 400, 5, 100);
        run(1000);
        shows("1/3");
        assertEquals(0, viewer.imageView.getTranslateXValue(), 0);

        // A slow but long drag: 300 px over 1.5 s. It is far enough to move on to 2/3.
        drag(400, 400, 100, 400, 15, 100);
        run(1000);
        shows("2/3");
        assertEquals(Color.BLUE, viewer.imageView.getCurrentBitmap().getPixel(0, 0));

        // A fast flick: 300 px in 30 ms. It counts as a fling and advances even though the
        // distance is the same.
        drag(400, 400, 100, 400, 3, 10);
        run(1000);
        shows("3/3");
        // The next fling past 3/3 wraps around to 1/3.
        drag(400, 400, 100, 400, 3, 10);
        run(1000);
        shows("1/3");
        assertEquals(TestHost.DIR + "/a.jpg", current());

        // A fling to the right from 1/3 wraps back to the last image, the green c.png.
        drag(100, 400, 400, 400, 3, 10);
        run(1000);
        shows("3/3");
        assertEquals(Color.GREEN, viewer.imageView.getCurrentBitmap().getPixel(0, 0));
    }

    @Test
    public void pinchDoubleTapAndPanZoom() {
        open(null, "1/2");
        CWImageView image = viewer.imageView;

        // The span grows tenfold, from 200 to 2000, but the expected scale is 4, so zoom is held
        // at that limit. Pinching back returns to 1.
        pinch(200, 2000, 12);
        run(500);
        assertEquals(4, image.getScale(), 0.01);
        pinch(2000, 200, 12);
        run(500);
        assertEquals(1, image.getScale(), 0.01);

        // Double taps step the scale 1, 2, 4 and back to 1.
        doubleTap();
        assertEquals(2, image.getScale(), 0.001);
        float x = image.getTranslateXValue();
        drag(200, 400, 500, 500, 15, 100);
        float[] dx = new float[1];
        float[] dy = new float[1];
        run(1000);
        // computeOffset returning zero shows the pan settled inside the image's bounds after the
        // drag, while the translation still moved right.
        image.computeOffset(dx, dy);
        assertEquals(0, dx[0], 0.01);
        assertEquals(0, dy[0], 0.01);
        assertTrue(image.getTranslateXValue() > x);

        doubleTap();
        assertEquals(4, image.getScale(), 0.001);
        doubleTap();
        assertEquals(1, image.getScale(), 0);
    }

    @Test
    public void singleTapShowsAndHidesTheControls() {
        open(null, "1/2");
        View controls = viewer.findViewById(R.id.controls);

        // run(1000) after each tap gives the viewer time to confirm a single tap, since it waits
        // to tell one tap from a double tap.
        tap(SystemClock.uptimeMillis());
        run(1000);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.INVISIBLE, counter.getVisibility());
        tap(SystemClock.uptimeMillis());
        run(1000);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void rotateButtonTurnsTheImageAndStoresIt() {
        open(null, "1/2");

        // The button with id share_button rotates the image. The test expects a 90 degree turn,
        // both on screen and stored as the file's orientation in the media store.
        viewer.findViewById(R.id.share_button).performClick();
        run(1000);

        assertEquals(90, viewer.imageView.getSlotRotation(1));
        assertEquals(90, orientationOf("a.jpg"));
    }

    @Test
    public void slideshowPlaysAtTheIntervalAndStopsOnATouch() {
        open(null, "1/2");

        viewer.findViewById(R.id.slideshow_button).performClick();
        // With the default interval of about 2 s, nothing has changed at 1.9 s. At about 2.02 s a
        // horizontal slide has begun (negative x, zero y), and by 3 s the counter reads 2/2.
        run(1900);
        shows("1/2");
        run(120);
        assertTrue(viewer.imageView.getTranslateXValue() < 0);
        assertEquals(0, viewer.imageView.getTranslateYValue(), 0);
        run(1000);
        shows("2/2");
        // Two seconds later the slideshow wraps from the last image back to 1/2.
        run(2000);
        shows("1/2");

        // A small drag of 20 px stops the slideshow; 5 s later the viewer is still on 1/2.
        drag(240, 400, 260, 400, 2, 100);
        assertFalse(viewer.slideshowRunning);
        run(5000);
        shows("1/2");
    }

    @Test
    public void slideshowRefusesASingleImage() {
        RuntimeEnvironment.getApplication().getContentResolver().delete(ImageUtils.externalImageUri,
                MediaStore.Images.Media.DATA + "=?", new String[] {TestHost.DIR + "/b.png"});
        open(null, "1/1");

        viewer.findViewById(R.id.slideshow_button).performClick();

        assertFalse(viewer.slideshowRunning);
    }

    @Test
    public void slideshowUsesTheSettingsChosen() {
        open(null, "1/2");
        drag(400, 400, 100, 400, 3, 10);
        run(1000);

        // Item 5 opens the settings. The viewer is paused and stopped while CWSettings runs, then
        // restarted so it rereads the preferences.
        shadowOf(viewer).clickMenuItem(5);
        Intent settingsIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CWSettings.class.getName(), settingsIntent.getComponent().getClassName());
        controller.pause().stop();
        CWSettings settings = Robolectric.buildActivity(CWSettings.class, settingsIntent).setup().get();
        ((ListPreference) settings.findPreference("pref_key_slideshow_interval")).setValue("5");
        ((ListPreference) settings.findPreference("pref_key_slideshow_transition")).setValue("0");
        settings.finish();
        controller.restart().resume();
        // On restart, the viewer must come back at 2/2, where the drag left it.
        await("2/2");

        viewer.findViewById(R.id.slideshow_button).performClick();
        // With the interval set to 5, there is no animation at 4.9 s but there is one at 5.1 s.
        // The counter still reads 2/2 mid-transition and only reaches 1/2 by 5.6 s.
        run(4900);
        assertEquals(null, viewer.imageView.getAnimation());
        run(200);
        assertNotEquals(null, viewer.imageView.getAnimation());
        shows("2/2");
        run(500);
        shows("1/2");
    }

    @Test
    public void slideshowSlidesVertically() {
        PhotoViewerPrefs.resetPreferences(RuntimeEnvironment.getApplication());
        // Transition 2 is set before open so the slideshow picks it up; the test expects it to
        // move along y instead of x.
        PhotoViewerPrefs.setSlideshowTransition(RuntimeEnvironment.getApplication(), 2);
        open(null, "1/2");

        viewer.findViewById(R.id.slideshow_button).performClick();
        run(2020);

        assertEquals(0, viewer.imageView.getTranslateXValue(), 0);
        assertTrue(viewer.imageView.getTranslateYValue() < 0);
        run(1000);
        shows("2/2");
    }

    @Test
    public void screenRotationKeepsTheCurrentImage() {
        open(null, "1/2");
        drag(400, 400, 100, 400, 3, 10);
        run(1000);

        // Switching to landscape and calling configurationChange must keep the counter on 2/2 and
        // keep b's blue bitmap on screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        run(100);

        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.fullscreen_counter)).getText().toString());
        assertEquals(Color.BLUE, viewer.imageView.getCurrentBitmap().getPixel(0, 0));
    }

    @Test
    public void slideshowAfterScreenRotationStillLetsTheScreenOff() {
        open(null, "1/2");
        viewer.findViewById(R.id.slideshow_button).performClick();
        // The rotation happens while the slideshow runs. After 2.5 s it is still running, and
        // stopping it must release the newest wake lock.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        run(2500);
        assertTrue(viewer.slideshowRunning);

        viewer.findViewById(R.id.slideshow_button).performClick();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ---- helpers ----

    private static void scanned(File file) {
        // Only the file path is stored. idOf and orientationOf both find rows by that path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ImageUtils.externalImageUri, values);
    }

    private static long idOf(String name) {
        return ImageUtils.findImageIdByPath(RuntimeEnvironment.getApplication().getContentResolver(),
                ImageUtils.externalImageUri, TestHost.DIR + "/" + name);
    }

    private static int orientationOf(String name) {
        return ImageUtils.getOrientationByPath(RuntimeEnvironment.getApplication().getContentResolver(),
                ImageUtils.externalImageUri, TestHost.DIR + "/" + name);
    }

    private void open(Intent intent, String count) {
        // A null intent behaves as a plain launch.
        controller = Robolectric.buildActivity(CWFullscreen.class, intent).setup();
        viewer = controller.get();
        counter = viewer.findViewById(R.id.fullscreen_counter);
        await(count);
    }

    private void await(String count) {
        // The counter alone is not enough. The progress dialog must be gone and a bitmap loaded
        // before gestures or timing asserts can run.
        assertTrue(TestHost.waitFor(() -> count.contentEquals(counter.getText()) && viewer.progressDialog == null
                && viewer.imageView.getCurrentBitmap() != null));
    }

    private Menu menu() {
        // A fresh RoboMenu is filled and prepared the way the system does it, so item visibility
        // reflects the viewer's current state.
        Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void shows(String count) {
        assertEquals(count, counter.getText().toString());
    }

    private String current() {
        return ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath;
    }

    private void run(long ms) {
        // Only the main looper's clock moves forward, so animations and slideshow timers fire
        // exactly within the span given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Shared by every event of one gesture. drag, tap and pinch set it before their first touch,
     * so all events carry the same down time.
     */
    private long downTime;

    private void touch(int action, long time, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids match indices 0 to n-1. xy holds x, y pairs, so four floats make two
            // pointers.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pressure and size are 1, and meta state, buttons, precision, device, flags and source
        // are 0.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        viewer.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at (x0, y0), moved in steps of stepMs to (x1, y1), then lifted. */
    private void drag(float x0, float y0, float x1, float y1, int steps, long stepMs) {
        long t = downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, x0, y0);
        for (int i = 1; i <= steps; i++) {
            t += stepMs;
            // Steps are even: step i of n lies at fraction i/n of the way. For example, 3 steps
            // from 400 to 100 land at 300, 200 and 100.
            touch(MotionEvent.ACTION_MOVE, t, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        // The finger lifts one step after the last move, at the end point.
        touch(MotionEvent.ACTION_UP, t + stepMs, x1, y1);
    }

    private void tap(long at) {
        downTime = at;
        // (240, 400) is the centre of the 480x800 screen at mdpi.
        touch(MotionEvent.ACTION_DOWN, at, 240, 400);
        touch(MotionEvent.ACTION_UP, at + 50, 240, 400);
    }

    /** Two fingers on a horizontal line through the centre, moving from span0 to span1 apart. */
    private void pinch(float span0, float span1, int steps) {
        long t = downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 240 - span0 / 2, 400);
        // The second finger goes down 10 ms later with pointer index 1 encoded in the action. Both
        // pointers are sent, with the first keeping its place.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 10,
                240 - span0 / 2, 400, 240 + span0 / 2, 400);
        float s = span0;
        for (int i = 1; i <= steps; i++) {
            // Each move spreads the fingers symmetrically about x = 240. For example, with 12
            // steps from 200 to 2000, the first step gives a span of 350.
            s = span0 + (span1 - span0) * i / steps;
            touch(MotionEvent.ACTION_MOVE, t += 20, 240 - s / 2, 400, 240 + s / 2, 400);
        }
        // Pointer 1 lifts first at the last span, then the final ACTION_UP carries only pointer 0.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t += 20,
                240 - s / 2, 400, 240 + s / 2, 400);
        touch(MotionEvent.ACTION_UP, t + 10, 240 - s / 2, 400);
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        tap(t);
        // The second tap comes 150 ms after the first, well inside the platform's double-tap
        // timeout. run(1000) then lets the zoom animation finish.
        tap(t + 150);
        run(1000);
    }
}
