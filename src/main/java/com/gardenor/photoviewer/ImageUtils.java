/*
 * Static helpers for a photo viewer that works on the MediaStore image table, plus the UI that
 * reports the results. It looks up, updates, inserts and deletes rows by id or file path, decodes
 * sampled bitmaps, rotates bitmaps, and splits path strings. It also shows result toasts,
 * confirmation dialogs and a details popup, and locks or unlocks screen orientation. Each decoding
 * method first reads only the bounds, then feeds them to computeSampleSize, then decodes at that
 * power-of-two sample. The static state is one IconToast reused by every result popup and the
 * detailPopup reference that showDetailPopup replaces and isDetailPopupShowing reads.
 */
package com.gardenor.photoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImageUtils {

	private static final String TAG = "CWUtil";

	/**
	 * The table that getRotatedThumbnail, rotateImage and getImageSizeById always use, whatever
	 * table other callers pass in.
	 */
	public static final Uri externalImageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
	/**
	 * Created on the first getResultPopup call and reused for every later message, so it keeps the
	 * Context of that first caller.
	 */
	private static IconToast resultPopup = null;
	/**
	 * Package-visible; showDetailPopup sets it only on the path without a handler and clears it on
	 * every call.
	 */
	static DetailInfoPopup detailPopup = null;

	/**
	 * 指定サイズ以下になるまで幅・高さを半分にし、サンプリングサイズを求める。
	 *
	 * @param width
	 * @param height
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public static int computeSampleSize(int width, int height, int targetWidth, int targetHeight) {
		// Halves both sides together and doubles the sample until both fit. Example: 4000x3000
		// into 1024x1024 gives 2000x1500 (sample 2), then 1000x750 (sample 4), so it returns 4. An
		// image already within bounds returns 1.
		int inSampleSize = 1;
		int currentWidth = width;
		int currentHeight = height;

		// The OR means the side that overshoots most sets the sample, so the result fits both
		// bounds and may undershoot the other one.
		while ((currentWidth > targetWidth) || (currentHeight > targetHeight)) {
			currentWidth = currentWidth >> 1;
			currentHeight = currentHeight >> 1;
			inSampleSize = inSampleSize << 1;
		}

		return inSampleSize;
	}

	/**
	 * 画像削除 data base のデータを削除する。
	 * 0: 成功, -1: DBからの削除失敗, -3: 例外発生
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param imageId
	 * @param favDb
	 * @return
	 */
	public synchronized static int deleteImage(ContentResolver contentResolver, Uri tableUri, long imageId,
			FavoritesDatabase favDb) {
		// An id with no row deletes nothing and stays -1.
		int deleteResult = -1;
		Cursor cursor = null;
		try {
			// The id lookup is needed to get the file path (column 1), so the favorites entry can
			// be removed while the media row still exists.
			cursor = contentResolver.query(tableUri, new String[] { BaseColumns._ID, Media.DATA }, BaseColumns._ID + "="
					+ imageId, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// If no favorite row was removed, it only logs a warning and the media delete
				// still goes ahead.
				int result = favDb.deleteFavoriteByPath(cursor.getString(1));
				if (result == 0) {
					PhotoLog.warn(TAG, "delete(): couldn't delete image data from favorite db");
				}

				Uri itemUri = ContentUris.withAppendedId(tableUri, imageId);
				// delete returns the number of rows removed. Fewer than one maps to -1 and any
				// success maps to 0, the codes that showDeleteResultPopup expects.
				deleteResult = contentResolver.delete(itemUri, null, null);
				if (deleteResult < 1) {
					PhotoLog.error(TAG, "delete(): could't delete image data from db");
					deleteResult = -1;
				} else {
					// Notifies observers of this item URI so that open lists can refresh after the
					// row is gone.
					contentResolver.notifyChange(itemUri, null);
					deleteResult = 0;
				}
			}
		} catch (Exception ex) {
			PhotoLog.errorWithException(TAG, "delete(): Exception - ", ex);
			// Any exception from the query, the favorites call or the delete ends as -3. Because
			// the method is static synchronized, concurrent deletes take turns on the class lock.
			deleteResult = -3;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return deleteResult;
	}

	/**
	 * ファイルパスからimage id を取得。指定されたパスの画像データが存在しなければ-1を返却する。DBに登録されたファイル名を利用。
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param filePath 画像ファイルパス
	 * @return image id
	 */
	public static long findImageIdByPath(ContentResolver contentResolver, Uri tableUri, String filePath) {
		Cursor cursor = null;
		long imageId = -1;

		if (filePath == null) {
			PhotoLog.error(TAG, "getImageUri(): 'filePath' is null");
			return imageId;
		}

		try {
			// The path is a bound argument, so quotes or other characters in it need no escaping.
			// If several rows share the path, the first row's id is returned.
			cursor = contentResolver.query(tableUri, new String[] { BaseColumns._ID, Media.DATA }, Media.DATA + "=?",
					new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				imageId = cursor.getLong(0);
			}
		} catch (Exception e) {
			// On an exception the id stays -1, the same value as for a path that has no row.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return imageId;
	}

	/**
	 * image idからthumbnailを取得。 指定されたidに対応したthumbnailがあれば、画像の向きに従いbitmapを回転して返却する。
	 *
	 * @param contentResolver
	 * @param imageId image id
	 * @return thumbnail bitmap
	 */
	public static Bitmap getThumbnail(ContentResolver contentResolver, long imageId) {
		return getRotatedThumbnail(contentResolver, imageId, Images.Thumbnails.MICRO_KIND);
	}

	/**
	 * 画像の向きに従いbitmapを回転して返却する。
	 *
	 * @param contentResolver
	 * @param imageId image id
	 * @return thumbnail bitmap
	 */
	private static Bitmap getRotatedThumbnail(ContentResolver contentResolver, long imageId, int imageMode) {
		// Fetches the MediaStore thumbnail of the given kind. Passing no options uses the platform
		// defaults.
		Bitmap bitmap = Images.Thumbnails.getThumbnail(contentResolver, imageId, imageMode, null);
		int orientation = 0;

		if (bitmap == null || bitmap.isRecycled())
			return null;

		// The orientation always comes from the external table. A query failure returns -1, and a
		// missing row returns 0.
		orientation = getOrientationById(contentResolver, externalImageUri, imageId);

		// Folds values such as 450 down to 90. A -1 stays -1, so it fails the positive test below
		// and the bitmap is returned unrotated.
		orientation %= 360;

		if (orientation > 0) {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			// Draws the source rotated about its centre onto a new bitmap with the same width,
			// height and config. The source bitmap is not recycled here.
			Bitmap rotatedBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
			Canvas canvas = new Canvas(rotatedBitmap);
			canvas.save();
			canvas.rotate(orientation, width / 2, height / 2);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.restore();
			bitmap = rotatedBitmap;
		}

		return bitmap;
	}

	/**
	 * uriを利用してbitmapを生成。 OOM発生を回避するためにサンプリングされたデータのBitmapを取得する。
	 *
	 * @return bitmap
	 */
	public static Bitmap decodeImage(ContentResolver cr, Uri uri) {
		Bitmap b = null;

		if (uri == null) {
			PhotoLog.error(TAG, "decodeImage(): 'uri' is null");
			return b;
		}

		// Image info.
		final int size = 1024;
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = 1;
		ParcelFileDescriptor pfd;
		try {
			// On an open failure it logs and returns null, before any decoding is tried.
			pfd = cr.openFileDescriptor(uri, "r");
		} catch (IOException e) {
			PhotoLog.error(TAG, "decodeImage(): could not open file - " + e);
			return null;
		}
		FileDescriptor fd = pfd.getFileDescriptor();

		options.inSampleSize = 1;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, so large
		// images cost no memory here.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);

		// Example: 3264x2448 gives 1632x1224 at sample 2 and 816x612 at sample 4, so the image
		// decodes at a quarter of each side.
		sampleSize = computeSampleSize(options.outWidth, options.outHeight, size, size);

		fd = pfd.getFileDescriptor();
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// ARGB_8888 uses four bytes per pixel, which is why the sample size matters: 816x612 is
		// about 2 MB, against about 32 MB for the full image.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		b = BitmapFactory.decodeFileDescriptor(fd, null, options);
		// The descriptor is closed only after the second decode, because both passes read through
		// it.
		BitmapLoader.closeQuietly(pfd);
		if (b == null) {
			PhotoLog.error(TAG, "decodeImage(): b is null");
		}
		return b;
	}

	/**
	 * ビットマップを回転する
	 *
	 * @param bitmap
	 * @param rotation
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		Bitmap result = null;
		if (bitmap == null) {
			return result;
		}

		result = bitmap;

		// A rotation of zero or less returns the very same bitmap object, untouched.
		if (rotation > 0) {
			int width = 0;
			int height = 0;
			Config config = null;

			if (rotation == 90 || rotation == 270) {
				height = bitmap.getWidth();
				width = bitmap.getHeight();
			} else {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}
			config = bitmap.getConfig();

			Matrix m = new Matrix();
			m.reset();
			m.postRotate(rotation);
			// The matrix does the real rotation, and createBitmap sizes its output to the rotated
			// bounds with filtering on.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// createBitmap can hand back its input. The input is recycled only when a new bitmap
			// came back, so after a positive rotation callers must use only the returned bitmap.
			if (bitmap != rotatedBitmap) {
				bitmap.recycle();
			}
			result = rotatedBitmap;
		}

		return result;
	}

	/**
	 * 画像ファイルをMediaStoreに登録する。
	 *
	 * @param resolver
	 * @param tableUri
	 * @param title
	 * @param timeStamp
	 * @param orientation
	 * @param filePath
	 * @return 画像のuri. 失敗するとnullが返る
	 */
	public static Uri insertImage(ContentResolver resolver, Uri tableUri, String title, long timeStamp, int orientation,
			String filePath) {
		// The capacity of 7 matches the seven values put below.
		ContentValues values = new ContentValues(7);

		// The display name is the last path segment, for example "b.jpg" from "/a/b.jpg".
		String name = getFileName(filePath);
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, name);
		values.put(Images.Media.DATE_TAKEN, timeStamp);
		// The MIME type is always recorded as JPEG, whatever the file actually is.
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, orientation);
		values.put(Images.Media.DATA, filePath);
		// File.length returns 0 for a file that does not exist, so a missing file is inserted with
		// size 0 and does not fail.
		values.put(Images.Media.SIZE, new File(filePath).length());
		return resolver.insert(tableUri, values);
	}

	/**
	 * imageIdからUriを作成する。
	 *
	 * @param tableUri
	 * @param imageId
	 * @return Uri
	 */
	public static Uri buildImageUri(Uri tableUri, long imageId) {
		return ContentUris.withAppendedId(tableUri, imageId);
	}

	public static IconToast getResultPopup(Context con) {
		// Lazy creation with no locking. Every popup call shares this one toast, so the icon and
		// message from one call remain until the next call overwrites them.
		if (resultPopup == null) {
			resultPopup = new IconToast(con);
		}
		return resultPopup;
	}

	/**
	 * image id からファイルパス名を取得。 指定されたパスの画像データが存在しなければnull
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param imageId Image Id
	 * @return 画像ファイルパス
	 */
	public static String getFilePath(ContentResolver contentResolver, Uri tableUri, long imageId) {
		Cursor cursor = null;
		String filePath = null;
		try {
			// The id is a long joined straight into the selection, so it needs no quoting. Only
			// the DATA column (index 1) is read.
			cursor = contentResolver.query(tableUri, new String[] { BaseColumns._ID, Media.DATA }, BaseColumns._ID + "="
					+ imageId, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				filePath = cursor.getString(1);
			}
		} catch (Exception ex) {
			// On an exception it prints the stack and returns null, as for an id with no row.
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return filePath;
	}

	/**
	 * metadata中のOrientationを変更する。
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param imageId
	 * @param orientation
	 */
	public static void setOrientationById(ContentResolver contentResolver, Uri tableUri, long imageId, int orientation) {
		// Only the four right angles are written. Any other value is logged and no row changes.
		// rotateImage always passes one of the four.
		if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
			ContentValues values = new ContentValues();
			values.put(Images.Media.ORIENTATION, orientation);
			contentResolver.update(tableUri, values, BaseColumns._ID + "=" + imageId, null);
		} else {
			PhotoLog.error(TAG, "setOrientationToDB(): orientation is wrong, " + orientation);
		}
	}

	/**
	 * metadata中のOrientationを変更する。
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param filePath
	 * @param orientation
	 */
	public static void setOrientationByPath(ContentResolver contentResolver, Uri tableUri, String filePath,
			int orientation) {
		if (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
			ContentValues values = new ContentValues();
			values.put(Images.Media.ORIENTATION, orientation);
			// Every row whose DATA equals the path is updated, not only the first.
			contentResolver.update(tableUri, values, Media.DATA + "=?", new String[] { filePath });
		} else {
			PhotoLog.error(TAG, "setOrientationToDB(): orientation is wrong, " + orientation);
		}
	}

	/**
	 * 画像削除結果ポップアップの表示 0: 成功, -1〜-4: 失敗
	 *
	 * @param context コンテキスト
	 * @param result error code
	 * @param kind imageのkind (100: アルバム)
	 */
	public static void showDeleteResultPopup(Context context, int result, int kind) {
		String message = null;
		IconToast resultPopup = getResultPopup(context);
		Resources r = context.getResources();
		// deleteImage yields 0, -1 or -3. Here -2 and -4 are handled the same way, with the
		// failure text.
		switch (result) {
			case 0:
				// Icon index 1 marks success and 0 marks failure, the same as in showResultPopup.
				resultPopup.setIconResource(1);
				message = (kind == 100) ? r
						.getString(R.string.delete_album_success) : r.getString(R.string.delete_image_success);
				resultPopup.setMessage(message);
				break;
			case -1:
			case -2:
			case -3:
			case -4:
				resultPopup.setIconResource(0);
				message = (kind == 100) ? r
						.getString(R.string.delete_album_failed) : r.getString(R.string.delete_image_failed);
				// The code is appended so the user sees which failure happened, for example
				// "...(-3)".
				message += "(" + result + ")";
				resultPopup.setMessage(message);
				PhotoLog.warn(TAG, "showDeleteResultPopup(): failed to delete file (" + result + ")");
				break;
			// For an unknown code nothing is set, so the shared toast is shown again with whatever
			// icon and message it last held.
			default:
				break;
		}
		resultPopup.show();
	}

	/**
	 * 結果ポップアップの表示
	 *
	 * @param context
	 * @param result
	 */
	public static void showResultPopup(Context context, long result) {
		String message = null;
		IconToast resultPopup = getResultPopup(context);
		Resources res = context.getResources();
		// -1 and -2 are the only failure codes. Any other value, including 0, is treated as a
		// successful row id.
		if (result == -1) { // failed
			resultPopup.setIconResource(0);
			message = res.getString(R.string.add_favorite_failed);
			resultPopup.setMessage(message);
		} else if (result == -2) { // already added
			resultPopup.setIconResource(0);
			message = res.getString(R.string.add_favorite_already_favorite);
			resultPopup.setMessage(message);
		} else { // success (id)
			resultPopup.setIconResource(1);
			message = res.getString(R.string.add_favorite_success);
			resultPopup.setMessage(message);
		}
		resultPopup.show();
	}

	/**
	 * 端末向きに応じて画面をロックする.
	 *
	 * @param activity
	 */
	public static void lockScreenOrientation(Context context, Activity activity) {
		// getOrientation returns a Surface rotation constant. 180 locks plain portrait and 270
		// plain landscape, not the reversed variants.
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		switch (rotation) {
			case Surface.ROTATION_0: // 縦持ち
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90: // 横持ち
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			// Any unexpected rotation value falls back to portrait.
			default:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	/**
	 * 詳細ポップアップ表示
	 *
	 * @param context
	 * @param imageUri
	 * @param handler
	 */
	public static void showDetailPopup(Context context, Uri imageUri, Handler handler) {
		// Any earlier details popup is hidden first so only one is referenced at a time. With a
		// handler, the new one is posted rather than stored here.
		if (detailPopup != null) {
			detailPopup.hide();
			detailPopup = null;
		}
		if (handler != null) {
			handler.post(new ShowUriDialogRunnable(context, imageUri));
		} else {
			detailPopup = new DetailInfoPopup(context, imageUri);
			detailPopup.show();
		}
	}

	/**
	 * 画像、アルバム削除確認ダイアログ表示
	 *
	 * @param context
	 * @param handler
	 * @param runnable
	 */
	public static void showConfirmDialog(Context context, Handler handler, Runnable runnable) {
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.delete_confirm_title);
		dialog.setMessage(R.string.delete_confirm_message);
		// The delete dialog pairs DismissAndRunDialogListener with DeleteCancelClickListener.
		// showCancelConfirmDialog uses a different pair.
		dialog.setPositiveButton(android.R.string.ok, new DismissAndRunDialogListener(handler, runnable));
		dialog.setNegativeButton(android.R.string.cancel, new DeleteCancelClickListener());
		dialog.show();
	}

	/**
	 * imageIdで指定された画像のDB上の向きを90度回す。
	 *
	 * @param context
	 * @param isClockwise 回転方向フラグ
	 * @param imageId image id
	 * @param handler
	 * @param runnable
	 */
	public static void rotateImage(Context context, boolean isClockwise, long imageId, Handler handler,
			Runnable runnable) {
		int orientation = ImageUtils.getOrientationById(context.getContentResolver(), externalImageUri, imageId);
		// -1 is the query-failure value of getOrientationById, and only that value stops the
		// rotation. A missing row reads as 0, so the update still runs and changes nothing.
		if (orientation != -1) {
			if (!isClockwise) {
				// Adding 270 turns 90 degrees counterclockwise while keeping the value
				// non-negative before the modulo. Example: 0 becomes 270, and 90 becomes 360,
				// which is 0.
				orientation += 270;
			} else {
				// Example: 270 plus 90 is 360, which the modulo brings back to 0.
				orientation += 90;
			}

			orientation = orientation % 360;
			ImageUtils.setOrientationById(context.getContentResolver(), externalImageUri, imageId, orientation);

			if (handler != null && runnable != null) {
				// The callback is posted only after the update has been issued, so it can re-read
				// the new orientation.
				handler.post(runnable);
			}
		}
	}

	/**
	 * メディアスキャンチェック
	 *
	 * @param contentResolver
	 * @return メディアスキャン中はtrueを返す
	 */
	public static boolean isMediaScannerScanning(ContentResolver contentResolver) {
		Cursor cursor = null;
		boolean isScanning = false;
		try {
			// The scanner URI gives a single row naming the volume being scanned. It counts as
			// scanning only when that volume is the external one.
			cursor = contentResolver.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME },
					null, null, null);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				isScanning = MediaStore.VOLUME_EXTERNAL.equals(cursor.getString(0));
			}
		} catch (Exception e) {
			// A query failure is logged and reported as not scanning.
			PhotoLog.warnWithException(TAG, "isMediaScannerScanning(): Exception - ", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return isScanning;
	}

	/**
	 * 詳細ポップアップが表示されているかチェックする
	 *
	 * @return
	 */
	public static boolean isDetailPopupShowing() {
		if (detailPopup != null && detailPopup.isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * 対象メーカー端末の判定。 "/proc/cpuinfo"を読み出して漁ります。
	 *
	 * @return 対象メーカー端末の場合はtrueを返す
	 */
	public static boolean isVendorDevice() {
		boolean ret = false;
		String[] cmd = { "/system/bin/sh", "-c", "cat /proc/cpuinfo" };
		Process pc = null;
		InputStream is = null;
		InputStreamReader inr = null;
		BufferedReader br = null;

		try {
			// Runs a shell to read /proc/cpuinfo and reads its standard output line by line.
			pc = Runtime.getRuntime().exec(cmd);
			is = pc.getInputStream();
			inr = new InputStreamReader(is);
			br = new BufferedReader(inr, 1024);
			String s = null;
			int lineno = 0;
			while ((s = br.readLine()) != null) {
				// Only the tenth line (index 9) is examined. Every other line is just counted.
				if (lineno == 9) {
					// Splits on single spaces and needs at least three tokens. It then drops the
					// first token and the space after it, and compares the rest, uppercased, with
					// a fixed prefix.
					String[] parts = s.split("[ ]");
					if (parts != null && parts.length > 2) {
						s = s.substring(parts[0].length() + 1);
						if (s != null && s.toUpperCase().startsWith("EXAMPLECO")) {
							ret = true;
						}
					}
				}
				lineno++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing one reader does not skip closing
			// the others.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
			try {
				if (inr != null) {
					inr.close();
				}
			} catch (IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * orientationを取得。画像が存在しなければ0、取得に失敗すると-1
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param imageId
	 * @return orientaion
	 */
	public static int getOrientationById(ContentResolver contentResolver, Uri tableUri, long imageId) {
		// The default of 0 covers a missing row, and -1 is set only on an exception. rotateImage
		// relies on this difference.
		int orientation = 0;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(tableUri, new String[] { BaseColumns._ID, Images.Media.ORIENTATION },
					BaseColumns._ID + "=" + imageId, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				orientation = cursor.getInt(1);
			}
		} catch (Exception ex) {
			PhotoLog.error(TAG, "getOrientationFromDB(): could not get cursor, " + ex);
			orientation = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orientation;
	}

	/**
	 * orientationを取得。画像が存在しないか取得に失敗すると0
	 *
	 * @param contentResolver
	 * @param tableUri
	 * @param fullPath
	 * @return orientaion
	 */
	public static int getOrientationByPath(ContentResolver contentResolver, Uri tableUri, String fullPath) {
		// Unlike getOrientationById, a failure here also returns 0, so callers cannot tell it
		// apart from an unrotated image.
		int orientation = 0;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(tableUri, new String[] { Images.Media.DATA, Images.Media.ORIENTATION },
					Images.Media.DATA + "=?", new String[] { fullPath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				orientation = cursor.getInt(1);
			}
		} catch (Exception ex) {
			PhotoLog.error(TAG, "getOrientationFromDB(): could not get cursor, " + ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return orientation;
	}

	/**
	 * imageIdから画像のバイナリサイズを取得する。getImageSize()のラッパ。
	 *
	 * @param contentResolver contentResolver
	 * @param imageId 画像のimageId
	 * @return 画像のバイナリサイズ。失敗した場合は-1
	 * @see <code>ImageUtils.getImageSize()</code>
	 */
	public static long getImageSizeById(ContentResolver contentResolver, long imageId) {
		// Builds the content URI under the external table and measures it through getImageSize.
		return ImageUtils.getImageSize(contentResolver, ImageUtils.buildImageUri(ImageUtils.externalImageUri, imageId));
	}

	/**
	 * 画像のバイナリサイズ（予想値）を取得。 not determined時は-1が返る。 InputStreamから取る。
	 *
	 * @param contentResolver contentResolver
	 * @param uri 画像のbinary の uri
	 * @return 画像のバイナリサイズ
	 */
	public static long getImageSize(ContentResolver contentResolver, Uri uri) {
		long size = -1;
		InputStream is = null;
		try {
			is = contentResolver.openInputStream(uri);
			if (null == is) {
				return size; // cannot open
			}
			// available() is the count the stream reports as readable without blocking, which the
			// method uses as its size estimate, widened to long.
			size = is.available();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			size = -1;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}

		return size;
	}

	/**
	 * 引数に指定した画像を指定したサイズに従って縮小して返す
	 *
	 * @param filePath
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap decodeScaledImageWithFullPath(String filePath, int width, int height) {
		Bitmap b = null;

		if (filePath == null) {
			PhotoLog.error(TAG, "decodeImage(): 'filePath' is null");
			return b;
		}

		// Image info.
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = 1;

		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		// The bounds-only pass fills outWidth and outHeight. BitmapFactory sets them to -1 for an
		// unreadable file, which gives a sample of 1, and the full decode below then yields null.
		BitmapFactory.decodeFile(filePath, options);

		int originWidth = options.outWidth;
		int originHeight = options.outHeight;

		// Example: 3000x2000 into 800x600 gives 1500x1000 (sample 2), then 750x500 (sample 4), so
		// it returns 4.
		sampleSize = computeSampleSize(originWidth, originHeight, width, height);

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			// Decodes through the stream's descriptor. The finally block closes the stream whether
			// or not decoding worked.
			b = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		if (b == null) {
			PhotoLog.error(TAG, "decodeImage(): b is null");
			return null;
		}
		// gifがサンプリングされずに元サイズでデコードされた場合は拡縮で縮小する
		if (ImageFileFilter.isGif(filePath)) {
			// The fallback applies only when a GIF came back at its original size although it
			// exceeds the bounds, which means the sample was not applied.
			if ((originWidth == b.getWidth()) && (originHeight == b.getHeight()) && (originWidth > width || originHeight > height)) {
				// Clamping each ratio at 1 means it never scales up. Example: 2048x512 into
				// 1024x1024 gives min(0.5, 1) = 0.5, so the result is 1024x256.
				float widthRate = Math.min((float) width / originWidth, 1.0f);
				float heightRate = Math.min((float) height / originHeight, 1.0f);
				float rate = Math.min(widthRate, heightRate);
				Matrix m = new Matrix();
				m.reset();
				m.postScale(rate, rate);
				Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, originWidth, originHeight, m, true);
				// The full-size GIF is recycled only when createBitmap returned a new object.
				if (b != scaledBitmap) {
					b.recycle();
				}
				b = scaledBitmap;
			}
		}
		return b;
	}

	/**
	 * 端末向きによる画面固定をリリースする
	 *
	 * @param activity
	 */
	public static void unlockScreenOrientation(Context context, Activity activity) {
		// UNSPECIFIED gives the orientation choice back to the system, undoing
		// lockScreenOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * キャンセル確認ダイアログ表示
	 *
	 * @param context
	 * @param handler
	 * @param runnable
	 */
	public static void showCancelConfirmDialog(Context context, Handler handler, Runnable runnable) {
		Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.cancel_confirm_title);
		dialog.setMessage(R.string.cancel_confirm_message);
		// The OK button hands the handler and runnable to DismissAndRunClickListener, and Cancel
		// uses CancelDialogListener.
		dialog.setPositiveButton(android.R.string.ok, new DismissAndRunClickListener(handler, runnable));
		dialog.setNegativeButton(android.R.string.cancel, new CancelDialogListener());
		dialog.show();
	}

	/**
	 * ファイル名から小さなgifイメージかどうかを返却する。
	 *
	 * @param fileName 画像ファイル名
	 * @return 幅、高さとも300未満だったらtrue,そうでなければfalse
	 */
	public static boolean isSmallImage(String fileName) {
		int height;
		int width;
		boolean isSmall = false;

		// Non-GIF files always return false, whatever their size. For GIFs only the header bounds
		// are read.
		if (ImageFileFilter.isGif(fileName)) {
			// gifのサイズチェック
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);

			width = options.outWidth;
			height = options.outHeight;
			// Both sides must be under 300. For example, 299x500 is not small.
			if (width < 300 && height < 300) {
				isSmall = true;
			}
		}
		return isSmall;
	}

	/**
	 * フルパスから親ディレクトリパス取得。
	 *
	 * @param fullPath
	 * @return 末尾に/を含む親ディレクトリパス。fullPathがnullの場合はnull、/が見つからない場合は空文字を返す。
	 */
	public static String getParentPath(String fullPath) {
		if (fullPath == null) {
			return null;
		}
		// Keeps everything up to and including the last slash. "/sdcard/DCIM/a.jpg" gives
		// "/sdcard/DCIM/". With no slash, lastIndexOf gives -1 and the result is the empty string.
		return fullPath.substring(0, fullPath.lastIndexOf('/') + 1);
	}

	/**
	 * 親ディレクトリフルパスからディレクトリ名抽出。
	 *
	 * @param parentPath 親ディレクトリフルパス
	 * @return ディレクトリ名
	 */
	public static String getDirectoryName(String parentPath) {
		if (parentPath == null) {
			return null;
		}

		// Adding a slash and then removing it treats "/a/b/" and "/a/b" alike. Both reduce to
		// "/a/b", and the text after the last slash gives "b".
		String dir = (parentPath.endsWith("/")) ? parentPath : parentPath + "/";

		dir = dir.substring(0, dir.length() - 1);
		return dir.substring(dir.lastIndexOf('/') + 1, dir.length());
	}

	/**
	 * ファイル名取得
	 *
	 * @param fullPath
	 * @return ファイル名
	 */
	public static String getFileName(String fullPath) {
		if (fullPath == null)
			return null;
		// "/a/b.jpg" gives "b.jpg". A string with no slash is returned whole, because lastIndexOf
		// gives -1.
		return fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length());
	}

	/**
	 * extensionを除いた文字列を返す。 先頭以外に"."があるときにその最後の"."より前の文字列を返す。
	 *
	 * @return extension除き文字列
	 */
	public static String removeExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		String ret = fileName;
		final int indexoflast = fileName.lastIndexOf('.');
		// Requiring an index above 0 leaves names that start with their only dot, like ".nomedia",
		// untouched. "a.tar.gz" gives "a.tar".
		if (indexoflast > 0) {
			ret = fileName.substring(0, indexoflast);
		}
		return ret;
	}

	/**
	 * フルパスからベースネーム取得。
	 *
	 * @param fullPath フルパス
	 * @return Baseネーム
	 */
	public static String getBaseName(String fullPath) {
		// "/x/photo.jpg" gives "photo". Null is returned for a null path without calling either
		// helper.
		return fullPath == null ? null : removeExtension(getFileName(fullPath));
	}

	/**
	 * 渡された画像ファイルを1024x1024以内に収まるサイズでDecodeし返す。
	 *
	 * @param filePath
	 * @return
	 */
	public static Bitmap decodeScreenSizedImage(String filePath) {
		// Same 1024 bound as decodeImage, plus the GIF downscale fallback.
		return decodeScaledImageWithFullPath(filePath, 1024, 1024);
	}
}
