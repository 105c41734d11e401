package com.quaranor.friendslocator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.quaranor.friendslocator.util.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting for the app's background work, and asking the backend stub. */
final class AppTestSupport {

    static final String API = "http://friendslocator-api.example/";

    private AppTestSupport() {
    }

    /** The device's geocoder (a shadow for @Config): names a position's place as {@link AppTestSupport#place} does. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, place(latitude, longitude));
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** The name PlaceGeocoder gives the place of a position. */
    static String place(double latitude, double longitude) {
        return "Street at " + latitude + "," + longitude;
    }

    /** Runs the main looper until the condition holds (the app's tasks and callbacks run meanwhile). */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Lets the app's background work settle for the given time, running the main looper. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts form parameters (name, value, name, value...) to a backend stub endpoint. */
    static JSONObject post(String endpoint, String... nameValues) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return new JSONParser().makeHttpRequest(API + endpoint, "POST", pairs);
    }

    /** A name no other test uses, so tests sharing the stub's state stay apart. */
    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** The stub's id of the user with that name (made on first use), as login.php answers it. */
    static String userId(String name) throws Exception {
        return post("login.php", "name", name, "password", "", "desc", "").getString("id");
    }

    /** A user known to the stub and saved in the "gps" preferences, as sign-up leaves it. */
    static String signedIn(String name) throws Exception {
        String id = userId(name);
        context().getSharedPreferences("gps", 0).edit().putString("name", name).putString("id", id).commit();
        return id;
    }

    /** Grants the app's permissions and gives the device a last known position. */
    static void deviceWithLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A circle made on the stub by its creator; answers its code. */
    static String circle(String name, String userId, String userName) {
        String code = unique("c");
        post("add_circle.php", "circle_name", name, "circle_code", code, "user_id", userId, "user_name", userName);
        return code;
    }

    /** A member row of a circle on the stub: where the user is, the place's name and when the user was seen. */
    static void member(String code, String userId, String userName, double lat, double lng, String address, String time) {
        post("add_circledata.php", "address", address, "circle_code", code, "user_id", userId, "user_name", userName,
                "latitude", "" + lat, "longitude", "" + lng, "image", "", "time", time);
    }

    /** The member rows of a circle on the stub, by user name. */
    static Map<String, JSONObject> members(String code) throws Exception {
        JSONArray rows = post("displaycodedata.php", "circle_code", code).getJSONArray("circledata");
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            byName.put(rows.getJSONObject(i).getString("user_name"), rows.getJSONObject(i));
        }
        return byName;
    }

    /** Opens Home and waits until the selected circle's members are listed and tracking has started. */
    static HomeActivity openHome(int members) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list_data);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == members
                && markers(home).size() == members && shadowOf(home.getApplication()).peekNextStartedService() != null);
        return home;
    }

    /** The markers on the home map stand-in, by title. */
    static Map<String, MarkerOptions> markers(HomeActivity home) {
        ViewGroup map = (ViewGroup) home.getFragmentManager().findFragmentById(R.id.map).getView();
        Map<String, MarkerOptions> byTitle = new LinkedHashMap<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child instanceof ImageView) {
                byTitle.put(String.valueOf(child.getContentDescription()), (MarkerOptions) child.getTag());
            }
        }
        return byTitle;
    }

    /** Waits for the activity to start the given screen, passing over others (such as the permission request). */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        return started(from, screen.getName());
    }

    /** Waits for the activity to start an intent with that class name or action, passing over others. */
    static Intent started(Activity from, String classOrAction) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
