// Part of the Firebase Realtime Database replacement written for this project: the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The one in-memory tree of the process and the value listeners on it.
 *
 * <p>A node is a TreeMap of child name to node, or a leaf: String, Boolean, Long or Double. No
 * value is null; empty maps are never stored. Writes copy the maps along their path instead of
 * changing them, so a published tree, and every snapshot taken from it, stays as it was.
 *
 * <p>Callbacks are posted to the main thread and run after the call that caused them returns.
 */
final class DataStore {

    static final DataStore INSTANCE = new DataStore();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushId;

    private DataStore() {
    }

    void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration, query.valueIn(root));
    }

    void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.valueIn(root));
        post(() -> listener.onDataChange(snapshot));
    }

    void removeListener(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    Task<Void> set(List<String> path, Object value) {
        return commit(put(root, path, 0, normalize(value)));
    }

    Task<Void> update(List<String> path, Map<String, Object> values) {
        Object newRoot = root;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each key is one path segment, while the real updateChildren splits keys such as
            // "a/b" into deeper paths.
            newRoot = put(newRoot, append(path, entry.getKey()), 0, normalize(entry.getValue()));
        }
        return commit(newRoot);
    }

    /** Keys from the clock in microseconds, zero-padded, so later keys sort after earlier ones. */
    String newPushKey() {
        // Push keys here are a dash and nineteen zero-padded digits, while real push IDs are
        // twenty characters: a time prefix followed by random ones.
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        return String.format(Locale.ROOT, "-%019d", lastPushId);
    }

    static List<String> append(List<String> path, String name) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(name);
        return List.copyOf(childPath);
    }

    /** Publishes the new tree and notifies every listener whose value it changed. */
    private Task<Void> commit(Object newRoot) {
        Object oldRoot = root;
        root = newRoot;
        for (Registration registration : registrations) {
            Object before = registration.query.valueIn(oldRoot);
            Object after = registration.query.valueIn(newRoot);
            if (!Objects.equals(before, after)) {
                deliver(registration, after);
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(() -> source.setResult(null));
        return source.getTask();
    }

    private static void deliver(Registration registration, Object value) {
        DataSnapshot snapshot = new DataSnapshot(value);
        post(() -> {
            if (registration.active) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    /** A copy of node with value at path; maps left empty are dropped, so it may return null. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a written value: whole numbers as Long, maps as new TreeMaps. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Double || value instanceof Long) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey().toString(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // A List or a model object is refused, while the real SDK stores a list as children keyed
        // 0, 1, 2 and an object by its public fields and getters.
        throw new IllegalArgumentException("Can't store a " + value.getClass().getName());
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
