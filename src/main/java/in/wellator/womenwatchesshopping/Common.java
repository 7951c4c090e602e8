/*
 * Static helpers for the shop's launcher activity: a check of the active network, a check of
 * whether any foreground process lists this package, a one-time request to pin a home-screen
 * shortcut, and a toggle for the connection message view. The shortcut request is guarded by a
 * "ShortCut" flag in the app's private preferences, so it runs at most once while that flag stays
 * set. ShowErrorMessage is an instance method that switches to the UI thread itself, so callers on
 * any thread can use it.
 */
package in.wellator.womenwatchesshopping;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.view.View;

import java.util.List;

class Common {

    /**
     * Returns false when there is no ConnectivityManager or no active network. Otherwise it
     * reports whether the active network is connected, so a network that is still connecting
     * counts as offline.
     */
    static boolean IsConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns false only when a process marked IMPORTANCE_FOREGROUND lists this app's package. A
     * null process list, or only background or cached processes, yields true.
     */
    static boolean isAppIsInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    static void CreateShortCut(Activity activity) {
        // The preferences file is named after the package. The flag written after the pin request
        // makes later calls return here at once, whether or not the user accepted the pin.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("ShortCut", false)) {
            return;
        }
        Intent intent = new Intent(activity, WebviewActivity.class);
        // Shortcut intents must carry an action, or building the shortcut fails.
        intent.setAction(Intent.ACTION_MAIN);
        // The package name is used as the shortcut id, so a repeated request refers to the same
        // shortcut.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, activity.getPackageName())
                .setShortLabel(LGString.APP_NAME)
                .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
        sharedPreferences.edit().putBoolean("ShortCut", true).apply();
    }

    /**
     * Shows the ConnectionMessage view when isConnected is false and hides it (GONE) when true.
     * The change is posted to the UI thread because network callbacks may arrive on other threads.
     */
    void ShowErrorMessage(final Activity activity, final boolean isConnected) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View connectionMessage = activity.findViewById(R.id.ConnectionMessage);
                connectionMessage.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            }
        });
    }
}
