/*
 * Answers whether the device has a connected network without a Context parameter. It fetches the
 * application context through reflection and reports no network whenever either the context or the
 * connectivity service cannot be had.
 */
package com.elroto.love.blackpink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkStatus {
    private NetworkStatus() {
    }

    /**
     * @return true when the device has a connected network
     */
    @SuppressWarnings("deprecation")
    static boolean isAvailable() {
        Context context = applicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both read as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The app's context, which the platform keeps for the process; callers of isAvailable have no
     * context to hand in.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
