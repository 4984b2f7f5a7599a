// Replacement for Firebase Realtime Database's DatabaseError, written for this project.
package com.google.firebase.database;

/** A failed read. The in-memory database never fails, so nothing creates one yet. */
public class DatabaseError {

    /**
     * Unlike Firebase's DatabaseError, no error code is kept.
     */
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
