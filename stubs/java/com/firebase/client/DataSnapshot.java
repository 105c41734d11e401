// Stand-in for the legacy Firebase client's DataSnapshot: the value read at a location, as
// FirebaseRest.toJava gives it (an object is a Map).
package com.firebase.client;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
