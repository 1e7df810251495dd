/*
 * Passes ResultReceiver objects and small values between activities through Intent extras.
 * Receivers form a list under one extra that works like a stack: addReceiver puts the newest at
 * index 0, getFirstReceiver reads it and popReceiver takes it off. startActivityWithReceivers and
 * finishWithReceivers copy the incoming list onto the next intent or the result intent. This lets
 * receivers follow a chain of screens forward and back. Search mode and activity context are int
 * extras that default to 0, and Serializer objects travel as byte arrays.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import se.pridatra.sound.io.ByteWriter;
import se.pridatra.route.serial.Serializer;

public final class IntentReceivers {

    private final static String EXTRA_RESULT_RECEIVER = "com.pridatra.extra.RESULT_RECEIVER";
    private final static String EXTRA_ACTIVITY_CONTEXT = "com.pridatra.extra.ACTIVITY_CONTEXT";
    private final static String EXTRA_SEARCH_MODE = "com.pridatra.extra.SEARCH_MODE";

    /**
     * Only builds the intent; the caller still has to start it.
     */
    public static Intent startActivityWithReceivers(Activity activity, Class next) {
        Intent intent = new Intent(activity, next);
        copyReceivers(activity.getIntent(), intent);
        return intent;
    }

    private static void copyReceivers(Intent from, Intent to) {
        ArrayList receivers = getReceivers(from);
        if (receivers != null) {
            // A shallow clone: the new intent gets its own list holding the same receivers.
            // Nothing is put when the source has no list.
            receivers = (ArrayList) receivers.clone();
            putReceivers(to, receivers);
        }
    }

    private static ArrayList getReceivers(Intent intent) {
        // A null intent and an absent extra both give null.
        return (intent == null) ? null : intent.getParcelableArrayListExtra(EXTRA_RESULT_RECEIVER);
    }

    private static void putReceivers(Intent intent, ArrayList receivers) {
        intent.putParcelableArrayListExtra(EXTRA_RESULT_RECEIVER, receivers);
    }

    public static void addReceiver(Intent intent, ResultReceiver callback) {
        ArrayList receivers = getReceivers(intent);
        if (receivers == null) {
            receivers = new ArrayList();
        }

        // Index 0 makes the newest receiver the one that getFirstReceiver and popReceiver return.
        // The list is put back so a newly created one is stored.
        receivers.add(0, callback);
        putReceivers(intent, receivers);
    }

    public static ResultReceiver getFirstReceiver(Intent intent) {
        ArrayList receiverList = getReceivers(intent);

        return (ResultReceiver) ((receiverList == null || receiverList.size() == 0) ? null : receiverList.get(0));
    }

    public static ResultReceiver popReceiver(Intent intent) {
        ArrayList receivers = getReceivers(intent);
        // Removes from the list read out of the extra; unlike addReceiver, the list is not put
        // back.
        return (ResultReceiver)(receivers == null || receivers.size() == 0 ? null : receivers.remove(0));
    }

    public static boolean hasReceiver(Intent intent) {
        return getFirstReceiver(intent) != null;
    }

    public static ResultReceiver findReceiver(Intent intent, Class klazz, Class klazz2) {
        ArrayList receiverList = getReceivers(intent);
        if (receiverList != null) {
            // Returns the first receiver, in list order, that passes matchesAdditional(klazz2)
            // and, unless klazz is null, matchesClass(klazz). Returns null when none does.
            for (Object object : receiverList) {
                ResultReceiver receiver = (ResultReceiver) object;
                if (receiver.matchesAdditional(klazz2) && (klazz == null || receiver.matchesClass(klazz))) {
                    return receiver;
                }
            }
        }
        return null;
    }

    public static ResultReceiver[] findReceivers(Intent intent, Class klazz) {
        ResultReceiver[] out = null;
        ArrayList receiverList = getReceivers(intent);
        if (receiverList == null) {
            // An absent list gives an empty array, so callers never get null.
            out = new ResultReceiver[0];
        } else {
            ArrayList matching = new ArrayList();
            for (Object object : receiverList) {
                ResultReceiver receiver = (ResultReceiver) object;
                if (receiver.matchesAdditional(klazz)) {
                    matching.add(receiver);
                }
            }
            out = new ResultReceiver[matching.size()];
            matching.toArray(out);
        }

        return out;
    }

    public static void finishWithReceivers(Activity activity) {
        Intent intent = new Intent();

        // The result carries a copy of the receivers this activity was started with and is marked
        // RESULT_OK before the activity finishes.
        copyReceivers(activity.getIntent(), intent);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /** The kind of search a search screen offers (1 address, 2 person, 3 company, 4 intersection, 5 position). */
    public static void putSearchMode(Intent intent, int mode) {
        intent.putExtra(EXTRA_SEARCH_MODE, mode);
    }

    /** The search mode put with putSearchMode; 0 when absent. */
    public static int getBehaviourExtra(Activity activity) {
        return activity.getIntent().getIntExtra(EXTRA_SEARCH_MODE, 0);
    }

    public static void setActivityContext(Intent intent, int context) {
        intent.putExtra(EXTRA_ACTIVITY_CONTEXT, context);
    }

    public static int getActivityContext(Activity activity) {
        // 0 when the extra is absent, so isActivityContext with 0 is true for an intent that never
        // set a context.
        return activity.getIntent().getIntExtra(EXTRA_ACTIVITY_CONTEXT, 0);
    }

    public static boolean isActivityContext(Activity activity, int contextId) {
        return (activity.getIntent().getIntExtra(EXTRA_ACTIVITY_CONTEXT, 0)) == contextId;
    }

    public static boolean isActivityContextIn(Activity activity, int... contexts) {
        int context = activity.getIntent().getIntExtra(EXTRA_ACTIVITY_CONTEXT, 0);
        // An empty argument list gives false.
        boolean found = false;
        for (int i = 0; i < contexts.length; i++) {
            if (context == contexts[i]) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static void putSerialized(Intent intent, String key, Serializer serializable) throws IOException {
        ByteWriter out = new ByteWriter();

        // A null serializable still puts the bytes of the unwritten ByteWriter under key, so the
        // key is present either way.
        if (serializable != null) {
            serializable.writeTo(out);
        }

        intent.putExtra(key, out.toByteArray());
    }

    public static Object getSerialized(Intent intent, String key, Class type) throws IOException {
        // Reads the value back through BundleSerializer from the intent's extras, passing the type
        // along.
        return BundleSerializer.getSerializable(intent.getExtras(), key, type);
    }
}
