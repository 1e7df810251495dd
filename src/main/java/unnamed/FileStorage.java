package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloaded files below a root folder. A file is written as name.part and takes its name when
 * the write is finished, so an interrupted download leaves only the part file.
 */
public final class FileStorage {
    private final File root;

    public FileStorage(File root) {
        this.root = root;
    }

    private File file(String name) {
        return new File(root, name);
    }

    private File part(String name) {
        return new File(root, name + ".part");
    }

    public InputStream openInput(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    public OutputStream openForWrite(String name) throws IOException {
        return open(name, false);
    }

    public OutputStream openForAppend(String name) throws IOException {
        return open(name, true);
    }

    private OutputStream open(String name, boolean append) throws IOException {
        File part = part(name);
        part.getParentFile().mkdirs();
        return new FileOutputStream(part, append);
    }

    /** The bytes of name written so far by an unfinished write. */
    public long length(String name) {
        return part(name).length();
    }

    public boolean exists(String name) {
        return file(name).isFile();
    }

    public void delete(String name) {
        file(name).delete();
    }

    public void finishWrite(String name) throws IOException {
        File file = file(name);
        file.delete();
        if (!part(name).renameTo(file)) {
            throw new IOException("cannot finish writing " + name);
        }
    }
}
