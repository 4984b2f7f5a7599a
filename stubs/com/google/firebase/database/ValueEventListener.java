// Replacement for Firebase Realtime Database's ValueEventListener, written for this project.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Receives the value at a path or query, on the main thread. */
public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
