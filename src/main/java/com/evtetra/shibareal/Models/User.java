/*
 * Read-only profile with name, email and coin, spin and reward counts; its fields match the keys
 * DatabaseManager.putUserData writes under Users/<uid>, and it has no setters.
 */
package com.evtetra.shibareal.Models;

public class User {

    private String name;
    private String email;
    private int coins;
    private int spins;
    private int rewards;

    public User() {
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getCoins() {
        return coins;
    }

    public int getSpins() {
        return spins;
    }

    public int getRewards() {
        return rewards;
    }
}
