// Stand-in for Firebase Auth's FirebaseAuthException, written for this project.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** A sign-in service error, with a code such as "ERROR_WRONG_PASSWORD". */
public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
    }
}
