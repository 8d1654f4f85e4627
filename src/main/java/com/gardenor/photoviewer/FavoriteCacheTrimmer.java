/*
 * Evicts cached thumbnails for favorites outside an index window, keeping entries from startIndex
 * through endIndex; a negative bound skips that side.
 */
package com.gardenor.photoviewer;

import java.util.ArrayList;
import java.util.HashMap;

class FavoriteCacheTrimmer implements Runnable {
	final CWFavoriteBrowser browser;
	final int startIndex;
	final int endIndex;

	FavoriteCacheTrimmer(CWFavoriteBrowser cwfavoritebrowser, int i, int j) {
		browser = cwfavoritebrowser;
		startIndex = i;
		endIndex = j;
	}

	@Override
	public void run() {
		ArrayList<FavoriteItem> items = browser.items;
		if (items != null) {
			HashMap<Long, ?> cache = browser.thumbMap;
			int i, j;
			if (cache != null) {
				// 지정된 시작 index 이전에 있던 이미지들을 캐시에서 제거한다.
				if (startIndex >= 0) {
					// Clamped to the last index; with 10 items and startIndex 3, items 0 to 2 are
					// evicted.
					if (startIndex > items.size() - 1)
						i = items.size() - 1;
					else
						i = startIndex;
					for (j = 0; j < i; j++) {
						FavoriteItem fitem = items.get(j);
						if (fitem != null)
							cache.remove(fitem.mId);
					}
				}

				// 지정된 끝 index 이후에 있던 이미지들을 캐시에서 제거한다.
				if (endIndex >= 0) {
					// With 10 items, endIndex 3 evicts items 4 to 9, while an endIndex of 9 or
					// more evicts nothing.
					if (endIndex + 1 > items.size() - 1)
						i = items.size() - 1;
					else
						i = endIndex;
					j = i + 1;
					while (j < items.size()) {
						FavoriteItem fitem = items.get(j);
						if (fitem != null)
							cache.remove(fitem.mId);
						j++;
					}
				}
			}
		}
	}
}
