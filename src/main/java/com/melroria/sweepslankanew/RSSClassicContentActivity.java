/*
 * Classic full-screen view of feed items: it gives RSSContentActivity its layout, ViewPager and
 * pager adapter, and the parent loads the channel's items into that adapter. Each page is a
 * fragment built from one item row. The options menu depends on openLinkInApp and on whether the
 * current item has a link.
 */
package com.melroria.sweepslankanew;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/**
 * This is the classic full screen view to show the feed items. 
 * The content view provides a ViewPager to scroll through items from the feed. 
 */
public class RSSClassicContentActivity extends RSSContentActivity {

@Override
protected void setContentView() {
	setContentView(R.layout.rss_details_main);
}

@Override
public String[] getParentClassNamesArray() {
	return new String[0];
}

@Override
protected boolean isDetailActivity() {
	return true;
}

@Override
protected boolean isParentReachable() {
	return true;
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected final CursorPagerAdapter createPagerAdapter() {
	return new ClassicPagerAdapter(this, getSupportFragmentManager());
}

@Override
protected final ViewPager findViewPager() {
	return findViewById(R.id.pager);
}

@Override
protected final int getOptionsMenuRes() {
	boolean hasLink = false;
	Cursor cursor = pagerAdapter.getCursor();
	// With no cursor or pager, or a current page outside the cursor, hasLink stays false.
	if (cursor != null && viewPager != null && cursor.moveToPosition(viewPager.getCurrentItem())) {
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		hasLink = link != null && !link.equals("");
	}
	// The rss_content_options_menu is used only when links open in the app and the current item's
	// link is non-empty; otherwise the no_refresh menu is used.
	if (openLinkInApp && hasLink) {
		return R.menu.rss_content_options_menu;
	} else {
		return R.menu.rss_content_options_menu_no_refresh;
	}
}

@Override
protected String getActivityTypeForAnalytics() {
	return "RSS Content";
}

public final class ClassicPagerAdapter extends CursorPagerAdapter {

	public ClassicPagerAdapter(Context c, FragmentManager m) {
		super(c, m);
	}

	@Override
	public final Fragment createFragment(Cursor cursor) {
		String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		// Falls back from content to description to summary, then to an empty string.
		String content = getContentText(cursor);
		String dateStr = "";
		String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
		// An empty or unparseable pubdate leaves the date text empty; otherwise it is shown
		// relative to the time the fragment is created.
		if (pubdate != null && !pubdate.equals("")) {
			Date date = DateUtils.parseDate(pubdate);
			Date now = new Date();
			dateStr = date != null ? DateUtils.formatRelative(date, now) : "";
		}
		return RSSContentFragment.newInstance(title, link, content, dateStr, openLinkInApp);
	}

}

}
