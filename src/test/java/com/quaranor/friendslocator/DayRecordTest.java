/*
 * Tapping a circle member in Home's bottom-sheet list opens the day record screen. Its map must
 * show a marker at that member's stored position, and tapping the marker opens an info window with
 * the member's address and a time. The circle, its members and the sign-in are seeded through
 * AppTestSupport helpers.
 */
package com.quaranor.friendslocator;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A member tapped in Home's bottom sheet shows on the day record's map. */
@RunWith(RobolectricTestRunner.class)
public class DayRecordTest {

    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
    }

    @Test
    public void memberTappedInHomeListShowsOnMapWithTheDayRecordReply() throws Exception {
        String me = unique("dan");
        String myId = signedIn(me);
        String eve = unique("eve");
        String code = circle(unique("Day"), myId, me), now = "" + System.currentTimeMillis();
        member(code, myId, me, 48.85, 2.35, "Rue 1", now);
        member(code, userId(eve), eve, 45.75, 4.85, "Place 9", now);
        deviceWithLocation(48.85, 2.35);

        HomeActivity home = openHome(2);
        ListView members = home.findViewById(R.id.list_data);
        // The tap waits until Home has saved a dayid in the gps preferences.
        waitUntil(() -> home.getSharedPreferences("gps", 0).getString("dayid", null) != null);
        // Row 1 is tapped; the next screen must show eve's name.
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DayWiseDataActivity.class.getName(), next.getComponent().getClassName());

        // The record's timer posts at once, then each minute; the first post is the tick driven here.
        DayWiseDataActivity day = Robolectric.buildActivity(DayWiseDataActivity.class, next).setup().get();
        assertEquals(eve, ((TextView) day.findViewById(R.id.txt_username)).getText().toString());
        ViewGroup map = (ViewGroup) ((SupportMapFragment) day.getSupportFragmentManager()
                .findFragmentById(R.id.location_map)).getView();
        // The marker comes from the timer's first post, so this waits for the map view to hold one
        // child, whose tag is the marker's options.
        waitUntil(() -> map.getChildCount() == 1);
        MarkerOptions marker = (MarkerOptions) map.getChildAt(0).getTag();
        assertEquals(45.75, marker.getPosition().latitude, 0);
        assertEquals(4.85, marker.getPosition().longitude, 0);

        map.getChildAt(0).performClick();
        // Tapping the marker adds its info window as the map's second child.
        ViewGroup info = (ViewGroup) map.getChildAt(1);
        assertEquals("Place 9", ((TextView) info.findViewById(R.id.txt_add)).getText().toString());
        String start = home.getSharedPreferences("gps", 0).getString("time", null);
        String shown = ((TextView) info.findViewById(R.id.txt_time)).getText().toString();
        // The shown time starts with the time saved in the gps preferences, followed by two
        // colon-separated numbers of one or two digits and AM or PM. Pattern.quote keeps the saved
        // text literal.
        assertTrue(shown, shown.matches(java.util.regex.Pattern.quote(start) + ":\\d{1,2}:\\d{1,2} [AP]M"));
    }
}
