/*
 * Groups three static helpers that keep no state between calls. trackEvent passes an email and an
 * event type to AnalyticsIntentService as intent extras. getIpAddress scans the device's network
 * interfaces for an address of the requested family. getSearchInType works out a search mode from
 * the "Tender247" preferences through PrefsHelper.
 */
package app.tender247.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbelia.service.AnalyticsIntentService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class AnalyticsUtils {

    public static void trackEvent(Context context, String emailId, String type) {
        Intent intent = new Intent(context, AnalyticsIntentService.class);
        intent.putExtra("emailId", emailId);
        intent.putExtra("eventType", type);
        context.startService(intent);
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are visited in enumeration order and the first
            // non-loopback match wins, so on a device with several networks the result depends on
            // that order.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Only IPv6 text contains a colon, so a missing colon marks IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // drop the IPv6 zone suffix
                                int delim = sAddr.indexOf('%');
                                // For example "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no address of the requested family exists or when enumeration throws, so
        // callers get an empty string, never null.
        return "";
    }

    public static String getSearchInType(Context context) {
        String searchInType = PrefsHelper.getPref(context, "searchInType");
        String mobileLocation = PrefsHelper.getPref(context, "mobile_location");
        // The fallback is not saved, so it is worked out again on each call, and PrefsCleaner's
        // removal of "searchInType" brings it back. For example a mobile_location of "IN" gives
        // "1", while null or "us" gives "2".
        if (TextUtils.isEmpty(searchInType)) {
            if (!TextUtils.isEmpty(mobileLocation) && mobileLocation.equalsIgnoreCase("in"))
                searchInType = "1";
            else
                searchInType = "2";
        }
        return searchInType;
    }
}
