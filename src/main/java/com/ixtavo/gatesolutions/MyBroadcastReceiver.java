/*
 * On each connectivity broadcast it reads the active network from ConnectivityManager. It passes
 * true to its listener when a network exists and is connected or connecting, and false otherwise.
 * It holds one listener only, so registering again replaces the previous one.
 */
package com.ixtavo.gatesolutions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the network's connectivity changes and tells its listener whether the device is online.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onStateChange(boolean connected);
    }

    private Listener listener;

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A broadcast that arrives before registerListener throws a NullPointerException here.
        listener.onStateChange(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }
}
