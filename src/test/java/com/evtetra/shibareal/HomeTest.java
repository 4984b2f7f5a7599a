/*
 * Drives the home screen on freshly signed-up accounts and checks the profile it shows, the
 * records it creates, how cards count interstitials and open screens, the daily reward rules and
 * logout. Each test seeds records with ref().setValue before starting HomeActivity, then reads
 * them back after clicks.
 */
package com.evtetra.shibareal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evtetra.shibareal.Activities.AboutActivity;
import com.evtetra.shibareal.Activities.HomeActivity;
import com.evtetra.shibareal.Activities.LoginActivity;
import com.evtetra.shibareal.Activities.SpinActivity;
import com.applovin.mediation.MaxError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class HomeTest extends ScreenTest {

    /**
     * Timestamp pattern for the Transition record's date and last fields.
     */
    private static final String TIME = "dd/MM/yyyy HH:mm:ss";

    @Test
    public void showsTheUserCreatesMissingRecordsAndLogsOut() {
        FirebaseUser user = signUp(25, 3);
        String uid = user.getUid();
        // Deleting rewards checks that opening home restores it as 0 and also creates zeroed Ads
        // and Transition counters.
        ref("Users", uid, "rewards").setValue(null);
        HomeActivity home = start(HomeActivity.class);

        assertEquals("Ann Lee", text(home, R.id.activity_home_fullname));
        assertEquals(user.getEmail(), text(home, R.id.activity_home_email));
        assertEquals("25", text(home, R.id.activity_home_coins));
        assertEquals("3", text(home, R.id.activity_home_spins));
        assertEquals(0L, (long) number("Users", uid, "rewards"));
        assertEquals(0L, (long) number("Ads", uid, "rewarded"));
        assertEquals(0L, (long) number("Transition", uid, "ads"));

        // A new account is unverified, so the verify link is visible, and clicking it shows the
        // sent notice with the address.
        assertEquals(View.VISIBLE, home.findViewById(R.id.activity_home_verify_email).getVisibility());
        click(home, R.id.activity_home_verify_email);
        assertEquals(res(R.string.notice_ver_email_sent) + " " + user.getEmail(), lastToast());

        click(home, R.id.activity_home_logout_card);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The logout dialog's positive button signs out asynchronously, so the looper is drained
        // before checking.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent login = started(home, LoginActivity.class);
        // Login is started with CLEAR_TASK and home finishes, so Back cannot reach the signed-out
        // screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aCardShowsAnInterstitialThenOpensItsScreen() {
        String uid = signUp(0, 0).getUid();
        HomeActivity home = start(HomeActivity.class);

        click(home, R.id.activity_home_spin_card);
        started(home, SpinActivity.class);
        // One click counts one interstitial in Ads and one in Transition before the spin screen
        // opens.
        assertEquals(1L, (long) number("Ads", uid, "interstitial"));
        assertEquals(1L, (long) number("Transition", uid, "ads"));
        // A failed ad load after the screen has already opened must not start a second activity.
        home.onAdLoadFailed("", new MaxError() { });
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());

        click(home, R.id.activity_home_about_card);
        AboutActivity about = start(AboutActivity.class, started(home, AboutActivity.class));
        ArrayList<View> shown = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(shown, res(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // The about card counts a second interstitial, so the counter is shared by all cards.
        assertEquals(2L, (long) number("Ads", uid, "interstitial"));
    }

    @Test
    public void afterFifteenInterstitialsInAnHourCardsOpenWithoutAds() {
        String uid = signUp(0, 0).getUid();
        // Seeds 14 ads, so the next click is the fifteenth.
        ref("Transition", uid).setValue(map(
                "date", date(TIME, Calendar.HOUR, -2),
                "ads", 14,
                "last", date(TIME, Calendar.MINUTE, -1)));
        HomeActivity home = start(HomeActivity.class);

        click(home, R.id.activity_home_spin_card);
        started(home, SpinActivity.class);
        assertEquals(1L, (long) number("Ads", uid, "interstitial"));
        // The fifteenth interstitial is counted in Ads, and the Transition counter goes from 15
        // back to 0.
        assertEquals(0L, (long) number("Transition", uid, "ads"));

        click(home, R.id.activity_home_spin_card);
        started(home, SpinActivity.class);
        // The next card opens its screen without counting another interstitial.
        assertEquals(1L, (long) number("Ads", uid, "interstitial"));
    }

    private static SweetAlertDialog claimDailyReward(HomeActivity home) {
        click(home, R.id.activity_home_daily_reward_card);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theDailyRewardPaysOnceADay() {
        String uid = signUp(5, 1).getUid();
        ref("Daily Reward", uid, "date").setValue(date("dd/MM/yyyy", Calendar.DATE, -1));
        HomeActivity home = start(HomeActivity.class);

        // With yesterday's date stored, a claim pays 10 coins and 2 spins: 5 becomes 15, 1 becomes
        // 3, and the date becomes today.
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, claimDailyReward(home).getAlertType());
        assertEquals(15L, (long) number("Users", uid, "coins"));
        assertEquals(3L, (long) number("Users", uid, "spins"));
        assertEquals(date("dd/MM/yyyy", Calendar.DATE, 0), string("Daily Reward", uid, "date"));

        // A second claim on the same day fails and leaves coins at 15.
        assertEquals(SweetAlertDialog.ERROR_TYPE, claimDailyReward(home).getAlertType());
        assertEquals(15L, (long) number("Users", uid, "coins"));
    }

    @Test
    public void aFirstDailyRewardClaimRecordsYesterdayAndSaysBusy() {
        String uid = signUp(5, 1).getUid();
        HomeActivity home = start(HomeActivity.class);

        SweetAlertDialog dialog = claimDailyReward(home);
        // Without any Daily Reward record the claim pays nothing, shows the busy warning and
        // stores yesterday, so the next claim can pay.
        assertEquals(SweetAlertDialog.WARNING_TYPE, dialog.getAlertType());
        assertEquals(res(R.string.notice_system_busy_title), dialog.getTitleText());
        assertEquals(date("dd/MM/yyyy", Calendar.DATE, -1), string("Daily Reward", uid, "date"));
        assertEquals(5L, (long) number("Users", uid, "coins"));
    }
}
