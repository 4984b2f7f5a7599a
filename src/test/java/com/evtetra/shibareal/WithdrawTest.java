package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.RadioButton;

import com.evtetra.shibareal.Activities.WithdrawActivity;
import com.evtetra.shibareal.Utils.CustomTextInputLayout;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

public class WithdrawTest extends ScreenTest {

    private static final String DAY = "dd/MM/yyyy";

    /**
     * Order matters: the verification counts as sent only once its posted work runs, so idle comes
     * before following the link, which would otherwise do nothing, and the reload must run before
     * isEmailVerified shows it.
     */
    private static void verify(FirebaseUser user) {
        user.sendEmailVerification();
        idle();
        user.followVerificationLink();
        user.reload();
        idle();
    }

    private static void check(WithdrawActivity withdraw, int id) {
        ((RadioButton) withdraw.findViewById(id)).setChecked(true);
    }

    private static String send(WithdrawActivity withdraw) {
        click(withdraw, R.id.activity_withdraw_btn_send);
        // Returns the latest toast, which holds the reason a request stopped or the sent notice.
        return lastToast();
    }

    @Test
    public void aRewardedAdSendsThePayoutRequest() {
        FirebaseUser user = signUp(6000, 0);
        String uid = user.getUid();
        // Three rewards, which the Payouts record copies and the send resets to 0.
        ref("Users", uid, "rewards").setValue(3);
        verify(user);
        WithdrawActivity withdraw = start(WithdrawActivity.class);
        ((CheckBox) withdraw.findViewById(R.id.activity_withdraw_checkbox)).setChecked(true);
        check(withdraw, R.id.activity_withdraw_radio_doge);
        check(withdraw, R.id.activity_withdraw_radio_binance);

        assertEquals(res(R.string.notice_request_sent), send(withdraw));

        assertEquals(date(DAY, Calendar.DATE, 0), string("Payouts", uid, "date"));
        assertEquals(6000L, (long) number("Payouts", uid, "coins"));
        assertEquals(3L, (long) number("Payouts", uid, "rewards"));
        assertEquals(1L, (long) number("Payouts", uid, "npay"));
        assertEquals(1, read("Requests", uid).getChildrenCount());
        String[] request = {"email", user.getEmail(), "currency", "doge", "wallet", "binance", "uid", uid};
        for (int i = 0; i < request.length; i += 2) {
            // Each field must match exactly one request, looked up by orderByChild and equalTo.
            assertEquals(1, read(ref("Requests", uid).orderByChild(request[i]).equalTo(request[i + 1])).getChildrenCount());
        }
        assertTrue(withdraw.isFinishing());
        assertEquals(0L, (long) number("Users", uid, "coins"));
        assertEquals(0L, (long) number("Users", uid, "rewards"));
    }

    @Test
    public void eachCheckStopsTheRequestAndReenablesTheButton() {
        FirebaseUser user = signUp(6000, 0);
        String uid = user.getUid();
        ActivityController<WithdrawActivity> screen = launch(WithdrawActivity.class);
        WithdrawActivity withdraw = screen.get();
        CustomTextInputLayout emailInput = withdraw.findViewById(R.id.activity_withdraw_email_input);

        // First check: the terms box must be ticked; next, the email must be verified.
        assertEquals(res(R.string.notice_read_and_tick), send(withdraw));
        ((CheckBox) withdraw.findViewById(R.id.activity_withdraw_checkbox)).setChecked(true);
        assertEquals(res(R.string.notice_verify_email), send(withdraw));
        verify(user);

        // A single space counts as no email.
        type(withdraw, R.id.activity_withdraw_email, " ");
        send(withdraw);
        assertEquals(res(R.string.required_email), emailInput.getError());
        type(withdraw, R.id.activity_withdraw_email, user.getEmail());
        assertNull(emailInput.getError());

        // 4999 fails and 5000 passes, so 5000 coins is the minimum; idle lets each write reach the
        // screen.
        ref("Users", uid, "coins").setValue(4999);
        idle();
        assertEquals(res(R.string.error_coins), send(withdraw));
        ref("Users", uid, "coins").setValue(5000);
        idle();
        assertEquals(res(R.string.error_currency), send(withdraw));
        // Ticking a currency moves the failure on to the wallet choice.
        check(withdraw, R.id.activity_withdraw_radio_shib);
        assertEquals(res(R.string.error_wallet), send(withdraw));
        check(withdraw, R.id.activity_withdraw_radio_coinbase);

        // An email found in the Black List node stops the request with an error on the email
        // field; the list is cleared for the next check.
        ref("Black List", "spammer").setValue(map("email", user.getEmail()));
        send(withdraw);
        assertEquals(res(R.string.notice_black_list), emailInput.getError());
        ref("Black List").setValue(null);

        // A payout already dated today stops the request as spam, and nothing is written or taken.
        ref("Payouts", uid).setValue(map("date", date(DAY, Calendar.DATE, 0), "coins", 5000, "rewards", 0, "npay", 1));
        assertEquals(res(R.string.notice_avoid_spam), send(withdraw));
        assertEquals(0, read("Requests", uid).getChildrenCount());
        assertEquals(5000L, (long) number("Users", uid, "coins"));
        assertTrue(withdraw.findViewById(R.id.activity_withdraw_btn_send).isEnabled());
        assertFalse(withdraw.isFinishing());

        // After destroy, coin and status changes must not reach the screen, which shows its
        // listeners are gone.
        screen.destroy();
        ref("Users", uid, "coins").setValue(7000);
        ref("Status", uid, "enabled").setValue(false);
        idle();
        assertEquals("5000", text(withdraw, R.id.activity_withdraw_coins));
        assertTrue(withdraw.findViewById(R.id.activity_withdraw_btn_send).isEnabled());
    }
}
