/*
 * Checks the login screen: a registered user signs in and lands on home, empty fields and a wrong
 * password leave the form in place, and the two links open their screens. Accounts come from
 * signUp and are signed out first, so the screen starts with nobody signed in.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evtetra.shibareal.Activities.HomeActivity;
import com.evtetra.shibareal.Activities.LoginActivity;
import com.evtetra.shibareal.Activities.RegisterActivity;
import com.evtetra.shibareal.Activities.ResetPasswordActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;

public class LoginTest extends ScreenTest {

    @Test
    public void signsARegisteredUserInAndHomeShowsThem() {
        FirebaseUser user = signUp(40, 2);
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = start(LoginActivity.class);
        // The leading space checks that Login strips spaces from the email before signing in.
        type(login, R.id.activity_login_email, " " + user.getEmail());
        type(login, R.id.activity_login_password, PASSWORD);
        click(login, R.id.activity_login_btn_login);

        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Login finishes on success, and the home it started shows the account's stored name and
        // coins.
        assertTrue(login.isFinishing());
        HomeActivity home = start(HomeActivity.class, started(login, HomeActivity.class));
        assertEquals("Ann Lee", text(home, R.id.activity_home_fullname));
        assertEquals("40", text(home, R.id.activity_home_coins));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordKeepTheForm() {
        FirebaseUser user = signUp(0, 0);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = start(LoginActivity.class);

        // With both fields empty, only the email gets an error.
        click(login, R.id.activity_login_btn_login);
        assertEquals(res(R.string.required_email), ((EditText) login.findViewById(R.id.activity_login_email)).getError());

        type(login, R.id.activity_login_email, user.getEmail());
        click(login, R.id.activity_login_btn_login);
        assertEquals(res(R.string.required_password), ((EditText) login.findViewById(R.id.activity_login_password)).getError());

        type(login, R.id.activity_login_password, "wrong-password");
        // A wrong password yields a toast starting with the error string, no sign-in, no new
        // screen and a form that stays open.
        click(login, R.id.activity_login_btn_login);
        assertTrue(lastToast().startsWith(res(R.string.error)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void linksOpenRegisterAndResetPassword() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.activity_login_register);
        // started() consumes the queued intents in order, so the register intent must come before
        // the reset one.
        started(login, RegisterActivity.class);
        click(login, R.id.activity_login_reset_password);
        started(login, ResetPasswordActivity.class);
    }
}
