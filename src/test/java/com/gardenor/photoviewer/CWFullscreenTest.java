package com.gardenor.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CWFullscreenTest {
    @Before
    public void setUp() throws Exception {
        TestHost.clean();
        TestHost.image("a.jpg", 320, 240, Color.RED);
        TestHost.image("b.png", 240, 320, Color.BLUE);
        TestHost.mediaStore();
    }

    @After
    public void tearDown() {
        TestHost.clean();
    }

    @Test
    public void launcherOpensOnTheImagesInStorage() {
        CWFullscreen viewer = Robolectric.buildActivity(CWFullscreen.class).setup().get();
        TextView counter = viewer.findViewById(R.id.fullscreen_counter);

        assertTrue(TestHost.waitFor(() -> "1/2".contentEquals(counter.getText())));
        assertEquals(TestHost.DIR + "/a.jpg", ((FullscreenItem) viewer.items.get(viewer.currentIndex)).filePath);
    }
}
