// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException, written for this project.
package com.google.firebase.auth;

/** A password too short for a new account. */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    /**
     * No getReason here, unlike the real class.
     */
    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
