/*
 * Runs a relay MessageServer on a free loopback port with two SocketClients and checks three
 * things: a client's line reaches only the other client, dispatched lines honour a target uuid,
 * and binding, connecting and stopping end or fail as expected. Before each test both clients join
 * by repeating a hello until the server's listener has recorded it, which gives each client's
 * uuid. After each test the server is stopped.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** MessageServer in relay mode between two SocketClients on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MessageServerTest {

    /**
     * Every command heard, in order and with repeats, so a test can count them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Maps each heard command to the sending client's uuid; the hello entries identify A and B.
     */
    private final Map<String, String> from = new ConcurrentHashMap<>();
    private final List<String> inboxA = new CopyOnWriteArrayList<>();
    private final List<String> inboxB = new CopyOnWriteArrayList<>();
    private MessageServer server;
    private SocketClient a;
    private int port;

    @Before
    public void connect() throws Exception {
        port = Loopback.freePort();
        server = new MessageServer(port);
        server.setRelayMode(true);
        server.setListener((cmd, uuid) -> {
            heard.add(cmd);
            from.put(cmd, uuid);
        });
        Loopback.background(server::serve);
        // A is kept so its sends can be driven; B is reached only through its inbox.
        a = Loopback.join(port, inboxA, from::containsKey, "hello A");
        Loopback.join(port, inboxB, from::containsKey, "hello B");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void relaysALineFromOneClientToTheOther() throws Exception {
        a.sendMessage("Trick or treat");
        Loopback.until("the relayed line", () -> inboxB.contains("Trick or treat"));
    }

    @Test
    public void dispatchSkipsSenderHonoursTargetAndTellsListenerOnce() throws Exception {
        a.sendMessage("ping");
        Loopback.until("ping at the server", () -> heard.contains("ping"));
        // Targeting B's uuid must deliver this line to B alone.
        server.dispatchMessage("for B", "server", from.get("hello B"));
        // A null target sends to every client; waiting for end at both gives the earlier lines
        // time to arrive before the checks that they are absent.
        server.dispatchMessage("end", "server", null);
        Loopback.until("end at both", () -> inboxA.contains("end") && inboxB.contains("end"));

        assertFalse(inboxA.contains("ping"));
        assertTrue(inboxB.contains("ping"));
        assertFalse(inboxA.contains("for B"));
        assertTrue(inboxB.contains("for B"));
        // The client's ping is heard once, and lines the server dispatches itself never reach the
        // listener.
        assertEquals(1, Collections.frequency(heard, "ping"));
        assertFalse(heard.contains("for B") || heard.contains("end"));
    }

    @Test
    public void bindAndConnectFailuresAndStopEndServeAndListen() throws Exception {
        // The running server already holds this port, so a second instance reports failure at
        // once, and serve on it must return rather than block.
        MessageServer taken = new MessageServer(port);
        assertTrue(taken.isFailed());
        taken.serve();

        // The freshly freed port has no listener, so the connection is refused and listen returns
        // with its failure flag set.
        SocketClient refused = new SocketClient("127.0.0.1", Loopback.freePort());
        refused.listen();
        assertTrue(refused.hasFailed());

        server.stop();
        // Binding the same port succeeds only after stop has closed the server socket.
        Loopback.until("the port freed", () -> {
            try (ServerSocket socket = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // A normal stop does not count as a failure.
        assertFalse(server.isFailed());
    }
}
