// Stand-in for FastSave: the app's flags, kept in memory while the app runs (unset is false).
// REMOVE_ADS is a purchase: nothing but a test's own call sets it.
package com.appizona.yehiahd.fastsave;

import java.util.HashMap;
import java.util.Map;

public class FastSave {

    private static final FastSave instance = new FastSave();

    private final Map<String, Boolean> values = new HashMap<>();

    public static FastSave getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        Boolean value = values.get(key);
        return value != null && value;
    }

    public void saveBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
