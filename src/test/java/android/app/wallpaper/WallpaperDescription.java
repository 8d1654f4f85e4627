package android.app.wallpaper;

/**
 * Stands in for the API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names in a method
 * signature: android-all 15 lacks it, so without this the shadow cannot load and WallpaperManager
 * fails to initialise under test. Test class path only; nothing uses it.
 */
public final class WallpaperDescription {
}
