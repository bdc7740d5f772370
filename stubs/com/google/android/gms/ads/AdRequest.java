// Stand-in for Google Mobile Ads AdRequest. It carries no data: test devices
// are accepted and ignored. No targeting, no network, no tracking.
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
