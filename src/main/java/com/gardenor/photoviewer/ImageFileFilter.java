/*
 * Matches file names by their lower-cased suffix. Each static check tests one format, and accept,
 * which a directory listing can use, passes any of .jpg, .jpeg, .png, .bmp or .gif.
 */
package com.gardenor.photoviewer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Checks whether a file name has a supported image extension.
 */
public class ImageFileFilter implements FilenameFilter
{
	
	/**
	 * The check ignores case, so "PHOTO.JPG" matches. A null name returns false instead of
	 * throwing.
	 */
	public static boolean isJpeg (String name)
	{
		if (name != null) 
		{
			String valid = name.toLowerCase();
			return valid.endsWith(".jpg") || valid.endsWith(".jpeg");
		}
		else
			return false;
	}
	
	public static boolean isPng (String name)
	{
		if (name != null) 
		{
			String valid = name.toLowerCase();
			return valid.endsWith(".png");
		}
		else
			return false;
	}
	
	public static boolean isBmp (String name)
	{
		if (name != null) 
		{
			String valid = name.toLowerCase();
			return valid.endsWith(".bmp");
		}
		else
			return false;
	}
	
	public static boolean isGif (String name)
	{
		if (name != null) 
		{
			String valid = name.toLowerCase();
			return valid.endsWith(".gif");
		}
		else
			return false;
	}
	
	/**
	 * The directory argument is ignored, so only the name decides. A null name is rejected, and a
	 * name such as "a.JPEG" is accepted.
	 */
	@Override
	public boolean accept(File dir, String name) 
	{
		if (name != null) 
		{
			String valid = name.toLowerCase();
			return valid.endsWith(".jpg") || valid.endsWith(".jpeg") ||
				   valid.endsWith(".png") || valid.endsWith(".bmp") ||
				   valid.endsWith(".gif");
		}
		else
			return false;
	}
}
