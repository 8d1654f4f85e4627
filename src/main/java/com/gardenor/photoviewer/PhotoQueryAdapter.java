/*
 * Binds rows of an image media cursor into list items that show a title, a shortened path and a
 * cached thumbnail. Filtering is routed through an asynchronous query on the browser. The handler
 * built in the constructor is given this adapter, and changeCursor keeps browser.currentCursor in
 * step with the adapter's cursor.
 */
package com.gardenor.photoviewer;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import com.gardenor.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class PhotoQueryAdapter extends SimpleCursorAdapter {
	private AsyncQueryHandler queryHandler;
	private String lastQuery = null;
	private boolean hasQueried = false;

	CWPhotoQueryBrowser browser = null;

	PhotoQueryAdapter(Context context, CWPhotoQueryBrowser browser, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.browser = browser;
		queryHandler = new QueryCompleteHandler(this, context.getContentResolver());
	}

	public void setBrowser(CWPhotoQueryBrowser browser) {
		this.browser = browser;
	}

	public AsyncQueryHandler getQueryHandler() {
		return queryHandler;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PhotoViewHolder viewHolder;
		ImageView thumbView;
		TextView titleView;
		TextView pathView;

		// The first bind of a row builds a PhotoViewHolder and stores it as the view's tag, so
		// later binds of that view skip the findViewById lookups.
		if (view.getTag() == null) {
			viewHolder = new PhotoViewHolder();
			titleView = (TextView)view.findViewById(R.id.text1);
			pathView = (TextView)view.findViewById(R.id.text2);
			thumbView = (ImageView)view.findViewById(R.id.thumbnail);
			viewHolder.titleView = titleView;
			viewHolder.pathView = pathView;
			viewHolder.thumbView = thumbView;
			view.setTag(viewHolder);
		} else {
			viewHolder = (PhotoViewHolder)view.getTag();
		}

		String title = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));

		// A null title leaves the text that a recycled row already shows.
		if (title != null)
			viewHolder.titleView.setText(title);

		String path =  cursor.getString(cursor.getColumnIndexOrThrow(ImageColumns.DATA));
		
		// The two storage roots are read into static fields the first time they are needed. For
		// example, with an SD root of /sdcard, the path /sdcard/DCIM/a.jpg is shown as
		// (SD)/DCIM/a.jpg. A path under the other root only loses that root, and any other path is
		// shown in full.
		if(path != null){
			if (CWPhotoQueryBrowser.sdcardRoot==null)				
				CWPhotoQueryBrowser.sdcardRoot= Environment.getSdcardStorageDirectory().getPath();					
			if (CWPhotoQueryBrowser.nandRoot==null)					
				CWPhotoQueryBrowser.nandRoot= Environment.getNandStorageDirectory().getPath();		
			if(path.startsWith(CWPhotoQueryBrowser.sdcardRoot)){
				path = "(SD)"+path.substring(CWPhotoQueryBrowser.sdcardRoot.length());
			}else if(path.startsWith(CWPhotoQueryBrowser.nandRoot)){
				path = path.substring(CWPhotoQueryBrowser.nandRoot.length());
			}			

			viewHolder.pathView.setText(path);
		}
		// If the cursor has no _ID column, id stays 0, and the thumbnail lookup below is then
		// skipped.
		long id = 0;

		try {
			id = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
		}
		catch (IllegalArgumentException iae) {
			// no id column: keep id 0
		}

		viewHolder.id = id;
		
		// Thumbnails are keyed by the id written as a decimal string. A cached bitmap is shown
		// with no padding; without one, the default image is shown with 23 padding on each side.
		// With no cache or an id of 0, the thumbnail view keeps what it had.
		if (CWPhotoQueryBrowser.thumbCache!=null && id!=0){
			Bitmap bmp = (Bitmap)CWPhotoQueryBrowser.thumbCache.get(""+id);

			if (bmp != null) {
				viewHolder.thumbView.setPadding(0, 0, 0, 0);
				viewHolder.thumbView.setImageBitmap(bmp);
			}
			else {
				viewHolder.thumbView.setPadding(23, 23, 23, 23);
				viewHolder.thumbView.setImageResource(R.drawable.image_default_v);
			}
		}
	}

	@Override
	public void changeCursor(Cursor c) {
		// While the browser is finishing, an incoming cursor is closed and replaced by null, so
		// the adapter lets go of its data.
		if (browser.isFinishing() && c != null) {
			c.close();
			c = null;
		}

		// A cursor is passed on only when it differs from the browser's current one, so the same
		// cursor is never swapped in twice in a row.
		if (c != browser.currentCursor ) {
			browser.currentCursor = c;
			super.changeCursor(c);
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String query = constraint.toString();

		// Repeating the previous constraint returns the current cursor and starts no new query.
		// The first call always queries, because hasQueried starts false.
		if (hasQueried && (query == null && lastQuery == null || query != null && query.equals(lastQuery)))
			return getCursor();

		// A new constraint starts an asynchronous query on the browser, and null is returned in
		// place of a cursor.
		browser.startQuery(null, query);
		lastQuery = query;
		hasQueried = true;
		return null;
	}
}
