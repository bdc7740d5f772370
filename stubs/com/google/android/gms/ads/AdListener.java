// Stand-in for Google Mobile Ads AdListener. Only onAdClosed() is provided;
// no other ad events are ever reported.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
