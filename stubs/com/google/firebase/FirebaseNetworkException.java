// Stand-in for Firebase's FirebaseNetworkException, written for this project.
package com.google.firebase;

/** A failure to reach the service. The in-memory stand-ins never raise it. */
public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
