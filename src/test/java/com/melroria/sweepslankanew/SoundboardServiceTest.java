/*
 * Tests the soundboard audio service. Two stream addresses get 60 s media info so the shadow media
 * player can play them, AudioService's playlist is cleared, and a service is created for each
 * test. Commands are intents whose action is a fixed prefix plus a verb, with an optional sound
 * URI and the title Bell. Each send idles the main looper so the player's callbacks run. The
 * checks read the playback state, the media player, the last foreground notification's title and
 * button actions, and the focus requests recorded by the audio manager's shadow.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String A = "http://127.0.0.1:8090/a.mp3", B = "http://127.0.0.1:8090/b.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's audio manager records focus requests and abandons for the checks.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void create() {
        for (String s : new String[]{A, B}) {
            // The duration is 60000 ms and the preparation delay 0, so the shadow player prepares
            // both addresses at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(s)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Passing null drops any playlist a previous test handed to AudioService.
        AudioService.onPlaylistLoaded(null);
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action, String sound) {
        // withIntent replaces the controller's intent, so each send delivers its command to the
        // same service instance.
        controller.withIntent(new Intent("com.melroria.sweepslankanew.soundboard.action." + action,
                sound == null ? null : Uri.parse(sound), app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TITLE, "Bell")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.mediaPlayer.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(title + " (Playing)", n.extras.getString(Notification.EXTRA_TITLE));
        // The second notification action is the toggle: pause while playing, play while paused.
        assertEquals(service.getPauseAction(), action(1));
    }

    private String action(int i) {
        // Reads the action of the intent saved in the PendingIntent behind notification button i.
        return shadowOf(shadowOf(service).getLastForegroundNotification().actions[i].actionIntent).getSavedIntent().getAction();
    }

    private void assertPaused() {
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.mediaPlayer.isPlaying());
        assertEquals(service.getPlayAction(), action(1));
    }

    @Test
    public void playRestartPauseResumeStop() {
        // The binder hands out this same service instance.
        assertSame(service, ((LocalServiceBinder<?>) service.onBind(null)).getService());
        send("PLAY", A);
        assertPlaying("Bell");
        assertNotNull(audio.getLastAudioFocusRequest());
        // The fourth notification action is stop.
        assertEquals(service.getStopAction(), action(3));

        // Two seconds of looper time advance the player past 2000 ms. A second PLAY of the same
        // sound starts over, so the position drops below 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.player.mediaPlayer.getCurrentPosition() >= 2000);
        send("PLAY", A);
        assertPlaying("Bell");
        assertTrue(service.player.mediaPlayer.getCurrentPosition() < 2000);

        send("PAUSE", null);
        assertPaused();
        // PLAY_IF_PAUSED resumes without a sound URI.
        send("PLAY_IF_PAUSED", null);
        assertPlaying("Bell");

        // STOP abandons audio focus, leaves the foreground and has the service stop itself.
        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void skipThroughPlaylist() {
        // Saved, then loaded by the playlist manager, which hands it to AudioService
        Shoutcastradio_1588152449_2714c38096_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P")
                .addTracks(new String[]{A, B}, new String[]{"One", "Two"}, new String[2], new String[2]).build());
        // The playlist is saved under "two" and then loaded, and the manager hands the loaded
        // playlist to AudioService. The description and type arrays have one empty slot per track.
        for (String action : new String[]{Shoutcastradio_1588152449_2714c38096_PlaylistManager.ACTION_SAVE,
                Shoutcastradio_1588152449_2714c38096_PlaylistManager.ACTION_LOAD}) {
            Robolectric.buildIntentService(Shoutcastradio_1588152449_2714c38096_PlaylistManager.class, new Intent(action)
                    .putExtra(Shoutcastradio_1588152449_2714c38096_PlaylistManager.EXTRA_FILENAME, "two")).create().startCommand(0, 1);
        }
        // PLAY without a URI starts the playlist's first track. SKIP moves to the next track and
        // wraps from the last back to the first.
        send("PLAY", null);
        assertPlaying("One");
        send("SKIP", null);
        assertPlaying("Two");
        send("SKIP", null);
        assertPlaying("One");
    }

    @Test
    public void headphonesAndFocusLossPause() {
        send("PLAY", A);
        // The becoming-noisy broadcast, as when headphones are unplugged, pauses playback; it
        // arrives through the looper, hence the idle.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPaused();

        send("PLAY_IF_PAUSED", null);
        assertPlaying("Bell");
        // A transient focus loss, delivered straight to the listener in the service's focus
        // request, also pauses.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPaused();
    }
}
