/*
 * Base ContentProvider that wraps subclass insert, update and delete work in SQLite transactions
 * and sends change notifications after each commit. Subclasses supply the open helper and the
 * Internal methods, and call addPendingNotification to queue URIs. A single call outside a batch
 * opens its own transaction, then flushes the queued URIs. applyBatch sets a per-thread flag, so
 * the operations it applies call back into insert, update and delete without opening nested
 * transactions, and all notifications wait until the batch ends.
 */
package com.melroria.sweepslankanew;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

abstract public class SQLiteContentProvider extends ContentProvider {

    /**
     * Built once in onCreate by the subclass's createOpenHelper.
     */
    SQLiteOpenHelper dbHelper;

    /**
     * Reassigned from getWritableDatabase on every write entry point, and read by subclasses
     * inside the Internal methods.
     */
    protected SQLiteDatabase database;
    /**
     * A set, so a URI queued many times between flushes is notified once; access is guarded by
     * locking the set itself.
     */
    private Set<Uri> notifiedUris;
    /**
     * True only on a thread that is currently inside applyBatch; other threads see null.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        dbHelper = createOpenHelper(getContext());
        notifiedUris = new HashSet<Uri>();

        return true;
    }

    abstract public SQLiteOpenHelper createOpenHelper(Context context);

    protected final void addPendingNotification(Uri i) {
        synchronized (notifiedUris) {
            notifiedUris.add(i);
        }
    }

    private boolean isInBatch() {
        // A thread that never set the flag gets null, which counts as not in a batch.
        return batchMode.get() != null && batchMode.get();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        // Outside a batch this call owns the transaction; inside one, the batch transaction covers
        // it and notification is deferred to the batch.
        if (!isInBatch()) {

            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                result = insertInternal(uri, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Skipped if insertInternal throws: the transaction rolls back, the exception
            // propagates, and any queued URIs wait for the next flush.
            notifyChanges();
        } else {
            result = insertInternal(uri, values);
        }
        return result;
    }

    /**
     * Inserts all values within a single transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Ignores batch mode and always opens its own transaction. It returns the array length,
        // not a count of successful inserts, so an empty array gives 0.
        int numValues = values.length;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < numValues; i++) {
                insertInternal(uri, values[i]);
                // Yielding commits the work done so far and lets other threads use the database; a
                // later failure rolls back only the rows after the last yield.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        notifyChanges();

        return numValues;
    }

    abstract public Uri insertInternal(Uri uri, ContentValues values);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retVal;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                retVal = updateInternal(uri, values, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyChanges();
        } else {
            retVal = updateInternal(uri, values, selection, selectionArgs);
        }
        return retVal;
    }

    abstract public int updateInternal(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int retVal;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                retVal = deleteInternal(uri, selection, selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyChanges();
        } else {
            retVal = deleteInternal(uri, selection, selectionArgs);
        }
        return retVal;
    }

    abstract public int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            batchMode.set(true);
            // numberOfOps counts operations since the last yield point, and the counter is
            // incremented before the check. For example, with no yield-allowed operation, indexes
            // 0 to 498 pass and index 499 throws.
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            int i = 0;
            int numberOfOps = 0;
            int numberOfYields = 0;
            for (; i < numOperations; i++) {
                numberOfOps++;
                if (numberOfOps >= 500) {
                    // The second argument reports how many yields had actually happened before the
                    // limit was hit.
                    throw new OperationApplicationException(
                            "Too many content provider operations between yield points. The maximum number of operations per yield point is 500",
                            numberOfYields);
                }
                ContentProviderOperation operation = operations.get(i);
                // The first operation never yields; any later yield-allowed one resets the
                // counter, and 4000 ms is passed as the delay after a yield.
                if (i > 0 && operation.isYieldAllowed()) {
                    boolean yielded = database.yieldIfContendedSafely(4000L);
                    if (yielded) {
                        numberOfYields++;
                    }
                    numberOfOps = 0;
                }
                // Each operation gets the results array so back references can read earlier
                // results; it calls this provider's insert, update or delete, which see the batch
                // flag.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // Runs even on failure: the flag is cleared, the transaction ends (and rolls back if
            // it was not marked successful), and queued URIs are still notified.
            batchMode.set(false);
            database.endTransaction();
            notifyChanges();
        }
    }

    /**
     * Copies and clears the set under its lock, then notifies outside the lock; false means the
     * change is not synced to the network.
     */
    private void notifyChanges() {
        Set<Uri> uriCopy;
        synchronized (notifiedUris) {
            uriCopy = new HashSet<Uri>(notifiedUris);
            notifiedUris.clear();
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri notifiedUri : uriCopy) {
            resolver.notifyChange(notifiedUri, null, false);
        }
    }
}
