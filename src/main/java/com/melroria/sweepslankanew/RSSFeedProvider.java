/*
 * Stores RSS channels and their entries in a SQLite database and exposes them through content URIs
 * for querying, inserting, updating, deleting and reading entry thumbnail files. A static
 * UriMatcher maps each URI to a code, and every public operation switches on that code to pick a
 * table and a row filter. The nested helper creates and upgrades the schema, and trims old entries
 * each time it is constructed. Inserting an entry first looks for a matching row by guid, then by
 * title, thumb and optionally pubdate. A match is rewritten instead of duplicated, and a
 * notification is queued only when visible fields change. query and the Internal methods read
 * dbHelper directly, so createOpenHelper must have run before any of them.
 */
package com.melroria.sweepslankanew;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider
{
    /**
     * Single helper created lazily by createOpenHelper; it stays null until then.
     */
    private DatabaseHelper dbHelper;

    /**
     * Static directory for thumbnail files, assigned in the helper constructor. insertInternal
     * builds thumb paths under it and clearCacheDir empties it, so the helper must be constructed
     * before either runs.
     */
    private static File thumbCacheDir;

    private static final int CHANNEL = 1;
    private static final int CHANNEL_ID = 2;
    /**
     * Registered for channels/#/icon, but every switch in this class falls to its default for this
     * code, so each request on that URI throws IllegalArgumentException.
     */
    private static final int CHANNEL_ICON_ID = 7;
    private static final int ENTRY = 3;
    private static final int ENTRY_ID = 4;
    private static final int ENTRY_LIST_ID = 5;
    /**
     * Maps URIs to the codes above; '#' matches only digits, so path segment 1 of an ID URI is
     * always the numeric row id.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity maps that limit projections to known columns: with a map set, SQLiteQueryBuilder
     * rejects any requested column that is not a key here.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;
    /**
     * Read by the helper constructor and by onUpgrade, whose step-by-step cases run up to this
     * number.
     */
    private static final int DATABASE_VERSION = 4;

    static {

        // NO_MATCH makes match() return -1 for unregistered URIs, which every switch sends to its
        // throwing default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "channels", CHANNEL);
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "channels/#", CHANNEL_ID);
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "channels/#/icon", CHANNEL_ICON_ID);
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "entries", ENTRY);
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "entries/#", ENTRY_ID);
        // Lists the entries of one channel: the number is a channel_id, not an entry _id.
        uriMatcher.addURI("com.melroria.sweepslankanew.provider.RSSFeed", "entrieslist/#", ENTRY_LIST_ID);

        channelProjectionMap = new HashMap<>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap = new HashMap<>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        // _data holds the thumbnail file path that openFileHelper opens for ENTRY_ID URIs.
        entryProjectionMap.put("_data", "_data");
    }

    @Override
    public final SQLiteOpenHelper createOpenHelper(Context context) {
        // Building the helper also opens the database and trims old entries, so that work happens
        // once, on the first call.
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Each branch picks a table and, for single rows or a channel's list, a fixed WHERE
        // fragment that SQLiteQueryBuilder ANDs with the caller's selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = null;
        switch (uriMatcher.match(uri)) {
            case CHANNEL:
                qb.setTables(DatabaseHelper.TABLE_NAME_CHANNEL);
                qb.setProjectionMap(channelProjectionMap);
                break;
            // No projection map is set for single-row URIs, so the caller's column names pass
            // through unchecked.
            case CHANNEL_ID:
                qb.setTables(DatabaseHelper.TABLE_NAME_CHANNEL);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ENTRY:
                qb.setTables(DatabaseHelper.TABLE_NAME_ENTRY);
                qb.setProjectionMap(entryProjectionMap);
                // Lists default to newest first; a non-empty sortOrder from the caller replaces
                // this below.
                orderBy = "pubdate DESC";
                break;
            case ENTRY_ID:
                qb.setTables(DatabaseHelper.TABLE_NAME_ENTRY);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ENTRY_LIST_ID:
                qb.setTables(DatabaseHelper.TABLE_NAME_ENTRY);
                // Entries of one channel, e.g. entrieslist/3 becomes channel_id=3 and is still
                // sorted newest first.
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                orderBy = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        // Groups and having are null because no route here aggregates rows.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        //noinspection ConstantConditions
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The notification URI set above lets observers of this URI be told to reload when changes
        // are signalled on it.
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // List URIs return a dir type and single-row URIs an item type; entrieslist/# shares the
        // entries dir type because it returns the same row shape.
        switch (uriMatcher.match(uri)) {
            case CHANNEL:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.channel";
            case ENTRY:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
            case ENTRY_ID:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.entry";
            case ENTRY_LIST_ID:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Owns the database file and table names; it is built once per provider instance by
     * createOpenHelper.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "rssfeed.db";
        private static final String TABLE_NAME_CHANNEL = "rssfeed_channel";
        private static final String TABLE_NAME_ENTRY = "rssfeed_entry";

        DatabaseHelper(Context context) {
            // Setting the cache directory before trimOldEntries is required, since trimming opens
            // the database and an upgrade that drops tables calls clearCacheDir, which reads
            // thumbCacheDir.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            //noinspection ConstantConditions
            thumbCacheDir = context.getExternalCacheDir();
            trimOldEntries();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE, so a channel insert that repeats only one of them
            // fails even though findChannelId, which matches both, finds no row.
            db.execSQL("CREATE TABLE " + TABLE_NAME_CHANNEL + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT UNIQUE," +
                    "link TEXT UNIQUE," +
                    "last_update TEXT" +
                    ");");

            // _id must stay the first column: findEntry, findEntryByGuid and trimOldEntries read
            // it by index 0.
            db.execSQL("CREATE TABLE " + TABLE_NAME_ENTRY + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel_id INTEGER," +
                    "title TEXT," +
                    "description TEXT," +
                    "summary TEXT," +
                    "content TEXT," +
                    "link TEXT," +
                    "pubdate TEXT," +
                    "updated TEXT," +
                    "author TEXT," +
                    "thumb TEXT," +
                    "has_been_read boolean," +
                    "media_link TEXT," +
                    "guid TEXT," +
                    "last_update TEXT," +
                    "_data TEXT" +
                    ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Assertions are normally off on Android, so the if below is what actually guards the
            // step-by-step path.
            assert (newVersion == DATABASE_VERSION);

            // Only versions 1 to 4 upgrading to 4 keep data; any other pair drops both tables and
            // rebuilds them.
            if (newVersion == DATABASE_VERSION && oldVersion > 0 && oldVersion <= DATABASE_VERSION) {

                // upgrades step by step
                switch (oldVersion) {
                    // The cases fall through so that each old version applies every later step,
                    // e.g. from version 2 the guid and last_update columns are both added. An
                    // SQLException such as a duplicate column is ignored so that the remaining
                    // steps still run.
                    case 1:
                        try {
                            db.execSQL("ALTER TABLE " + TABLE_NAME_ENTRY + " ADD COLUMN media_link TEXT");
                        } catch (SQLException ignored) {}
                        // no break
                    case 2:
                        try {
                            db.execSQL("ALTER TABLE " + TABLE_NAME_ENTRY + " ADD COLUMN guid TEXT");
                        } catch (SQLException ignored) {}
                        // no break
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE " + TABLE_NAME_ENTRY + " ADD COLUMN last_update TEXT");
                        } catch (SQLException ignored) {}
                        // no break
                    case 4:
                        // nothing to change
                        break;
                }
            } else {
                // delete and create
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CHANNEL);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ENTRY);
                // Thumbnail files are removed along with the tables so no file outlives the rows
                // that pointed to it.
                clearCacheDir();
                onCreate(db);
            }
        }

        private static void clearCacheDir() {
            // delete thumbs
            if (thumbCacheDir.isDirectory()) {
                // Removes every direct child of the cache directory, not only thumbnails;
                // File.delete fails on a subdirectory that still holds files, and its result is
                // not checked.
                String[] children = thumbCacheDir.list();

                for (String child : children) {
                    new File(thumbCacheDir, child).delete();
                }
            }
        }

        private void trimOldEntries() {
            // delete old entries
            // above 200, remove those after 100
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = null;
            Cursor channels = db.rawQuery("SELECT * FROM " + TABLE_NAME_CHANNEL, null);
            if (channels != null && channels.moveToFirst()) {
                do {
                    // Column 0 is _id per the channel table layout.
                    long channelId = channels.getLong(0);
                    long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_NAME_ENTRY + " WHERE channel_id=" + channelId, null);
                    // Trimming starts only above 200 entries, then keeps the 100 newest by
                    // pubdate. For example, 250 entries give OFFSET 100 over 250 rows, so the 150
                    // oldest are selected, their files deleted and their rows removed.
                    if (count > 200) {
                        // The rows are read before the DELETE so that their _data file paths are
                        // still available to remove the thumbnail files.
                        c = db.rawQuery("SELECT * FROM " + TABLE_NAME_ENTRY + " WHERE _id"
                                + " in( SELECT _id FROM " + TABLE_NAME_ENTRY
                                + " WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
                        if (c.moveToFirst()) {
                            do {
                                int columnIndex = c.getColumnIndex("_data");
                                // A -1 index means the row has no _data column, so there is no
                                // file to remove.
                                if (columnIndex != -1) {
                                    String fileName = c.getString(columnIndex);

                                    File file = new File(fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        // c is reused for each channel, so it is closed after each use; the final
                        // close after the loop may repeat on the last cursor.
                        c.close();
                        // Uses the same subquery as the SELECT above, so the rows deleted are the
                        // ones whose files were just removed.
                        db.execSQL("DELETE FROM " + TABLE_NAME_ENTRY + " WHERE _id"
                                + " in( SELECT _id FROM " + TABLE_NAME_ENTRY
                                + " WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                    }
                } while (channels.moveToNext());
            }
            if (channels != null) {
                channels.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Finds an entry by title, channel and thumb, and also by pubdate when pubDate is non-null;
     * returns the first matching row as strings keyed by column name, or null when none matches.
     */
    private static Map<String, String> findEntry(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        Cursor c = null;
        Map<String, String> row = null;
        try {
            List<String> params = new ArrayList<>();

            params.add(title);
            params.add(Long.toString(channelId));
            params.add(thumb);
            // All values are bound as string parameters, so channel_id is compared through its
            // decimal text form.
            String sql = "SELECT * FROM " + DatabaseHelper.TABLE_NAME_ENTRY + " WHERE title=? AND channel_id=? AND thumb=?";
            if (pubDate != null) {
                params.add(pubDate);
                sql += " AND pubdate=?";
            }
            c = db.rawQuery(sql, params.toArray(new String[params.size()]));
            if (c.moveToFirst()) {
                // Index 0 is _id per the entry table layout; the loop below starts at 1 and copies
                // every other column under its own name.
                int i = 0;
                long id = c.getLong(i);
                row = new HashMap<>();
                row.put("_id", Long.toString(id));
                // The loop below rewrites this same key with the same value, since updated is one
                // of the copied columns.
                row.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

                for(i++ ; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return row;
    }

    /**
     * Same row copy as findEntry, keyed by guid and channel and, when title is non-null, title. A
     * null or empty guid skips the query and returns null, which makes insertInternal fall back to
     * findEntry.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Cursor c = null;
        Map<String, String> row = null;
        try {
            if (guid != null && guid.length() > 0) {
                List<String> params = new ArrayList<>();

                params.add(guid);
                params.add(Long.toString(channelId));
                String sql = "SELECT * FROM " + DatabaseHelper.TABLE_NAME_ENTRY + " WHERE guid=? AND channel_id=?";
                if (title != null) {
                    params.add(title);
                    sql += " AND title=?";
                }
                c = db.rawQuery(sql, params.toArray(new String[params.size()]));
                if (c.moveToFirst()) {
                    int i = 0;
                    long id = c.getLong(i);
                    row = new HashMap<>();
                    row.put("_id", Long.toString(id));
                    row.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

                    for (i++; i < c.getColumnCount(); i++) {
                        row.put(c.getColumnName(i), c.getString(i));
                    }
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return row;
    }

    /**
     * Returns the _id of the channel whose title and link both match, or null; only the first row
     * is read.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor c = null;
        Long id = null;
        try {
            c = db.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_NAME_CHANNEL + " WHERE title=? AND link=?", new String[]{title, link});
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return id;
    }

    @Override
    public final Uri insertInternal(Uri uri, ContentValues initialValues) {
        ContentValues values;

        // has_date is a control flag, not a column, and it defaults to true; when it is false,
        // pubdate is left out of the findEntry match.
        Boolean hasDate = (initialValues != null ? initialValues.getAsBoolean("has_date") : null);
        if (hasDate == null)
            hasDate = true;

        if (initialValues != null) {
            // A copy is edited so that the caller's ContentValues stays unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Removed before any insert or update, since the entry table has no has_date column.
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }

        long rowId;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (match) {
            case CHANNEL: {
                if (!values.containsKey("title")) {
                    // Missing fields are filled so that findChannelId binds real strings and the
                    // UNIQUE columns get a value.
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!values.containsKey("link")) {
                    values.put("link", "");
                }

                if (!values.containsKey("last_update")) {
                    values.put("last_update", "");
                }

                Long id = findChannelId(db, (String) values.get("title"), (String) values.get("link"));

                // A duplicate title and link returns the existing channel's URI without writing or
                // notifying.
                if (id == null) {
                    // db.insert returns -1 on failure, e.g. when the title or link alone collides
                    // with a UNIQUE column, which leads to the IllegalStateException below.
                    rowId = db.insert(DatabaseHelper.TABLE_NAME_CHANNEL, "title", values);
                    if (rowId >= 0) {
                        Uri channelUri = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, rowId);
                        assert channelUri != null;
                        addPendingNotification(channelUri);
                        return channelUri;
                    }

                    throw new IllegalStateException("could not insert content values: " + values);
                }

                return ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, id);
            }
            case ENTRY: {
                // Make sure that the fields are all set
                if (!values.containsKey("channel_id")) {
                    // Each default is set before the lookups so that findEntryByGuid and findEntry
                    // bind values and the inserted row has every column filled.
                    values.put("channel_id", 0L);
                }

                if (!values.containsKey("title")) {
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!values.containsKey("description"))
                    values.put("description", "");

                if (!values.containsKey("summary"))
                    values.put("summary", "");

                if (!values.containsKey("content"))
                    values.put("content", "");

                if (!values.containsKey("link"))
                    values.put("link", "");

                if (!values.containsKey("pubdate"))
                    values.put("pubdate", DateUtils.nowString());

                if (!values.containsKey("updated"))
                    values.put("updated", "");

                if (!values.containsKey("thumb"))
                    values.put("thumb", "");

                if (!values.containsKey("has_been_read"))
                    values.put("has_been_read", false);

                // a matched entry with an updated value is always rewritten
                boolean hasUpdated = !values.get("updated").equals("");

                if (!values.containsKey("media_link"))
                    values.put("media_link", "");

                if (!values.containsKey("guid"))
                    values.put("guid", "");

                // An empty last_update is treated like a missing one and replaced with
                // DateUtils.nowString().
                if (!values.containsKey("last_update") || values.get("last_update").equals(""))
                    values.put("last_update", DateUtils.nowString());

                // channel_id is cast to Long, so a caller who put it under another numeric type
                // hits a ClassCastException here.
                Long channelId = (Long) values.get("channel_id");
                String title = (String) values.get("title");
                String guid = (String) values.get("guid");
                String thumb = (String) values.get("thumb");
                // The guid match is tried first; only if it finds nothing is the title, thumb and
                // optional pubdate match used.
                Map<String, String> entry = findEntryByGuid(db, channelId, guid, title);

                if (entry == null) {
                    String pubDate = null;
                    if (hasDate) {
                        pubDate = (String) values.get("pubdate");
                    }

                    entry = findEntry(db, channelId, title, pubDate, thumb);
                }
                Long id = null;

                if (entry == null) {
                    try {
                        // The thumbnail path depends on the new rowId, so the row is inserted
                        // first and then updated with _data.
                        rowId = db.insert(DatabaseHelper.TABLE_NAME_ENTRY, "title", values);
                        if (rowId >= 0) {
                            Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, rowId);

                            // if with thumb, write new thumb filepath
                            if (thumb != null && !thumb.equals("")) {
                                if (!thumbCacheDir.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    thumbCacheDir.mkdirs();
                                }
                                // For example, rowId 42 gives thumb_42.bmp inside the cache
                                // directory; only the path is stored here, and no file is written.
                                String fileName = new File(thumbCacheDir, "thumb_" + rowId + ".bmp").getPath();
                                values.put("_data", fileName);
                            } else {
                                values.put("_data", "");
                            }

                            // update values with imagepath
                            db.update(DatabaseHelper.TABLE_NAME_ENTRY, values, "_id=?", new String[]{String.valueOf(rowId)});

                            assert entryUri != null;
                            addPendingNotification(entryUri);
                            return entryUri;
                        }
                        // This throw is caught just below, so a failed insert returns null rather
                        // than propagating.
                        throw new IllegalStateException("could not insert content values: " + values);
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    String _id = entry.get("_id");
                    if (_id != null)
                        id = Long.parseLong(_id);
                    // Without a new updated value, the row is rewritten only when a compared field
                    // differs. Changes to the first list (title, dates, thumb, media link) queue a
                    // notification, while changes only to body fields are written silently.
                    if (!hasUpdated || id == null) {
                        boolean metadataChanged = hasChangedValues(entry, values, Arrays.asList("title", "pubdate", "updated", "thumb", "media_link"));
                        boolean contentChanged = hasChangedValues(entry, values, Arrays.asList("description", "summary", "content", "link", "author", "last_update"));
                        if (metadataChanged || contentChanged) {
                            Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
                            // The whole values set is written, including the defaults filled
                            // above, so blank fields in the new feed data overwrite stored ones.
                            db.update(DatabaseHelper.TABLE_NAME_ENTRY, values, "_id=?", new String[]{String.valueOf(id)});
                            assert entryUri != null;
                            if (metadataChanged) {
                                addPendingNotification(entryUri);
                            }
                            return entryUri;
                        }
                    } else {
                        // Here the row is always rewritten, but a notification is queued only when
                        // the stored updated value is null or differs from the new one, e.g. "A"
                        // to "B" notifies and "A" to "A" does not.
                        String oldUpdated = entry.get("updated");
                        String newUpdated = (String) values.get("updated");

                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
                        db.update(DatabaseHelper.TABLE_NAME_ENTRY, values, "_id=?", new String[]{String.valueOf(id)});
                        assert entryUri != null;
                        if (oldUpdated == null || !oldUpdated.equals(newUpdated)) {
                            addPendingNotification(entryUri);
                        }
                        return entryUri;
                    }
                }
                // Reached when an existing entry had no changed fields: the existing row's URI is
                // returned without a write or a notification.
                return ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Returns true if any listed field differs. Two non-null values are compared with equals;
     * otherwise they differ unless both are null, so a stored null against a new "" counts as a
     * change.
     */
    private static boolean hasChangedValues(Map<String, String> oldValues, ContentValues values, List<String> fields) {
        boolean hasChanged = false;
        for (String field : fields) {
            Object oldValue = oldValues.get(field);
            Object newValue = values.get(field);
            if (oldValue != null && newValue != null) {
                // Old values are strings from the cursor, so a new value of another type, such as
                // a Long, never equals its text form.
                if (!oldValue.equals(newValue)) {
                    hasChanged = true;
                }
            } else {
                if (oldValue != newValue) {
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }

    @Override
    public final int deleteInternal(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;

        int count;
        switch (uriMatcher.match(uri)) {
            case CHANNEL:
                count = db.delete(DatabaseHelper.TABLE_NAME_CHANNEL, where, whereArgs);
                break;
            case CHANNEL_ID:
                // ID routes AND the caller's clause in parentheses so an OR inside it cannot widen
                // the delete, e.g. "_id=5 AND (title=?)".
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = db.delete(DatabaseHelper.TABLE_NAME_CHANNEL, finalWhere, whereArgs);
                break;
            case ENTRY:
                count = db.delete(DatabaseHelper.TABLE_NAME_ENTRY, where, whereArgs);
                break;
            case ENTRY_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = db.delete(DatabaseHelper.TABLE_NAME_ENTRY, finalWhere, whereArgs);
                break;
            // entrieslist/# and the icon URI are not deletable and fall here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notification is queued for the URI as given, even when count is 0.
        addPendingNotification(uri);
        return count;
    }

    @Override
    public final int updateInternal(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String finalWhere;

        switch (uriMatcher.match(uri)) {
            case CHANNEL:
                count = db.update(DatabaseHelper.TABLE_NAME_CHANNEL, values, where, whereArgs);
                break;

            case CHANNEL_ID:
                // Same id-plus-parenthesized-clause rule as in deleteInternal, so the update
                // touches at most the addressed row.
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = db.update(DatabaseHelper.TABLE_NAME_CHANNEL, values, finalWhere, whereArgs);
                break;
            case ENTRY:
                count = db.update(DatabaseHelper.TABLE_NAME_ENTRY, values, where, whereArgs);
                break;
            case ENTRY_ID:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = db.update(DatabaseHelper.TABLE_NAME_ENTRY, values, finalWhere, whereArgs);
                break;
            // entrieslist/# cannot be updated in bulk through this method; it throws like any
            // unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As with delete, the URI is queued whether or not any row changed.
        addPendingNotification(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only single entries have a file: openFileHelper opens the path stored in that row's
        // _data column.
        if (uriMatcher.match(uri) != ENTRY_ID) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }

        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException fnfe) {
            // The rethrown exception carries no message, so the original path detail is not passed
            // to the caller.
            throw new FileNotFoundException();
        }
    }
}
