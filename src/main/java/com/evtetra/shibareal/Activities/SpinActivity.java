/*
 * Runs a prize-wheel screen. Each spin uses up one stored spin and adds the number it lands on to
 * the user's coins. A user with no spins can earn one by watching a rewarded ad. Live Firebase
 * listeners on the user's Users, Status and Wheel nodes keep the cached spin count, the enabled
 * flag and the ad counter current, and the button handler acts only on those cached fields. A spin
 * picks a weighted slot and hands it to the wheel view; the view's selection callback writes the
 * coins, the spin decrement and a short win history back to the database. Ad callbacks count each
 * shown ad in the Wheel node, which drives an hour-long wait once 15 ads are reached, and
 * onDestroy detaches every listener and pending reload.
 */
package com.evtetra.shibareal.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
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
import com.evtetra.shibareal.Models.User;
import com.evtetra.shibareal.Models.Wheel;
import com.evtetra.shibareal.R;
import com.evtetra.shibareal.spin.SpinItem;
import com.evtetra.shibareal.spin.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SpinActivity extends AppCompatActivity implements MaxRewardedAdListener {

    private final String TAG = SpinActivity.class.getSimpleName();

    private Button BtnSpin;
    WheelView wheelView;
    private TextView UserCoins, UserSpins, TextSpins, UserWait, TimeLeft;

    private FirebaseUser currentUser;
    private DatabaseReference databaseReference;
    /**
     * nAdsShown mirrors the Wheel node's ads counter for the current window. currentSpins and
     * currentRewards are cached from the Users listener and serve as the base for the next write,
     * so each write builds on whatever value the listener last delivered.
     */
    int nAdsShown, currentSpins, currentRewards;
    /**
     * Starts false, so every tap is refused until the Status listener has delivered an enabled
     * value.
     */
    Boolean StatusEnabled = false;
    /**
     * Counts consecutive failed ad loads; it drives the backoff in onAdLoadFailed and is reset to
     * 0 in onAdLoaded.
     */
    private int retryAttempt;
    /**
     * Holds delayed ad-reload runnables; onDestroy clears them so none run after the screen is
     * gone.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so onDestroy can detach each one from its path; waitEventListener stays null until
     * CheckAdsLimitsPassed first starts a wait.
     */
    private ValueEventListener userEventListener, statusEventListener, wheelEventListener, waitEventListener;

    private MaxRewardedAd rewardedAd;
    /**
     * Wheel segments in display order; the wheel's selection index is treated as 1-based into this
     * list.
     */
    List<SpinItem> spinItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin);
        BtnSpin = findViewById(R.id.activity_spin_btn_spin);
        wheelView = findViewById(R.id.activity_spin_wheel);
        UserCoins = findViewById(R.id.activity_spin_coins);
        UserSpins = findViewById(R.id.activity_spin_spins);
        TextSpins = findViewById(R.id.activity_spin_user_spins);
        UserWait = findViewById(R.id.activity_spin_user_wait);
        TimeLeft = findViewById(R.id.activity_spin_time_left);

        // A signed-in user is required: every database path in this class is keyed by this user's
        // uid, read without a null check.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Firebase
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Add Ads
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // The init callback is empty; the rewarded ad is created right after, without waiting for
        // initialization to finish.
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

            }
        });
        // Created before the click listener is set, because the handler calls isReady on
        // rewardedAd.
        createRewardedAd();
        // User information
        GetUserInfo();
        // User Status
        GetUserStatus();
        // Ads
        GetAdsShown();
        // Spin wheel
        SpinList();

        BtnSpin.setOnClickListener((View v) -> {
            if (StatusEnabled) {
                // With no spins left, a tap shows a rewarded ad instead of spinning; the spin
                // itself is granted later in onUserRewarded.
                if (currentSpins < 1) {
                    if (rewardedAd.isReady()) {
                        rewardedAd.showAd();
                    } else {
                        Toast.makeText(SpinActivity.this, getString(R.string.notice_ad_not_ready), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    int randomIndex = getRandomIndex();
                    // The button stays disabled until the wheel reports its landed slot, which
                    // blocks a second spin while one is running.
                    BtnSpin.setEnabled(false);
                    BtnSpin.setAlpha(0.6f);
                    wheelView.startWheelWithTargetIndex(randomIndex);
                }
            } else {
                Toast.makeText(SpinActivity.this, getString(R.string.notice_account_disabled), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void GetUserInfo() {
        // Fires on every change to the user's record; it refreshes the visible coin count that
        // UpdateDataFirebase later parses, and it refreshes the cached spin and reward counts.
        userEventListener = databaseReference.child("Users")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        User user = snapshot.getValue(User.class);
                        UserCoins.setText(String.valueOf(user.getCoins()));
                        assert user != null;
                        currentSpins = user.getSpins();
                        UserSpins.setText(String.valueOf(user.getSpins()));
                        currentRewards = user.getRewards();
                        // Zero spins switches the button label to the watch-an-ad text; one or
                        // more restores the spin label. The click handler makes the same < 1
                        // check.
                        if (currentSpins < 1) {
                            String spinsText = getString(R.string.user_spins) + " " + currentSpins + " " + getString(R.string.user_spins_end);
                            TextSpins.setText(spinsText);
                            BtnSpin.setText(getString(R.string.btn_watch));
                        } else {
                            String spinsText = getString(R.string.user_spins) + " " + currentSpins + " " + getString(R.string.user_spin_end);
                            TextSpins.setText(spinsText);
                            BtnSpin.setText(getString(R.string.btn_spin));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(SpinActivity.this, getString(R.string.error) + " " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void GetUserStatus() {
        // A disabled status turns the button off and shows a notice. An enabled status only sets
        // the flag and does not touch the button's enabled state.
        statusEventListener = databaseReference.child("Status").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Status status = dataSnapshot.getValue(Status.class);
                assert status != null;
                StatusEnabled = status.getEnabled();
                if (!StatusEnabled) {
                    // Account disabled, disable spin
                    BtnSpin.setEnabled(false);
                    Toast.makeText(SpinActivity.this,
                            getString(R.string.notice_account_disabled),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void GetAdsShown() {
        // Decides whether the user may keep watching ads. If more than an hour has passed since
        // the last ad, the counter resets to 0. Otherwise CheckAdsLimitsPassed checks the time the
        // limit was last reached.
        wheelEventListener = databaseReference.child("Wheel")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Wheel wheel = snapshot.getValue(Wheel.class);
                            assert wheel != null;
                            String date = wheel.getDate();
                            int ads = wheel.getAds();
                            try {
                                // A positive count means ads were watched in this window, so the
                                // time of the most recent ad ("last") is checked first.
                                if (ads > 0) {
                                    String last = wheel.getLast();
                                    Calendar cal = Calendar.getInstance();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
                                    cal.setTime(simpleDateFormat.parse(last));
                                    Calendar cal2 = Calendar.getInstance();

                                    long differenceInMillis = cal2.getTimeInMillis() - cal.getTimeInMillis();
                                    // Integer division truncates: 59 min 59 s gives 0 hours, so no
                                    // reset happens until a full 60 minutes has passed.
                                    long differenceInHours = differenceInMillis / 1000 / 60 / 60;

                                    if (differenceInHours >= 1) {
                                        // Reset the counts, User can watch ads
                                        nAdsShown = 0;
                                        UserWait.setVisibility(View.GONE);
                                        TimeLeft.setVisibility(View.GONE);
                                        TextSpins.setVisibility(View.VISIBLE);
                                        BtnSpin.setVisibility(View.VISIBLE);
                                        // Writing 0 back to the node changes the ads value, so
                                        // this listener fires again with ads 0 and takes the
                                        // CheckAdsLimitsPassed branch.
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("Wheel").child(currentUser.getUid())
                                                .child("ads").setValue(nAdsShown);
                                    } else {
                                        CheckAdsLimitsPassed(date, ads);
                                    }
                                } else {
                                    // With no ads counted, only the limit time in "date" matters.
                                    CheckAdsLimitsPassed(date, ads);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Toast.makeText(SpinActivity.this,
                                        e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                TextSpins.setVisibility(View.GONE);
                                BtnSpin.setVisibility(View.GONE);
                            } catch (NullPointerException e) {
                                Toast.makeText(SpinActivity.this,
                                        e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                TextSpins.setVisibility(View.GONE);
                                BtnSpin.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                                Toast.makeText(SpinActivity.this,
                                        ex.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                TextSpins.setVisibility(View.GONE);
                                BtnSpin.setVisibility(View.GONE);
                            }
                        } else {
                            // First visit with no Wheel node: DataNotAvailable creates one whose
                            // times are already an hour old.
                            DataNotAvailable();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * "date" holds the time the 15-ad limit was last reached, as written by AdIsShown or backdated
     * by DataNotAvailable. If an hour has passed since then, ads are allowed; otherwise a wait
     * starts that only hides the button while the user has no spins.
     */
    private void CheckAdsLimitsPassed(String date, int ads) {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            cal.setTime(simpleDateFormat.parse(date));
            Calendar cal2 = Calendar.getInstance();

            long differenceInMillis = cal2.getTimeInMillis() - cal.getTimeInMillis();
            long differenceInHours = differenceInMillis / 1000 / 60 / 60;

            // Minutes until one hour after the given date
            long millisLeft = cal.getTimeInMillis() + 3600000L - cal2.getTimeInMillis();
            // Example: a limit reached 40 min 30 s ago gives 19 min 30 s left, which truncates to
            // 19 minutes. minutesLeft is fixed when this method runs, so the text is only
            // recomputed when this method runs again.
            long secondsLeft = millisLeft / 1000;
            long minutesLeft = secondsLeft / 60;

            if (differenceInHours >= 1) {
                // Wait period passed, User can watch ads
                nAdsShown = ads;
                UserWait.setVisibility(View.GONE);
                TimeLeft.setVisibility(View.GONE);
                TextSpins.setVisibility(View.VISIBLE);
                BtnSpin.setVisibility(View.VISIBLE);
            } else {
                // Only one wait listener is kept: the previous one is removed from the Users path
                // before a new one is added.
                if (waitEventListener != null)
                    databaseReference.child("Users").child(currentUser.getUid()).removeEventListener(waitEventListener);
                waitEventListener = FirebaseDatabase.getInstance().getReference()
                        .child("Users")
                        .child(currentUser.getUid())
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                User user = snapshot.getValue(User.class);
                                assert user != null;
                                int spins = user.getSpins();
                                // During the wait, a user who still has spins keeps the spin
                                // button; only a user with none sees the countdown.
                                if (spins < 1) {
                                    UserWait.setVisibility(View.VISIBLE);
                                    TimeLeft.setVisibility(View.VISIBLE);
                                    TextSpins.setVisibility(View.GONE);
                                    BtnSpin.setVisibility(View.GONE);
                                    String minutesText = getString(R.string.wheel_available) + " " + minutesLeft + " " + getString(R.string.available_end);
                                    String minuteText = getString(R.string.wheel_available) + " " + minutesLeft + " " + getString(R.string.available_singular_end);
                                    // The singular ending is used only when exactly 1 minute
                                    // remains; 0 and 2+ use the plural string.
                                    String time = minutesLeft != 1 ? minutesText : minuteText;
                                    TimeLeft.setText(time);
                                } else {
                                    UserWait.setVisibility(View.GONE);
                                    TimeLeft.setVisibility(View.GONE);
                                    TextSpins.setVisibility(View.VISIBLE);
                                    BtnSpin.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                            }
                        });
                // Clears the counter during the wait, so once the hour passes the user starts
                // again from 0 ads.
                databaseReference.child("Wheel").child(currentUser.getUid()).child("ads").setValue(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(SpinActivity.this,
                    e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            TextSpins.setVisibility(View.GONE);
            BtnSpin.setVisibility(View.GONE);
        }
    }

    /**
     * Seeds a new Wheel node. "date" and "last" are both set one hour back, so the listener's next
     * pass finds the hour already elapsed and shows the spin controls immediately.
     */
    private void DataNotAvailable() {
        Log.d(TAG, "Ads data not available");

        Date currentDate = Calendar.getInstance().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.HOUR, -1);
        Date hourBeforeDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        String formattedDate = simpleDateFormat.format(hourBeforeDate);

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child("Wheel").child(currentUser.getUid());

        HashMap<String, Object> map = new HashMap<>();
        map.put("date", formattedDate);
        // nAdsShown is still its default 0 here unless an ad was already displayed on this screen.
        map.put("ads", nAdsShown);
        map.put("last", formattedDate);
        // An empty history lets UpdateDataFirebase append "n," entries without a special case.
        map.put("lastwin", "");
        ref.setValue(map);
    }

    private void SpinList() {

        SpinItem spinItem = new SpinItem();
        spinItem.text = "60";
        spinItem.color = 0xffFFB469;
        spinItemList.add(spinItem);

        SpinItem spinItem2 = new SpinItem();
        spinItem2.text = "5";
        spinItem2.color = 0xffFFA347;
        spinItemList.add(spinItem2);

        SpinItem spinItem3 = new SpinItem();
        spinItem3.text = "25";
        spinItem3.color = 0xffFF8300;
        spinItemList.add(spinItem3);

        SpinItem spinItem4 = new SpinItem();
        spinItem4.text = "40";
        spinItem4.color = 0xffFFB469;
        spinItemList.add(spinItem4);

        SpinItem spinItem5 = new SpinItem();
        spinItem5.text = "100";
        spinItem5.color = 0xffFFA347;
        spinItemList.add(spinItem5);

        SpinItem spinItem6 = new SpinItem();
        spinItem6.text = "45";
        spinItem6.color = 0xffFF8300;
        spinItemList.add(spinItem6);

        SpinItem spinItem7 = new SpinItem();
        spinItem7.text = "15";
        spinItem7.color = 0xffFFB469;
        spinItemList.add(spinItem7);

        SpinItem spinItem8 = new SpinItem();
        spinItem8.text = "95";
        spinItem8.color = 0xffFFA347;
        spinItemList.add(spinItem8);

        SpinItem spinItem9 = new SpinItem();
        spinItem9.text = "10";
        spinItem9.color = 0xffFF8300;
        spinItemList.add(spinItem9);

        SpinItem spinItem10 = new SpinItem();
        spinItem10.text = "190";
        spinItem10.color = 0xffFFB469;
        spinItemList.add(spinItem10);

        SpinItem spinItem11 = new SpinItem();
        spinItem11.text = "75";
        spinItem11.color = 0xffFFA347;
        spinItemList.add(spinItem11);

        SpinItem spinItem12 = new SpinItem();
        spinItem12.text = "12";
        spinItem12.color = 0xffFF8300;
        spinItemList.add(spinItem12);

        // The list must be complete before setData, because the selection callback indexes into
        // the same list.
        wheelView.setData(spinItemList);
        // round number
        wheelView.setRound(getRandCircleRound());

        // Runs when the wheel stops. It re-enables the button and turns the landed segment's text
        // into the coin reward.
        wheelView.setLuckyRoundItemSelectedListener(new WheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void LuckyRoundItemSelected(int index) {
                BtnSpin.setEnabled(true);
                BtnSpin.setAlpha(1.0f);
                // The wheel index is 1-based: index 1 reads the first item ("60"), and index 12
                // reads "12".
                String num = spinItemList.get(index - 1).text;
                UpdateDataFirebase(Integer.parseInt(num));
            }
        });
    }

    private int getRandCircleRound() {
        // nextInt(10) yields 0..9, so the round count passed to the wheel is 15..24.
        return new Random().nextInt(10) + 15;
    }

    /**
     * Called only from onUserRewarded. It adds one spin and one to the rewards tally, both from
     * the listener's cached values, in a single updateChildren call.
     */
    private void GiveReward() {
        int spins = currentSpins + 1;
        int rewards = currentRewards + 1;
        HashMap<String, Object> userHashMap = new HashMap<>();
        userHashMap.put("spins", spins);
        userHashMap.put("rewards", rewards);
        databaseReference.child("Users")
                .child(currentUser.getUid())
                .updateChildren(userHashMap);
        Toast.makeText(SpinActivity.this, "1 " + getString(R.string.notice_spin_added), Toast.LENGTH_SHORT).show();
    }

    private void AdIsShown() {
        // Count the shown ad; at 15 the wait period starts
        ++nAdsShown;
        // Reaching 15 also stamps "date", which starts the hour-long wait in CheckAdsLimitsPassed.
        // Below 15, only "last" and the count are written.
        if (nAdsShown >= 15) {
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            String formattedDate = simpleDateFormat.format(currentDate);
            FirebaseDatabase.getInstance().getReference().child("Wheel").child(currentUser.getUid()).child("date").setValue(formattedDate);
            FirebaseDatabase.getInstance().getReference().child("Wheel").child(currentUser.getUid()).child("ads").setValue(nAdsShown);
            FirebaseDatabase.getInstance().getReference().child("Wheel").child(currentUser.getUid()).child("last").setValue(formattedDate);
        } else {
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            String formattedDate = simpleDateFormat.format(currentDate);
            FirebaseDatabase.getInstance().getReference().child("Wheel").child(currentUser.getUid()).child("last").setValue(formattedDate);
            databaseReference.child("Wheel").child(currentUser.getUid()).child("ads").setValue(nAdsShown);
        }
    }

    /**
     * Adds one to the user's rewarded-ad total under Ads in a one-time read then write. If the Ads
     * node does not exist, nothing is written.
     */
    private void SetAdsChild() {
        FirebaseDatabase.getInstance().getReference()
                .child("Ads")
                .child(currentUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Ads ads = snapshot.getValue(Ads.class);
                            int rewarded = ads.getRewarded();
                            rewarded++;
                            FirebaseDatabase.getInstance().getReference()
                                    .child("Ads")
                                    .child(currentUser.getUid())
                                    .child("rewarded")
                                    .setValue(rewarded);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Pays out a finished spin. The new coin total is the on-screen count plus the reward, and the
     * new spin count is the cached spin count minus one; both are written together. The reward is
     * then appended to the lastwin history.
     */
    private void UpdateDataFirebase(int reward) {
        // Add coins
        int coins = Integer.parseInt(UserCoins.getText().toString());
        coins = coins + reward;
        // Remove spins
        int spins = currentSpins - 1;
        HashMap<String, Object> userHashMap = new HashMap<>();
        userHashMap.put("coins", coins);
        userHashMap.put("spins", spins);

        databaseReference.child("Users")
                .child(currentUser.getUid())
                .updateChildren(userHashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(SpinActivity.this,
                            String.valueOf(reward) + " " + getString(R.string.notice_coins_added),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SpinActivity.this,
                            getString(R.string.error) + " " + Objects.requireNonNull(task.getException()).getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reads the current history once, then rewrites it with this reward appended.
        FirebaseDatabase.getInstance().getReference()
                .child("Wheel")
                .child(currentUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                String oldText = snapshot.child("lastwin")
                                        .getValue(String.class);
                                int comma = 0;
                                // Each entry ends with a comma, so the comma count equals the
                                // number of stored wins.
                                for (int i = 0; i < oldText.length(); i++) {
                                    if (oldText.charAt(i) == ',') comma++;
                                }
                                String newValue;
                                // Caps the history at 20 entries. For example, with 20 entries
                                // "5,60,...,", the oldest "5," is cut at the first comma and the
                                // new reward is appended, leaving 20.
                                if (comma >= 20) {
                                    newValue = oldText.substring(oldText.indexOf(",") + 1) + String.valueOf(reward) + ",";
                                } else {
                                    newValue = oldText + String.valueOf(reward) + ",";
                                }
                                updateLast(newValue);
                            } catch (Exception ex) {
                                Toast.makeText(SpinActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Without a Wheel node, the history starts with this single entry.
                            String newValue = String.valueOf(reward) + ",";
                            updateLast(newValue);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void updateLast(String newValue) {
        FirebaseDatabase.getInstance().getReference()
                .child("Wheel")
                .child(currentUser.getUid())
                .child("lastwin")
                .setValue(newValue);
    }

    private int getRandomIndex() {
        // nextInt(32) gives 0..31, which matches the 32 table entries. Each slot's chance is its
        // repeat count out of 32: slots 2 and 3 get 6/32 each, slots 10 to 12 get 1/32 each, and
        // slot 8 ("95") never appears, so it is never chosen.
        int rand = new Random().nextInt(32);
        int[] weightedIndexes = new int[]{
                1, 1, 1, 1,
                2, 2, 2, 2, 2, 2,
                3, 3, 3, 3, 3, 3,
                4, 4, 4, 4,
                5, 5, 5,
                6, 6,
                7, 7,
                9, 9,
                10,
                11,
                12
        };
        return weightedIndexes[rand];
    }

    // Add Ads
    void createRewardedAd() {
        // The ad is loaded once here; after that, reloads happen in onAdHidden, onAdDisplayFailed
        // and the backoff in onAdLoadFailed.
        String rewardedId = getString(R.string.max_rewarded_spin_id);
        rewardedAd = MaxRewardedAd.getInstance(rewardedId, this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    /**
     * The spin is granted only through this callback, which runs once the user has earned the
     * reward.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        GiveReward();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        retryAttempt = 0;
    }

    /**
     * An ad is counted when it is displayed, not when the reward is earned, so both counters rise
     * even if no reward follows.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        AdIsShown();
        SetAdsChild();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Each shown ad is used up, so the next one is loaded as soon as this one closes.
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // Exponential backoff capped at 64 s: attempt 1 waits 2 s, attempt 3 waits 8 s, and
        // attempts 6 and beyond wait 2^6 = 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Reloads right away so that a later tap can find a ready ad.
        rewardedAd.loadAd();
        Toast.makeText(SpinActivity.this,
                getString(R.string.notice_ad_not_ready),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DatabaseReference userReference = databaseReference.child("Users").child(currentUser.getUid());
        userReference.removeEventListener(userEventListener);
        if (waitEventListener != null)
            userReference.removeEventListener(waitEventListener);
        databaseReference.child("Status").child(currentUser.getUid()).removeEventListener(statusEventListener);
        databaseReference.child("Wheel").child(currentUser.getUid()).removeEventListener(wheelEventListener);
        // Passing null drops every pending ad-reload retry.
        handler.removeCallbacksAndMessages(null);
    }
}
