package com.quaranor.friendslocator;

/**
 * Shared settings of the screens.
 */
public class QuaranorHelper {
    /** True until the first answer to the permission request; then the screens stop asking. */
    public static boolean is_ad_closed = true;
    public static String roboto_font_path = "fonts/Roboto-Regular.ttf";
    // Google's public test ad units
    public static String ad_mob_interstitial_id = "ca-app-pub-3940256099942544/1033173712";
    public static String ad_mob_native_ad_id = "ca-app-pub-3940256099942544/2247696110";
}
