// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the REST tree (see
// com.firebase.client.FirebaseRest); removeValue deletes it.
package com.google.firebase.database;

import com.firebase.client.FirebaseRest;

public class DatabaseReference extends Query {

    DatabaseReference(String url) {
        super(url, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(url + "/" + path);
    }

    public void removeValue() {
        FirebaseRest.write("DELETE", url, null, null);
    }

    @Override
    public String toString() {
        return url;
    }
}
