/*
 * Shows a static contact screen from its layout, with an up button that closes it. onCreate sends
 * one screen-view hit through the application's tracker. onStart and onStop report the screen's
 * visibility to AnalyticsManager.
 */
package com.elbelia.mobileapp;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

public class ContactUsActivity extends AppCompatActivity {
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactus_screen);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        T247Appliction application = (T247Appliction) getApplication();
        Tracker t = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        t.setScreenName(getString(R.string.contactusHeader));
        t.send(new HitBuilder().build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow arrives as android.R.id.home. Finishing returns to the screen that started
        // this one, and true marks the event as handled.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }


}
