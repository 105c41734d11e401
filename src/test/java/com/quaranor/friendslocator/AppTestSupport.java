package com.quaranor.friendslocator;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quaranor.friendslocator.util.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting for the app's background work, and asking the backend stub. */
final class AppTestSupport {

    static final String API = "http://friendslocator-api.example/";

    private AppTestSupport() {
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

    /** A user known to the stub and saved in the "gps" preferences, as sign-up leaves it. */
    static String signedIn(String name) throws Exception {
        String id = post("login.php", "name", name, "password", "", "desc", "").getString("id");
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

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
