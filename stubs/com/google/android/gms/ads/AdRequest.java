// Stand-in for Google Mobile Ads, which no registry here serves: it keeps only what Ad calls,
// shows no ad and calls no service.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
