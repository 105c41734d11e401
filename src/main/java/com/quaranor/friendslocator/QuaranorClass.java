/*
 * Static helpers shared by the screens, holding no state of their own. The consent dialog cannot
 * be cancelled, so the user must press one of its two buttons, and either button writes both
 * FastSave keys: the consent-set flag and whether ads are to be non-personalised. The dialog is
 * returned so a caller can react to its dismissal, as SettingsActivity does.
 */
package com.quaranor.friendslocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.appizona.yehiahd.fastsave.FastSave;
import com.quaranor.friendslocator.util.ConnectionDetector;

/**
 * Shared helpers of the screens: toasts, the connection check, the store page and the ads consent.
 */
public class QuaranorClass {

    public static void ShowInfoToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void ShowErrorToast(Context context, String message) {
        // Errors use LENGTH_LONG, so they stay on screen longer than info toasts.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isOnline(Context context) {
        // Builds a new ConnectionDetector on each call; the answer comes from the current active
        // network.
        return new ConnectionDetector(context).isConnectingToInternet();
    }

    /** Opens this app's page in the store. */
    public static void RateApp(Context context) {
        // The package name is taken from the context, so the store page always matches the
        // installed app.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    /**
     * Asks on the activity whether ads may be personalised, and saves the answer
     * (ADS_CONSENT_SET, SHOW_NON_PERSONALIZE_ADS). Returns the dialog shown.
     */
    public static AlertDialog DoConsentProcess(Context context, Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("Ads consent")
                .setMessage("This app shows ads from Google. May they be personalised to your interests,"
                        + " or do you prefer ads that are not personalised?")
                .setCancelable(false)
                .setPositiveButton("Personalised", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing personalised ads stores false in the non-personalised flag.
                        saveConsent(false);
                    }
                })
                .setNegativeButton("Not personalised", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveConsent(true);
                    }
                })
                .show();
    }

    /**
     * The consent-set flag is written first, then the preference; both keys are written for either
     * answer.
     */
    private static void saveConsent(boolean nonPersonalised) {
        FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
        FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", nonPersonalised);
    }
}
