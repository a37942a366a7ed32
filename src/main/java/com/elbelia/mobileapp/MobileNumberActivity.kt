/*
 * Runs a phone-number sign-in screen. A typed mobile number is checked for length, then posted as
 * JSON with device details, the saved push token and a WhatsApp consent flag to the
 * "UserAgentMobileInfo" endpoint. A reply whose status_code reads "200" opens MobileNoOTPActivity
 * with the number; any other reply shows a server-error alert. While the screen is resumed, a
 * Timer posts a banner advance to the main thread every three seconds, and onPause cancels it.
 * onCreate also turns two phrases of the terms text into links that open TenderWebViewActivity,
 * and fetches a Firebase messaging token only when none is saved.
 */
package com.elbelia.mobileapp

import app.adapter.OtpImageAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import alert.AlertUtil
import common.WebViewIds
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import api.ApiClient
import org.json.JSONException
import org.json.JSONObject
import app.tender247.util.PrefsHelper

class MobileNumberActivity : AppCompatActivity() {

    /**
     * Replaced by a new Timer on every onResume and cancelled in onPause, so only one timer ticks
     * while the screen is visible.
     */
    private var bannerTimer: Timer? = null
    /**
     * Used both as the first delay and as the repeat period, in milliseconds.
     */
    private val bannerIntervalMs = 3000L

