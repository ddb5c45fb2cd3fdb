package com.melroria.sweepslankanew;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities. onCreate sets the content view through {@link #setContentView()},
 * so subclasses can look up their views right after super.onCreate.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether an activity may be reached from its parents, by the names in
     * getParentClassNamesArray(): every name must be a class of the app.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isDetailActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called when ads may be loaded after the content is shown.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setToolbarTitle(getString(titleRes));
    }
}
