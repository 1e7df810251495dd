/*
 * Sends CombinedBatchRequest batches through a RecordingHub's queue to a local SyncServer, whose
 * port is published in the briroto.serverUrl system property, and checks the listener calls that
 * the hub records. runBatch enqueues one batch and waits until a named callback has been recorded.
 * Each recorded call's arguments are read back as an Object array.
 */
package com.briroto.android.sync;

import static com.briroto.android.sync.TicketShareTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.briroto.android.hal.HalVector;
import com.briroto.android.sync.JsonValue;
import com.briroto.server.SyncServer;

/**
 * Batches against the stand-in server: log-ins that pass and fail in one batch, and requests that
 * the server left unanswered coming back to be sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchTest
{
    private SyncServer server;
    private RecordingHub fake;

    @Before
    public void start() throws Exception
    {
        server = new SyncServer(0);
        server.addAccount("ann", "secret");
        // Points requests at this server's port; stop clears the property again.
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + server.getPort());
        fake = new RecordingHub();
    }

    @After
    public void stop()
    {
        fake.queue.shutdown(false);
        server.stop();
        System.clearProperty("briroto.serverUrl");
    }

    private void runBatch(HalVector requests, String end) throws Exception
    {
        fake.queue.enqueue(new CombinedBatchRequest(fake.hub(), (ListStateListener) fake.proxy, requests));
        await(() -> !fake.calls(end).isEmpty());
    }

    @Test
    public void logInsPassAndFailSideBySide() throws Exception
    {
        HalVector requests = new HalVector();
        PostListener listener = (PostListener) fake.proxy;
        requests.addElement(new TokenTicketJob(fake.hub(), "ann", "secret", listener));
        requests.addElement(new TokenTicketJob(fake.hub(), "ann", "wrong", listener));
        requests.addElement(new CreateTicketJob(fake.hub(), listener, null, null, null));
        runBatch(requests, "batchCompleted");

        assertEquals(1, fake.calls("batchCompleted").size());
        // Argument 1 of batchCompleted holds the requests handed back unanswered; empty here means
        // every job got an answer.
        assertEquals(0, ((HalVector) fake.calls("batchCompleted").get(0)[1]).size());
        List<Object[]> tokens = fake.calls("tokenReceived");
        assertEquals(1, tokens.size());
        assertTrue(((String) tokens.get(0)[1]).length() > 0);
        // The wrong password is refused for good, with the credentials' error code.
        List<Object[]> refused = fake.calls("authenticationFailed");
        assertEquals(1, refused.size());
        assertEquals(true, refused.get(0)[1]);
        assertEquals(32, refused.get(0)[2]);
        // The new account's credentials come back for logging in.
        assertEquals(1, fake.calls("login").size());
        // A CreateTicketJob with no details makes an account whose login name starts with "anon".
        assertTrue(((String) fake.calls("login").get(0)[1]).startsWith("anon"));
    }

    @Test
    public void unansweredRequestsComeBackAndBadTokensAreReported() throws Exception
    {
        HalVector requests = new HalVector();
        // Two more jobs than the server answers, so exactly two should come back.
        for (int i = 0; i < SyncServer.MAX_ANSWERS + 2; ++i)
        {
            requests.addElement(new CreateTicketJob(fake.hub(), (PostListener) fake.proxy, null, null, null));
        }
        Object last = requests.lastElement();
        runBatch(requests, "batchCompleted");
        HalVector saved = (HalVector) fake.calls("batchCompleted").get(0)[1];
        assertEquals(2, saved.size());
        // The returned requests are the tail of the batch in order, so the last job sent is the
        // last one saved, while MAX_ANSWERS jobs get a login.
        assertEquals(last, saved.lastElement());
        assertEquals(SyncServer.MAX_ANSWERS, fake.calls("login").size());

        // Ticket data needs a valid token: the whole batch fails and the token is reported.
        requests = new HalVector();
        requests.addElement(new PostEntry(fake.hub(), "t1", new JsonValue(1)));
        // Waits on tokenInvalidated rather than batchCompleted, because this batch fails as a
        // whole.
        runBatch(requests, "tokenInvalidated");
        assertEquals(1, ((HalVector) fake.calls("batchAborted").get(0)[1]).size());
        // batchAborted hands back the single request, and tokenInvalidated carries "key" as its
        // argument.
        assertEquals("key", fake.calls("tokenInvalidated").get(0)[1]);
    }
}
