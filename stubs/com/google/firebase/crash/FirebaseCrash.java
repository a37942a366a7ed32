// Stand-in for the retired Firebase crash reporter (no longer served): it logs the report locally.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "crash report", throwable);
    }
}
