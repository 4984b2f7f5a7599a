/*
 * Runs the home screen of a rewards app. On creation it refreshes the signed-in Firebase user,
 * attaches persistent listeners to that user's Users, Status and Transition records in the
 * Realtime Database, and starts loading an AppLovin MAX interstitial. Each menu card first checks
 * the account status. It then either shows the interstitial and lets the ad callbacks finish the
 * navigation through cardId, or opens its destination directly. Interstitial counts live in
 * nAdsShown and are written to the Transition and Ads records after each display, and hour-based
 * checks on the stored timestamps set showAds. The listeners attached in onCreate are detached in
 * LogOut and onDestroy through the saved references.
 */
package com.evtetra.shibareal.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtetra.shibareal.Models.Ads;
import com.evtetra.shibareal.Models.Status;
import com.evtetra.shibareal.Models.Transition;
import com.evtetra.shibareal.Models.User;
import com.evtetra.shibareal.R;
import com.evtetra.shibareal.Utils.Internet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implements MaxAdListener so that the interstitial's load, display and hide callbacks arrive
 * here, and those callbacks carry on the navigation a card tap started.
 */
public class HomeActivity extends AppCompatActivity implements MaxAdListener {

    final private String TAG = "HomeActivity";

    Toolbar toolbar;

    TextView UserCoins;
    TextView UserSpins;

    TextView UserFullName;
    TextView UserEmail;

    /**
     * Made visible only while the reloaded user reports an unverified email, and tapping it sends
     * a verification mail.
     */
    TextView VerifyEmail;

    /**
     * Dereferenced throughout without null checks, so the activity needs a user to be signed in
     * before it starts.
     */
    private FirebaseUser currentUser;
    /**
     * The three listener references are kept because removeEventListener needs the same instances
     * that were added; the one-shot reads need no such reference.
     */
    private ValueEventListener userEventListener;
    private ValueEventListener statusEventListener;
    private ValueEventListener transitionEventListener;

    /**
     * A single instance is reused for the whole screen and reloaded after every hide or failed
     * display, so isReady reflects the next ad.
     */
    private MaxInterstitialAd interstitialAd;

    /**
     * Counts consecutive load failures to size the retry delay, and onAdLoaded resets it to zero.
     */
    private int retryAttempt;
    /**
     * Posts delayed ad reloads; onDestroy clears every pending callback so that no reload runs
     * after the screen is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Non-cancelable loading overlay, shown by GetUserInfo and dismissed on the first profile
     * snapshot or on a cancelled read.
     */
    private Dialog dialog;

    Internet internet;

    /**
     * Starts false, so taps before the Status listener first delivers are treated as a disabled
     * account.
     */
    Boolean StatusEnabled = false;

    /**
     * Interstitials counted in the current window. It starts at 0, takes the stored count in
     * CheckAdsLimitsPassed, is reset to 0 by GetAdsShown and is incremented in onAdDisplayed.
     */
    int nAdsShown;
    /**
     * When false, cards skip the interstitial and open their destination at once; it turns false
     * inside the one-hour block or when a stored timestamp fails to parse.
     */
    Boolean showAds = true;

    /**
     * Remembers the last tapped card (0 to 6) so the ad callbacks know what to open. 0 runs
     * DailyReward, 1 to 6 open an activity, and any other value opens nothing.
     */
    int cardId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        toolbar = findViewById(R.id.activity_home_toolbar);

        UserCoins = findViewById(R.id.activity_home_coins);
        UserSpins = findViewById(R.id.activity_home_spins);

        UserFullName = findViewById(R.id.activity_home_fullname);
        UserEmail = findViewById(R.id.activity_home_email);

        VerifyEmail = findViewById(R.id.activity_home_verify_email);

