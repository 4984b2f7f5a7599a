/*
 * Lets a signed-in user turn their coin balance into a withdrawal request stored in the Firebase
 * Realtime Database. Two live listeners keep the balance fields and the account-enabled flag
 * current. The send button checks that flag, the notice checkbox and email verification before
 * either showing a rewarded ad or going straight on. Every route ends in GiveReward, which
 * disables the button and runs a chain of asynchronous checks: form fields, a black-list lookup by
 * email, then a once-per-day limit read from the user's payout record. Only when all pass is the
 * payout record overwritten, a request pushed and the balance zeroed, and every failing branch
 * re-enables the button through SetFormReset.
 */
package com.evtetra.shibareal.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtetra.shibareal.Models.Payout;
import com.evtetra.shibareal.Models.Status;
import com.evtetra.shibareal.Models.User;
import com.evtetra.shibareal.R;
import com.evtetra.shibareal.Utils.CustomTextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements the rewarded-ad listener itself, so createRewardedAd registers this activity and all
 * ad callbacks below arrive here.
 */
public class WithdrawActivity extends AppCompatActivity implements MaxRewardedAdListener
{
    private EditText UserEmail;
    private TextView UserCoins;
    private RadioGroup radioGroup, walletRadioGroup;
    private CheckBox cbNotice;
    private Button btnSend;

    FirebaseAuth mAuth;
    FirebaseUser currentUser;
    private Dialog dialog;

    /**
     * Balance copied from the Users listener; CheckFormInfo tests it against the minimum, and
     * SendRequest writes it into the request before setting it to zero.
     */
    private int coins;
    /**
     * Copied from the same Users listener and carried unchanged into both the payout record and
     * the request.
     */
    private int rewards;

    private CustomTextInputLayout UserEmailInput;
    private FirebaseDatabase mFirebaseDatabase;
    private final String TAG = "Withdraw Activity";

    /**
     * Starts false, so a click before the Status listener first delivers shows the
     * account-disabled notice instead of sending.
     */
    Boolean StatusEnabled = false;

    private MaxRewardedAd rewardedAd;
    /**
     * Consecutive load failures, used as the exponent of the retry delay in onAdLoadFailed and
     * reset to zero in onAdLoaded.
     */
    private int retryAttempt;
    /**
     * Runs the delayed ad reloads; onDestroy clears its queue so no reload fires after the screen
     * is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Both listener objects are kept so onDestroy can detach exactly the ones added in GetUserInfo
     * and GetUserStatus.
     */
    private ValueEventListener userEventListener;
    private ValueEventListener statusEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        UserCoins = findViewById(R.id.activity_withdraw_coins);
        UserEmailInput = findViewById(R.id.activity_withdraw_email_input);
        UserEmail = findViewById(R.id.activity_withdraw_email);
        radioGroup = findViewById(R.id.activity_withdraw_radio_group);
        walletRadioGroup = findViewById(R.id.activity_withdraw_radio_group_wallet);
        cbNotice = findViewById(R.id.activity_withdraw_checkbox);
        btnSend = findViewById(R.id.activity_withdraw_btn_send);
        Button btn_coinbase = findViewById(R.id.activity_withdraw_btn_coinbase);
        Button btn_binance = findViewById(R.id.activity_withdraw_btn_binance);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        mFirebaseDatabase = FirebaseDatabase.getInstance();

        // Loading dialog shown during SendRequest; it is made non-cancelable below so it cannot be
        // dismissed by back or outside taps.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_loading);

        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setCancelable(false);

