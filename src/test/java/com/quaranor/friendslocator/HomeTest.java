/*
 * Robolectric tests drive HomeActivity and FeatureService against server state that each test
 * first builds with the AppTestSupport helpers, then read the outcome back from views, map
 * markers, server rows and shadows of the alarm, notification and connectivity services. Each test
 * signs in a freshly made unique user, gives the device a location, creates circles and members,
 * opens Home and polls with waitUntil, because Home loads its data off the main thread.
 * PlaceGeocoder is installed as a Robolectric shadow for every test, and the @After hook puts
 * QuaranorHelper.is_ad_closed back to true after each one.
 */
package com.quaranor.friendslocator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static com.quaranor.friendslocator.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class HomeTest {

    /** The texts shown under a view. */
    static List<String> texts(View view) {
        // Walks the tree depth first, parents before children and children in index order, so the
        // list follows the layout order. A TextView adds its own text and stops there; any other
        // non-group view adds nothing.
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Every row is built fresh through the adapter with a null convert view, so the result is what
     * the adapter would render, whatever is on screen. A row without the given id fails with a
     * NullPointerException.
     */
    static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @After
    public void reset() {
        // The flag is static, so without this reset a value set during one test would carry into
        // the next.
        QuaranorHelper.is_ad_closed = true;
    }

    @Test
    public void homeListsMyCirclesAndShowsTheSelectedCirclesMembers() throws Exception {
        String me = unique("meg");
        String myId = signedIn(me);
        deviceWithLocation(48.85, 2.35);
        String friend = unique("fred");
        String friendId = userId(friend);
        String family = unique("family"), work = unique("work");
        String familyCode = circle(family, myId, me);
        member(familyCode, myId, me, 48.85, 2.35, place(48.85, 2.35), "");
        member(familyCode, friendId, friend, 48.9, 2.4, place(48.9, 2.4), "");
        member(circle(work, myId, me), myId, me, 48.85, 2.35, place(48.85, 2.35), "");
        // This is taken before Home opens, so the check on my row's time below proves this run
        // rewrote it.
        long before = System.currentTimeMillis();

        // The argument given to openHome matches the member count of the first circle in every
        // test in this class: 2 here, then 5, 1 and 1 below.
        HomeActivity home = openHome(2);

        Spinner spinner = home.findViewById(R.id.spinner);
        // The spinner lists the circles in the order they were created: family at index 0, work at
        // index 1.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(family, spinner.getAdapter().getItem(0));
        assertEquals(work, spinner.getAdapter().getItem(1));
        // Markers are keyed by their title, which is the member's name, so each position can be
        // checked against what member() stored.
        Map<String, MarkerOptions> markers = markers(home);
        assertEquals(48.9, markers.get(friend).getPosition().latitude, 1e-9);
        assertEquals(2.4, markers.get(friend).getPosition().longitude, 1e-9);
        assertEquals(48.85, markers.get(me).getPosition().latitude, 1e-9);
        Map<String, JSONObject> rows = members(familyCode);
        // The rows appear in the same order as the members the server returns for familyCode.
        assertEquals(new ArrayList<>(rows.keySet()), rowTexts(home.findViewById(R.id.list_data), R.id.txt_name));
        assertTrue(Long.parseLong(rows.get(me).getString("time")) >= before);
        String dayId = context().getSharedPreferences("gps", 0).getString("dayid", null);
        // This uses the day id that Home saved under "dayid" in the "gps" preferences. The
        // server's reply to upadatetime.php for that id must not carry a "success" key.
        assertFalse(post("upadatetime.php", "id", dayId).has("success"));
    }

    @Test
    public void withoutACircleHomeShowsMyOwnMarkerAndRefusesCheckIn() throws Exception {
        signedIn(unique("solo"));
        deviceWithLocation(51.5, -0.12);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Polling is needed because the marker appears asynchronously. With no circle, the only
        // marker is the user's own one, and its title is the literal "title".
        waitUntil(() -> markers(home).containsKey("title"));
        assertEquals(51.5, markers(home).get("title").getPosition().latitude, 1e-9);
        assertEquals(-0.12, markers(home).get("title").getPosition().longitude, 1e-9);
        home.findViewById(R.id.btn_checkin).performClick();
        // The toast text is matched exactly, wording included.
        assertEquals("No circle create yet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefreshFitsTheMapToWhereMembersAreNowAndLeavingHomeStopsTheRefreshes() throws Exception {
        String me = unique("ray");
        String myId = signedIn(me);
        deviceWithLocation(10, 20);
        String code = circle(unique("moves"), myId, me);
        member(code, myId, me, 10, 20, place(10, 20), "");
        // Timer threads are counted before Home opens so that the end of the test can check that
        // pausing Home let its refresh thread finish.
        long timers = timerThreads();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        waitUntil(() -> markers(home).containsKey(me));
        // This moves me to 30, 40 on the server only. The device still reports 10, 20, so a marker
        // at 30 can only come from a refresh.
        post("tracker.php", "name", me, "circle_code", code, "latitude", "30", "longitude", "40");
        screen.pause().resume(); // coming back to Home refreshes the map at once
        waitUntil(() -> markers(home).containsKey(me) && markers(home).get(me).getPosition().latitude == 30);
        View map = home.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map is laid out at 1000 by 1000 so that the marker's position can be read in pixels.
        // A marker centred at 500 means the camera is centred on that marker, with a tolerance of
        // 1 pixel.
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1000, 1000);
        View icon = ((ViewGroup) map).getChildAt(0);
        assertEquals(500, (icon.getLeft() + icon.getRight()) / 2, 1); // the camera is on me, not between then and now

        screen.pause();
        // The check is "at most" the earlier count, not equality, because timer threads from
        // earlier tests may end in the meantime.
        waitUntil(() -> timerThreads() <= timers);
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number by default, so this counts
        // every live timer thread in the process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void lastTrackTellsHowLongAgoEachMemberWasSeen() throws Exception {
        String me = unique("tim");
        String myId = signedIn(me);
        deviceWithLocation(10, 20);
        String code = circle(unique("times"), myId, me);
        member(code, myId, me, 10, 20, place(10, 20), "");
        long now = System.currentTimeMillis();
        // Each pair holds a stored time and the label it must produce. 5 min 30 s ago gives "5
        // min", 3 h 30 min gives "3 hour" and 2.5 days gives "2 days", so partial units are
        // dropped. A date string that is not a number gives "Not Available".
        String[][] seen = {{"" + (now - 5 * 60000 - 30000), "Last track 5 min ago"},
                {"" + (now - 3 * 3600000 - 1800000), "Last track 3 hour ago"},
                {"" + (now - 2 * 86400000L - 43200000), "Last track 2 days ago"},
                {new Date(now).toString(), "Not Available"}};
        for (String[] s : seen) {
            // Every extra member shares the user id "0" but gets a unique name. The first column
            // becomes that member's stored time.
            member(code, "0", unique("m"), 10, 20, place(10, 20), s[0]);
        }
        HomeActivity home = openHome(seen.length + 1);
        List<String> times = rowTexts(home.findViewById(R.id.list_data), R.id.txt_time);
        // Row 0 is my own row, added first with the current time. The extra members follow in the
        // order they were added.
        assertEquals("Last track just now", times.get(0));
        for (int i = 0; i < seen.length; i++) {
            assertEquals(seen[i][1], times.get(i + 1));
        }
    }

    @Test
    public void offlineHomeAsksToCheckTheConnection() throws Exception {
        signedIn(unique("off"));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before Home is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The whole subtree of R.id.co is searched, so the message may sit in any TextView nested
        // inside it.
        assertTrue(texts(home.findViewById(R.id.co)).contains("Please check internet connection"));
    }

    @Test
    public void shareCodeOffersTheCurrentCircleNameAndCode() throws Exception {
        String me = unique("sam");
        String myId = signedIn(me);
        deviceWithLocation(10, 20);
        String name = unique("band");
        String code = circle(name, myId, me);
        member(code, myId, me, 10, 20, place(10, 20), "");
        HomeActivity home = openHome(1);
        // The share button sits in the drawer's header view.
        home.navigationView.getHeaderView(0).findViewById(R.id.btn_share_code).performClick();
        Intent chooser = started(home, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The full text is passed as the failure message, so a mismatch shows what was actually
        // shared.
        assertTrue(text, text.contains("To join my circle " + name + " use circle code " + code + "."));
    }

    @Test
    public void trackingPostsTheDevicePositionEveryTenMinutes() throws Exception {
        String me = unique("trk");
        String myId = signedIn(me);
        deviceWithLocation(10, 20);
        String first = circle(unique("a"), myId, me), second = circle(unique("b"), myId, me);
        member(first, myId, me, 10, 20, place(10, 20), "");
        member(second, myId, me, 10, 20, place(10, 20), "");
        HomeActivity home = openHome(1);
        // Robolectric only records service starts, so the test builds FeatureService itself from
        // the intent Home sent. That intent names the first circle and the signed-in user.
        Intent start = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(FeatureService.class.getName(), start.getComponent().getClassName());
        assertEquals(first, start.getStringExtra("code"));
        assertEquals(me, start.getStringExtra("uname"));
        // This calls startCommand with flags 0 and start id 1.
        ServiceController<FeatureService> service = Robolectric.buildService(FeatureService.class, start).create().startCommand(0, 1);

        deviceWithLocation(11.5, 21.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // The 300 ms sleep lets any background post finish. A latitude still at 10.0 then proves
        // nothing was posted before the 10-minute mark.
        Thread.sleep(300);
        assertEquals("10.0", members(first).get(me).getString("latitude"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Nine minutes plus this one reach the 10-minute tick, which posts the new position to the
        // first circle only. The second circle still holds 10.0.
        waitUntil(() -> members(first).get(me).getString("latitude").equals("11.5"));
        assertEquals("21.5", members(first).get(me).getString("longitude"));
        assertEquals("10.0", members(second).get(me).getString("latitude"));

        deviceWithLocation(12.5, 22.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The second tick updates the second circle, and the first keeps 21.5. Each tick therefore
        // posts to one circle, in turn.
        waitUntil(() -> members(second).get(me).getString("latitude").equals("12.5"));
        assertEquals("22.5", members(first).get(me).getString("longitude"));

        // another user starts it later: the new start replaces the loop (a restart by the system gets
        // it again) and registers the new user's tracker, in that circle only
        String you = unique("trk");
        member(first, userId(you), you, 10, 20, place(10, 20), "");
        member(second, userId(you), you, 10, 20, place(10, 20), "");
        // Five minutes pass, so the new start lands in the middle of a period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The restart uses a copy of the first intent with only uname changed, and start id 2. The
        // service must ask to have that intent redelivered if the system restarts it.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(new Intent(start).putExtra("uname", you), 0, 2));
        deviceWithLocation(13.5, 23.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitUntil(() -> members(first).get(you).getString("latitude").equals("13.5"));
        assertEquals("10.0", members(second).get(you).getString("latitude"));
        // After the restart only the new user's tracker posts, and only to the first circle: my
        // row keeps 12.5 and the new user's second-circle row keeps 10.0.
        assertEquals("12.5", members(first).get(me).getString("latitude"));

        // once destroyed it posts no more
        service.destroy();
        deviceWithLocation(14.5, 24.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        FutureTask<Void> before = new FutureTask<>(() -> null); // runs once the tasks started before it are done
        // Queued on the serial executor, this task runs after every task queued before it. get()
        // blocks until then, so any post from the last ten minutes would already have landed.
        AsyncTask.SERIAL_EXECUTOR.execute(before);
        before.get();
        assertEquals("13.5", members(first).get(you).getString("latitude"));
    }

    @Test
    public void morningAndEveningAlarmsPostNotificationsThatOpenTheApp() throws Exception {
        signedIn(unique("rem"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Building Home schedules exactly two alarms.
        assertEquals(2, scheduled.size());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // Each first trigger must fall within the next day, after now and at most one day
            // ahead, and on the hour.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // Firing the alarm only queues its broadcast; the later idle of the main looper
            // delivers it.
            shadowOf(alarms).fireAlarm(alarm);
        }
        Collections.sort(hours);
        // Sorting removes any dependence on the order of the alarms: one is at 9 and one at 18.
        assertEquals(Arrays.asList(9, 18), hours);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            // Every notification must open EmailActivity when tapped.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(EmailActivity.class.getName(), open.getComponent().getClassName());
        }
    }
}
