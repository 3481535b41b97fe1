/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is reached.
 * Only the height, in dp, is used.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) { this.height = height; }
}
