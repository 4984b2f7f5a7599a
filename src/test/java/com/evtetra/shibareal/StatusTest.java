/*
 * Robolectric tests of the account status screen and its effect elsewhere: an enabled account
 * shows no reason, while a Status record with enabled false blocks the home cards, shows its
 * reason on the status screen and keeps the spin button off.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evtetra.shibareal.Activities.HomeActivity;
import com.evtetra.shibareal.Activities.SpinActivity;
import com.evtetra.shibareal.Activities.StatusActivity;

import org.junit.Test;

public class StatusTest extends ScreenTest {

    @Test
    public void showsAnEnabledAccount() {
        signUp(0, 0);
        StatusActivity status = start(StatusActivity.class);

        assertEquals(res(R.string.status_enabled), text(status, R.id.activity_status_enabled));
        assertEquals(View.GONE, status.findViewById(R.id.activity_status_reason).getVisibility());
    }

    @Test
    public void aDisabledAccountEarnsNothingAndSeesWhy() {
        String uid = signUp(0, 2).getUid();
        ref("Status", uid).setValue(map("enabled", false, "reason", "Too many accounts"));
        // Lets the Status write land before any screen reads it.
        idle();

        HomeActivity home = start(HomeActivity.class);
        for (int card : new int[]{R.id.activity_home_daily_reward_card, R.id.activity_home_spin_card,
                R.id.activity_home_watch_card, R.id.activity_home_withdraw_card}) {
            click(home, card);
            assertEquals(res(R.string.notice_account_disabled), lastToast());
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        click(home, R.id.activity_home_status_card);
        // The status card is the one card still allowed; the intent it started opens the screen.
        StatusActivity status = start(StatusActivity.class, started(home, StatusActivity.class));
        assertEquals(res(R.string.status_disabled), text(status, R.id.activity_status_enabled));
        assertEquals("Too many accounts", text(status, R.id.activity_status_reason));
        assertEquals(View.VISIBLE, status.findViewById(R.id.activity_status_reason).getVisibility());

        SpinActivity spin = start(SpinActivity.class);
        assertFalse(spin.findViewById(R.id.activity_spin_btn_spin).isEnabled());
        // Still 2 as given at sign-up: the disabled account spent no spin.
        assertEquals(2L, (long) number("Users", uid, "spins"));
    }
}
