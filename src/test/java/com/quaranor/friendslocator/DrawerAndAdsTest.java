/*
 * Checks Home's drawer items and its back handling, and how ads, ad consent and runtime
 * permissions behave on several screens. Ad and consent choices live in the FastSave booleans
 * named in FLAGS, which persist across tests, so reset turns each one off again.
 * QuaranorHelper.is_ad_closed is static as well and is set back to true. Dialogs are reached
 * through Robolectric's shadows of the latest dialog, and the main looper is idled wherever a
 * click or a load posts work there.
 */
package com.quaranor.friendslocator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndAdsTest {

    /**
     * The FastSave keys these tests set; reset clears each one so no test starts with ads removed
     * or consent already given.
     */
    private static final String[] FLAGS = {"REMOVE_ADS", "EEA_USER", "ADS_CONSENT_SET", "SHOW_NON_PERSONALIZE_ADS"};

    @After
    public void reset() {
        for (String flag : FLAGS) {
            FastSave.getInstance().saveBoolean(flag, false);
        }
        QuaranorHelper.is_ad_closed = true;
    }

    /**
     * Signs in a unique user, gives the device a location, then fully sets up Home.
     */
    private static HomeActivity home(String user) throws Exception {
        signedIn(unique(user));
        deviceWithLocation(51.5, -0.12);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Opens the settings screen with Home's intent, answers its consent dialog with the given
     * button, and expects the screen to be finishing afterwards.
     */
    private static void answerConsent(Intent settingsIntent, int button) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void drawerSettingsChangeConsentPrivacyShownRateOpensStoreLogoutAsksAndSignsOut() throws Exception {
        HomeActivity home = home("dora");
        Menu menu = home.navigationView.getMenu();

        menu.performIdentifierAction(R.id.nav_settings, 0);
        // Declining personalised ads records that consent was asked and turns non-personalised ads
        // on.
        answerConsent(started(home, SettingsActivity.class), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET"));
        assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS"));
        menu.performIdentifierAction(R.id.nav_settings, 0);
        // Accepting turns non-personalised ads off again.
        answerConsent(started(home, SettingsActivity.class), DialogInterface.BUTTON_POSITIVE);
        assertFalse(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS"));

        menu.performIdentifierAction(R.id.nav_privacy_policy, 0);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                started(home, PrivacyPolicyActivity.class)).setup().get();
        // The policy layout is a scroll container inside the content view, with the text as its
        // first child.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy), ((TextView) scroll.getChildAt(0)).getText().toString());

        menu.performIdentifierAction(R.id.nav_about_us, 0);
        Intent rate = started(home, Intent.ACTION_VIEW);
        // Rating opens the market page for this app's own package.
        assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());

        menu.performIdentifierAction(R.id.nav_logout, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the logout question keeps the saved name in the gps preferences.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(context().getSharedPreferences("gps", 0).getString("name", null));
        menu.performIdentifierAction(R.id.nav_logout, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(home, EmailActivity.class);
        assertNull(context().getSharedPreferences("gps", 0).getString("name", null));
    }

    @Test
    public void backOnHomeAsksToExitWithFontAndNativeAdUnlessTheDrawerIsOpen() throws Exception {
        HomeActivity home = home("ed");
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        Dialog before = ShadowDialog.getLatestDialog();
        home.onBackPressed();
        assertSame("back on the open drawer closes it and does not ask", before, ShadowDialog.getLatestDialog());
        drawer.closeDrawer(GravityCompat.START, false);

        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit dialog's message must use the font loaded from the helper's asset path.
        Typeface appFont = Typeface.createFromAsset(home.getAssets(), QuaranorHelper.roboto_font_path);
        assertEquals(appFont, ((TextView) exit.findViewById(R.id.dialog_conform_txt_message)).getTypeface());
        // The native ad in the exit dialog is filled in only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test ad", ((TextView) exit.findViewById(R.id.ad_headline)).getText().toString());

        // No closes the dialog and keeps Home open; yes, pressed on a new dialog, finishes Home.
        exit.findViewById(R.id.dialog_conform_btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_conform_btn_yes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bannerNativeAdAndInterstitialOnBackAreServed() {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        ViewGroup banner = email.findViewById(R.id.banner_ad);
        // The email screen's banner holds the served test ad as its first child.
        assertEquals("Test ad", ((TextView) banner.getChildAt(0)).getText().toString());

        Intent create = new Intent(context(), CreateCircleActivity.class)
                .putExtra("latitude", "51.5").putExtra("longitude", "-0.12").putExtra("address", "London");
        CreateCircleActivity circle = Robolectric.buildActivity(CreateCircleActivity.class, create).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test ad", ((TextView) circle.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((Button) circle.findViewById(R.id.ad_call_to_action)).getText().toString());
        // An interstitial is loaded on setup. Back shows it, after which it no longer reports
        // loaded, and the screen finishes.
        assertTrue(circle.ad_mob_interstitial.isLoaded());
        circle.onBackPressed();
        assertFalse("the interstitial is shown on back", circle.ad_mob_interstitial.isLoaded());
        assertTrue(circle.isFinishing());
    }

    @Test
    public void adAreaHiddenOfflineOrWithAdsRemovedAndEeaUserAskedForConsentFirst() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the ad area is hidden; the earlier network info is put back
        // afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EmailActivity offline = Robolectric.buildActivity(EmailActivity.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.ad_layout).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With ads removed, the ad area is hidden and no banner is added.
        FastSave.getInstance().saveBoolean("REMOVE_ADS", true);
        EmailActivity removed = Robolectric.buildActivity(EmailActivity.class).setup().get();
        assertEquals(View.GONE, removed.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(0, ((ViewGroup) removed.findViewById(R.id.banner_ad)).getChildCount());

        FastSave.getInstance().saveBoolean("REMOVE_ADS", false);
        // For an EEA user the consent dialog shows first and no banner is added until it is
        // answered; after accepting, the next resume adds one.
        FastSave.getInstance().saveBoolean("EEA_USER", true);
        ActivityController<EmailActivity> eea = Robolectric.buildActivity(EmailActivity.class).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals(0, ((ViewGroup) eea.get().findViewById(R.id.banner_ad)).getChildCount());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        eea.pause().resume();
        assertEquals(View.VISIBLE, eea.get().findViewById(R.id.ad_layout).getVisibility());
        assertEquals(1, ((ViewGroup) eea.get().findViewById(R.id.banner_ad)).getChildCount());
    }

    @Test
    public void permissionAnswerFollowsTheDevicesPermissionsAndIsAskedOnlyUntilAnswered() {
        // Setup turns is_ad_closed false and logs a denial while no permissions are granted.
        QuaranorHelper.is_ad_closed = true;
        ActivityController<EmailActivity> email = Robolectric.buildActivity(EmailActivity.class).setup();
        assertFalse(QuaranorHelper.is_ad_closed);
        assertEquals("Permission Denied!", lastPermissionLog());

        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS);
        // Once the permissions are granted, a resume with is_ad_closed still false does not ask
        // again; setting it to true and resuming logs the grant.
        int asked = permissionLogs().size();
        email.pause().resume();
        assertEquals("answered: not asked again", asked, permissionLogs().size());
        QuaranorHelper.is_ad_closed = true;
        email.pause().resume();
        assertEquals("Permission Granted!", lastPermissionLog());
    }

    private static List<ShadowLog.LogItem> permissionLogs() {
        // Permission results are read from Robolectric's log under this tag.
        return ShadowLog.getLogsForTag("Permission:");
    }

    private static String lastPermissionLog() {
        List<ShadowLog.LogItem> logs = permissionLogs();
        // Returns the message of the last entry; an empty log would make get throw.
        return logs.get(logs.size() - 1).msg;
    }
}
