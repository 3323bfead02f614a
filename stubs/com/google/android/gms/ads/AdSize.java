// Stand-in for Google Mobile Ads, which no registry here serves: it keeps only what Ad calls,
// shows no ad and calls no service.
package com.google.android.gms.ads;

public class AdSize {
    /** A banner's height in dp. */
    public static final AdSize BANNER = new AdSize(50);

    final int mHeightDp;

    private AdSize(int heightDp) {
        mHeightDp = heightDp;
    }
}
