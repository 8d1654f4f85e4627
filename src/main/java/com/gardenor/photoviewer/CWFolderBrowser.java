/*
 * An Android screen that browses folders under a fixed SD card root, lists subfolders before image
 * files, and shows the current location as a breadcrumb of up to four buttons. onResume builds the
 * adapter and calls loadFolder, which starts a FolderScanThread for currentPath. Items reach the
 * folders and files lists through runnables posted to mHandler. onPause stops that thread, drops
 * the adapter and empties both lists. Navigation changes currentPath, saves it in PhotoViewerPrefs
 * and rescans. Picks, slideshow requests and errors are reported through the parent CWBrowser
 * obtained from getParent().
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs as a child of a CWBrowser: onCreate casts getParent() to it, and results, favorites
 * storage, data listeners and back handling all go through that parent.
 */
public class CWFolderBrowser extends Activity implements View.OnClickListener {

   final static String TAG = "CWFolderBrowser";

   /**
    * Root of everything browsed; every path handled here is expected to start with it and end with
    * a slash.
    */
   final static String SD_CARD_PATH = "/mnt/sdcard/";
   /**
    * Callers use SD_CARD_PATH_LEN - 1 (11) as a substring start, which keeps the slash after
    * "sdcard". Splitting then yields an empty first segment that stands for the root.
    */
   final static int SD_CARD_PATH_LEN = SD_CARD_PATH.length();

   final static int MENU_SETTINGS = 0;
   final static int MENU_SEARCH = 3;

   /**
    * The context menu ids reuse values from the options menu ids (MENU_ADD_FAVORITE and MENU_SETTINGS are
    * both 0). They stay apart only because each set is handled by its own callback.
    */
   final static int MENU_ADD_FAVORITE = 0;
   final static int MENU_REMOVE = 1;
   final static int MENU_DETAILS = 2;
   final static int MENU_START_SLIDESHOW = 5;
   final static int MENU_SHARE = 6;

   /**
    * Request code for the crop screen; it is started on the parent browser, so the parent receives
    * the crop result.
    */
   final static int REQUEST_CROP = 3000;

   /**
    * Fixed pixel widths for the whole breadcrumb row; updateButtons derives the last button's
    * width from them.
    */
   final static int PATH1_WIDTH_PORTRAIT = 480;
   final static int PATH1_WIDTH_LANDSCAPE = 800;

   CWBrowser browser;
   private ListView listView;
   FolderListAdapter adapter;
   private FolderDataObserver dataObserver;
   Context mContext;
   Activity mActivity;
   LayoutInflater mInflater;
   View statusView;
   private Animation animIn;
   private Animation animOut;

   /**
    * Current folder, for example "/mnt/sdcard/DCIM/". pathDepth, parentPath and updateButtons rely
    * on the root prefix and the trailing slash.
    */
   String currentPath = null;
   /**
    * Breadcrumb buttons. Index 0 is the root, or an up button when the path is deeper than four
    * levels; 1 to 3 show folder names.
    */
   Button[] buttons = new Button[4];
   /**
    * Folders come first in list positions and files follow; see getNameAt and getIdAt.
    */
   ArrayList<FolderEntry> folders = new ArrayList<FolderEntry>();
   ArrayList<FolderEntry> files = new ArrayList<FolderEntry>();
   /**
    * Volatile so that a value written on the UI thread by stopUpdateThread or loadFolder is seen
    * by the scan thread without locking.
    */
   volatile boolean stopRequested = false;
   /**
    * Created during activity construction on the main thread, so every runnable posted here runs
    * on the main thread.
    */
   Handler mHandler = new Handler();
   final Runnable refreshRunnable = new FolderRefreshRunnable(this);
   private Thread updateThread;

   /**
    * Null lists count as empty; for example 2 folders and 5 files give 7.
    */
   final int itemCount () {
      return (((folders != null) ? folders.size() : 0)
            + ((files != null) ? files.size() : 0));
   }

   /**
    * The clear is posted rather than done inline, so the lists change only on the main thread
    * whichever thread calls this.
    */
   final void clearLists () {
      mHandler.post(new FolderClearRunnable(this));
   }

