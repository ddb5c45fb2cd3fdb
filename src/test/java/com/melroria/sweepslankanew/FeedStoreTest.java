/*
 * Drives RSSFeedProvider only through the ContentResolver. item builds entry values whose pubdate
 * is a whole number of minutes after the epoch, so minute order is date order; get and count read
 * rows back, and notified counts the URIs the shadow resolver saw notified. The tests cover how
 * re-inserting an entry finds and updates its row, batch rollback and yield points, trimming of a
 * large channel when a new provider instance is created, and reuse of rows from a version 1
 * database.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RSSFeedProvider through a ContentResolver: insert rules, batches, trimming, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class FeedStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private static final Uri ENTRIES = FeedContract.ItemsContract.CONTENT_URI;
    /**
     * Authority for applyBatch; it must match the provider's content URIs.
     */
    private static final String AUTH = "com.melroria.sweepslankanew.provider.RSSFeed";

    private long channel() {
        ContentValues v = new ContentValues();
        v.put("title", "C");
        v.put("link", "http://127.0.0.1/c");
        Uri uri = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, v);
        // Inserting the same channel twice must return the same URI.
        assertEquals(uri, cr.insert(FeedContract.ChannelsContract.CONTENT_URI, v));
        return ContentUris.parseId(uri);
    }

    private static ContentValues item(long channel, String title, String guid, long minute) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channel);
        v.put("title", title);
        v.put("guid", guid);
        v.put("pubdate", DateUtils.format(new Date(minute * 60000)));
        v.put("last_update", "2026-01-01 00:00:00.000");
        return v;
    }

    private String get(Uri uri, String column) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private int count(String where) {
        try (Cursor c = cr.query(ENTRIES, null, where, null, null)) {
            return c.getCount();
        }
    }

    private int notified() {
        return shadowOf(cr).getNotifiedUris().size();
    }

    @Test
    public void itemsAreFoundAgainAndRewrittenOnlyWhenChanged() {
        long ch = channel();
        ContentValues v = item(ch, "T", "g", 1);
        Uri uri = cr.insert(ENTRIES, v);
        ContentValues read = new ContentValues();
        read.put("has_been_read", 1);
        cr.update(uri, read, null, null);
        // Notification count before the re-inserts, to compare against.
        int n = notified();
        // An identical insert returns the same row, keeps it marked read and notifies nothing.
        assertEquals(uri, cr.insert(ENTRIES, v));
        assertEquals("1", get(uri, "has_been_read"));
        assertEquals(n, notified());
        v.put("description", "new text");
        // A changed description rewrites the row and clears the read flag, still without a
        // notification.
        assertEquals(uri, cr.insert(ENTRIES, v));
        assertEquals("0", get(uri, "has_been_read"));
        assertEquals(n, notified());
        // A new pubdate (minute 2) does notify, and the first new notification names the entry's
        // URI.
        v.put("pubdate", DateUtils.format(new Date(120000)));
        assertEquals(uri, cr.insert(ENTRIES, v));
        assertEquals(uri, shadowOf(cr).getNotifiedUris().get(n).uri);

        // With has_date false and no guid, an entry with the same title is found again even when
        // its pubdate changes; with has_date true and another date it becomes a new row.
        ContentValues undated = item(ch, "U", null, 3);
        undated.put("has_date", false);
        Uri u = cr.insert(ENTRIES, undated);
        undated.put("pubdate", DateUtils.format(new Date(240000)));
        assertEquals(u, cr.insert(ENTRIES, undated));
        undated.put("has_date", true);
        undated.put("pubdate", DateUtils.format(new Date(300000)));
        assertFalse(u.equals(cr.insert(ENTRIES, undated)));
        // Deleting row U with a selection for title T matches nothing, so 0 rows go.
        assertEquals(0, cr.delete(u, "title = ?", new String[] {"T"}));

        ContentValues unstorable = item(ch, "X", "x", 9);
        // An unknown column makes insert return null rather than throw.
        unstorable.put("no_such_column", 1);
        assertNull(cr.insert(ENTRIES, unstorable));
    }

    @Test
    public void aFailingBatchRollsBackAndLongBatchesNeedYieldPoints() throws Exception {
        long ch = channel();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ENTRIES).withValues(item(ch, "B", "b", 1)).build());
        // The delete on an unknown path throws IllegalArgumentException, and the insert before it
        // must be rolled back.
        ops.add(ContentProviderOperation.newDelete(Uri.parse("content://" + AUTH + "/x")).build());
        try {
            cr.applyBatch(AUTH, ops);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, count(null));
        ops.clear();
        // 500 inserts with no yield point must fail with OperationApplicationException and store
        // nothing.
        for (int i = 0; i < 500; i++) {
            ops.add(ContentProviderOperation.newInsert(ENTRIES).withValues(item(ch, "B" + i, "b" + i, i)).build());
        }
        try {
            cr.applyBatch(AUTH, ops);
            fail();
        } catch (OperationApplicationException expected) {
        }
        assertEquals(0, count(null));
        // Making the middle operation yield-allowed splits the run, and all 500 inserts then
        // succeed.
        ops.set(250, ContentProviderOperation.newInsert(ENTRIES).withValues(item(ch, "Y", "y", 1)).withYieldAllowed(true).build());
        assertEquals(500, cr.applyBatch(AUTH, ops).length);
        assertEquals(500, count(null));
    }

    @Test
    public void aChannelOver200ItemsIsTrimmedTo100WhenTheStoreOpens() throws Exception {
        long ch = channel();
        // 201 entries for one channel at minutes 0 to 200.
        ContentValues[] values = new ContentValues[201];
        for (int i = 0; i < values.length; i++) {
            values[i] = item(ch, "I" + i, "i" + i, i);
        }
        // Only the first entry gets a thumb; its _data must name a file directly in the external
        // cache directory, which the test then creates.
        values[0].put("thumb", "http://127.0.0.1/t.png");
        assertEquals(201, cr.bulkInsert(ENTRIES, values));
        File thumb = new File(get(ENTRIES.buildUpon().appendPath("1").build(), "_data"));
        assertTrue(thumb.getParentFile().equals(app.getExternalCacheDir()) && thumb.createNewFile());
        // Creating a new provider instance trims the channel to the 100 newest entries, minutes
        // 101 to 200, and deletes the removed row's thumbnail file.
        Robolectric.buildContentProvider(RSSFeedProvider.class).create();
        assertEquals(100, count(null));
        assertEquals(100, count("pubdate >= '" + DateUtils.format(new Date(101 * 60000)) + "'"));
        assertFalse(thumb.exists());
    }

    @Test
    public void anUpgradeFromVersion1KeepsTheRows() {
        // A hand-made version 1 database whose entry table has no guid or media_link column,
        // holding one channel and one entry.
        File file = app.getDatabasePath("rssfeed.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE, link TEXT UNIQUE, last_update TEXT)");
        db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, description TEXT,"
                + " summary TEXT, content TEXT, link TEXT, pubdate TEXT, updated TEXT, author TEXT, thumb TEXT, has_been_read boolean, _data TEXT)");
        db.execSQL("INSERT INTO rssfeed_channel (title, link) VALUES ('C', 'http://127.0.0.1/c')");
        db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate, thumb) VALUES (1, 'Old', '1970-01-01 00:01:00.000', '')");
        db.setVersion(1);
        db.close();
        // After the upgrade the existing channel is found again with id 1.
        assertEquals(1, channel());
        // An entry with the same title and the same minute reuses row 1, now holding guid g and an
        // empty media_link.
        Uri uri = cr.insert(ENTRIES, item(1, "Old", "g", 1));
        assertEquals(1, ContentUris.parseId(uri));
        assertEquals("g", get(uri, "guid"));
        assertEquals("", get(uri, "media_link"));
    }
}
