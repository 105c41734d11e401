// Stand-in for Firebase Realtime Database's DataSnapshot: the JSON read at a location; its
// children come in the query's order (by key, or by a child's value as Firebase orders values:
// missing, booleans, numbers, strings, objects; ties by key).
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.url.substring(ref.url.lastIndexOf('/') + 1);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // Plain string order puts "10" before "2"; Firebase sorts integer keys numerically
            // ahead of the rest.
            Collections.sort(keys);
            if (orderBy != null) {
                Collections.sort(keys, (a, b) -> compare(orderValue(object.opt(a)), orderValue(object.opt(b))));
            }
            for (String key : keys) {
                children.add(new DataSnapshot(ref.child(key), object.opt(key), null));
            }
        }
        return children;
    }

    private Object orderValue(Object child) {
        // Reads a direct child only; Firebase also orders by a nested path such as "a/b".
        return child instanceof JSONObject ? ((JSONObject) child).opt(orderBy) : null;
    }

    private static int compare(Object x, Object y) {
        int c = Integer.compare(rank(x), rank(y));
        if (c != 0 || rank(x) == 0 || rank(x) == 4) {
            return c;
        }
        if (x instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return x.toString().compareTo(y.toString());
    }

    private static int rank(Object v) {
        return v == null || v == JSONObject.NULL ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
