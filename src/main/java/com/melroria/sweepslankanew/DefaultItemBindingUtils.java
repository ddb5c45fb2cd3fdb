package com.melroria.sweepslankanew;

import android.database.Cursor;

import java.text.DateFormat;
import java.util.Date;

/**
 * Binds the title and the date of an item.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(ChannelGridAdapter.ItemViewHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date date = DateUtils.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        holder.date.setText(date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "");
    }
}