   /**
    * Counts the root as depth 1. "/mnt/sdcard/DCIM/Camera/" gives "/DCIM/Camera/", which splits to
    * ["", "DCIM", "Camera"], so the depth is 3. The root alone splits to an empty array, which is
    * mapped to 1.
    */
   private int pathDepth () {
      String[] pathSegments = currentPath.substring(
            SD_CARD_PATH_LEN - 1, currentPath.length()).split("/");
      return (pathSegments.length == 0) ? 1 : pathSegments.length;
   }

   /**
    * Does nothing at the root. Otherwise it joins any running scan before changing currentPath,
    * persists the new path, then redraws the breadcrumb with animation and starts a new scan.
    */
   final void goUp () {
      if (SD_CARD_PATH.equals(currentPath) == false) {
         stopUpdateThread();
         ImageUtils.getDirectoryName(currentPath);
         // Must come after stopUpdateThread, so no scan is still running for the old path once
         // currentPath changes.
         currentPath = parentPath(currentPath);
         PhotoViewerPrefs.setFolderBrowserPrevDirPath(this, currentPath);
         updateButtons(currentPath, true);
         loadFolder(currentPath);
      }
   }

   final void addFolder (FolderEntry item) {
      mHandler.post(new AddFolderRunnable(this, item));
   }

   /**
    * Reports a selected image. For a pick intent it either launches the crop screen or returns the
    * image's content URI built from id. Otherwise it returns filePath under the extra
    * "selected_filepath". In every case the result is set on the parent browser.
    */
   void openSelection (String filePath, long id) {

      Uri uri;
      boolean returnFilePath = true;

      if (browser.isPickIntent()) {
         uri = ContentUris.withAppendedId(ImageUtils.externalImageUri, id);

         Intent intent = browser.getIntent();
         Bundle bundle = intent.getExtras();
         // A missing extras bundle is treated the same as having no "crop" key.
         String cropMode = (bundle != null) ? bundle.getString("crop") : null;

         if (cropMode != null) {
            Bundle newBundle = new Bundle();
            if (cropMode.equals("circle")) {
               newBundle.putString("circleCrop", "true");
            }
            Intent cropIntent = new Intent();
            cropIntent.setData(uri);
            cropIntent.setClass(this, CropImage.class);
            // The caller's extras are added after circleCrop, so a "circleCrop" key in the
            // caller's bundle overrides the one set here.
            cropIntent.putExtras(newBundle);
            cropIntent.putExtras(bundle);
            browser.startActivityForResult(cropIntent, REQUEST_CROP);
            browser.overridePendingTransition(0, 0);
            returnFilePath = false;
         } else {
            // The crop branch leaves this screen open and waits for REQUEST_CROP. This branch
            // finishes at once with the image URI as the result data.
            intent = new Intent(null, uri);
            if (bundle != null) {
               if (bundle.getBoolean("return-data")) {
                  Bitmap bmp = BitmapLoader.makeBitmap(-1, 102400, uri,
                        getContentResolver());
                  if (bmp != null) {
                     intent.putExtra("data", bmp);
                  }
               }
            }
            browser.setResult(RESULT_OK, intent);
            finish();
            returnFilePath = false;
         }
      }

      // Only false when the pick branch has already set a result, so exactly one result is
      // produced per call.
      if (returnFilePath) {
         Intent intent = new Intent();
         intent.putExtra("selected_filepath", filePath);
         browser.setResult(RESULT_OK, intent);
         finish();
      }
   }

   /**
    * Lays out the breadcrumb for path. Segments are taken after the root, and up to the last three
    * are shown as button labels. Widths are split so the row fills path1_width. With animate set,
    * the same widths are handed to a runnable posted 500 ms later instead of being applied at
    * once.
    */
   void updateButtons(String path, final boolean animate) {

      Resources res = getResources();
      int orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getOrientation();

      /**
       * screen size is taken as fixed 480x800
       */
      int path1_width;
      // ROTATION_90 and ROTATION_270 count as landscape, where the select button's width is taken
      // off the 800 pixel row; every other rotation uses 480.
      if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270) {
         path1_width = PATH1_WIDTH_PORTRAIT;
      } else {
         path1_width = PATH1_WIDTH_LANDSCAPE
               - res.getDimensionPixelSize(R.dimen.folderbtnselectsize);
      }
      final int path2_width = res.getDimensionPixelSize(R.dimen.path2width);
      final int path3_width = res.getDimensionPixelSize(R.dimen.path3width);
      final int path4_width = res.getDimensionPixelSize(R.dimen.path4width);
      // A null or empty path is drawn as the root.
      String actualPath = (path == null || path.length() == 0) ? SD_CARD_PATH : path;

