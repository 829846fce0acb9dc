package com.bravimex.apps.library;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Helpers for the library example and tests: bounded waiting, a free port, joined clients, discovery. */
final class Loopback {

    /** Waits up to 10 s for done, idling the main looper (AsyncTask results) meanwhile. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // The sleep is the loop's step, so each round idles the looper first and then checks;
        // after 10 s without success it fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket closes before the port is used, so
        // another process could still take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void background(Runnable job) {
        Thread thread = new Thread(job);
        // A daemon thread keeps a serve or listen loop that is never stopped from holding the JVM
        // open.
        thread.setDaemon(true);
        thread.start();
    }

    /** A client whose lines go to inbox; repeats hello until the server heard it (both ends listening). */
    static SocketClient join(int port, List<String> inbox, Predicate<String> heard, String hello)
            throws InterruptedException {
        SocketClient client = new SocketClient("127.0.0.1", port);
        client.setMessageListener((channel, message, uuid) -> inbox.add(message));
        background(client::listen);
        // A hello sent before both ends are listening can be lost, so it is resent each round
        // until the server has heard it, and never after.
        until(hello, () -> {
            if (!heard.test(hello)) {
                client.sendMessage(hello);
            }
            return heard.test(hello);
        });
        return client;
    }

    /** A ScannerDiscovery once it has found a server and read its scanners. */
    static ScannerDiscovery discover() throws InterruptedException {
        ScannerDiscovery discovery = new ScannerDiscovery();
        until("a scan server", () -> !discovery.getServers().isEmpty()
                && !discovery.getServers().get(0).getScanners().isEmpty());
        return discovery;
    }
}
