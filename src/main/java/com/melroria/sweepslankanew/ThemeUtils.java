package com.melroria.sweepslankanew;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the theme resource of the activity, as the manifest gives it
     */
    public static int getThemeId(Context context) {
        try {
            return context.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(context, context.getClass()), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return the activity's title (its action bar title, else its label)
     */
    public static String getTitle(Context context, int themeId) {
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
                return activity.getActionBar().getTitle().toString();
            }
            return String.valueOf(activity.getTitle());
        }
        return "";
    }
}
