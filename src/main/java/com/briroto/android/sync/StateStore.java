package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.ContextHolder;
import com.briroto.android.hal.GFileStorage;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonUtil;

/**
 * One JSON object kept in a file of the app's storage, per account and name.
 */
public class StateStore
{
    private GFileStorage files;
    private String fileName;

    /**
     * Opens the store in the context's storage.
     */
    public void start(SyncContext context, String accountId, String name)
    {
        start(context.getContextHolder(), accountId, null, name);
    }

    /**
     * @param folder the folder inside the app's files, or null for the files folder itself
     */
    public void start(ContextHolder holder, String accountId, String folder, String name)
    {
        files = HalFactory.openFileStorage(holder.getContext(), folder, true);
        fileName = fileName(accountId, name);
    }

    /**
     * @return the stored object, or null when nothing (or nothing readable) is stored
     */
    public GJson load()
    {
        String text = (null == files) ? null : files.readText(fileName);
        if (StringUtils.isEmpty(text))
        {
            return null;
        }
        try
        {
            return JsonUtil.parse(text);
        }
        catch (RuntimeException e)
        {
            ErrorReporter.report(e, false);
            return null;
        }
    }

    public void save(GJson state)
    {
        if (null != files)
        {
            files.writeText(fileName, JsonUtil.serialize(state));
        }
    }

    public void remove()
    {
        if (null != files)
        {
            files.deleteFile(fileName);
        }
    }

    public void stop()
    {
        files = null;
    }

    /**
     * @return the file the store with this account and name is kept in
     */
    public static String fileName(String accountId, String name)
    {
        return StringUtils.isEmpty(accountId) ? (name + ".json") : (StringUtils.urlEncode(accountId) + '_' + name + ".json");
    }
}