    private fun startBannerTimer() {
        // TimerTask.run executes on the Timer's own background thread, so each tick is handed to
        // the main looper because advanceBanner touches views.
        val handler = Handler(Looper.getMainLooper())

        bannerTimer = Timer()
        bannerTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post { advanceBanner() }
            }
        }, bannerIntervalMs, bannerIntervalMs)
    }

    // Moves to the next banner page, wrapping back to the first after the third
    private fun advanceBanner() {
        val vp = findViewById<ViewPager2>(WebViewIds.bannerViewPager)
        // From page 1 this gives 2, and from page 2 it gives 0. The adapter's item count is not
        // consulted here.
        val next = if (vp.currentItem == 2) 0 else vp.currentItem + 1
        vp.setCurrentItem(next, true)
    }

    private fun openOtpScreen(mobileNo: String) {
        val intent = Intent(this, MobileNoOTPActivity::class.java)
        intent.putExtra("mobileNo", mobileNo)
        // The checkbox is read again here, at navigation time, rather than passed in from the
        // request.
        intent.putExtra("whatsappConsent", findViewById<CheckBox>(WebViewIds.whatsappConsentCheckBox).isChecked)
        startActivity(intent)
    }

    /**
     * Its signature matches View.OnClickListener, so onCreate can pass it as a method reference.
     */
    private fun openLoginScreen(v: View) {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Called when the "Send OTP" button is clicked.
     * It hides the keyboard, validates the number and launches the OTP request.
     */
    private fun onSendOtpClick(view: View?) {
        // The keyboard is hidden only when a view, and so a window token, is available.
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        val mobileNoEditText = findViewById<EditText>(WebViewIds.mobileNumberInput)
        val mobileNumber = mobileNoEditText.text.toString()

        // When validation fails, validateMobileNumber has already shown its toast and no request
        // is made.
        if (validateMobileNumber(mobileNumber)) {
            // Runs on the main dispatcher so the spinner and checkbox can be touched directly.
            // sendOtpApi moves the network call to IO itself.
            GlobalScope.launch(Dispatchers.Main) {
                setLoadingVisible(true)
                val whatsAppConsent = findViewById<CheckBox>(WebViewIds.whatsappConsentCheckBox).isChecked

                startOtpFlow(mobileNumber, whatsAppConsent)
            }
        }
    }

    // Store FCM token when task completes
    private fun storeFcmToken(task: Task<String>) {
        try {
            // task.result throws when the fetch failed. The catch only logs it, the pref stays
            // empty, and onCreate asks for a token again on the next launch.
            val token = task.result
            if (!TextUtils.isEmpty(token)) {
                PrefsHelper.savePref(this, "fcmToken", token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun startOtpFlow(phoneNumber: String, whatsappConsent: Boolean) {
        // Suspends until sendOtpApi returns the raw reply body.
        val responseString = GlobalScope.async(Dispatchers.Main) {
            sendOtpApi(phoneNumber, whatsappConsent)
        }.await()

        // A body that is not JSON (an empty one when the request failed) is a reply without a code.
        val response = try { JSONObject(responseString) } catch (e: JSONException) { JSONObject() }

        // Hide loading indicator
        setLoadingVisible(false)

        // optString gives "" for a missing key, so the empty object from an unparsable body takes
        // the alert branch. A numeric 200 is turned into "200" and also matches.
        if (response.optString("status_code").equals("200", ignoreCase = true)) {
            Toast.makeText(this, "OTP sent successfully.", Toast.LENGTH_LONG).show()
            openOtpScreen(phoneNumber)
        } else {
            AlertUtil.showAlert(getString(R.string.msg_server_error), this)
        }
    }

    private suspend fun sendOtpApi(mobileNumber: String, whatsAppConsent: Boolean): String {
        // On a first launch this may still be unset, because the token fetch started in onCreate
        // completes asynchronously.
        val fcmToken = PrefsHelper.getPref(applicationContext, "fcmToken")

        val requestObject = JSONObject().apply {
            put("DEVICETYPE", "Android")
            put("OSVERSION", Build.VERSION.RELEASE)
            put("MODELNAME", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("GCMID", fcmToken)
            put("MOBILENO", mobileNumber)
            // This screen only sends the first request, never a resend.
            put("ISRESEND", false)
            put("ISWHATSAPPCONSENT", whatsAppConsent)
        }

        // ApiClient.post is called on an IO thread so the main thread is not blocked while waiting
        // for the reply.
        return withContext(Dispatchers.IO) {
            ApiClient().post("UserAgentMobileInfo", requestObject.toString())
        }
    }

    private fun setupViewPager() {
        val adapter = OtpImageAdapter(this)
        val vp = findViewById<ViewPager2>(WebViewIds.bannerViewPager)
        vp.adapter = adapter
        // This runs in onCreate, before onResume starts the timer that pages through it.
        vp.orientation = ViewPager2.ORIENTATION_HORIZONTAL
    }

    private fun openWebViewActivity(url: String) {
        val intent = Intent(this, TenderWebViewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    /**
     * Shows or hides the loading ProgressBar.
     */
    private fun setLoadingVisible(visible: Boolean) {
        findViewById<ProgressBar>(WebViewIds.progressBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Validates the entered mobile number.
     *
     * @return True if the number is valid (10 digits), false otherwise.
     */
    private fun validateMobileNumber(mobileNumber: String): Boolean {
        // The first matching branch wins. "" gives the empty message, while "98765" (5 chars) or a
        // 13-character number with a country prefix gives the second message. Only the length is
        // checked here.
        val error = when {
            mobileNumber.isEmpty() -> "Please enter mobile number."
            mobileNumber.length != 10 -> "Please enter mobile number without country code. i.e. 98765*****"
            else -> null
        }

        if(error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_number)

        findViewById<TextView>(WebViewIds.loginTextView).setOnClickListener(this::openLoginScreen)
        findViewById<Button>(WebViewIds.sendOtpButton).setOnClickListener(this::onSendOtpClick)

        setupViewPager()

         // LinkMovementMethod is what routes taps on this TextView to the ClickableSpans set
         // below.
         findViewById<TextView>(WebViewIds.termsTextView).movementMethod = LinkMovementMethod.getInstance()
         findViewById<TextView>(WebViewIds.termsTextView).isClickable = true

        val fullText = "By clicking on you agree to our Terms & Conditions & Privacy policy"
        val spannable = SpannableString(fullText)

        val termsText = "Terms & Conditions"
        val privacyText = "Privacy policy"

        // indexOf finds the first occurrence, and the span covers start up to, but not including,
        // end. For this text the terms phrase spans 32 to 50 and the privacy phrase spans 53 to
        // 67.
        val termsStart = fullText.indexOf(termsText)
        val termsEnd = termsStart + termsText.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebViewActivity("https://www.bidportal.example/TermsAndCondition")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Removes the underline that the default link draw state adds. The blue colour
                // comes from the separate ForegroundColorSpan below.
                ds.isUnderlineText = false
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyStart = fullText.indexOf(privacyText)
        val privacyEnd = privacyStart + privacyText.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebViewActivity("https://www.bidportal.example/PrivacyPolicy")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Both ranges are coloured explicitly with the same bounds as their clickable spans.
        spannable.setSpan(
            ForegroundColorSpan(Color.BLUE),
            termsStart,
            termsEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(Color.BLUE),
            privacyStart,
            privacyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

         findViewById<TextView>(WebViewIds.termsTextView).text = spannable

        val fcmToken = PrefsHelper.getPref(this, "fcmToken")
        // The token is fetched only when none is saved. The listener receives the completed task
        // on the main thread.
        if (TextUtils.isEmpty(fcmToken)) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(this::storeFcmToken)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling stops future ticks, but a post already queued on the handler may still run.
        bannerTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the cancel in onPause, so each resume creates a fresh timer instead of
        // reusing a cancelled one.
        startBannerTimer()
    }
}