        // The mediation provider is set before initialization; the init callback is empty and the
        // rewarded ad is created right after, without waiting for it.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            }
        });

        createRewardedAd();

        GetUserInfo();

        GetUserStatus();

        // Checks run in a fixed order: account enabled, notice ticked, email verified. Only when
        // all hold does the tap lead to an ad or to the request chain.
        btnSend.setOnClickListener(view ->
        {
            if (StatusEnabled)
            {
                if (cbNotice.isChecked())
                {
                    if (currentUser.isEmailVerified())
                    {
                        if (rewardedAd.isReady())
                        {
                            // The request is not started here; it starts from onUserRewarded once
                            // the ad grants the reward, or from onAdDisplayFailed.
                            rewardedAd.showAd();
                            Toast.makeText(this, getString(R.string.notice_watch_ad), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // With no ad loaded, the request goes ahead without an ad rather than
                            // blocking the user.
                            GiveReward();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.notice_verify_email), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.notice_read_and_tick), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.notice_account_disabled), Toast.LENGTH_SHORT).show();
            }
        });

        btn_coinbase.setOnClickListener(view ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.coinbase_link)));
            startActivity(intent);
        });

        btn_binance.setOnClickListener(view ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.binance_link)));
            startActivity(intent);
        });

        UserEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Typing clears any error CheckFormInfo left on the email input, such as the
                // required or black-list messages.
                if (UserEmailInput.isErrorEnabled()) {
                    UserEmailInput.setError(null);
                }

                UserEmailInput.clearEditTextColorfilter();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    /**
     * Attaches a persistent listener on Users/<uid>, so every change to that node refreshes the
     * email field, the shown coins and both balance fields.
     */
    private void GetUserInfo()
    {
        userEventListener = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot)
                    {
                        User user = snapshot.getValue(User.class);

                        // Each update overwrites whatever the user has typed into the email field
                        // with the stored address.
                        UserEmail.setText(user.getEmail());
                        coins = user.getCoins();
                        UserCoins.setText(String.valueOf(coins));
                        rewards = user.getRewards();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error)
                    {
                        Toast.makeText(WithdrawActivity.this, getString(R.string.error) + " " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        // A failed read closes the screen, since without a balance the form cannot
                        // be checked.
                        finish();
                    }
                });
    }

    /**
     * Persistent listener on Status/<uid>; its enabled flag is what the click handler tests first.
     */
    private void GetUserStatus()
    {
        statusEventListener = FirebaseDatabase.getInstance().getReference().child("Status")
                .child(currentUser.getUid())
                .addValueEventListener(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot)
                    {
                        Status status = snapshot.getValue(Status.class);

                        StatusEnabled = status.getEnabled();

                        if (!StatusEnabled)
                        {
                            btnSend.setEnabled(false);
                            Toast.makeText(WithdrawActivity.this, getString(R.string.notice_account_disabled), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error)
                    {
                        Toast.makeText(WithdrawActivity.this, getString(R.string.error) + " " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shared entry for all three routes: no ad ready, ad reward, and ad display failure. Disabling
     * the button first keeps a second tap from starting another chain while the database reads are
     * pending.
     */
    private void GiveReward()
    {
        btnSend.setEnabled(false);

        CheckFormInfo();
    }

    private void CheckFormInfo()
    {
        String email = UserEmail.getText().toString().trim().toLowerCase().replace(" ", "");
        // Both groups return View.NO_ID when nothing is selected, which the branches below test.
        int currency = radioGroup.getCheckedRadioButtonId();
        int wallet = walletRadioGroup.getCheckedRadioButtonId();

        if (TextUtils.isEmpty(email))
        {
            UserEmailInput.setError(getString(R.string.required_email));
            SetFormReset();
        }
        else if (coins < 5_000)
        {
            // Minimum balance is 5,000 coins: 4,999 stops here, 5,000 passes.
            Toast.makeText(WithdrawActivity.this, getString(R.string.error_coins), Toast.LENGTH_SHORT).show();
            SetFormReset();
        }
        else if (currency == View.NO_ID)
        {
            Toast.makeText(WithdrawActivity.this, getString(R.string.error_currency), Toast.LENGTH_SHORT).show();
            SetFormReset();
        }
        else if (wallet == View.NO_ID)
        {
            Toast.makeText(WithdrawActivity.this, getString(R.string.error_wallet), Toast.LENGTH_SHORT).show();
            SetFormReset();
        }
        else
        {
            String selectedWallet;

            // Any selected wallet id other than the first radio button maps to the second wallet
            // name.
            if (wallet == R.id.activity_withdraw_radio_binance)
                selectedWallet = "binance";
            else
                selectedWallet = "coinbase";

            // One-time query for Black List children whose email field equals the normalized
            // address; any match stops the request.
            mFirebaseDatabase.getReference().child("Black List")
                    .orderByChild("email")
                    .equalTo(email)
                    .addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot)
                        {
                            if (snapshot.getChildrenCount() > 0) {
                                UserEmailInput.setError(getString(R.string.notice_black_list));
                                SetFormReset();
                            }
                            else
                            {
                                // Captured once and reused below as the "today" side of the
                                // daily-limit comparison.
                                Date date = Calendar.getInstance().getTime();
                                // Day-precision pattern; formatting today and parsing it back
                                // drops the time of day, so both dates compared below are midnight
                                // values.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

                                FirebaseDatabase.getInstance().getReference().child("Payouts")
                                        .child(currentUser.getUid())
                                        .addListenerForSingleValueEvent(new ValueEventListener()
                                        {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot)
                                            {
                                                // No stored record means a first withdrawal: no
                                                // daily limit applies and the count starts at 1.
                                                if (snapshot.exists())
                                                {
                                                    Payout payout = snapshot.getValue(Payout.class);

                                                    String pastDate = payout.getDate();

                                                    // Count of past payouts carried forward, e.g. a
                                                    // stored 3 becomes 4 in the new record.
                                                    int npay = payout.getNpay() + 1;

                                                    try
                                                    {
                                                        Date dateBefore = dateFormat.parse(pastDate);

                                                        String currentDate = dateFormat.format(date);

                                                        Date dateAfter = dateFormat.parse(currentDate);

                                                        // Only a strictly later calendar day passes: a
                                                        // record dated yesterday is accepted, one dated
                                                        // today gets the spam notice. Parsing to dates keeps
                                                        // this right across month and year changes, where
                                                        // comparing the strings would not.
                                                        if (dateAfter.after(dateBefore) && dateAfter.compareTo(dateBefore) != 0)
                                                        {
                                                            // The payout record must be written before
                                                            // PayoutPassed, because SendRequest zeroes coins and
                                                            // rewards; in the other order the record would hold
                                                            // zeros.
                                                            SetPayoutRecord(coins, rewards, npay);

                                                            PayoutPassed(email, currency, selectedWallet);
                                                        } else
                                                        {
                                                            Toast.makeText(WithdrawActivity.this, getString(R.string.notice_avoid_spam), Toast.LENGTH_SHORT).show();

                                                            SetFormReset();
                                                        }
                                                    } catch (ParseException e)
                                                    {
                                                        e.printStackTrace();
                                                        Toast.makeText(WithdrawActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        SetFormReset();
                                                    }
                                                    catch (NullPointerException e)
                                                    {
                                                        // Reached when the stored record lacks a date, since
                                                        // parsing a null string throws this exception.
                                                        Toast.makeText(WithdrawActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        SetFormReset();
                                                    }
                                                }
                                                else
                                                {
                                                    SetPayoutRecord(coins, rewards, 1);

                                                    PayoutPassed(email, currency, selectedWallet);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError error)
                                            {
                                                Toast.makeText(WithdrawActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                                SetFormReset();
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error)
                        {
                            Log.e(TAG, error.getDetails());
                            Toast.makeText(WithdrawActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            SetFormReset();
                        }
                    });
        }
    }

    /**
     * Replaces the whole Payouts/<uid> node, so any other fields there are dropped; the date is
     * written in the same pattern CheckFormInfo parses on the next attempt.
     */
    private void SetPayoutRecord(int coins, int rewards, int npay)
    {
        Date date = Calendar.getInstance().getTime();
        String current_date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date);

        DatabaseReference PayoutReference = FirebaseDatabase.getInstance().getReference()
                .child("Payouts").child(currentUser.getUid());

        Map<String, Object> payoutMap = new HashMap<>();
        payoutMap.put("date", current_date);
        payoutMap.put("coins", coins);
        payoutMap.put("rewards", rewards);
        payoutMap.put("npay", npay);

        PayoutReference.setValue(payoutMap);
    }

    private void PayoutPassed(String email, int currency, String wallet)
    {
        String currencyName;
        // The doge radio button gives one currency name; any other checked id, including a future
        // third button, gives the other.
        if (currency == R.id.activity_withdraw_radio_doge) currencyName = "doge";
        else currencyName = "shib";

        SendRequest(email, currencyName, wallet);
    }

    /**
     * Pushes a new child under Requests/<uid>, so each request gets its own key and earlier ones
     * remain, then zeroes both balances under Users/<uid>.
     */
    private void SendRequest(String email, String currency, String wallet)
    {
        dialog.show();

        Date date = Calendar.getInstance().getTime();
        String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date);

        DatabaseReference RequestReference = FirebaseDatabase.getInstance().getReference()
                .child("Requests").child(currentUser.getUid());

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("date", currentDate);
        requestMap.put("email", email);
        requestMap.put("uid", currentUser.getUid());
        // The fields are read here, before they are set to zero below, so the request carries the
        // balance held at send time.
        requestMap.put("coins", coins);
        requestMap.put("rewards", rewards);
        requestMap.put("currency", currency);
        requestMap.put("wallet", wallet);

        RequestReference.push().setValue(requestMap);

        coins = 0;
        rewards = 0;

        // The live Users listener also receives this zero and updates the shown coins.
        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(currentUser.getUid())
                .child("coins")
                .setValue(coins);

        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(currentUser.getUid())
                .child("rewards")
                .setValue(rewards);

        // None of the writes above wait for completion, so the dialog is dismissed as soon as they
        // have been issued.
        dialog.dismiss();

        Toast.makeText(WithdrawActivity.this, getString(R.string.notice_request_sent), Toast.LENGTH_SHORT).show();

        SetFormReset();

        // Closing the screen triggers onDestroy, which detaches both database listeners.
        finish();
    }

    /**
     * Only re-enables the send button that GiveReward disabled; every failing branch of the check
     * chain calls it so the user can try again.
     */
    private void SetFormReset()
    {
        btnSend.setEnabled(true);
    }

    void createRewardedAd()
    {
        // The ad unit id comes from a string resource; registering this activity routes load,
        // display and reward events to the callbacks below.
        rewardedAd = MaxRewardedAd.getInstance(getString(R.string.max_rewarded_withdraw_id), this);
        rewardedAd.setListener(this);

        // Load the first ad
        rewardedAd.loadAd();
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        // Normal path after a watched ad: the reward starts the same request chain as a tap with
        // no ad ready.
        GiveReward();
    }

    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'

        // Reset retry attempt
        retryAttempt = 0;
    }

    /**
     * Reloading after the ad closes means a later tap finds an ad ready again.
     */
    @Override
    public void onAdHidden(final MaxAd ad)
    {
        // Rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds)

        retryAttempt++;
        // Delay doubles per failure and is capped at 2^6 seconds: attempt 1 waits 2 s, 3 waits 8
        // s, 6 and above wait 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min( 6, retryAttempt ) ));

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    /**
     * A display failure reloads for later taps but still proceeds with the request, so a broken ad
     * does not block the withdrawal.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        // Rewarded ad failed to display. Load the next ad.
        rewardedAd.loadAd();

        GiveReward();
    }

    @Override public void onAdDisplayed(final MaxAd ad) {}
    @Override public void onAdClicked(final MaxAd ad) {}
    @Override public void onRewardedVideoStarted(final MaxAd ad) {}
    @Override public void onRewardedVideoCompleted(final MaxAd ad) {}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        // Detaches through fresh references to the same paths, which is enough to match the
        // listeners added there.
        reference.child("Users").child(currentUser.getUid()).removeEventListener(userEventListener);
        reference.child("Status").child(currentUser.getUid()).removeEventListener(statusEventListener);
        // Passing null removes every pending retry runnable, so no loadAd call runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
