/*
 * Reports a user's action on a tender to the server as a background job. doWork takes the
 * notification type and tender id from its input data. It takes the mobile number, Firebase token
 * and user id from preferences, and posts all of them as JSON to the "MobileAppUserTenderActivity"
 * endpoint. Nothing is sent unless both the token and the mobile number are stored. The call is
 * only enqueued, so success is returned before the server answers, and TenderActivityCallback
 * ignores the reply.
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

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class TenderActivityWorker extends Worker {

    /**
     * Holds the context passed at construction, used to read the three stored preferences.
     */
    private final Context appContext;

    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        String mobileNo = PrefsHelper.getPref(this.appContext, "mobileNoBeforeLogin");
        String fcmToken = PrefsHelper.getPref(this.appContext, "fcmToken");
        if (!TextUtils.isEmpty(fcmToken) && !TextUtils.isEmpty(mobileNo)) {
            // Defaults to 3 when the key is absent. Unlike in PushNotificationWorker, the type is
            // sent as a JSON number rather than a string.
            int notificationType = inputData.getInt(AppConstants.notificationTypeKey, 3);
            String tenderId = inputData.getString(AppConstants.tenderIdKey);
            String userId = PrefsHelper.getPref(this.appContext, "userID");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("GCMID", fcmToken);
                jsonObject.put("MOBILENO", mobileNo);
                jsonObject.put("MODELNAME", Build.MANUFACTURER + ' ' + Build.MODEL);
                jsonObject.put("DEVICETYPE", "Android");
                jsonObject.put("NOTIFICATIONTYPE", notificationType);
                // A missing tender id or user id gives null, and org.json's put with a null value
                // removes the key, so that field is left out of the body.
                jsonObject.put("TENDERID", tenderId);
                jsonObject.put("USERID", userId);
            } catch (JSONException e) {
                // The exception is rethrown unchecked, so in this case doWork ends by throwing
                // instead of returning success.
                throw new RuntimeException(e);
            }
            OkHttpClient okHttpClient = new OkHttpClient();
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonObject.toString(), mediaType);
            okHttpClient.newCall(new Request.Builder().url(AppConstants.serviceUrl + "MobileAppUserTenderActivity").post(requestBody).build()).enqueue(new TenderActivityCallback());
        }
        return ListenableWorker.Result.success();
    }

    public TenderActivityWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.appContext = context;
    }

}
