/*
 * Configures RSSActivityBase for one feed screen. It supplies the feed URL and title from string
 * resources, opens the detail view on click and shows a four-column grid through
 * ChannelGridAdapter. onCreate hooks the swipe container to refreshFeed(true), and the base
 * class's onRefreshStarted and onRefreshStopped calls drive the same container's spinner. Most
 * other overrides return fixed layout values that the base class reads.
 */
package com.melroria.sweepslankanew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss_1587957575_9828c0b9b9 extends RSSActivityBase {
    /**
     * Static and created lazily on first request, then shared by every instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Null when the inflated layout has no swipe_container, which is why every use is guarded.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Always true here; the same value goes to the adapter and to the base class through
     * isPullToRefreshEnabled.
     */
    private boolean pullToRefreshEnabled = true;

    int pageType = RSSActivityBase.ActivityLayouts.DEFAULT;

    @Override
    protected boolean isParentReachable() {
        // Passes the literal "material" to the shared checker along with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }

        return itemBindingUtils;
    }


    @Override
    protected final int getPageType() {
        return pageType;
    }

    @Override
    protected final boolean isPullToRefreshEnabled() {
        return pullToRefreshEnabled;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss_1587957575_9828c0b9b9_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return true;
    }

    @Override
    protected final int getClickAction() {
        return ItemAction.OPEN_DETAIL;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss_1587957575_9828c0b9b9_activity_title);
    }

    /**
     * Stops the spinner only when the layout provided a swipe container.
     */
    @Override
    protected final void onRefreshStopped() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void onRefreshStarted() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getClassicActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent createHomeIntent() {
        // CLEAR_TOP with NEW_TASK brings back an existing instance of this activity and finishes
        // those above it, instead of stacking a new copy; HomeAsUp marks the intent as coming from
        // up navigation.
        Intent homeIntent = new Intent(this, Rss_1587957575_9828c0b9b9.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra("HomeAsUp", true);
        return homeIntent;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs the base setup first so that findViewById below searches the inflated layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss_1587957575_9828c0b9b9_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture asks the base class for a refresh, passing true.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates, so state saving and restoring is left entirely to the base class.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // This activity is passed in three parameter positions, along with the pull-to-refresh
        // flag and the aspect-ratio string "16:9".
        return new ChannelGridAdapter(this, this, this, pullToRefreshEnabled, "16:9");
    }

    @Override
    protected final String getSectionName() {
        return "RSS";
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Grid settings read by the base class: 4 columns, 4 minimum spans, at most 4 spans in
     * portrait and 5 in landscape, a minimum span size of 180, a maximum span size of 0 and
     * natural span sizing on.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

}
