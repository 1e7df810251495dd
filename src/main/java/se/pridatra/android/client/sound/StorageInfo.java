package se.pridatra.android.client.sound;

import java.io.File;

/** The storage that downloaded maps go to: their folder and the bytes still free there. Logger.platform is one. */
public final class StorageInfo {
    private final File mapDirectory;

    public StorageInfo(File mapDirectory) {
        this.mapDirectory = mapDirectory;
    }

    /** The maps folder, made when missing; null when the storage can't hold it. */
    public File getMapDirectory() {
        return mapDirectory.isDirectory() || mapDirectory.mkdirs() ? mapDirectory : null;
    }

    public long getFreeBytes() {
        File dir = getMapDirectory();
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
