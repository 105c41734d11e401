// Stand-in for Firebase Realtime Database's Query: a location, with the children ordered by key
// or by the value of a named child; a single-value listener gets one read of it, on the main
// thread.
package com.google.firebase.database;

import android.util.Log;

import com.firebase.client.FirebaseRest;

import org.json.JSONTokener;

public class Query {
    final String url;
    final String orderBy;

    Query(String url, String orderBy) {
        this.url = url;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(url, path);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseRest.worker.execute(() -> {
            try {
                String body = FirebaseRest.http("GET", url, null);
                if (body == null) {
                    FirebaseRest.post(() -> listener.onCancelled(new DatabaseError("Permission denied")));
                    return;
                }
                final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(url), new JSONTokener(body).nextValue(), orderBy);
                FirebaseRest.post(() -> listener.onDataChange(snapshot));
            } catch (Exception e) {
                Log.w("Firebase", "reading " + url + " failed", e);
            }
        });
    }
}
