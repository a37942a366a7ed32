// Stand-in for the Facebook SDK's start-up switches: the SDK is an outside service, not rebuilt here.
package com.facebook;

public class FacebookSdk {

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }
}
