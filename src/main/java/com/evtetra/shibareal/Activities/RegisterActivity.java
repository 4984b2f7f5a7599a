/*
 * Registers a new email and password account with Firebase Auth after checking that the address is
 * not on the Black List, then seeds the user's database records and moves to the home screen.
 * CreateNewAccount validates the fields, queries Black List by lowercased email, shows a loading
 * dialog that cannot be dismissed, and calls createUserWithEmailAndPassword. On success,
 * SendVerificationEmail and UpdateUserInfo run. UpdateUserInfo writes the Status, user, Daily
 * Reward and Ads records and then opens HomeActivity. Auth failures are mapped by exception type
 * to field errors or toasts, and the other buttons open external links or move to the login screen
 * after a short delay.
 */
package com.evtetra.shibareal.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtetra.shibareal.R;
import com.evtetra.shibareal.Utils.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class RegisterActivity extends AppCompatActivity {

    // variables
    private final String TAG = "RegisterActivity";

    private EditText UserEmail, UserFullName, UserPassword;
    private TextView TextPrivacy;

    // Firebase variables
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        UserEmail = findViewById(R.id.activity_register_email);
        UserFullName = findViewById(R.id.activity_register_fullname);
        UserPassword = findViewById(R.id.activity_register_password);

        Button createAccountButton = findViewById(R.id.activity_register_btn_create_account);
        Button coinbaseButton = findViewById(R.id.activity_register_btn_coinbase);
        Button binanceButton = findViewById(R.id.activity_register_btn_binance);
        TextView loginLink = findViewById(R.id.activity_register_login);
        TextPrivacy = findViewById(R.id.activity_register_privacy);

        SetupHyperlink();

        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();

        createAccountButton.setOnClickListener(v -> CreateNewAccount());

        loginLink.setOnClickListener(v -> StartLoginActivity());

        coinbaseButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.coinbase_link)));
            startActivity(intent);
        });

        binanceButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.binance_link)));
            startActivity(intent);
        });

    }

    private void SetupHyperlink(){
        // Without LinkMovementMethod, links in the privacy text are drawn but do not respond to
        // taps.
        TextPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void CreateNewAccount(){
        String email = UserEmail.getText().toString().trim().replace(" ","");
        String userfullname = UserFullName.getText().toString().trim().replaceAll(" +"," ");
        String password = UserPassword.getText().toString();

        // Fields input
        if (TextUtils.isEmpty(email)) {
            // The checks run in the order email, name, password, and only the first empty field is
            // flagged on each click.
            UserEmail.setError(getString(R.string.required_email));
            UserEmail.requestFocus();
        }
        else if (TextUtils.isEmpty(userfullname)) {
            UserFullName.setError(getString(R.string.required_userfullname));
            UserFullName.requestFocus();
        }
        else if (TextUtils.isEmpty(password)) {
            UserPassword.setError(getString(R.string.required_password));
            UserPassword.requestFocus();
        } else {
            // check user in black list
            mFirebaseDatabase.getReference().child("Black List").orderByChild("email").equalTo(email.toLowerCase()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The query compares child "email" against the lowercased address, while Auth
                    // later receives the email in its typed case.
                    long Count = snapshot.getChildrenCount();
                    // A single match is enough to stop sign-up here, before any Auth call or
                    // loading dialog.
                    if (Count > 0){
                        UserEmail.setError(getString(R.string.notice_black_list));
                        UserEmail.requestFocus();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                        // The dialog is not cancelable, so it stays up until one of the two
                        // completion branches below dismisses it.
                        builder.setCancelable(false);
                        builder.setView(R.layout.layout_loading);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Firebase method
                        mAuth.createUserWithEmailAndPassword(email, password)
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        // A successful create signs the new account in, so
                                        // getCurrentUser is expected to return it here.
                                        Objects.requireNonNull(mAuth.getCurrentUser());
                                        FirebaseUser user = mAuth.getCurrentUser();
                                        // Sending the verification email is asynchronous and its
                                        // outcome does not block the database writes that follow.
                                        SendVerificationEmail(user, email);
                                        Log.i(TAG, "Account created");
                                        // UpdateUserInfo ends by starting HomeActivity and
                                        // finishing this activity, so the dialog is dismissed
                                        // while the screen is already finishing.
                                        UpdateUserInfo(email, userfullname, mAuth.getCurrentUser());
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } else {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        try {
                                            // Rethrowing lets the catch clauses pick a message by
                                            // type. FirebaseAuthWeakPasswordException extends
                                            // FirebaseAuthInvalidCredentialsException, so it must
                                            // be caught first to reach the password field. A null
                                            // exception becomes a NullPointerException that falls
                                            // to the last clause.
                                            throw Objects.requireNonNull(task.getException());
                                        } catch (FirebaseAuthWeakPasswordException weakPassword) {
                                            UserPassword.setError(getString(R.string.error_password_weak));
                                            UserPassword.requestFocus();
                                        } catch (FirebaseAuthInvalidCredentialsException malformedEmail) {
                                            UserEmail.setError(getString(R.string.error_invalid_email));
                                            UserEmail.requestFocus();
                                        } catch (FirebaseAuthUserCollisionException existEmail) {
                                            UserEmail.setError(getString(R.string.error_user_exists));
                                            UserEmail.requestFocus();
                                        } catch (FirebaseNetworkException e) {
                                            Toast.makeText(RegisterActivity.this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // The details go to the log, and the user sees only the shorter message.
                    Log.e(TAG, error.getDetails());
                    Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Send verification email
    private void SendVerificationEmail(FirebaseUser currentUser, String email) {
        // Success is shown as a toast naming the address, and failure is only logged. Neither
        // outcome changes the registration flow.
        currentUser.sendEmailVerification()
                .addOnSuccessListener(aVoid -> {
                    Log.e(TAG, "E-mail sent");
                    Toast.makeText(RegisterActivity.this, getString(R.string.notice_ver_email_sent) +" "+ email, Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Log.e(TAG, "E-mail not sent: " + e.getMessage()));
    }

    // Save user information in firebase
    private void UpdateUserInfo(String email, String name, FirebaseUser firebaseUser) {
        // Status
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("Status").child(firebaseUser.getUid());
        // New accounts start enabled with an empty reason under Status/<uid>.
        HashMap<String, Object> map = new HashMap<>();
        map.put("enabled", true);
        map.put("reason", "");
        reference.setValue(map);
        // put data about user
        DatabaseManager.putUserData(email, name, firebaseUser.getUid(), 0, 0, 0);
        // Daily Reward
        Date currentDate = Calendar.getInstance().getTime();
        // Locale.ENGLISH keeps the formatted digits and separators fixed whatever the device
        // language is.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // Stepping back one day stores the day before sign-up rather than today. Calendar.add
        // rolls across month and year boundaries, so sign-up on the first of a month stores the
        // last day of the previous month.
        c.add(Calendar.DATE, -1);
        Date previous = c.getTime();
        String previousDate = formatter.format(previous);
        // Only the "date" child under Daily Reward/<uid> is written.
        FirebaseDatabase.getInstance().getReference().child("Daily Reward").child(firebaseUser.getUid()).child("date").setValue(previousDate);
        // Ads views counter
        DatabaseReference adsReference = FirebaseDatabase.getInstance().getReference().child("Ads").child(firebaseUser.getUid());
        // Both ad counters start at 0 and replace anything already stored under Ads/<uid>.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("interstitial", 0);
        hashMap.put("rewarded", 0);
        adsReference.setValue(hashMap);

        Log.i(TAG, "Signup was successful");

        // The setValue calls above are not awaited, so navigation happens while the writes may
        // still be pending.
        StartHomeActivity();
    }

    public void StartHomeActivity(){
        Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public void StartLoginActivity(){
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setCancelable(false);
        builder.setView(R.layout.layout_loading);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Posting to the main looper runs the delayed code on the UI thread, where the dialog can
        // be dismissed and the activity started, after 2000 ms.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes the registration screen from the back stack, so Back from
                // login does not return here.
                finish();
            }
        },2000);

    }
}
