/*
 * Drives a check-in from Home. It first seeds a circle and another user's check-in at the same
 * place through the PHP endpoints. It then checks the stored check-in, what the check-in screen
 * loads, the push requests it sends and the map image it shares. PlaceGeocoder is installed as a
 * shadow, and the test expects place(lat, lng) to match the address the screen shows.
 */
package com.quaranor.friendslocator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class CheckInTest {

    /**
     * The process-wide selector in place before the test; reset restores it because the test
     * replaces it.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
        ProxySelector.setDefault(direct);
    }

    @Test
    public void checkInRecordsThePlaceShowsItAndNotifiesThoseCheckedInThere() throws Exception {
        String me = unique("kim");
        String myId = signedIn(me);
        // A fresh latitude for each run. nanoTime % 1000000 / 1e7 stays within 0.1 of zero, so a
        // remainder of 123456 gives 35.0123456.
        double lat = 35 + System.nanoTime() % 1000000 / 1e7; // a place no other run checked in at
        deviceWithLocation(lat, 139.7);
        String place = place(lat, 139.7);
        String name = unique("trip");
        String code = circle(name, myId, me);
        member(code, myId, me, lat, 139.7, place, "");
        String other = unique("gus");
        // Another user is checked in at the same address with a registration id, so that user must
        // appear among the push targets.
        post("addcheckin.php", "circle_code", "x", "circle_name", "x", "address", place, "lat", "" + lat, "lng", "139.7",
                "user_id", "0", "user_name", other, "regId", "reg-" + other);
        HomeActivity home = openHome(1);

        home.findViewById(R.id.btn_checkin).performClick();
        Intent next = started(home, CheckInActivity.class);
        // By the time Home has started the check-in screen, the check-in is already stored with
        // the circle's code and name.
        JSONArray mine = post("getallcheckkin.php", "user_id", myId).getJSONArray("checkindata");
        assertEquals(1, mine.length());
        JSONObject checkIn = mine.getJSONObject(0);
        assertEquals(place, checkIn.getString("address"));
        assertEquals(code, checkIn.getString("circle_code"));
        assertEquals(name, checkIn.getString("circle_name"));
        assertEquals("" + lat, checkIn.getString("lat"));

        List<URI> pushes = new CopyOnWriteArrayList<>();
        // HttpURLConnection asks the default selector about each connection, so this records push
        // requests without changing where they go. A copy-on-write list lets other threads add to
        // it while the test reads it.
        ProxySelector.setDefault(new ProxySelector() { // notes each push the app sends, connecting directly
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("/sendpush.php")) {
                    pushes.add(uri);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        CheckInActivity screen = Robolectric.buildActivity(CheckInActivity.class, next).setup().get();
        assertEquals(place, ((TextView) screen.findViewById(R.id.txt_location)).getText().toString());
        // the push goes out (GeneratePush) with what the screen holds once getallpush.php has answered
        waitUntil(() -> (me + " check-in to ").equals(screen.username) && screen.mGoogleMap != null);
        assertEquals(new HashSet<>(Arrays.asList(me, other)), new HashSet<>(screen.vctuser));
        assertTrue(screen.vctarr.contains("reg-" + other));
        assertEquals(place, screen.loc);
        // Two pushes, one for each user checked in at the place: the signed-in user and the other
        // one.
        waitUntil(() -> pushes.size() == 2); // one for each of the two checked in there

        screen.findViewById(R.id.btn_share).performClick();
        Intent share = started(screen, Intent.ACTION_SEND);
        assertEquals("image/png", share.getType());
        // The shared PNG must have the map fragment's own width and height.
        View map = screen.getSupportFragmentManager().findFragmentById(R.id.location_map).getView();
        try (InputStream in = screen.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(map.getWidth(), sent.getWidth());
            assertEquals(map.getHeight(), sent.getHeight());
        }
    }
}
