/*
 * Exercises the storage returned by HalFactory.openFileStorage for a folder under the app's files
 * directory in Robolectric. One test writes a UTF-8 text file, lists it, reads it back, deletes
 * it, and then finds it gone; the other shows that a missing folder gives null unless creation is
 * requested.
 */
package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest
{
    @Test
    public void fileIsWrittenListedAndDeleted()
    {
        GFileStorage storage = HalFactory.openFileStorage(RuntimeEnvironment.getApplication(), "users", true);
        assertTrue(storage.writeText("a.json", "{\"n\":\"\u00e5\"}"));
        // getFiles returns absolute paths, not the names given to writeText, so readText and
        // exists below are called with that path.
        String path = (String) storage.getFiles().at(0);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "users/a.json").getAbsolutePath(), path);
        assertEquals("{\"n\":\"\u00e5\"}", storage.readText(path));

        assertTrue(storage.deleteFile("a.json"));
        assertFalse(storage.exists(path));
        assertEquals(0, storage.getFiles().size());
        // After deletion, a read by plain name returns null.
        assertNull(storage.readBytes("a.json"));
    }

    @Test
    public void missingFolderIsOnlyMadeWhenAsked()
    {
        assertNull(HalFactory.openFileStorage(RuntimeEnvironment.getApplication(), "none", false));
    }
}
