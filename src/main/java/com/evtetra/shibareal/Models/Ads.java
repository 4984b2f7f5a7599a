/*
 * Holds a user's interstitial and rewarded ad counts as read from the Ads record.
 */
package com.evtetra.shibareal.Models;

public class Ads {

    private int interstitial;
    private int rewarded;

    public Ads() {
    }

    public int getInterstitial() {
        return interstitial;
    }

    public int getRewarded() {
        return rewarded;
    }
}
