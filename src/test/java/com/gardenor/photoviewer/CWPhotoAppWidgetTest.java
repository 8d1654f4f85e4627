/*
 * Drives the home-screen photo widget under Robolectric against three pictures: red a, green b and
 * blue c. setUp writes them and scans them into the media store before the widget is added. Each
 * test reaches CWPhotoAppWidgetProvider the way the app does: by pausing the viewer, by
 * refreshWidgets, through the widget's own click broadcasts, through the media broadcasts
 * CWPhotoAppWidgetService receives, and by direct calls to getThumbFromDatabase. What the widget
 * shows is read back as one pixel's colour, or compared with the empty_thumb resource. The stored
 * last selected file path in PhotoViewerPrefs is the state widget and viewer share.
 */
package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWPhotoAppWidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the one widget setUp creates; every lookup of the painted widget view goes through it.
     */
    private int widgetId;
    /**
     * a and b are kept as files because tests compare stored paths with them and delete b; c only
     * has to exist as the third picture.
     */
    private File a;
    private File b;

    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        a = TestHost.image("a.png", 320, 240, Color.RED);
        b = TestHost.image("b.png", 320, 240, Color.GREEN);
        TestHost.image("c.png", 320, 240, Color.BLUE);
        // The scan runs after all three files exist, so the media store lists exactly these three
        // when the widget is added.
        TestHost.mediaStore();
        app = RuntimeEnvironment.getApplication();
        PhotoViewerPrefs.resetPreferences(app); // as the viewer's first start does
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // the user adds the widget: APPWIDGET_UPDATE reaches onUpdate, whose check refuses here
        widgetId = widgets.createWidget(CWPhotoAppWidgetProvider.class, R.layout.photoappwidget_layout);
    }

    @After
    public void tearDown() {
        // Removes the pictures again, so the next test's scan finds only what that test writes.
        TestHost.clean();
    }

    /** The bitmap the widget's photo view shows. */
    private Bitmap shown() {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.thumbnail);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private boolean showsPlaceholder() {
        // sameAs compares pixel content, so a fresh decode of the placeholder matches even though
        // it is a different Bitmap object.
        return shown().sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.empty_thumb));
    }

    private int shownColor() {
        // The pixel at (1,1) is taken as the picture's colour, since each test picture is made
        // with a single colour.
        return shown().getPixel(1, 1);
    }

    @Test
    public void updateShowsTheImageLastSeenInTheViewerOrThePlaceholder() {
        // b is second of three, so the viewer opens at 2/3.
        PhotoViewerPrefs.setPrevSelectedFilePath(app, b.getPath());
        ActivityController<CWFullscreen> viewer = Robolectric.buildActivity(CWFullscreen.class).setup();
        TextView counter = viewer.get().findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "2/3".contentEquals(counter.getText())));
        // While the viewer is in front the widget still shows the placeholder; only pausing and
        // stopping the viewer paints it, here with green b.
        assertTrue(showsPlaceholder());
        viewer.pause().stop();
        assertEquals(Color.GREEN, shownColor());

        // the stored image is gone: the placeholder, and the stored path stays
        b.delete();
        TestHost.mediaStore();
        CWPhotoAppWidgetProvider.getInstance().refreshWidgets(app);
        assertTrue(showsPlaceholder());
        assertEquals(b.getPath(), PhotoViewerPrefs.getPrevSelectedFilePath(app));
        // behind the check next starts again from the first image
        assertEquals(Color.RED, CWPhotoAppWidgetProvider.getInstance().getThumbFromDatabase(app, 2).getPixel(1, 1));
        assertEquals(a.getPath(), PhotoViewerPrefs.getPrevSelectedFilePath(app));
    }

    @Test
    public void buttonsStepThroughAllImagesWrappingAndTheViewerOpensOnTheWidgetsImage() {
        CWPhotoAppWidgetProvider provider = CWPhotoAppWidgetProvider.getInstance();
        // setUp reset the stored path, so the first paint falls back to the first picture, red a.
        provider.refreshWidgets(app);
        assertEquals(Color.RED, shownColor());
        View widget = widgets.getViewFor(widgetId);
        widget.findViewById(R.id.widget_prev).performClick();
        widget.findViewById(R.id.widget_next).performClick();
        widget.findViewById(R.id.thumbnail).performClick();
        String modes = "";
        // Each click arrives as a broadcast to the provider whose data carries the mode, in click
        // order: previous 0, next 1, thumbnail 2.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(CWPhotoAppWidgetProvider.class.getName(), sent.getComponent().getClassName());
            modes += sent.getData() + " ";
        }
        assertEquals("custom:0 custom:1 custom:2 ", modes);

        // behind the check next (mode 1) steps with getThumbFromDatabase mode 2, previous with mode 0
        assertEquals(Color.GREEN, provider.getThumbFromDatabase(app, 2).getPixel(1, 1));
        assertEquals(Color.BLUE, provider.getThumbFromDatabase(app, 2).getPixel(1, 1));
        assertEquals(Color.RED, provider.getThumbFromDatabase(app, 2).getPixel(1, 1));
        // Mode 0 from red a wraps backward to blue c, leaving c's path stored.
        assertEquals(Color.BLUE, provider.getThumbFromDatabase(app, 0).getPixel(1, 1));

        // The viewer opens on the path the last step left, c, the third of three.
        CWFullscreen viewer = Robolectric.buildActivity(CWFullscreen.class).setup().get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        assertTrue(TestHost.waitFor(() -> "3/3".contentEquals(counter.getText())));
    }

    @Test
    public void serviceRepaintsWhenStorageGoesOrComesAndStopsWithTheLastWidget() throws Exception {
        // d sits in the SD folder outside the test directory, so it stands for a picture on
        // removable storage; card is that folder's file Uri, used as the data of the media
        // broadcasts.
        File d = TestHost.image("../external_sd/d.png", 320, 240, Color.YELLOW);
        Uri card = Uri.fromFile(d.getParentFile());
        TestHost.mediaStore();
        // the service started by onUpdate behind the check; the count is 0, as after a process restart
        ServiceController<CWPhotoAppWidgetService> service =
                Robolectric.buildService(CWPhotoAppWidgetService.class).create().startCommand(0, 1);
        // Starting the service is enough to paint the widget, here with yellow d.
        assertEquals(Color.YELLOW, shownColor());

        // the card goes: its pictures leave the media store
        d.delete();
        TestHost.mediaStore();
        // The broadcast is queued on the main looper; idling runs the service's receiver before
        // the check.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsPlaceholder());

        TestHost.image("../external_sd/d.png", 320, 240, Color.YELLOW);
        TestHost.mediaStore();
        // Both scanner broadcasts are sent in the order the system sends them; once they have run,
        // the widget shows d again.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, card));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.YELLOW, shownColor());

        ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(widgetId); // the host deletes it, then tells
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, CWPhotoAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the last widget stops the service; destroying it then must start nothing again
        // and leave no receiver for the media broadcasts.
        assertEquals(CWPhotoAppWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card)).isEmpty());
    }

    @Test
    public void thumbnailFitsTheWidgetAndTurnsWithTheStoredOrientation() throws Exception {
        // Turned by 90 degrees, 1000x500 becomes 500 wide and 1000 tall; the asserted 125x250
        // keeps that 1:2 shape at a quarter of each side, so the thumbnail is both turned and
        // scaled down.
        File wide = TestHost.image("wide.png", 1000, 500, Color.RED);
        TestHost.mediaStore();
        ContentValues turned = new ContentValues();
        turned.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        // The orientation is set only in the media store row matched by its _data path, so the
        // turn has to come from that column, not from the file.
        app.getContentResolver().update(ImageUtils.externalImageUri, turned, "_data=?", new String[] { wide.getPath() });
        PhotoViewerPrefs.setPrevSelectedFilePath(app, wide.getPath());

        // Mode 1 here returns the stored picture itself: the stored path is still wide's
        // afterwards.
        Bitmap thumb = CWPhotoAppWidgetProvider.getInstance().getThumbFromDatabase(app, 1);
        assertEquals(125, thumb.getWidth());
        assertEquals(250, thumb.getHeight());
        assertEquals(wide.getPath(), PhotoViewerPrefs.getPrevSelectedFilePath(app));
    }

    @Test
    public void uncertifiedDeviceShowsTheToastAndChangesNothing() {
        // adding the widget: onUpdate refuses
        assertEquals(app.getString(R.string.not_certified_device), ShadowToast.getTextOfLatestToast());
        assertTrue(showsPlaceholder());
        // Null shows the refused onUpdate stored no path, and no service was started.
        assertNull(PhotoViewerPrefs.getPrevSelectedFilePath(app));
        assertNull(shadowOf(app).getNextStartedService());

        // painted by the viewer, the buttons reach onReceive, which refuses too
        CWPhotoAppWidgetProvider.getInstance().refreshWidgets(app);
        // Counting from here leaves out the toast already shown when the widget was added.
        int toasts = ShadowToast.shownToastCount();
        widgets.getViewFor(widgetId).findViewById(R.id.widget_next).performClick();
        widgets.getViewFor(widgetId).findViewById(R.id.thumbnail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One toast per refused click; the widget keeps the red a that refreshWidgets painted and
        // stored, and no service or activity starts.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(Color.RED, shownColor());
        assertEquals(a.getPath(), PhotoViewerPrefs.getPrevSelectedFilePath(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
