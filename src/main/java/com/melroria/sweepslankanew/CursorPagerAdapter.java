/*
 * Backs a pager with cursor rows and rebuilds every page whenever the cursor object is replaced.
 * Subclasses build each page from the cursor row in createFragment.
 */
package com.melroria.sweepslankanew;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over a cursor: one fragment a row, made by createFragment with the cursor at that row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor newCursor) {
        // Passing the same cursor again is a no-op, so no pages are rebuilt.
        if (cursor != newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The single cursor is moved for each page, so createFragment must read the row's values
        // during the call.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate its fragments after
        // notifyDataSetChanged, so pages show the new cursor's rows.
        return POSITION_NONE;
    }
}
