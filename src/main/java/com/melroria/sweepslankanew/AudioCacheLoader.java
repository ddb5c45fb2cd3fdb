/*
 * Loads a saved audio cache map on the service's worker thread and reports the outcome as a local
 * broadcast whose action ends in the result word, so receivers tell outcomes apart by action.
 */
package com.melroria.sweepslankanew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map under that name with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (stopped before registering) or ERROR,
 * passing on MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.melroria.sweepslankanew.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(fileName));
            // A service destroyed while the file was being read drops the loaded map instead of
            // registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent message = new Intent("com.melroria.sweepslankanew.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        message.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
