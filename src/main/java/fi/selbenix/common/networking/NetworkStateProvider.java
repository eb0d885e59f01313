/*
 * Reads connectivity from ConnectivityManager's active network info and publishes it through a
 * BehaviorSubject seeded at construction. While a default-network callback is registered, network
 * gains and losses push new states into the subject. Turning monitoring on or off also pushes the
 * current state. The subject is written from system callback threads and from callers, while the
 * monitoring flag is guarded by this object's lock.
 */
package fi.selbenix.common.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import fi.selbenix.common.Log;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

/**
 * Tells whether the device is online. While monitoring is enabled, connectionListener emits the
 * connection state on every change of the default network.
 */
public class NetworkStateProvider {

    /**
     * Null when the system service is missing; every use checks for it, and then the provider
     * reports offline and cannot monitor.
     */
    private final ConnectivityManager mConnectivityManager;
    /**
     * Keeps the latest state so a new subscriber gets it at once.
     */
    private final BehaviorSubject<Boolean> mConnectionSubject;
    /**
     * Non-null exactly while a callback is registered; read and written only under this object's
     * lock.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public NetworkStateProvider(Context context) {
        this(context, false);
    }

    public NetworkStateProvider(Context context, boolean monitoringEnabled) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must exist before setMonitoringEnabled runs, since that pushes into the subject.
        mConnectionSubject = BehaviorSubject.createDefault(isInternetConnectionAvailable());
        setMonitoringEnabled(monitoringEnabled);
    }

    public boolean isInternetConnectionAvailable() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = activeNetworkInfo();
        // Ethernet counts as Wi-Fi here; a connected mobile network gives false.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** The current connection state, then each change while monitoring is enabled. */
    public Observable<Boolean> getConnectionListener() {
        // Drops repeats, so true from onAvailable followed by true from a monitoring change
        // reaches subscribers once.
        return mConnectionSubject.distinctUntilChanged();
    }

    public synchronized boolean getMonitoringEnabled() {
        return mNetworkCallback != null;
    }

    public synchronized void setMonitoringEnabled(boolean enabled) {
        // Returns early when there is no manager or the requested state already holds, so repeated
        // enabling registers only one callback.
        if (mConnectivityManager == null || enabled == (mNetworkCallback != null)) {
            return;
        }
        if (enabled) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The default network just became available, so online is pushed without
                    // querying.
                    mConnectionSubject.onNext(true);
                }

                @Override
                public void onLost(Network network) {
                    // Re-reads the state rather than pushing false, since another network may
                    // still be active.
                    mConnectionSubject.onNext(isInternetConnectionAvailable());
                }
            };
            try {
                mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } catch (RuntimeException e) {
                Log.warn("Could not monitor the network state", e);
                // On failure monitoring stays off, and getMonitoringEnabled reports false.
                mNetworkCallback = null;
            }
        } else {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (RuntimeException e) {
                Log.warn("Could not stop monitoring the network state", e);
            }
            // Cleared even if unregistering failed, so monitoring reads as off and can be enabled
            // again.
            mNetworkCallback = null;
        }
        // Pushed after each monitoring change, so subscribers see the state even if no callback
        // fires.
        mConnectionSubject.onNext(isInternetConnectionAvailable());
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo activeNetworkInfo() {
        // Null when there is no manager or no active network; both callers treat null as offline.
        return mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
    }
}
