/*
 * Opens the photo viewer on the images under /mnt/sdcard and records its first screen. The media
 * store provider is registered before the activity is built, so the provider's creation scan
 * already lists those files. The main looper then runs for about three seconds while loading
 * finishes. The drawn decor view is written as a PNG, and the counter text and current file path
 * are printed.
 */
package com.gardenor.photoviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.gardenor.media.MediaStoreProvider;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: plays the device's part (media store, launcher) and opens the viewer on the
 * images under /mnt/sdcard, then saves the screen to target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityController<CWFullscreen> controller = Robolectric.buildActivity(CWFullscreen.class).setup();
        CWFullscreen viewer = controller.get();
        // Runs 60 rounds of queued looper work plus a 50 ms sleep, about 3 s, giving worker
        // threads time. Unlike TestHost.waitFor, idle() does not advance the looper clock, so
        // delayed posts stay queued.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = viewer.getWindow().getDecorView();
        // Sized from the laid-out decor view. A width or height of 0 would make createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);
        System.out.println("Screen saved to target/screen.png");
        System.out.println("Counter: " + counter.getText());
        // An empty list prints "none" instead of indexing items.
        System.out.println("Image: " + (viewer.items.isEmpty() ? "none"
                : ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath));
    }
}
