/*
 * A full-screen image viewer activity. It keeps a list of image entries and a current index,
 * loaded from the media store or the favorites database. The CWImageView holds three slots:
 * previous, current and next. Moving to another image updates currentIndex first and then replaces
 * one slot, or rebuilds all three through init and an ImageLoadTask. The UI thread, handler
 * runnables, a worker thread and a GIF thread all read the shared flags noImages, transitioning
 * and slideshowRunning. onStart registers storage listeners and starts the worker. onStop saves
 * the current image and undoes that setup.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import com.gardenor.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own click listener: initViews registers it on the browse, rotate, slideshow
 * and attach buttons.
 */
public class CWFullscreen extends Activity implements View.OnClickListener {

    private final static String TAG = "CWFullscreen";

    /**
     * Set on touch down and read on release to decide whether a drag pans the image. It is static,
     * so every instance shares it.
     */
    private static int lastTouchIndex = -1;

    /**
     * Static flag that the loaders set when no image could be listed. Nearly every action returns
     * early while it is true.
     */
    static boolean noImages = false;

    /**
     * Static database handle shared by all instances. getFavoriteDb creates it on first use and
     * closeFavoriteDb clears it in onDestroy.
     */
    private static FavoritesDatabase favoriteDb = null;

    Context mContext;

    Activity mActivity;

    private PowerManager.WakeLock mWakeLock;

    /**
     * At most one worker runs at a time. stopWorkerThread joins it before startWorkerThread
     * replaces it.
     */
    private Thread workerThread;

    private Thread gifThread;

    /**
     * The pending decode of the three slots. init cancels it before starting a new one, so an
     * older load cannot fill the slots after a newer one.
     */
    private ImageLoadTask loadTask;

    CWImageView imageView;

    /**
     * Holds the slot-1 frame of an animating GIF and is null otherwise. Zoom and rotate check "not
     * a GIF or null" here, so they are blocked while a GIF animates.
     */
    Bitmap currentBitmap;

    View controlsLayout;

    private TextView counterText;

    private ImageButton rotateButton;

    private ImageButton slideshowButton;

    private ImageButton attachButton;

    private ImageButton browseButton;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    private ContentObserver mediaObserver;

    private BroadcastReceiver mReceiver;

    private boolean mediaUnmounted;

    private boolean mediaScanning;

    private View storageMessageView;

