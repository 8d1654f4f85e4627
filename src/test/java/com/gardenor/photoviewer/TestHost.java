/*
 * Helpers that let the tests run the app on a host JVM: they write solid-colour images under DIR,
 * register the media store provider, and drive the main looper until a condition holds. The
 * provider scans only when created, so images must be written before mediaStore() is called. The
 * static block keeps the host's own /mnt/sdcard out of the way for the whole JVM and restores it
 * at exit, so clean() and storageGone() can delete freely. The remaining helpers perform framework
 * steps Robolectric skips: a tab's parent, the search dialog and a context menu.
 */
package com.gardenor.photoviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.gardenor.media.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Plays the device's part for the tests: images under /mnt/sdcard, the media store, the main looper. */
final class TestHost {
    /**
     * Every test image goes here, below /mnt/sdcard, so the media store scan, which walks
     * /mnt/sdcard recursively, finds them.
     */
    static final File DIR = new File("/mnt/sdcard/test_pictures");
    /** Where what was under /mnt/sdcard before the run waits; it goes back when the test JVM ends. */
    static final File ASIDE = new File("/mnt/sdcard.before-tests");

    static {
        if (System.getProperty("testhost.aside") == null) { // once a JVM: each Robolectric sandbox loads this class anew
            System.setProperty("testhost.aside", "true");
            File sdcard = new File("/mnt/sdcard");
            if (ASIDE.exists()) {
                delete(sdcard); // a killed run left its files there and the user's in ASIDE
            } else if (sdcard.exists() && !sdcard.renameTo(ASIDE)) {
                throw new IllegalStateException("can't move " + sdcard + " aside to " + ASIDE);
            }
            // At JVM exit the test files are deleted and the saved folder is renamed back. If
            // nothing was set aside, the rename fails quietly and /mnt/sdcard is left absent.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                delete(sdcard);
                ASIDE.renameTo(sdcard);
            }));
        }
    }

    private TestHost() {
    }

    /** Writes a w x h image in one colour under DIR; ".png" names give PNG, others JPEG. */
    static File image(String name, int w, int h, int color) throws IOException {
        File file = new File(DIR, name);
        // Creates DIR on first use, since clean() deletes it.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is written at quality 90; PNG, being lossless, ignores that value.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Removes what the tests wrote under /mnt/sdcard, leaving the internal storage there. */
    static void clean() {
        delete(DIR);
        delete(new File("/mnt/sdcard/external_sd"));
        // Recreated so each test starts with storage present; only storageGone() removes it.
        new File("/mnt/sdcard").mkdirs();
    }

    /** Takes both storages away: the stand-in reports a storage removed when its folder is gone. */
    static void storageGone() {
        delete(new File("/mnt/sdcard"));
    }

    private static void delete(File file) {
        // listFiles() is null for a plain file or a missing path, so the recursion only enters
        // folders. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Registers the media store; it scans /mnt/sdcard as the device's scanner does. */
    static void mediaStore() {
        // Each call creates a new provider instance with a fresh in-memory table and a new scan.
        // Call it after writing or changing images.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Runs the main looper, its clock going on too (the app posts with delays), letting worker threads go on,
     * until the condition holds or 10 s pass. */
    static boolean waitFor(BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time, however far the looper's own clock has advanced.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock 100 ms per round, running delayed posts due in that span.
            // The condition is checked afterwards, so even one already true costs one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The real-time sleep lets background threads progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Starts a browser tab as LocalActivityManager does on a device: with the browser as its parent. */
    static <T extends Activity> T tab(Class<T> tabClass, CWBrowser browser) {
        ActivityController<T> controller = Robolectric.buildActivity(tabClass);
        // The parent is set before setup(), so the tab's onCreate already sees the browser as
        // getParent().
        shadowOf(controller.get()).setParent(browser);
        return controller.setup().get();
    }

    /** The activity has started a search: its SearchManager built the search dialog (Robolectric's shows none). */
    static boolean searchStarted(Activity activity) {
        // Reads private framework fields by reflection. A null manager means no search was
        // started.
        SearchManager search = ReflectionHelpers.getField(activity, "mSearchManager");
        return search != null && ReflectionHelpers.getField(search, "mSearchDialog") != null;
    }

    /** The text view of the app's icon toast (IconToast) shown last. */
    static TextView iconToast() {
        return ShadowToast.getLatestToast().getView().findViewById(R.id.popup_message);
    }

    /** Long-presses a row as the framework does (its AdapterContextMenuInfo) and picks the context menu item. */
    static void contextItem(Activity activity, AdapterView<?> view, int position, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // position serves both as the adapter position and as a child index of the view, so it
        // matches only while the first row is shown.
        AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(view.getChildAt(position), position, view.getItemIdAtPosition(position));
        menu.setCurrentMenuInfo(info);
        activity.onCreateContextMenu(menu, view, info);
        // An item the activity does not handle fails the test with an AssertionError.
        if (!activity.onContextItemSelected(menu.findItem(itemId))) {
            throw new AssertionError("context item " + itemId + " not handled");
        }
    }
}