        CardView dailyRewardCard = findViewById(R.id.activity_home_daily_reward_card);
        CardView spinCard = findViewById(R.id.activity_home_spin_card);
        CardView watchCard = findViewById(R.id.activity_home_watch_card);
        CardView withdrawCard = findViewById(R.id.activity_home_withdraw_card);
        CardView statusCard = findViewById(R.id.activity_home_status_card);
        CardView aboutCard = findViewById(R.id.activity_home_about_card);
        CardView moreAppsCard = findViewById(R.id.activity_home_more_apps_card);
        CardView logoutCard = findViewById(R.id.activity_home_logout_card);

        setSupportActionBar(toolbar);

        // FirebaseAuth returns null when nobody is signed in, and the next line would then throw,
        // so this screen is reached only after login.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // reload refreshes the cached user so that isEmailVerified picks up a verification done
        // outside the app. The listener runs on completion whether or not the reload succeeded.
        currentUser.reload().addOnCompleteListener(task -> {
            if(!currentUser.isEmailVerified()) {
                VerifyEmail.setVisibility(View.VISIBLE);
            } else {
                VerifyEmail.setVisibility(View.GONE);
            }
        });

        // Created before GetUserInfo, which shows it immediately.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_loading);

        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setCancelable(false);

        internet = new Internet(HomeActivity.this);
        // No connection only produces a toast. The database listeners and the ad load below are
        // still started.
        if(!internet.isConnected()) {
            Toast.makeText(HomeActivity.this, getString(R.string.error_check_internet), Toast.LENGTH_SHORT).show();
        }

