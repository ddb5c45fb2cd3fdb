package com.melroria.sweepslankanew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * This class implements the presentation of an rss item.<br>
 * This activity lists RSS items in a viewPager and lets the user swipe through the items of a channel.<br>
 * The action bar provides an option for sharing the current item.<br>
 * Ads are loaded unless SUPPRESS_ADS is set. <br>
 */
public abstract class RSSContentActivity extends AndromoActivity implements ViewPager.OnPageChangeListener,
                          LoaderManager.LoaderCallbacks {

protected ViewPager viewPager;
protected CursorPagerAdapter pagerAdapter;
String feedListTitle = "";
private boolean suppressAdmob;	
private boolean suppressAds;
boolean openLinkInApp = false;
int position = -1;
private long channelId = 0;
private int startPosition = -1;
private Intent upIntent;
protected abstract CursorPagerAdapter createPagerAdapter();
protected abstract ViewPager findViewPager();
protected abstract int getOptionsMenuRes();
private boolean onlyShowItemsInFeed = false;

@Override
public final void onPageScrollStateChanged(int state) {
}

@Override
public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
}

@Override
public final void onPageSelected(int position) {
}

public void onClick(View v) {}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

 	// Without extras, startPosition stays -1 and channelId stays 0. With extras, the defaults are
 	// 0 and -1.
 	Bundle bundle = getIntent().getExtras();
 	if (bundle != null) {
 		startPosition = bundle.getInt("POSITION", 0);
 		channelId = bundle.getLong("CHANNELID", -1);
 		feedListTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
 		openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
 		suppressAdmob = bundle.getBoolean("SUPPRESS_ADMOB", false);
		suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
 		upIntent = bundle.getParcelable("UP_INTENT");
		onlyShowItemsInFeed = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
	}

	if (feedListTitle == null) {
		feedListTitle = "";
	}
	setToolbarTitle(feedListTitle);

	viewPager = findViewPager();
   // Keeps two pages on each side of the current one alive.
   viewPager.setOffscreenPageLimit(2);
   pagerAdapter = createPagerAdapter();
   viewPager.setAdapter(pagerAdapter);
   viewPager.setOnPageChangeListener(this);
	// Loader id 1 must match the case in onLoadFinished, or the cursor never reaches the adapter.
	this.getSupportLoaderManager().initLoader(1, null, this);

	if (!suppressAds) {
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), ViewUtils.Mode.MODE_ONE, suppressAdmob);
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

		// Limits items to those whose last_update is at or after the date stored for this channel
		// in RssRefreshDates. With no stored date, all of the channel's items are shown.
		if (onlyShowItemsInFeed) {
			SharedPreferences prefs = getSharedPreferences("com.melroria.sweepslankanew.RssRefreshDates", Context.MODE_PRIVATE);
			String lastupdate = null;

			if (prefs != null) {
				lastupdate = prefs.getString(chanId, null);
			}

			if (lastupdate != null) {
				selection += " AND last_update >= ?";
				selectionargs = new String[] {chanId, lastupdate};
			}
		}

		return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI,
				projection, selection, selectionargs, null);
}

	/**
	 * Hands the loaded cursor to the pager adapter and moves to the start position.
	 *
	 * @param loader - the CursorLoader
	 * @param data - Cursor
	 */

@Override
public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
			case 1:
				// The asynchronous load is complete and the data
				// is now available for use.
				if (pagerAdapter != null) {
					pagerAdapter.swapCursor(cursor);
				}
				// The start position is applied after the cursor swap, so the pager already has
				// the items to move to, and only on the first load, so later loads keep the page.
				if (viewPager != null && startPosition >= 0) {
					viewPager.setCurrentItem(startPosition, false);
					startPosition = -1;
				}
				break;
		}
}

	/**
	 * When the Loader has been reset, the pager adapter stops using the old cursor.
	 *
	 * @param loader - the CursorLoader
	 */

@Override
public void onLoaderReset(android.support.v4.content.Loader loader) {
	pagerAdapter.swapCursor(null);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case android.R.id.home:
		if (upIntent != null) {
			IntentUtils.startSafely(this, upIntent);
			return true;
		}
		break;
		case R.id.share: {
			int position = viewPager.getCurrentItem();
			Intent intent = null;
			Cursor cursor = pagerAdapter.getCursor();
			if (position >= 0 && cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToPosition(position);
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String titleText = title == null ? "" : title;
					// The shared text is "title: link", or just the link when the title is empty.
					intent.putExtra(Intent.EXTRA_TEXT, titleText + (titleText.equals("") ? "" : ": ") + link);
				}
			}
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}
	}
	return super.onOptionsItemSelected(item);
}

@Override
public void onStart() {
	super.onStart();
}

@Override
public void onStop() {
	super.onStop();
}

@Override
public void onPause() {
	super.onPause();
}

@Override
public void onResume() {
	super.onResume();
}

@Override
public void onDestroy() {
	super.onDestroy();
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	if (!suppressAds) {
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), ViewUtils.Mode.MODE_ONE, suppressAdmob);
	}
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Falls back from content to description to summary. The result is never null, and an empty string
 * means no text.
 */
protected static String getContentText(Cursor cursor) {
	String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));
	if (text == null || text.equals("")) {
		text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
	}
	if (text == null || text.equals("")) {
		text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
		if (text == null) {
			text = "";
		}
	}
	return text;
}

@Override
protected String getActivityTitleForAnalytics() {
	return feedListTitle;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(getOptionsMenuRes(), menu);

	// The share item is added in code on top of the inflated menu resource. R.id.share is handled
	// in onOptionsItemSelected.
	MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	if (item != null) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_share_black_24dp);
	}
	return super.onCreateOptionsMenu(menu);
}

}
