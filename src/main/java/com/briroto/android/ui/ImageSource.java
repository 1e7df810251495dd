package com.briroto.android.ui;

/**
 * Marks an object that holds an image.
 */
public interface ImageSource
{
}
