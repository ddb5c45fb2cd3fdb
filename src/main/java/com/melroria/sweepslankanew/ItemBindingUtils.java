package com.melroria.sweepslankanew;

import android.database.Cursor;

/**
 * Fills a cell of the feed list from the cursor row it stands at.
 */
public abstract class ItemBindingUtils {

    public abstract void bind(ChannelGridAdapter.ItemViewHolder holder, Cursor cursor);
}
