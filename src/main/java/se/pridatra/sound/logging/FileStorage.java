package se.pridatra.sound.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files under the app's own directory, named by paths relative to it ("tileCache/3_150_10_20");
 * a path ending in "/" names a directory.
 */
public final class FileStorage {
    private final File root;

    public FileStorage(File root) {
        this.root = root;
    }

    public boolean isAvailable() {
        return root.isDirectory() || root.mkdirs();
    }

    public boolean exists(String path) {
        return new File(root, path).exists();
    }

    public void createDirectory(String path) throws IOException {
        File dir = new File(root, path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }

    public void write(String path, byte[] data) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public byte[] read(String path) throws IOException {
        File file = new File(root, path);
        byte[] data = new byte[(int)file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    throw new IOException("Short read of " + file);
                }
                n += r;
            }
        } finally {
            in.close();
        }
        return data;
    }

    public void delete(String path) throws IOException {
        File file = new File(root, path);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Deletes the files of a directory whose names match a pattern, in which "*" stands for any
     * text. Unless keepDirectory is set, the directory itself goes too.
     */
    public void deleteFiles(String dir, String pattern, boolean keepDirectory) throws IOException {
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        for (File file : files(dir)) {
            if (file.getName().matches(regex)) {
                delete(dir + file.getName());
            }
        }
        if (!keepDirectory) {
            delete(dir);
        }
    }

    public int countFiles(String dir) {
        return files(dir).length;
    }

    /** The bytes held by the files of a directory. */
    public long getSize(String dir) {
        long size = 0;
        for (File file : files(dir)) {
            size += file.length();
        }
        return size;
    }

    public long getFreeSpace() {
        return root.getUsableSpace();
    }

    /**
     * Deletes the files of a directory last changed before a time, oldest first, until at least
     * the given number of bytes is freed. Returns whether that many were freed.
     */
    public boolean deleteOlderThan(String dir, long time, long bytes) throws IOException {
        File[] files = files(dir);
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long freed = 0;
        for (int i = 0; i < files.length && freed < bytes && files[i].lastModified() < time; i++) {
            freed += files[i].length();
            delete(dir + files[i].getName());
        }
        return freed >= bytes;
    }

    private File[] files(String dir) {
        File[] files = new File(root, dir).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }
}
