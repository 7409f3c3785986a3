// Stand-in for Google Mobile Ads, which no registry here serves: no ad server is reached; an ad
// unit id loads a placeholder ad on the main thread, an empty one fails. Only the members this app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Runs the load on the main thread: an empty ad unit id fails, any other gives the ad. */
    public static <T> void deliver(String adUnitId, T ad, AdLoadCallback<T> callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError(NO_FILL, "No ad unit id"));
            else callback.onAdLoaded(ad);
        });
    }
}
