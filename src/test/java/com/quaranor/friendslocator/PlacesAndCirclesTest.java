/*
 * Robolectric tests reach the places, my-circles and track screens from Home's drawer, follow each
 * intent into the screen it starts, and check the list rows, share text and map markers those
 * screens build from server data. The server state comes from posts and AppTestSupport helpers. An
 * unreachable server is simulated by routing connections through a ProxySelector that points at
 * port 9 on localhost, and the default selector is always restored afterwards. The @After hook
 * resets the shared ad flag.
 */
package com.quaranor.friendslocator;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** All my places, my circles and track friends, all from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndCirclesTest {

    @After
    public void reset() {
        QuaranorHelper.is_ad_closed = true;
    }

    @Test
    public void placesInDrawerListsMyCheckIns() throws Exception {
        String me = unique("pia");
        String id = signedIn(me);
        String first = unique("Main St "), second = unique("Dock Rd ");
        // Check-ins made this way differ only in their circle name and address, which is exactly
        // what the places list shows.
        checkIn(id, me, "Family", first);
        checkIn(id, me, "Work", second);

        // Passing null makes home() wait for the header text "Cr.code: null", since concatenating
        // a null reference gives "null". That is the header of a user with no circle.
        HomeActivity home = home(null);
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_places, 0);
        // The intent Home started is fed to the builder, so the places screen gets the same extras
        // Home gave it.
        AllPlacesActivity places = Robolectric.buildActivity(AllPlacesActivity.class,
                started(home, AllPlacesActivity.class)).setup().get();
        ListView list = places.findViewById(R.id.list_places);
        waitUntil(() -> list.getAdapter() != null);

        // The rows follow check-in order: Family first, Work second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cir. name: Family", text(list, 0, R.id.txt_name));
        assertEquals("Address: " + first, text(list, 0, R.id.txt_location));
        assertEquals("Cir. name: Work", text(list, 1, R.id.txt_name));
        assertEquals("Address: " + second, text(list, 1, R.id.txt_location));
    }

    @Test
    public void noPlaceFoundWhenNoCheckInOrServerUnreachable() throws Exception {
        String me = unique("noah");
        checkIn(signedIn(me), me, "Family", unique("Main St "));
        ProxySelector direct = ProxySelector.getDefault();
        // Only server.example goes through the proxy, which points at a port nothing listens on.
        // Every other host stays direct, so its failure is the only one provoked here.
        ProxySelector.setDefault(new ProxySelector() { // server.example down: nothing listens on port 9
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(!"server.example".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertNoPlaceFound();
        } finally {
            // The default selector is restored in finally, so a failed assertion cannot leave
            // later tests offline.
            ProxySelector.setDefault(direct);
        }

        // The toast shadow is cleared so the second check cannot pass on the first run's toast.
        ShadowToast.reset();
        // A new user has no check-ins, which is the other way to get the empty result.
        signedIn(unique("nora"));
        assertNoPlaceFound();
    }

    private static void assertNoPlaceFound() {
        AllPlacesActivity places = Robolectric.buildActivity(AllPlacesActivity.class).setup().get();
        waitUntil(() -> "No place found!".equals(ShadowToast.getTextOfLatestToast()));
        // With no place found, the list never gets an adapter, which is different from an empty
        // adapter.
        assertNull(((ListView) places.findViewById(R.id.list_places)).getAdapter());
    }

    @Test
    public void myCirclesListsMineWithShareAndTheOtherMembersOfTheCurrentOne() throws Exception {
        String me = unique("mia");
        String id = signedIn(me);
        String bob = unique("bob");
        String home = unique("Home"), work = unique("Work");
        String homeCode = circle(home, id, me), now = "" + System.currentTimeMillis();
        member(homeCode, id, me, 1, 2, "here", now);
        member(homeCode, userId(bob), bob, 3, 4, "there", now);
        String workCode = circle(work, userId(unique("boss")), "boss");
        member(workCode, id, me, 1, 2, "here", now);

        HomeActivity homeScreen = home(homeCode);
        homeScreen.navigationView.getMenu().performIdentifierAction(R.id.nav_movies, 0);
        Intent open = started(homeScreen, MyCircleActivity.class);
        MyCircleActivity circles = Robolectric.buildActivity(MyCircleActivity.class, open).setup().get();

        ListView mine = fragmentList(circles, "fragment1");
        // The wait lasts until both circles are loaded, not just until the adapter exists.
        waitUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
        assertEquals("Name: " + home, text(mine, 0, R.id.txt_name));
        assertEquals("Code: " + homeCode, text(mine, 0, R.id.txt_code));
        assertEquals("Name: " + work, text(mine, 1, R.id.txt_name));
        assertEquals("Code: " + workCode, text(mine, 1, R.id.txt_code));

        // Tapping share on row 1 shares the work circle. The text puts the code before the circle
        // name.
        mine.getAdapter().getView(1, null, mine).findViewById(R.id.rel_share).performClick();
        Intent chooser = shadowOf(circles).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("just enter this invite code " + workCode + " to join my circle " + work,
                share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // Tapping row 1 opens the friend list with that row's circle code.
        mine.performItemClick(mine.getAdapter().getView(1, null, mine), 1, 1);
        assertEquals(workCode, started(circles, CircleFriendActivity.class).getStringExtra("code"));

        ListView others = fragmentList(circles, "fragment2");
        waitUntil(() -> others.getAdapter() != null);
        assertEquals(1, others.getAdapter().getCount());
        // fragment2 lists the members of the current circle, homeCode, without me, so only bob
        // remains.
        assertEquals("Name: " + bob, text(others, 0, R.id.txt_name));

        // Turned while the lists load: the new screen lists them, the fragments it left behind skip theirs.
        List<Runnable> loads = new ArrayList<>();
        // The executor override stores each load instead of running it. The screen is then
        // recreated before any load has run, and the override is removed right after so later
        // tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MyCircleActivity turned = Robolectric.buildActivity(MyCircleActivity.class, open).setup().recreate().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable load : loads) {
            load.run();
            // Idling after each load delivers its result to the main thread before the next load
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, fragmentList(turned, "fragment1").getAdapter().getCount());

        // No name saved: the other members are listed with no one to leave out.
        context().getSharedPreferences("gps", 0).edit().remove("name").commit();
        ListView all = fragmentList(Robolectric.buildActivity(MyCircleActivity.class, open).setup().get(), "fragment2");
        waitUntil(() -> all.getAdapter() != null);
        assertEquals(2, all.getAdapter().getCount());
    }

    @Test
    public void trackListsTheCircleMembersAndATapShowsOneOnTheMap() throws Exception {
        String me = unique("tom");
        String id = signedIn(me);
        String ann = unique("ann");
        String code = circle(unique("Club"), id, me), now = "" + System.currentTimeMillis();
        member(code, id, me, 1.5, 2.5, "Here 1", now);
        member(code, userId(ann), ann, 48.5, 2.25, "Quai 7", now);

        HomeActivity home = home(code);
        home.navigationView.getMenu().performIdentifierAction(R.id.nav_track, 0);
        CircleFriendActivity friends = Robolectric.buildActivity(CircleFriendActivity.class,
                started(home, CircleFriendActivity.class)).setup().get();
        ListView list = friends.findViewById(R.id.list_friend);
        waitUntil(() -> list.getAdapter() != null);
        // The rows follow the order the members were added, me and then ann.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Name: " + me, text(list, 0, R.id.txt_name));
        assertEquals("Name: " + ann, text(list, 1, R.id.txt_name));
        assertEquals("Code: " + code, text(list, 1, R.id.txt_code));

        // Tapping row 1 opens the map for ann.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        FriendMapActivity map = Robolectric.buildActivity(FriendMapActivity.class,
                started(friends, FriendMapActivity.class)).setup().get();
        ViewGroup mapView = (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.location_map)).getView();
        waitUntil(() -> mapView.getChildCount() == 2); // the friend's marker and its info window
        // Each marker view carries its MarkerOptions as its tag. A tolerance of 0 requires the
        // exact stored coordinates.
        MarkerOptions marker = (MarkerOptions) mapView.getChildAt(0).getTag();
        assertEquals(48.5, marker.getPosition().latitude, 0);
        assertEquals(2.25, marker.getPosition().longitude, 0);
        TextView info = (TextView) ((ViewGroup) mapView.getChildAt(1)).getChildAt(0);
        // The info window shows the name, a newline, then the address stored for the member.
        assertEquals(ann + "\nQuai 7", info.getText().toString());
    }

    @Test
    public void myCirclesAndTrackListNothingWhenTheServerIsOutOfReach() throws Exception {
        signedIn(unique("otto"));
        Intent open = new Intent().putExtra("code", unique("c"));
        ProxySelector direct = ProxySelector.getDefault();
        // ProxySelector.of sends every connection to the dead port, unlike the per-host selector
        // above.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); // nothing listens on port 9
        try {
            MyCircleActivity circles = Robolectric.buildActivity(MyCircleActivity.class, open).setup().get();
            CircleFriendActivity friends = Robolectric.buildActivity(CircleFriendActivity.class, open).setup().get();
            // Waiting until no dialog is still showing means each screen has finished its failed
            // load.
            waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            // After a failed load the adapters are set but empty, which is different from the
            // places screen's null adapter.
            assertEquals(0, fragmentList(circles, "fragment1").getAdapter().getCount());
            assertEquals(0, fragmentList(circles, "fragment2").getAdapter().getCount());
            assertEquals(0, ((ListView) friends.findViewById(R.id.list_friend)).getAdapter().getCount());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    // ---- steps ----

    private static void checkIn(String userId, String userName, String circleName, String address) {
        post("addcheckin.php", "circle_code", "c", "circle_name", circleName, "address", address, "lat", "1",
                "lng", "2", "user_id", userId, "user_name", userName, "regId", "");
    }

    /** Home of the signed-in user, once its current circle (if any) is the given one. */
    private static HomeActivity home(String code) {
        // The device needs a location before Home is built.
        deviceWithLocation(48.85, 2.35);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView current = home.navigationView.getHeaderView(0).findViewById(R.id.txt_code);
        // The header shows "Cr.code: " followed by the current circle code, so this waits until
        // Home has settled on the given circle.
        waitUntil(() -> current.getText().toString().equals("Cr.code: " + code));
        return home;
    }

    private static ListView fragmentList(MyCircleActivity circles, String tag) {
        // The fragment is looked up by tag. A missing tag, or a fragment without a view, ends in a
        // NullPointerException.
        Fragment fragment = circles.getFragmentManager().findFragmentByTag(tag);
        return fragment.getView().findViewById(R.id.list_circle);
    }

    private static String text(ListView list, int row, int id) {
        // The row is built fresh through the adapter with a null convert view, just as in
        // HomeTest.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
