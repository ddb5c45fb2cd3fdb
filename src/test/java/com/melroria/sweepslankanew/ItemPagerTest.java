/*
 * Drives the item pager through Robolectric. The item helper inserts rows into the content
 * provider, and the list activity shows them. A tap on the second cell yields the detail intent.
 * The pager activity is built from that intent and the looper is idled until its adapter holds
 * both items. The tests then read the current page's WebView, click menu items and inspect the
 * intents those clicks start. The pager field keeps the controller from the last open call, so a
 * test can stop and start that same activity.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The item pager opened from a list tap: its pages, share, home and refresh. */
@RunWith(RobolectricTestRunner.class)
public class ItemPagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RSSClassicContentActivity> pager;

    /**
     * Every item gets the same description, with an inline onclick handler and a script element,
     * so each page can be checked for their removal. pubdate is now minus daysAgo whole days of
     * 86400000 ms each, so 3 gives a date three days back.
     */
    private void item(long channel, String title, String link, int daysAgo) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channel);
        v.put("title", title);
        v.put("link", link);
        v.put("description", "<p onclick=\"x()\">Body</p><script>bad()</script>");
        v.put("pubdate", DateUtils.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        app.getContentResolver().insert(FeedContract.ItemsContract.CONTENT_URI, v);
    }

    /** Lists two items (the newer untitled), taps the second and opens the pager with that intent. */
    private RSSClassicContentActivity open(boolean inApp) throws Exception {
        // The channel query below takes the first row without checking moveToFirst's result, so it
        // relies on a channel row existing once the list activity has been set up.
        Activity list = Robolectric.buildActivity(Rss_1587957575_9828c0b9b9.class).setup().get();
        long channel;
        try (Cursor c = app.getContentResolver().query(FeedContract.ChannelsContract.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            channel = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        item(channel, "Old <i>", "http://127.0.0.1/a", 3);
        // Tapping cell 1 later opens the older, titled item at pager position 1, so the tests rely
        // on the list showing the newer item first.
        item(channel, "", "http://127.0.0.1/b", 1);
        RecyclerView rv = list.findViewById(R.id.list);
        // The list loads asynchronously, so the main looper is idled until both cells are bound
        // before any click.
        FeedServer.idleUntil(() -> rv.getChildCount() == 2);
        rv.getChildAt(1).performClick();
        // The intent the list started is reused with only the in-app flag added, so the pager sees
        // what the tap produced.
        Intent detail = shadowOf(list).getNextStartedActivity().putExtra("OPEN_LINK_IN_APP", inApp);
        pager = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup();
        ViewPager vp = pager.get().findViewById(R.id.pager);
        // The pager's data also arrives asynchronously; until the adapter reports two pages, the
        // current position and the page lookup would see an empty pager.
        FeedServer.idleUntil(() -> vp.getAdapter().getCount() == 2);
        return pager.get();
    }

    private static WebView page(RSSClassicContentActivity a) {
        ViewPager vp = a.findViewById(R.id.pager);
        // Asks the adapter for the fragment at the current position and takes the WebView from
        // that fragment's view, so the page's view must already exist.
        return ((Fragment) vp.getAdapter().instantiateItem(vp, vp.getCurrentItem())).getView().findViewById(R.id.rssContentWebView);
    }

    private static String share(RSSClassicContentActivity a) {
        // The share item must be handled for the click to report true; the text extra of the
        // intent it starts is the shared string.
        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapOpensThePagerAtTheItemWithItsCleanedPage() throws Exception {
        RSSClassicContentActivity a = open(false);
        ViewPager vp = a.findViewById(R.id.pager);
        assertEquals(1, vp.getCurrentItem());
        // Without the in-app flag, the page gets built HTML through loadDataWithBaseURL. That HTML
        // must show the title escaped, a relative date, the body with its attributes and script
        // removed, and a link to the item.
        String html = shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
        for (String part : new String[] {"Old &lt;i&gt;", "3 days ago", "<p>Body</p>", "href=\"http://127.0.0.1/a\"", "Go to original article"})
            assertTrue(part, html.contains(part));
        assertFalse(html.contains("script") || html.contains("onclick"));
        // A titled item shares as "title: link", while the untitled one on page 0 shares its bare
        // link.
        assertEquals("Old <i>: http://127.0.0.1/a", share(a));
        vp.setCurrentItem(0, false);
        assertEquals("http://127.0.0.1/b", share(a));
        // The up intent travels as a parcelable extra of the tap's intent. Home must start an
        // intent equal to it by filterEquals, which compares action, data, type, component and
        // categories but not extras.
        Intent up = a.getIntent().getParcelableExtra("UP_INTENT");
        assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(up.filterEquals(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void menuOfAnEmptyOrLinklessChannelBuildsAndHomeWithoutUpIntentSharesNothing() throws Exception {
        // Channel 998 gets one item with a null link and no title, and channel 997 gets none, so
        // the loop covers a linkless cursor and an empty one.
        ContentValues v = new ContentValues();
        v.put("channel_id", 998L);
        v.putNull("link");
        app.getContentResolver().insert(FeedContract.ItemsContract.CONTENT_URI, v);
        for (long channel : new long[] {997, 998}) {
            RSSClassicContentActivity a = Robolectric.buildActivity(RSSClassicContentActivity.class,
                    new Intent().putExtra("CHANNELID", channel)).setup().get();
            // Waiting for a non-null cursor before rebuilding the menu makes the menu build
            // against loaded data; the check is that this does not throw.
            FeedServer.idleUntil(() -> a.pagerAdapter.getCursor() != null);
            a.invalidateOptionsMenu();
            // These intents carry no up intent, so home is expected to go unhandled and start
            // nothing.
            assertFalse(shadowOf(a).clickMenuItem(android.R.id.home));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void stopAndStartKeepTheReadersPage() throws Exception {
        // The pager opened at position 1 from the tap. Moving to 0 first means a restart that went
        // back to the intent's position would fail the check.
        ViewPager vp = open(false).findViewById(R.id.pager);
        vp.setCurrentItem(0, false);
        pager.stop().start();
        // Idling lets work posted by start finish before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, vp.getCurrentItem());
    }

    @Test
    public void inAppPageLoadsTheLinkAndRefreshReloadsIt() throws Exception {
        // With the in-app flag, the page loads the item's link itself instead of built HTML.
        RSSClassicContentActivity a = open(true);
        WebView web = page(a);
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // The WebViewClient callbacks are called by hand: page start expands the refresh item's
        // action view and page finish collapses it.
        shadowOf(web).getWebViewClient().onPageStarted(web, null, null);
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertFalse(refresh.isActionViewExpanded());
        // Loading about:blank first means the last check passes only if refresh loads the item's
        // link again.
        web.loadUrl("about:blank");
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
    }
}
