package com.briroto.android.hal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.sync.ErrorReporter;

import java.lang.reflect.Constructor;

//! Object to create bitmaps (catches differences between old and new versions of Android).
public class BitmapDrawableCompat
{
    //! A pre-found (Resources, Bitmap) constructor for creating BitmapDrawables on Android.
    //! It is looked up by reflection since not every version of Android supports it.
    private static Constructor constructor = null;

    //! Static bool so the costly search only has to be done once
    private static boolean initialized = false;

    /**
     * Find the (Resources, Bitmap) constructor if this platform supports it.
     */
    public static void findConstructor()
    {
        // Skip all this processing if initialize was previously complete. 
        if (!initialized)
        {
            // Set before searching so a failed search is never repeated.
            initialized = true;

            try
            {
                // getConstructors lists only public constructors.
                Constructor possibleConstructors[] = BitmapDrawable.class.getConstructors();

                // Get desired class signatures
                Class resourcesClass = Resources.class;
                Class bitmapClass = Bitmap.class;

                // Check all before attempting any
                for (int i=0 ; i<possibleConstructors.length ; ++i)
                {
                    Constructor tempConstructor = possibleConstructors[i];
                    Class parameterTypes[] = tempConstructor.getParameterTypes();

                    // Needs exactly two parameters, Resources then Bitmap, in that order.
                    if ((null != parameterTypes) &&
                        (2 == parameterTypes.length) &&
                        (resourcesClass.equals(parameterTypes[0]) && (bitmapClass.equals(parameterTypes[1]))))
                    {
                        // This constructor works for our needs.
                        // Use it to construct our desired Bitmap. 
                        constructor = tempConstructor;
                        // The first matching constructor is kept and the search stops.
                        return;
                    }
                }
            }
            catch(Throwable t)
            {

            }
        }
    }

    /**
     * Create a BitmapDrawable, using the (Resources, Bitmap) constructor when available.
     */
	public static BitmapDrawable create(Resources res, Bitmap bitmap)
    {
        // Ensure that the constructor has been looked up.
        findConstructor();
        
        // If a valid constructor is available, use it to create the object
        if (null != constructor)
        {
            try
            {
                // res and bitmap are passed in the constructor's parameter order.
                return (BitmapDrawable)constructor.newInstance(new Object[]{res, bitmap});
            }
            catch(Throwable t)
            {
                // After the error is reported, the single-argument constructor below is used,
                // which takes no Resources.
                ErrorReporter.report(t, false);
            }
        }

        // Fallback when reflection based construction is unavailable or has failed.
        return new BitmapDrawable(bitmap);
    }
}
