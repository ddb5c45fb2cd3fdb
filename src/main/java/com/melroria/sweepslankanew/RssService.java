/*
 * Downloads the feed URL passed in each intent's extras, parses it into the channel's items
 * through a FeedWriter, and reports progress by broadcasts and short Toasts. onCreate makes the
 * Handler that Toasts go through. onHandleIntent then broadcasts FEED_STARTING, stamps the
 * channel's refresh time, fetches and un-gzips the body, and parses it under FeedParser.lock. It
 * can then delete stale items and broadcasts FEED_PROCESSED once the shared activeFeeds counter
 * returns to zero. The static parser field is shared with onDestroy, which clears the running
 * parser's running flag to stop it.
 */
package com.melroria.sweepslankanew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.feed.parser.FeedParseException;
import com.feed.parser.FeedParser;
import com.feed.parser.handler.FeedElementHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

@SuppressWarnings("squid:S1166")
public class RssService extends IntentService {

    /**
     * Carries one message and shows it as a short Toast when run, so that showToast can hand it to
     * the Handler made in onCreate instead of building the Toast on the IntentService worker
     * thread.
     */
    final class ToastRunnable implements Runnable {
        String message;

        public ToastRunnable(String message) {
            this.message = message;
        }

        @Override
        public final void run() {
            Toast.makeText(RssService.this, this.message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stays -1 until an intent with extras arrives; it becomes both the SharedPreferences key and
     * the channel_id value in the stale-item delete.
     */
    private long channelId = -1;
    /**
     * Reset to "" on every intent, but it is null when the extras lack "URL", because
     * Bundle.getString returns null for a missing key.
     */
    private String url = "";
    private Handler handler = null;
    private FeedWriter feedWriter = null;
    /**
     * One instance is reused for every intent; addParser appends handlers to the fresh list built
     * on each run.
     */
    private FeedElementParsers itemParsers = new FeedElementParsers();

    // Kept so that onDestroy can stop a running parse
    private static FeedParser<FeedWriter> parser;
    /**
     * Static, so it is shared by every instance of the service; it goes up once per handled intent
     * and down after the parse, and the finish broadcast is sent only when it reaches 0.
     */
    private static int activeFeeds = 0;

    public RssService() {
        super("RssService");
    }

    /**
     * Messages are dropped while handler is null, that is, before onCreate has run.
     */
    private void showToast(String message) {
        if (handler != null)
            handler.post(new ToastRunnable(message));

    }

    @SuppressWarnings("squid:S2095")
    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras does nothing at all: no broadcasts, no counter change and no
        // fetch.
        Bundle extras = intent.getExtras();
        url = "";
        if (extras != null) {

            channelId = extras.getLong("CHANNEL_ID");
            url = extras.getString("URL");
            boolean mediaSupport = extras.getBoolean("MEDIA_SUPPORT");
            // Defaults to false, so the general RSS/RDF/Atom path runs unless the extra is present
            // and true.
            boolean useFlickr = extras.getBoolean("FLICKR_ACTIVITY", false);

            // Send a message to any listeners that are registered that we are starting a load of
            // data. Useful for updating progress dialogs and the like
            Intent startIntent = new Intent();
            startIntent.setAction("com.melroria.sweepslankanew.intent.action.FEED_STARTING");
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startIntent.putExtra("URL", url);
            startIntent.putExtra("STARTING", true);
            sendBroadcast(startIntent);
            // Incremented before the fetch; the matching decrement runs whether or not parsing
            // succeeds.
            activeFeeds = activeFeeds + 1;

            // Taken before any item is written; the stale-item delete removes this channel's rows
            // whose last_update compares below this string.
            String lastUpdate = DateUtils.nowString();
            // Save the time of the update for each channel. The REMOVE_ITEMS_NOT_IN_FEED option
            // uses it to delete any items not part of the most recent update of the channel.
            String lastUpdateKey = String.valueOf(channelId);
            SharedPreferences refreshDates = getSharedPreferences(
                    "com.melroria.sweepslankanew.RssRefreshDates",
                    Context.MODE_PRIVATE);

            if (refreshDates != null) {
                SharedPreferences.Editor editor = refreshDates.edit();
                if (editor != null) {
                    editor.putString(lastUpdateKey, lastUpdate);
                    editor.commit();
                }

            }

            // Set only by a parse that reached the end of the feed.
            boolean parsed = false;
            // Process normal RSS feed if we're not using Flickr mode.
            // Otherwise process it as a Flickr API feed
            if (!useFlickr) {

                // The last argument is true only when url is non-null, non-empty and contains the
                // fixed host string; the null check must come first or contains would throw.
                feedWriter = new FeedWriter(getContentResolver(), channelId, mediaSupport, (url != null && !url.equals("") && url.contains("www.pinterest.com")));
                feedWriter.open();

                System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.melroria.sweepslankanew)");
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParams = client.getParams();
                try {
                    HttpGet get = new HttpGet(url);

                    httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                    httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (com.melroria.sweepslankanew)");
                    // Redirects are followed on this path; the useFlickr path turns them off.
                    HttpClientParams.setRedirecting(httpParams, true);
                    HttpResponse response = client.execute(get);

                    InputStream source = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // The encoding name is matched case-insensitively, and any encoding other than
                    // gzip is passed through as is.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        source = new GZIPInputStream(source);
                    }

                    // The 1024-byte pushback buffer lets the first read be sniffed and then pushed
                    // back, so the parser still sees the document from its first byte.
                    PushbackInputStream is = null;
                    try {
                        is = new PushbackInputStream(new SkipForcingInputStream(source), 1024);

                        byte[] buf = new byte[1024];
                        // One read may return fewer than 1024 bytes, and only those are
                        // meaningful. The String is decoded from the whole buffer, so the unfilled
                        // zero bytes just match nothing.
                        int len = is.read(buf);
                        String bufstring = new String(buf);
                        boolean rdf = bufstring.contains("<rdf:RDF");
                        boolean atom = bufstring.contains("<feed");
                        boolean rss = bufstring.contains("<rss");

                        // Only the len bytes actually read are pushed back. On an empty body read
                        // returns -1, nothing is unread, and both RSS and Atom handlers are tried.
                        if (len > 0)
                            is.unread(buf, 0, len);

                        // If we can't determine the feed type, try RSS and Atom
                        if (!(rdf || atom || rss)) {
                            rss = true;
                            atom = true;
                        }
                        // Building and running the parser is serialized across threads on
                        // FeedParser.lock, and the static parser is assigned inside so onDestroy
                        // can reach it.
                        synchronized (FeedParser.lock) {
                            List<FeedElementHandler> writeAlong = new ArrayList<FeedElementHandler>();
                            // The flags are not exclusive: a document mentioning both "<rss" and
                            // "<feed" early gets both handler sets.
                            if (rdf) {
                                itemParsers.addParser(writeAlong, new FeedElementParsers.RdfHandler(), mediaSupport, true);
                                itemParsers.addParser(writeAlong, new FeedElementParsers.RdfDublinCoreHandler(), mediaSupport, true);
                            }

                            if (rss) {
                                itemParsers.addParser(writeAlong, new FeedElementParsers.Rss2Handler(mediaSupport), mediaSupport, true);
                            }

                            if (atom) {
                                itemParsers.addParser(writeAlong, new FeedElementParsers.AtomHandler(), mediaSupport, true);
                            }

                            FeedElementHandler[] writeAlongArray = writeAlong.toArray(new FeedElementHandler[writeAlong.size()]);
                            parser = new FeedParser<FeedWriter>(writeAlongArray);
                            // parsed becomes true only when parse returns true; any exception
                            // leaves it false, which suppresses the stale-item delete.
                            parsed = parser.parse(is, feedWriter);

                        }

                    }catch (FeedParseException pe) {
                        // If anything goes wrong here its almost certainly
                        // the xml stream that has gone wrong, so just tell
                        // the user about it
                        showToast(getString(R.string.error_parsing_xml));
                    }catch (Exception e) {
                        // Also catches IOExceptions from the sniffing read and unread, reporting
                        // them as an XML error rather than through the outer IOException branch.
                        showToast(getString(R.string.error_parsing_xml));
                    }finally {
                        if (is != null)
                            is.close();
                    }

                    source.close();
                }catch (UnknownHostException uhe) {
                    showToast(getString(R.string.unable_to_resolve_host));
                }catch (IOException ioe) {
                    showToast(ioe.getMessage());
                }catch (IllegalArgumentException iae) {
                    showToast(iae.getMessage());
                }catch (RuntimeException re) {
                    showToast(getString(R.string.invalid_url_unable_to_process_data));
                }

                // Reached after every exception caught above, so the writer is closed and the
                // connection manager shut down on both success and reported failure.
                feedWriter.close();
                client.getConnectionManager().shutdown();
            }else {


                // In this mode media support is forced on and the last flag is passed as false,
                // whatever the extras say.
                feedWriter = new FeedWriter(getContentResolver(), channelId, true, false);
                feedWriter.open();

                // Only the system property carries a user agent here; unlike the other path, no
                // USER_AGENT parameter is set.
                System.setProperty("httpclient.useragent", "com.melroria.sweepslankanew");
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParams = client.getParams();
                try {
                    HttpGet get = new HttpGet(url);

                    httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                    // Redirects are disabled here, so a redirect response body is handed to the
                    // parser as is.
                    HttpClientParams.setRedirecting(httpParams, false);
                    HttpResponse response = client.execute(get);


                    InputStream source = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        source = new GZIPInputStream(source);
                    }
                    PushbackInputStream is = null;
                    try {
                        is = new PushbackInputStream(source, 1024);

                        synchronized (FeedParser.lock) {
                            List<FeedElementHandler> writeAlong = new ArrayList<FeedElementHandler>();
                            itemParsers.addParser(writeAlong, new FeedElementParsers.Rss2Handler(true), true, false);


                            FeedElementHandler[] writeAlongArray = writeAlong.toArray(new FeedElementHandler[writeAlong.size()]);
                            parser = new FeedParser<FeedWriter>(writeAlongArray);
                            parsed = parser.parse(is, feedWriter);

                        }

                    }catch (FeedParseException pe) {
                        // If anything goes wrong here its almost certainly
                        // the xml stream that has gone wrong, so just tell
                        // the user about it
                        showToast(getString(R.string.error_parsing_xml));
                    }catch (Exception e) {
                        showToast(getString(R.string.error_parsing_xml));
                    }finally {
                        if (is != null)
                            is.close();
                    }

                    source.close();
                }catch (UnknownHostException uhe) {
                    showToast(getString(R.string.unable_to_resolve_host));
                }catch (IOException ioe) {
                    showToast(ioe.getMessage());
                }catch (IllegalArgumentException iae) {
                    showToast(iae.getMessage());
                }catch (RuntimeException re) {
                    showToast(getString(R.string.invalid_url_unable_to_process_data));
                }

                feedWriter.close();
                client.getConnectionManager().shutdown();
            }

