/*
 * Shows a photo browser inside a parent CWBrowser with two views: a folder list and, once a folder
 * is picked, a thumbnail grid for that folder. Entering either view clears the other view's items
 * and caches, stops any running loader threads, and starts new ones through dispatchUpdate. Worker
 * threads return their results by posting small runnables to mHandler, so the shared lists and
 * caches change only on the main thread. The volatile stop flags are raised and the threads joined
 * before each new load, then reset inside dispatchUpdate. onResume rebuilds the view from
 * currentPath, and onPause tears it all down again.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import com.gardenor.os.Environment;
import android.os.Handler;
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives clicks from both navigation buttons, but only the root button acts on them.
 */
public class CWThumbBrowser extends Activity implements View.OnClickListener {
   private static final String TAG = "CWThumbBrowser";

   /**
    * Display rotation, read once in onCreate. It is static, so every instance sees the last value
    * read; updatePathBar uses the landscape widths for ROTATION_90 and ROTATION_270.
    */
   static int orientation = 0;
   /**
    * Worker for the folder or file list; replaced on every load and set to null once it has been
    * joined.
    */
   private Thread updateThread;
   /**
    * Worker for thumbnails, stopped separately by stopThumbThread.
    */
   private Thread thumbUpdateThread;
   private ThumbMediaListener mediaListener;
   CWBrowser browser;
   View statusView;
   ThumbAdapter dirAdapter;
   ThumbBrowserAdapter fileAdapter;
   Activity mActivity;
   Context mContext;
   LayoutInflater mInflater;
   private Animation fadeInAnimation;
   private Animation fadeOutAnimation;
   ListView dirList;
   GridView fileGrid;
   /**
    * Index 0 is the root button and index 1 the current-folder button, as bound in initViews.
    */
   Button[] navButtons = new Button[2];
   /**
    * Null or the root marker means the folder list; any other value is a folder shown in the grid.
    * It is restored from preferences in onCreate.
    */
   String currentPath = null;
   int fileCount = 0;
   HashMap bucketNames = new HashMap<>();
   int first = 0;
   int last = 0;
   ArrayList dirItems = new ArrayList<>();
   HashMap dirThumbCache = new HashMap<>();
   ArrayList fileItems = new ArrayList<>();
   HashMap fileThumbCache = new HashMap<>();
   /**
    * Volatile because loader threads read these flags while the main thread raises them in
    * stopUpdateThread and stopThumbThread.
    */
   volatile boolean fileStopFlag = false;
   volatile boolean thumbStopFlag = false;
   /**
    * Created during construction on the main thread, so everything posted to it runs there, where
    * the lists, caches and adapters are changed.
    */
   Handler mHandler = new Handler();
   final Runnable updateListRunnable = new DirListRefresher(this);
   final Runnable updateGridRunnable = new FileGridRefresher(this);

   void updateDirThumbList(int first, int last) {
      // Stored so that stopThumbThread can later find and join it.
      thumbUpdateThread = new DirThumbLoaderThread(this, "ThumbUpdateThread_DirThumbAll", first, last);
      thumbUpdateThread.start();
   }

   /**
    * Starts the list or thumbnail update matching the given request code.
    */
   final void dispatchUpdate(int what, String dirPath, int first, int last) {
      // Both flags are cleared before any new thread starts. refreshFileList and refreshDirList
      // call stopUpdateThread first, which leaves the flags raised after joining.
      fileStopFlag = false;
      thumbStopFlag = false;
      // Codes 1000 and 1001 load folders and their thumbnails, and 2000 and 2001 load files and
      // their thumbnails. Any other code only clears the flags.
      switch (what) {
         case 1000:
            updateDirList();
            break;
         case 1001:
            updateDirThumbList(first, last);
            break;
         case 2000:
            updateFileList(dirPath);
            break;
         case 2001:
            updateFileThumbList(dirPath, first, last);
            break;
         default:
            break;
      }
   }

