/*
 * Runs the library end to end on loopback and prints what each step yields. A relay MessageServer
 * carries one line from Alice's SocketClient to Bob's. A ScanServer with two scanners is then
 * found by ScannerDiscovery, scanned on and printed to. Last, the scanner activity is built and
 * its title is read. Each step waits through bounded polling before it reads its result, and each
 * server is stopped before the next step begins.
 */
package com.bravimex.apps.library;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Library example (README): message relay, scanner discovery/scan/print on 127.0.0.1, scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        int port = Loopback.freePort();
        MessageServer relay = new MessageServer(port);
        // Relay mode makes the server pass a client's line on to the other clients; Bob's inbox
        // depends on it.
        relay.setRelayMode(true);
        Map<String, String> heard = new ConcurrentHashMap<>();
        // The listener records each command the server hears with the sender's uuid, so join can
        // tell when a hello has arrived.
        relay.setListener((cmd, uuid) -> heard.put(cmd, uuid));
        Loopback.background(relay::serve);
        List<String> bobInbox = new CopyOnWriteArrayList<>();
        // Alice's inbox is a throwaway list; only the lines Bob receives are checked.
        SocketClient alice = Loopback.join(port, new CopyOnWriteArrayList<>(), heard::containsKey, "Alice joined");
        Loopback.join(port, bobInbox, heard::containsKey, "Bob joined");
        alice.sendMessage("Happy Halloween from Alice");
        Loopback.until("the relayed message", () -> !bobInbox.isEmpty());
        System.out.println("Relayed to Bob:  " + bobInbox.get(0));
        relay.stop();

        System.out.println("Local address:   " + NetworkUtils.getLocalIpAddress() + " (probes its /24 on port 2734)");
        ScanServer scanServer = new ScanServer("Studio Scan Server", new File("target/scans").getAbsoluteFile());
        scanServer.addScanner("Desk Scanner", "desk", true, true);
        scanServer.addScanner("Mail Feeder", "mail", true, false);
        scanServer.start();
        try {
            // Discovery returns only once the first server lists at least one scanner, so get(0)
            // here and on the scanner list has an entry.
            ScannerDiscovery discovery = Loopback.discover();
            ScannerDiscovery.ScannerServer server = discovery.getServers().get(0);
            System.out.println("Found server:    " + server.getServerName() + " at " + server.getBaseUrl());
            for (ScannerDiscovery.Scanner s : server.getScanners()) {
                System.out.println("Scanner:         " + s.getName() + " [" + s.getId() + "]");
            }

            List<String> paths = new CopyOnWriteArrayList<>();
            // The scanned file's path comes back through the callback after the request, hence the
            // wait below.
            discovery.requestScan(server.getScanners().get(0), "flatbed", paths::add);
            Loopback.until("the scan", () -> !paths.isEmpty());
            System.out.println("Scan path:       " + paths.get(0));

            discovery.printRaw(server.getBaseUrl(), "Trick or treat receipt #31");
            Loopback.until("the print", () -> !scanServer.getPrintedText().isEmpty());
            System.out.println("Printed on " + server.getRawPrintName() + ": " + scanServer.getPrintedText().get(0));
        } finally {
            // Stopping in finally frees the scan server's port even when a wait times out.
            scanServer.stop();
        }

        // A fresh activity is built here, apart from the network steps above.
        ImageScannerActivity activity = Robolectric.buildActivity(ImageScannerActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Scanner screen:  " + ((TextView) screen.getChildAt(0)).getText());
    }
}
