// Stand-in for Firebase Auth's AuthResult, written for this project.
package com.google.firebase.auth;

/** The result of a successful sign-in or sign-up. */
public interface AuthResult {

    /**
     * Only getUser here; the real AuthResult also gives the credential and additional user info.
     */
    FirebaseUser getUser();
}
