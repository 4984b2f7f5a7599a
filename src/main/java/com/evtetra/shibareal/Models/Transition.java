/*
 * Read-only record of a date, an ads count and a last timestamp, matching the Transition/<uid>
 * record.
 */
package com.evtetra.shibareal.Models;

public class Transition {

    private String date;
    private int ads;
    private String last;

    public Transition() {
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
