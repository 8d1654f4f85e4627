/*
 * Adds images to the favorites database on a background thread while a progress dialog and a
 * screen-bright wake lock stay up. onPreExecute calls the callback's onStart, takes the wake lock
 * and shows the dialog. doInBackground hands the path arguments to addToFavorites, which turns
 * each path into media ids, adds each one and publishes a PathEntry per image that updateProgress
 * shows as a file name and percentage. onPostExecute passes the final code to showResult, which
 * dismisses the dialog, releases the lock, shows a toast for the code and calls onFinish.
 * mCanceled, set in onCancelled, is checked before each path and each image.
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

import java.io.File;

public class AddToFavoritesTask extends AsyncTask {
    private Context mContext;
    private ContentResolver mContentResolver;
    private TaskCallback callback;
    private FavoritesDatabase favorites;
    /**
     * Acquired in onPreExecute and released in showResult only if still held.
     */
    private PowerManager.WakeLock mWakeLock;

    private AlertDialog mDialog;

    private TextView mMessageView;
    private ProgressBar mProgressBar;

    /**
     * Written on the UI thread in onCancelled and read by the worker loop, which returns -3 as
     * soon as it sees it set.
     */
    private boolean mCanceled = false;

    public AddToFavoritesTask(Context context, FavoritesDatabase favorites,
            TaskCallback callback) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        this.callback = callback;
        this.favorites = favorites;

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while favorites are being
        // added.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PhotoViewer");
        this.mCanceled = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.dialog_progress, null);

        mMessageView = (TextView) progressView.findViewById(R.id.message);
        mProgressBar = (ProgressBar) progressView.findViewById(R.id.progress);

        // The bar runs from 0 to 100 to match the percentages computed in addToFavorites.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        builder.setNegativeButton(android.R.string.cancel, new DialogCancelClickListener(this));
        builder.setOnCancelListener(new TaskCancelListener(this));
        builder.setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.adding_to_favorites).setView(progressView);
        // The dialog is built once here and only shown later in onPreExecute.
        mDialog = builder.create();
    }

    /*
     * Result codes: 0 = added, -1 = failed, -2 = already in favorites,
     * -3 = canceled, -4 = nothing to add
     */
    protected Integer addToFavorites(String... params) {
        // targetCount counts images tried, and the other three counters tally addFavorite
        // outcomes; together they decide the final result code.
        int succeedCount = 0;
        int existsCount = 0;
        int failedCount = 0;
        int targetCount = 0;
        String filePath = null;
        long mediaId = 0;
        int total = params.length;
        Cursor cursor = null;
        String[] projections = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // addFavorite returns -1 for failure, -2 when the id is already a favorite, and any other
        // value for success.
        long resultCode = 0;

        for(int i=0;i<total ;i++)
        {
            if(mCanceled)
                return -3;

            filePath = params[i];
            File file = null;

            // skip paths that no longer exist
            if(filePath.equals(";all_images_folder;%^$&#*@(!)<>?") == false) {
                file = new File(filePath);

                if(!file.exists()) {
                    continue;
                }
            }

            // A real folder, or the marker string (which skipped the existence check and left file
            // null), is expanded through the media store; any other path is treated as one image
            // file.
            if((file!=null && file.isDirectory()) || filePath.equals(";all_images_folder;%^$&#*@(!)<>?")) {
                try {
                    String where = "_data LIKE ? AND _data NOT LIKE ?";
                    // For a folder path ending in a slash such as /p/, "/p/a.jpg" matches the LIKE
                    // but "/p/x/b.jpg" also matches the NOT LIKE and is dropped, so only images
                    // directly inside the folder are taken.
                    String[] whereArgs = {filePath + "%", filePath + "%/%"};

                    // With no selection the query returns every external image.
                    if(filePath.equals(";all_images_folder;%^$&#*@(!)<>?")) {
                        where = null;
                        whereArgs = null;
                    }

                    // Sorting by path makes the progress dialog walk the files in path order.
                    cursor = mContentResolver.query(ImageUtils.externalImageUri, projections, where, whereArgs, "_data ASC");

                    if(cursor != null && cursor.moveToFirst()) {
                        int count = cursor.getCount();
                        targetCount += count;
                        int index = 0;
                        // One PathEntry is reused for all rows of this folder, with selected true
                        // marking folder-derived entries.
                        PathEntry status = new PathEntry();
                        status.selected = true;

                        do {
                            if(mCanceled)
                                return -3;

                            // Columns 0 and 1 follow the projections order, _ID then DATA.
                            mediaId = cursor.getLong(0);
                            filePath = cursor.getString(1);

                            resultCode = favorites.addFavorite(ImageUtils.externalImageUri, mediaId);

                            if(resultCode == -1L)
                                failedCount++;
                            else if(resultCode == -2L)
                                existsCount++;
                            else
                                succeedCount++;

                            status.mPath = filePath;
                            // With 4 rows this gives 25, 50, 75 and 100 as index goes from 0 to 3.
                            status.progress = (int) ( (float)(index + 1) / count * 100 );

                            publishProgress(new PathEntry[] { status });
                            index++;
                        } while (cursor.moveToNext());
                    }
                } catch(Exception e) {
                    // Any failure in the query or loop is logged and the loop moves to the next
                    // path, keeping the counts already made.
                    PhotoLog.errorWithException("CWAddToFavoritesAsyncTask", "doInBackground(): " +
                                "Exception - ", e);
                } finally {
                    // Runs on every exit, including the -3 return from inside the row loop.
                    if(cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            } else {
                // A single file counts as one target whatever the id lookup returns.
                targetCount++;
                PathEntry status = new PathEntry();
                status.selected = false;
                // The id found for the path goes straight to addFavorite without a check.
                mediaId = ImageUtils.findImageIdByPath(mContentResolver,
                        ImageUtils.externalImageUri, filePath);

                resultCode = favorites.addFavorite(ImageUtils.externalImageUri, mediaId);

                if(resultCode == -1L)
                    failedCount++;
                else if(resultCode == -2L)
                    existsCount++;
                else
                    succeedCount++;

                status.mPath = filePath;
                // A single file jumps straight to 100.
                status.progress = 100;
                publishProgress(new PathEntry[] { status });
            }
        }

        if(mCanceled)
            return -3;

        // Reached when params is empty, every path was missing, or every folder query found no
        // images.
        if(targetCount == 0)
            return -4;

        // Any success wins over failures: 2 added and 1 failed gives 0. Only when every target
        // already existed is -2 returned, so 2 existing and 1 failed gives -1.
        if(succeedCount > 0)
            return 0;
        else if(existsCount == targetCount)
            return -2;
        else
            return -1;
    }

    protected void showResult(Integer result)
    {
        if(mDialog != null)
            mDialog.dismiss();

        if(mWakeLock.isHeld())
            mWakeLock.release();

        // A null result shows no toast and skips onFinish.
        if(result != null)
        {
            IconToast toast = ImageUtils.getResultPopup(mContext);
            Resources res = mContext.getResources();

            switch(result.intValue())
            {
            case 0:
                // Icon resource 1 is set only for success; every other outcome uses 0.
                toast.setIconResource(1);
                toast.setMessage(res.getString(R.string.success_add_favorites));
                break;
            case -1:
                toast.setIconResource(0);
                toast.setMessage(res.getString(R.string.fail_add_favorites));
                break;
            case -2:
                toast.setIconResource(0);
                toast.setMessage(res.getString(R.string.file_exists_in_favorites));
                break;
            case -3:
                toast.setIconResource(0);
                toast.setMessage(res.getString(R.string.no_files_added));
                break;
            case -4:
                toast.setIconResource(0);
                toast.setMessage(res.getString(R.string.target_folder_is_empty));
                break;
            default:
                break;
            }
            toast.show();
            // onFinish runs after the toast is shown, closing the onStart call made in
            // onPreExecute.
            if(callback != null)
                callback.onFinish();
        }
    }

    protected void updateProgress(PathEntry... params)
    {
        // Each publishProgress call sends exactly one entry, so only the first is read.
        PathEntry status = params[0];
        String title = ImageUtils.getFileName(status.mPath);

        int progress = status.progress;
        mMessageView.setText(mContext.getResources().getString(
                R.string.adding_to_favorites_progress, title));
        mProgressBar.setProgress(progress);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast requires the array given to execute to be a String[] at runtime; an Object[]
        // holding strings would throw ClassCastException.
        return addToFavorites((String[])params);
    }

    @Override
    protected void onCancelled() {
        mCanceled = true;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        // onStart runs before the wake lock and dialog, so it comes first in the sequence.
        if(callback != null) {
            callback.onStart();
        }
        mWakeLock.acquire();
        mDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The cast holds because publishProgress is always given an explicit PathEntry[].
        updateProgress((PathEntry[])values);
    }
}
