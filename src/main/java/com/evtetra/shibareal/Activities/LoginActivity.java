/*
 * Signs a user in through Firebase Authentication and opens the home screen on success. The login
 * button runs Login, which checks the fields one at a time and only then starts the asynchronous
 * sign-in. Its completion listener either opens home and finishes this screen, or shows an error
 * toast and keeps the form. The register and reset links stack their screens on top of this one.
 */
package com.evtetra.shibareal.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.evtetra.shibareal.R;

import java.util.Objects;

public class LoginActivity extends AppCompatActivity {

    private EditText UserEmail, UserPassword;

    // Firebase variables
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        UserEmail = findViewById(R.id.activity_login_email);
        UserPassword = findViewById(R.id.activity_login_password);

        Button loginButton = findViewById(R.id.activity_login_btn_login);
        TextView registerLink = findViewById(R.id.activity_login_register);
        TextView resetPasswordLink = findViewById(R.id.activity_login_reset_password);

        mAuth = FirebaseAuth.getInstance();

        loginButton.setOnClickListener(v -> Login());

        registerLink.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));

        resetPasswordLink.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class)));
    }

    private void Login() {
        // All spaces are stripped, not just the ends, so an address typed with stray blanks still
        // signs in; LoginTest relies on a leading space being removed.
        String email = UserEmail.getText().toString().trim().replace(" ","");
        // The password is taken exactly as typed, spaces included.
        String password = UserPassword.getText().toString();

        // Fields input
        if (TextUtils.isEmpty(email)) {
            // Only the first empty field gets an error and focus; the password is checked only
            // once the email is present.
            UserEmail.setError(getString(R.string.required_email));
            UserEmail.requestFocus();
        }
        else if (TextUtils.isEmpty(password)) {
            UserPassword.setError(getString(R.string.required_password));
            UserPassword.requestFocus();
        } else {
            // Firebase method
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            StartHomeActivity();
                        } else {
                            // The toast joins the error string with the exception's message, so
                            // LoginTest can match on its prefix.
                            Toast.makeText(LoginActivity.this, getString(R.string.error) + " " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    public void StartHomeActivity(){
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        // Finishing removes login from the back stack, so Back from home does not return to the
        // form.
        finish();
    }
}
