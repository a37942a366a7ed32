package com.elbelia.mobileapp;

import app.tender247.util.AppConstants;

/**
 * The free tender notice page of the site, opened from the guest home.
 */
public class TenderNoticeWebView extends WebViewActivity {

    @Override
    protected String getPageUrl() {
        return AppConstants.baseUrl + "TenderNotice";
    }
}
