/*
 * Sends a Firebase password-reset email to an address typed by the user and returns to the login
 * screen on success. A click disables the button, then CheckUserField strips spaces and rejects
 * empty input with a field error. SendResetLink calls sendPasswordResetEmail and re-enables the
 * button on failure so the user can retry. A TextWatcher clears the field error as soon as the
 * text changes.
 */
package com.evtetra.shibareal.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.evtetra.shibareal.R;
import com.evtetra.shibareal.Utils.CustomTextInputLayout;

public class ResetPasswordActivity extends AppCompatActivity {

    EditText UserField;
    CustomTextInputLayout UserFieldInput;
    Button NextButton;

    // firebase variables
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        UserFieldInput = findViewById(R.id.reset_pass_user_input);
        UserField = findViewById(R.id.reset_pass_user_field);
        NextButton = findViewById(R.id.reset_pass_button);

        // firebase auth instance
        mAuth = FirebaseAuth.getInstance();

        NextButton.setOnClickListener(v -> {
            // disable button
            NextButton.setEnabled(false);
            // Disabling first blocks repeat requests while one is pending. Both failure paths turn
            // the button back on.
            CheckUserField();
        });

        // remove error onTextChanged
        UserField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                // The error and hint color are reset only when an error is showing, but
                // clearEditTextColorfilter runs on every text change.
                if (UserFieldInput.isErrorEnabled()){
                    UserFieldInput.setError(null);
                    UserField.setHintTextColor(getResources().getColor(R.color.colorHighlight));
                }
                UserFieldInput.clearEditTextColorfilter();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void CheckUserField(){
        // Every space is removed, not just the leading and trailing ones.
        String UserMail = UserField.getText().toString().trim().replace(" ","");
        if (TextUtils.isEmpty(UserMail))
        {
            // enable button
            NextButton.setEnabled(true);
            UserFieldInput.setError(getString(R.string.error_provide_login_info));
        }
        else
        {
            SendResetLink(UserMail);
        }
    }

    private void SendResetLink(String userMail){
        mAuth.sendPasswordResetEmail(userMail).addOnCompleteListener(task -> {
            if (task.isSuccessful())
            {
                String firstChar = userMail.substring(0,1);
                String indexFromChar = userMail.substring(userMail.indexOf("@"));
                Toast.makeText(this, getString(R.string.notice_reset_link_sent) +" "+ firstChar+"*****"+indexFromChar, Toast.LENGTH_SHORT).show();
                StartLoginActivity();
            }
            else
            {
                // enable button
                NextButton.setEnabled(true);
                // Every failure gets the same toast, with no distinction between error types.
                Toast.makeText(this, getString(R.string.notice_reset_link_not_sent), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // start login activity
    private void StartLoginActivity(){
        Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
