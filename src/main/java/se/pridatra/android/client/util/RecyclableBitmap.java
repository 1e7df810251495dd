/*
 * Wraps an Android Bitmap as an ImageSource with a name and an ownership flag. recycleIfOwned
 * frees the bitmap only when it is owned, while recycle frees whatever bitmap is held. scaled
 * builds a new owned copy, and fromResource returns a ResourceBitmap that decodes lazily.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

import se.pridatra.sound.map.ImageSource;

public class RecyclableBitmap extends ImageSource {
	
	protected Bitmap bitmap;
	protected String name;
	protected boolean ownsBitmap; 
	
	public RecyclableBitmap(Bitmap bitmap, String name, boolean ownsBitmap) {
		this.bitmap = bitmap;
		this.name = name;
		this.ownsBitmap = ownsBitmap; 
	}
	
	public RecyclableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Names come from a shared static counter, giving tmp-0, tmp-1, and so on; the wrapper
		// does not own the bitmap, so recycleIfOwned leaves it untouched.
		this.name = "tmp-" + idCounter.getAndIncrement();
		this.ownsBitmap = false;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public final String getName() {
		return name;
	}

	public final void recycleIfOwned() {
        if (ownsBitmap && bitmap != null) {
            MemoryDebugLogger.shutdown();
            bitmap.recycle();
            bitmap = null; // let garbage collector reclaim. 
            ownsBitmap = false;
        } else if (ownsBitmap) {
        	ownsBitmap = false;
        }
	}
	
	public final void recycle() {
        if (bitmap != null) {
            MemoryDebugLogger.shutdown();
            bitmap.recycle();
            bitmap = null; // let garbage collector reclaim. 
            ownsBitmap = false;
        }
	}
	
	public static AtomicLong idCounter = new AtomicLong(0L);

	public static RecyclableBitmap fromResource(int uid) {
		return new ResourceBitmap(uid);
	}

	public final void releaseOwnership(boolean requested) {
		this.ownsBitmap = false;
	}

	public final RecyclableBitmap scaled(int toWidth, int toHeight, boolean filter) {
		Bitmap sb = Bitmap.createScaledBitmap(getBitmap(), toWidth, toHeight, filter);
		// Example: a wrapper named icon scaled to 32 by 16 yields icon-32x16, and the result owns
		// its new bitmap.
		String snm = name + "-" + toWidth + "x" + toHeight;
		MemoryDebugLogger.init();
		return new RecyclableBitmap(sb, snm, true);
	}
	
	@Override
	public String toString() {
		return name + (getBitmap() == null ? " null!" : "") + 
			(getBitmap() != null && getBitmap().isRecycled() ? " recycled!" : "");
	}

	@Override
	public final int getHeight() {
		return getBitmap().getHeight();
	} 

	@Override
	public final int getWidth() {
		return getBitmap().getWidth();
	} 

}
