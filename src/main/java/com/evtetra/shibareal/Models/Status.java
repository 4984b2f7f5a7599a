/*
 * Read-only account status: an enabled flag and a reason, as Status/<uid> stores them.
 */
package com.evtetra.shibareal.Models;

public class Status {

    private boolean enabled;
    private String reason;

    public Status() {
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getReason() {
        return reason;
    }
}
