package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * This interface provides supports for basic file operations.
 */
public interface GFileStorage extends GCommon {
	/**
	 * Returns a boolean to tell if a file represented by the parameter exists on storage.
	 * @param fullPath the fully qualified path to the file
	 * @return whether the file exists
	 */
	boolean exists(String fullPath);

	/**
	 * Returns the text found in the file represented by the parameter.
	 * @param fullPath the fully qualified path to the file
	 * @return the text found in the file
	 */
	String readText(String fullPath);

	/**
	 * Returns the bytes found in the file represented by the parameter.
	 * @param fullPath the fully qualified path to the file
	 * @return the bytes found in the file
	 */
	byte[] readBytes(String fullPath);

	/**
	 * Writes the bytes of maxLen length to the file represented by the parameter.
	 * @param fullPath the fully qualified path to the file
	 * @param bytes the bytes to write
	 * @param maxLen the max length of the data found in bytes
	 * @return whether the operation succeeded
	 */
	boolean writeBytes(String fullPath, byte[] bytes, int maxLen);

	/**
	 * Writes the text to the file represented by the parameter.
	 * @param fullPath the fully qualified path to the file
	 * @param text the text to write
	 * @return whether the operation succeeded
	 */
	boolean writeText(String fullPath, String text);

	/**
	 * Returns the fully qualified list of files.
	 * @return the list of files
	 */
	HalVector getFiles();

	/**
	 * Deletes the file represented by the parameter.
	 * @param fullPath the fully qualified path to the file
	 * @return whether the file was deleted successfully
	 */
	boolean deleteFile(String fullPath);
}
