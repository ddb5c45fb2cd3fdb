package com.melroria.sweepslankanew;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base activity for displaying an RSS feed. <br>
 * It refreshes the feed through RssService, lists the RSS items and handles clicks on the items,
 * depending on the click action.<br>
 * Feed items can be opened in a detail activity or in the browser, and can be shared. <br>
 */
public abstract class RSSActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks,
                      ArticleListeners.ArticleClickListener, ArticleListeners.ArticleShareListener {
	
/**
 * Item click actions returned by getClickAction(). values() hands out a clone, so callers cannot
 * change VALUES.
 */
public static final class ItemAction {
	public final static int OPEN_DETAIL = 1;
	public final static int OPEN_LINK_IN_APP = 2;
	public final static int OPEN_IN_BROWSER = 3;
	private static final int[] VALUES = new int[] {OPEN_DETAIL, OPEN_LINK_IN_APP, OPEN_IN_BROWSER};

	public static int[] values() {
		return VALUES.clone();
	}

	protected ItemAction() {}
}
	
@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

/**
 * -1 means the theme is not resolved yet. onCreate resolves it once, and the value is used for the
 * title passed to the detail activity.
 */
int themeId = -1;

private RSSStartReceiver startReceiver;

public class RSSStartReceiver extends BroadcastReceiver {

		/**
 		 * Shows the refresh indicator when the service starts loading this feed.
 		 */
		@Override
		public void onReceive(Context context, Intent intent) {
   		String feedUrl = intent.getStringExtra("URL");
   		if (feedUrl != null && feedUrl.equals(RSSActivityBase.this.feedUrl)) {
			showRefreshing();
   		}
	}

}

private RSSResponseReceiver responseReceiver;
private long channelId = -1;

public class RSSResponseReceiver extends BroadcastReceiver {

		/**
 		 * Handles the feed-processed broadcasts of RssService.
 		 */
		@Override
		public void onReceive(Context context, Intent intent) {
   		String feedUrl = intent.getStringExtra("URL");
   		boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.melroria.sweepslankanew.intent.action.FEED_STARTING")) {
				showRefreshing();
				return;
			}

			// ignore broadcasts for other feeds
   		if (feedUrl == null || !feedUrl.equals(RSSActivityBase.this.feedUrl)) {
				return;
   		}

   		// A processed broadcast with STARTING true is only progress. Any other processed broadcast
   		// for this feed ends the refresh.
   		if (starting) {
				showRefreshing();
			} else {
		    	// remember a successful refresh and unregister
		    	hideRefreshing();
		    	// Unregistering here lets refreshFeed start again, because it returns early while
		    	// a response receiver exists.
		    	unregisterResponseReceiver();
		    	String timestamp = DateUtils.nowString();
		    	ContentResolver cr = getContentResolver();
		    	ContentValues values = new ContentValues();
		    	// The stored time starts the 5-minute window that refreshFeed checks before
		    	// refreshing again.
		    	values.put("last_update", timestamp);
		    	cr.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
			}
	}

}

protected final void unregisterResponseReceiver() {
	if (responseReceiver != null) {
		unregisterReceiver(responseReceiver);
		responseReceiver = null;
	}
}

private void registerStartReceiver() {
	if (startReceiver == null) {
		IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.intent.action.FEED_STARTING");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		startReceiver = new RSSStartReceiver();
		registerReceiver(startReceiver, filter);
	}
}

/**
 * Starts RssService for the feed when forced, or when last_update is blank, unparsable or more
 * than 5 minutes old. Returns without effect while a refresh is in flight or when feedUrl is null
 * or empty.
 */
