/*
 * Checks account creation: a valid form creates the account and its records and opens home, and
 * each invalid or blocked input puts a specific error on its field without signing in. The extra
 * buttons open web pages or the login screen. fill types all three fields and presses create in
 * one step.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evtetra.shibareal.Activities.HomeActivity;
import com.evtetra.shibareal.Activities.LoginActivity;
import com.evtetra.shibareal.Activities.RegisterActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

public class RegisterTest extends ScreenTest {

    private static void fill(RegisterActivity register, String email, String name, String password) {
        type(register, R.id.activity_register_email, email);
        type(register, R.id.activity_register_fullname, name);
        type(register, R.id.activity_register_password, password);
        click(register, R.id.activity_register_btn_create_account);
    }

    /**
     * Reads the error currently set on the EditText with the given id.
     */
    private static CharSequence error(RegisterActivity register, int id) {
        return ((EditText) register.findViewById(id)).getError();
    }

    @Test
    public void createsTheAccountItsRecordsAndOpensHome() {
        // nanoTime makes the address unique, so the account cannot already exist.
        String email = "ann" + System.nanoTime() + "@example.com";
        RegisterActivity register = start(RegisterActivity.class);
        // Padding and repeated spaces check that the email is trimmed and the name is trimmed with
        // inner runs collapsed to one space.
        fill(register, " " + email + " ", "  Ann   Lee ", PASSWORD);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Ann Lee", string("Users", uid, "name"));
        assertEquals(email, string("Users", uid, "email"));
        assertEquals(0L, (long) number("Users", uid, "rewards"));
        assertEquals(true, read("Status", uid, "enabled").getValue(Boolean.class));
        // Registration stores yesterday as the daily reward date, so a claim can pay on the first
        // day.
        assertEquals(date("dd/MM/yyyy", Calendar.DATE, -1), string("Daily Reward", uid, "date"));
        assertEquals(0L, (long) number("Ads", uid, "interstitial"));
        assertTrue(lastToast().endsWith(email));
        assertTrue(register.isFinishing());

        HomeActivity home = start(HomeActivity.class, started(register, HomeActivity.class));
        assertEquals("Ann Lee", text(home, R.id.activity_home_fullname));
        assertEquals(email, text(home, R.id.activity_home_email));
        assertEquals("0", text(home, R.id.activity_home_coins));
        assertEquals("0", text(home, R.id.activity_home_spins));

        // Changing coins in the database after home opened updates its text, so home keeps
        // listening rather than reading once.
        ref("Users", uid, "coins").setValue(120);
        idle();
        assertEquals("120", text(home, R.id.activity_home_coins));
    }

    @Test
    public void checksEachFieldAndReportsAuthErrors() {
        String taken = signUp(0, 0).getEmail();
        FirebaseAuth.getInstance().signOut();
        RegisterActivity register = start(RegisterActivity.class);

        // The first three fills each leave one field blank, so each error shows the check for that
        // field alone.
        fill(register, " ", "Ann", PASSWORD);
        assertEquals(res(R.string.required_email), error(register, R.id.activity_register_email));
        fill(register, "new@example.com", "  ", PASSWORD);
        assertEquals(res(R.string.required_userfullname), error(register, R.id.activity_register_fullname));
        fill(register, "new@example.com", "Ann", "");
        assertEquals(res(R.string.required_password), error(register, R.id.activity_register_password));

        // These three fills pass the required checks and fail only on password strength, address
        // format and an address already in use.
        fill(register, "new@example.com", "Ann", "abc");
        assertEquals(res(R.string.error_password_weak), error(register, R.id.activity_register_password));
        fill(register, "not-an-address", "Ann", PASSWORD);
        assertEquals(res(R.string.error_invalid_email), error(register, R.id.activity_register_email));
        fill(register, taken, "Ann", PASSWORD);
        assertEquals(res(R.string.error_user_exists), error(register, R.id.activity_register_email));

        ref("Black List", "spammer").setValue(map("email", "bad@example.com"));
        // The block list entry is lowercase while the typed address is mixed case, so matching
        // ignores case.
        fill(register, "Bad@Example.com", "Ann", PASSWORD);
        assertEquals(res(R.string.notice_black_list), error(register, R.id.activity_register_email));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void linksOpenLoginAndTheExchanges() {
        RegisterActivity register = start(RegisterActivity.class);
        click(register, R.id.activity_register_btn_coinbase);
        assertOpensPage(register, R.string.coinbase_link);
        click(register, R.id.activity_register_btn_binance);
        assertOpensPage(register, R.string.binance_link);

        click(register, R.id.activity_register_login);
        // The login link starts its screen only once the looper has advanced up to two seconds, so
        // plain idle() is not enough.
        idleFor(Duration.ofSeconds(2));
        started(register, LoginActivity.class);
        assertTrue(register.isFinishing());
    }
}
