/*
 * Adapter over CWFolderBrowser's folders and files lists, shown as one sequence with folders
 * first. The count, items and ids come from the browser's itemCount, getNameAt and getIdAt.
 * getView reads the two lists directly and binds a title and an icon: a folder or root-folder icon
 * for directories, or an icon picked by extension for files. The browser owns both lists, and
 * refresh must follow any change so the view reads them again.
 */
package com.gardenor.photoviewer;

import com.gardenor.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 *@class FolderListAdapter
 *@brief 文件夹适配器.
 *@function getCount()
 *@function getItem()
 *@function getItemId()
 *@function getView()
 *@function refresh()
 */
class FolderListAdapter extends BaseAdapter {
  private final CWFolderBrowser browser;
  
  FolderListAdapter(CWFolderBrowser browser) {
    this.browser = browser;
  }
  
  /**
   * Directories take the first positions and files follow. With 3 directories, positions 0-2 are
   * directories and position 3 is file 0.
   */
  public boolean isDirectory(int position) {
    ArrayList<FolderEntry> dirList = this.browser.folders;
    // A null folders list counts as zero directories, so every position then refers to a file.
    int dirCount = (dirList != null) ? dirList.size() : 0;
    return (position < dirCount) ? true : false;
  }
  
  /**
   * The count comes from the browser, not from the two lists. If it is larger than their combined
   * size, the extra rows come back unbound from getView.
   */
  public int getCount() {
    int nRet = this.browser.itemCount();
    return nRet;
  }
  
  public Object getItem(int position) {
    Object objRet = this.browser.getNameAt(position);
    return objRet;
  }
  
  public long getItemId(int position) {
    long nRet = this.browser.getIdAt(position);
    return nRet;
  }
  
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;
    ListItemHolder holder;
    
    if (convertView == null) {
      // Inflated without a parent. The holder caches both child views for reuse.
      view = this.browser.mInflater.inflate(R.layout.thumb_item, null);
      holder = new ListItemHolder();
      holder.thumbView = (ImageView)view.findViewById(R.id.thumb_image);
      holder.titleView = (TextView)view.findViewById(R.id.thumb_title);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ListItemHolder)view.getTag();
    } 
    ArrayList<FolderEntry> dirList = this.browser.folders;
    ArrayList<FolderEntry> fileList = this.browser.files;
    int dirCount = (dirList != null) ? dirList.size() : 0;
    // A position outside both lists returns the view without binding any data to it.
    if (position < 0 || (dirCount <= position && (fileList == null || position - dirCount < 0 || fileList.size() <= position - dirCount)))
      return view; 
    // For example, with 3 folders and 2 files, positions 0 to 2 bind folders, positions 3 and 4
    // bind files 0 and 1, and position 5 has already been returned unbound above.
    if (position < dirCount) {
      if (dirList != null) {
        FolderEntry dir = dirList.get(position);
        // A null folder entry leaves a recycled view showing its previous title and icon.
        if (dir != null) {
          String title = ImageUtils.getDirectoryName(dir.mName);
          holder.titleView.setText(title);
          // The storage root folder gets its own icon. mName must end with a slash to match.
          StringBuilder expectedRoot = (new StringBuilder())
            .append(Environment.getSdcardStorageDirectory().getPath());
          expectedRoot.append("/");
          // For example, if the SD directory path is /sdcard, only an mName of exactly /sdcard/
          // gets the first-folder icon.
          if (expectedRoot.toString().equals(dir.mName)) {
            holder.thumbView.setImageResource(R.drawable.thumb_first_folder);
          } else {
            holder.thumbView.setImageResource(R.drawable.browser_item_folder);
          } 
        } 
      } 
    } else if (fileList != null) {
      // The file index is the position minus the directory count.
      FolderEntry file = fileList.get(position - dirCount);
      if (file != null) {
        String fileName = file.mName;
        // The label drops the extension through ImageUtils.removeExtension, while the icon below
        // is still chosen from the full name.
        holder.titleView.setText(ImageUtils.removeExtension(fileName));
        // The icon is chosen from the file name's extension, and any unmatched type gets the dummy
        // icon.
        if (ImageFileFilter.isJpeg(fileName)) {
          holder.thumbView.setImageResource(R.drawable.fb_jpg);
        } else if (ImageFileFilter.isPng(fileName)) {
          holder.thumbView.setImageResource(R.drawable.fb_png);
        } else if (ImageFileFilter.isBmp(fileName)) {
          holder.thumbView.setImageResource(R.drawable.fb_bmp);
        } else if (ImageFileFilter.isGif(fileName)) {
          holder.thumbView.setImageResource(R.drawable.fb_gif);
        } else {
          holder.thumbView.setImageResource(R.drawable.fb_fav_sd_dummy);
        } 
      } 
    } 
    return view;
  }
  
  /**
   * Call after changing dirList or fileList so the grid redraws.
   */
  public void refresh() { notifyDataSetChanged(); }
}
