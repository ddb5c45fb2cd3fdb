package com.melroria.sweepslankanew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's player service: plays the sound an intent names, or the tracks of the current playlist, on the
 * platform MediaPlayer (through {@link Player}), with audio focus and a foreground notification.
 * Subclasses give the actions, the ids, the audio focus requests and the hooks.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    protected enum PlaybackState { Stopped, Preparing, Playing, Paused }

    protected enum FocusState { NO_FOCUS, FOCUSED }

    /** Title of the sound a PLAY intent names by its data URI. */
    public static final String EXTRA_TITLE = "com.melroria.sweepslankanew.extra.TITLE";

    private static final String CHANNEL_ID = "audio_playback";

    /** The playlist played when an intent names no sound, and the index of its current track. */
    private static volatile Playlist currentPlaylist;
    private static volatile int trackIndex;

    protected Player player;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState audioFocus = FocusState.NO_FOCUS;
    protected AudioFocusHelper focusHelper;

    private Playlist.Track track;
    private boolean trackFromPlaylist;

    /** Makes the loaded playlist the one played, from its first track. */
    public static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
        trackIndex = 0;
    }

    /** Makes the expanded playlist the one played, from its first track. */
    public static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
        trackIndex = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    /**
     * Plays the sound the intent names by its data URI (title in {@link #EXTRA_TITLE}), or without one the
     * current playlist's track; a paused track resumes. A sound already playing goes on.
     */
    void play(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && (track == null || playbackState == PlaybackState.Stopped
                || !uri.toString().equals(track.file))) {
            open(new Playlist.Track(uri.toString(), intent.getStringExtra(EXTRA_TITLE), null, null), false);
        } else if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        } else if (playbackState == PlaybackState.Stopped) {
            Playlist playlist = currentPlaylist;
            if (playlist != null && !playlist.tracks.isEmpty()) {
                open(playlist.tracks.get(trackIndex), true);
            }
        }
    }

    void pause(boolean byUser) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        player.mediaPlayer.pause();
        setPlaybackState(PlaybackState.Paused);
        savePosition(track.file, player.mediaPlayer.getCurrentPosition());
        if (byUser) {
            onUserPause();
        }
        updateNotification(getTrackTitle());
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Stops playing, gives up audio focus and the foreground, and stops the service. */
    void stop() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            savePosition(track.file, player.mediaPlayer.getCurrentPosition());
        }
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    /** Plays the next track of the current playlist (after the last, the first). */
    void skip() {
        if (nextTrack()) {
            open(currentPlaylist.tracks.get(trackIndex), true);
        }
    }

    /** Back to the start of the track. */
    void rewind() {
        if (player != null && player.supports(Player.CommandType.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    /** Opens the address the intent gives as its data. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            openUrl(url);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /** Starts the prepared player, with audio focus. */
    void startPlayer() {
        requestAudioFocus();
        player.mediaPlayer.start();
    }

    String getTrackTitle() {
        if (track == null) {
            return "";
        }
        return track.title != null ? track.title : track.file;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Shows the foreground notification with that text, and actions to rewind, play or pause, skip and stop. */
    void updateNotification(String text) {
        boolean playing = playbackState == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_rew, "Rewind", serviceIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, "Skip", serviceIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", serviceIntent(getStopAction()))
                .build();
        startForeground(getNotificationId(), notification);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (trackFromPlaylist && nextTrack()) {
            onAutoplay();
            open(currentPlaylist.tracks.get(trackIndex), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        return true;
    }

    abstract int getNotificationId();

    abstract int getRequestCode();

    abstract AudioFocusRequest getAudioFocusRequest();

    /** Requests audio focus through {@link #focusHelper} unless {@link #audioFocus} is FOCUSED. */
    abstract void requestAudioFocus();

    /** Abandons audio focus through {@link #focusHelper} when {@link #audioFocus} is FOCUSED. */
    abstract void abandonAudioFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** Declared for a time limit on playing; no time limit exists, so it is not called. */
    protected abstract void onTimeLimit();

    /** The next playlist track starts on its own after one completed. */
    protected abstract void onAutoplay();

    /** The playlist starts again from its first track. */
    protected abstract void onPlaylistRepeat();

    /** The user paused. */
    protected abstract void onUserPause();

    /** An intent asked to open this address. */
    protected abstract void openUrl(String url);

    /** Playing of the track at that address stopped at that position (milliseconds). */
    protected abstract void savePosition(String url, long currentPosition);

    private void open(Playlist.Track next, boolean fromPlaylist) {
        releasePlayer();
        track = next;
        trackFromPlaylist = fromPlaylist;
        player = new Player(this);
        try {
            player.mediaPlayer.setDataSource(this, Uri.parse(next.file));
        } catch (IOException e) {
            stop();
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        player.mediaPlayer.prepareAsync();
    }

    // Moves to the next track of the current playlist; false without tracks
    private boolean nextTrack() {
        Playlist playlist = currentPlaylist;
        if (playlist == null || playlist.tracks.isEmpty()) {
            return false;
        }
        int next = trackIndex + 1;
        if (next >= playlist.tracks.size()) {
            next = 0;
            onPlaylistRepeat();
        }
        trackIndex = next;
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private PendingIntent serviceIntent(String action) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(this, getRequestCode(), new Intent(action, null, this, getClass()), flags);
    }

    /**
     * Requests and abandons audio focus for the service, and pauses it when focus is lost.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.FOCUSED;
            } else if (focusChange < 0) {
                // A permanent loss takes the service off the focus stack; a transient one only lends focus
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioFocus = FocusState.NO_FOCUS;
                }
                pause(false);
            }
        }
    }
}
