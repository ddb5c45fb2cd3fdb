/*
 * STAND-IN: ads are a service that is not rebuilt here. This AdLoader loads no ad and leaves the
 * ad layout empty; it only lets the app's calls run.
 */
package com.melroria.sweepslankanew;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, ViewUtils.Mode.MODE_ONE, false);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, ViewUtils.Mode mode, boolean suppressAdmob) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }
}
