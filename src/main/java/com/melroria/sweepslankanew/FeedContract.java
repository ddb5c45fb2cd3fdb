package com.melroria.sweepslankanew;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider. The holders with the same path share one Uri.
 */
public final class FeedContract {

    private static final Uri CHANNELS = Uri.parse("content://com.melroria.sweepslankanew.provider.RSSFeed/channels");
    private static final Uri ENTRIES = Uri.parse("content://com.melroria.sweepslankanew.provider.RSSFeed/entries");

    private FeedContract() {
    }

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = CHANNELS;
    }

    public static final class Channel {
        public static final Uri CONTENT_URI = CHANNELS;
    }

    public static final class ItemsContract {
        public static final Uri CONTENT_URI = ENTRIES;
    }

    public static final class Entry {
        public static final Uri CONTENT_URI = ENTRIES;
    }

    public static final class Items {
        public static final Uri uri = ENTRIES;
    }
}
