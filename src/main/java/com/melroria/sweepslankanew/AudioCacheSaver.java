/*
 * Writes the registered cache map back to its file on the service's worker thread while running in
 * the foreground, and reports the result as a local broadcast whose action ends in SAVED,
 * CANCELLED or ERROR.
 */
package com.melroria.sweepslankanew;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder; broadcasts
 * SAVED, CANCELLED (stopped before writing) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.melroria.sweepslankanew.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's helper services show while in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Built on the "audio_cache" channel, which both this service and AudioCacheUpdater post
        // to.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before super queues the intent; the updater uses a different id,
        // so the two notifications stay separate.
        startForeground(0x5ac1, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no map is registered under the name or the write fails.
        String result = "ERROR";
        // Checked before writing, so a service that is being destroyed skips the save.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // reported as ERROR
            }
        }
        Intent message = new Intent("com.melroria.sweepslankanew.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