        // The mediation provider is set before initialization, and the initialization callback
        // does nothing.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this, configuration -> {
        });

        // Loading starts here so an ad may be ready by the first tap, since isReady stays false
        // until onAdLoaded.
        createInterstitialAd();

        // GetUserInfo runs first because it shows the loading dialog that its first snapshot
        // dismisses.
        GetUserInfo();

        GetUserStatus();

        // Runs as a one-shot read, and the value it writes for interstitial is whatever nAdsShown
        // holds when its own callback fires.
        GetAdsChild();

        GetAdsShown();

        VerifyEmail.setOnClickListener(view -> SendVerificationEmail());

        // Shared card pattern: a disabled account only gets a toast. If ads are allowed and one is
        // ready, it is shown, and onAdHidden or onAdDisplayFailed continue through cardId.
        // Otherwise the action runs at once.
        dailyRewardCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 0;

                if(showAds) {
                    // If the ad is allowed but not loaded yet, the reward is claimed without an ad
                    // rather than waiting.
                    if(interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        DailyReward();
                } else {
                    DailyReward();
                }

            }
            else {
                AccountDisabled();
            }
        });

        // Same pattern with cardId 1, and the message passed to StartActivityCard is only logged.
        spinCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 1;

                if(showAds) {
                    if(interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", SpinActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", SpinActivity.class);
                }

            }
            else {
                AccountDisabled();
            }
        });

        watchCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 2;

                if(showAds) {
                    if (interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", WatchActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", WatchActivity.class);
                }

            }
            else {
                AccountDisabled();
            }
        });

        withdrawCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 3;

                if(showAds) {
                    if (interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", WithdrawActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", WithdrawActivity.class);
                }

            }
            else {
                AccountDisabled();
            }
        });

        // The status, about and more-apps cards differ: a disabled account still opens the
        // destination, with no ad and without touching cardId.
        statusCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 4;

                if(showAds) {
                    if (interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", StatusActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", StatusActivity.class);
                }

            }
            else {
                StartActivityCard("The account is disabled.", StatusActivity.class);
            }
        });

        aboutCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 5;

                if(showAds) {
                    if (interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", AboutActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", AboutActivity.class);
                }

            }
            else {
                StartActivityCard("The account is disabled.", AboutActivity.class);
            }
        });

        moreAppsCard.setOnClickListener(view -> {
            if(StatusEnabled) {

                cardId = 6;

                if(showAds) {
                    if (interstitialAd.isReady())
                        interstitialAd.showAd();
                    else
                        StartActivityCard("The ad wasn't ready yet", MoreAppsActivity.class);
                } else {
                    StartActivityCard("Too many ads shown.", MoreAppsActivity.class);
                }

            }
            else {
                StartActivityCard("The account is disabled.", MoreAppsActivity.class);
            }
        });

        // Asks for confirmation first. Both buttons share logoutClickListener, which acts only on
        // the positive one, so "no" simply closes the dialog.
        logoutCard.setOnClickListener(v -> {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.notice_logout))
                    .setPositiveButton(getString(R.string.choice_yes), logoutClickListener)
                    .setNegativeButton(getString(R.string.choice_no), logoutClickListener)
                    .show();
        });
    }

    /**
     * Field initializer, so it exists before onCreate builds the dialog that uses it.
     */
    DialogInterface.OnClickListener logoutClickListener = (dialog, which) -> {
        if(which == Dialog.BUTTON_POSITIVE) {
            LogOut();
        }
    };

    /**
     * Removing the profile listener first stops further profile callbacks from updating views or
     * calling LogOut again once the session ends.
     */
    public void LogOut() {
        FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(currentUser.getUid())
                .removeEventListener(userEventListener);

        FirebaseAuth.getInstance().signOut();

        // The Status and Transition listeners are left attached here, and onDestroy removes them
        // after finish runs.
        StartLoginActivity();
    }

    public void StartLoginActivity() {
        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
        // Clearing the task puts the login screen at the root, so back cannot return to this
        // screen after sign-out.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The message only goes to the debug log and is never shown to the user.
     */
    private void StartActivityCard(String message, Class<? extends Activity> activity) {
        Log.d(TAG, message);
        startActivity(new Intent(HomeActivity.this, activity));
    }

    /**
     * Persistent listener, so every change to the profile, including the coin and spin updates
     * from DailyReward, refreshes the header text.
     */
    private void GetUserInfo() {
        dialog.show();

        userEventListener = FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()) {
                            // A missing rewards field is created as 0. That write fires this
                            // listener again with the updated snapshot.
                            if(!snapshot.child("rewards").exists()) {

                                FirebaseDatabase.getInstance().getReference()
                                        .child("Users")
                                        .child(currentUser.getUid())
                                        .child("rewards")
                                        .setValue(0);
                            }

                            User user = snapshot.getValue(User.class);

                            // requireNonNull turns a snapshot that exists but does not map to a
                            // User into a NullPointerException.
                            UserFullName.setText(Objects.requireNonNull(user).getName());
                            UserEmail.setText(user.getEmail());

                            UserCoins.setText(String.valueOf(user.getCoins()));
                            UserSpins.setText(String.valueOf(user.getSpins()));

                            // Only the first snapshot finds the dialog showing, and later updates
                            // skip the dismiss.
                            if(dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Log.d(TAG,"User doesn't exist");
                            Toast.makeText(HomeActivity.this,
                                            getString(R.string.error_user_profile_doesnt_exist),
                                            Toast.LENGTH_LONG)
                                    .show();

                            // A missing profile signs the user out and returns to the login
                            // screen.
                            LogOut();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        if(dialog != null && dialog.isShowing())
                            dialog.dismiss();

                        Toast.makeText(HomeActivity.this,
                                        getString(R.string.error)+" "+error.getMessage(),
                                        Toast.LENGTH_SHORT)
                                .show();

                        // A cancelled read closes the screen instead of leaving it without profile
                        // data.
                        finish();
                    }
                });
    }

    /**
     * Persistent listener, so enabling or disabling the account takes effect on the next card tap
     * without reopening the screen.
     */
    private void GetUserStatus() {
        statusEventListener = FirebaseDatabase.getInstance().getReference()
                .child("Status")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Status status = snapshot.getValue(Status.class);
                        // requireNonNull makes a status snapshot that does not map to a Status
                        // object fail with a NullPointerException instead of leaving StatusEnabled
                        // unchanged.
                        StatusEnabled = Objects.requireNonNull(status).getEnabled();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(HomeActivity.this,
                                        getString(R.string.error)+" "+error.getMessage(),
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * One-shot read that creates the Ads record (interstitial and rewarded counters) only when it
     * is absent. SetAdsChild increments only an existing record, so this creation is what lets
     * later increments happen.
     */
    private void GetAdsChild() {
        FirebaseDatabase.getInstance().getReference()
                .child("Ads")
                .child(currentUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(!snapshot.exists()) {
                            Log.d(TAG, "Ads child not available");

                            HashMap<String, Object> adsHashMap = new HashMap<>();
                            adsHashMap.put("interstitial", nAdsShown);
                            adsHashMap.put("rewarded", 0);

                            FirebaseDatabase.getInstance().getReference()
                                    .child("Ads")
                                    .child(currentUser.getUid())
                                    .setValue(adsHashMap);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Persistent listener on the Transition record that recomputes nAdsShown and showAds on every
     * change. AdWasShown writes into this record, so each displayed ad retriggers it.
     */
    private void GetAdsShown() {
        transitionEventListener = FirebaseDatabase.getInstance().getReference()
                .child("Transition")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()) {
                            Transition transition = snapshot.getValue(Transition.class);

                            // date marks when the limit was last reached, last marks the most
                            // recent ad, and ads is the stored count.
                            String lastAdsDate = transition.getDate();
                            int storedAdsShown = transition.getAds();

                            try {
                                // With a positive count, the time since the last ad decides
                                // whether the window has expired.
                                if(storedAdsShown > 0) {
                                    String lastAdDate = transition.getLast();
                                    String format = "dd/MM/yyyy HH:mm:ss";

                                    Calendar lastAdCalTime = Calendar.getInstance();
                                    lastAdCalTime.setTime(new SimpleDateFormat(format, Locale.ENGLISH).parse(lastAdDate));

                                    Calendar currentTime = Calendar.getInstance();

                                    long diff = currentTime.getTimeInMillis() - lastAdCalTime.getTimeInMillis();

                                    // Integer division truncates. For example, 3,599,000 ms gives
                                    // 3599 s, then 59 min, then 0 hours, so the check fails;
                                    // 3,600,000 ms gives exactly 1 hour.
                                    long seconds = diff / 1000;

                                    int hours = (int) (seconds / 60) / 60;

                                    if (hours >= 1) {
                                        // An hour since the last ad resets the count. Writing ads
                                        // = 0 retriggers this listener, which then takes the
                                        // zero-count branch into CheckAdsLimitsPassed.
                                        nAdsShown = 0;
                                        showAds = true;

                                        FirebaseDatabase.getInstance().getReference()
                                                .child("Transition")
                                                .child(currentUser.getUid())
                                                .child("ads")
                                                .setValue(nAdsShown);
                                    } else {
                                        // Less than an hour since the last ad: whether ads are
                                        // allowed depends on the date field instead.
                                        CheckAdsLimitsPassed(lastAdsDate, storedAdsShown);
                                    }
                                } else {
                                    CheckAdsLimitsPassed(lastAdsDate, storedAdsShown);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                // An unparseable stored timestamp switches ads off for this
                                // session until a later snapshot parses.
                                showAds = false;
                            }
                        } else {
                            Log.d(TAG,"Ads data not available");

                            // No Transition record yet: date and last are both set one hour back,
                            // so the first check already sees at least one hour. For example,
                            // creating it at 14:30:00 stores 13:30:00.
                            Date date = Calendar.getInstance().getTime();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendar.add(Calendar.HOUR, -1);
                            date = calendar.getTime();

                            String lastAdsDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
                                    Locale.ENGLISH).format(date);

                            HashMap<String, Object> transitionHashMap = new HashMap<>();
                            transitionHashMap.put("date", lastAdsDate);
                            // The stored count is nAdsShown as it stands now, normally 0 this
                            // early. The write retriggers the listener, which then follows the
                            // zero-count path and allows ads.
                            transitionHashMap.put("ads", nAdsShown);
                            transitionHashMap.put("last", lastAdsDate);

                            FirebaseDatabase.getInstance().getReference()
                                    .child("Transition")
                                    .child(currentUser.getUid())
                                    .setValue(transitionHashMap);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Allows ads only if at least one whole hour has passed since date. In that case it adopts the
     * stored count; otherwise it blocks ads and zeroes the stored count. After AdWasShown sets
     * date to now at 15 ads, this keeps ads off for the next hour, and afterwards the count
     * resumes from 0.
     */
    private void CheckAdsLimitsPassed(String lastAdsDate, int storedAdsShown) {
        try {
            String format = "dd/MM/yyyy HH:mm:ss";

            Calendar lastAdCalTime = Calendar.getInstance();
            lastAdCalTime.setTime(new SimpleDateFormat(format, Locale.ENGLISH).parse(lastAdsDate));

            Calendar currentTime = Calendar.getInstance();

            long diff = currentTime.getTimeInMillis() - lastAdCalTime.getTimeInMillis();

            long seconds = diff/1000;

            // Same truncating hour arithmetic as in GetAdsShown, so 59 minutes and 59 seconds
            // still counts as zero hours.
            int hours = (int) (seconds/60)/60;

            if (hours >= 1) {
                nAdsShown = storedAdsShown;
                showAds = true;
            } else {
                showAds = false;

                // Inside the one-hour block the stored count is cleared, so the next window starts
                // from zero.
                FirebaseDatabase.getInstance().getReference()
                        .child("Transition")
                        .child(currentUser.getUid())
                        .child("ads")
                        .setValue(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure shows the exception text and disables ads, matching the handling in
            // GetAdsShown.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

            showAds = false;
        }
    }

    /**
     * Sends Firebase's verification mail to the signed-in user. The toast names the address shown
     * in the profile header, not the one read from FirebaseUser.
     */
    private void SendVerificationEmail() {
        currentUser.sendEmailVerification().addOnSuccessListener(unused -> {
            Log.e(TAG, "E-mail sent");

            // Whitespace is stripped from the displayed text before it is put in the toast.
            String email = UserEmail.getText().toString().trim().replace(" ","");

            Toast.makeText(HomeActivity.this,
                    getString(R.string.notice_ver_email_sent)+" "+email,
                    Toast.LENGTH_SHORT)
                    .show();
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "E-mail not sent: " + e.getMessage());

                Toast.makeText(HomeActivity.this,
                        getString(R.string.error)+" "+e.getMessage(),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Grants the daily bonus of 10 coins and 2 spins at most once per calendar day, judged by the
     * day-only date stored under "Daily Reward" for this user. It needs a connection, and the
     * progress alert stays up until one of the branches changes or dismisses it.
     */
    private void DailyReward() {

        if(internet.isConnected()) {

            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(HomeActivity.this,
                    SweetAlertDialog.PROGRESS_TYPE);
            sweetAlertDialog.setTitleText(getString(R.string.notice_please_wait));
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();

            Date currentDate = Calendar.getInstance().getTime();

            // Day-only format, so dates compare by calendar day with no time of day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

            final DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
            reference.child("Daily Reward").child(currentUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                String lastDate = snapshot.child("date").getValue(String.class);

                                try {
                                    // Formatting today and parsing it back drops the time, so both
                                    // values fall at midnight. A claim made earlier today parses
                                    // to the same instant as today, so after() is false.
                                    Date lastDay = dateFormat.parse(lastDate);
                                    String currentDateStr = dateFormat.format(currentDate);
                                    Date currentDay = dateFormat.parse(currentDateStr);

                                    // A stored date of today or later leads to the failure alert
                                    // in the else branch.
                                    if(currentDay.after(lastDay)) {

                                        if(currentDay.compareTo(lastDay) > 0) {
                                            reference.child("Users")
                                                    .child(currentUser.getUid())
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                                                            // Reads the current balances and adds the bonus, for
                                                            // example 40 coins and 3 spins become 50 and 5.
                                                            // updateChildren leaves the other profile fields
                                                            // untouched.
                                                            User user = snapshot.getValue(User.class);

                                                            int newCoins = user.getCoins() + 10;
                                                            int newSpins = user.getSpins() + 2;

                                                            HashMap<String, Object> hashMap = new HashMap<>();
                                                            hashMap.put("coins", newCoins);
                                                            hashMap.put("spins", newSpins);

                                                            reference.child("Users")
                                                                    .child(currentUser.getUid())
                                                                    .updateChildren(hashMap);

                                                            // Stores today's date, so another tap on the same
                                                            // day reaches the failure branch.
                                                            Date date = Calendar.getInstance().getTime();
                                                            String newDate = dateFormat.format(date);

                                                            HashMap<String, String> DailyRewardHashMap = new HashMap<>();
                                                            DailyRewardHashMap.put("date", newDate);

                                                            reference.child("Daily Reward")
                                                                    .child(currentUser.getUid())
                                                                    .setValue(DailyRewardHashMap)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        // The success alert appears once the date write
                                                                        // completes, whether or not that write succeeded.
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            Toast.makeText(HomeActivity.this,
                                                                                    getString(R.string.notice_daily_reward),
                                                                                    Toast.LENGTH_SHORT).show();

                                                                            sweetAlertDialog.changeAlertType
                                                                                    (SweetAlertDialog.SUCCESS_TYPE);
                                                                            sweetAlertDialog.setTitleText(getString(R.string.notice_success_title));
                                                                            sweetAlertDialog.setContentText(getString(R.string.notice_success));
                                                                            sweetAlertDialog.setConfirmButton(
                                                                                    getString(R.string.notice_got_it),
                                                                                    new SweetAlertDialog.OnSweetClickListener() {
                                                                                        @Override
                                                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                                            sweetAlertDialog.dismissWithAnimation();
                                                                                        }
                                                                                    })
                                                                                    .show();
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                            Toast.makeText(HomeActivity.this,
                                                                    getString(R.string.error)+" "+error.getMessage(),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();

                                                            sweetAlertDialog.dismissWithAnimation();
                                                        }
                                                    });
                                        }
                                    } else {

                                        sweetAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        sweetAlertDialog.setTitleText(getString(R.string.notice_failed_title));
                                        sweetAlertDialog.setContentText(getString(R.string.notice_failed));
                                        sweetAlertDialog.setConfirmButton(getString(R.string.notice_got_it), null);
                                        sweetAlertDialog.show();
                                    }
                                } catch (ParseException e) {
                                    // An unparseable stored date just closes the progress alert
                                    // without a reward or a message.
                                    e.printStackTrace();
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            } else {
                                // First use: yesterday's date is stored and only a "system busy"
                                // warning is shown. The next tap then finds a past date and grants
                                // the reward, so the very first tap never pays out.
                                Date date = Calendar.getInstance().getTime();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.add(Calendar.DATE, -1);
                                date = calendar.getTime();

                                String newDate = new SimpleDateFormat("dd/MM/yyyy",
                                        Locale.ENGLISH).format(date);

                                HashMap<String, Object> dailyRewardHashMap = new HashMap<>();
                                dailyRewardHashMap.put("date", newDate);

                                FirebaseDatabase.getInstance().getReference()
                                        .child("Daily Reward").child(currentUser.getUid())
                                        .setValue(dailyRewardHashMap);

                                sweetAlertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                sweetAlertDialog.setTitleText(getString(R.string.notice_system_busy_title));
                                sweetAlertDialog.setContentText(getString(R.string.notice_system_busy));
                                sweetAlertDialog.setConfirmButton(getString(R.string.notice_got_it),
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            Toast.makeText(HomeActivity.this,
                                    getString(R.string.error)+" "+error.getMessage(),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.error_check_internet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void AccountDisabled() {
        Toast.makeText(HomeActivity.this, getString(R.string.notice_account_disabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Completes a card action after the interstitial closes or fails to display, by switching on
     * the remembered cardId.
     */
    private void AdDismissedOrNotShownLoadActivity() {
        if(cardId == 0) {
            DailyReward();
        }
        else if(cardId == 1) {
            startActivity(new Intent(HomeActivity.this, SpinActivity.class));
        }
        else if(cardId == 2) {
            startActivity(new Intent(HomeActivity.this, WatchActivity.class));
        }
        else if(cardId == 3) {
            startActivity(new Intent(HomeActivity.this, WithdrawActivity.class));
        }
        else if(cardId == 4) {
            startActivity(new Intent(HomeActivity.this, StatusActivity.class));
        }
        else if(cardId == 5) {
            startActivity(new Intent(HomeActivity.this, AboutActivity.class));
        }
        else if(cardId == 6) {
            startActivity(new Intent(HomeActivity.this, MoreAppsActivity.class));
        }
    }

    /**
     * Runs after nAdsShown has been incremented. At 15 or more, it rewrites the whole record with
     * date and last set to now, which makes CheckAdsLimitsPassed block ads for the next hour.
     * Below 15, it updates only last and ads and keeps date unchanged.
     */
    private void AdWasShown() {
        if(nAdsShown >= 15) {
            Date date = Calendar.getInstance().getTime();
            String dateFormat = "dd/MM/yyyy HH:mm:ss";
            String currentDate = new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);

            HashMap<String, Object> transitionHashMap = new HashMap<>();
            transitionHashMap.put("date", currentDate);
            transitionHashMap.put("ads", nAdsShown);
            transitionHashMap.put("last", currentDate);

            FirebaseDatabase.getInstance().getReference()
                    .child("Transition")
                    .child(currentUser.getUid())
                    .setValue(transitionHashMap);
        } else {
            Date date = Calendar.getInstance().getTime();
            String dateFormat = "dd/MM/yyyy HH:mm:ss";
            String currentDate = new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);

            FirebaseDatabase.getInstance().getReference()
                    .child("Transition")
                    .child(currentUser.getUid())
                    .child("last")
                    .setValue(currentDate);

            FirebaseDatabase.getInstance().getReference()
                    .child("Transition")
                    .child(currentUser.getUid())
                    .child("ads")
                    .setValue(nAdsShown);
        }
    }

    /**
     * Keeps a running interstitial total in Ads/interstitial by reading the value and writing it
     * back plus one. It does nothing when the record is absent.
     */
    private void SetAdsChild() {
        FirebaseDatabase.getInstance().getReference()
                .child("Ads")
                .child(currentUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()) {
                            Ads ads = snapshot.getValue(Ads.class);

                            int nInterAdsShown = Objects.requireNonNull(ads).getInterstitial();
                            nInterAdsShown++;

                            FirebaseDatabase.getInstance().getReference()
                                    .child("Ads")
                                    .child(currentUser.getUid())
                                    .child("interstitial")
                                    .setValue(nInterAdsShown);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    void createInterstitialAd(){
        // The ad unit id comes from string resources, and this activity receives every ad
        // callback.
        interstitialAd = new MaxInterstitialAd(getString(R.string.max_interstitial_id), this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A successful load resets the backoff, so the next failure starts again at 2 seconds.
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // The counter is incremented before AdWasShown so that the write carries the new value.
        // For example, 14 becomes 15 and takes the limit branch.
        nAdsShown++;
        AdWasShown();
        SetAdsChild();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Reloading before navigating lets an ad be ready by the time the user returns to this
        // screen.
        interstitialAd.loadAd();
        AdDismissedOrNotShownLoadActivity();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // Exponential backoff of 2^min(6, attempt) seconds: 2, 4, 8, 16 and 32 seconds, then 64
        // seconds from the sixth consecutive failure on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A failed display is handled like a closed ad, so the tap still reaches its destination.
        interstitialAd.loadAd();
        AdDismissedOrNotShownLoadActivity();
    }

    @Override
    public void onAdClicked(MaxAd ad) { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        reference.child("Users").child(currentUser.getUid()).removeEventListener(userEventListener);
        reference.child("Status").child(currentUser.getUid()).removeEventListener(statusEventListener);
        reference.child("Transition").child(currentUser.getUid()).removeEventListener(transitionEventListener);
        handler.removeCallbacksAndMessages(null);
    }
}
