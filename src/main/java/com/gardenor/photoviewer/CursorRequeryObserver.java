/*
 * Re-runs the held cursor's query each time the observed data set reports a change, so the cursor
 * shows current rows.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.database.DataSetObserver;

class CursorRequeryObserver extends DataSetObserver
{
    final FavoritesDatabase favorites;
    private Cursor mCursor;

    CursorRequeryObserver(FavoritesDatabase favorites, Cursor cursor)
    {
        super();
        this.favorites = favorites;
        mCursor = cursor;
    }

    public void onChanged()
    {
        mCursor.requery();
    }
}
