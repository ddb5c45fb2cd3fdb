package com.melroria.sweepslankanew;

/**
 * A source of audio cache status changes, with the listener it tells of them.
 */
public interface CacheStatusSource {

    /** Told when a cached item's status changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /** Sets the listener told of status changes (null for none). */
    void setStatusListener(StatusListener listener);
}
