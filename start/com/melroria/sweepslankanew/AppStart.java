/*
 * Serves the feed bytes from an HttpServer bound to the host, port and path of the feed-address
 * string. It builds the activity named in the package's launch intent, then takes each service
 * intent the app started and runs the RssService ones once on this thread. Next it idles until the
 * list has cells and prints each cell's title and date. The server is stopped in finally, so its
 * port is released even when a step throws.
 */
package com.melroria.sweepslankanew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): runs the app in its host, Robolectric. It serves a feed file (the
 * sample beside this file, or -Dfeed=PATH) at the address of the feed-address setting, launches the
 * launcher activity through the manifest, does Android's part for the services the app starts, and
 * prints the item titles that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        URI address = URI.create(app.getString(R.string.Rss_1587957575_9828c0b9b9_rss_feed_url));
        // The file is read once, and the same bytes answer every request.
        byte[] feed = Files.readAllBytes(Paths.get(System.getProperty("feed", "start/sample-feed.xml")));
        // URI.getPort returns -1 when the address string names no port, and InetSocketAddress
        // rejects that, so the feed address must give an explicit port.
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("Screen: " + activity.getActionBar().getTitle());
            Intent service;
            // getNextStartedService hands out each recorded service intent once until none remain.
            // Only RssService intents are run; others are dropped.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(RssService.class.getName())) {
                    Robolectric.buildIntentService(RssService.class, service).create().startCommand(0, 1);
                }
            }
            RecyclerView list = activity.findViewById(R.id.list);
            // Waits at most 200 rounds of 25 ms, about five seconds, idling the looper each round
            // so the list can bind cells. If the time runs out, no cells are printed.
            for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View cell = list.getChildAt(i);
                System.out.println("  " + ((TextView) cell.findViewById(R.id.title)).getText()
                        + " | " + ((TextView) cell.findViewById(R.id.date)).getText());
            }
            // The adapter's count can exceed the cells printed above, since only the list's
            // current child views are listed.
            System.out.println(list.getAdapter().getItemCount() + " items in the list");
        } finally {
            server.stop(0);
        }
    }
}
