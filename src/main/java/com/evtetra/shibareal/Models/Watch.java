/*
 * Read-only value holding a single date string.
 */
package com.evtetra.shibareal.Models;

public class Watch {

    private String date;

    public Watch() {
    }

    public String getDate() {
        return date;
    }
}
