/*
 * Read-only record with a date, an ads count and a last string, the same shape as Transition.
 */
package com.evtetra.shibareal.Models;

public class Wheel {

    private String date;
    private int ads;
    private String last;

    public Wheel() {
    }

    public String getDate() {
        return date;
    }

    public int getAds() {
        return ads;
    }

    public String getLast() {
        return last;
    }
}
