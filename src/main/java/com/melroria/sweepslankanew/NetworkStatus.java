package com.melroria.sweepslankanew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, from the platform's ConnectivityManager.
 */
public final class NetworkStatus {

    private NetworkStatus() {
    }

    public static boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The running application (callers here get no Context); AudioCacheMap finds its folder through it too. */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
