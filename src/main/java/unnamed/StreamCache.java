package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transparent cache for input streams.
 * 
 * Open streams for files are kept in a simple cache so that streaming the
 * same file multiple times does not need to open the file again.
 * 
 * This implementation never returns the same input stream for concurrent
 * requests of the same cached stream. Closing a stream obtained from the
 * cache puts it back to the cache, so that the stream can be reused.
 * 
 * Automatic eviction policy uses a simple timeout. When a stream is put back,
 * all cached streams that were not opened or reset for a long time will be
 * closed and evicted from the cache.
 * 
 * A cached stream is revalidated against the modification time of its file
 * before it is reused.
 */
public final class StreamCache {
	final Hashtable entries = new Hashtable();

	private CachedFileStream oldest = null;

	public synchronized final InputStream openStream(File file)
			throws IOException {
		InputStream input;
		final String fileName = file.getAbsolutePath();

		CachedFileStream stream = (CachedFileStream) entries
				.remove(fileName);
		if (stream != null) {
			try {
				stream.reset();
				input = stream;
			} catch (IllegalStateException e) {
				// The file was modified since this stream was put into the
				// cache. Discard the cached stream and start over.
				stream.closeFile();
				return openStream(file);
			}
		} else {
			stream = new CachedFileStream(this, file);
			input = stream;
		}
		if (oldest == null) {
			oldest = stream;
		}
		return input;
	}

	/**
	 * Releases an open stream so that it can be reused.
	 * 
	 * If the stream was obtained from this cache, it can be put back to the
	 * cache, provided that no other stream of the same file is currently
	 * present in the cache.
	 * 
	 * @param stream
	 *            The stream to release.
	 */
	synchronized final void release(CachedFileStream stream) {
		String id = stream.file.getAbsolutePath();
		if (!entries.containsKey(id))
			entries.put(id, stream);
		evictIdle(stream, 5 * 60 * 1000);
	}

	/**
	 * Evicts all idle streams which were not opened or reset for some time.
	 * 
	 * @param exceptStream
	 *            Stream that becomes the initial candidate for the oldest
	 *            remaining stream.
	 * @param ms
	 *            Inactivity duration, in milliseconds, after which a stream
	 *            will be evicted from the cache.
	 */
	synchronized final void evictIdle(CachedFileStream exceptStream, long ms) {
		final Enumeration e = entries.elements();
		if (oldest == null
				|| ((System.currentTimeMillis() - oldest.lastUsed) < ms))
			return;
		// At least one file is older than ms milliseconds.
		oldest = exceptStream;
		final StringList oldIds = new StringList();
		while (e.hasMoreElements()) {
			final CachedFileStream oldEntry = (CachedFileStream) e
					.nextElement();
			final long age = System.currentTimeMillis() - oldEntry.lastUsed;
			if (age >= ms) {
				final String id = oldEntry.file.getAbsolutePath();
				oldIds.insert(oldIds.count, id);
				try {
					oldEntry.closeFile();
				} catch (Throwable t) {
				}
			} else {
				final long oldAge = System.currentTimeMillis()
						- oldest.lastUsed;
				if (age > oldAge)
					oldest = oldEntry;
			}
		}
		for (int i = 0; i < oldIds.count; ++i) {
			entries.remove(oldIds.items[i]);
		}
	}

	public final synchronized void discard(File file)
			throws IOException {
		final String fileName = file.getAbsolutePath();

		if (file.isFile()) {
			final CachedFileStream stream = (CachedFileStream) entries
					.remove(fileName);
			if (stream != null)
				stream.closeFile();
		} else {
			// Not a regular file: evict all cache entries rooted under
			// fileName.
			final Vector endangered = new Vector();
			final Enumeration e = entries.keys();
			while (e.hasMoreElements()) {
				final String cachedFileName = (String) e.nextElement();
				if (cachedFileName.startsWith(fileName))
					endangered.addElement(cachedFileName);
			}
			for (int i = 0; i < endangered.size(); ++i) {
				final String endangeredFileName = (String) endangered.elementAt(i);
				final CachedFileStream stream = (CachedFileStream) entries
						.remove(endangeredFileName);
				if (stream != null)
					stream.closeFile();
			}
		}
	}
}
