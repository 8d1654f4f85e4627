/*
 * BaseAdapter for CWFavoriteBrowser's favourites. getView reads browser.items and browser.thumbMap
 * afresh on every call. The row count is a snapshot of browser.itemCount taken at construction and
 * at each refresh, and refresh is the only point where the list learns of new rows. getView binds
 * the file name and either the cached bitmap or a blank placeholder.
 */
package com.gardenor.photoviewer;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter over browser.items, with bitmaps looked up in browser.thumbMap by item mId.
 */
class FavoriteAdapter extends BaseAdapter {
	final CWFavoriteBrowser browser;
	/**
	 * browser.itemCount as of the last refresh. The loaders change itemCount from other threads,
	 * so the list sees a new count only together with notifyDataSetChanged.
	 */
	private int count;

	FavoriteAdapter(CWFavoriteBrowser browser) {
		this.browser = browser;
		this.count = browser.itemCount;
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Returns null for rows not posted yet, so the count and items.size() may differ.
	 */
	@Override
	public Object getItem(int position) {
		ArrayList items = browser.items;
		if (items != null && position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable when the items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ItemViewHolder holder;

		// A new row inflates R.layout.thumb_item without a parent. A recycled row reuses the
		// ItemViewHolder stored in its tag.
		if (convertView == null) {
			view = browser.mInflater.inflate(R.layout.thumb_item, null);
			holder = new ItemViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumb_image);
			holder.label = (TextView) view.findViewById(R.id.thumb_title);
			// The tag is always set: the context menu takes its header from its toString.
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}

		FavoriteItem item = (FavoriteItem) getItem(position);
		Bitmap bitmap = null;
		// A null item shows an empty label. Its bitmap stays null, so the placeholder is used.
		if (item == null) {
			holder.label.setText("");
		} else {
			holder.label.setText(ImageUtils.getFileName(item.mFilePath));
			HashMap thumbMap = browser.thumbMap;
			if (thumbMap != null) {
				// thumbMap is keyed by item.mId. When the map is null, the placeholder is shown.
				bitmap = (Bitmap) thumbMap.get(item.mId);
			}
		}
		// A missing or recycled bitmap gets the blank placeholder.
		if (bitmap == null || bitmap.isRecycled()) {
			holder.thumbnail.setImageResource(R.drawable.thumb_blank);
		} else {
			holder.thumbnail.setImageBitmap(bitmap);
		}
		return view;
	}

	public void refresh() {
		// Adapter notifications must run on the UI thread, because the list then reads getCount
		// again and rebinds its rows.
		count = browser.itemCount;
		notifyDataSetChanged();
	}
}