    /**
     * These two Animation objects are shared by all the controls. Their 500 ms duration is set
     * again each time they are used.
     */
    private final Animation fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);

    private final Animation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);

    /**
     * Raw list whose elements are always FullscreenItem and are cast on read. The loaders clear it
     * and refill it with only the files that still exist on disk.
     */
    ArrayList items = new ArrayList();

    /**
     * Zero-based position in items. -1 means nothing has been selected yet, and init returns early
     * for it.
     */
    int currentIndex = -1;

    /**
     * Cleared on every ACTION_UP in onTouchEvent. A release only finishes a swipe while this flag
     * is true.
     */
    boolean swipeArmed = false;

    /**
     * While true, GIFs are not animated, the rotate and attach buttons show a toast instead, and
     * most menu items are disabled.
     */
    boolean slideshowRunning = false;

    private boolean controlsVisible = true;

    /**
     * Set during a configuration change so that stopSlideshow keeps the wake lock and the pause
     * icon until the slideshow resumes.
     */
    boolean resumeSlideshow = false;

    /**
     * Milliseconds between slides. toggleSlideshow takes it from the seconds preference, so a
     * setting of 5 gives 5000.
     */
    int slideshowDelay = 1000;

    private CWPhotoAppWidgetProvider widgetProvider = CWPhotoAppWidgetProvider
            .getInstance();

    /**
     * True while the crop screen has been started from the menu. onStop then skips
     * imageView.destroy, because the crop path already destroyed the view.
     */
    private boolean startingOtherActivity = false;

    ProgressDialog progressDialog = null;

    Handler mHandler = new AnimationHandler(this);

    private Dialog loadingDialog = null;

    /**
     * Volatile because the worker thread reads it while the UI thread sets it in stopWorkerThread.
     */
    volatile boolean workerStop = false;

    boolean returnedFromActivity = false;

    /**
     * True when the launching intent carried a data URI. Browsing, the slideshow and most menu
     * items are then hidden or ignored.
     */
    boolean launchedWithUri = false;

    boolean allowEdit = false;

    Uri launchUri = null;

    boolean scaleInProgress = false;

    boolean gifRunning = false;

    /**
     * True while an animated move between images is under way. New animated moves, and touch
     * handling on release, are refused until it clears.
     */
    boolean transitioning = false;

    /**
     * A single toast is reused for the rotate button, so repeated presses update one toast instead
     * of stacking new ones.
     */
    Toast toast = null;

    /**
     * Stops the GIF thread, if any, and waits for it. gifRunning, the flag that is set true when
     * the thread starts, is cleared before join. join blocks the calling thread until the GIF
     * thread returns.
     */
    private void stopGifThread() {
        if (gifThread != null) {
            transitioning = false;

            gifRunning = false;

            try {
                gifThread.join();

            } catch (InterruptedException e) {
                // Do nothing
            }

            // Dropping the reference lets the next playCurrentGif start a fresh thread.
            gifThread = null;
        }
    }

    /**
     * Called after every slot change. It stops any previous animation and clears the placeholder.
     * A new GIF thread starts only when no slideshow runs, the current file is a GIF, and
     * ImageUtils.isSmallImage accepts it. Larger GIFs stay as the still bitmap already in the
     * slot.
     */
    final void playCurrentGif() {
        stopGifThread();
        // A GIF that does not animate below is drawn from its own slot, not an earlier GIF's frame.
        currentBitmap = null;
        imageView.setPlaceholder(null);

        if (!slideshowRunning) {
            FullscreenItem item = (items != null) ? (FullscreenItem) items
                    .get(currentIndex) : null;
            String imagePath = (item != null) ? item.filePath : null;

            // Only GIF files are supported here
            if (imagePath != null && ImageFileFilter.isGif(imagePath)) {
                final CWImageView iv = imageView;

                if (ImageUtils.isSmallImage(imagePath)) {
                    // Slot 1 is the middle slot, which holds the current image. Its bitmap becomes
                    // the placeholder the GIF thread draws over.
                    currentBitmap = iv.getBitmap(1);
                    iv.setPlaceholder(currentBitmap);

                    // The thread gets a content URI built from the media id, not the file path.
                    Uri imageUri = (item != null) ? ImageUtils.buildImageUri(
                            ImageUtils.externalImageUri, item.mId) : null;

                    gifRunning = true;
                    gifThread = new GifAnimationThread(this, "gifThread",
                            imageUri, iv);
                    gifThread.start();

                } else {
                    currentBitmap = null;
                    iv.setPlaceholder(null);
                }
            }
        }
    }

    // Show previous image in collection
    final void showPreviousImage() {
        if (!noImages && items != null) {
            final int size = items.size();
            final CWImageView iv = imageView;

            int index = currentIndex - 1;
            if (index < 0)
                index = size - 1;

            // A slot is replaced only when removeLastSlot reports success. Either way,
            // playCurrentGif runs afterwards.
            if (index >= 0 && index < size && iv.removeLastSlot()) {
                final FullscreenItem item = (FullscreenItem) items.get(index);
                if (item == null)
                    return;

                final String filePath = item.filePath;

                // The new neighbour is decoded at screen size here, on the calling thread. Its
                // stored orientation is then read by file path.
                Bitmap screenSizeBmp = ImageUtils
                        .decodeScreenSizedImage(filePath);
                int orientation = ImageUtils.getOrientationByPath(
                        getContentResolver(), ImageUtils.externalImageUri,
                        filePath);

                iv.prependSlot(filePath, screenSizeBmp, orientation);
            }

            playCurrentGif();
        }
    }

    // Show next image in collection
    final void showNextImage() {
        if (!noImages && items != null) {
            final int size = items.size();
            final CWImageView iv = imageView;

            int index = currentIndex + 1;
            if (index > size - 1)
                index = 0;

            if (index >= 0 && index < size && iv.removeFirstSlot()) {
                final FullscreenItem item = (FullscreenItem) items.get(index);
                if (item == null)
                    return;

                final String filePath = item.filePath;

                Bitmap screenSizeBmp = ImageUtils
                        .decodeScreenSizedImage(filePath);
                int orientation = ImageUtils.getOrientationByPath(
                        getContentResolver(), ImageUtils.externalImageUri,
                        filePath);

                iv.appendSlot(filePath, screenSizeBmp, orientation);
            }

            playCurrentGif();
        }
    }

    /**
     * Shows the position as one-based "current/total". Example: currentIndex 0 of 12 items shows
     * "1/12". The text is left unchanged when the list is empty.
     */
    final void updateCounter() {
        if (items != null) {
            final int size = items.size();
            if (size > 0) {
                String s = String.format("%d/%d", currentIndex + 1, size);
                counterText.setText(s);
            }
        }
    }

    /**
     * Zooms the current image only when the index is in range and the item has a path or a URI. A
     * GIF is zoomed only when no animation placeholder is active.
     */
    final void zoomInCurrentImage() {
        if (!noImages) {
            String filePath = null;
            Uri imageUri = null;

            if (items != null) {
                if (currentIndex < 0 || currentIndex >= items.size())
                    return;

                FullscreenItem item = (FullscreenItem) items.get(currentIndex);
                if (item != null) {
                    filePath = item.filePath;
                    imageUri = item.uri;
                }

            } else {
                filePath = null;
                imageUri = null;
            }

            if ((filePath != null || imageUri != null)
                    && (!ImageFileFilter.isGif(filePath) || currentBitmap == null)) {
                imageView.animateZoomIn();
            }
        }
    }

    /**
     * Same checks as zoomInCurrentImage, but animates the image back to its unzoomed matrix.
     */
    final void resetZoomCurrentImage() {
        if (!noImages) {
            String filePath = null;
            Uri imageUri = null;

            if (items != null) {
                if (currentIndex < 0 || currentIndex >= items.size())
                    return;

                FullscreenItem item = (FullscreenItem) items.get(currentIndex);
                if (item != null) {
                    filePath = item.filePath;
                    imageUri = item.uri;
                }

            } else {
                filePath = null;
                imageUri = null;
            }

            if ((filePath != null || imageUri != null)
                    && (!ImageFileFilter.isGif(filePath) || currentBitmap == null)) {
                imageView.animateReset();
            }
        }
    }

    /**
     * Passed to animateRotate by the rotate button.
     */
    private FullscreenActionListener rotateCallback = new FullscreenActionListener(
            this);

    /**
     * Runnables posted to mHandler for animated moves. nextRunnable is posted by
     * showNextImageAnimated, prevRunnable by showPreviousImageAnimated, and swipeFinishRunnable
     * after a completed swipe.
     */
    private final Runnable nextRunnable = new EdgeScrollLeft(this);

    private final Runnable prevRunnable = new EdgeScrollRight(this);

    private final Runnable swipeFinishRunnable = new EdgeScrollAuto(this);

    /**
     * Posted when a drag does not lead to another image, to move the image back into bounds.
     */
    private final Runnable resetPositionRunnable = new BoundsCorrector(this);

    final Runnable gifFrameRunnable = new GifFrameRunnable(this);

    Runnable loadRunnable = new FullscreenLoadRunnable(this);

    /**
     * Decides, on release at scale 1 or below, whether a drag counts as a swipe. The drag must
     * pass half the view width in either direction. Example: with a width of 720 the limit is 360,
     * so a translation of +400 moves to the previous image and -400 moves to the next. A smaller
     * drag snaps back.
     */
    private void handleSwipeEnd() {
        if (!noImages) {
            final CWImageView iv = imageView;
            float scale = iv.getScale();

            // A zoomed image pans instead of swiping, so nothing happens here.
            if (scale > 1.0F)
                return;

            transitioning = false;

            float xpos = iv.getTranslateXValue();
            float limit = iv.getWidth() / 2.0F;

            if (xpos > limit || xpos < -limit) {
                if (xpos > limit) {
                    if (items != null) {
                        // A positive translation means the image was dragged to the right, which
                        // brings in the previous image. The index wraps from 0 to the last item.
                        currentIndex--;
                        if (currentIndex < 0)
                            currentIndex = items.size() - 1;
                    }

                } else {
                    if (items != null) {
                        currentIndex++;
                        if (currentIndex >= items.size())
                            currentIndex = 0;
                    }
                }

                // The index and counter change before the animation runs. transitioning then holds
                // off further swipes until swipeFinishRunnable completes.
                updateCounter();

                transitioning = true;
                mHandler.post(swipeFinishRunnable);

            } else {
                mHandler.post(resetPositionRunnable);
            }
        }
    }

    /**
     * Clears transitioning before posting the snap-back, so the next release is handled normally
     * again.
     */
    private void resetImagePosition() {
        transitioning = false;
        mHandler.post(resetPositionRunnable);
    }

    final boolean isPannableCurrent() {
        return isPannableAt(currentIndex);
    }

    /**
     * Starts a slideshow, or stops it when the image is zoomed. At least two images are needed.
     * The interval preference is in seconds and is scaled to milliseconds. The transition
     * preference picks 0 for fade, 1 for horizontal and 2 for vertical.
     */
    final void toggleSlideshow() {
        if (!noImages) {
            final float scale = imageView.getScale();
            if (scale > 1.0F) {
                stopSlideshow();

            } else {
                if (items == null || items.size() <= 1) {
                    return;
                }

                slideshowButton.setImageResource(R.drawable.ic_btn_media_pause);

                slideshowRunning = true;
                slideshowDelay = PhotoViewerPrefs.getSlideshowInterval(mContext) * 1000;

                // The lock keeps the screen bright during the slideshow. It is not reference
                // counted, so repeated acquires need only one release.
                mWakeLock.acquire();

                int value = PhotoViewerPrefs.getSlideshowTransition(mContext);
                switch (value) {
                case 0:
                    startFadeSlideshow();
                    break;

                case 1:
                    startHorizontalSlideshow();
                    break;

                case 2:
                    startVerticalSlideshow();
                    break;
                }
            }
        }
    }

    /**
     * Clears the running flag. The wake lock and the play icon are kept only while resumeSlideshow
     * marks a pending resume after a configuration change.
     */
    final void stopSlideshow() {
        slideshowRunning = false;

        if (!resumeSlideshow) {
            if (mWakeLock.isHeld())
                mWakeLock.release();

            slideshowButton.setImageResource(R.drawable.ic_btn_media_play);
        }
    }

    /**
     * Removes messages 100, 200, 300 and 400 before queuing message 100, so only one fade chain is
     * pending at a time.
     */
    private void startFadeSlideshow() {
        imageView.setHorizontal(true);

        mHandler.removeMessages(100);
        mHandler.removeMessages(200);
        mHandler.removeMessages(400);
        mHandler.removeMessages(300);

        mHandler.sendEmptyMessageDelayed(100, slideshowDelay);
    }

    /**
     * The vertical and horizontal modes set the view's direction and then post a single step one
     * interval later.
     */
    private void startVerticalSlideshow() {
        imageView.setHorizontal(false);
        mHandler.postDelayed(new VerticalSlideRunnable(this), slideshowDelay);
    }

    private void startHorizontalSlideshow() {
        imageView.setHorizontal(true);
        mHandler.postDelayed(new HorizontalSlideRunnable(this), slideshowDelay);
    }

    /**
     * Maps storage broadcasts onto onMediaStateChanged(unmounted, scanning). Unmount and eject
     * give (true, false), scanner start gives (false, true), and scanner finish gives (false,
     * false). A mount is ignored, because the scanner broadcasts that follow it drive the reload.
     */
    void handleMediaBroadcast(Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // Do nothing
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            onMediaStateChanged(true, false);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            onMediaStateChanged(false, true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            onMediaStateChanged(false, false);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            onMediaStateChanged(true, false);
        }
    }

    private void updateLoadingDialog(boolean scanning) {
        showLoadingDialog(scanning);
    }

    /**
     * Rotates the current image by 90 degrees when the view accepts the animation, then saves the
     * new angle to the media store. A zoomed image is also moved back into place. Example:
     * clockwise from 270 gives 360, and % 360 stores 0.
     */
    private void rotateImage(boolean clockwise, ActionCallback callback) {
        if (!noImages) {
            String filePath = getCurrentPath();
            if (filePath != null
                    && (!ImageFileFilter.isGif(filePath) || currentBitmap == null)) {
                final CWImageView iv = imageView;
                boolean animate = iv.animateRotate(clockwise, callback);
                if (animate) {
                    float scale = iv.getScale();
                    if (scale > 1.0F)
                        resetImagePosition();

                    // The angle is read from slot 1 before the turn and adjusted here. This
                    // assumes animateRotate has not yet changed it.
                    int rotation = iv.getSlotRotation(1);
                    rotation = (clockwise) ? rotation + 90 : rotation - 90;
                    rotation = rotation % 360;

                    ImageUtils.setOrientationByPath(getContentResolver(),
                            ImageUtils.externalImageUri, filePath, rotation);
                }
            }
        }
    }

    /**
     * Ignores calls that do not change the (unmounted, scanning) pair. Otherwise it stops the
     * worker, records the new state and shows the loading dialog only while scanning. It then
     * shows the storage message when storage is gone, or restarts the worker so the list is
     * rebuilt.
     */
    void onMediaStateChanged(boolean unmounted, boolean scanning) {
        if (unmounted == mediaUnmounted && scanning == mediaScanning)
            return;

        stopWorkerThread();

        mediaUnmounted = unmounted;
        mediaScanning = scanning;

        updateLoadingDialog(scanning);

        if (unmounted)
            showStorageStatus();
        else
            startWorkerThread();
    }

    /**
     * Replaces items with the media-store images of albumPath, sorted by path, keeping only files
     * that still exist. It selects selectedFilePath when that file is found, and otherwise index
     * 0. An album with no images falls back once to the whole store. On success it saves the album
     * path and the selected file to the preferences.
     */
    private boolean loadImagesFromMediaStore(String albumPath,
            String selectedFilePath) {
        String selection = null;
        String[] selectionArgs = null;

        if (albumPath == null) {
            PhotoLog
                    .warn(TAG,
                            "tryToLoadImagesFromDefaultDatabase(): dirPath is null");
            return false;
        }

        if (items == null)
            return false;

        Cursor c = null;

        try {
            String projection[] = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
            };

            // Cleared before the query. If the query throws, the list holds only the rows added so
            // far.
            items.clear();

            // Both sentinel paths leave selection null, so the query returns every image in the
            // external store.
            if (albumPath.equals(";all_images_folder;%^$&#*@(!)<>?")) {
                selection = null;
            } else if (albumPath.equals(";root_folder;%^$&#*@(!)<>?")) {
                selection = null;
            } else {
                // Files directly inside the album folder, not in its subfolders
                selection = MediaStore.Images.Media.DATA + " LIKE ? AND "
                        + MediaStore.Images.Media.DATA + " NOT LIKE ?";
                // Example: with an album path of /pics/, /pics/a.jpg matches the first pattern.
                // /pics/old/b.jpg also matches the second pattern and is excluded.
                selectionArgs = new String[] {
                        albumPath + "%", albumPath + "%/%"
                };
            }

            c = getContentResolver().query(ImageUtils.externalImageUri,
                    projection, selection, selectionArgs,
                    MediaStore.Images.Media.DATA + " ASC");

            if (c != null && c.moveToFirst()) {
                // counter counts only the rows kept, so the chosen index lines up with positions
                // in items. When several rows share the selected path, the last one wins.
                currentIndex = -1;
                int counter = 0;

                do {
                    long id = c.getLong(0);
                    String path = c.getString(1);

                    File file = new File(path);
                    if (file.exists()) {
                        FullscreenItem item = new FullscreenItem(this);
                        item.mId = id;
                        item.filePath = path;

                        if (selectedFilePath == null) {
                            currentIndex = 0;

                        } else {
                            if (path.equals(selectedFilePath))
                                currentIndex = counter;
                        }

                        items.add(item);

                        counter++;
                    }

                } while (c.moveToNext());
            }

        } catch (Exception e) {
            PhotoLog
                    .warnWithException(
                            TAG,
                            "tryToLoadImagesFromDefaultDatabase(): could not get cursor from database - ",
                            e);

        } finally {
            if (c != null)
                c.close();
        }

        // The fallback uses a sentinel, which sets selection to null. The recursion therefore runs
        // at most one level deep.
        if (items.size() == 0) {
            if (selection != null) {
                return loadImagesFromMediaStore(
                        ";all_images_folder;%^$&#*@(!)<>?", null);
            } else {
                noImages = true;
                slideshowRunning = false;

                return false;
            }

        } else {
            // Save current directory
            PhotoViewerPrefs.setPrevSelectedDirPath(mContext, albumPath);

            // No row matched selectedFilePath, so the first image is used.
            if (currentIndex < 0)
                currentIndex = 0;

            // Save the path of file selected
            FullscreenItem item = (FullscreenItem) items.get(currentIndex);
            if (item != null)
                PhotoViewerPrefs.setPrevSelectedFilePath(mContext,
                        item.filePath);

            noImages = false;
            return true;
        }
    }

    /**
     * Advances to the next image with wrap-around and returns whether it moved. Example: with 3
     * items and currentIndex 2, the index becomes 0. When animated, it refuses while another move
     * is in progress and posts nextRunnable. Otherwise it resets the matrix, shifts the slots at
     * once and redraws.
     */
    final boolean showNextImageAnimated(boolean animate) {
        if (noImages)
            return false;

        if (animate && transitioning)
            return false;

        if (items == null || items.size() <= 1)
            return false;

        if (currentIndex + 1 > items.size() - 1) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        final CWImageView iv = imageView;

        if (animate) {
            transitioning = true;
            mHandler.post(nextRunnable);
        } else {
            iv.resetMatrix();
            showNextImage();
            iv.invalidateView();
        }

        updateCounter();

        return true;
    }

    /**
     * Mirror of showNextImageAnimated. It moves back with wrap-around, so index 0 becomes the last
     * item, and posts prevRunnable when animated.
     */
    boolean showPreviousImageAnimated(boolean animate) {
        if (noImages) {
            return false;
        }

        if (animate && transitioning) {
            return false;
        }

        if (items == null || items.size() <= 1) {
            return false;

        } else {
            if (currentIndex - 1 < 0) {
                currentIndex = items.size() - 1;
            } else {
                currentIndex--;
            }

            final CWImageView iv = imageView;

            if (animate) {
                transitioning = true;
                mHandler.post(prevRunnable);
            } else {
                iv.resetMatrix();
                showPreviousImage();
                iv.invalidateView();
            }

            updateCounter();

            return true;
        }
    }

    /**
     * Returns null for an out-of-range index, a null list or a null entry, so callers only need a
     * null check.
     */
    private String getPathAt(int index) {
        if (items != null) {
            if (index < 0 || index >= items.size())
                return null;

            FullscreenItem item = (FullscreenItem) items.get(index);

            return (item != null) ? item.filePath : null;
        }

        return null;
    }

    private String getCurrentPath() {
        return getPathAt(currentIndex);
    }

    /**
     * Tells whether a release should snap the image back instead of swiping. When zoomed, it is
     * pannable if computeOffset reports a non-zero offset on either axis. At scale 1 only a
     * single-image list counts, when it has a horizontal drag to undo. With more images, such a
     * drag is handled as a swipe.
     */
    private boolean isPannableAt(int index) {
        boolean pannable = false;

        if (!noImages) {
            final CWImageView iv = imageView;
            float scale = iv.getScale();

            if (scale > 1.0F) {
                float isX[] = new float[1];
                float isY[] = new float[1];

                iv.computeOffset(isX, isY);

                if (isX[0] != 0.0F || isY[0] != 0.0F)
                    pannable = true;

            } else {
                if (items == null) {
                    return false;

                } else {
                    if (items.size() == 1) {
                        float xpan = iv.getTranslateXValue();
                        if (xpan > 0.0F || xpan < 0.0F)
                            pannable = true;
                    }
                }
            }
        }

        return pannable;
    }

    /**
     * Shows or dismisses the media-scanning dialog.
     */
    public void showLoadingDialog(boolean show) {
        boolean shown = loadingDialog != null;
        // Repeated calls with the same state do nothing. Whether loadingDialog is null is the only
        // record of whether the dialog is showing.
        if (shown == show)
            return;

        // Orientation stays locked for as long as the dialog is up, and is unlocked again just
        // before it is dismissed.
        if (shown) {
            ImageUtils.unlockScreenOrientation(mContext, mActivity);

            loadingDialog.dismiss();
            loadingDialog = null;

        } else {
            if (show) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View panel = inflater.inflate(R.layout.cw_loading_dialog, null);

                TextView tv = (TextView) panel
                        .findViewById(R.id.loading_dialog_message);
                tv.setText(R.string.loading_dialog_media_message);

                // The Cancel button and a back-press cancel go to two separate listener objects,
                // and both are set on the builder.
                DialogInterface.OnClickListener l = new FullscreenCancelClickListener(
                        this);

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(this);
                builder.setNegativeButton(R.string.cancel, l);

                builder.setOnCancelListener(new FullscreenCancelListener(this));
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.loading_dialog_title).setView(panel);

                loadingDialog = builder.create();

                ImageUtils.lockScreenOrientation(mContext, mActivity);

                loadingDialog.show();
            }
        }
    }

    /**
     * Hides the storage message that showStorageStatus displays.
     */
    final void hideStorageStatus() {
        storageMessageView.setVisibility(View.GONE);
    }

    // Loads items arrayList with media id and file path for the image files
    // stored in the favorites database
    private boolean loadImagesFromFavorites(String selectedFilePath) {
        if (items == null)
            return false;

        Cursor c = null;

        try {
            String projection[] = {
                    FavoritesDatabase.FavoritesEntry.COLUMN_MEDIA_ID,
                    MediaStore.Images.Media.DATA
            };

            items.clear();

            // The projection asks for the favorite's media id first and the file path second. The
            // loop reads them in that order, by column index 0 and 1.
            c = getFavoriteDb().queryAllFavorites(projection, null);

            if (c != null && c.moveToFirst()) {
                currentIndex = -1;
                int counter = 0;

                do {
                    long id = c.getLong(0);
                    String path = c.getString(1);

                    File file = new File(path);
                    if (file.exists()) {
                        FullscreenItem item = new FullscreenItem(this);
                        item.mId = id;
                        item.filePath = path;

                        if (selectedFilePath == null) {
                            currentIndex = 0;

                        } else {
                            if (path.equals(selectedFilePath))
                                currentIndex = counter;
                        }

                        items.add(item);

                        counter++;
                    }

                } while (c.moveToNext());
            }

        } catch (Exception e) {
            PhotoLog
                    .warnWithException(
                            TAG,
                            "tryToLoadImagesFromFavoritesDatabase(): could not get cursor from favorite database - ",
                            e);

        } finally {
            if (c != null)
                c.close();
        }

        if (items.size() == 0) {
            noImages = true;
            slideshowRunning = false;

            return false;

        } else {
            if (currentIndex < 0)
                currentIndex = 0;

            // Save the path of file selected
            FullscreenItem item = (FullscreenItem) items.get(currentIndex);
            if (item != null)
                PhotoViewerPrefs.setPrevSelectedFilePath(mContext,
                        item.filePath);

            noImages = false;
            return true;
        }
    }

    /**
     * Rebuilds the three slots around currentIndex. It cancels any earlier load, sets the display
     * rotation, clears the view, and passes the previous, current and next entries to a new
     * ImageLoadTask. The screen orientation is locked here and unlocked on the no-images path.
     */
    final void init() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        ImageUtils.lockScreenOrientation(mContext, mActivity);

        WindowManager wm;
        int orientation;

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        orientation = wm.getDefaultDisplay().getOrientation();

        final CWImageView imageView = this.imageView;
        imageView.setOrientation(orientation);

        int index;
        int start;
        int end;

        imageView.destroy();

        if (noImages) {
            ImageUtils.unlockScreenOrientation(mContext, mActivity);
            return;

        }

        // Nothing has been selected yet, so no slots are built.
        if (currentIndex == -1)
            return;

        ArrayList items;
        int count;

        items = this.items;
        if (items != null) {
            count = items.size();
            if (count <= 0) {
                noImages = true;
                return;
            }

        } else {
            return;
        }

        // Load the previous, current and next image, wrapping around the list
        start = currentIndex - 1;
        end = start + 3;

        ImageItem data[] = new ImageItem[3];
        // index walks through the list positions while start, reused from here on, walks through
        // the slots from 0 to 2.
        for (index = start, start = 0; index < end; index++, start++) {
            data[start] = new ImageItem(this);

            if (index < 0) {
                // A single image has no neighbours, so both side slots stay empty with a null
                // filePath and uri.
                if (count == 1) {
                    data[start].filePath = null;
                    data[start].uri = null;
                    data[start].rotation = 0;
                    data[start].placement = 1;

                } else {
                    FullscreenItem item = (FullscreenItem) items.get(count
                            + index);
                    if (item != null) {
                        data[start].filePath = item.filePath;
                        data[start].uri = item.uri;
                        data[start].rotation = 0;
                        data[start].placement = 1;
                    }
                }

            } else if (index > count - 1) {
                if (count == 1) {
                    data[start].filePath = null;
                    data[start].uri = null;
                    data[start].rotation = 0;
                    data[start].placement = 1;

                } else {
                    FullscreenItem item = (FullscreenItem) items.get(index
                            - count);
                    if (item != null) {
                        data[start].filePath = item.filePath;
                        data[start].uri = item.uri;
                        data[start].rotation = 0;
                        data[start].placement = 1;
                    }
                }

            } else {
                FullscreenItem item = (FullscreenItem) items.get(index);
                if (item != null) {
                    data[start].filePath = item.filePath;
                    data[start].uri = item.uri;
                    data[start].rotation = 0;
                    data[start].placement = 1;
                }
            }
        }

        // The callback is built with true, and the load runs in the background through execute.
        loadTask = new ImageLoadTask(this, mContext, imageView, new FullscreenTaskCallback(this, true));
        loadTask.execute(data);
    }

    /**
     * Shows the storage message. The first text is chosen only when both the SD card and internal
     * storage report an unmounted, removed, badly removed or shared state. Otherwise the second
     * text is used.
     */
    private void showStorageStatus() {
        storageMessageView.setVisibility(View.VISIBLE);

        String sdcardState = Environment.getStorageState(Environment
                .getSdcardStorageDirectory().getPath());
        String nandState = Environment.getStorageState(Environment
                .getNandStorageDirectory().getPath());

        boolean sdcardUnavailable = sdcardState.equals(Environment.MEDIA_UNMOUNTED)
                || sdcardState.equals(Environment.MEDIA_REMOVED)
                || sdcardState.equals(Environment.MEDIA_BAD_REMOVAL)
                || sdcardState.equals(Environment.MEDIA_SHARED);
        boolean nandUnavailable = nandState.equals(Environment.MEDIA_UNMOUNTED)
                || nandState.equals(Environment.MEDIA_REMOVED)
                || nandState.equals(Environment.MEDIA_BAD_REMOVAL)
                || nandState.equals(Environment.MEDIA_SHARED);
        String text;

        if (sdcardUnavailable && nandUnavailable) {
            text = mContext.getResources().getString(
                    R.string.storage_removed_message1);
        } else {
            text = mContext.getResources().getString(
                    R.string.storage_removed_message2);
        }

        TextView tv = (TextView) storageMessageView
                .findViewById(R.id.usb_cdrom_message);
        tv.setText(text);
    }

    /**
     * Opens the database on first use. The handle is static, so later instances reuse it until
     * onDestroy closes it.
     */
    private FavoritesDatabase getFavoriteDb() {
        if (favoriteDb == null)
            favoriteDb = new FavoritesDatabase(mContext);

        return favoriteDb;
    }

    private void closeFavoriteDb() {
        if (favoriteDb != null) {
            favoriteDb.close();
            favoriteDb = null;
        }
    }

    /**
     * workerStop is reset before the new thread starts. A new worker would otherwise see the stop
     * request left by the last stopWorkerThread.
     */
    private void startWorkerThread() {
        workerStop = false;
        workerThread = new StartupThread(this, "FullscreenWorker");
        workerThread.start();
    }

    private void stopWorkerThread() {
        // A queued load step must not run after the worker has been stopped.
        mHandler.removeCallbacks(loadRunnable);

        if (workerThread != null) {
            workerStop = true;
            try {
                // Blocks the UI thread until the worker returns. The worker is expected to notice
                // workerStop.
                workerThread.join();

            } catch (InterruptedException e) {
                PhotoLog.warnWithException(TAG,
                        "stopWorkerThread(): join interrupted - ", e);
            }

            workerThread = null;
        }

        // An animated move cut short by the stop must not block later moves.
        transitioning = false;
    }

    /**
     * Reads the scanner state on the calling thread. The result then goes to the handler's thread
     * through FullscreenVisibilityRunnable, where views may be changed.
     */
    final void checkMediaChanges() {
        boolean scanning = ImageUtils
                .isMediaScannerScanning(getContentResolver());
        mHandler.post(new FullscreenVisibilityRunnable(this,
                scanning));
    }

    /**
     * Chooses what to list from the preferences. Without a saved file, or on the viewer's first
     * run, every image is used, selecting the saved file when it still exists. When the last
     * browser type was 2, the favorites are tried and then all images. Any other type reloads the
     * saved album, or all images when none is saved. Each success stores the browser type, and
     * each failure shows the storage message.
     */
    final void loadImages() {
        boolean entered = false;

        noImages = false;

        entered = PhotoViewerPrefs.isPhotoViewerExecuted(mContext);

        String selectedFilePath = PhotoViewerPrefs.getPrevSelectedFilePath(mContext);

        if (selectedFilePath == null) {
            if (loadImagesFromMediaStore(
                    ";all_images_folder;%^$&#*@(!)<>?", null)) {
                PhotoViewerPrefs.setPrevEnteredBrowserType(mContext, 0);

            } else {
                noImages = true;
                slideshowRunning = false;
                showStorageStatus();
            }

        } else {
            File file = new File(selectedFilePath);
            // A saved file that no longer exists is dropped, so the loaders select index 0.
            if (!file.exists())
                selectedFilePath = null;

            if (!entered) {
                if (loadImagesFromMediaStore(
                        ";all_images_folder;%^$&#*@(!)<>?",
                        selectedFilePath)) {
                    PhotoViewerPrefs.setPrevEnteredBrowserType(mContext, 0);
                } else {
                    noImages = true;
                    slideshowRunning = false;
                    showStorageStatus();
                }

            } else {
                int type = PhotoViewerPrefs.getPrevEnteredBrowserType(mContext);

                // Type 2 is the favorites browser
                if (type == 2) {
                    if (loadImagesFromFavorites(selectedFilePath)) {
                        PhotoViewerPrefs.setPrevEnteredBrowserType(mContext, 2);

                    } else {
                        if (loadImagesFromMediaStore(
                                ";all_images_folder;%^$&#*@(!)<>?",
                                null)) {
                            PhotoViewerPrefs.setPrevEnteredBrowserType(mContext, 0);
                        } else {
                            noImages = true;
                            slideshowRunning = false;
                            showStorageStatus();
                        }
                    }

                } else {
                    String dirPath = PhotoViewerPrefs
                            .getPrevSelectedDirPath(mContext);
                    if (dirPath == null) {
                        dirPath = ";all_images_folder;%^$&#*@(!)<>?";
                    }

                    if (loadImagesFromMediaStore(dirPath, selectedFilePath)) {
                        PhotoViewerPrefs.setPrevEnteredBrowserType(mContext,
                                type);

                    } else {
                        noImages = true;
                        slideshowRunning = false;
                        showStorageStatus();
                    }
                }
            }
        }

        // Marked after every call, so only the first run takes the "every image" branch.
        PhotoViewerPrefs.markPhotoViewerExecuted(mContext);
    }

    /**
     * Saves the current file path to the preferences and refreshes the widgets. It is skipped when
     * there are no images, or when a launch by URI did not allow editing. The GIF animation and
     * the slideshow are stopped first.
     */
    private void saveCurrentImage() {
        if (noImages)
            return;

        if (launchedWithUri && !allowEdit)
            return;

        stopGifThread();
        stopSlideshow();

        ArrayList items = this.items;
        if (items != null) {
            if (currentIndex < 0 || currentIndex >= items.size())
                return;

            String selectedFilePath;

            FullscreenItem item = (FullscreenItem) items.get(currentIndex);
            if (item != null) {
                selectedFilePath = item.filePath;

                PhotoViewerPrefs.setPrevSelectedFilePath(this, selectedFilePath);
                updateWidget();
            }
        }
    }

    /**
     * Widgets are refreshed only when the viewer is not limited to a launch URI.
     */
    private void updateWidget() {
        if (!launchedWithUri || allowEdit)
            widgetProvider.refreshWidgets(this);
    }

    /**
     * Fades in the controls over 500 ms. The browse button stays invisible when the viewer was
     * launched with a URI.
     */
    final void showControls() {
        Animation anim = fadeInAnimation;
        anim.setDuration(500L);

        controlsLayout.startAnimation(anim);
        controlsLayout.setVisibility(View.VISIBLE);

        counterText.startAnimation(anim);
        counterText.setVisibility(View.VISIBLE);

        if (!launchedWithUri) {
            browseButton.startAnimation(anim);
            browseButton.setVisibility(View.VISIBLE);
        } else {
            browseButton.setVisibility(View.INVISIBLE);
        }

        controlsVisible = true;
    }

    /**
     * Fades out the controls over 500 ms and records that they are hidden.
     */
    final void hideControls() {
        Animation anim = fadeOutAnimation;
        anim.setDuration(500L);

        controlsLayout.startAnimation(anim);
        controlsLayout.setVisibility(View.INVISIBLE);

        counterText.startAnimation(anim);
        counterText.setVisibility(View.INVISIBLE);

        if (!launchedWithUri) {
            browseButton.startAnimation(anim);
            browseButton.setVisibility(View.INVISIBLE);
        } else {
            browseButton.setVisibility(View.INVISIBLE);
        }

        controlsVisible = false;
    }

    /**
     * Inflates the layout and binds the buttons. It runs both at creation and on every
     * configuration change. The slideshow icon and the controls' visibility are restored from
     * fields, so the new views match the old state.
     */
    private void initViews() {
        setContentView(R.layout.cw_fullscreen);

        imageView = (CWImageView) findViewById(R.id.fullscreen_image);
        storageMessageView = findViewById(R.id.usb_cdrom_message_layout);
        storageMessageView.setVisibility(View.GONE);

        counterText = (TextView) findViewById(R.id.fullscreen_counter);

        browseButton = (ImageButton) findViewById(R.id.browse_button);
        browseButton.setOnClickListener(this);

        controlsLayout = findViewById(R.id.controls);

        // The view with id share_button is kept as rotateButton. Its click handler rotates the
        // image.
        rotateButton = (ImageButton) findViewById(R.id.share_button);
        rotateButton.setOnClickListener(this);

        slideshowButton = (ImageButton) findViewById(R.id.slideshow_button);
        slideshowButton.setOnClickListener(this);

        attachButton = (ImageButton) findViewById(R.id.attach_button);
        attachButton.setOnClickListener(this);

        if (slideshowRunning) {
            slideshowButton.setImageResource(R.drawable.ic_btn_media_pause);
        } else {
            slideshowButton.setImageResource(R.drawable.ic_btn_media_play);
        }

        if (controlsVisible) {
            controlsLayout.setVisibility(View.VISIBLE);
            counterText.setVisibility(View.VISIBLE);

            if (!launchedWithUri) {
                browseButton.setVisibility(View.VISIBLE);
            } else {
                browseButton.setVisibility(View.INVISIBLE);
            }

        } else {
            controlsLayout.setVisibility(View.INVISIBLE);
            counterText.setVisibility(View.INVISIBLE);
            browseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both request codes reload the list around the returned file, then rebuild the slots with
     * init and update the counter. returnedFromActivity is set true only after a successful
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        returnedFromActivity = false;
        startingOtherActivity = false;

        switch (requestCode) {
        case 1000:
            if (resultCode == RESULT_OK) {
                // The crop screen returns the new image's content URI in the intent's action
                // string. Its last path segment is the media id.
                Uri uri = Uri.parse(data.getAction());
                if (uri == null) {
                    PhotoLog.warn(TAG,
                            "onActivityResult(REQUEST_CODE_CROP_IMAGE): uri is null");
                    break;
                }

                long id = ContentUris.parseId(uri);
                String filePath = ImageUtils.getFilePath(
                        getContentResolver(), ImageUtils.externalImageUri, id);

                // When the last browser was the favorites browser, the cropped copy is added to
                // the favorites first, so the favorites reload can select it.
                if (PhotoViewerPrefs.getPrevEnteredBrowserType(mContext) == 2) {
                    long retval = getFavoriteDb().addFavorite(ImageUtils.externalImageUri,
                            id);
                    ImageUtils.showResultPopup(mContext, retval);
                    loadImagesFromFavorites(filePath);
                } else {
                    loadImagesFromMediaStore(
                            PhotoViewerPrefs.getPrevSelectedDirPath(mContext),
                            filePath);
                }

                init();
                updateCounter();
                returnedFromActivity = true;
            }
            break;

        case 2000:
            if (resultCode == RESULT_OK) {
                // The browser passes both values as string extras. A slideshow starts only for the
                // exact text "true".
                String startSlideshow = data
                        .getStringExtra("start_slideshow");
                String selectedFilePath = data
                        .getStringExtra("selected_filepath");

                if (PhotoViewerPrefs.getPrevEnteredBrowserType(mContext) == 2) {
                    loadImagesFromFavorites(selectedFilePath);
                } else {
                    loadImagesFromMediaStore(
                            PhotoViewerPrefs.getPrevSelectedDirPath(mContext),
                            selectedFilePath);
                }

                init();
                updateCounter();
                returnedFromActivity = true;

                if (!noImages && startSlideshow != null
                        && startSlideshow.equals("true")) {
                    toggleSlideshow();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * The four buttons do the following: browse opens the browser for a result, the share_button
     * rotates the image clockwise, the slideshow button toggles the slideshow, and attach opens an
     * ACTION_ATTACH_DATA chooser. Each one except browse does nothing when there are no images.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.browse_button:
            saveCurrentImage();

            Intent browseIntent = new Intent(this, CWBrowser.class);
            browseIntent.putExtra("entered_from_fullscreen", "true");
            startActivityForResult(browseIntent, 2000);
            break;

        case R.id.share_button:
            if (noImages)
                return;
            if (launchedWithUri && !allowEdit)
                return;

            if (slideshowRunning) {
                if (toast == null) {
                    toast = Toast.makeText(this,
                            R.string.slideshow_running_force_stop,
                            Toast.LENGTH_SHORT);
                } else {
                    toast.setText(R.string.slideshow_running_force_stop);
                }

                toast.show();
            } else {
                // On this button press the current image is rotated clockwise.
                rotateImage(true, rotateCallback);
            }
            break;

        case R.id.slideshow_button:
            if (noImages)
                return;
            // A viewer launched with a URI never starts a slideshow.
            if (launchedWithUri)
                return;

            if (!slideshowRunning) {
                toggleSlideshow();
            } else {
                stopSlideshow();
            }
            break;

        case R.id.attach_button:
            if (noImages)
                return;
            if (slideshowRunning) {
                Toast.makeText(this, R.string.slideshow_running_force_stop,
                        Toast.LENGTH_LONG).show();
                return;
            }

            ArrayList items = this.items;
            if (items != null && currentIndex >= 0
                    && currentIndex < items.size()) {
                FullscreenItem item = (FullscreenItem) items.get(currentIndex);
                if (item == null)
                    return;

                // A null item URI falls back to a content URI built from the media id.
                Uri uri = (item.uri != null) ? item.uri : ImageUtils
                        .buildImageUri(ImageUtils.externalImageUri, item.mId);

                Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                attachIntent.setDataAndType(uri, "image/*");
                attachIntent.putExtra("mimeType", "image/*");

                try {
                    startActivity(Intent.createChooser(attachIntent,
                            getText(R.string.intent_chooser_title_attach)));

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.no_content_transfer,
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Rebuilds the views for the new orientation instead of recreating the activity. A running
     * slideshow is paused and resumed one interval later. Otherwise, an open details popup is
     * shown again for the current image.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initViews();

        if (noImages) {
            showStorageStatus();
        } else {
            hideStorageStatus();

            // slideshowRunning is cleared while resumeSlideshow stays set. Any stopSlideshow
            // during the change then keeps the wake lock and the pause icon.
            boolean slideshow = slideshowRunning;
            if (slideshow) {
                resumeSlideshow = true;
                slideshowRunning = false;
            }

            updateCounter();

            final CWImageView iv = imageView;
            // The slots are laid out again for portrait (ROTATION_0) or any other orientation
            // (ROTATION_90).
            iv.setOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? Surface.ROTATION_0
                    : Surface.ROTATION_90);
            iv.relayoutSlots();
            iv.invalidateView();

            if (slideshow) {
                mHandler.postDelayed(new SlideshowResumeRunnable(this),
                        slideshowDelay);

            } else {
                // A details popup shown before the change is shown again for the current image in
                // the new layout.
                if (ImageUtils.isDetailPopupShowing()) {
                    ArrayList items = this.items;
                    if (items != null && currentIndex >= 0
                            && currentIndex < items.size()) {
                        FullscreenItem item = (FullscreenItem) items
                                .get(currentIndex);
                        if (item == null)
                            return;

                        Uri uri = (item.uri != null) ? item.uri : ImageUtils
                                .buildImageUri(ImageUtils.externalImageUri,
                                        item.mId);
                        ImageUtils.showDetailPopup(this, uri, mHandler);
                    }
                }
            }
        }
    }

    /**
     * Resets the preferences when their stored version is not 1. A data URI on the launching
     * intent switches the viewer into launch-by-URI mode. It then creates the detectors, views,
     * wake lock, storage receiver and media observer. These are registered later in onStart, not
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;

        int versionFound = PhotoViewerPrefs.getPreferenceVersion(mContext);
        if (versionFound != 1) {
            PhotoViewerPrefs.resetPreferences(mContext);
        }

        Intent intent = getIntent();
        if (intent != null) {
            launchUri = intent.getData();
            if (launchUri != null) {
                launchedWithUri = true;
            }
        }

        gestureDetector = new GestureDetector(this,
                new FullscreenGestureListener(this));
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));

        controlsVisible = true;

        initViews();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "PhotoViewer");
        // Without reference counting, a single release frees the lock however many times
        // toggleSlideshow acquired it.
        mWakeLock.setReferenceCounted(false);

        mReceiver = new MediaReceiver(this);
        mediaObserver = new MediaObserver(this, mHandler);

        returnedFromActivity = false;

        new FullscreenCertCheckThread(this, "checkThread").start();
    }

    /**
     * Item ids 0 to 5 are matched in onOptionsItemSelected and onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, 0, Menu.NONE, R.string.item_browse)
                .setIcon(R.drawable.ic_menu_browse);

        menu.add(Menu.NONE, 1, Menu.NONE, R.string.item_delete)
                .setIcon(R.drawable.ic_menu_delete);

        menu.add(Menu.NONE, 2, Menu.NONE, R.string.item_share)
                .setIcon(R.drawable.ic_menu_share);

        menu.add(Menu.NONE, 3, Menu.NONE, R.string.item_crop).setIcon(
                R.drawable.ic_menu_crop);

        menu.add(Menu.NONE, 4, Menu.NONE, R.string.item_favorites)
                .setIcon(R.drawable.ic_menu_add_favorites);

        menu.add(Menu.NONE, 5, Menu.NONE, R.string.item_settings)
                .setIcon(R.drawable.icon_settings);

        return true;
    }

    /**
     * Called when Photo Viewer is completely shut down. Note that most of the
     * reclamation logic is inside onStop(),
     */
    @Override
    protected void onDestroy() {
        imageView.destroy();

        closeFavoriteDb();

        slideshowRunning = false;

        toast = null;

        super.onDestroy();
    }

    /**
     * Handles the six menu ids. Id 0 opens the browser, id 4 adds the current image to the
     * favorites and shows the result, id 2 shares it, id 1 shows its details popup, id 3 starts
     * cropping and id 5 opens the settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList items;

        startingOtherActivity = false;

        switch (item.getItemId()) {
        case 0:
            saveCurrentImage();

            Intent browseIntent = new Intent(this, CWBrowser.class);
            browseIntent.putExtra("entered_from_fullscreen", "true");
            startActivityForResult(browseIntent, 2000);
            return true;

        case 4:
            if (!noImages) {
                items = this.items;
                if (items != null && currentIndex >= 0
                        && currentIndex < items.size()) {
                    FullscreenItem fullscreenItem = (FullscreenItem) items
                            .get(currentIndex);

                    if (fullscreenItem != null) {
                        FavoritesDatabase db = getFavoriteDb();
                        long retval = db.addFavorite(ImageUtils.externalImageUri,
                                fullscreenItem.mId);

                        ImageUtils.showResultPopup(this, retval);
                    }
                }
            }
            return true;

        case 2:
            if (!noImages) {
                items = this.items;
                if (items != null && currentIndex >= 0
                        && currentIndex < items.size()) {
                    FullscreenItem fullscreenItem = (FullscreenItem) items
                            .get(currentIndex);
                    if (fullscreenItem == null)
                        return false;

                    Uri uri = (fullscreenItem.uri != null) ? fullscreenItem.uri
                            : ImageUtils.buildImageUri(
                                    ImageUtils.externalImageUri,
                                    fullscreenItem.mId);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    try {
                        startActivity(Intent.createChooser(shareIntent,
                                getText(R.string.intent_chooser_title_share)));

                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, R.string.no_content_transfer,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return false;

        case 1:
            if (!noImages) {
                items = this.items;
                if (items != null && currentIndex >= 0
                        && currentIndex < items.size()) {
                    FullscreenItem fullscreenItem = (FullscreenItem) items
                            .get(currentIndex);

                    if (fullscreenItem != null) {
                        Uri uri = (fullscreenItem.uri != null) ? fullscreenItem.uri
                                : ImageUtils
                                        .buildImageUri(
                                                ImageUtils.externalImageUri,
                                                fullscreenItem.mId);
                        ImageUtils.showDetailPopup(this, uri, mHandler);
                    }
                }
            }
            return true;

        case 3:
            if (!noImages) {
                items = this.items;
                if (items != null && currentIndex >= 0
                        && currentIndex < items.size()) {
                    FullscreenItem fullscreenItem = (FullscreenItem) items
                            .get(currentIndex);

                    if (fullscreenItem != null) {
                        // The view is destroyed before the crop screen starts, and
                        // startingOtherActivity is set. onStop then leaves the view alone.
                        imageView.destroy();

                        startingOtherActivity = true;

                        Uri uri = ImageUtils.buildImageUri(
                                ImageUtils.externalImageUri, fullscreenItem.mId);

                        Intent cropIntent = new Intent();
                        cropIntent
                                .setClass(this, com.gardenor.photoviewer.CropImage.class);
                        cropIntent.setData(uri);
                        startActivityForResult(cropIntent, 1000);

                        // A zero animation makes the switch to the crop screen immediate.
                        overridePendingTransition(0, 0);
                    }
                }
            }
            return true;

        case 5:
            Intent prefsIntent = new Intent(this, CWSettings.class);
            startActivity(prefsIntent);
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * In launch-by-URI mode, browse, favorites, crop and settings are hidden, and share stays
     * visible only when editing is allowed. Details, share, crop and favorites are disabled
     * without images or during a slideshow.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(0).setVisible(!launchedWithUri);
        menu.findItem(4).setVisible(!launchedWithUri);
        menu.findItem(3).setVisible(!launchedWithUri);
        menu.findItem(5).setVisible(!launchedWithUri);
        menu.findItem(2).setVisible(!launchedWithUri || allowEdit);

        menu.findItem(1).setEnabled(!noImages && !slideshowRunning);
        menu.findItem(2).setEnabled(!noImages && !slideshowRunning);
        menu.findItem(3).setEnabled(!noImages && !slideshowRunning);
        menu.findItem(4).setEnabled(!noImages && !slideshowRunning);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any pinch cut short by a pause. Otherwise onTouchEvent would keep skipping the
        // gesture detector.
        scaleInProgress = false;
        updateCounter();
    }

    /**
     * Listens for storage and scanner broadcasts and for changes below the external images URI. It
     * then resets the media state and starts the worker. onStop undoes all of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /*
         * Register media state receiver
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media broadcasts carry file-scheme data, so the filter must name the scheme to
        // match them.
        filter.addDataScheme(ContentResolver.SCHEME_FILE);

        registerReceiver(mReceiver, filter);

        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                mediaObserver);

        // Cleared here so that the first real change reported to onMediaStateChanged is not
        // mistaken for a repeat.
        mediaUnmounted = false;
        mediaScanning = false;

        startWorkerThread();
    }

    /**
     * Saves the current image and dismisses any progress dialog. The image view is destroyed
     * unless the crop screen is starting. It then releases the wake lock, stops the worker and
     * unregisters what onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        saveCurrentImage();
        returnedFromActivity = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (!startingOtherActivity)
            imageView.destroy();

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        stopWorkerThread();

        unregisterReceiver(mReceiver);

        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mediaObserver);
    }

    /**
     * Passes touches to the gesture and scale detectors. On release, either
     * moves a panned image back into place or finishes a swipe to another
     * image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // The index is recorded only when no animation is running. During a move, currentIndex may
        // already point at the next image.
        if (!transitioning && action == MotionEvent.ACTION_DOWN)
            lastTouchIndex = currentIndex;

        // During a pinch the gesture detector is skipped, but the scale detector always sees the
        // event.
        if (!scaleInProgress) {
            gestureDetector.onTouchEvent(event);
        }

        boolean retval = scaleDetector.onTouchEvent(event);

        // A release after a pinch or during a move is ignored. Otherwise, a pannable image snaps
        // back, and an armed swipe at scale 1 is completed by handleSwipeEnd.
        if (action == MotionEvent.ACTION_UP && !scaleInProgress
                && (!transitioning)) {

            final CWImageView iv = imageView;
            boolean pannable = isPannableAt(lastTouchIndex);

            if (pannable) {
                resetImagePosition();

            } else {
                if (iv.getScale() == 1.0F && swipeArmed) {
                    handleSwipeEnd();
                }
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            swipeArmed = false;
        }

        // The return value is the scale detector's, whatever the gesture detector or the release
        // handling did.
        return retval;
    }
}
