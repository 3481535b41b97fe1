/*
 * Wraps the Mobile Ads SDK for the app's screens. init starts the SDK once and pre-loads one
 * interstitial ad and one rewarded ad into static fields. The load callbacks fill those fields on
 * success and clear them on failure. The show methods use whatever is in the fields: when an ad is
 * dismissed its field is cleared and a new load begins, and when nothing is loaded a load is
 * started instead. banner builds a separate inline ad on each call and keeps no state.
 */
package dev.pages.sayit_tasks.twa;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class Ads {

    // Two separate pre-loaded ads, so the screen never stalls waiting for an ad.
    private static InterstitialAd interstitial;
    private static RewardedAd rewarded;

    /**
     * Process-wide guard that is never reset, so a later Activity calling init skips both the SDK
     * start and the first pre-loads.
     */
    private static boolean inited = false;

    /** Initialises the ads SDK and pre-loads both full-screen ads. */
    public static void init(final Activity a) {
        // Only the first call does anything.
        if (inited) return;
        inited = true;
        // The completion listener is empty, so the loads below start right away without waiting
        // for initialisation to finish.
        MobileAds.initialize(a, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus s) { }
        });
        loadInterstitial(a);
        loadRewarded(a);
    }

    /** A standard banner, loaded and pinned into the given holder. */
    public static AdView banner(Activity a, ViewGroup holder) {
        AdView v = new AdView(a);
        v.setAdSize(AdSize.BANNER);
        v.setAdUnitId(AdsConfig.bannerId());
        // The view goes into the holder before the request is made, and the returned view is the
        // same one now inside the holder.
        holder.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.loadAd(new AdRequest.Builder().build());
        return v;
    }

    private static void loadInterstitial(Activity a) {
        InterstitialAd.load(a, AdsConfig.interstitialId(),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            // Load results arrive asynchronously, so the field stays null until this fires, and a
            // show call made before then takes the not-loaded path.
            @Override public void onAdLoaded(InterstitialAd ad) { interstitial = ad; }
            @Override public void onAdFailedToLoad(LoadAdError err) { interstitial = null; }
        });
    }

    /**
     * Show the interstitial if it is loaded; otherwise do nothing and reload.
     * Returns true only if an ad actually appeared.
     */
    public static boolean showInterstitial(final Activity a) {
        if (interstitial == null) { loadInterstitial(a); return false; }
        // The dismiss callback is attached to this ad object on every show, and clearing the field
        // there makes the next show wait for a new load.
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                interstitial = null; loadInterstitial(a);
            }
        });
        interstitial.show(a);
        return true;
    }

    private static void loadRewarded(Activity a) {
        RewardedAd.load(a, AdsConfig.rewardedId(),
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(RewardedAd ad) { rewarded = ad; }
            @Override public void onAdFailedToLoad(LoadAdError err) { rewarded = null; }
        });
    }

    /**
     * Watch a rewarded ad; run the callback when the reward is earned,
     * or straight away if no ad is loaded yet.
     */
    public static void showRewarded(final Activity a, final Runnable onRewarded) {
        // With no ad loaded the reward is granted at once and synchronously, so callers must
        // accept onRewarded running before this method returns.
        if (rewarded == null) { loadRewarded(a); onRewarded.run(); return; }
        rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                rewarded = null; loadRewarded(a);
            }
        });
        // onRewarded runs only when the SDK reports the reward as earned, while the dismiss
        // callback above handles the reload.
        rewarded.show(a, new OnUserEarnedRewardListener() {
            @Override public void onUserEarnedReward(RewardItem item) { onRewarded.run(); }
        });
    }

    private Ads() { }
}
