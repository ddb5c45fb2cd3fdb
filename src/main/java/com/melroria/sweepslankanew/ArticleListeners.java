package com.melroria.sweepslankanew;

import android.database.Cursor;

/**
 * Listeners of the feed list's cells: the cursor is the list's, the position the tapped cell's.
 */
public final class ArticleListeners {

    public interface ArticleClickListener {
        void onArticleClick(Cursor cursor, int position);
    }

    public interface ArticleShareListener {
        void onArticleShare(Cursor cursor, int position);
    }

    private ArticleListeners() {
    }
}
