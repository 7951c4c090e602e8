/*
 * Passes each broadcast it receives to one static listener as a connected or offline flag computed
 * by Common.IsConnected. Nothing happens while no listener is set.
 */
package in.wellator.womenwatchesshopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * A single static slot: the last assignment replaces any earlier listener.
     */
    public static ConnectivityListener connectivityListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityListener != null) {
            connectivityListener.onNetworkConnectionChanged(Common.IsConnected(context));
        }
    }

    public interface ConnectivityListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
