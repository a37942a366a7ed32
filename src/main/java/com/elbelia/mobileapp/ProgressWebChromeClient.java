/*
 * Dismisses the given progress dialog when a WebView reports its page load has reached 100
 * percent, so the dialog covers only the loading phase.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressWebChromeClient extends WebChromeClient {

    final ProgressDialog progressDialog;

    ProgressWebChromeClient(ProgressDialog dialog) {
        this.progressDialog = dialog;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            this.progressDialog.dismiss();
        }

    }
}
