/*
 * Forwards every connectivity broadcast to a single static listener, passing whether the active
 * network is connected at that moment. The check reaches the ConnectivityManager through
 * MainActivity.getInstance(), so it needs that instance to be available whenever a broadcast
 * arrives or isConnected is called.
 */
package com.ixtador.atncars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while no listener is set are dropped.
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    /**
     * Whether the active network is connected, read through the running MainActivity.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network (null) counts as offline, the same as a network that is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