public final void refreshFeed(boolean force) {

	if (responseReceiver != null) {
		return;
	}

	if (feedUrl == null || feedUrl.equals("")) {
		return;
	}

	ContentResolver cr = getContentResolver();
	// insert the feed to get channel id
	ContentValues channelValues = new ContentValues();
	channelValues.put("title", feedUrl);
	channelValues.put("link", feedUrl);
	// The returned row URI's id becomes channelId. The detail intents and the item loader's
	// selection both use it.
	Uri channelUri = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, channelValues);
	boolean refresh = false;
	String now = DateUtils.nowString();
	Cursor cursor = cr.query(channelUri, null, null, null, null);

	// If the channel row cannot be read, channelId keeps its previous value and no refresh starts.
	if (cursor != null && cursor.moveToFirst()) {
		channelId = ContentUris.parseId(channelUri);
		if (force) {
			refresh = true;
		} else {
			String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
			if (lastUpdate == null || lastUpdate.equals("")) {
				refresh = true;
			} else {
				// Example: last_update 10:00 gives next 10:05. At 10:06 compareTo returns less
				// than 0 and a refresh starts. At exactly 10:05 it returns 0 and no refresh
				// starts.
				int minutes = 5;
				Date last = DateUtils.parseDate(lastUpdate);
				if (last != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(last);
					cal.add(Calendar.MINUTE, minutes);
					Date next = cal.getTime();
					// now goes through the same string form as last_update, so both sides of the
					// comparison are parsed the same way.
					Date nowDate = DateUtils.parseDate(now);
					// Stays -1 when either date is null, which forces a refresh.
					int comp = -1;
					if (next != null && nowDate != null) {
						comp = next.compareTo(nowDate);
					}
					if (comp < 0) {
						refresh = true;
					}
				} else  {
					refresh = true;
				}
			}
		}
		cursor.close();
	}
	if (refresh) {
		if (!force) {
			onRefreshStarted();
		}
		// register for feed-processed broadcasts
		IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.intent.action.FEED_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		responseReceiver = new RSSResponseReceiver();
		registerReceiver(responseReceiver, filter);
		// clear last_update of the channel
		ContentValues values = new ContentValues();
		// last_update is blanked while the service runs. If onPause stops the service before it
		// finishes, the next refreshFeed sees a blank value and refreshes again.
		values.put("last_update", "");
		cr.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
		// start RssService
		Intent rssService = new Intent(this, RssService.class);
		rssService.putExtra("URL", feedUrl);
		rssService.putExtra("CHANNEL_ID", channelId);
		rssService.putExtra("MEDIA_SUPPORT", isMediaSupported());
		rssService.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
		startService(rssService);
	} else {
		unregisterResponseReceiver();
	}
}
	
/**
 * Defines the feed URL.
 *
 * <br>Important: the presence of a non-empty feedUrl determines if the feed should be loaded, or not!
 *
 * @return the URL of the feed
 */
 
protected abstract String getFeedUrl();

/**
 * Passed to RssService as MEDIA_SUPPORT.
 *
 * @return true to support media parsing in RssService
 */

protected abstract boolean isMediaSupported(); 
 
protected String getAnalyticsType() {
	return getSectionName();
}

protected String getAnalyticsTitle() {
	return getActivityTitle();
}

/**
 * @return defines what happens when an item is clicked (one of {@link ItemAction})
*/
protected abstract int getClickAction();

/**
 * @return the Intent passed as UP_INTENT to the detail activity
 */ 
protected Intent getUpIntent() {
	return createHomeIntent();
}

/**
 * @return defines the Class for the ArticleDetail activity that will be launched when the item is clicked 
 */ 

protected Class<?> getDetailActivityClass() {
	return getClassicActivityClass();
}
	
/**
 * Called when the refresh indicator is hidden.
 */					

protected abstract void onRefreshStopped();

/**
 * Called before a refresh that was not forced by the user.
 */
protected abstract void onRefreshStarted();

