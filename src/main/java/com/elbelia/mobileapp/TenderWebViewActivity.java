/*
 * Loads the URL from the "url" extra into a WebView, with a progress dialog that
 * ProgressWebChromeClient dismisses at full progress. When the intent also marks a notification
 * launch, a one-time WorkManager request carrying the notification type is queued for
 * PushNotificationWorker. Views are fetched through findCachedViewById, which keeps each found
 * view in viewCache. Without a "url" extra the activity closes at once.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;

import com.elbelia.jobs.PushNotificationWorker;

import common.WebViewIds;

import java.util.LinkedHashMap;
import java.util.Map;

import app.tender247.util.AppConstants;

import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;

public final class TenderWebViewActivity extends AppCompatActivity {

    /**
     * Maps view ids to views in insertion order; it is filled only by findCachedViewById.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * notificationType reaches PushNotificationWorker under the notificationTypeKey key.
     */
    private void enqueuePushWork(int notificationType) {
        // The type is stored as an int in the worker's input Data, and the request is queued once
        // with no constraints set here.
        Data input = (new Data.Builder()).putInt(AppConstants.notificationTypeKey, notificationType).build();
        WorkManager workManager = WorkManager.getInstance(this);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushNotificationWorker.class).setInputData(input).build();
        workManager.enqueue(workRequest);
    }

    // Looks a view up once and keeps it cached by its id
    public View findCachedViewById(int id) {
        // A cache miss falls back to findViewById; a null result is not stored, so a later call
        // looks it up again.
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                cache.put(id, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    /**
     * Order matters: settings and the chrome client are set before loadUrl so the first progress
     * updates reach the dialog.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tender_web_view);
        String url;
        // A present but null or empty "url" extra is caught below; a missing one ends the activity
        // in the outer else.
        if (this.getIntent().hasExtra("url")) {
            url = this.getIntent().getStringExtra("url");
            boolean empty = true;
            if (url != null) {
                if (url.length() != 0) {
                    empty = false;
                }
            }
            // Wide viewport together with overview mode makes pages lay out at their own width and
            // then zoom out to fit the screen.
            if (!empty) {
                ((WebView) this.findCachedViewById(WebViewIds.webView)).getSettings().setLoadWithOverviewMode(true);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).getSettings().setUseWideViewPort(true);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).getSettings().setBuiltInZoomControls(false);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).getSettings().setJavaScriptEnabled(true);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).getSettings().setDomStorageEnabled(true);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).clearHistory();
                ((WebView) this.findCachedViewById(WebViewIds.webView)).clearCache(true);
                // Unlike the dialogs in the list screens, this one keeps the default cancelable
                // setting, so back can dismiss it while loading.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                ((WebView) this.findCachedViewById(WebViewIds.webView)).setWebChromeClient(new ProgressWebChromeClient(progressDialog));
                ((WebView) this.findCachedViewById(WebViewIds.webView)).loadUrl(url);
                ((WebView) this.findCachedViewById(WebViewIds.webView)).computeScroll();
            } else {
                // finish() does not end onCreate, so the notification handling below still runs
                // for an empty url.
                this.finish();
            }

            Intent intent = this.getIntent();
            if (intent != null) {
                if (intent.hasExtra(AppConstants.isNotificationKey)) {
                    boolean isNotification = intent.getBooleanExtra(AppConstants.isNotificationKey, false);
                    // When the type extra is absent, the worker receives 9.
                    int notificationType = intent.getIntExtra(AppConstants.notificationTypeKey, 9);

                    // Work is queued only when the notification extra is present and true;
                    // failures to enqueue are printed and ignored.
                    if (isNotification) {
                        try {
                            this.enqueuePushWork(notificationType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // No "url" extra at all: the screen closes and no notification work is queued.
            this.finish();
        }
    }
}
