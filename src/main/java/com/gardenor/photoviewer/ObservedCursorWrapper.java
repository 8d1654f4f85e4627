/*
 * Cursor wrapper that keeps a CursorRequeryObserver registered on FavoritesDatabase.observables at
 * its index until closed, and keeps its row position across requery.
 */
package com.gardenor.photoviewer;

import android.database.Cursor;
import android.database.CursorWrapper;

class ObservedCursorWrapper extends CursorWrapper {
	private CursorRequeryObserver observer;

	private int observerIndex;

	final FavoritesDatabase favorites;

	public ObservedCursorWrapper(FavoritesDatabase favorites, Cursor c,
			int observerIndex) {
		super(c);
		this.favorites = favorites;

		this.observerIndex = observerIndex;
		observer = new CursorRequeryObserver(favorites, this);
		FavoritesDatabase.observables[this.observerIndex]
				.registerObserver(observer);
	}

	@Override
	public void close() {
		// observer is nulled after unregistering, so a second close does not unregister again.
		if (observer != null) {
			FavoritesDatabase.observables[observerIndex]
					.unregisterObserver(observer);
			observer = null;
		}
		super.close();
	}

	@Override
	public boolean requery() {
		// Example: a cursor at row 5 is moved back to row 5 after requery.
		int pos = super.getPosition();
		boolean result = super.requery();
		super.moveToPosition(pos);
		return result;
	}

}
