// Stand-in for the AppLovin SDK, written for this project: an ad loads at once with no network,
// shows as displayed then hidden, and is not ready again until it is loaded again.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd implements MaxAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds without a network, unlike the SDK, which can call onAdLoadFailed.
     */
    public void loadAd() {
        handler.post(() -> {
            ready = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            handler.post(() -> listener.onAdDisplayFailed(this, new MaxError() { }));
            return;
        }
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(this);
            onShown();
            listener.onAdHidden(this);
        });
    }

    // Called between displayed and hidden: a rewarded ad rewards the user here.
    void onShown() {
    }
}
