// Stand-in for Firebase Auth's FirebaseAuth, written for this project: accounts are kept in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Email and password accounts for the whole process. Each call does its work in a runnable posted
 * to the main thread, so its task completes after the call has returned, as with the real service.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;

    private record Account(FirebaseUser user, String password) {
    }

    /** Accounts by lower-cased email address. */
    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp, unlike the real getInstance, which throws if the default app isn't
     * initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            if (!EMAIL.matcher(email).matches()) {
                throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
            }
            if (password.length() < MIN_PASSWORD_LENGTH) {
                throw new FirebaseAuthWeakPasswordException("The password needs at least " + MIN_PASSWORD_LENGTH + " characters.");
            }
            if (accounts.containsKey(key(email))) {
                throw new FirebaseAuthUserCollisionException("The email address is already used by another account.");
            }
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            FirebaseUser user = new FirebaseUser(uid, email);
            accounts.put(key(email), new Account(user, password));
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            Account account = accounts.get(key(email));
            if (account == null) {
                throw new FirebaseAuthInvalidUserException("No account has this email address.");
            }
            if (!account.password().equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is wrong.");
            }
            return signIn(account.user());
        });
    }

    /** No mail leaves this machine: succeeds for a known address, fails for an unknown one. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            if (!accounts.containsKey(key(email))) {
                throw new FirebaseAuthInvalidUserException("No account has this email address.");
            }
            return null;
        });
    }

    /**
     * Only clears the user; the real signOut also notifies auth state listeners, which this stub
     * lacks.
     */
    public void signOut() {
        currentUser = null;
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    /** Runs the work on the main thread later and completes the returned task with its outcome. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
