/*
 * Parcelable record of the activity that should receive a result, optional further receiver
 * classes and an extras `Bundle`. Activities and classes are turned into a `ComponentName` of
 * package name and class name. Matching compares those names with `compareTo`. In the parcel, each
 * of the three fields is preceded by a `Boolean` presence flag, and `readFromParcel` reads flags
 * and values in the same order `writeToParcel` writes them.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of the activity that receives a result, with optional
 * additional receiver classes and extra data.
 */
public class ResultReceiver implements Parcelable
{
    /**
     * Android uses this creator to rebuild receivers from a parcel through the private parcel
     * constructor.
     */
    public final static android.os.Parcelable.Creator<ResultReceiver> CREATOR =
        new Parcelable.Creator<ResultReceiver>()
    {
        @Override
        public ResultReceiver createFromParcel( Parcel parcel )
        {
            return new ResultReceiver( parcel );
        }

        @Override
        public ResultReceiver[] newArray( int size )
        {
            return new ResultReceiver[size];
        }
    };

    /**
     * Set by the public constructor. It stays null after unparcelling when its presence flag was
     * false.
     */
    private ComponentName component;
    /**
     * Null, not an empty array, when no additional classes were given.
     */
    private ComponentName[] additionalComponents;
    /**
     * Null until `getExtras` is called or a parcel carried extras.
     */
    private Bundle extras;

    /**
     * Used only by `clone`, which fills the fields itself.
     */
    private ResultReceiver()
    {
    }

    private ResultReceiver( Parcel parcel )
    {
        readFromParcel( parcel );
    }

    /**
     * Create a new receiver.
     * 
     * @param component The activity that receives the result.
     * @param additionalComponents Additional receiver classes (optional).
     */
    public ResultReceiver( Activity component, Class ... additionalComponents )
    {
        super();
        // For a class `a.b.Main`, this gives the component ("a.b", "a.b.Main").
        this.component = componentOf( component.getClass() );

        // With no additional classes the array stays null, which `matchesAdditional` reads as no
        // match.
        if (additionalComponents.length > 0) 
        {
            this.additionalComponents = new ComponentName[additionalComponents.length];

            for (int i = 0; i < additionalComponents.length; ++i) 
            {
                this.additionalComponents[i] = componentOf( additionalComponents[i] );
            }
        }
    }

    public int describeContents()
    {
        return 0;
    }

    private void readFromParcel( Parcel parcel )
    {
        // Each presence flag is read as a boxed `Boolean` with `readValue` before its value.
        if ((Boolean) parcel.readValue( null )) 
        {
            this.component = (ComponentName) parcel.readParcelable( null );
        }

        if ((Boolean) parcel.readValue( null )) 
        {
            // `readParcelableArray` returns `Parcelable[]`, so each element is cast separately
            // into a new `ComponentName` array.
            Parcelable[] array = parcel.readParcelableArray( null );
            this.additionalComponents = new ComponentName[array.length];

            for (int i = 0; i < array.length; ++i) 
            {
                this.additionalComponents[i] =  (ComponentName) array[i];
            }
        }

        if ((Boolean) parcel.readValue( null )) 
        {
            this.extras = (Bundle) parcel.readParcelable( null );
        }
    }

    public void writeToParcel( Parcel parcel, int flags )
    {
        // A flag, then the value only if present, so a null field costs one flag in the parcel and
        // nothing else.
        parcel.writeValue( this.component != null );

        if (this.component != null) {
            parcel.writeParcelable( this.component, flags );
        }

        parcel.writeValue( this.additionalComponents != null );

        if (this.additionalComponents != null) {
            parcel.writeParcelableArray( this.additionalComponents, flags );
        }

        parcel.writeValue( this.extras != null );

        if (this.extras != null) {
            parcel.writeParcelable( this.extras, flags );
        }
    }

    protected Object clone()
    {
        ResultReceiver copy = new ResultReceiver();
        // The component and the extras are cloned. The array clone is shallow, so both copies
        // share the same `ComponentName` elements.
        copy.component = this.component != null ? this.component.clone() : null;
        copy.additionalComponents = this.additionalComponents != null ? this.additionalComponents.clone() : null;
        copy.extras = this.extras != null ? (Bundle) this.extras.clone() : null;
        return copy;
    }

    /**
     * Read all extra data from the receiver (create one if not found).
     * 
     * @return Extra bundle information.
     */
    public final Bundle getExtras()
    {
        // The bundle is created on first use and stored, so entries added by callers are written
        // with the receiver.
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        return this.extras;
    }

    private static ComponentName componentOf( Class clz )
    {
        return new ComponentName( clz.getPackage().getName(), clz.getName() );
    }

    /**
     * Compare if the receiver matches a specific activity instance.
     * 
     * @param activity The activity.
     * 
     * @return true if the receiver matches the activity.
     */
    public final boolean matchesActivity( Activity activity )
    {
        return matchesClass( activity.getClass() );
    }

    /**
     * Compare if the receiver matches a specific activity class.
     * 
     * @param activityClass The class to test against.
     * 
     * @return true if the receiver matches the activity class.
     */
    public final boolean matchesClass( Class activityClass )
    {
        // The class is converted the same way as in `componentOf`. `compareTo` returns 0 only when
        // both package and class names match the main component.
        ComponentName res = new ComponentName(            
                activityClass.getPackage().getName(),            
                activityClass.getName()            
                );

        return res.compareTo( this.component ) == 0;
    }

    public final boolean matchesAdditional( Class activityClass )
    {
        // Returns false when no additional classes were given, or when none has the same package
        // and class name.
        if (this.additionalComponents != null) 
        {
            ComponentName component = new ComponentName(            
                    activityClass.getPackage().getName(),            
                    activityClass.getName()
                    );
            
            for (int i = 0; i < this.additionalComponents.length; ++i) 
            {
                if (component.compareTo( this.additionalComponents[i] ) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public String toString()
    {
        return getClass().getName() + "(" + this.component + ", " + this.additionalComponents + ")";
    }

    public final Class getComponentClass()
    {
        try 
        {
            // Loads the main component's class by name. A name that does not resolve gives null.
            return Class.forName( this.component.getClassName() );
        }
        catch (ClassNotFoundException e) 
        {
        }
        return null;
    }
}
