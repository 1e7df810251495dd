/*
 * Wraps a read-only RandomAccessFile as an InputStream that a StreamCache hands out and takes
 * back. Its close returns the stream to the cache, and closeFile is what really closes the file.
 * Its reset rewinds the stream for reuse only if the file has not changed since the stream was
 * last used.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class CachedFileStream extends InputStream {
	private StreamCache cache;
	final File file;
	private final RandomAccessFile raf;
	long lastUsed;

	public CachedFileStream(StreamCache cache, File file)
			throws IOException {
		this.cache = cache;
		this.file = file;
		raf = new RandomAccessFile(file, "r");
		lastUsed = System.currentTimeMillis();
		raf.seek(0L);
	}

	public final void closeFile() throws IOException {
		raf.close();
	}

	@Override
	public final int available() throws IOException {
		return (int) (raf.length() - raf.getFilePointer());
	}

	@Override
	public final synchronized void close() {
		// Essentially a no-op, except that the stream gets put back to the
		// cache.
		cache.release(this);
	}

	@Override
	public final int read() throws IOException {
		return raf.read();
	}

	@Override
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		final int count;
		final long bytesLeft = raf.length() - raf.getFilePointer();
		if (bytesLeft == 0L) {
			count = -1; // indicate EOF
		} else {
			// Reads at most the bytes left in the file, so readFully never runs past the end; for
			// example, 10 bytes left and len 1024 gives count 10.
			count = (int) Math.min(bytesLeft, len);
			raf.readFully(b, off, count);
		}
		return count;
	}

	@Override
	public final synchronized void reset() throws IOException {
		final long lastModified = file.lastModified();
		// A modification time later than the last use means the open handle may be stale. The
		// cache catches this exception, closes the file and opens it again.
		if (lastModified > lastUsed)
			throw new IllegalStateException();
		lastUsed = System.currentTimeMillis();
		raf.seek(0L);
	}

	@Override
	public final long skip(long count) throws IOException {
		return raf.skipBytes((int) count);
	}
}
