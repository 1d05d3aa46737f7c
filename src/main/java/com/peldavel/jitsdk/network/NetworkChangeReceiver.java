package com.peldavel.jitsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.peldavel.jitsdk.helper.Constants;

/**
 * Connectivity for the SDK screens. isConnected() asks the ConnectivityManager at once; the
 * receiver registers itself for connectivity changes (nothing else registers it) and tells its
 * listener, the context that created it when that context listens, whenever the state changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();
        void onNetworkUnavailable();
    }

    private final Context context;
    private NetworkStateReceiverListener listener;
    private boolean connected;

    public NetworkChangeReceiver(Context ctx) {
        // The registration is made on the application context, so it is tied to the process rather
        // than the creating activity.
        context = ctx.getApplicationContext();
        if (ctx instanceof NetworkStateReceiverListener) {
            listener = (NetworkStateReceiverListener) ctx;
        }
        // Read before registering, so the first broadcast matching this state is swallowed by the
        // check in onReceive.
        connected = isConnected();
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network counts as offline, as does a network that exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean now = isConnected();
        if (Constants.DEBUG) Log.d(TAG, "connected: " + now);
        // The sticky broadcast delivered on registration repeats the current state; only real
        // changes reach the listener.
        if (now == connected) {
            return;
        }
        // Stored before notifying, so each change is reported once, even if the listener triggers
        // another check.
        connected = now;
        if (listener != null) {
            if (now) {
                listener.onNetworkAvailable();
            } else {
                listener.onNetworkUnavailable();
            }
        }
    }
}
