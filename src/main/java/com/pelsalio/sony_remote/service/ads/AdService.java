/*
 * Declares the ad operations the app calls: starting the ad SDK and loading or showing banner,
 * native, interstitial and rewarded ads. Most of them take an ads-free flag, which userHasAdsFree
 * combines into the skip decision.
 */
package com.pelsalio.sony_remote.service.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;

public interface AdService {

    void start(boolean isAdsFree);

    void createAndLoadBannerAd(AdView adView, boolean isAdsFree);

    void createAndLoadNativeAd();

    void createInterstitialAd(boolean isAdsFree);

    void showNativeAd(LinearLayout nativeAdContainer, boolean isAdsFree, TemplateView templateView);

    /**
     * showIntersitialProcent is a chance out of 100, and navCount is the caller's navigation
     * counter used to space out shows.
     */
    void loadAndShowInterstitial(int showIntersitialProcent, int navCount, boolean isAdsFree, Activity activity);

    boolean isInterstitialDisplayed();

    boolean userHasAdsFree(boolean isAdsFree);

    void loadRewardedAd(boolean isAdsFree);

    void showRewardedAd(Activity activity);

}
