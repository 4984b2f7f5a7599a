/*
 * Shows the signed-in user's coin balance and offers a rewarded video ad that can be watched at
 * most once per hour, crediting coins when the ad reports a reward. onCreate starts ad loading and
 * attaches three realtime database listeners, one each for the user's coins, account status and
 * last-watch time. Those listeners drive the screen: the coins value feeds the reward arithmetic,
 * a disabled status disables the button, and the watch timestamp hides or shows the button. A
 * reward writes new coins and a new timestamp, and those writes feed back through the same
 * listeners. onDestroy detaches the listeners and drops pending ad retries.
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
import androidx.appcompat.widget.Toolbar;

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
import com.evtetra.shibareal.Models.Status;
import com.evtetra.shibareal.Models.User;
import com.evtetra.shibareal.Models.Watch;
import com.evtetra.shibareal.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own MaxRewardedAdListener, so every ad callback below belongs to the single
 * rewardedAd created in createRewardedAd.
 */
public class WatchActivity extends AppCompatActivity implements MaxRewardedAdListener {

    Toolbar toolbar;
    TextView UserCoins;
    TextView UserWait;
    TextView TimeLeft;
    Button BtnWatch;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference databaseReference;
    private MaxRewardedAd rewardedAd;
    private int retryAttempt;
    private final Handler handler = new Handler();
    /**
     * The listeners are kept in fields only so onDestroy can detach them from the same database
     * paths.
     */
    private ValueEventListener userEventListener, statusEventListener, watchEventListener;
    /**
     * Last coin balance read from the database; UpdateDataFirebase adds the reward to this cached
     * value rather than reading the balance again.
     */
    private int coins;
    private final String TAG = "WatchActivity";

