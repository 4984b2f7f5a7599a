/*
 * Read-only value holding a date string and an npay integer.
 */
package com.evtetra.shibareal.Models;

public class Payout {

    private String date;
    private int npay;

    public Payout() {
    }

    public String getDate() {
        return date;
    }

    public int getNpay() {
        return npay;
    }
}
