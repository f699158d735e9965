// Stand-in for the Firebase client's DataSnapshot (not available here): a location's value at one moment.
package com.firebase.client;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** A new HashMap<String, Object> (nested for inner nodes) for a node with children, the value for a leaf, null when absent. */
    public Object getValue() {
        // Numbers come back as stored here; the real client reads them as Long.
        return Firebase.copy(value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
