/*
 * Checks how AddressResolver attaches sessions to invites. It is given a hub, the invites and a
 * callback, loads a list of contacts, and then runs processAndPause and notifyRecipients in that
 * order. E-mail and phone invites match contacts by an address of the same kind, and a type-1
 * invite gets a user from the hub's UserService. A hub created with false attaches nothing and
 * never calls back.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.briroto.android.hal.HalVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AddressResolverTest
{
    /**
     * Set by the resolver's callback, so the tests can see which context, if any, was reported.
     */
    private SyncContext resolved;

    /** A user store that makes each user it is asked for. */
    private static UserService users()
    {
        // Every UserService method returns a new DefaultUserEntry whose id is the first argument,
        // whichever method is called.
        return (UserService) Proxy.newProxyInstance(UserService.class.getClassLoader(),
            new Class[] { UserService.class }, (proxy, method, args) -> {
                DefaultUserEntry user = new DefaultUserEntry();
                user.setId((String) args[0]);
                return user;
            });
    }

    @Test
    public void invitesResolvedToSessionsByContactAddress()
    {
        InviteData phone = new InviteData(3, "+46701234", "Ann");
        InviteData mail = new InviteData(2, "bob@example.org", "Bob");
        InviteData user = new InviteData(1, "carol", null);
        InviteData unknown = new InviteData(2, "nobody@example.org", null);
        // A phone invite whose number is only an e-mail address of a contact stays unmatched.
        InviteData wrongType = new InviteData(3, "ann@example.org", null);
        HalVector invites = new HalVector();
        for (InviteData invite : new InviteData[] { phone, mail, user, unknown, wrongType })
        {
            invites.addElement(invite);
        }

        Contact ann = new Contact(1, "Ann", "Ann", "ann", null);
        ann.addAddress(new EmailAddress("home", "ann@example.org"));
        ann.addAddress(new PhoneNumber("mobile", "+46701234"));
        Contact bob = new Contact(2, "Bob", "Bob", "bob", null);
        // The same text is also Bob's postal address; the mail invite still resolves to him
        // through his e-mail entry.
        bob.addAddress(new PostalAddress("home", "bob@example.org"));
        bob.addAddress(new EmailAddress("work", "bob@example.org"));
        HalVector contacts = new HalVector();
        contacts.addElement(ann);
        contacts.addElement(bob);

        // The second test passes false here and gets no sessions and no callback.
        SyncContext hub = FakeHub.create(true, users());
        AddressResolver resolver = new AddressResolver(hub, invites, context -> resolved = context);
        resolver.load(contacts);
        resolver.processAndPause();
        resolver.notifyRecipients();

        assertSame(ann, phone.getSession());
        assertSame(bob, mail.getSession());
        assertEquals("carol", user.getSession().getName());
        // An address that no contact has leaves the session null, and no user is created for it.
        assertNull(unknown.getSession());
        assertNull(wrongType.getSession());
        assertSame(hub, resolved);
    }

    @Test
    public void stoppedContextAttachesNothing()
    {
        InviteData mail = new InviteData(2, "bob@example.org", "Bob");
        HalVector invites = new HalVector();
        invites.addElement(mail);
        Contact bob = new Contact(2, "Bob", "Bob", "bob", null);
        bob.addAddress(new EmailAddress("work", "bob@example.org"));
        HalVector contacts = new HalVector();
        contacts.addElement(bob);

        AddressResolver resolver = new AddressResolver(FakeHub.create(false, users()), invites, context -> resolved = context);
        resolver.load(contacts);
        resolver.processAndPause();
        resolver.notifyRecipients();

        assertNull(mail.getSession());
        assertNull(resolved);
    }
}
