// Replacement for Firebase Realtime Database's DatabaseReference, written for this project.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;

/** A location in the tree. Writes apply at once; their tasks complete later on the main thread. */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    /** The child location; the name is one path segment and may hold spaces. */
    public DatabaseReference child(String name) {
        // Unlike Firebase, which splits on '/' and rejects '.', '#', '$', '[' and ']', the name is
        // appended unchecked.
        return new DatabaseReference(DataStore.append(path, name));
    }

    /** A new child with a unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(DataStore.INSTANCE.newPushKey());
    }

    /** Replaces the value here; null deletes it. */
    public Task<Void> setValue(Object value) {
        return DataStore.INSTANCE.set(path, value);
    }

    /** Sets each named child, in one write. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        return DataStore.INSTANCE.update(path, values);
    }
}
