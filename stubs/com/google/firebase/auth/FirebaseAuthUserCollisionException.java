// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException, written for this project.
package com.google.firebase.auth;

/** An email address that already belongs to an account. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
