/*
 * Shows the rows of a cursor as grid cells and reports taps on them. swapCursor sets the rows, and
 * the item count follows the cursor. Each cell's click handlers are wired once, when the cell is
 * made, and find their row when tapped. Binding moves the cursor to the row and passes holder and
 * cursor to the item binding helper of the host activity. The context given to the constructor
 * must be that activity, because binding casts it.
 */
package com.melroria.sweepslankanew;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The feed list's cells, one a cursor row: title, date, thumbnail and a share control. A tap on a
 * cell opens the item, a tap on the share control shares it.
 */
public class ChannelGridAdapter extends RecyclerView.Adapter<ChannelGridAdapter.ItemViewHolder> {

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView date;
        public final ImageView thumb;
        public final View share;

        ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            thumb = view.findViewById(R.id.thumb);
            share = view.findViewById(R.id.share_button);
        }
    }

    private final Context context;
    private final ArticleListeners.ArticleClickListener clickListener;
    private final ArticleListeners.ArticleShareListener shareListener;
    /**
     * Shared by binding and the click handlers, and null until the first swapCursor; while it is
     * null the count is 0.
     */
    private Cursor cursor;

    public ChannelGridAdapter(Context context, ArticleListeners.ArticleClickListener clickListener,
                              ArticleListeners.ArticleShareListener shareListener, boolean pullToRefresh, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * Every cell is redrawn, because the new rows are never compared with the old ones.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rss_grid_item, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the cell is made, because
                // the holder is reused for other rows. A holder that is being removed reports
                // NO_POSITION (-1), for which moveToPosition returns false, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position)) {
                    // The listener gets the cursor already moved to the tapped row.
                    clickListener.onArticleClick(cursor, position);
                }
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position)) {
                    shareListener.onArticleShare(cursor, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The cursor can't be null here: with a null cursor the count is 0, so no cell is bound.
        if (cursor.moveToPosition(position)) {
            ((AndromoRecyclerActivity) context).getItemBindingUtils().bind(holder, cursor);
        }
    }
}
