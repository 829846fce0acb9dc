/*
 * Starts a ScanServer named Office with four scanners writing into a temporary folder, then drives
 * ScannerDiscovery against it on loopback. The tests cover finding the server and its name,
 * leaving out scanners that can use neither source, scanning to a file, and printing raw text to
 * known and unknown addresses. Results arrive through callbacks or on the server later, so each
 * test polls with a bounded wait, and the server is stopped after every test.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ScannerDiscovery on 127.0.0.x against the ScanServer stand-in on port 2734. */
@RunWith(RobolectricTestRunner.class)
public class ScannerDiscoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ScanServer scanServer;

    @Before
    public void startServer() throws Exception {
        scanServer = new ScanServer("Office", folder.getRoot());
        scanServer.addScanner("Desk Scanner", "desk", true, true);
        // The three following scanners cover feeder only, flatbed only and neither, so the
        // capability filter is tested in every case.
        scanServer.addScanner("Feeder Only", "feeder", true, false);
        scanServer.addScanner("Flatbed Only", "flatbed", false, true);
        scanServer.addScanner("Broken", "broken", false, false);
        scanServer.start();
    }

    @After
    public void stopServer() throws Exception {
        scanServer.stop();
    }

    @Test
    public void findsServerScansAndPrints() throws Exception {
        ScannerDiscovery discovery = Loopback.discover();
        ScannerDiscovery.ScannerServer server = discovery.getServers().get(0);
        assertEquals("http://127.0.0.1:2734", server.getBaseUrl());
        assertEquals("Office", server.getServerName());

        List<String> paths = new ArrayList<>();
        discovery.requestScan(server.getScanners().get(0), "flatbed", paths::add);
        Loopback.until("the scan", () -> !paths.isEmpty());
        // The scan file's content records the scanner's name, its id and the requested source.
        assertTrue(Files.readString(Path.of(paths.get(0))).startsWith("Scanned by Desk Scanner (desk), source flatbed"));

        discovery.printRaw(server.getBaseUrl(), "Hello printer");
        Loopback.until("the print", () -> scanServer.getPrintedText().contains("Hello printer"));
    }

    @Test
    public void capabilitiesSkipDevicesWithNeitherFeederNorFlatbed() throws Exception {
        List<String> names = new ArrayList<>();
        for (ScannerDiscovery.Scanner s : Loopback.discover().getServers().get(0).getScanners()) {
            names.add(s.getName());
        }
        // The order follows the order in which the scanners were added, minus the one with neither
        // source.
        assertEquals(Arrays.asList("Desk Scanner", "Feeder Only", "Flatbed Only"), names);
    }

    @Test
    public void scanWithNullOrUnknownScannerAnswersNullAtOnceAndNullSourceIsDefault() throws Exception {
        ScannerDiscovery discovery = Loopback.discover();
        List<String> answers = new ArrayList<>();
        discovery.requestScan(null, "flatbed", answers::add);
        // This Scanner shares an id with a real device but was built directly rather than found by
        // discovery, and it is expected to get a null answer just like a null scanner.
        ScannerDiscovery.Scanner stranger = discovery.new Scanner();
        stranger.setId("desk");
        discovery.requestScan(stranger, "flatbed", answers::add);
        // Both null answers come back synchronously, before any waiting.
        assertEquals(Arrays.asList(null, null), answers);

        // A null source is requested as default, which shows up in the file name checked below.
        discovery.requestScan(discovery.getServers().get(0).getScanners().get(0), null, answers::add);
        Loopback.until("the scan", () -> answers.size() == 3);
        assertTrue(answers.get(2), answers.get(2).contains("scan-desk-default-"));
    }

    @Test
    public void printRawToAnAddressOfNoKnownServerSendsNothing() throws Exception {
        ScannerDiscovery discovery = Loopback.discover();
        discovery.printRaw("http://127.0.0.2:2734", "lost");
        discovery.printRaw("http://127.0.0.1:2734", "kept");
        Loopback.until("the print", () -> !scanServer.getPrintedText().isEmpty());
        // The pause gives a stray print time to arrive before the list is checked for exactly one
        // entry.
        Thread.sleep(300);
        assertEquals(Arrays.asList("kept"), scanServer.getPrintedText());
    }
}
