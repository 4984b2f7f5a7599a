// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException, written for this project.
package com.google.firebase.auth;

/** A malformed email address or a wrong password. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
