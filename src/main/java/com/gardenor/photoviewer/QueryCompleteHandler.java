/*
 * Receives async content queries for the photo query adapter and passes the cursor from token 100
 * to the owning browser through setCursor.
 */
package com.gardenor.photoviewer;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class QueryCompleteHandler extends AsyncQueryHandler {
    final PhotoQueryAdapter owner;
    QueryCompleteHandler(PhotoQueryAdapter photoqueryadapter, ContentResolver contentresolver) {
        super(contentresolver);
        owner = photoqueryadapter;
    }
    
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Other tokens are ignored.
        if (token == 100) {
            owner.browser.setCursor(cursor);
        }
    }
}
