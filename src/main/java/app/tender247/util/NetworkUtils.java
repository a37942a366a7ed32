/*
 * Reports whether the legacy mobile or Wi-Fi network type is in the CONNECTED state. Mobile is
 * checked first, and Wi-Fi only when mobile is not connected; no other transport type is checked.
 */
package app.tender247.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo can return null when the device lacks that network type, hence the
            // null checks.
            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED) {
                isConnected = true;
            } else {
                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED)
                    isConnected = true;
            }
            return isConnected;
        } catch (Exception e) {
            e.printStackTrace();
            return isConnected;
        }
    }
}
