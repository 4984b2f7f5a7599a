// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException, written for this project.
package com.google.firebase.auth;

/** An email address that belongs to no account. */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
