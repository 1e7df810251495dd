package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.Scheduler;

/**
 * Loads the device's contacts, and their photos on request, and tells its listener when the
 * contact list is ready.
 */
public interface PhotoLoader
{
    void start(PhotoLoaderListener listener, Scheduler scheduler);

    void stop();

    /**
     * While inactive, changes to the contacts are noted and reloaded on the next activation.
     */
    void setActive(boolean active);

    void refresh();

    /**
     * @return the loaded contacts, sorted
     */
    HalVector getPhotos();

    GDrawable getContactPhoto(long id);
}
