// Stand-in for Google Mobile Ads, which no registry here serves: it keeps only what Ad calls,
// shows no ad and calls no service.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
