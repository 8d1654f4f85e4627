package com.gardenor.photoviewer;

import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * Re-runs the held cursor's query on every change notification.
 */
class CursorRequeryObserver extends DataSetObserver
{
    final FavoritesDatabase adapter;
    private Cursor mCursor;

    CursorRequeryObserver(FavoritesDatabase favoritetables, Cursor cursor)
    {
        super();
        adapter = favoritetables;
        mCursor = cursor;
    }

    public void onChanged()
    {
        mCursor.requery();
    }
}
