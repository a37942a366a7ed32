/*
 * Copies eight view ids from the R class into static constants under one class.
 */
package common;

import com.elbelia.mobileapp.R;

/**
 * View ids looked up by the OTP and web-view screens.
 */
public class WebViewIds {
    /**
     * Each value is the same int as the R.id field it copies, so findViewById accepts either.
     */
    public static final int webView = R.id.webView;
    public static final int bannerViewPager = R.id.bannerViewPager;
    public static final int whatsappConsentCheckBox = R.id.whatsappConsentCheckBox;
    public static final int mobileNumberInput = R.id.mobileNumberInput;
    public static final int progressBar = R.id.progressBar;
    public static final int loginTextView = R.id.loginTextView;
    public static final int sendOtpButton = R.id.sendOtpButton;
    public static final int termsTextView = R.id.termsTextView;
}
