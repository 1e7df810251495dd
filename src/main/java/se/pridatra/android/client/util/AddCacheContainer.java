/*
 * Carries a cache index and key through a `Parcel`, using `writeToParcel` and the private parcel
 * constructor in the same int-then-string order. `addToCache` then checks the pair and adds it to
 * `LocationHistory.instance`.
 */
package se.pridatra.android.client.util;

import android.os.Parcel;
import android.os.Parcelable;

import se.pridatra.sound.route.LocationHistory;

/**
 * Carries a cache addition (index and key) inside a Parcel.
 */
public class AddCacheContainer implements Parcelable
{
    /**
     * Android uses this creator to rebuild containers from a parcel. `newArray` only allocates an
     * empty array.
     */
    public final static android.os.Parcelable.Creator<AddCacheContainer> CREATOR = new Parcelable.Creator<AddCacheContainer>()
    {
        @Override
        public AddCacheContainer createFromParcel(Parcel parcel)
        {
            return new AddCacheContainer(parcel);
        }

        @Override
        public AddCacheContainer[] newArray(int size)
        {
            return new AddCacheContainer[size];
        }
    };

    private int cacheIndex;
    private String cacheKey;

    public AddCacheContainer(int index, String key)
    {
        this.cacheIndex = index;
        this.cacheKey = key;
    }

    private AddCacheContainer(Parcel parcel)
    {
        // The read order must match `writeToParcel`: first the int, then the string.
        this.cacheIndex = parcel.readInt();
        this.cacheKey = parcel.readString();
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.cacheIndex);
        out.writeString(this.cacheKey);
    }

    /**
     * Adds the container values to the cache if they are valid.
     */
    public final boolean addToCache()
    {
        // The index must be non-negative and the key non-blank. For example, index -1 or key "  "
        // returns false and adds nothing.
        boolean ok = this.cacheIndex >= 0 && this.cacheKey != null
                && this.cacheKey.trim().length() > 0;

        if (ok) 
        {
            LocationHistory.instance.add(cacheIndex, cacheKey);
        }

        return ok;
    }
}
