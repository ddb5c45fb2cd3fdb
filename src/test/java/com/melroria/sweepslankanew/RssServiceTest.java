/*
 * Tests the feed download service against a local FeedServer. Each test sets the server's body,
 * runs the service for the test's channel and reads back the stored items as "title pubdate"
 * strings sorted by title. The Before method starts the server and inserts a channel whose title
 * and link are the server's address, and the After method stops the server. last_update is read to
 * tell when a parse has stored an item.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The feed download: the three feed formats, removal of items that left the feed, failed and stopped downloads, the error toasts. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private long channelId;

    @Before
    public void serve() throws Exception {
        server = new FeedServer("http://127.0.0.1/feed");
        ContentValues channel = new ContentValues();
        channel.put("title", server.url);
        channel.put("link", server.url);
        channelId = ContentUris.parseId(app.getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
    }

    @After
    public void stop() {
        server.stop();
    }

    private IntentServiceController<RssService> service(String url, boolean removeOld) {
        // REMOVE_ITEMS_NOT_IN_FEED chooses whether items missing from the new download are
        // deleted; the other extras are the same for every test.
        Intent intent = new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("MEDIA_SUPPORT", true).putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeOld);
        // The service is only created here, so a test can hold the controller and call onDestroy
        // while its command runs.
        return Robolectric.buildIntentService(RssService.class, intent).create();
    }

    private void download(String url, boolean removeOld) {
        service(url, removeOld).startCommand(0, 1);
        // Toasts and other work the service posts to the main thread run when the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /**
     * GONE and KEPT differ in guid and date, so the stored rows show which survived.
     */
    private static final String GONE = FeedServer.item("Gone", "g1", "Tue, 15 Dec 2026 09:15:00 +0000");
    private static final String KEPT = FeedServer.item("Kept", "g2", "Wed, 16 Dec 2026 09:15:00 +0000");

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI, null,
                "channel_id = ?", new String[] {String.valueOf(channelId)}, "title")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("title")) + " " + c.getString(c.getColumnIndexOrThrow("pubdate")));
            }
        }
        return rows;
    }

    /**
     * Returns the last_update of the first row with that title; with no such row, getString fails
     * on the empty cursor.
     */
    private String lastUpdate(String title) {
        try (Cursor c = app.getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI, new String[] {"last_update"},
                "title = ?", new String[] {title}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void rssAtomAndRdfAreEachStoredWithTheirDates() {
        // The three formats are downloaded in turn into the same channel with removal off, so all
        // three items stay. The RSS 08:30 at +0530 is stored as 03:00, and the RDF 09:15 at +01:00
        // as 08:15, so dates are stored in UTC.
        server.body = FeedServer.rss(FeedServer.item("Rss", "r1", "Thu, 17 Dec 2026 08:30:00 +0530"));
        download(server.url, false);
        server.body = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
                + "<entry><title>Atom</title><id>a1</id><link href=\"http://127.0.0.1/a1\"/>"
                + "<updated>2026-12-16T10:00:00Z</updated><summary>S</summary></entry></feed>";
        download(server.url, false);
        server.body = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>R</title></channel><item><title>Rdf</title><link>http://127.0.0.1/d1</link>"
                + "<dc:date>2026-12-15T09:15:00+01:00</dc:date></item></rdf:RDF>";
        download(server.url, false);
        assertEquals(List.of("Atom 2026-12-16 10:00:00.000", "Rdf 2026-12-15 08:15:00.000",
                "Rss 2026-12-17 03:00:00.000"), rows());
    }

    @Test
    public void itemsThatLeftTheFeedAreRemoved() throws Exception {
        server.body = FeedServer.rss(GONE, KEPT);
        download(server.url, true);
        // A few milliseconds pass between the two downloads, so they do not happen at the same
        // clock time.
        Thread.sleep(5);
        server.body = FeedServer.rss(KEPT);
        download(server.url, true);
        assertEquals(List.of("Kept 2026-12-16 09:15:00.000"), rows());
    }

    @Test
    public void cutOffFeedsAndARefusedConnectionKeepTheItems() throws Exception {
        server.body = FeedServer.rss(GONE, KEPT);
        download(server.url, true);
        List<String> both = rows();
        // There are two cut bodies: the feed truncated before its first pubDate, and an empty
        // body. Each must raise the parse-error toast and leave both items, even with removal on.
        for (String cut : new String[] {server.body.substring(0, server.body.indexOf("<pubDate>")), ""}) {
            Thread.sleep(5);
            ShadowToast.reset();
            server.body = cut;
            download(server.url, true);
            assertEquals(app.getString(R.string.error_parsing_xml), ShadowToast.getTextOfLatestToast());
            assertEquals(both, rows());
        }
        // With the server stopped the connection is refused; only the kept items are checked, not
        // a toast.
        server.stop();
        download(server.url, true);
        assertEquals(both, rows());
    }

    @Test
    public void aParseStoppedByOnDestroyKeepsTheItemsItDidNotReach() throws Exception {
        server.body = FeedServer.rss(GONE, KEPT);
        download(server.url, true);
        Thread.sleep(5);
        // Longer than the 1024 bytes sniffed, so the parser reads the first item before the rest is sent.
        String feed = FeedServer.rss(KEPT, GONE).replace("<channel>", "<channel>" + " ".repeat(1024));
        // The feed is split at the start of the second item, into body and rest, so the between
        // hook can act after the first item has gone out.
        int second = feed.indexOf("<item>", feed.indexOf("</item>"));
        server.body = feed.substring(0, second);
        server.rest = feed.substring(second);
        IntentServiceController<RssService> stopped = service(server.url, true);
        String before = lastUpdate("Kept");
        // The hook polls every 20 ms, at most 250 times (5 s), until Kept's last_update changes,
        // which shows the first item was stored. It then stops the service through onDestroy.
        server.between = () -> {
            for (int i = 0; i < 250 && before.equals(lastUpdate("Kept")); i++)
                LockSupport.parkNanos(20_000_000);
            stopped.get().onDestroy();
        };
        stopped.startCommand(0, 1);
        // The parse stopped before reaching Gone, so with removal on Gone still stays, alongside
        // Kept.
        assertEquals(List.of("Gone 2026-12-15 09:15:00.000", "Kept 2026-12-16 09:15:00.000"), rows());
    }

    @Test
    public void malformedXmlAndUnknownHostShowToasts() {
        // The item element is never closed, so the parse fails. The host under the reserved
        // .invalid domain cannot resolve, which gives the host toast.
        server.body = "<rss version=\"2.0\"><channel><item><title>broken</title></channel>";
        download(server.url, false);
        assertEquals(app.getString(R.string.error_parsing_xml), ShadowToast.getTextOfLatestToast());
        download("http://no-such-host.invalid/feed", false);
        assertEquals(app.getString(R.string.unable_to_resolve_host), ShadowToast.getTextOfLatestToast());
    }
}
