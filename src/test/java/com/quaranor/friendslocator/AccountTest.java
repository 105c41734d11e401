/*
 * Robolectric tests of the sign-in, profile and exit flows. They drive the real activities against
 * the backend stub, reached through AppTestSupport. One test picks a Google account and checks the
 * profile screen it opens, then checks that a fresh EmailActivity goes straight to the profile and
 * that coming back does not launch it again. Another opens the profile from the home drawer,
 * changes the name, and checks the saved preferences. The third checks the exit dialog's text,
 * font and both buttons. The unique names keep these tests apart on the shared stub.
 */
package com.quaranor.friendslocator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Resets the shared static flag, so answering the permission request in one test cannot change
     * what the next test sees.
     */
    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
    }

    @Test
    public void googleAccountPickedLeadsToProfileAndSignsInSilentlyOnNextStart() {
        String user = unique("gina");
        // Adds a Google account to the shadowed device, named after the unique user, so the
        // expected profile name and address can be derived from it.
        shadowOf(AccountManager.get(context())).addAccount(new Account(user + "@gmail.com", "com.google"));

        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        assertNull("nothing picked yet: silent sign-in must not succeed", shadowOf(email).getNextStartedActivity());

        email.findViewById(R.id.btn_gmail).performClick();
        // The Gmail button starts the account picker for a result; the test answers it itself with
        // RESULT_OK and the account name, as the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(email).getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowOf(email).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user + "@gmail.com"));
        assertProfileOf(shadowOf(email).getNextStartedActivity(), user);

        // A fresh EmailActivity with no click: reaching the profile here proves the earlier pick
        // was remembered.
        ActivityController<EmailActivity> controller = Robolectric.buildActivity(EmailActivity.class).setup();
        EmailActivity again = controller.get();
        assertProfileOf(shadowOf(again).getNextStartedActivity(), user);

        // Drops the intents recorded so far, so only a launch during the restart would be seen.
        shadowOf(again).clearNextStartedActivities();
        // Simulates going to the profile screen and coming back, through pause, stop, restart and
        // resume.
        controller.pause().stop().restart().resume();
        assertNull("back from the profile screen stays here", shadowOf(again).getNextStartedActivity());
    }

    private static void assertProfileOf(Intent next, String user) {
        assertEquals(ProfileDisplayActivity.class.getName(), next.getComponent().getClassName());
        ProfileDisplayActivity profile = Robolectric.buildActivity(ProfileDisplayActivity.class, next).setup().get();
        assertEquals(user, ((EditText) profile.findViewById(R.id.edt_name)).getText().toString());
        assertEquals(user + "@gmail.com", ((EditText) profile.findViewById(R.id.edt_email)).getText().toString());
    }

    @Test
    public void profilePictureOpensMySavedNameAndAChangedNameIsSaved() throws Exception {
        String name = unique("paul");
        signedIn(name);
        // Home needs the granted permissions and a location fix; the position itself is not
        // asserted.
        deviceWithLocation(48.85, 2.35);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The profile picture sits in the header view of the navigation drawer.
        home.navigationView.getHeaderView(0).findViewById(R.id.img_profile).performClick();

        ProfileDisplayActivity profile = Robolectric.buildActivity(ProfileDisplayActivity.class,
                started(home, ProfileDisplayActivity.class)).setup().get();
        EditText nameField = profile.findViewById(R.id.edt_name);
        assertEquals(name, nameField.getText().toString());

        String changed = unique("pauline");
        nameField.setText(changed);
        Button save = profile.findViewById(R.id.btn_save);
        // performClick also works on a hidden view, so the button's visibility is asserted on its
        // own.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        started(profile, HomeActivity.class);
        assertEquals(changed, context().getSharedPreferences("gps", 0).getString("name", null));
        // The saved id has to be the stub's id for the new name, which userId gets from login.php
        // and creates on first use.
        assertEquals(userId(changed), context().getSharedPreferences("gps", 0).getString("id", null));
    }

    @Test
    public void backOnEmailScreenAsksToExitInTheAppFontCancelStaysExitCloses() {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // The expected typeface, loaded from the same asset path the app uses.
        Typeface appFont = Typeface.createFromAsset(email.getAssets(), QuaranorHelper.roboto_font_path);

        email.onBackPressed();
        // The latest dialog is the confirmation that the back press opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to exit from application?",
                ((TextView) dialog.findViewById(R.id.dialog_conform_txt_message)).getText().toString());
        Button exit = dialog.findViewById(R.id.dialog_conform_btn_yes);
        assertEquals(appFont, exit.getTypeface());
        assertEquals(appFont, ((TextView) dialog.findViewById(R.id.dialog_conform_txt_header)).getTypeface());

        dialog.findViewById(R.id.dialog_conform_btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(email.isFinishing());

        // A second back press opens a new dialog, so the latest dialog is fetched again.
        email.onBackPressed();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.dialog_conform_btn_yes).performClick();
        assertTrue(email.isFinishing());
    }
}
