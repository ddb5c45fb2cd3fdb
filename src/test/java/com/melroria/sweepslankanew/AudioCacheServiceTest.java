/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer that answers every path
 * with "body of " plus the path, with an HTML content type for .html paths and status 404 for
 * paths containing "missing". Each test gets the service through its binder and sends actions with
 * command, which calls onStartCommand directly. It then runs whichever IntentService the service
 * started (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by hand with
 * runNext, because Robolectric only records started services. Local broadcasts land in got and are
 * looked up by action suffix and FROM_URI. tearDown destroys every service built, unregisters the
 * receiver and stops the server.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix for the action, broadcast and extra names built in setUp, command and got.
     */
    private static final String P = "com.melroria.sweepslankanew.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by start, kept so tearDown can destroy each service, including the
     * second one in the cache-reload test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Broadcasts in arrival order; got(what, uri) returns the oldest match, so tests clear this
     * list when older broadcasts of the same kind would match first.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes();
            x.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 case still sends a body, so the download sees an error status rather than an
            // empty answer.
            x.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all seven broadcast kinds that the tests look up by suffix.
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, f);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private AudioCacheService start() {
        // create() runs onCreate only; starts are delivered later by command, not through the
        // controller.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService s = services.get(services.size() - 1).get();
        // a bound client reaches the service through its binder, as the app's clients do
        return ((LocalServiceBinder<AudioCacheService>) s.onBind(new Intent())).getService();
    }

    private void command(AudioCacheService s, String action, String extra, String value) {
        // Flags 0 and start id 1; the extra key is the prefix plus "extra." plus the name. idle()
        // then runs any main-looper work the command posted.
        s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        idle();
    }

    /** Runs the next started service of that class the way Android would, skipping the others. */
    private void runNext(Class<? extends android.app.IntentService> cls) {
        // Started-service intents of other classes are pulled off the queue and dropped; if none
        // of cls is queued, i becomes null and the loop ends in a NullPointerException that fails
        // the test.
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(cls.getName()));
        // startCommand on a built IntentService runs its handler on the test thread, so the work
        // is done when this returns.
        Robolectric.buildIntentService(cls, i).create().startCommand(0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, about two seconds, for work done off the test
        // thread, idling the looper between checks; assertTrue fails the test if done never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent got(String what, String uri) {
        for (Intent i : got) {
            // A null uri matches the first broadcast of that kind whatever its FROM_URI.
            if (i.getAction().endsWith("." + what) && (uri == null || uri.equals(i.getStringExtra(P + "extra.FROM_URI")))) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void downloadThenAlreadyCachedThenDelete() throws Exception {
        AudioCacheService s = start();
        List<CacheItem.Status> seen = new ArrayList<>();
        s.setStatusListener((key, status) -> seen.add(status));
        String url = base + "a.mp3";
        command(s, "DOWNLOAD", "FROM_URI", url);
        // Right after DOWNLOAD the item is only QUEUED; the transfer happens when runNext runs
        // FileDownloader.
        assertEquals(CacheItem.Status.QUEUED, s.getItem(url).getStatus());
        runNext(FileDownloader.class);

        File file = new File(s.getFilePath(url));
        // The file must sit directly in the service's cache directory and hold exactly the served
        // body.
        assertEquals(new File(s.getCacheDirectory()), file.getParentFile());
        assertEquals("body of /a.mp3", new String(Files.readAllBytes(file.toPath())));
        assertTrue(s.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(url).getStatus());
        assertEquals(file.getPath(), got("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        assertNotNull(got("DOWNLOADING", url));
        assertTrue(seen.contains(CacheItem.Status.DOWNLOADED));

        // A second DOWNLOAD of a cached URL must start no service, answer ALREADY_IN_CACHE and
        // leave the foreground state stopped.
        command(s, "DOWNLOAD", "FROM_URI", url);
        assertNotNull(got("ALREADY_IN_CACHE", url));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped());

        command(s, "DELETE", "FROM_URI", url);
        // Deletion finishes off the test thread, so the test waits for DELETED before checking the
        // file.
        until(() -> got("DELETED", url) != null);
        assertFalse(file.exists());
        assertFalse(s.isCached(url));
    }

    @Test
    public void htmlAnswerAndHttpErrorAreRefused() {
        AudioCacheService s = start();
        // Each case pairs a file name with text that ERROR_MESSAGE must contain: the content type
        // for the HTML page, the status code for the missing file.
        for (String[] c : new String[][] {{"page.html", "text/html"}, {"missing.mp3", "404"}}) {
            String url = base + c[0];
            command(s, "DOWNLOAD", "FROM_URI", url);
            runNext(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, s.getItem(url).getStatus());
            assertFalse(s.isCached(url));
            assertFalse(new File(s.getFilePath(url)).exists());
            // The ERROR broadcast must be the last one received, with the URL in its FILE extra.
            Intent error = got.get(got.size() - 1);
            assertTrue(error.getAction().endsWith(".ERROR") && error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        }
    }

    @Test
    public void offlineRefusesDownloadAndDelete() throws Exception {
        AudioCacheService s = start();
        // A real file registered under key "kept" straight in currentCache, so the offline DELETE
        // has something to leave alone.
        File file = new File(app.getCacheDir(), "kept.mp3");
        file.createNewFile();
        s.currentCache.setSavePath("kept", file.getPath());
        s.setFileAvailable("kept", true);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        command(s, "DOWNLOAD", "FROM_URI", base + "a.mp3");
        // Offline, DOWNLOAD starts no service, records no item and posts no foreground
        // notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(s.hasItem(base + "a.mp3"));
        assertNull(shadowOf(s).getLastForegroundNotification());
        command(s, "DELETE", "FROM_URI", "kept");
        assertTrue(file.exists());
        assertTrue(s.isCached("kept"));
    }

    /** SAVE_CACHE of the (empty) current cache under name, then LOAD_CACHE of it, which makes it current. */
    private void saveAndLoad(AudioCacheService s, String name) {
        command(s, "SAVE_CACHE", "FILENAME", name);
        runNext(AudioCacheSaver.class);
        command(s, "LOAD_CACHE", "FILENAME", name);
        runNext(AudioCacheLoader.class);
        // LOADED names the file just loaded; clearing got keeps later null-uri lookups from
        // matching these broadcasts.
        assertEquals(name, got("LOADED", null).getStringExtra(P + "extra.FILENAME"));
        got.clear();
    }

    @Test
    public void loadedCacheIsCurrentAndAFinishedDownloadSavesIt() {
        AudioCacheService s = start();
        saveAndLoad(s, "c1");
        String url = base + "a.mp3";
        command(s, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        String path = s.getFilePath(url);
        // The test expects a finished download to start AudioCacheSaver for the loaded cache,
        // which reports SAVED with its name.
        runNext(AudioCacheSaver.class);
        assertEquals("c1", got("SAVED", null).getStringExtra(P + "extra.FILENAME"));
        // The next LOAD_CACHE must then read c1 back from its saved file, and the restored entry
        // must point at the same path.
        AudioCacheService.registerCache("c1", null); // as in a new process

        AudioCacheService fresh = start();
        command(fresh, "LOAD_CACHE", "FILENAME", "c1");
        runNext(AudioCacheLoader.class);
        assertNotNull(got("LOADED", null));
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getFilePath(url));

        got.clear();
        // Loading a name that was never saved must broadcast ERROR.
        command(fresh, "LOAD_CACHE", "FILENAME", "none");
        runNext(AudioCacheLoader.class);
        assertNotNull(got("ERROR", null));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService s = start();
        saveAndLoad(s, "A");
        String url = base + "a.mp3";
        command(s, "DOWNLOAD", "FROM_URI", url);
        // The download intent is taken but not run, and the current cache is switched to B before
        // it runs.
        Intent download = shadowOf(app).getNextStartedService();
        saveAndLoad(s, "B");
        Robolectric.buildIntentService(FileDownloader.class, download).create().startCommand(0, 1);
        idle();
        // The finished download must start AudioCacheUpdater, which records the entry in A's file;
        // the check reads A from the app's files directory.
        runNext(AudioCacheUpdater.class);

        String path = got("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("A"));
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getFilePath(url));
    }

    @Test
    public void sizeLimitEvictsOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size limit 2, with a listener that records the key joined to its success flag on each
        // deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        File first = null;
        for (String key : new String[] {"k1", "k2", "k3"}) {
            // createSavePath yields the path the map would use; the test creates the parent
            // folders and an empty file there.
            File f = new File(map.createSavePath(base + key + ".mp3"));
            f.getParentFile().mkdirs();
            f.createNewFile();
            first = first == null ? f : first;
            map.setSavePath(key, f.getPath());
        }
        // Eviction runs off the test thread; after the third path, k1, the oldest, must be deleted
        // with success true and its file gone.
        until(() -> !deleted.isEmpty());
        assertEquals("[k1true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.hasItem("k1"));
        assertTrue(map.hasItem("k2") && map.hasItem("k3"));
    }
}
