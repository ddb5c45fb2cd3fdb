/*
 * STAND-IN (part of the ads stand-in, see AdLoader): the ad layout modes that AdLoader.loadAd takes.
 */
package com.melroria.sweepslankanew;

public final class ViewUtils {

    public enum Mode {
        MODE_ONE
    }

    private ViewUtils() {
    }
}
