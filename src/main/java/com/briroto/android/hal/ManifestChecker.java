package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.TicketSource;

import java.util.Iterator;
import java.util.List;

/**
 *  Convenience class to check manifest configuration for required
 *  permissions and receivers.
 */
class ManifestChecker implements AppEnvironment
{
    /**
     * Constructor for a ManifestChecker.
     *
     * @param context The context of the application being analyzed.
     */
    public ManifestChecker(Context context)
    {
        m_context = context;
        // Default storage until setStorage supplies another one.
        m_storage = new DefaultStorage();
    }

    @Override
    public void setContext(Context context)
    {
        // A null argument is ignored and the current context is kept.
        if (null != context)
        {
            m_context = context;
        }
    }

    @Override
    public Context getContext()
    {
        return m_context;
    }

    @Override
    public void setStorage(StateStorage storage)
    {
        // A null argument is ignored and the current storage is kept.
        if (storage != null)
        {
            m_storage = storage;
        }
    }

    @Override
    public StateStorage getStorage()
    {
        return m_storage;
    }

    @Override
    public void verifyManifest(TicketSource source)
    {
        requirePermission("android.permission.INTERNET");
        // The auth receiver is required only when the ticket source needs authorization.
        if (source.isAuthRequired())
        {
            requireReceiver("com.briroto.android.hal.auth.REQUEST", AuthReceiver.class.getName());
        }
    }

    @Override
    public void verifyServices(TicketSource collections)
    {
        requireService(BrirotoService.class);
    }

    /**
     * Enforce that the service is explicitly registered in the manifest to execute and
     * throw AssertFailure if it is not.
     *
     * @param serviceClass Class of the service to look for.
     *
     * @throws AssertFailure if service is not explicitly registered
     */
    private void requireService(Class serviceClass)
    {
        if (!hasService(m_context, serviceClass))
        {
            throw new AssertFailure("Missing required manifest service: " + serviceClass.getName());
        }
    }

    /**
     * Enforce that the application has been granted a required permission and
     * throw AssertFailure if it does not.
     *
     * @param permissionName Full permission name.
     */
    private void requirePermission(String permissionName)
    {
        // Checks the grant for this app's own package, not the calling process.
        int result = m_context.getPackageManager().checkPermission(permissionName,
                m_context.getPackageName());
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            throw new AssertFailure("Missing required manifest permission: " + permissionName);
        }
    }

    /**
     * Enforce that the receiver is explicitly registered in the manifest to execute
     * on the specified intent and throw AssertFailure if it is not.
     *
     * @param intent Intent that receiver should be registered against.
     * @param className Full classname, including package name.
     *
     * @throws AssertFailure if receiver is not explicitly registered
     */
    private void requireReceiver(String intent, String className)
    {
        if (!isReceiverRegistered(m_context, intent, className))
        {
            throw new AssertFailure("Missing required manifest receiver: " +
                    className + " for intent " + intent);
        }
    }

    /**
     * Query set of Intent Receivers explicitly registered in the manifest for the
     * supplied intent.
     *
     * @param context Current application context.
     * @param intent Intent that receiver should be registered against.
     *
     * @return List of ResolveInfo for the Intent Receivers.
     */
    public static List queryReceivers(Context context, String intent)
    {
        List list = null;
        Intent query = new Intent(intent, null);
        // Limiting to this package means receivers of other apps for the same action do not count.
        query.setPackage(context.getPackageName());
        list = context.getPackageManager().queryBroadcastReceivers(query, 0);
        return list;
    }

    /**
     * Determine whether any Intent Receivers are explicitly registered in the manifest
     * for the supplied intent.
     *
     * @param context Current application context.
     * @param intent Intent that receiver should be registered against.
     *
     * @return true if a Intent Receivers are registered, false if none.
     */
    public static boolean hasReceivers(Context context, String intent)
    {
        List list = queryReceivers(context, intent);
        // A null list and an empty list both count as no receivers.
        return ((list != null) && (list.size() != 0));
    }

    /**
     * Determine whether a specific Intent Receiver is explicitly registered in the manifest
     * for the supplied intent.
     *
     * @param context Current application context.
     * @param intent Intent that receiver should be registered against.
     * @param className Full classname, including package name, of receiver to locate.
     *
     * @return true if a specific Intent Receivers with that name is registered, false otherwise.
     */
    public static boolean isReceiverRegistered(Context context, String intent, String className)
    {
        List list = queryReceivers(context, intent);
        if (list != null)
        {
            for (Iterator it = list.iterator(); it.hasNext(); )
            {
                ResolveInfo element = (ResolveInfo) it.next();
                // For broadcast receivers the component is carried in activityInfo. Entries
                // without it are skipped.
                if (element.activityInfo != null)
                {
                    String elementName = element.activityInfo.name;
                    // Full class name must match exactly, so a receiver with the same simple name
                    // in another package does not match.
                    if ((elementName != null) && elementName.equals(className))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determine if the corresponding service has been registered with the context.
     *
     * @param context      Context to check the registered services of.
     * @param serviceClass Class of the service to be checked for registration.
     *
     * @return If the service is registered.
     */
    public static boolean hasService(Context context, Class serviceClass)
    {
        // verify this application has the service explicitly registered in the manifest
        final Intent intent = new Intent(context, serviceClass);
        // The explicit component plus package restricts the lookup to this app's own manifest
        // declaration of that service.
        intent.setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices
                (
                        intent, PackageManager.MATCH_DEFAULT_ONLY
                );
        return (services.size() > 0);
    }

    /** Storage implementation to handle state information. */
    private StateStorage m_storage;

    /** Android context for this class. */
    private Context m_context;
}
