/*
 * Serves the current body on the loopback interface at the path of a given feed URL, counting
 * requests in hits. When rest is set, the response is split: body is flushed, between runs on the
 * server's thread, then rest is written, letting a test act while the client is mid-read. rss and
 * item build minimal RSS 2.0 text; runStartedServices and idleUntil let tests run RssService and
 * wait on the main looper.
 */
package com.melroria.sweepslankanew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Serves a feed body on 127.0.0.1 for the tests, and does Android's part for RssService. */
final class FeedServer {
    /**
     * Fields are volatile because the server's handler thread reads what the test thread sets and
     * writes hits that tests read.
     */
    volatile String body = "";
    volatile int hits;
    /** When set, sent after body, once between has run. */
    volatile String rest;
    volatile Runnable between;
    final String url;
    private final HttpServer server;

    FeedServer(String address) throws IOException {
        URI uri = URI.create(address);
        // A URL without a port gives -1, so port 0 lets the system pick one; url then reports the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort() < 0 ? 0 : uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            hits++;
            byte[] bytes = body.getBytes("UTF-8");
            // With rest set the length is 0, so the response goes out chunked, its full size not
            // being known up front.
            exchange.sendResponseHeaders(200, rest == null ? bytes.length : 0);
            exchange.getResponseBody().write(bytes);
            if (rest != null) {
                // The flush pushes body to the client before between runs.
                exchange.getResponseBody().flush();
                between.run();
                exchange.getResponseBody().write(rest.getBytes("UTF-8"));
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + uri.getPath();
    }

    void stop() {
        server.stop(0);
    }

    static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>" + String.join("", items) + "</channel></rss>";
    }

    static String item(String title, String guid, String pubDate) {
        // The guid is used both as the guid and as the last path segment of the link.
        return "<item><title>" + title + "</title><link>http://127.0.0.1/" + guid + "</link><guid>" + guid
                + "</guid><pubDate>" + pubDate + "</pubDate><description>About " + title + "</description></item>";
    }

    /** Runs each RssService intent the app started; returns how many ran. */
    static int runStartedServices(Application app) {
        int ran = 0;
        Intent intent;
        // Drains every queued started service; intents for other classes are dropped and not
        // counted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RssService.class.getName())) {
                Robolectric.buildIntentService(RssService.class, intent).create().startCommand(0, 1);
                ran++;
            }
        }
        return ran;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of idling and sleeping 20 ms, about four seconds; it does not fail if
        // done never holds, and the final idle runs work posted after the last check.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
