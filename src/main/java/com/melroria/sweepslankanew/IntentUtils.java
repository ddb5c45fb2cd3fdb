package com.melroria.sweepslankanew;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Starts the activity; an intent that no activity handles is dropped.
     */
    public static void startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing handles it
        }
    }
}
