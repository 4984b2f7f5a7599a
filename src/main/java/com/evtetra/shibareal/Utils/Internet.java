/*
 * Reports whether the device currently has a connected network, using the context it was built
 * with.
 */
package com.evtetra.shibareal.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Internet {

    private final Context context;

    public Internet(Context context) {
        this.context = context;
    }

    // Whether the device has a connected network
    public boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that is still
        // connecting also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
