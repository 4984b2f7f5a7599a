// Stand-in for Firebase Auth's FirebaseUser, written for this project.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** A signed-up account. One object per account, shared by everyone who holds it. */
public class FirebaseUser {

    private final String uid;
    private final String email;
    /** What this client last loaded; changes only on reload(). */
    private boolean emailVerified;
    private boolean verificationSent;
    /** The account's state at the service: the verification link was followed. */
    private boolean verificationFollowed;

    /**
     * Made only by FirebaseAuth here; the real FirebaseUser is abstract and built by the SDK.
     */
    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Loads the account's state, so isEmailVerified() shows a followed verification link. */
    public Task<Void> reload() {
        return FirebaseAuth.later(() -> {
            emailVerified = verificationFollowed;
            return null;
        });
    }

    /** No mail leaves this machine: the verification counts as sent. */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> {
            verificationSent = true;
            return null;
        });
    }

    /**
     * For tests only, never called by the app: acts as a click on the link of a sent verification
     * mail. Does nothing if no verification was sent. isEmailVerified() shows it after reload().
     */
    public void followVerificationLink() {
        if (verificationSent) {
            verificationFollowed = true;
        }
    }
}