    /**
     * Set from the Status record; after it turns false the button is disabled and nothing in this
     * class enables it again.
     */
    Boolean StatusEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);

        toolbar = findViewById(R.id.activity_watch_toolbar);
        UserCoins = findViewById(R.id.activity_watch_coins);
        UserWait = findViewById(R.id.activity_watch_user_wait);
        TimeLeft = findViewById(R.id.activity_watch_time_left);
        BtnWatch = findViewById(R.id.activity_watch_btn_watch);

        setSupportActionBar(toolbar);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // The mediation provider is set before initializeSdk, and the empty callback means nothing
        // here waits for initialization to finish.
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            }
        } );

        // createRewardedAd must run before the click listener is set, because the listener
        // dereferences rewardedAd without a null check.
        createRewardedAd();
        GetUserInfo();
        GetUserStatus();
        GetWatchData();

        // Shows the ad only when one has loaded; otherwise the user gets a notice and a retry is
        // left to the load callbacks.
        BtnWatch.setOnClickListener(v -> {
            if (rewardedAd.isReady()) {
                rewardedAd.showAd();
            } else {
                Toast.makeText(WatchActivity.this, getString(R.string.notice_ad_not_ready), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void GetUserInfo() {
        // Fires once with the current value and again on every change, so the coin write made
        // after a reward refreshes both the label and the cached coins.
        userEventListener = databaseReference.child("Users").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                coins = user.getCoins();
                UserCoins.setText(String.valueOf(coins));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(WatchActivity.this, getString(R.string.error) + " " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void GetUserStatus() {
        // The button is disabled whenever the Status record says enabled is false, regardless of
        // what the watch listener shows.
        statusEventListener = databaseReference.child("Status").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Status status = snapshot.getValue(Status.class);
                StatusEnabled = status.getEnabled();

                if (!StatusEnabled) {
                    BtnWatch.setEnabled(false);
                    Toast.makeText(WatchActivity.this, getString(R.string.notice_account_disabled), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void GetWatchData() {
        // The bonus is gated by the stored last-watch time, so any write to this path re-runs the
        // logic below.
        watchEventListener = databaseReference.child("Watch").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Watch watch = snapshot.getValue(Watch.class);
                    String lastWatchDateStr = watch.getDate();

                    try {
                        Calendar lastWatchDate = Calendar.getInstance();
                        // The pattern must match the one used by UpdateWatchData and the no-record
                        // branch, or parse throws and the catch hides the button.
                        lastWatchDate.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).parse(lastWatchDateStr));

                        Calendar currentDate = Calendar.getInstance();

                        // Integer division truncates, so 59 minutes gives 0 hours and still counts
                        // as waiting; waiting ends once a full hour has passed.
                        long differenceInHours = (currentDate.getTimeInMillis() - lastWatchDate.getTimeInMillis()) / 1000 / 60 / 60;
                        // Time until one hour after the last watch; for example, last watch
                        // 10:00:00 and now 10:20:00 gives 2400000 ms, which is 40 minutes.
                        long millisLeft = (lastWatchDate.getTimeInMillis() + 3600000) - currentDate.getTimeInMillis();
                        long minLeft = millisLeft / 1000 / 60;
                        String availableText;

                        // Picks the singular string only for exactly one minute, including when
                        // the seconds have been truncated down to one.
                        if (minLeft == 1) {
                            availableText = getString(R.string.bonus_available) + " " + minLeft + " " + getString(R.string.available_singular_end);
                        } else {
                            availableText = getString(R.string.bonus_available) + " " + minLeft + " " + getString(R.string.available_end);
                        }

                        if (differenceInHours < 1) {
                            UserWait.setVisibility(View.VISIBLE);
                            TimeLeft.setVisibility(View.VISIBLE);
                            BtnWatch.setVisibility(View.GONE);

                            TimeLeft.setText(availableText);
                        } else {
                            UserWait.setVisibility(View.GONE);
                            TimeLeft.setVisibility(View.GONE);
                            BtnWatch.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Toast.makeText(WatchActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        BtnWatch.setVisibility(View.GONE);
                    }
                } else {
                    // No record yet: store a time one hour back so the bonus is available right away
                    Log.d(TAG, "Data not available");
                    Date currentTime = Calendar.getInstance().getTime();
                    Calendar hourBefore = Calendar.getInstance();
                    hourBefore.setTime(currentTime);
                    hourBefore.add(Calendar.HOUR, -1);
                    Date oneHourBackTime = hourBefore.getTime();
                    String oneHourBackTimeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(oneHourBackTime);

                    DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference().child("Watch").child(currentUser.getUid());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("date", oneHourBackTimeStr);
                    // Writing this record triggers the listener again with data present, which
                    // then runs the parse branch and shows the button.
                    dbRef.setValue(map);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void UpdateDataFirebase(int reward) {
        // The new total comes from the cached coins, so it depends on GetUserInfo having delivered
        // a value before the reward arrives.
        int newAmount = coins + reward;

        HashMap<String, Object> map = new HashMap<>();
        map.put("coins", newAmount);

        // updateChildren changes only the coins field and leaves the user's other fields alone.
        databaseReference.child("Users")
                .child(currentUser.getUid())
                .updateChildren(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()) {
                            Toast.makeText(WatchActivity.this, String.valueOf(reward) + " " + getString(R.string.notice_coins_added), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WatchActivity.this, getString(R.string.error) + " " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void UpdateWatchData() {
        Date currentTime = Calendar.getInstance().getTime();
        // Uses the same pattern and Locale.ENGLISH as the parser so the stored string can be read
        // back.
        String currentTimeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(currentTime);

        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference().child("Watch").child(currentUser.getUid());
        HashMap<String, Object> map = new HashMap<>();
        map.put("date", currentTimeStr);
        // Replacing the record triggers the watch listener, which hides the button and starts the
        // one-hour countdown.
        dbRef.setValue(map);
    }

    void createRewardedAd() {
        // The ad unit id comes from string resources, and loading starts at once so an ad may be
        // ready by the time the user taps.
        rewardedAd = MaxRewardedAd.getInstance( getString(R.string.max_rewarded_watch_id), this );
        rewardedAd.setListener( this );

        rewardedAd.loadAd();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Credits 50 coins and then stamps the watch time; both writes are started without waiting
        // for each other.
        UpdateDataFirebase(50);
        UpdateWatchData();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Resetting the counter makes the next failure sequence start again from the shortest
        // delay.
        retryAttempt = 0;
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Loads the next ad once the current one is closed, because a shown ad cannot be shown
        // again.
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt ++;
        // Delay is 2 to the power of the attempt count, capped at 6: attempts 1, 2 and 3 wait 2, 4
        // and 8 seconds, and attempt 6 or later waits 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        // Runs on the handler so onDestroy can cancel a retry that is still pending.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure uses up this ad, so a new load starts before the user is told no ad is
        // ready.
        rewardedAd.loadAd();
        Toast.makeText(this, getString(R.string.notice_ad_not_ready), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching uses the same child paths as the add calls, since a listener is removed only
        // from the reference it was added to.
        databaseReference.child("Users").child(currentUser.getUid()).removeEventListener(userEventListener);
        databaseReference.child("Status").child(currentUser.getUid()).removeEventListener(statusEventListener);
        databaseReference.child("Watch").child(currentUser.getUid()).removeEventListener(watchEventListener);
        // A null token clears every pending callback, including any delayed ad reload.
        handler.removeCallbacksAndMessages(null);
    }
}
