/*
 * Runs each download request on the IntentService's worker thread: it checks the target, opens the
 * URL, screens the response's media type, streams the body into a ".part" file and renames that
 * onto the target only once the body has been read to its end. Each step is reported as a local
 * broadcast made by message, which carries all of the request's extras so receivers can tell
 * requests apart. onDestroy sets the shared cancelled flag, which the copy loop reads between
 * buffers.
 */
package com.melroria.sweepslankanew;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through a ".part" file), sending the ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES; broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED (stopped meanwhile) or ERROR
 * with the request's extras. An existing TO_PATH is kept unless OVERWRITE.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.melroria.sweepslankanew.extra.";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done and is reported DOWNLOADED with no network access.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(message(intent, "DOWNLOADED"));
            return;
        }
        send(message(intent, "DOWNLOADING"));
        // A sibling ".part" file keeps a half-written body from ever appearing under the target's
        // name.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Only the media type before any parameters is compared, lowercased; e.g.
                // "Text/HTML; charset=UTF-8" becomes "text/html", so refused entries must be
                // lowercase to match.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime);
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            // Creates the target's folders so the FileOutputStream can open the part file beside
            // it.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.uptimeMillis();
                    // bytes equals n only after the first buffer, so progress goes out at once and
                    // then at most once per 500 ms of uptime.
                    if (bytes == n || now - lastProgress >= 500) {
                        lastProgress = now;
                        send(message(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Stopping mid-download discards the part file and leaves any existing target
            // untouched.
            if (cancelled) {
                part.delete();
                send(message(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(message(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            send(message(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent message(Intent request, String what) {
        Intent message = new Intent("com.melroria.sweepslankanew.FileDownloader.broadcast." + what);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast gets every extra of the request, including TO_PATH and FROM_URI.
        return message.putExtras(request);
    }

    private void send(Intent message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        // A copy loop still running on the worker thread stops after its current buffer.
        cancelled = true;
        super.onDestroy();
    }
}
