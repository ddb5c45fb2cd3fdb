/*
 * Content URIs of the feed provider's channels and entries.
 */
package com.melroria.sweepslankanew;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider.
 */
public final class FeedContract {

    private FeedContract() {
    }

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://com.melroria.sweepslankanew.provider.RSSFeed/channels");
    }

    public static final class ItemsContract {
        /**
         * The thumbnail loader appends an item's _id to this URI to read the item's image.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.melroria.sweepslankanew.provider.RSSFeed/entries");
    }
}
