/*
 * Robolectric tests of the spin wheel screen: each test seeds Users and Wheel records in the
 * in-memory database through the ScreenTest helpers, opens SpinActivity, spins, and reads the
 * stored and shown results back. The spin helper turns the wheel's final rotation into the slice
 * under the pointer, so payouts can be checked wherever the wheel lands.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evtetra.shibareal.Activities.SpinActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

public class SpinTest extends ScreenTest {

    private static final String TIME = "dd/MM/yyyy HH:mm:ss";
    // The wheel's items in SpinActivity's order; item 1 starts at the pointer, going clockwise.
    private static final int[] ITEMS = {60, 5, 25, 40, 100, 45, 15, 95, 10, 190, 75, 12};

    /** Spins and returns the coins of the slice that stopped under the pointer. */
    private static int spin(SpinActivity spin) {
        spin.findViewById(R.id.activity_spin_btn_spin).performClick();
        assertFalse(spin.findViewById(R.id.activity_spin_btn_spin).isEnabled());
        // Five seconds of simulated time let the spin and its writes finish before the rotation is
        // read.
        idleFor(Duration.ofSeconds(5));
        float rotation = spin.findViewById(R.id.activity_spin_wheel).getRotation();
        // Angle of the pointer on the unturned wheel, clockwise from item 1: rotation 1000 gives
        // 1000 % 360 = 280, then 360 - 280 = 80. The outer % 360 turns a whole-turn result of 360
        // back to 0, which would otherwise index past the array.
        float underPointer = ((360 - rotation % 360) % 360);
        // Each slice spans 360 / 12 = 30 degrees and the cast floors, so 80 degrees picks index 2,
        // worth 25.
        return ITEMS[(int) (underPointer * ITEMS.length / 360)];
    }

    @Test
    public void theWheelPaysTheSliceUnderThePointerForASpin() {
        // Starting coins and spins; one spin leaves 1 of the 2, as asserted below.
        String uid = signUp(100, 2).getUid();
        SpinActivity spin = start(SpinActivity.class);

        int won = spin(spin);

        assertEquals(100L + won, (long) number("Users", uid, "coins"));
        assertEquals(1L, (long) number("Users", uid, "spins"));
        assertEquals(won + ",", string("Wheel", uid, "lastwin"));
        assertEquals(String.valueOf(100 + won), text(spin, R.id.activity_spin_coins));
        assertTrue(spin.findViewById(R.id.activity_spin_btn_spin).isEnabled());
    }

    @Test
    public void lastWinsKeepTheTwentyNewest() {
        String uid = signUp(0, 1).getUid();
        StringBuilder wins = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            wins.append(i).append(',');
        }
        ref("Wheel", uid).setValue(map("date", date(TIME, Calendar.HOUR, -2), "ads", 0,
                "last", date(TIME, Calendar.HOUR, -2), "lastwin", wins.toString()));
        SpinActivity spin = start(SpinActivity.class);

        int won = spin(spin);

        // Dropping "1," removes the oldest win, so with the new win appended the list still holds
        // twenty.
        assertEquals(wins.substring(2) + won + ",", string("Wheel", uid, "lastwin"));
    }

    @Test
    public void anAdGivesASpinUntilFifteenAnHourThenTheWheelWaits() {
        String uid = signUp(0, 0).getUid();
        ref("Wheel", uid).setValue(map("date", date(TIME, Calendar.HOUR, -2), "ads", 14,
                "last", date(TIME, Calendar.MINUTE, -1), "lastwin", ""));
        ref("Ads", uid).setValue(map("interstitial", 0, "rewarded", 0));
        ActivityController<SpinActivity> screen = launch(SpinActivity.class);
        SpinActivity spin = screen.get();
        assertEquals(res(R.string.btn_watch), text(spin, R.id.activity_spin_btn_spin));

        click(spin, R.id.activity_spin_btn_spin);
        assertEquals(1L, (long) number("Users", uid, "spins"));
        assertEquals(1L, (long) number("Users", uid, "rewards"));
        assertEquals(1L, (long) number("Ads", uid, "rewarded"));
        assertEquals(0L, (long) number("Wheel", uid, "ads"));
        assertEquals(res(R.string.btn_spin), text(spin, R.id.activity_spin_btn_spin));

        spin(spin);
        // With the ad's spin spent, the button hides and a wait notice counts the minutes left.
        assertEquals(View.GONE, spin.findViewById(R.id.activity_spin_btn_spin).getVisibility());
        assertEquals(View.VISIBLE, spin.findViewById(R.id.activity_spin_user_wait).getVisibility());
        assertEquals(res(R.string.wheel_available) + " 59 " + res(R.string.available_end),
                text(spin, R.id.activity_spin_time_left));

        // After destroy, a new spins value must not bring the button back, which shows the screen
        // stopped listening.
        screen.destroy();
        ref("Users", uid, "spins").setValue(3);
        idle();
        assertEquals(View.GONE, spin.findViewById(R.id.activity_spin_btn_spin).getVisibility());
    }
}
