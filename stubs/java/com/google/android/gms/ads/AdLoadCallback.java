// Stand-in for Google Mobile Ads, which no registry here serves: no ad server is reached; an ad
// unit id loads a placeholder ad on the main thread, an empty one fails. Only the members this app calls.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
