// Stand-in for the legacy Firebase client's DataSnapshot: the key of a location and the value read
// there, as FirebaseRest.toJava gives it (an object is a Map).
package com.firebase.client;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
