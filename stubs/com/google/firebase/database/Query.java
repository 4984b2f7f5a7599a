// Replacement for Firebase Realtime Database's Query, written for this project.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A path, optionally narrowed to the children whose child orderBy equals equalTo. */
public class Query {

    final List<String> path;
    final String orderBy;
    final String equalTo;

    Query(List<String> path, String orderBy, String equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * A second orderByChild just replaces the key here, whereas Firebase throws.
     */
    public Query orderByChild(String key) {
        return new Query(path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    /** Fires now with the current value, then after every write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DataStore.INSTANCE.addListener(this, listener);
        return listener;
    }

    /** Fires once with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataStore.INSTANCE.readOnce(this, listener);
    }

    /** Stops the listener added at this path, including its events not yet delivered. */
    public void removeEventListener(ValueEventListener listener) {
        DataStore.INSTANCE.removeListener(this, listener);
    }

    /** The value this query sees in the given tree, or null where nothing is stored. */
    Object valueIn(Object root) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map<?, ?> children ? children.get(key) : null;
        }
        // Without orderByChild, equalTo is ignored here, whereas Firebase would filter by
        // priority.
        if (orderBy == null || equalTo == null || !(node instanceof Map<?, ?> children)) {
            return node;
        }
        Map<String, Object> matches = new TreeMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> child && equalTo.equals(child.get(orderBy))) {
                matches.put((String) entry.getKey(), child);
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
