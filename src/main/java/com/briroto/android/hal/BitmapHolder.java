package com.briroto.android.hal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;
import com.briroto.android.sync.ErrorReporter;
import com.briroto.android.ui.ImageSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/* package */ class BitmapHolder implements ImageEncoding, ImageSource, GDrawable {
	//  CONSTRUCTION /////////////////////////////////////////////////////////////////////////

	public BitmapHolder() {
		// Nothing to do - defaults set.
		drawable = null;
	}
	
	/**
	 * Holds a drawable and/or its encoded bytes, converting between them on request.
	 */
	public BitmapHolder(BitmapDrawable b) {
		// Set bitmap.
		drawable = b;
	}
	
	public BitmapHolder(String src, int rotationDegrees) {
		// Remember rotation.
		rotation = rotationDegrees;
		
		// Load as bitmap.
		drawable = loadDrawableFromFile(src);
	}

	//  IMPLEMENTATION ///////////////////////////////////////////////////////////////////////
	
	public BitmapDrawable getDrawable() {
		return drawable;
	}

	@Override
	public void setEncoded(byte[] bytes, int offset, boolean copy) {
	    // offset and copy are not used; the array is kept as given.
	    encoded = bytes;
	}

	@Override
	public void clearEncoded() {
	    encoded = null;
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public int getLength() {
		// 0 when no bytes are held.
		return (null == encoded) ? 0 : encoded.length;
	}

	/**
	 * Returns false only when there is no drawable or encoding throws. A null result from
	 * encodeScaled still counts as success, leaving encoded null.
	 */
	public boolean encodeDrawable() {
		// Make sure we have a bitmap.
		if (null == drawable) {
			return false;
		}

	    // Clear encoded.
	    clearEncoded();

	    // Attempt to encode drawable.
		boolean success = true;
	    try {
			// Output is JPEG at quality 80, scaled to cover 320x320 and then rotated.
			encoded = encodeScaled(drawable, MAX_WIDTH, MAX_HEIGHT, SCALE_CROP_TO_FILL, rotation, QUALITY);
	    }
	    catch (Throwable t) {
	    	// Unexpected failure, report the problem
			ErrorReporter.report(t, false);
			success = false;
	    }
	    
	    // All done.
	    return success;
	}

	/**
	 * Returns false when there are no bytes or decoding fails. With clearAfter, the bytes are
	 * dropped even on failure.
	 */
	@Override
	public boolean decodeEncoded(boolean clearAfter) {
		if (null != encoded) {
			// Decode bytes into drawable.
			drawable = decodeDrawable(encoded);

			// Possibly clear the bytes if we don't need them.
			if (clearAfter) {
				clearEncoded();
			}
			
			return (null != drawable);
		}
		return false;
	}
	
	//  STATIC HELPERS ///////////////////////////////////////////////////////////////////////
	
	private static BitmapDrawable loadDrawableFromFile(String src) {
		BitmapDrawable result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// First pass reads only the dimensions, which computeSampleSize uses for the second,
			// real decode. Any failure is reported and yields null.
			BitmapFactory.decodeFile(src, options);
			computeSampleSize(options, false);
			Bitmap bitmap = BitmapFactory.decodeFile(src, options);
			result = BitmapDrawableCompat.create(Resources.getSystem(), bitmap);
        }
        catch (Throwable t) {
        	// Unexpected failure, report the problem.
			ErrorReporter.report(t, false);
        }
        return result;
	}

	private static BitmapDrawable decodeDrawable(byte[] bytes) {
		BitmapDrawable result = null;
        try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			computeSampleSize(options, false);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			result = BitmapDrawableCompat.create(Resources.getSystem(), bitmap);
        }
        catch (Throwable t) {
        	// Unexpected failure, report the problem.
			ErrorReporter.report(t, false);
        }
        return result;
	}

	private static void computeSampleSize(BitmapFactory.Options options, boolean allowUpscale) {
		// Pick the largest power of two not above the smaller dimension divided by 640.
		int size = (int)Math.floor(Math.min(options.outWidth, options.outHeight) / 640.0);
		int power = (1 << 30);
		// Stops at the highest set bit of size, or at 1 when size is 0.
		for (; (power > 1) && (0 == (size & power)); power >>>= 1);

		// Make sure options are not in bound-detect mode.
		options.inJustDecodeBounds = false;
		options.inSampleSize = power;
		options.outWidth = 0;
		options.outHeight = 0;

		// Optionally set inPurgeable property if available.
		if (!allowUpscale) {
			try {
				// Set through reflection so the call still works where the field does not exist.
				Field f = BitmapFactory.Options.class.getField("inPurgeable");
				f.set(options, true);
			}
			catch (Throwable t) {
				// Not available.
			}
		}
    }
	
	private static byte[] encodeScaled(final BitmapDrawable drawable, final int maxWidth, final int maxHeight, final int mode, final int rotationDegrees, final int quality) {
		return compressBitmap(scaleDrawable(drawable, maxWidth, maxHeight, mode, rotationDegrees), FORMAT_JPEG, quality);
	}

	/**
	 * Returns null for a missing drawable, non-positive bounds or an unknown mode.
	 */
	private static Bitmap scaleDrawable(final BitmapDrawable drawable, final int maxWidth, final int maxHeight, final int mode, final int rotationDegrees) {
		// Make sure drawable and constraints make sense.
	    if ((null == drawable) || (maxWidth <= 0) || (maxHeight <= 0)) {
	    	return null;
	    }

        // Grab bitmap bounds.
		Bitmap bitmap = null;
		int srcWidth = drawable.getIntrinsicWidth();
	    int srcHeight = drawable.getIntrinsicHeight();

	    // Target dimensions start at the bounds.
	    int destWidth = maxWidth;
	    int destHeight = maxHeight;

	    // Calculate newly scaled dimensions.
	    if ((SCALE_NONE != mode) && ((srcWidth != maxWidth) || (srcHeight != maxHeight))) {
	    	if ((SCALE_SHRINK_TO_FIT == mode) && (srcWidth <= maxWidth) && (srcHeight <= maxHeight)) {
	    		// Already fits within bounds - no scaling necessary.
	    		destWidth = srcWidth;
	    		destHeight = srcHeight;
	    	}
	    	else if ((SCALE_CROP_TO_FILL == mode) && ((srcWidth <= maxWidth) || (srcHeight <= maxHeight))) {
	    		// At least one dimension already within bounds - no scaling necessary.
	    		destWidth = srcWidth;
	    		destHeight = srcHeight;
	    	}
	    	else if ((SCALE_FIT_CENTER == mode) || (SCALE_SHRINK_TO_FIT == mode)) {
	    		// Scale image so that it fits within both max dimensions.
	    		double scaleWidth = maxWidth/((double)srcWidth);
	    		double scaleHeight = maxHeight/((double)srcHeight);
	    		// Fit: the smaller factor wins. Example: 640x480 into 320x320 gives scales 0.5 and
	    		// 0.667, so 320x240.
	    		if (scaleWidth <= scaleHeight) {
	    			destHeight = (int)(scaleWidth*srcHeight);
	    		}
	    		else {
	    			destWidth = (int)(srcWidth*scaleHeight);
	    		}
	    	}
	    	else if ((SCALE_STRETCH == mode) || (SCALE_CROP_TO_FILL == mode)) {
	    		// Scale image so that it covers both max dimensions.
				double scaleWidth = maxWidth/((double)srcWidth);
				double scaleHeight = maxHeight/((double)srcHeight);
	    		// Cover: the larger factor wins. Example: 640x480 gives 426x320, with width from
	    		// 640 * 0.667.
	    		if (scaleWidth >= scaleHeight) {
	    			destHeight = (int)(scaleWidth*srcHeight);
	    		}
	    		else {
		    		destWidth = (int)(srcWidth*scaleHeight);
	    		}
	    	}
	    	else {
	    		// Not supported.
	    		return bitmap;
	    	}
	    }

		// If we did scale via above calculations...
		if ((destWidth != srcWidth) || (destHeight != srcHeight)) {
			// New scale image with appropriate quality.
			bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), destWidth, destHeight, true);
		}
		else {
			// Use original bitmap as is.
			bitmap = drawable.getBitmap();
		}

		// Do we need to rotate?
		if (0 != rotationDegrees) {
			// Setup matrix.
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDegrees);

			// Rotate.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, destWidth, destHeight, matrix, true);
			// Only a scaled copy is ours to recycle; the original still belongs to the drawable.
			if (bitmap != drawable.getBitmap()) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}

		// All done.
	    return bitmap;
	}

	private static byte[] compressBitmap(Bitmap bitmap, final int format, final int quality) {
		// Compress the bitmap with the appropriate format and quality.
	    byte[] encoded = null;
	    if (null != bitmap) {
	        Bitmap.CompressFormat compressFormat;
	        if (FORMAT_JPEG == format) {
	            compressFormat = Bitmap.CompressFormat.JPEG;
	        }
	        else if (FORMAT_PNG == format) {
	            compressFormat = Bitmap.CompressFormat.PNG;
	        }
	        else {
				// Unknown formats yield null without compressing.
				return encoded;
	        }
	        try {
	        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        	// Failure is reported and leaves encoded null.
	        	bitmap.compress(compressFormat, quality, bos);
	        	encoded = bos.toByteArray();
	        	bos.close();
	        }
	        catch (Throwable t) {
            	// Unexpected failure, report the problem
				ErrorReporter.report(t, false);
	        }
	    }
	    return encoded;
	}

	//  CONSTANTS ////////////////////////////////////////////////////////////////////////////

    private static final int MAX_WIDTH = 320;
    private static final int MAX_HEIGHT = 320;
	private static final int QUALITY = 80;
	private static final int SCALE_NONE = 0;
    private static final int SCALE_SHRINK_TO_FIT = 1;
    private static final int SCALE_FIT_CENTER = 2;
    private static final int SCALE_CROP_TO_FILL = 3;
    private static final int SCALE_STRETCH = 4;
    private static final int FORMAT_JPEG = 0;
    private static final int FORMAT_PNG = 1;

	//  FIELDS ///////////////////////////////////////////////////////////////////////////////
	
	private BitmapDrawable drawable;
	private byte[] encoded = null;
	private int rotation = 0;
}
