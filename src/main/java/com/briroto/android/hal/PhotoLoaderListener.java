package com.briroto.android.hal;

public interface PhotoLoaderListener
{
    void onPhotosReady(PhotoLoader loader);
}
