/*
 * Shows a cursor's rows in the layout's list as a grid. onCreate relies on the base class having
 * already set the content view, then creates the adapter, sizes the grid with getSpanCount and, if
 * asked, spaces the cells; swapCursor later feeds data to that same adapter. All layout and
 * spacing values come from the subclass's abstract getters.
 */
package com.melroria.sweepslankanew;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An activity that lists a cursor in the RecyclerView of its layout (@id/list), laid out as a grid
 * from the layout getters.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    /**
     * Holder of layout constants; the private constructor keeps it from being instantiated.
     */
    public static final class ActivityLayouts {
        public static final int DEFAULT = 0;

        private ActivityLayouts() {
        }
    }

    private RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created even when the layout has no list, so swapCursor still reaches the adapter.
        adapter = createAdapter();
        RecyclerView list = findViewById(R.id.list);
        if (list != null) {
            list.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
            if (getDecorationType() != 0) {
                // Converts the size from dp to pixels: 4 dp at density 2.0 rounds to 8 px. Every
                // cell gets it on all four sides, so neighbouring cells end up 16 px apart.
                final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
                list.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.set(space, space, space, space);
                    }
                });
            }
            list.setAdapter(adapter);
        }
    }

    /**
     * As many columns of at least the minimum span size as the screen holds, between the minimum
     * and the maximum spans of the orientation; the column count when no minimum size is given.
     */
    private int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The division is done in float, then truncated: a 400 dp wide screen with a minimum span
        // size of 120 gives 3.33, so 3.
        int spans = getLayoutMinSpanSize() > 0 ? (int) (config.screenWidthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        // Three columns with a maximum of 4 and a minimum of 2 stay 3; with a maximum of 2 they
        // would become 2. The outer max keeps at least one column even when every getter returns
        // 0.
        return Math.max(1, Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans)));
    }

    /**
     * Hands the cursor to the list; null empties it.
     */
    public void swapCursor(Cursor cursor) {
        // Only a ChannelGridAdapter takes cursors; with any other adapter the call does nothing.
        if (adapter instanceof ChannelGridAdapter) {
            ((ChannelGridAdapter) adapter).swapCursor(cursor);
        }
    }

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract Class<?> getClassicActivityClass();

    protected abstract android.content.Intent createHomeIntent();

    protected abstract String getActivityTitle();

    protected abstract String getSectionName();

    protected abstract int getPageType();

    protected abstract boolean isPullToRefreshEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();
}
