/*
 * Answers connectivity questions from the active network's info; every method returns false while
 * context is unset or the service is unavailable.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The system's connectivity state, read through the application context that the audio cache
 * service hands over when it starts.
 */
final class NetworkUtils
{
    /**
     * Set from outside before use; nothing in this class assigns it.
     */
    static Context context;

    private NetworkUtils() { }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected()
    {
        NetworkInfo network = activeNetwork();
        // No active network counts as not connected.
        return network != null && network.isConnected();
    }

    /**
     * Downloads wait while there is no connection or the connection is roaming.
     */
    static boolean canDownload()
    {
        NetworkInfo network = activeNetwork();
        // Unlike isConnected, a connected roaming network also returns false here.
        return network != null && network.isConnected() && !network.isRoaming();
    }
}
