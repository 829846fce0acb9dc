/*
 * Checks that starting the app sends a screen view hit and that a page's trackEvent call sends an
 * event hit. Every https URL opened in this JVM is redirected to a local HTTP collector, and the
 * collector queues each request body. hitContaining drains that queue until a body holds the
 * wanted text, skipping hits for other events.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Analytics hits, with the collect URL routed to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestSupport
{
    /**
     * Static because the URL handler factory, installed once in the static block, reads the queue
     * and the port from outside any test instance.
     */
    private static final BlockingQueue<String> hits = new LinkedBlockingQueue<>();
    /**
     * Read at connection time, so each test's collector port takes effect without reinstalling the
     * factory.
     */
    private static int port;
    private HttpServer collector;

    static
    {
        // https goes to this machine's collector for the rest of this JVM; no other test sends https
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                // Only the path and query are kept; the scheme and host are replaced by the local
                // collector's.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void startCollector() throws IOException
    {
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/collect", exchange ->
        {
            hits.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of 2 matches the two bytes of ok written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        collector.start();
        // Port 0 at creation lets the system pick a free port, read back here for the redirect.
        port = collector.getAddress().getPort();
        // Clearing after start drops hits left in the queue from an earlier test.
        hits.clear();
    }

    @After
    public void stopCollector()
    {
        collector.stop(0);
        // Resetting the port stops late hits from reaching this collector's port after the test.
        port = 9;
    }

    private String hitContaining(String text) throws InterruptedException
    {
        // Each poll waits up to 10 s, and a null from a timed-out poll ends the loop in failure.
        for (String hit = hits.poll(10, TimeUnit.SECONDS); hit != null; hit = hits.poll(10, TimeUnit.SECONDS))
        {
            if (hit.contains(text))
                return hit;
        }

        throw new AssertionError("no hit with " + text);
    }

    @Test
    public void theStartAndThePagesEventsAreTracked() throws Exception
    {
        start(new Intent(Intent.ACTION_MAIN));
        String view = hitContaining("cd=Web+App+Core");
        // The hit is form-encoded, so the spaces in the screen name arrive as plus signs.
        assertTrue(view, view.contains("cd=Web+App+Core+v1.0+for+Android") && view.contains("tid=UA-00000000-1"));

        bridge().trackEvent("Slots", "Spin", "Jackpot", false);
        String event = hitContaining("ec=Slots");
        assertTrue(event, event.contains("ec=Slots") && event.contains("ea=Spin") && event.contains("el=Jackpot"));
    }
}
