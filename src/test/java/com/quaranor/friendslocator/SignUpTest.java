/*
 * Robolectric tests follow sign-up from the email screen to the profile screen and on to Home,
 * checking that the name and the server's id for that name end up in the "gps" preferences. A
 * second test checks that an empty email is refused with an error and starts nothing.
 */
package com.quaranor.friendslocator;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void typedEmailLeadsToProfileThenLoginSavesNameAndIdAndOpensHome() throws Exception {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        String address = unique("mail") + "@example.org";
        ((EditText) email.findViewById(R.id.edt_email)).setText(address);
        // Continue passes the typed address on to the profile screen.
        email.findViewById(R.id.btn_continue).performClick();

        Intent next = shadowOf(email).getNextStartedActivity();
        assertEquals(ProfileDisplayActivity.class.getName(), next.getComponent().getClassName());
        ProfileDisplayActivity profile = Robolectric.buildActivity(ProfileDisplayActivity.class, next).setup().get();
        assertEquals(address, ((EditText) profile.findViewById(R.id.edt_email)).getText().toString());
        // The name field starts empty while the email arrives already filled in.
        assertEquals("", ((EditText) profile.findViewById(R.id.edt_name)).getText().toString());

        String name = unique("ann");
        ((EditText) profile.findViewById(R.id.edt_name)).setText(name);
        profile.findViewById(R.id.btn_continue).performClick();
        // Login finishes asynchronously, so the test polls until the next activity has been
        // started.
        waitUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, context().getSharedPreferences("gps", 0).getString("name", null));
        // The saved id must equal the id the server holds for this name.
        assertEquals(userId(name), context().getSharedPreferences("gps", 0).getString("id", null));
    }

    @Test
    public void emptyEmailShowsError() {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        email.findViewById(R.id.btn_continue).performClick();
        // An empty field gets the error "Enter Email" and no screen is started.
        assertEquals("Enter Email", ((EditText) email.findViewById(R.id.edt_email)).getError().toString());
        assertNull(shadowOf(email).getNextStartedActivity());
    }
}
