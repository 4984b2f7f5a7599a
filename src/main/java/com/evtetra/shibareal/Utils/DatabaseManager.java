/*
 * Writes a user's whole profile to the realtime database in a single call.
 */
package com.evtetra.shibareal.Utils;

import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

public class DatabaseManager {

    // Writes the Users/<uid> record that Home, Spin, Watch, Withdraw and More apps read
    public static void putUserData(String email, String name, String uid, int coins, int spins, int rewards) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("email", email);
        map.put("coins", coins);
        map.put("spins", spins);
        map.put("rewards", rewards);
        // setValue replaces the whole Users/<uid> node with these five keys and returns without
        // waiting for the write to finish.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).setValue(map);
    }
}