            // Decremented on success and failure alike, so the counter returns to its value before
            // this intent.
            activeFeeds = activeFeeds - 1;
            // Only a feed that was read to its end tells which items are no longer in it.
            if (parsed && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {

                // Deletes this channel's rows whose last_update is strictly below the timestamp
                // saved at the start of this intent.
                getContentResolver().delete(FeedContract.ItemsContract.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[]{String.valueOf(channelId), lastUpdate});
            }

            // If there are no active feeds being updated currently send notification that
            // processing has completed
            if (activeFeeds == 0) {
                // Carries the URL of the intent just handled, and STARTING=false to mirror the
                // start broadcast.
                Intent finishIntent = new Intent();
                finishIntent.setAction("com.melroria.sweepslankanew.intent.action.FEED_PROCESSED");
                finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                finishIntent.putExtra("URL", url);
                finishIntent.putExtra("STARTING", false);
                sendBroadcast(finishIntent);
            }

            // Cleared so that a later onDestroy does not flag a parser that has already finished.
            parser = null;
        }

    }

    /**
     * Releases the FeedParser used for parsing ATOM/RSS feeds.
     */
    @Override
    public void onDestroy() {
        // Signal the parser to cancel processing if it is currently running
        if (parser != null) {
            // parser is static, so this reaches the instance the worker thread assigned; no lock
            // is taken here.
            parser.running = false;
            parser = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, on the thread that creates the service.
        handler = new Handler();
    }

    /**
     * `InputStream` wrapper whose skip keeps going until the requested number of bytes
     * is skipped or the end of the stream is reached.
     */
    final static class SkipForcingInputStream extends FilterInputStream {
        public SkipForcingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n) {
                long x = in.skip(n - skipped);
                if (x == 0) { // EOF?
                    // This read is the FilterInputStream one, which reads from the wrapped stream,
                    // so the probe byte is consumed and must be counted.
                    if (read() < 0) // then it is EOF
                        return skipped;
                    // if not, one byte was read
                    x = 1;
                }
                skipped += x;
            }
            return skipped;
        }
    }


}
