/*
 * Fills a feed cell from a cursor row and loads its thumbnail in the background. bind sets the
 * text, hides the image and starts a ThumbTask on the thread pool. The task downloads the image
 * with fetch if the row's file is missing, then reads it back through the items URI for the row's
 * _id. On the main thread it shows the image only if the view's tag still holds that _id. Rows
 * must have the columns title, pubdate, _id, thumb and _data, or getColumnIndexOrThrow throws.
 */
package com.melroria.sweepslankanew;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * Binds the title, the date and the thumbnail of an item. A thumbnail not yet in the item's file
 * (_data) is first fetched from its address; the image is read through the provider (openFile),
 * off the main thread. Without a thumbnail, or when it cannot be had, the image is hidden.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(ChannelGridAdapter.ItemViewHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date date = DateUtils.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A pubdate that DateUtils cannot read leaves the date empty, rather than showing a wrong
        // date.
        holder.date.setText(date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "");

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        // The tag tells a task whether the (recycled) view still shows its item.
        holder.thumb.setTag(id);
        // Clearing and hiding first keeps a recycled view from showing the previous row's image
        // while the task runs.
        holder.thumb.setImageDrawable(null);
        holder.thumb.setVisibility(View.GONE);
        // A task is started only when there is both an address to fetch from and a file to keep
        // the image in.
        if (!TextUtils.isEmpty(thumb) && !TextUtils.isEmpty(data)) {
            new ThumbTask(holder.thumb, id, thumb, new File(data)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static final class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final ContentResolver resolver;
        private final long id;
        private final String address;
        private final File file;

        ThumbTask(ImageView view, long id, String address, File file) {
            this.view = view;
            // The resolver is taken here, on the thread that calls bind, so the background step
            // needs only the fields.
            this.resolver = view.getContext().getContentResolver();
            this.id = id;
            this.address = address;
            this.file = file;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // A file that is already there is used as is, so each image is downloaded once.
                if (!file.exists()) {
                    fetch(address, file);
                }
                // The item's content URI with its _id appended; the image is decoded from what the
                // provider serves for it. decodeStream returns null for data it cannot decode.
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, id))) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                // A failed download or read gives no bitmap, so the image stays hidden.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // setTag(id) boxed the id as a Long, so equals compares values. If the view has since
            // been bound to another row, the tag differs and the bitmap is dropped.
            if (bitmap != null && Long.valueOf(id).equals(view.getTag())) {
                view.setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Downloads address into file (through a temporary file, so a failed fetch leaves none). */
    private static void fetch(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Any status but 200 is a failure, and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            file.getParentFile().mkdirs();
            // The image is written beside the target under a ".part" name. The target name appears
            // only through the rename, so the exists check in doInBackground sees a finished file.
            File part = new File(file.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // If the rename fails, the partial file is removed, so a later bind tries the download
            // again.
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("cannot write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
