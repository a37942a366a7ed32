package com.elbelia.mobileapp;

import android.app.Application;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import analytics.AnalyticsManager;
import analytics.Tracker;

import java.util.HashMap;

/**
 * Caches analytics trackers and installs a process-wide handler for uncaught exceptions.
 */
public class T247Appliction extends Application {

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /** The handler in place before this app's (the system's, which records the crash and ends the process). */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Synchronized so concurrent callers share one tracker per type. Every type is built from the
     * same ID, so types differ only as map keys.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            AnalyticsManager analytics = AnalyticsManager.getInstance(this);
            Tracker tracker = analytics.newTracker("UA-00000000-0");
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any failure here is logged and startup continues.
        try{
                com.facebook.FacebookSdk.setAutoInitEnabled(true);
                com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(true);
                com.facebook.FacebookSdk.fullyInitialize();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Replaces the default handler for every thread, so all uncaught exceptions reach
        // handleUncaughtException, which hands them on to the handler it replaced.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        Log.d("T247Appliction","handleUncaughtException call");
        // Reported before the handler below ends the process.
        FirebaseCrash.report(e);
        e.printStackTrace();

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, e);
        else
            System.exit(1); // kill off the crashed app
    }
}
