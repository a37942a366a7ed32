/*
 * On IntentService's worker thread, builds a JSON body from the DeviceType string resource and the
 * "emailId" and "eventType" extras. It then posts that body to the lead-tracking method through
 * ApiClient.
 */
package com.elbelia.service;

import android.app.IntentService;
import android.content.Intent;

import com.elbelia.mobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.tender247.util.AppConstants;

/**
 * Reports an app event (AnalyticsUtils.trackEvent) as a lead activity, off the main thread. The
 * reply is not read.
 */
public class AnalyticsIntentService extends IntentService {

    public AnalyticsIntentService() {
        super("AnalyticsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JSONObject json = new JSONObject();
        // A failed put is only logged, and the post still goes out with the keys added so far. A
        // missing extra is null, and put with a null value leaves that key out.
        try {
            json.put("DeviceType", getString(R.string.DeviceType));
            json.put("EMAILID", intent.getStringExtra("emailId"));
            json.put("ATTAMPTFROM", intent.getStringExtra("eventType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient().post(AppConstants.leadActivityTrackingMethod, json.toString());
    }
}
