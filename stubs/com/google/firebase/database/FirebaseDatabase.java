// Replacement for Firebase Realtime Database's FirebaseDatabase, written for this project.
package com.google.firebase.database;

import java.util.List;

/** The entry point: one in-memory database for the whole process. */
public class FirebaseDatabase {

    /**
     * Unlike Firebase, there is one instance per process, not per app and URL.
     */
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(List.of());
    }
}
