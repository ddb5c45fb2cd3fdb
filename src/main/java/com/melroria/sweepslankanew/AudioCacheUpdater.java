/*
 * Records one finished download in a cache file on the service's worker thread, in the foreground,
 * then reports the result by local broadcast. It changes the registered map when one exists, so
 * that map's status listener sees the new status; otherwise it edits a map read from the file, or
 * a new one, which is only written and never registered.
 */
package com.melroria.sweepslankanew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file) and saves it; broadcasts SAVED, CANCELLED (stopped before) or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.melroria.sweepslankanew.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.melroria.sweepslankanew.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(0x5ac2, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        // Any action other than SET_DOWNLOADED leaves the result at ERROR.
        if (cancelled) {
            result = "CANCELLED";
        } else if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // The path is set first, which adds the item if missing and may evict the oldest;
                // availability and the DOWNLOADED status follow.
                map.setSavePath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setAvailable(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // reported as ERROR
            }
        }
        Intent message = new Intent("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers get back the file name, key and path
        // they sent.
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
