package com.melroria.sweepslankanew;

import android.media.MediaPlayer;

/**
 * The platform MediaPlayer of an {@link AudioService}, one per track: it tells the service when the track
 * is prepared, complete or failed, and which commands the prepared track supports.
 */
class Player {

    enum CommandType { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    Player(AudioService service) {
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            service.onPrepared(mp);
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** SEEK_TO: only a prepared track of known length (not a live stream) can seek. */
    boolean supports(CommandType command) {
        return prepared && mediaPlayer.getDuration() > 0;
    }

    void seekTo(long position) {
        mediaPlayer.seekTo((int) position);
    }
}
