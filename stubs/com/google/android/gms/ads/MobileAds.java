// Stand-in for Google Mobile Ads, which no registry here serves: it keeps only what Ad calls,
// shows no ad and calls no service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
