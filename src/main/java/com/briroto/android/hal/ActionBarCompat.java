package com.briroto.android.hal;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.briroto.android.sync.ErrorReporter;

import java.lang.reflect.Method;

/**
 * Calls android.app.ActionBar methods through reflection, so callers pass the bar as a plain
 * Object. Each wrapper does nothing, or returns false, when the bar is null, the method was not
 * found, or the call throws.
 */
public class ActionBarCompat
{
    /**
     * Use reflection to attempt to load ActionBar methods the first time they are needed.
     */
    private static class ActionBarReflection
    {
        //! Prevents attempts to reload methods after they have already failed 
        static boolean initialized = false;
        
        static Class actionBarClass = null;
        static Method isShowingMethod = null;
        static Method setHomeAsUpMethod = null;
        static Method setShowHomeMethod = null;
        static Method setShowCustomMethod = null;
        static Method setShowTitleMethod = null;
        static Method setCustomViewMethod = null;
        static Method setHomeButtonMethod = null;
        static Method setLogoMethod = null;
        
        /**
         * Try to load methods from the object class
         */
        static void loadMethods()
        {
            // See if we have already attempted this
            if (!initialized)
            {
                // The flag is set before any lookup, so even a failed or partial lookup is never
                // retried; methods not found stay null for the life of the process.
                initialized = true;

                // Get class for reflection
                try
                {
                    // Class.forName throws where this class does not exist, leaving actionBarClass
                    // null and every wrapper a no-op.
                    actionBarClass = Class.forName("android.app.ActionBar");
                }
                catch(Throwable t) {
                	// No action required
                }
                
                // If we got class, get probe methods
                if (null != actionBarClass)
                {
                    // Each method has its own try, so one missing method does not stop the rest
                    // from loading.
                    try
                    {
                        isShowingMethod = actionBarClass.getMethod("isShowing");
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setHomeAsUpMethod = actionBarClass.getMethod("setDisplayHomeAsUpEnabled", new Class[]{boolean.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setShowTitleMethod = actionBarClass.getMethod("setDisplayShowTitleEnabled", new Class[]{boolean.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setShowHomeMethod = actionBarClass.getMethod("setDisplayShowHomeEnabled", new Class[]{boolean.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setShowCustomMethod = actionBarClass.getMethod("setDisplayShowCustomEnabled", new Class[]{boolean.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        // getMethod needs the exact parameter types, so View and Drawable here
                        // must match the declared signatures.
                        setCustomViewMethod = actionBarClass.getMethod("setCustomView", new Class[]{View.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setHomeButtonMethod = actionBarClass.getMethod("setHomeButtonEnabled", new Class[]{boolean.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                    try
                    {
                        setLogoMethod = actionBarClass.getMethod("setLogo", new Class[]{Drawable.class});
                    }
                    catch(Throwable t) 
                    {
                    	// No action required
                    }
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static boolean isShowing(Object actionBar)
    {
        // False covers a null bar, a missing method and a failed call alike, so callers cannot
        // tell "hidden" from "unsupported".
        if(null != actionBar)
        {
            // Get methods
            ActionBarReflection.loadMethods();

            // Execute the method if valid
            if (null != ActionBarReflection.isShowingMethod)
            {
                try
                {
                    // invoke returns a boxed Boolean, which is unboxed here.
                    return (Boolean) ActionBarReflection.isShowingMethod.invoke(actionBar);
                }
				catch(Throwable t)
                {
                	// Report any exception we encounter
                	ErrorReporter.report(t, false);
                }
            }
        }

        return false;
    }
    
    /**
     * Wrapper around internal method
     */
    public static void setDisplayHomeAsUp(Object actionBar, boolean showHomeAsUp)
    {
        if(null != actionBar)
        {
            // Get methods
            ActionBarReflection.loadMethods();
            
            // Execute the method if valid
            if (null != ActionBarReflection.setHomeAsUpMethod)
            {
                try
                {
                    // The boolean is boxed to Boolean to pass through invoke; the setters below do
                    // the same.
                    ActionBarReflection.setHomeAsUpMethod.invoke(actionBar, new Object[]{showHomeAsUp});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setDisplayShowTitle(Object actionBar, boolean isShown)
    {
        if(null != actionBar)
        {
            // Get methods
        	ActionBarReflection.loadMethods();
            
            // Execute the method if valid
            if (null != ActionBarReflection.setShowTitleMethod)
            {
                try
                {
                    ActionBarReflection.setShowTitleMethod.invoke(actionBar, new Object[]{isShown});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setDisplayShowHome(Object actionBar, boolean isShown)
    {
        if(null != actionBar)
        {
            // Get methods
        	ActionBarReflection.loadMethods();
            
            // Execute the method if valid
            if (null != ActionBarReflection.setShowHomeMethod)
            {
                try
                {
                    ActionBarReflection.setShowHomeMethod.invoke(actionBar, new Object[]{isShown});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setDisplayShowCustom(Object actionBar, boolean isShown)
    {
        if(null != actionBar)
        {
            // Get methods
        	ActionBarReflection.loadMethods();

            // Execute the method if valid
            if (null != ActionBarReflection.setShowCustomMethod)
            {
                try
                {
                    ActionBarReflection.setShowCustomMethod.invoke(actionBar, new Object[]{isShown});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setCustomView(Object actionBar, View customView)
    {
        if(null != actionBar)
        {
            // Get methods
            ActionBarReflection.loadMethods();

            // Execute the method if valid
            if (null != ActionBarReflection.setCustomViewMethod)
            {
                try
                {
                    // customView is passed on as given, including null.
                    ActionBarReflection.setCustomViewMethod.invoke(actionBar, new Object[]{customView});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setHomeButtonEnabled(Object actionBar, boolean isEnabled)
    {
        if(null != actionBar)
        {
            // Get methods
        	ActionBarReflection.loadMethods();

            // Execute the method if valid
            if (null != ActionBarReflection.setHomeButtonMethod)
            {
                try
                {
                    ActionBarReflection.setHomeButtonMethod.invoke(actionBar, new Object[]{isEnabled});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }

    /**
     * Wrapper around internal method
     */
    public static void setLogo(Object actionBar, Drawable logo)
    {
        if(null != actionBar)
        {
            // Get methods
        	ActionBarReflection.loadMethods();

            // Execute the method if valid
            if (null != ActionBarReflection.setLogoMethod)
            {
                try
                {
                    ActionBarReflection.setLogoMethod.invoke(actionBar, new Object[]{logo});
                }
                catch(Throwable t)
                {
                    // Report any exception we encounter
                    ErrorReporter.report(t, false);
                }
            }
        }
    }
}
