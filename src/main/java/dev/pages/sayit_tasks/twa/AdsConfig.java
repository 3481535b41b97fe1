/*
 * Supplies the ad unit ID for each ad format, choosing between a live value and a test value with
 * one compile-time switch. Ads reads these getters each time it builds a request.
 */
package dev.pages.sayit_tasks.twa;

/**
 * Ad unit IDs. While USE_TEST_ADS is true, Google's test IDs are used
 * instead of the live ones.
 */
public final class AdsConfig {

    // -------- live account and ad units --------
    public static final String APP_ID =
            "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    private static final String LIVE_BANNER =
            "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID";
    private static final String LIVE_INTERSTITIAL =
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID";
    private static final String LIVE_REWARDED =
            "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_UNIT_ID";

    // -------- Google's test IDs (every ad is a practice ad) --------
    private static final String TEST_BANNER =
            "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL =
            "ca-app-pub-3940256099942544/1033173712";
    private static final String TEST_REWARDED =
            "ca-app-pub-3940256099942544/5224354917";

    /**
     * This is a compile-time constant, so pick always returns the test value while it is true, and
     * the live units are used only when it is false.
     */
    public static final boolean USE_TEST_ADS = true;

    /**
     * Every getter evaluates both arguments, and only the selected one is returned.
     */
    private static String pick(String live, String test) {
        return USE_TEST_ADS ? test : live;
    }

    public static String bannerId()       { return pick(LIVE_BANNER, TEST_BANNER); }
    public static String interstitialId() { return pick(LIVE_INTERSTITIAL, TEST_INTERSTITIAL); }
    public static String rewardedId()     { return pick(LIVE_REWARDED, TEST_REWARDED); }

    private AdsConfig() { }
}
