/*
 * Launches the app's launcher activity against a FeedServer serving two feed items, running each
 * RssService start on the test thread through FeedServer.runStartedServices. launchAndLoad expects
 * exactly one service run at launch and waits for two list rows before any test goes on. The tests
 * then check row order, forced refreshes from the menu and the swipe listener, the resume rule
 * driven by the channel's last_update column, and the intents for opening an item and sharing its
 * link. server.hits counts feed requests.
 */
package com.melroria.sweepslankanew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The feed list: start, refresh, the 5-minute window, opening and sharing an item. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;

    @Before
    public void serve() throws Exception {
        // FeedServer takes the app's own feed URL from resources and serves its path.
        server = new FeedServer(app.getString(R.string.Rss_1587957575_9828c0b9b9_rss_feed_url));
        // The older item comes first in the feed; the list must still show the newer one on top.
        server.body = FeedServer.rss(FeedServer.item("Older", "g1", "Tue, 15 Dec 2026 09:15:00 +0000"),
                FeedServer.item("Newer", "g2", "Thu, 17 Dec 2026 08:30:00 +0000"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Set by launchAndLoad so a test can pause and resume the same activity.
     */
    private ActivityController<Rss_1587957575_9828c0b9b9> controller;

    private Activity launchAndLoad() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Rss_1587957575_9828c0b9b9.class, launch).setup();
        Activity activity = controller.get();
        // Confirms that the launch intent resolved to this activity.
        assertEquals(Rss_1587957575_9828c0b9b9.class.getName(), launch.getComponent().getClassName());
        // Exactly one RssService start is expected at launch; runStartedServices runs it before
        // the list is checked.
        assertEquals(1, FeedServer.runStartedServices(app));
        RecyclerView list = activity.findViewById(R.id.list);
        // The rows appear only after the loaded data goes through the main looper, so the test
        // idles until both are bound.
        FeedServer.idleUntil(() -> list.getChildCount() == 2);
        return activity;
    }

    private static String title(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startListsTheFeedsItemsNewestFirst() throws Exception {
        Activity activity = launchAndLoad();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals("News", activity.getActionBar().getTitle());
        assertEquals("Newer", title(list, 0));
        assertEquals("Older", title(list, 1));
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString().isEmpty());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        // Launch caused exactly one request to the feed.
        assertEquals(1, server.hits);
    }

    @Test
    public void refreshMenuAndSwipeForceADownloadInsideTheWindow() throws Exception {
        Activity activity = launchAndLoad();
        // The menu refresh must start one service run and reach the server a second time although
        // the window has not passed.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, FeedServer.runStartedServices(app));
        FeedServer.idleUntil(() -> server.hits == 2);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; calling it
        // directly stands in for the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, FeedServer.runStartedServices(app));
        assertEquals(3, server.hits);
    }

    @Test
    public void resumeRefreshesOnlyAfterFiveMinutes() throws Exception {
        launchAndLoad();
        ContentValues values = new ContentValues();
        // last_update is set 4 and then 6 minutes back; a pause and resume may start a service
        // only in the 6-minute case.
        for (int minutes : new int[] {4, 6}) {
            values.put("last_update", DateUtils.format(new Date(System.currentTimeMillis() - minutes * 60000L)));
            app.getContentResolver().update(FeedContract.ChannelsContract.CONTENT_URI, values, null, null);
            controller.pause().resume();
            assertEquals(minutes > 5 ? 1 : 0, FeedServer.runStartedServices(app));
        }
    }

    @Test
    public void tapOpensThePagerAtTheItemAndShareSendsItsLink() throws Exception {
        Activity activity = launchAndLoad();
        RecyclerView list = activity.findViewById(R.id.list);
        // Tapping the second row opens the item activity with POSITION 1 and a positive CHANNELID.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        assertTrue(detail.getLongExtra("CHANNELID", -1) > 0);

        list.getChildAt(0).findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps ACTION_SEND in a chooser, read back through EXTRA_INTENT; its text is the
        // item's title, a colon and its link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Newer: http://127.0.0.1/g2", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
