// Stand-in for the legacy Firebase client's Firebase: a reference to a location of the database,
// kept in the REST tree its URL names (see FirebaseRest). push() makes a time-ordered key here,
// setValue writes (telling a completion listener when done), and a child listener is told of each
// child present and of each added later (by this app or another run), polling the location every
// second until it is removed.
package com.firebase.client;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Firebase {
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final Set<ChildEventListener> listening = ConcurrentHashMap.newKeySet();

    private final String url;

    public Firebase(String url) {
        this.url = url;
    }

    public static void setAndroidContext(Context context) {
        FirebaseRest.context = context.getApplicationContext();
    }

    public Firebase child(String path) {
        return new Firebase(url + "/" + path);
    }

    // 8 characters of the time in milliseconds, then 12 random ones, so keys sort by creation.
    public Firebase push() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = KEY_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 8; i < 20; i++) {
            key[i] = KEY_CHARS.charAt(random.nextInt(64));
        }
        return child(new String(key));
    }

    public void setValue(Object value) {
        FirebaseRest.write("PUT", url, value, null);
    }

    // The listener is told on the main thread once the write is done, with the error if it failed.
    public void setValue(Object value, final CompletionListener listener) {
        FirebaseRest.write("PUT", url, value, why -> listener.onComplete(why == null ? null : new FirebaseError(why), this));
    }

    public interface CompletionListener {
        void onComplete(FirebaseError firebaseError, Firebase firebase);
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        final Set<String> seen = new HashSet<>();
        listening.add(listener);
        FirebaseRest.worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!listening.contains(listener)) {
                    return;
                }
                try {
                    String body = FirebaseRest.http("GET", url, null);
                    if (body == null) {
                        FirebaseRest.post(() -> listener.onCancelled(new FirebaseError("Permission denied")));
                        return;
                    }
                    Object value = new JSONTokener(body).nextValue();
                    if (value instanceof JSONObject) {
                        JSONObject children = (JSONObject) value;
                        List<String> keys = new ArrayList<>();
                        for (Iterator<String> it = children.keys(); it.hasNext(); ) {
                            keys.add(it.next());
                        }
                        Collections.sort(keys);
                        String previous = null;
                        for (String key : keys) {
                            if (seen.add(key)) {
                                final DataSnapshot snapshot = new DataSnapshot(key, FirebaseRest.toJava(children.get(key)));
                                final String previousKey = previous;
                                FirebaseRest.post(() -> {
                                    if (listening.contains(listener)) {
                                        listener.onChildAdded(snapshot, previousKey);
                                    }
                                });
                            }
                            previous = key;
                        }
                    }
                } catch (Exception e) {
                    Log.w("Firebase", "reading " + url + " failed", e);
                }
                FirebaseRest.worker.schedule(this, 1, TimeUnit.SECONDS);
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        listening.remove(listener);
    }
}
