/*
 * Adapter for the thumbnail browser: count and items come from the browser's fileCount and
 * fileItems. Each row view shows the cached thumbnail for its item's id, or a blank placeholder.
 * Row views are recycled through an ImageHolder tag, and refresh only notifies observers, so views
 * rebind from the current cache.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

class ThumbBrowserAdapter extends BaseAdapter
{
  final CWThumbBrowser browser;
  ThumbBrowserAdapter(CWThumbBrowser cwthumbdbrowser)
  {
    super();
    browser = cwthumbdbrowser;
  }

  /**
   * Count is browser.fileCount, not fileItems.size(). getItem returns null for indexes past
   * the list, so the two may differ.
   */
  @Override
  public int getCount()
  {
    return browser.fileCount;
  }

  @Override
  public Object getItem(int i)
  {
    Object obj = null;
    ArrayList<FileItem> fileitem_list = browser.fileItems;
    if (fileitem_list != null && i >= 0 && i < fileitem_list.size()) {
      obj = fileitem_list.get(i);
    }
    return obj;
  }

  @Override
  public long getItemId(int i)
  {
    return i;
  }

@Override
public View getView(int i, 
		final View view, ViewGroup viewgroup)
{
    ImageHolder imageholder;
    View v;

    if (view == null)
    {
        // A recycled view is assumed to carry the ImageHolder tag set in this branch.
        v = browser.mInflater.inflate(R.layout.thumbview2, null);
        imageholder = new ImageHolder();
        imageholder.imageView = ((ImageView)v.findViewById(R.id.thumbImage));
        v.setTag(imageholder);
    } else {
        v = view;
        imageholder = (ImageHolder)view.getTag();
    }

    // Rows outside 0..fileCount-1, or rows with no item, keep whatever image the recycled view
    // already had.
    if (i >= 0 && i <= browser.fileCount - 1)
    {
        FileItem fileitem_instance = (FileItem)getItem(i);
        if (fileitem_instance != null) {
            // A missing cache also shows the blank placeholder.
            HashMap thumb_cache = browser.fileThumbCache;
            if (thumb_cache == null) {
                imageholder.imageView.setImageResource(R.drawable.thumb_blank);
            } else {
                Bitmap bitmap = (Bitmap) thumb_cache
                        .get(fileitem_instance.mId);
                // Drawing a recycled bitmap throws, so it falls back to the blank as if absent.
                if ((bitmap == null) || bitmap.isRecycled()) {
                    imageholder.imageView
                            .setImageResource(R.drawable.thumb_blank);
                } else {
                    imageholder.imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    return v;

 }

  public void refresh()
  {
      notifyDataSetChanged();
  }
}
