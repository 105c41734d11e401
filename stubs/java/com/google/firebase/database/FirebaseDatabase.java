// Stand-in for Firebase Realtime Database's FirebaseDatabase. Its root is the string resource
// firebase_database_url, as a Firebase config gives it, read through the application context the
// app hands to com.firebase.client.Firebase.setAndroidContext (the app does so before it asks for
// this instance). Data lives in the REST tree at that URL (see com.firebase.client.FirebaseRest).
package com.google.firebase.database;

import android.content.Context;

import com.firebase.client.FirebaseRest;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Context context = FirebaseRest.context;
            int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
            instance = new FirebaseDatabase(context.getString(id));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url);
    }
}
