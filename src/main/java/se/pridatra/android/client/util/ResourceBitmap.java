/*
 * Decodes an Android resource only on the first getBitmap call and marks the result owned, so
 * recycling frees it and a later getBitmap decodes it again.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import se.pridatra.android.client.sound.ResourceProvider;
import se.pridatra.sound.logging.Logger;

public final class ResourceBitmap extends RecyclableBitmap {
	private int resourceId;

	public ResourceBitmap(int resourceId) {
		// Named from the hex id; resource id 255 gives R.ff.
		super(null, "R." + Integer.toHexString(resourceId), false);
		this.resourceId = resourceId;
	}

	@Override
	public Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource( ((ResourceProvider)(Logger.Strings)).getResources(), resourceId);
			MemoryDebugLogger.init();
			ownsBitmap = true;
		}
		return bitmap;
	}
}
