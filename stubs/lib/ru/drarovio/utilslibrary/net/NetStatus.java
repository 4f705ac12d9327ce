/*
 * Stand-in for net.NetStatus of the maker's own library ru.drarovio.utilslibrary, which no registry
 * serves: only the member the app calls, written from its caller.
 */
package ru.drarovio.utilslibrary.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {

    /** True when the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