      /**
       * split after removing /mnt/sdcard
       */
      String[] pathSegments = (SD_CARD_PATH.equals(actualPath)) ? new String[] { "/" }
            : actualPath.substring(SD_CARD_PATH_LEN - 1, actualPath.length())
                  .split("/");
      /**
       * "/" instead of "sdcard"
       */
      pathSegments[0] = "/";
      // pathLen counts the root as one segment, so it equals pathDepth() for the same path.
      final int pathLen = pathSegments.length;
      if (pathLen == 1) {
         setButtonVisibility(0, View.VISIBLE);
         setButtonVisibility(1, View.INVISIBLE);
         setButtonVisibility(2, View.INVISIBLE);
         setButtonVisibility(3, View.INVISIBLE);
         Drawable bg = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         buttons[0].setCompoundDrawablesWithIntrinsicBounds(bg, null, null,
               null);
         /**
          * main dir: correct the width by 10
          */
         if (animate) {
            // Root only: one button gets the full row plus 10, for example 490 in portrait.
            mHandler.postDelayed(new FolderLayoutWidthRunnable(this, path1_width + 10), 500);
         } else {
            buttons[0].setLayoutParams(new LinearLayout.LayoutParams(path1_width + 10,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else if (pathLen == 2) {
         setButtonVisibility(0, View.VISIBLE);
         setButtonVisibility(1, View.VISIBLE);
         setButtonVisibility(2, View.INVISIBLE);
         setButtonVisibility(3, View.INVISIBLE);
         Drawable bg = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         buttons[0].setCompoundDrawablesWithIntrinsicBounds(bg, null, null,
               null);
         buttons[1].setText(pathSegments[1]);
         // Every button after the first gets a -10 left margin from marginParams, so the formula
         // adds back 10 per button. With a hypothetical path2width of 100 in portrait, the second
         // button gets 480 - 100 + 20 = 400.
         final int remain_width = path1_width - path2_width + 20;
         if (animate) {
            mHandler.postDelayed(new TwoColumnLayoutRunnable(this, path2_width, remain_width), 500);
         } else {
            buttons[0].setLayoutParams(new LinearLayout.LayoutParams(path2_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[1].setLayoutParams(marginParams(remain_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else if (pathLen == 3) {
         setButtonVisibility(0, View.VISIBLE);
         setButtonVisibility(1, View.VISIBLE);
         setButtonVisibility(2, View.VISIBLE);
         setButtonVisibility(3, View.INVISIBLE);
         Drawable bg = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         buttons[0].setCompoundDrawablesWithIntrinsicBounds(bg, null, null,
               null);
         buttons[1].setText(pathSegments[1]);
         buttons[2].setText(pathSegments[2]);
         // Same scheme with three buttons: for hypothetical widths 100 and 120 in portrait, 480 -
         // 100 - 120 + 30 = 290.
         final int remain_width = path1_width - path2_width - path3_width + 30;
         if (animate) {
            mHandler.postDelayed(new ThreeColumnLayoutRunnable(this, path2_width, path3_width, remain_width), 500);
         } else {
            buttons[0].setLayoutParams(new LinearLayout.LayoutParams(path2_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[1].setLayoutParams(marginParams(path3_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[2].setLayoutParams(marginParams(remain_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else if (pathLen == 4) {
         setButtonVisibility(0, View.VISIBLE);
         setButtonVisibility(1, View.VISIBLE);
         setButtonVisibility(2, View.VISIBLE);
         setButtonVisibility(3, View.VISIBLE);
         Drawable bg = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         buttons[0].setCompoundDrawablesWithIntrinsicBounds(bg, null, null,
               null);
         buttons[1].setText(pathSegments[1]);
         buttons[2].setText(pathSegments[2]);
         buttons[3].setText(pathSegments[3]);
         // The last button absorbs the rest of the row: with hypothetical widths 100, 120 and 120,
         // 480 - 340 + 40 = 100.
         final int final_path_width = path1_width - path2_width - path3_width - path4_width + 40;
         if (animate) {
            mHandler.postDelayed(new FourLevelLayoutRunnable(this, path2_width, path3_width, path4_width, final_path_width), 500);
         } else {
            buttons[0].setLayoutParams(new LinearLayout.LayoutParams(path2_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[1].setLayoutParams(marginParams(path3_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[2].setLayoutParams(marginParams(path4_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[3].setLayoutParams(marginParams(final_path_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else if (pathLen > 4) {
         setButtonVisibility(0, View.VISIBLE);
         setButtonVisibility(1, View.VISIBLE);
         setButtonVisibility(2, View.VISIBLE);
         setButtonVisibility(3, View.VISIBLE);
         // Deeper than four levels, button 0 switches to the up background and the other three
         // show the last three folder names.
         Drawable bg = getResources()
               .getDrawable(R.drawable.custom_sel_up_btn_bg);
         buttons[0].setCompoundDrawablesWithIntrinsicBounds(bg, null, null,
               null);
         // For "/mnt/sdcard/a/b/c/d/" the segments are ["/", "a", "b", "c", "d"], pathLen is 5,
         // and the labels are b, c, d.
         buttons[1].setText(pathSegments[pathLen - 3]);
         buttons[2].setText(pathSegments[pathLen - 2]);
         buttons[3].setText(pathSegments[pathLen - 1]);
         final int final_path_width = path1_width - path2_width - path3_width - path4_width + 40;
         if (animate) {
            mHandler.postDelayed(new FourColumnLayoutRunnable(this, path2_width, path3_width, path4_width, final_path_width), 500);
         } else {
            buttons[0].setLayoutParams(new LinearLayout.LayoutParams(path2_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[1].setLayoutParams(marginParams(path3_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[2].setLayoutParams(marginParams(path4_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons[3].setLayoutParams(marginParams(final_path_width,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      }
   }

   final void addFile (FolderEntry item) {
      mHandler.post(new AddFileRunnable(this, item));
   }

   /**
    * The LinearLayout copy constructor keeps the MarginLayoutParams margins, so the result is a
    * LinearLayout param with a -10 left margin. Each button therefore overlaps its left neighbour
    * by 10 pixels.
    */
   final LinearLayout.LayoutParams marginParams (int width, int height) {
      ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
            new LinearLayout.LayoutParams(width, height));
      mlp.setMargins(-10, 0, 0, 0);
      return new LinearLayout.LayoutParams(mlp);
   }

   /**
    * Wires the four breadcrumb buttons to onClick and loads the fade animations that
    * setButtonVisibility relies on, so it must run before any updateButtons call.
    */
   private void initViews () {
      setContentView(R.layout.imagegallery);

      statusView = findViewById(R.id.status);
      statusView.setVisibility(View.GONE);

      listView = (ListView) findViewById(R.id.gallery);
      listView.setOnItemClickListener(new FolderItemClickListener(this));

      buttons[0] = (Button) findViewById(R.id.folder_path0);
      buttons[0].setOnClickListener(this);

      buttons[1] = (Button) findViewById(R.id.folder_path1);
      buttons[1].setOnClickListener(this);

      buttons[2] = (Button) findViewById(R.id.folder_path2);
      buttons[2].setOnClickListener(this);

      buttons[3] = (Button) findViewById(R.id.folder_path3);
      buttons[3].setOnClickListener(this);

      animIn=AnimationUtils.loadAnimation(this, R.anim.fade_in);
      animOut=AnimationUtils.loadAnimation(this, R.anim.fade_out);

      registerForContextMenu(listView);
   }

   /**
    * Animates only a real change, so redrawing the same depth does not flicker. Values other than
    * VISIBLE and INVISIBLE are ignored.
    */
   private void setButtonVisibility (int buttonId, int visibility) {
      if (buttons[buttonId].getVisibility() != visibility) {
         if (visibility == View.VISIBLE) {
            buttons[buttonId].startAnimation(animIn);
            buttons[buttonId].setVisibility(View.VISIBLE);
         } else if(visibility == View.INVISIBLE) {
            buttons[buttonId].startAnimation(animOut);
            buttons[buttonId].setVisibility(View.INVISIBLE);
         }
      }
   }

   /**
    * If the folder no longer exists, a GoUpRunnable is posted instead of starting a scan. A null
    * path starts nothing.
    */
   private void startFolderUpdate (String filepath) {
       if (filepath != null) {
          File f = new File(filepath);
          if (!f.exists()) {
             mHandler.post(new GoUpRunnable(this));
             return;
          }
          updateThread = new FolderScanThread(this, "FolderUpdateThread", filepath);
          updateThread.start();
       }
   }

   /**
    * Positions below the folder count index folders; the rest index files after subtracting it.
    * With 3 folders, position 4 is files[1]. Out of range positions, null lists and null entries
    * give null.
    */
   String getNameAt (int position) {
      ArrayList<FolderEntry> list2 = folders;
      ArrayList<FolderEntry> list3 = files;
      int numDirs = (list2 != null) ? list2.size() : 0;
      int numFiles = (list3 != null) ? list3.size() : 0;

      if (position < numDirs) {
         if (list2 != null) {
            FolderEntry fe = list2.get(position);
            if (fe != null) {
               return fe.mName;
            }
         }
      } else {
         if ((position - numDirs) < numFiles) {
            if (list3 != null) {
               FolderEntry fe = list3.get(position - numDirs);
               if (fe != null) {
                  return fe.mName;
               }
            }
         }
      }
      return null;
   }

   /**
    * Drops the trailing slash and cuts after the previous slash: "/mnt/sdcard/DCIM/Camera/"
    * becomes "/mnt/sdcard/DCIM/". The root maps to itself.
    */
   private String parentPath (String origPath) {
      String parentPath;
      if (SD_CARD_PATH.equals(origPath)) {
         parentPath = origPath;
      } else {
         parentPath = origPath.substring(0, origPath.length() - 1);
         int n = parentPath.lastIndexOf('/');
         parentPath = parentPath.substring(0, n + 1);
      }
      return parentPath;
   }

   /**
    * Blocks the calling thread until the scan thread ends. If the join is interrupted, the error
    * is logged and the reference is still cleared, so a later call will not join again.
    */
   final void stopUpdateThread() {
      if (updateThread != null) {
         stopRequested = true;
         try {
            updateThread.join();
         } catch (InterruptedException e) {
            PhotoLog.errorWithException(TAG,
                  "stopUpdateThread(): join interrupted - ", e);
         }
         updateThread = null;
      }
   }

   /**
    * Same indexing as getNameAt, but failures are told apart by the value returned.
    */
   long getIdAt (int position) {
      ArrayList<FolderEntry> list2 = folders;
      ArrayList<FolderEntry> list3 = files;
      int numDirs = (list2 != null) ? list2.size() : 0;
      int numFiles = (list3 != null) ? list3.size() : 0;

      if (position < numDirs) {
         if (list2 != null) {
            FolderEntry fe = list2.get(position);
            if (fe != null) {
               return fe.mId;
            }
         }
      } else {
         if ((position - numDirs) < numFiles) {
            if (list3 != null) {
               FolderEntry fe = list3.get(position - numDirs);
               if (fe != null) {
                  return fe.mId;
               }
            }
         } else {
            // -2 means the position lies past both lists; with 3 folders and 5 files that is
            // position 8 or more.
            return -2;
         }
      }
      // -3 covers a null list or a null entry at a valid position.
      return -3;
   }

   /**
    * The flag is cleared before the thread starts, so a stop left over from stopUpdateThread does
    * not end the new scan at once.
    */
   void loadFolder (String folderPath) {
      stopRequested = false;
      startFolderUpdate(folderPath);
   }

   /**
    * Posted, like hideStatusView, so the status view is only touched on the main thread.
    */
   final void showStorageStatus () {
      mHandler.post(new FolderStorageStatusRunnable(this));
   }

   final void hideStatusView () {
      mHandler.post(new HideViewRunnable(this));
   }

   /**
    * Closes this child, then lets the parent browser run its own back handling.
    */
   @Override
   public void onBackPressed() {
      finish();
      browser.onBackPressed();
   }

   /**
    * Breadcrumb taps go up as many levels as separate the tapped button from the current folder.
    * Each goUp redraws the row and restarts the scan, and the next goUp joins that scan. Button 3
    * always shows the current folder and falls to default.
    */
   @Override
   public void onClick (View v) {
      final int depth = pathDepth();
      switch (v.getId()) {
         case R.id.folder_path0:
            if (depth == 1) {
               /**
                * already at this folder
                */
            } else if (depth == 2) {
               goUp();
            } else if (depth == 3) {
               goUp();
               goUp();
            } else if (depth >= 4) {
               // At depth 4 three steps reach the root. Deeper, button 0 is the up button, and
               // three steps move to the folder just above the one labelled on button 1.
               goUp();
               goUp();
               goUp();
            }
            break;
         case R.id.folder_path1:
            if (depth == 2) {
               /**
                * already at this folder
                */
            } else if (depth == 3) {
               goUp();
            } else if (depth >= 4) {
               // Button 1 is two levels above the current folder at depth 4 and deeper.
               goUp();
               goUp();
            }
            break;
         case R.id.folder_path2:
            if (depth == 3) {
               /**
                * already at this folder
                */
            } else if (depth >= 4) {
               goUp();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Acts on the long-pressed item using the position and row id from the menu info. Folder
    * entries support favorites and slideshow. Files support favorites, remove, details and share.
    * Actions that do not match the entry's kind do nothing, and the item is always reported as
    * handled.
    */
   @Override
    public boolean onContextItemSelected (MenuItem item) {
        int position;
        long id;
        boolean isDir;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        id = info.id;
        position = info.position;

        isDir = adapter.isDirectory(position);

        switch (item.getItemId()) {
            case MENU_ADD_FAVORITE: {
                if (isDir) {
                    /**
                     * folder
                     */
                    String dirPath = (String) adapter.getItem(position);
                    // Folders are added through an async task keyed by path; files are added
                    // directly by image id and the result is shown at once.
                    new AddToFavoritesTask(mContext, browser.getFavoriteDb(),
                            new FolderBrowserCallback(this)).execute(new String[] { dirPath });
                } else {
                    /**
                     * thumbs
                     */
                    FavoritesDatabase favorites = browser.getFavoriteDb();
                    long result = favorites.addFavorite(ImageUtils.externalImageUri, id);
                    ImageUtils.showResultPopup(this, result);
                }
                break;
            }
            case MENU_REMOVE: {
                if (isDir == false) {
                    // The removal runs only after the user confirms the dialog.
                    ImageUtils.showCancelConfirmDialog(this, mHandler,
                            new FolderRemoveItemRunnable(this, id, position));
                }
                break;
            }
            case MENU_DETAILS: {
                if (isDir == false) {
                    ImageUtils.showDetailPopup(this,
                            ImageUtils.buildImageUri(ImageUtils.externalImageUri, id), mHandler);
                }
                break;
            }
            case MENU_START_SLIDESHOW: {
                if (isDir) {
                    // The scan is stopped before the content query runs.
                    stopUpdateThread();
                    String dirPath = (String) adapter.getItem(position);
                    Cursor c = null;
                    boolean result = false;
                    try {
                        String[] cols = new String[] {
                              Images.Media._ID
                        };
                        // images directly inside the folder, not in its subfolders
                        String whereClause = Images.Media.DATA + " LIKE ?";
                        whereClause += " AND ";
                        whereClause += Images.Media.DATA + " NOT LIKE ?";
                        // For dirPath "/mnt/sdcard/DCIM/", "/mnt/sdcard/DCIM/a.jpg" matches both
                        // patterns, while "/mnt/sdcard/DCIM/Camera/b.jpg" fails the second one.
                        String[] whereArgs = new String[] {
                              dirPath + "%", dirPath + "%/%"
                        };
                        c = getContentResolver().query(
                              ImageUtils.externalImageUri, cols,
                              whereClause, whereArgs,
                              Images.Media.DATA + " ASC");
                        // Only whether at least one row exists matters; the cursor is closed in
                        // finally either way.
                        if (c != null && c.moveToFirst() && c.getCount() > 0) {
                           result = true;
                        }
                    } catch (Exception e) {
                        PhotoLog.error(TAG, "onContextItemSelected(): "
                              + "could not get cursor from database - "
                              + e);
                    } finally {
                        if (c != null) {
                           c.close();
                        }
                    }
                    // The chosen folder is saved in prefs and the parent receives
                    // "start_slideshow". A folder with no direct images only shows a toast and
                    // stays open.
                    if (result) {
                        PhotoViewerPrefs.setPrevSelectedDirPath(mContext, dirPath);
                        Intent intent = new Intent();
                        intent.putExtra("start_slideshow", "true");
                        browser.setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.no_images_to_slideshow,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case MENU_SHARE: {
                if (isDir == false) {
                    // Without an app that handles ACTION_SEND, the chooser start fails and a toast
                    // is shown instead.
                    Uri uri = ImageUtils.buildImageUri(ImageUtils.externalImageUri, id);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(Intent.createChooser(intent,
                                getText(R.string.send_to)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, R.string.no_way_to_share_image,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

   /**
    * Restores the last browsed folder from prefs; on first run it falls back to the root and saves
    * it.
    */
   @Override
   protected void onCreate (Bundle icicle) {
      super.onCreate(icicle);
      mContext = this;
      mActivity = this;
      browser = (CWBrowser) getParent();
      mInflater = LayoutInflater.from(this);
      initViews();
      currentPath = PhotoViewerPrefs.getFolderBrowserPrevDirPath(this);
      if (currentPath == null) {
         currentPath = SD_CARD_PATH;
         PhotoViewerPrefs.setFolderBrowserPrevDirPath(this, currentPath);
      }
   }

   /**
    * The header comes from the row view's tag. Folder rows get two items and file rows get four,
    * matching the kinds onContextItemSelected acts on.
    */
   @Override
   public void onCreateContextMenu (ContextMenu menu, View v,
         ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      int position = info.position;
      if (adapter.isDirectory(position)) {
         /**
          * folder
          */
         String headerTitle = info.targetView.getTag().toString();
         // The all-images row carries a fixed marker tag, which is replaced by the localized
         // title.
         if (headerTitle.equals(";all_images_folder;%^$&#*@(!)<>?")) {
            headerTitle = getResources().getString(R.string.all_images);
         }
         menu.setHeaderTitle(headerTitle);
         menu.add(Menu.NONE, MENU_ADD_FAVORITE, Menu.NONE, R.string.menu_info);
         menu.add(Menu.NONE, MENU_START_SLIDESHOW, Menu.NONE, R.string.menu_start_slideshow);
      } else {
         /**
          * thumbs
          */
         menu.setHeaderTitle(info.targetView.getTag().toString());
         menu.add(Menu.NONE, MENU_ADD_FAVORITE, Menu.NONE, R.string.menu_info);
         menu.add(Menu.NONE, MENU_DETAILS, Menu.NONE, R.string.menu_set_as);
         menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_send_to);
         menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.menu_delete);
      }
   }

   /**
    * The ids match onOptionsItemSelected, which handles only these two entries.
    */
   @Override
   public boolean onCreateOptionsMenu (Menu menu) {
      super.onCreateOptionsMenu(menu);
      menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, android.R.string.search_go)
            .setIcon(R.drawable.icon_search);
      menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
           .setIcon(R.drawable.icon_settings);
      return true;
   }

   @Override
   protected void onDestroy () {
      super.onDestroy();
   }

    /**
     * Returns false for unknown ids so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTINGS: {
                Intent intent = new Intent(this, CWSettings.class);
                startActivity(intent);
                return true;
            }
            case MENU_SEARCH: {
                onSearchRequested();
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes onResume: the scan ends first, then the adapter and lists are dropped and the parent
     * stops notifying the data observer. Nothing is held while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Joins on the UI thread, so pausing waits until the scan thread exits.
        stopUpdateThread();
        adapter = null;
        listView.setAdapter(null);
        if (folders != null) {
            folders.clear();
        }
        if (files != null) {
            files.clear();
        }
        if (dataObserver != null) {
            browser.removeListener(dataObserver);
            dataObserver = null;
        }
    }

   /**
    * Rebuilds what onPause tore down: it redraws the breadcrumb, makes a new adapter, rescans
    * currentPath from scratch and registers a fresh observer with the parent.
    */
   @Override
   public void onResume() {
      super.onResume();
      updateButtons(currentPath, true);
      // Records this folder browser (type 0) as the last browser the user entered.
      PhotoViewerPrefs.setPrevEnteredBrowserType(this, 0);
      adapter = new FolderListAdapter(this);
      listView.setAdapter(adapter);
      loadFolder(currentPath);
      dataObserver = new FolderDataObserver(this);
      browser.addListener(dataObserver);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }
}
