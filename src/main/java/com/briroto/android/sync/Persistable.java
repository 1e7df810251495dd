package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * An object that is kept as a JSON object and read back from one.
 */
public interface Persistable
{
    public void fromJson(GJson json);

    /**
     * Writes this object's fields into the given JSON object.
     * @param flags what else to write; 0 writes the fields alone
     */
    public void toJson(GJson json, int flags);
}
