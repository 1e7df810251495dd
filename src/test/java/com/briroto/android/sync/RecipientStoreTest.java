package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipientStoreTest
{
    @Test
    public void recipientsPersistedCappedAndRestoredInOrder()
    {
        SyncContext hub = FakeHub.create(true, null);
        RecipientStore store = new RecipientStore();
        store.start(hub);
        for (int i = 0; i < 130; ++i)
        {
            store.addRoute(InviteFactory.create(2, "user" + i + "@example.org", "User " + i));
        }
        // A known recipient moves to the top instead of being added again.
        store.addRoute(InviteFactory.create(2, "user5@example.org", "User 5"));
        assertEquals(130, store.getRoutes().length());
        store.stop();

        RecipientStore reloaded = new RecipientStore();
        reloaded.start(hub);
        GArray routes = reloaded.getRoutes();
        assertEquals(128, routes.length());
        assertEquals("user5@example.org", ((Invite) routes.at(0)).getAddress());
        assertEquals("User 129", ((Invite) routes.at(1)).getName());
        // The two oldest (user0, user1) fell off the end; user2 is the last kept.
        assertEquals("user2@example.org", ((Invite) routes.at(127)).getAddress());
        assertTrue(reloaded.containsRoute(InviteFactory.create(2, "user7@example.org", null)));

        // The filter matches names and addresses, ignoring case.
        assertEquals(11, reloaded.findRoutes("USER 12").length());
        assertEquals(1, reloaded.findRoutes("user129@").length());
    }
}
