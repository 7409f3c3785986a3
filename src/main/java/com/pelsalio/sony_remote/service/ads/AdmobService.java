/*
 * Wraps the Google Mobile Ads SDK behind AdService, and most public entry points first ask
 * userHasAdsFree, which combines the caller's flag with reward-video state kept in shared
 * preferences. The native-ad loader is built once and its latest ad is cached in mNativeAd. The
 * container and template view that showNativeAd remembers let an ad that arrives later be attached
 * from the load callback. Interstitial and rewarded ads are each held in one field, cleared once
 * shown or failed and reloaded from SDK callbacks, so a show call only works after an earlier load
 * has completed. Interstitials are further gated by a random percentage and a minimum navigation
 * gap.
 */
package com.pelsalio.sony_remote.service.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.common.Utils;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;
import java.util.Random;

public class AdmobService implements AdService {

    private static final String TAG = "TAG";

    /**
     * Private "remotesAppSettings" preferences, handed to Utils both for the ads-free check and
     * when a reward is earned.
     */
    private SharedPreferences sharedpref;

    private Context context;
    /**
     * True after a native ad arrives and false after a load failure; showNativeAd uses it to
     * choose between displaying mNativeAd and requesting another load.
     */
    private boolean nativeAdLoaded = false;
    private InterstitialAd mInterstitialAd;

    private RewardedAd mRewardedAd;
    /**
     * navCount at the last interstitial show; starting at 0 means the first show can happen once
     * navCount reaches 2.
     */
    private int showedInterstitialOnNavNum = 0;
    private final Random rand = new Random();

    private AdView adView;
    private NativeAd mNativeAd;
    private AdLoader nativeAdLoader;
    /**
     * These three are set by showNativeAd and read by the native load callback; templateView stays
     * null until showNativeAd runs, so an ad loaded earlier is only cached.
     */
    private boolean adsFreeNative;
    private LinearLayout nativeAdContainer;
    private TemplateView templateView;
    private String interstitialAdId;

    /**
     * Rewritten on every loadAndShowInterstitial call: true when ads-free or just shown, false
     * otherwise.
     */
    private boolean isInterstitialDisplayed = false;

    public AdmobService(Context context) {
        this.context = context;
        this.sharedpref = context.getSharedPreferences("remotesAppSettings",
                Context.MODE_PRIVATE);
    }