   /**
    * Called from loader threads; the bitmap is stored by a runnable on the main thread, not here.
    */
   void postDirThumb(long id, Bitmap bitmap) {
      mHandler.post(new DirThumbCachePutRunnable(this, id, bitmap));
   }

   /**
    * Each found item is added on the main thread with one post per item, in the order posted.
    */
   void postFileItem(FileItem fileItem) {
      mHandler.post(new ThumbListAdder(this, fileItem));
   }

   void postDirItem(ThumbDirInfo dirItem) {
      mHandler.post(new FolderAddTask(this, dirItem));
   }

   private void updateFileList(String dirPath) {
      // A null path or the root marker never starts a thread; a runnable posted to the main thread
      // handles the view instead.
      if (dirPath == null) {
         PhotoLog.warn(TAG, "updateFileList(): dirPath is null");
         mHandler.post(new NullPathDirViewRunnable(this));
      } else if (dirPath.equals(";root_folder;%^$&#*@(!)<>?")) {
         PhotoLog.warn(TAG, "updateFileThumbList(): dirPath is root dir");
         mHandler.post(new RootPathDirViewRunnable(this));
      } else if (!dirPath.equals(";all_images_folder;%^$&#*@(!)<>?") && !new File(dirPath).exists()) {
         PhotoLog.warn(TAG, "updateFileList(): dirPath(" + dirPath + ") does not exist");
         mHandler.post(new MissingPathDirViewRunnable(this));
      } else {
         // The list thread and the thumbnail thread start together, with -1 passed for both
         // thumbnail bounds.
         updateThread = new FileListUpdateThread(this, "ThumbUpdateThread_FileAll", dirPath);
         updateThread.start();
         updateFileThumbList(dirPath, -1, -1);
      }
   }

   private void updateFileThumbList(String dirPath, int first, int last) {
      // Runs the same checks as updateFileList, but a failing path is only logged at debug level
      // and nothing is posted.
      if (dirPath == null) {
         PhotoLog.debug(TAG, "updateFileThumbList(): dirPath is null");
      } else if (dirPath.equals(";root_folder;%^$&#*@(!)<>?")) {
         PhotoLog.debug(TAG, "updateFileThumbList(): dirPath is root dir");
      } else if (!dirPath.equals(";all_images_folder;%^$&#*@(!)<>?") && !new File(dirPath).exists()) {
         PhotoLog.debug(TAG, "updateFileThumbList(): dirPath(" + dirPath + ") does not exist");
      } else {
         thumbUpdateThread = new FileThumbLoaderThread(this, "ThumbUpdateThread_FileThumbAll", dirPath, first, last);
         thumbUpdateThread.start();
      }
   }

   /**
    * Hands the picked image back to the caller, cropping it first if requested.
    */
   void returnSelectedImage(String filePath, long id) {
      // Stays 1 unless a pick request is answered below. In that case it becomes 0 and the plain
      // file-path result is skipped.
      int returnPath = 1;
      if (browser.isPickIntent()) {
         // The id is appended to the external image content URI; for example, id 42 gives that URI
         // ending in /42.
         Uri uri = ContentUris.withAppendedId(ImageUtils.externalImageUri, id);
         Bundle extras = browser.getIntent().getExtras();
         String crop;
         if (extras != null) {
            crop = extras.getString("crop");
         } else {
            crop = null;
         }
         // Any crop value sends the image to CropImage first, and only "circle" also sets
         // circleCrop. Because the caller's extras are added afterwards, a circleCrop key among
         // them would replace it.
         if (crop != null) {
            Bundle bundle = new Bundle();
            if (crop.equals("circle")) {
               bundle.putString("circleCrop", "true");
            }
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setClass(this, CropImage.class);
            intent.putExtras(bundle);
            intent.putExtras(extras);
            // The crop request is started from the parent browser, so its result comes back there
            // under REQUEST_CROP.
            browser.startActivityForResult(intent, CWFolderBrowser.REQUEST_CROP);
            browser.overridePendingTransition(0, 0);
            returnPath = 0;
         } else {
            Intent intent = new Intent(null, uri);
            // With return-data set, a decoded bitmap is attached as "data". If decoding returns
            // null, only the URI is returned.
            if (extras != null && extras.getBoolean("return-data")) {
               Bitmap bitmap = BitmapLoader.makeBitmap(-1, 102400, uri, getContentResolver());
               if (bitmap != null) {
                  intent.putExtra("data", bitmap);
               }
            }
            // The result is set on the parent activity from getParent(), not on this one.
            browser.setResult(RESULT_OK, intent);
            finish();
            returnPath = 0;
         }
      }
      // Reached for requests that are not pick intents: the caller gets the chosen path under
      // "selected_filepath".
      if (returnPath != 0) {
         Intent intent = new Intent();
         intent.putExtra("selected_filepath", filePath);
         browser.setResult(RESULT_OK, intent);
         finish();
      }
   }

