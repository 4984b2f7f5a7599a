// Stand-in for Firebase's FirebaseException, written for this project.
package com.google.firebase;

/** Base of the errors the Firebase stand-ins report. */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
