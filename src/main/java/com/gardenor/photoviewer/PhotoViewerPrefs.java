/*
 * Static helpers that read and write the app's settings in the default SharedPreferences. Each
 * public getter and setter pairs one private key with a typed helper, and every write commits
 * synchronously. resetPreferences writes the whole set back to its starting values, one commit per
 * key. Slideshow values are stored as strings and parsed back to int, while the other numeric
 * settings are stored as ints.
 */
package com.gardenor.photoviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PhotoViewerPrefs {
    
    /**
     * Each reader fetches the default preferences on every call and returns the given default when
     * the key is absent.
     */
    private static String getStringPref(Context context, String aKey, String aDefaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(aKey, aDefaultValue);
    }
    
    private static boolean getBooleanPref(Context context, String aKey, boolean aDefaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(aKey, aDefaultValue);
    }
    
    /**
     * getInt throws ClassCastException if the key holds a value of another type, for example a
     * string.
     */
    private static int getIntPref(Context context, String aKey, int aDefaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(aKey, aDefaultValue);
    }
    
    /**
     * Each writer opens its own editor and commits synchronously, so the value is on disk when the
     * call returns; resetting nine keys costs nine commits.
     */
    private static void putIntPref(Context context, String aKey, int aValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(aKey, aValue);
        editor.commit();
    }
    
    /**
     * On Android, putString with null removes the key, so later reads return the getter's default.
     */
    private static void putStringPref(Context context, String aKey, String aValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(aKey, aValue);
        editor.commit();
    }
    
    private static void putBooleanPref(Context context, String aKey, boolean aValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(aKey, aValue);
        editor.commit();
    }
    
    /**
     * Every key except the version ends up at its getter's default: nulls remove the string keys,
     * the thumb path gets its own default marker, and interval 2 and transition 1 match the
     * slideshow defaults.
     */
    public static void resetPreferences(Context context) {
        // Writes 1, unlike the getter's default of 0, so getPreferenceVersion returns 1 after a
        // reset and 0 on a store never written.
        setPreferenceVersion(context, PREFERENCE_VERSION);
        setPhotoViewerExecuted(context, false);
        setFolderBrowserPrevDirPath(context, null);
        setThumbBrowserPrevDirPath(context, PREFERENCE_EMPTY_DIR_PATH);
        setPrevEnteredBrowserType(context, 0);
        setPrevSelectedFilePath(context, null);
        setPrevSelectedDirPath(context, null);
        
        setSlideshowInterval(context, 2);
        setSlideshowTransition(context, 1);
    }
    
    
    /* 
     * Preference Version
     */
    private static final String PREF_KEY_PREFERENCE_VERSION = "pref_key_preference_version";
    private static final int PREFERENCE_VERSION = 1;
    public static int getPreferenceVersion(Context context) {
        return getIntPref(context, PREF_KEY_PREFERENCE_VERSION, 0);
    }
    public static void setPreferenceVersion(Context context, int value) {
        putIntPref(context, PREF_KEY_PREFERENCE_VERSION, value);
    }
    
    /* 
     * CWFolderBrowser
     */
    private static final String PREF_KEY_FOLDER_BROWSER_PREV_DIR_PATH = "pref_key_folder_browser_prev_dir_path";
    /**
     * Null when no path is stored, which includes after a reset.
     */
    public static String getFolderBrowserPrevDirPath(Context context) {
        return getStringPref(context, PREF_KEY_FOLDER_BROWSER_PREV_DIR_PATH, null);
    }
    public static void setFolderBrowserPrevDirPath(Context context, String value) {
        putStringPref(context, PREF_KEY_FOLDER_BROWSER_PREV_DIR_PATH, value);
    }
    
    /* 
     * CWThumbBrowser
     */
    private static final String PREF_KEY_THUMB_BROWSER_PREV_DIR_PATH = "pref_key_thumb_browser_prev_dir_path";
    /**
     * Used both as the getter's default and by resetPreferences, so getThumbBrowserPrevDirPath
     * returns this string, never null, when no directory is stored.
     */
    private static final String PREFERENCE_EMPTY_DIR_PATH = ";root_folder;%^$&#*@(!)<>?";
    public static String getThumbBrowserPrevDirPath(Context context) {
        return getStringPref(context, PREF_KEY_THUMB_BROWSER_PREV_DIR_PATH, PREFERENCE_EMPTY_DIR_PATH);
    }
    public static void setThumbBrowserPrevDirPath(Context context, String value) {
        putStringPref(context, PREF_KEY_THUMB_BROWSER_PREV_DIR_PATH, value);
    }
    
    
    /* 
     * CWPhotoViewer
     */
    private static final String PREF_KEY_PHOTOVIEWER_EXECUTED = "pref_key_photoviewer_executed";
    public static boolean isPhotoViewerExecuted(Context context) {
        return getBooleanPref(context, PREF_KEY_PHOTOVIEWER_EXECUTED, false);
    }
    /**
     * Same as setPhotoViewerExecuted(context, true).
     */
    public static void markPhotoViewerExecuted(Context context) {
        putBooleanPref(context, PREF_KEY_PHOTOVIEWER_EXECUTED, true);
    }
    public static void setPhotoViewerExecuted(Context context, boolean value) {
        putBooleanPref(context, PREF_KEY_PHOTOVIEWER_EXECUTED, value);
    }
    
    
    private static final String PREF_KEY_PREV_ENTERED_BROWSER_TYPE = "pref_key_prev_entered_browser_type";
    /**
     * 0 is both the default and the reset value.
     */
    public static int getPrevEnteredBrowserType(Context context) {
        return getIntPref(context, PREF_KEY_PREV_ENTERED_BROWSER_TYPE, 0);
    }
    public static void setPrevEnteredBrowserType(Context context, int value) {
        putIntPref(context, PREF_KEY_PREV_ENTERED_BROWSER_TYPE, value);
    }
    
    private static final String PREF_KEY_PREV_SELECTED_FILE_PATH = "pref_key_prev_selected_file_path";
    public static String getPrevSelectedFilePath(Context context) {
        return getStringPref(context, PREF_KEY_PREV_SELECTED_FILE_PATH, null);
    }
    public static void setPrevSelectedFilePath(Context context, String value) {
        putStringPref(context, PREF_KEY_PREV_SELECTED_FILE_PATH, value);
    }
    
    private static final String PREF_KEY_PREV_SELECTED_DIR_PATH = "pref_key_prev_selected_dir_path";
    public static String getPrevSelectedDirPath(Context context) {
        return getStringPref(context, PREF_KEY_PREV_SELECTED_DIR_PATH, null);
    }
    public static void setPrevSelectedDirPath(Context context, String value) {
        putStringPref(context, PREF_KEY_PREV_SELECTED_DIR_PATH, value);
    }
    
    
    /*
     * SlideShow
     */
    private static final String PREF_KEY_SLIDESHOW_INTERVAL = "pref_key_slideshow_interval";
    /**
     * Stored as text; parseInt throws NumberFormatException if the stored text is not a decimal
     * integer. Example: with nothing stored the default "2" is returned and parsed to 2.
     */
    public static int getSlideshowInterval(Context context) {
        int DEFAULT_SLIDESHOW_INTERVAL = 2;
        String interval = PhotoViewerPrefs.getStringPref(context, PREF_KEY_SLIDESHOW_INTERVAL, String.valueOf(DEFAULT_SLIDESHOW_INTERVAL));
        return Integer.parseInt(interval);
    }

    /**
     * Writes the decimal text, so 5 is stored as "5", which getSlideshowInterval parses back.
     */
    public static void setSlideshowInterval(Context context, int value) {
        PhotoViewerPrefs.putStringPref(context, PREF_KEY_SLIDESHOW_INTERVAL,
                String.valueOf(value));
    }
    
    private static final String PREF_KEY_SLIDESHOW_TRANSITION = "pref_key_slideshow_transition";
    /**
     * Same string scheme as the interval, with a default of 1.
     */
    public static int getSlideshowTransition(Context context) {
        int DEFAULT_SLIDESHOW_TRANSITION = 1;
        String transition = PhotoViewerPrefs.getStringPref(context, PREF_KEY_SLIDESHOW_TRANSITION, String.valueOf(DEFAULT_SLIDESHOW_TRANSITION));
        return Integer.parseInt(transition);
    }

    public static void setSlideshowTransition(Context context, int value) {
        PhotoViewerPrefs.putStringPref(context, PREF_KEY_SLIDESHOW_TRANSITION,
                String.valueOf(value));
    }

}
