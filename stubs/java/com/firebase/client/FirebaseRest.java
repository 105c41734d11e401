// Not a stand-in itself: what the Firebase stand-ins (com.firebase.client and
// com.google.firebase.database) share. They keep their data in a Firebase REST tree on the
// database's own host (GET/PUT/DELETE <path>.json; GET of a missing path answers null), served
// here by the backend stub. Network calls run in order on one background thread; callbacks are
// posted to the main thread. The application context is the one the app hands to
// Firebase.setAndroidContext; FirebaseDatabase reads its URL resource through it.
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public final class FirebaseRest {
    public static Context context;

    public static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "firebase-rest");
        thread.setDaemon(true);
        return thread;
    });

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    // The reply's body, or null when the server refuses the request (HTTP status 400 or more).
    public static String http(String method, String url, String body) throws IOException {
        int p = url.indexOf('/', url.indexOf("://") + 3);
        StringBuilder rest = new StringBuilder(p < 0 ? url : url.substring(0, p));
        for (String segment : (p < 0 ? "" : url.substring(p + 1)).split("/")) {
            rest.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(rest + ".json").openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        if (connection.getResponseCode() >= 400) {
            return null;
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    // A write (PUT with the value as JSON, or DELETE) on the background thread. done, if given, is
    // then posted to the main thread with null, or with why the write failed.
    public static void write(final String method, final String url, Object value, final Consumer<String> done) {
        Object json = JSONObject.wrap(value);
        final String body = value == null ? null : json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        worker.execute(() -> {
            String why;
            try {
                why = http(method, url, body) == null ? "Permission denied" : null;
            } catch (IOException e) {
                Log.w("Firebase", method + " " + url + " failed", e);
                why = e.toString();
            }
            if (done != null) {
                final String error = why;
                post(() -> done.accept(error));
            }
        });
    }

    // JSON as the Firebase SDKs give values: Map, List, String, Long, Double, Boolean or null.
    public static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
