/*
 * String keys for ad settings, plus a shared static flag adsEnabled that starts false and that any
 * class can read or set.
 */
package com.fentalix.applocker.security.Utils;

public class AdConstants {
    // keys for ad
    public static String maxAdContentRating = "MAX_AD_CONTENT_RATING";
    public static String tagForChildDirectedTreatment = "TAG_FOR_CHILD_DIRECTED_TREATMENT";
    public static String fullPageAdsPriority = "full_page_ads_priority";
    public static String bannerAdsPriority = "banner_ads_priority";
    public static String switchAdsOnOff = "switch_ads_on_off";
    public static String adShowCount = "ad_show_count";

    public static boolean adsEnabled;
}
