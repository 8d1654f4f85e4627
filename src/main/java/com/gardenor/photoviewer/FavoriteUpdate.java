/*
 * Holds one queued favorite-row correction: the row id, the media id to store, and the file path.
 */
package com.gardenor.photoviewer;

class FavoriteUpdate {
    public FavoriteUpdate(SyncFavoritesTask sfTask, long favoriteId, long mediaId, String data) {
        task = sfTask;
        this.favoriteId = favoriteId;
        this.mediaId = mediaId;
        mData = data;
    }

    final SyncFavoritesTask task;
    long favoriteId;
    long mediaId;
    String mData;
}
