/*
 * Maps file paths onto one folder and turns every I/O failure into a reported error plus a null or
 * false result, never an exception. Reads load a whole file into memory. Writes replace the file's
 * contents. getFiles returns absolute paths, which file() passes through unchanged, so they can be
 * handed straight back to the other methods.
 */
package com.briroto.android.hal;

import com.briroto.android.sync.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * GFileStorage over one folder of the app's files. Relative paths are taken inside that folder.
 */
class AppFileStorage implements GFileStorage
{
    private final File folder;

    AppFileStorage(File folder)
    {
        this.folder = folder;
    }

    /**
     * Absolute paths are used as they are; a relative one such as "a.txt" resolves to
     * folder/a.txt.
     */
    private File file(String path)
    {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(folder, path);
    }

    @Override
    public boolean exists(String fullPath)
    {
        // isFile, so a directory at that path counts as absent.
        return file(fullPath).isFile();
    }

    @Override
    public String readText(String fullPath)
    {
        byte[] bytes = readBytes(fullPath);
        return (null == bytes) ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] readBytes(String fullPath)
    {
        File f = file(fullPath);
        if (!f.isFile())
        {
            return null;
        }
        // The buffer is sized from the length at this moment; the int cast assumes the file fits
        // in an array.
        byte[] bytes = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f))
        {
            int done = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends; if it ends early, the rest stays zero.
            for (int n; (done < bytes.length) && ((n = in.read(bytes, done, bytes.length - done)) > 0); )
            {
                done += n;
            }
            return bytes;
        }
        catch (IOException e)
        {
            ErrorReporter.report(e, false);
            return null;
        }
    }

    @Override
    public boolean writeBytes(String fullPath, byte[] bytes, int maxLen)
    {
        File f = file(fullPath);
        // Opening a FileOutputStream creates a missing file and truncates an existing one.
        try (FileOutputStream out = new FileOutputStream(f))
        {
            // Writes at most maxLen bytes: with maxLen 10 and a 25-byte array, only the first 10
            // are written.
            out.write(bytes, 0, Math.min(maxLen, bytes.length));
            return true;
        }
        catch (IOException e)
        {
            ErrorReporter.report(e, false);
            return false;
        }
    }

    @Override
    public boolean writeText(String fullPath, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return writeBytes(fullPath, bytes, bytes.length);
    }

    @Override
    public HalVector getFiles()
    {
        HalVector files = new HalVector();
        // listFiles returns null when the folder is missing or unreadable; the result is then an
        // empty vector.
        File[] list = folder.listFiles();
        if (null != list)
        {
            for (File f : list)
            {
                if (f.isFile())
                {
                    files.addElement(f.getAbsolutePath());
                }
            }
        }
        return files;
    }

    @Override
    public boolean deleteFile(String fullPath)
    {
        return file(fullPath).delete();
    }
}
