/*
 * Tests the playlist manager service by starting it with intents and recording every local
 * broadcast it sends. The Before method registers one receiver for all five broadcast actions and
 * clears the current playlist, so each test starts with none. run clears the record, starts the
 * service once and idles the main looper. It then checks the last broadcast's action and the
 * status getStatus reports. Saving writes what setCurrentPlaylist holds, and loading puts the
 * file's playlist back there, where getCurrentPlaylist and the player read it.
 */
package com.melroria.sweepslankanew;

import static com.melroria.sweepslankanew.Shoutcastradio_1588152449_2714c38096_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent carrying a category matches only a filter that lists it, so adding the default
        // category lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{BROADCAST_LOAD, BROADCAST_EXPAND, BROADCAST_SAVE, BROADCAST_NOT_FOUND, BROADCAST_ERROR}) {
            filter.addAction(a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Broadcasts are kept in arrival order; run reads the last one and some tests read
                // the first.
                got.add(i);
            }
        }, filter);
        // setCurrentPlaylist is a static member, so a playlist set in one test would otherwise
        // still be current in the next.
        setCurrentPlaylist(null);
    }

    private Intent intent(String action, String file) {
        // An explicit intent to the manager with the file name extra. The name has no extension:
        // the file bad.json is loaded as "bad".
        return new Intent(action, null, app, Shoutcastradio_1588152449_2714c38096_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, file);
    }

    // Runs the intent; the last broadcast, checked against the action and status expected
    private Intent run(Intent intent, String broadcast, PlaylistStatus status) {
        // Clearing first means got holds only this command's broadcasts. If none arrive, the get
        // below throws IndexOutOfBoundsException rather than failing an assert.
        got.clear();
        Robolectric.buildIntentService(Shoutcastradio_1588152449_2714c38096_PlaylistManager.class, intent)
                .create().startCommand(0, 1);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = got.get(got.size() - 1);
        assertEquals(broadcast, last.getAction());
        assertEquals(status, getStatus(app));
        return last;
    }

    private void save(String file) {
        // Saving writes the current playlist, so an empty one is enough to create a file under the
        // given name.
        setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
        run(intent(ACTION_SAVE, file), BROADCAST_SAVE, PlaylistStatus.SAVED);
    }

    @Test
    public void expandsShippedArraysSavesAndLoadsFresh() {
        // Expansion works on the current playlist; expandWithoutPlaylistIsAnError shows it fails
        // without one.
        setCurrentPlaylist(new Playlist.PlaylistExpander("radio", "Radio").build());
        String prefix = "Shoutcastradio_1588152449_2714c38096_";
        Intent expand = intent(ACTION_EXPAND, "radio").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        String[][] extras = {{EXTRA_FILES_RES_ID, "files"}, {EXTRA_TITLES_RES_ID, "titles"},
                {EXTRA_DESCRIPTIONS_RES_ID, "descriptions"}, {EXTRA_TRACK_TYPES_RES_ID, "track_types"}};
        for (String[] e : extras) {
            // Each array resource is looked up by name at run time; getIdentifier returns 0 when
            // no such array exists.
            expand.putExtra(e[0], app.getResources().getIdentifier(prefix + e[1], "array", app.getPackageName()));
        }
        // With save-after-expanding set, one command broadcasts EXPAND first and SAVE last, which
        // the two checks confirm.
        run(expand, BROADCAST_SAVE, PlaylistStatus.SAVED);
        assertEquals(BROADCAST_EXPAND, got.get(0).getAction());
        // This id is compared with the one the later load reports, tying the saved file to the
        // expanded playlist.
        String id = got.get(0).getStringExtra(EXTRA_PLAYLIST_ID);
        // the expanded playlist is the one the player plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://127.0.0.1:8090/stream")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        // The play action carries no sound URI. Reaching Playing relies on the stream address
        // having been given 60 s media info with no preparation delay, so the shadow player can
        // prepare it.
        player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);

        setCurrentPlaylist(null);
        // Clearing the playlist before loading makes the track read next come from the file rather
        // than from memory.
        Intent loaded = run(intent(ACTION_LOAD, "radio"), BROADCAST_LOAD, PlaylistStatus.FRESH);
        assertEquals(id, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist.Track station = getCurrentPlaylist().tracks.get(0);
        assertEquals("http://127.0.0.1:8090/stream", station.file);
        assertEquals("Sweeps Lanka Radio", station.title);
    }

    @Test
    public void staleOnlyWithAnAgeLimit() throws Exception {
        save("old");
        // After 20 ms the file is older than the 10 ms limit passed next, so it reads as STALE.
        // The second load, built by createLoadIntent, reports the same file as FRESH.
        Thread.sleep(20);
        Intent stale = run(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                BROADCAST_NOT_FOUND, PlaylistStatus.STALE);
        // The status also travels in the broadcast, as the enum constant's name.
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        run(createLoadIntent(app, "old"), BROADCAST_LOAD, PlaylistStatus.FRESH);
    }

    @Test
    public void missingAndUnreadableFiles() throws Exception {
        // A missing file and a file that does not parse both send NOT_FOUND. Only the stored
        // status, NOT_FOUND or ERROR_LOADING, tells the two apart.
        Intent missing = run(intent(ACTION_LOAD, "none"), BROADCAST_NOT_FOUND, PlaylistStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));
        // A load of "bad" opens bad.json in the app's files directory, so this writes the
        // unparseable file it will read.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "bad.json"))) {
            w.write("not a playlist");
        }
        run(intent(ACTION_LOAD, "bad"), BROADCAST_NOT_FOUND, PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void emptyFileNameIsAnError() {
        // An empty name gets the error broadcast, not the not-found one.
        Intent error = run(intent(ACTION_LOAD, ""), BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        // The Before method left no current playlist, so expansion has nothing to work on.
        run(intent(ACTION_EXPAND, "x"), BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelDuringLoad() {
        // A saved file has to exist so the load gets far enough to write the LOADING status.
        save("radio");
        IntentServiceController<Shoutcastradio_1588152449_2714c38096_PlaylistManager> controller =
                Robolectric.buildIntentService(Shoutcastradio_1588152449_2714c38096_PlaylistManager.class,
                        intent(ACTION_LOAD, "radio")).create();
        Shoutcastradio_1588152449_2714c38096_PlaylistManager service = controller.get();
        // The listener watches the manager's preferences file, where its status is written; this
        // name must match the one the manager uses.
        SharedPreferences prefs = service.getSharedPreferences(
                "com.melroria.sweepslankanew.Shoutcastradio_1588152449_2714c38096.PlaylistManager", 0);
        // When the status turns LOADING, a cancel command goes to the same service instance from
        // inside the load. The load then ends with the error broadcast and CANCELLED_LOADING.
        SharedPreferences.OnSharedPreferenceChangeListener cancel = (p, key) -> {
            if ("LOADING".equals(p.getString(key, null))) {
                service.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(cancel);
        got.clear();
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BROADCAST_ERROR, got.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        // Unregistering stops the listener from firing on later status writes.
        prefs.unregisterOnSharedPreferenceChangeListener(cancel);
    }
}
