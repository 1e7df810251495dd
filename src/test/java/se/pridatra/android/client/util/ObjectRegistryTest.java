/*
 * Checks that ObjectRegistry gives ids that rise by one per register call, hands each object back
 * once on release, and keeps it until it is released even across a collection request. It also
 * checks that NonceManager knows a generated nonce until it is removed.
 */
package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.android.client.billing.googleplay.NonceManager;

public class ObjectRegistryTest {

    @Test
    public void handsAnObjectOnOnce() {
        Object data = new Object();
        int id = ObjectRegistry.register(data);
        assertEquals(id + 1, ObjectRegistry.register("next"));
        assertSame(data, ObjectRegistry.release(id));
        // A second release of the same id gives null.
        assertNull(ObjectRegistry.release(id));
    }

    @Test
    public void anObjectOutlivesAGarbageCollectionUntilItIsReleased() {
        Object data = new Object();
        int id = ObjectRegistry.register(data);
        // past the ids that Integer keeps boxed for good
        while (id < 200) {
            // Each pass frees the current id and registers the same object again, which yields the
            // next higher id.
            ObjectRegistry.release(id);
            id = ObjectRegistry.register(data);
        }
        // Only asks for a collection; release must still return the same instance afterwards.
        System.gc();
        assertSame(data, ObjectRegistry.release(id));
    }

    @Test
    public void noncesAreTrackedUntilRemoved() {
        // A generated nonce is known right away and stops being known after removeNonce.
        long nonce = NonceManager.generateNonce();
        assertTrue(NonceManager.isKnownNonce(nonce));
        NonceManager.removeNonce(nonce);
        assertFalse(NonceManager.isKnownNonce(nonce));
    }
}
