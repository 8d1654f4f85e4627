package com.gardenor.photoviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Decodes images in the background and adds each one to the view as soon as it is ready, with a
 * non-cancelable progress dialog shown meanwhile.
 */
class ImageLoadTask extends AsyncTask<ImageItem, ImageItem, Integer> {
	final CWFullscreen fullscreen;
	private CWImageView imageView;
	private Context mContext;
	private boolean mCanceled = false;
	private TaskCallback listener;

	public ImageLoadTask(CWFullscreen fullscreen, Context context, CWImageView imageView, TaskCallback listener) {
		this.fullscreen = fullscreen;
		mContext = context;
		this.imageView = imageView;
		this.listener = listener;
	}

	/**
	 * Loads the bitmap of each item and publishes it, so that it is
	 * added to the image view as soon as it is ready.
	 */
	protected  Integer loadImages(ImageItem ... imageList) {
		for (ImageItem item : imageList) {
			// Cancellation is checked before each item, so a decode already running still finishes
			// and is published.
			if (mCanceled)
				return -1;

			// An item with only a uri is decoded through the resolver. An item with only a filePath
			// is read from that file, and its rotation field receives the orientation. Other items
			// keep their bitmap but are still published.
			if (item.filePath == null && item.uri != null)
				item.mBitmap = ImageUtils.decodeImage(mContext.getContentResolver(), item.uri);
			else if (item.filePath != null && item.uri == null) {
				item.mBitmap = ImageUtils.decodeScreenSizedImage(item.filePath);
				item.rotation = ImageUtils.getOrientationByPath(mContext.getContentResolver(), ImageUtils.externalImageUri, item.filePath);
			}
			publishProgress(item);
		}
		return 0;
	}

	/**
	 * The dialog is closed for every result; only result 0 calls onFinish.
	 */
	protected void handleResult (Integer result) {
		if (fullscreen.progressDialog != null) {
			fullscreen.progressDialog.dismiss();
			fullscreen.progressDialog = null;
		}

		switch (result) {
		case 0:
			if (listener != null)
				listener.onFinish();
			break;
		default:
			break;
		}
	}

	protected void applyProgress(ImageItem ... values) {
		ImageItem item = values[0];
		// A placement of 0 puts the image in front; any other placement puts it after.
		if (item.placement == 0)
			imageView.prependSlot(item.filePath, item.mBitmap, item.rotation);
		else
			imageView.appendSlot(item.filePath, item.mBitmap, item.rotation);
	}

	@Override
	protected Integer doInBackground(ImageItem... params) {
		return loadImages(params);
	}

	@Override
	protected void onCancelled() {
		mCanceled = true;
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.onStart();

		String message = mContext.getResources().getString(R.string.loading_image_dialog);

		// A dialog left from an earlier load is closed before the new one is shown.
		if (fullscreen.progressDialog != null) {
			fullscreen.progressDialog.dismiss();
			fullscreen.progressDialog = null;
		}
		fullscreen.progressDialog = ProgressDialog.show(mContext, null, message, true, false);
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(ImageItem... values) {
		applyProgress (values);
	}
}
