/*
 * Answers two questions about the active network: whether it is connected, and whether it is
 * connected over Wi-Fi.
 */
package kz.melrano.ar.Managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether over Wi-Fi.
 */
public class ConnectionManager {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
