/*
 * Tests list thumbnails end to end. A local HTTP server counts requests and answers one path with
 * a PNG and every other path with 404. Three items are inserted: one with a fetchable thumbnail,
 * one whose fetch fails and one with none. After the list activity is built, the test waits until
 * the first cell shows an image and both thumbnail URLs were requested. It then checks that the
 * item's _data file holds the PNG bytes, and that a rebind after the server stops still shows the
 * image.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list's thumbnails: fetched into the item's file, read back through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The server's handler thread increments this while the main thread reads it in the wait
     * condition, hence volatile.
     */
    private volatile int hits;

    private Uri item(long channel, String title, String thumb, int minute) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channel);
        v.put("title", title);
        if (thumb != null)
            v.put("thumb", thumb);
        // pubdate is minute minutes after the epoch. Pic (3), Failed (2) and Plain (1) then fill
        // cells 0 to 2 when the list shows newer items first.
        v.put("pubdate", DateUtils.format(new java.util.Date(minute * 60000L)));
        return cr.insert(FeedContract.ItemsContract.CONTENT_URI, v);
    }

    private static ImageView thumb(RecyclerView list, int i) {
        return list.getChildAt(i).findViewById(R.id.thumb);
    }

    @Test
    public void aCellShowsItsFetchedThumbnailAndNoneWithoutOne() throws Exception {
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            // The 404 still sends the PNG body; only the status marks that fetch as failed.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/t.png") ? 200 : 404, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ContentValues channel = new ContentValues();
        channel.put("title", app.getString(R.string.Rss_1587957575_9828c0b9b9_rss_feed_url));
        channel.put("link", channel.getAsString("title"));
        long id = ContentUris.parseId(cr.insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
        File file;
        // Querying the inserted item's URI gives its _data column, the file path that should
        // receive the fetched thumbnail.
        try (Cursor c = cr.query(item(id, "Pic", base + "/t.png", 3), null, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(c.getColumnIndexOrThrow("_data")));
        }
        item(id, "Failed", base + "/none.png", 2);
        item(id, "Plain", null, 1);

        RecyclerView list = Robolectric.buildActivity(Rss_1587957575_9828c0b9b9.class).setup().get().findViewById(R.id.list);
        // hits == 2 shows that Pic's and Failed's URLs were both requested; Plain has no URL and
        // makes no request.
        FeedServer.idleUntil(() -> list.getChildCount() == 3 && thumb(list, 0).getDrawable() != null && hits == 2);
        server.stop(0);
        // The server is already stopped, so any image shown from here on can only come from the
        // file.
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        assertEquals(View.VISIBLE, thumb(list, 0).getVisibility());
        for (int i = 1; i < 3; i++) {
            assertEquals(View.GONE, thumb(list, i).getVisibility());
            assertNull(thumb(list, i).getDrawable());
        }

        // Bound again, the file is read without a fetch (the server is gone).
        thumb(list, 0).setImageDrawable(null);
        // The drawable was cleared before the rebind, so the wait below passes only when the
        // adapter sets an image again.
        list.getAdapter().notifyDataSetChanged();
        FeedServer.idleUntil(() -> thumb(list, 0).getDrawable() != null);
        assertNotNull(thumb(list, 0).getDrawable());
    }
}