   /**
    * Shows the navigation buttons for the given path and sizes them to the screen.
    */
   private void updatePathBar(String dirPath, boolean delayed) {
      Resources resources = getResources();
      int barWidth;
      // Portrait uses the full portrait width, while landscape subtracts the select-button size
      // from the landscape width.
      if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270) {
         barWidth = CWFolderBrowser.PATH1_WIDTH_PORTRAIT;
      } else {
         barWidth = CWFolderBrowser.PATH1_WIDTH_LANDSCAPE - resources.getDimensionPixelSize(R.dimen.folderbtnselectsize);
      }
      int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.path2width);
      String[] pathParts;
      // Null and the root marker give only the root button. Every other path adds a second label:
      // the current-folder text, an SD card slot name, or the directory's own name.
      if (dirPath != null && !dirPath.equals(";root_folder;%^$&#*@(!)<>?")) {
         if (dirPath.equals(";all_images_folder;%^$&#*@(!)<>?")) {
            pathParts = new String[]{"/", getResources().getString(R.string.current_folder)};
         } else if (dirPath.equals(CWFolderBrowser.SD_CARD_PATH)) {
            pathParts = new String[]{"/", getResources().getString(R.string.sd_card_slot)};
         } else if (dirPath.equals(Environment.getSdcardStorageDirectory().getPath() + "/")) {
            pathParts = new String[]{"/", getResources().getString(R.string.sd_card_slot2)};
         } else {
            pathParts = new String[]{"/", ImageUtils.getDirectoryName(dirPath)};
         }
      } else {
         pathParts = new String[]{"/"};
      }
      int length = pathParts.length;
      if (length == 1) {
         setNavButtonVisibility(0, View.VISIBLE);
         setNavButtonVisibility(1, View.INVISIBLE);
         Drawable drawable = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         navButtons[0].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
         // The single root button gets the whole bar width plus 10 pixels.
         int width = barWidth + 10;
         // When delayed, the width is applied 500 ms later by a posted runnable instead of right
         // away.
         if (delayed) {
            mHandler.postDelayed(new ColumnWidthRunnable(this, width), 500L);
         } else {
            navButtons[0].setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else if (length == 2) {
         setNavButtonVisibility(0, View.VISIBLE);
         setNavButtonVisibility(1, View.VISIBLE);
         Drawable drawable = getResources().getDrawable(R.drawable.custom_selbtn_bg);
         navButtons[0].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
         navButtons[1].setText(pathParts[1]);
         // The folder button takes what the root button leaves plus 20 pixels, and createNavParams
         // pulls it 10 pixels left over the root button. If barWidth were 300 and path2width 80,
         // the buttons would be 80 and 240 wide.
         int width = barWidth - dimensionPixelSize + 20;
         if (delayed) {
            mHandler.postDelayed(new ColumnWidthsRunnable(this, dimensionPixelSize, width), 500L);
         } else {
            navButtons[0].setLayoutParams(new LinearLayout.LayoutParams(dimensionPixelSize, LinearLayout.LayoutParams.WRAP_CONTENT));
            navButtons[1].setLayoutParams(createNavParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      }
   }

   void openDirItem(int pos) {
      // Does nothing before an adapter exists or when the position yields no item.
      if (dirAdapter != null) {
         ThumbDirInfo dirItem = (ThumbDirInfo) dirAdapter.getItem(pos);
         if (dirItem != null) {
            // currentPath is set first so that a later onResume returns to this folder.
            currentPath = dirItem.dirPath;
            setContentViewAsFileView(dirItem.dirPath);
         }
      }
   }

   /**
    * Trimming runs on the main thread, and first and last are passed through unchanged.
    */
   void trimDirThumbCache(int first, int last) {
      mHandler.post(new FolderCacheTrimmer(this, first, last));
   }

   void postFileThumb(long id, Bitmap bitmap) {
      mHandler.post(new FileThumbCachePutRunnable(this, id, bitmap));
   }

   private void refreshFileList(String dirPath) {
      // Joins the running workers before dispatchUpdate clears the stop flags, so the old threads
      // have ended before the new ones read the flags.
      stopUpdateThread();
      dispatchUpdate(2000, dirPath, -1, -1);
   }

   final void trimFileThumbCache(int first, int last) {
      mHandler.post(new ThumbCacheTrimmer(this, first, last));
   }

   private void setContentViewAsFileView(String dirPath) {
      fileAdapter = new ThumbBrowserAdapter(this);
      if (fileAdapter == null) {
         setContentViewAsDirView();
      } else {
         // The path bar is sized at once here, unlike the delayed sizing used for the folder view.
         updatePathBar(dirPath, false);
         ArrayList dirItems = this.dirItems;
         if (dirItems != null) {
            dirItems.clear();
         }
         HashMap dirThumbCache = this.dirThumbCache;
         if (dirThumbCache != null) {
            dirThumbCache.clear();
         }
         if (dirAdapter != null) {
            dirAdapter.refresh();
         }
         // Detaching the adapter and hiding the list leaves the grid as the only visible view,
         // which is what onClick and the context menu handlers test.
         dirList.setAdapter(null);
         dirAdapter = null;
         dirList.setVisibility(View.GONE);
         ArrayList fileItems = this.fileItems;
         if (fileItems != null) {
            fileItems.clear();
         }
         HashMap map = fileThumbCache;
         if (map != null) {
            map.clear();
         }
         // fileCount restarts at 0 together with the emptied file list and cache.
         fileCount = 0;
         fileGrid.setVisibility(View.VISIBLE);
         fileGrid.setAdapter(fileAdapter);
         // Loading starts only after the grid has its new adapter and the old data is gone.
         refreshFileList(dirPath);
         registerForContextMenu(fileGrid);
         // Saved so that the next onCreate reopens this folder.
         PhotoViewerPrefs.setThumbBrowserPrevDirPath(this, dirPath);
      }
   }

   /**
    * Layout params overlapping the previous navigation button by 10 pixels.
    */
   final LinearLayout.LayoutParams createNavParams(int width, int height) {
      // Wrapping in MarginLayoutParams allows the negative left margin to be set, and the
      // LinearLayout copy constructor keeps that margin.
      ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new LinearLayout.LayoutParams(width, height));
      params.setMargins(-10, 0, 0, 0);
      return new LinearLayout.LayoutParams(params);
   }

   private void initViews() {
      setContentView(R.layout.cw_thumb_browser);
      statusView = findViewById(R.id.thumb_status);
      // The status view starts hidden; showStorageStatus and hideStorageStatus change it later
      // through posted runnables.
      statusView.setVisibility(View.GONE);
      navButtons[0] = (Button) findViewById(R.id.thumb_nav_root);
      navButtons[0].setOnClickListener(this);
      navButtons[1] = (Button) findViewById(R.id.thumb_nav_folder);
      navButtons[1].setOnClickListener(this);
      fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      // Neither adapter exists until onResume chooses a view.
      dirAdapter = null;
      dirList = (ListView) findViewById(R.id.thumb_dir_list);
      dirList.setOnItemClickListener(new ThumbItemClickListener(this));
      dirList.setOnScrollListener(new ThumbScrollListener(this));
      fileAdapter = null;
      fileGrid = (GridView) findViewById(R.id.thumb_file_grid);
      fileGrid.setOnItemClickListener(new ThumbItemOpenListener(this));
      fileGrid.setOnScrollListener(new PhotoScrollListener(this));
   }

   final void stopThumbThread() {
      if (thumbUpdateThread != null) {
         // Raises the flag, then blocks the calling thread until the worker ends. If the join is
         // interrupted, the reference is still dropped without waiting further.
         thumbStopFlag = true;
         try {
            thumbUpdateThread.join();
         } catch (InterruptedException e) {
            PhotoLog.warnWithException(TAG, "stopUpdateThumbThread(): join interrupted - ", e);
         }
         thumbUpdateThread = null;
      }
   }

   private void setNavButtonVisibility(int index, int visibility) {
      // The fade runs only on a real change. Only VISIBLE and INVISIBLE are handled; any
      // other value is ignored.
      if (navButtons[index].getVisibility() != visibility) {
         if (visibility == View.VISIBLE) {
            navButtons[index].startAnimation(fadeInAnimation);
            navButtons[index].setVisibility(View.VISIBLE);
         } else if (visibility == View.INVISIBLE) {
            navButtons[index].startAnimation(fadeOutAnimation);
            navButtons[index].setVisibility(View.INVISIBLE);
         }
      }
   }

   final void stopUpdateThread() {
      if (updateThread != null) {
         // The list thread is stopped first, then the thumbnail thread. Both flags stay raised
         // until dispatchUpdate clears them.
         fileStopFlag = true;
         try {
            updateThread.join();
         } catch (InterruptedException e) {
            PhotoLog.warnWithException(TAG, "stopUpdateThread(): join interrupted - ", e);
         }
         updateThread = null;
      }
      stopThumbThread();
   }

   private void updateDirList() {
      updateThread = new DirListUpdater(this, "ThumbUpdateThread_DirAll");
      updateThread.start();
   }

   private void refreshDirList() {
      stopUpdateThread();
      dispatchUpdate(1000, null, -1, -1);
   }

   final void clearFileItems() {
      mHandler.post(new ThumbListClearer(this));
   }

   final void showStorageStatus() {
      mHandler.post(new StorageStatusRunnable(this));
   }

   final void setContentViewAsDirView() {
      // The root marker makes onResume and updatePathBar treat the current view as the folder
      // list.
      currentPath = ";root_folder;%^$&#*@(!)<>?";
      // Delayed sizing: the button widths are set 500 ms later.
      updatePathBar(currentPath, true);
      dirAdapter = new ThumbAdapter(this);
      if (dirAdapter == null) {
         PhotoLog.warn(TAG, "setContentViewAsDirView(): dir adapter is null");
      } else {
         ArrayList fileItems = this.fileItems;
         if (fileItems != null) {
            fileItems.clear();
         }
         HashMap map = fileThumbCache;
         if (map != null) {
            map.clear();
         }
         fileCount = 0;
         if (fileAdapter != null) {
            fileAdapter.refresh();
         }
         fileGrid.setAdapter(null);
         fileAdapter = null;
         fileGrid.setVisibility(View.GONE);
         ArrayList dirItems = this.dirItems;
         if (dirItems != null) {
            dirItems.clear();
         }
         HashMap dirThumbCache = this.dirThumbCache;
         if (dirThumbCache != null) {
            dirThumbCache.clear();
         }
         dirList.setVisibility(View.VISIBLE);
         dirList.setAdapter(dirAdapter);
         // Starts the folder load through code 1000 after stopping any running workers.
         refreshDirList();
         registerForContextMenu(dirList);
         // Stores the root marker, so the next onCreate restores the folder list.
         PhotoViewerPrefs.setThumbBrowserPrevDirPath(this, currentPath);
      }
   }

   final void clearFileThumbCache() {
      mHandler.post(new ThumbCacheClearer(this));
   }

   final void hideStorageStatus() {
      mHandler.post(new HideStorageStatusRunnable(this));
   }

   @Override
   public void onBackPressed() {
      // Finishes this activity, then passes the back press on to the parent browser.
      finish();
      browser.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.thumb_nav_root:
            // The root button acts only while the grid is shown. In the folder list, and for the
            // folder button, clicks do nothing.
            if (fileGrid.getVisibility() == View.VISIBLE) {
               setContentViewAsDirView();
            }
            break;
         default:
            break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The visible view decides whether this position indexes folders or files.
      int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
      if (dirList.getVisibility() == View.VISIBLE) {
         ThumbDirInfo dirItem = (ThumbDirInfo) dirAdapter.getItem(position);
         if (dirItem == null) {
            PhotoLog.warn(TAG, "onContextItemSelected(): listItem(dir) is null");
            return false;
         }
         String dirPath = dirItem.dirPath;
         // These item ids match those added in onCreateContextMenu: 0 and 5 for folders.
         switch (item.getItemId()) {
            case 0:
               {
                  // Adds the folder to the favorites database in the background, and
                  // ThumbBrowserCallback receives the outcome.
                  new AddToFavoritesTask(mContext, browser.getFavoriteDb(), new ThumbBrowserCallback(this)).execute(new String[]{dirPath});
                  break;
               }
            case 5:
               {
                  // Workers are stopped before finishing. The chosen folder is saved, and the
                  // parent gets a start_slideshow result.
                  stopUpdateThread();
                  PhotoViewerPrefs.setPrevSelectedDirPath(mContext, dirPath);
                  Intent intent = new Intent();
                  intent.putExtra("start_slideshow", "true");
                  browser.setResult(RESULT_OK, intent);
                  finish();
                  break;
               }
            default:
               break;
         }
      } else if (fileGrid.getVisibility() == View.VISIBLE) {
         FileItem fileItem = (FileItem) fileAdapter.getItem(position);
         if (fileItem == null) {
            PhotoLog.warn(TAG, "onContextItemSelected(): listItem(file) is null");
            return false;
         }
         long imageId = fileItem.mId;
         String filePath = fileItem.filePath;
         // File ids 0, 1, 2, 3, 4 and 6 come from onCreateContextMenu.
         switch (item.getItemId()) {
            case 0:
               ImageUtils.showResultPopup(this, browser.getFavoriteDb().addFavorite(ImageUtils.externalImageUri, imageId));
               break;
            case 1:
               // Deletion runs only after the user confirms; the task gets the grid position as
               // well as the image id.
               ImageUtils.showConfirmDialog(this, mHandler, new ItemDeleteTask(this, imageId, position));
               break;
            case 2:
               ImageUtils.showDetailPopup(this, ImageUtils.buildImageUri(ImageUtils.externalImageUri, imageId), mHandler);
               break;
            case 3:
            case 4:
               // Ids 3 and 4 share this call, with the direction flag false for 3 and true for 4;
               // ItemRefreshTask is passed for this image.
               ImageUtils.rotateImage(this, item.getItemId() != 3, imageId, mHandler, new ItemRefreshTask(this, imageId));
               break;
            case 6:
               {
                  Intent intent = new Intent();
                  intent.setAction(Intent.ACTION_SEND);
                  intent.setType("image/*");
                  intent.putExtra(Intent.EXTRA_STREAM, ImageUtils.buildImageUri(ImageUtils.externalImageUri, imageId));
                  try {
                     // If no app can take the shared image, a short toast is shown instead.
                     startActivity(Intent.createChooser(intent, getText(R.string.send_to)));
                     break;
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(this, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
                     break;
                  }
               }
            default:
               break;
         }
      }
      // Returns true for any id, even one that no case handles, once the item exists.
      return true;
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // The cast requires this activity to be hosted by a CWBrowser, since results, favorites and
      // media listeners all go through it.
      browser = (CWBrowser) getParent();
      mContext = this;
      mActivity = this;
      mInflater = LayoutInflater.from(this);
      initViews();
      // Only the path is restored here; the views are filled in onResume.
      currentPath = PhotoViewerPrefs.getThumbBrowserPrevDirPath(this);
      orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      super.onCreateContextMenu(menu, view, info);
      int position = ((AdapterView.AdapterContextMenuInfo) info).position;
      if (dirList.getVisibility() == View.VISIBLE) {
         ThumbDirInfo dirItem = (ThumbDirInfo) dirAdapter.getItem(position);
         if (dirItem != null) {
            String dirName = ImageUtils.getDirectoryName(dirItem.dirPath);
            // The all-images marker is shown as the current-folder string instead of its raw text.
            menu.setHeaderTitle(dirName.equals(";all_images_folder;%^$&#*@(!)<>?") ? getResources().getString(R.string.current_folder)
                  : dirName);
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_info);
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_start_slideshow);
         }
      } else if (fileGrid.getVisibility() == View.VISIBLE) {
         FileItem fileItem = (FileItem) fileAdapter.getItem(position);
         if (fileItem != null) {
            menu.setHeaderTitle(ImageUtils.getBaseName(fileItem.filePath));
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_info);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_set_as);
            menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_send_to);
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.rotate_90_CCW);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.rotate_90_CW);
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_delete);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // Ids 3 and 0 are handled in onOptionsItemSelected.
      menu.add(Menu.NONE, 3, Menu.NONE, android.R.string.search_go).setIcon(R.drawable.icon_search);
      menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_settings).setIcon(R.drawable.icon_settings);
      return true;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case 0:
            startActivity(new Intent(this, CWSettings.class));
            handled = true;
            break;
         case 3:
            {
               onSearchRequested();
               handled = true;
               break;
            }
         default:
            handled = false;
            break;
      }
      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Blocks until both workers have ended, before the data they fill is cleared below.
      stopUpdateThread();
      dirList.setAdapter(null);
      fileGrid.setAdapter(null);
      dirAdapter = null;
      fileAdapter = null;
      fileCount = 0;
      // bucketNames is cleared only here, not when switching views.
      HashMap bucketNames = this.bucketNames;
      if (bucketNames != null) {
         bucketNames.clear();
      }
      ArrayList dirItems = this.dirItems;
      if (dirItems != null) {
         dirItems.clear();
      }
      HashMap dirThumbCache = this.dirThumbCache;
      if (dirThumbCache != null) {
         dirThumbCache.clear();
      }
      ArrayList fileItems = this.fileItems;
      if (fileItems != null) {
         fileItems.clear();
      }
      HashMap map = fileThumbCache;
      if (map != null) {
         map.clear();
      }
      // Unregisters the listener added in onResume, so the browser stops notifying this paused
      // activity.
      if (mediaListener != null) {
         browser.removeListener(mediaListener);
         mediaListener = null;
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Records this browser type as 1 in preferences.
      PhotoViewerPrefs.setPrevEnteredBrowserType(this, 1);
      // currentPath survives a pause, so the activity reopens either the same folder or the folder
      // list.
      if (currentPath != null && !";root_folder;%^$&#*@(!)<>?".equals(currentPath)) {
         setContentViewAsFileView(currentPath);
      } else {
         setContentViewAsDirView();
      }
      // A new listener is created on each resume and removed again in onPause.
      mediaListener = new ThumbMediaListener(this);
      browser.addListener(mediaListener);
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
