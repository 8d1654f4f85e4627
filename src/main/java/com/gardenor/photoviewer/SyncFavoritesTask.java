/*
 * Reconciles stored favorites with the device's media store as a cancellable background task with
 * a progress dialog. The constructor builds the dialog and a screen-bright wake lock. onPreExecute
 * notifies the callback, acquires the lock and shows the dialog. doInBackground looks up each
 * favorite's path in the external image store until cancelled. It queues rows whose media id
 * changed or whose path is gone, then applies the updates and deletions. onPostExecute dismisses
 * the dialog, releases the lock, shows a result toast and calls onFinish.
 */
package com.gardenor.photoviewer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SyncFavoritesTask extends AsyncTask<String, PathEntry, Integer> {
    /**
     * The callback may be null; every use checks it first.
     */
    public SyncFavoritesTask(Context context, FavoritesDatabase db, TaskCallback tc) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        callback = tc;
        favoritesDb = db;
        PowerManager pm = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
        // Keeps the screen on and bright while syncing. It is acquired in onPreExecute and
        // released in showResult only if still held.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PhotoViewer");
        mCanceled = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.popup_sync_media, null);
        messageView = (TextView) layout.findViewById(R.id.updatePopupMsg);
        ProgressBar pb = (ProgressBar) layout.findViewById(R.id.updateProgressBar);
        mProgressBar = pb;
        pb.setMax(100);
        pb.setProgress(0);

        // Both the Cancel button and cancelling the dialog hand this task to a listener.
        builder.setNegativeButton(android.R.string.cancel, new TaskCancelDialogListener(this));
        builder.setOnCancelListener(new SyncTaskCancelListener(this));
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_sync_favorites)
                .setView(layout);

        progressDialog = builder.create();
    }



    private ContentResolver mContentResolver;
    private TaskCallback callback;
    /**
     * Set only in onCancelled. doInBackground polls it before each row and checks it again to pick
     * its return value.
     */
    private boolean mCanceled = false;
    private PowerManager.WakeLock mWakeLock;
    private TextView messageView;
    private ProgressBar mProgressBar;
    private Context mContext;
    private FavoritesDatabase favoritesDb;
    private AlertDialog progressDialog;

    @Override
    protected Integer doInBackground(String... params) {
        // Rows processed so far; it drives the progress percentage.
        int count = 0;

        String[] mediaProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        String[] dbProjection = { FavoritesDatabase.FavoritesEntry._ID, FavoritesDatabase.FavoritesEntry.COLUMN_MEDIA_ID, FavoritesDatabase.FavoritesEntry.COLUMN_DATA };
        ArrayList<Long> deleteList = new ArrayList<Long>();
        ArrayList<FavoriteUpdate> updateList = new ArrayList<FavoriteUpdate>();

        // A single PathEntry is mutated and republished for every row rather than created per
        // report.
        PathEntry entry = new PathEntry();

        Cursor c = null;
        try {
            c = favoritesDb.queryAllFavorites(dbProjection, null);
            if (c != null && c.moveToFirst()) {
                entry.selected = false;

                // The total row count is the denominator of the progress percentage.
                int size = c.getCount();
                do {
                    if (mCanceled) {
                        break;
                    }

                    long favoriteId = c.getLong(0);
                    long mediaId = c.getLong(1);
                    String favoritePath = c.getString(2);

                    Cursor c2 = null;
                    try {
                        // Favorites are matched by exact file path in the external image store;
                        // the stored media id plays no part in the lookup.
                        c2 = mContentResolver.query(ImageUtils.externalImageUri, mediaProjection, MediaStore.Images.Media.DATA + "=?", new String[] { favoritePath }, null);
                        if (c2 != null && c2.moveToFirst() && c2.getCount() > 0) {
                            // When several media rows share the path, the first row's id is used.
                            long currentMediaId = c2.getLong(0);
                            if (mediaId != currentMediaId) { // media ID와 favorite의 ID가 다르면 수정한다
                                updateList.add(new FavoriteUpdate(this, favoriteId, currentMediaId, favoritePath));
                            }
                        }
                        else { // 미디어 앨범에 없는 이미지는 favorite에서 삭제한다
                            deleteList.add(favoriteId);
                        }
                    }
                    catch (Exception ex) {
                        PhotoLog.errorWithException("CWSyncFavoritesAsyncTask", "doInBackground(): Exception - ", ex);
                    }
                    finally {
                        if (c2 != null) {
                            c2.close();
                        }
                    }

                    // Progress is reported even when the lookup threw. The percentage is
                    // (count+1)/size*100 truncated, so row 3 of 8 gives 37.
                    entry.mPath = favoritePath;
                    entry.progress = (int) ((((float) (count + 1)) / size) * 100);
                    publishProgress(entry);
                    ++count;
                }
                while(c.moveToNext());
            }
        }
        catch (Exception ex) {
            PhotoLog.errorWithException("CWSyncFavoritesAsyncTask", "doInBackground(): Exception - ", ex);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        int i;

        // Changes are applied only after the scan cursor is closed. Rows queued before a
        // cancellation are still written.
        for (i = 0; i < updateList.size(); i++) {
            FavoriteUpdate fu = updateList.get(i);
            // Rewrites the row's id, path, uri and new media id. A result below 1 means no row
            // matched the favorite id.
            int result = favoritesDb.updateFavoriteAt(ImageUtils.externalImageUri, fu.favoriteId, fu.mediaId, fu.mData);
            if (result < 1) {
                PhotoLog.warn("CWSyncFavoritesAsyncTask", "doInBackground(): could not update, filePath = [" + fu.mData + "]");
            }
        }

        for (i = 0; i < deleteList.size(); i++) {
            long favoriteId = deleteList.get(i);
            int result = favoritesDb.deleteFavoriteById(favoriteId);
            if (result < 1) {
                PhotoLog.warn("CWSyncFavoritesAsyncTask", "doInBackground(): could not delete, favoriteId = [" + favoriteId + "]");
            }
        }

        // A cancelled run returns -1 even though its queued updates and deletions were already
        // written.
        if (mCanceled) {
            return Integer.valueOf(-1);
        }

        return Integer.valueOf(0);
    }

    /**
     * Runs on the UI thread through onProgressUpdate and shows only the file name of the current
     * path.
     */
    protected void updateProgress(PathEntry ...progress) {
        PathEntry pathInfo = progress[0];
        String path = ImageUtils.getFileName(pathInfo.mPath);
        int pValue = pathInfo.progress;
        Resources res = mContext.getResources();
        messageView.setText(res.getString(R.string.sync_favorite_progress, path));
        mProgressBar.setProgress(pValue);
    }

    /**
     * Code -1 selects the failure message with icon 0, and 0 selects the success message with icon
     * 1. A null result skips the toast and the onFinish call.
     */
    protected void showResult(Integer result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (result != null) {
            IconToast tp = ImageUtils.getResultPopup(mContext);
            Resources res = mContext.getResources();

            switch (result.intValue()) {
                case -1:
                    tp.setIconResource(0);
                    tp.setMessage(res.getString(R.string.sync_favorites_failure));
                    break;
                case 0:
                    tp.setIconResource(1);
                    tp.setMessage(res.getString(R.string.sync_favorites_success));
                    tp.show();
                    break;
                default:
            }

            tp.show();

            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    @Override
    protected void onCancelled()
    {
        // The flag is set before the superclass handles the cancellation, so the background loop
        // stops at its next check.
        mCanceled = true;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart();
        }

        // The wake lock is taken before the dialog appears; showResult pairs it with the release.
        mWakeLock.acquire();
        progressDialog.show();

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(PathEntry... values) {
        updateProgress(values);
    }
}