@Override
public final void onArticleClick(Cursor cursor, int position) {
	// A negative position means no item. Nothing is opened.
	if (position < 0) {
		return;
	}
	Intent intent = null;
	String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
	switch (getClickAction()) {
			// OPEN_LINK_IN_APP and OPEN_DETAIL build the same intent and differ only in the
			// OPEN_LINK_IN_APP extra. POSITION indexes the detail activity's cursor, which is
			// queried with the same channel_id selection.
			case ItemAction.OPEN_LINK_IN_APP: {
				intent = new Intent(this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", true);
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeUtils.getTitle(this, themeId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss_1587957575_9828c0b9b9);
				break;
			}	
			case ItemAction.OPEN_DETAIL: {
				intent = new Intent(this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", false);
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeUtils.getTitle(this, themeId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());	
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss_1587957575_9828c0b9b9);
				break;
			}
			// The browser case leaves intent null, so the start below is skipped. A missing
			// browser only shows a toast.
			case ItemAction.OPEN_IN_BROWSER: { 
			try {
				BrowserUtils.openInBrowser(this, link);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();					
			}
			}
			default: {
				break;
			}
	}
	if (intent != null) {
		try {
			IntentUtils.startSafely(this, intent);
		} catch (ActivityNotFoundException e) {
			// ignore
		}
	}
}

@Override
public final void onArticleShare(Cursor cursor, int position) {
	if (position >= 0) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		String titleText = title == null ? "" : title;
		intent.putExtra(Intent.EXTRA_TEXT, titleText + (titleText.equals("") ? "" : ": ") + link);
		startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
	}
}

/**
 * Set by onCreate from getFeedUrl().
 */
private String feedUrl;
private boolean refreshPending;
private MenuItem refreshItem;
   
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	refreshItem = menu.findItem(R.id.refresh);
	// Applies a refresh indicator that was requested before the menu existed.
	if (refreshPending) {
		showRefreshing();
	}
	return super.onCreateOptionsMenu(menu);
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// feedUrl must be set before registerStartReceiver and refreshFeed, because both the receivers
	// and refreshFeed read it.
	feedUrl = getFeedUrl();
	if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
	}
	registerStartReceiver();
	// refreshFeed runs before initLoader, so onCreateLoader can read the resolved channelId.
	// Without a feed URL, no loader is started.
	refreshFeed(false);
	if (feedUrl != null && !feedUrl.equals("")) {
		this.getSupportLoaderManager().initLoader(1, null, this);
	}
	LinearLayout ad = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, ad);
}

@Override
protected String getActivityTypeForAnalytics() {
	return getAnalyticsType();
}

@Override
protected String getActivityTitleForAnalytics() {
	return getAnalyticsTitle();
}

@Override
public void onStart() {
	super.onStart();

}

@Override
public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		// A switch-case is useful when dealing with multiple Loaders/IDs
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
			case 1:
				// The asynchronous load is complete and the data
				// is now available for use.
				swapCursor(cursor);
				break;
		}
}

@Override
public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[]{"_id", "title",
				"summary", "description",
				"content", "link",
				"media_link", "pubdate",
				"_data", "thumb"};
		
		String selection = "channel_id = ?";
		String chanId = Long.toString(channelId);
		String[] selectionargs = new String[] {chanId};
	
		return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI,
				projection, selection, selectionargs, null);  
}

@Override
public void onLoaderReset(android.support.v4.content.Loader loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		swapCursor(null);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case R.id.refresh:
			refreshFeed(true);
			return true;
	}
	return super.onOptionsItemSelected(item);
}

@Override
public void onPause() {
	super.onPause();
	// Both receivers are dropped and the service is stopped. The blanked last_update makes
	// onResume refresh again.
	if (startReceiver != null) {
		unregisterReceiver(startReceiver);		
		startReceiver = null;		
	}
	unregisterResponseReceiver();
    hideRefreshing();
    stopService(new Intent(this, RssService.class));
}

@Override
public void onResume() {
	super.onResume();
	// onResume also runs after onCreate. The second refreshFeed returns early while a response
	// receiver is registered, or skips because of the 5-minute window.
	registerStartReceiver();
	refreshFeed(false);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	LinearLayout ad = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, ad);

}

@Override
public void onStop() {
	super.onStop();
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Without a menu item yet, the request is stored in refreshPending for onCreateOptionsMenu to
 * apply.
 */
protected final void showRefreshing() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		refreshPending = false;
	} else {
		refreshPending = true;
	}
}

protected final void hideRefreshing() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	}
	// onRefreshStopped is called even when no menu item exists.
	onRefreshStopped();
	refreshPending = false;
}

@Override
public void onDestroy() {
	super.onDestroy();
}

}
