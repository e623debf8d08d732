/*
 * Reports whether the device is online, through one shared instance. Each call asks the system
 * connectivity service afresh, and when there is no active network the result is false.
 */
package com.lanmetra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetra.thechurchapp.TheChurchApp;

public class NetworkUtils {

    public static final NetworkUtils instance = new NetworkUtils();

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
