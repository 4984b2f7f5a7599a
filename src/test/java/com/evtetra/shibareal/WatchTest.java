/*
 * Robolectric test of the watch screen: one rewarded ad adds fifty coins to the store, the coin
 * text and a toast, then hides the button behind an hour's wait.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evtetra.shibareal.Activities.WatchActivity;

import org.junit.Test;

public class WatchTest extends ScreenTest {

    @Test
    public void anAdGivesFiftyCoinsThenTheBonusWaitsAnHour() {
        String uid = signUp(100, 0).getUid();
        WatchActivity watch = start(WatchActivity.class);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.activity_watch_btn_watch).getVisibility());

        click(watch, R.id.activity_watch_btn_watch);

        // 100 at sign-up plus the 50 the ad pays.
        assertEquals(150L, (long) number("Users", uid, "coins"));
        assertEquals("150", text(watch, R.id.activity_watch_coins));
        assertTrue(lastToast().startsWith("50 "));
        assertEquals(View.GONE, watch.findViewById(R.id.activity_watch_btn_watch).getVisibility());
        assertEquals(View.VISIBLE, watch.findViewById(R.id.activity_watch_user_wait).getVisibility());
        assertEquals(res(R.string.bonus_available) + " 59 " + res(R.string.available_end),
                text(watch, R.id.activity_watch_time_left));
    }
}
