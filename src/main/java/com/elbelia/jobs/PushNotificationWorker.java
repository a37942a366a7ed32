/*
 * Reports a notification event for this device to the server as a background job. doWork reads the
 * mobile number and Firebase token from preferences. Only when both are set does it post a JSON
 * body to the "PusNotificationActivity" endpoint. The request is enqueued on OkHttp, so doWork
 * returns success before any answer arrives, and PushNotificationCallback discards whatever comes
 * back.
 */
package com.elbelia.jobs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class PushNotificationWorker extends Worker {

    /**
     * Holds the context passed at construction, which is used only to read preferences.
     */
    private final Context appContext;

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Data data = getInputData();
            String mobileNo = PrefsHelper.getPref(this.appContext, "mobileNoBeforeLogin");
            String fcmToken = PrefsHelper.getPref(this.appContext, "fcmToken");
            if (!TextUtils.isEmpty(mobileNo) && !TextUtils.isEmpty(fcmToken)) {
                // Type 3 is used when the input data lacks the key. The type is sent as a string,
                // for example "3".
                int notificationType = data.getInt(AppConstants.notificationTypeKey, 3);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("GCMID", fcmToken);
                jsonObject.put("MOBILENO", mobileNo);
                jsonObject.put("MODELNAME", Build.MANUFACTURER + ' ' + Build.MODEL);
                jsonObject.put("DEVICETYPE", "Android");
                jsonObject.put("NOTIFICATIONTYPE", String.valueOf(notificationType));
                OkHttpClient okHttpClient = new OkHttpClient();
                MediaType mediaType = MediaType.get("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(jsonObject.toString(), mediaType);
                okHttpClient.newCall(new Request.Builder().url(AppConstants.serviceUrl + "PusNotificationActivity").post(requestBody).build()).enqueue(new PushNotificationCallback());
            }
        } catch (Exception e) {
            // Any failure while building or enqueueing the request is only logged, and the work
            // still reports success, so it is not retried.
            e.printStackTrace();
        }
        return ListenableWorker.Result.success();
    }

    public PushNotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.appContext = context;
    }
}
