// Stand-in for Firebase Auth's FirebaseAuthException, written for this project.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** A sign-in service error. */
public class FirebaseAuthException extends FirebaseException {

    /**
     * Takes no error code, unlike the real class, which reports one through getErrorCode.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
