// Stand-in for the Firebase client (com.firebase.client.Firebase; its server cannot be reached here). The data lives in
// this process: one tree of values keyed by the URL's host and path segments ("https://radio1.firebaseio.com/journeys/5"
// is radio1.firebaseio.com > journeys > 5). A Map written with setValue becomes a node with children, anything else a
// leaf; writing under a path changes what its parents hold, and nodes left empty disappear. Value listeners get the
// location's current value at once and again each time it changes, always on the main thread. Safe to call from any
// thread (the stand-in server writes from its HTTP threads).
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Firebase {
    private static final Object LOCK = new Object();
    private static final HashMap<String, Object> ROOT = new HashMap<String, Object>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<Registration>();

    private final List<String> path = new ArrayList<String>();

    public Firebase(String url) {
        String rest = url.replaceFirst("^[a-zA-Z]+://", "");
        for (String segment : rest.split("/")) {
            if (segment.length() > 0) path.add(segment);
        }
        if (path.isEmpty()) throw new IllegalArgumentException("Invalid Firebase url: " + url);
    }

    public void setValue(Object value) {
        Object tree = toTree(value);
        synchronized (LOCK) {
            if (tree == null) {
                delete();
            } else {
                HashMap<String, Object> node = ROOT;
                for (String segment : path.subList(0, path.size() - 1)) {
                    Object child = node.get(segment);
                    if (!(child instanceof HashMap)) {
                        child = new HashMap<String, Object>();
                        node.put(segment, child);
                    }
                    node = cast(child);
                }
                node.put(path.get(path.size() - 1), tree);
            }
            changed();
        }
    }

    public void removeValue() {
        synchronized (LOCK) {
            delete();
            changed();
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (LOCK) {
            Registration registration = new Registration(path, listener);
            REGISTRATIONS.add(registration);
            registration.deliver(copy(read(path)));
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (LOCK) {
            for (int i = REGISTRATIONS.size() - 1; i >= 0; i--) {
                Registration registration = REGISTRATIONS.get(i);
                if (registration.listener == listener && registration.path.equals(path)) {
                    registration.active = false;
                    REGISTRATIONS.remove(i);
                }
            }
        }
    }

    /** Removes this location's value and then every parent left without children. Called with LOCK held. */
    private void delete() {
        List<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> node = ROOT;
        for (String segment : path.subList(0, path.size() - 1)) {
            nodes.add(node);
            Object child = node.get(segment);
            if (!(child instanceof HashMap)) return;
            node = cast(child);
        }
        node.remove(path.get(path.size() - 1));
        for (int i = nodes.size() - 1; i >= 0 && node.isEmpty(); i--) {
            nodes.get(i).remove(path.get(i));
            node = nodes.get(i);
        }
    }

    /** Tells every listener at, above or below this location whose value is now different. Called with LOCK held. */
    private void changed() {
        for (Registration registration : REGISTRATIONS) {
            int common = Math.min(path.size(), registration.path.size());
            if (registration.path.subList(0, common).equals(path.subList(0, common))) {
                Object value = copy(read(registration.path));
                if (value == null ? registration.last != null : !value.equals(registration.last)) {
                    registration.deliver(value);
                }
            }
        }
    }

    private static Object read(List<String> at) {
        Object value = ROOT;
        for (String segment : at) {
            if (!(value instanceof HashMap)) return null;
            value = ((HashMap<?, ?>) value).get(segment);
        }
        return value;
    }

    /** A Map becomes a node (null for one with no values), anything else stays a leaf. */
    private static Object toTree(Object value) {
        // Any other object, including a bean or a List, stays a single leaf here. The real client
        // turns beans and lists into child nodes.
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> node = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    /** A deep copy of a stored value: new HashMaps for nodes, the same object for a leaf. */
    static Object copy(Object value) {
        // A leaf comes back as the very object stored. For example, a List set here comes back as
        // that List, while the real client can give array-like nodes as a new List.
        if (!(value instanceof HashMap)) return value;
        HashMap<String, Object> node = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : cast(value).entrySet()) {
            node.put(entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> cast(Object node) {
        return (HashMap<String, Object>) node;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = new ArrayList<String>(path);
            this.listener = listener;
        }

        /** Posts the value to the listener on the main thread, unless the listener is removed before then. */
        void deliver(final Object value) {
            last = value;
            final DataSnapshot snapshot = new DataSnapshot(path.size() > 1 ? path.get(path.size() - 1) : null, value);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) listener.onDataChange(snapshot);
                }
            });
        }
    }
}