    public void start(boolean isAdsFree) {
        // Ads-free users never initialize the SDK.
        if (userHasAdsFree(isAdsFree)) {
            return;
        }

        MobileAds.initialize(this.context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Log the status of each ad adapter
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                // Only logs each adapter's status; no load method here waits for this callback.
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    // A null status is logged as "desc" with latency 0 instead of throwing.
                    Log.d("MyApp", String.format("Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status != null ? status.getDescription() : "desc",
                            status != null ? status.getLatency() : 0));
                }
            }
        });
    }

    public boolean userHasAdsFree(boolean isAdsFree) {
        // The preferences check runs only when the caller's flag is false.
        return isAdsFree || Utils.isAdsFreeFromRewardVideo(sharedpref);
    }

    public void createAndLoadBannerAd(AdView adView, boolean isAdsFree) {

        if (userHasAdsFree(isAdsFree)) {
            // The banner is hidden instead of left empty, and no request is made.
            adView.setVisibility(View.GONE);
            return;
        }
        adView.setVisibility(View.VISIBLE);
        this.adView = adView;

        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }


    public void createAndLoadNativeAd() {
        // The listener below fires for every ad this loader delivers, including loads started
        // later by loadNativeAd.
        AdLoader.Builder builder = new AdLoader.Builder(context, context.getResources().getString(R.string.ad_unit_id_native_drawer));
        nativeAdLoader = builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        mNativeAd = nativeAd;
                        nativeAdLoaded = true;

                        // If showNativeAd has already supplied a view, the new ad is attached at
                        // once; otherwise it waits in mNativeAd for the next showNativeAd call.
                        if (templateView != null) {
                            setNativeAdOnTemplateView(templateView);

                            // adsFreeNative comes from the last showNativeAd call, so for an
                            // ads-free user the ad is attached but the container stays hidden.
                            if (!adsFreeNative) {
                                nativeAdContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing the flag makes the next showNativeAd start a fresh load instead
                        // of showing the older cached ad.
                        nativeAdLoaded = false;
                    }
                })
                .build();
        loadNativeAd();
    }


    /**
     * Needs nativeAdLoader to have been built by createAndLoadNativeAd first.
     */
    private void loadNativeAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        nativeAdLoader.loadAd(adRequest);
    }

    public void showNativeAd(LinearLayout nativeAdContainer, boolean isAdsFree, TemplateView templateView) {
        this.nativeAdContainer = nativeAdContainer;
        // Stored before the early return so the load callback sees the current ads-free choice
        // too.
        this.adsFreeNative = userHasAdsFree(isAdsFree);
        this.templateView = templateView;

        if (userHasAdsFree(isAdsFree)) {
            nativeAdContainer.setVisibility(View.GONE);
            return;
        }

        nativeAdContainer.setVisibility(View.VISIBLE);

        // The loader is built lazily; createAndLoadNativeAd already starts a load, and since
        // nativeAdLoaded is still false the branch below starts a second one on this first call.
        if (nativeAdLoader == null) {
            createAndLoadNativeAd();
        }
        if (!nativeAdLoaded) {
            loadNativeAd();
            // The container stays hidden until the load callback makes it visible.
            nativeAdContainer.setVisibility(View.GONE);
        } else {
            nativeAdContainer.setVisibility(View.VISIBLE);
            setNativeAdOnTemplateView(templateView);
        }
    }

    private void setNativeAdOnTemplateView(TemplateView nativeAdTemplateView){
        //create styles
        ColorDrawable primaryColorDrawable = new ColorDrawable(context.getResources().getColor(R.color.pink_color));

        NativeTemplateStyle styles = new
                NativeTemplateStyle.Builder().withCallToActionBackgroundColor(primaryColorDrawable).build();

        nativeAdTemplateView.setStyles(styles);

        //add native ad
        nativeAdTemplateView.setNativeAd(mNativeAd);
    }

    public void createInterstitialAd(boolean isAdsFree) {
        if (userHasAdsFree(isAdsFree)) {
            return;
        }
        interstitialAdId = context.getString(R.string.ad_unit_id_remote_activity_interstitial);
        loadInterstitialAd();
    }

    /**
     * Must run only after mInterstitialAd is set, which onAdLoaded ensures.
     */
    private void setInterstitialCallback() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Preloads the next interstitial once the shown one closes.
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // An interstitial is shown once, so the reference is dropped as soon as it is on
                // screen; the next one comes from the dismiss reload or a later
                // loadAndShowInterstitial.
                mInterstitialAd = null;
            }
        });
    }

    private void loadInterstitialAd() {
        // Covers reloads started without createInterstitialAd, such as from
        // loadAndShowInterstitial.
        if (interstitialAdId == null) {
            interstitialAdId = context.getString(R.string.ad_unit_id_remote_activity_interstitial);
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

                setInterstitialCallback();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    public void loadAndShowInterstitial(int showIntersitialProcent, int navCount, boolean isAdsFree, Activity activity) {

        // Ads-free users are reported as displayed, and nothing is loaded.
        if(userHasAdsFree(isAdsFree)){
            isInterstitialDisplayed = true;
            return;
        }else{
            isInterstitialDisplayed = false;
        }
        if (mInterstitialAd != null) {
            // chance is 0 to 99; with showIntersitialProcent 30 it passes for 70 to 99, 30 of 100
            // values. With showedInterstitialOnNavNum 4, navCount must be at least 6.
            int chance = rand.nextInt(100);
            if ((chance >= (100 - showIntersitialProcent)) && (navCount >= showedInterstitialOnNavNum + 2)) {
                mInterstitialAd.show(activity);
                // Recording navCount makes navCount + 2 the earliest next show.
                showedInterstitialOnNavNum = navCount;
                isInterstitialDisplayed = true;
            } else {
                // A new load is started even though an ad is ready; its result replaces
                // mInterstitialAd when it arrives.
                loadInterstitialAd();
            }
        } else {
            // No ad is ready, so this call only starts a load and a later call may show it.
            loadInterstitialAd();
        }
    }

    public boolean isInterstitialDisplayed() {
        return isInterstitialDisplayed;
    }

    public void loadRewardedAd(boolean isAdsFree) {
        // The computed flag is passed into the callbacks, so reloads after a show reuse it.
        boolean adsFree = userHasAdsFree(isAdsFree);
        if(adsFree){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = context.getString(R.string.ad_unit_id_reward_video);

        RewardedAd.load(context, adUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        Log.d(TAG, "Ad was loaded.");
                        mRewardedAd = rewardedAd;
                        // Callbacks are attached to each new ad because every load yields a new
                        // RewardedAd.
                        setRewardedAdCallbacks(adsFree);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                    }
                });
    }

    private void setRewardedAdCallbacks(boolean adsFree) {
        if (mRewardedAd == null) {
            return;
        }
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad was shown.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(TAG, "Ad failed to show.");
                mRewardedAd = null;
                // Reloads so a rewarded ad can be ready for the next offer.
                loadRewardedAd(adsFree);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.");
                mRewardedAd = null;
                loadRewardedAd(adsFree);
            }
        });
    }

    public void showRewardedAd(Activity activity) {
        // If no load has completed yet, the call only logs.
        if (mRewardedAd != null) {
            mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d(TAG, "The user earned the reward.");
                    // Passes the same preferences that userHasAdsFree hands to
                    // Utils.isAdsFreeFromRewardVideo.
                    Utils.updateLastWatchedRewardTimestamp(sharedpref);
                }
            });
        } else {
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
        }
    }
}
