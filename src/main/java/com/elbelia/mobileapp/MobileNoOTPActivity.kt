/*
 * Runs the one-time-code screen for a mobile number passed in the launching intent. It shows the
 * number, a 60-second countdown that controls the resend link, and an image pager that advances
 * every three seconds while the screen is resumed. An incoming code SMS arrives through the SMS
 * User Consent flow: smsReceiver gets the retrieved broadcast, consentLauncher opens the consent
 * screen, and its result fills the PinView. Verify and resend both post JSON through ApiClient on
 * the IO dispatcher, then read status_code from the reply on the main thread. A 200 on verify
 * stores the number and restarts the app at SplashScreen in a fresh task.
 */
package com.elbelia.mobileapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.chaos.view.PinView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import app.adapter.OtpImageAdapter
import api.ApiClient
import app.tender247.util.PrefsHelper
import alert.AlertUtil
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MobileNoOTPActivity : AppCompatActivity() {

    /**
     * A successful resend cancels and then starts this timer, so the count always goes back to the
     * full 60 seconds; its onFinish re-enables resend.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * A new Timer is created on every resume and cancelled on every pause, because a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    private var slideTimer: Timer? = null
    private val autoSlideDelay = 3000L // 3 seconds

    /**
     * Receives broadcasts only between onResume and onPause. It reacts only to the SMS-retrieved
     * action, and on a success status it opens the consent screen carried in the extras.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                val extras = intent.extras
                val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

                if (status.statusCode == CommonStatusCodes.SUCCESS) {
                    try {
                        val consentIntent =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                extras.getParcelable(
                                    SmsRetriever.EXTRA_CONSENT_INTENT,
                                    Intent::class.java
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                            }
                        consentLauncher.launch(consentIntent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. Any other result, such as the user declining consent,
     * leaves the PinView unchanged.
     */
    private val consentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                if (!message.isNullOrEmpty()) {
                    // Only the code goes into the PinView: the first run of digits as long as its
                    // boxes, e.g. "123456" from "Your OTP is 123456".
                    val pinView = findViewById<PinView>(R.id.pinView)
                    // The word boundaries require a run of exactly itemCount digits. With six
                    // boxes, "1234567" does not match. When no run fits, find returns null.
                    pinView.setText(Regex("\\b\\d{${pinView.itemCount}}\\b").find(message)?.value)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_no_otpactivity)

        // SMS Retriever
        startSmsRetriever()

        // Receive mobileNo
        var mobileNo = ""
        // Without the extra, mobileNo stays empty and the header keeps its layout text. The click
        // listeners still send the empty string.
        if (intent.hasExtra("mobileNo")) {
            mobileNo = intent.getStringExtra("mobileNo") ?: ""
            // The +91 prefix is for display only; requests carry the bare number.
            findViewById<TextView>(R.id.txtEnterMobileNo).text = "+91 $mobileNo"
        }

        // Countdown
        countDownTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                // Example: 9000 ms left gives minutes 0 and seconds "9", padded to "09", so the
                // text reads "0:09". The first tick near 60000 ms reads "1:00".
                var seconds = ((millisUntilFinished / 1_000) % 60).toString()
                if (seconds.length == 1) seconds = "0$seconds"
                findViewById<TextView>(R.id.txtTimer).text = "$minutes:$seconds"
            }

            override fun onFinish() {
                // Writes two-digit minutes here, unlike the m:ss form that onTick produces.
                findViewById<TextView>(R.id.txtTimer).text = "00:00"
                setResendEnabled(true)
            }
        }
        countDownTimer?.start()

        // Back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back always asks first; only Okay in that dialog finishes the activity.
            override fun handleOnBackPressed() {
                showAlert("Are you sure want to exit?")
            }
        })

        // Click listeners
        findViewById<Button>(R.id.btnVerifyOTP).setOnClickListener { view ->
            onVerifyClicked(
                mobileNo,
                view
            )
        }
        findViewById<TextView>(R.id.txtResendOtp).setOnClickListener { view ->
            onResendClicked(
                mobileNo,
                view
            )
        }

        // ViewPager
        setupViewPager()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Throws if the receiver is not registered, for example when registration in onResume
            // failed. The catch lets onPause go on to cancel the slide timer.
            unregisterReceiver(smsReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        slideTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        try {
            val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // SEND_PERMISSION restricts delivery to broadcasts from a sender holding that
            // permission.
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Paired with the cancel in onPause, so only one slide timer runs at a time.
        startAutoSlide()
    }

    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(this)
        // A null sender lets a message from any number start the consent flow. This is called only
        // from onCreate, so listening begins once per creation of the activity.
        client.startSmsUserConsent(null)
    }

    private fun startAutoSlide() {
        val handler = Handler(Looper.getMainLooper())
        val update = Runnable { advanceSlide() }

        slideTimer = Timer()
        // The TimerTask runs on the Timer's own thread, so the page change is posted to the main
        // looper, where views may be touched. The first move comes 3 s after resume, then every 3
        // s.
        slideTimer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, autoSlideDelay, autoSlideDelay)
    }

    private fun advanceSlide() {
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        var currentItem = viewPager.currentItem
        // Wraps after index 2 whatever the adapter holds: 0 → 1 → 2 → 0.
        currentItem = if (currentItem == 2) 0 else currentItem + 1
        viewPager.setCurrentItem(currentItem, true)
    }

    private fun onResendClicked(mobileNo: String, view: View?) {
        GlobalScope.launch(Dispatchers.Main) {
            setProgressVisible(true)

            // Read WhatsApp consent from intent
            val whatsappConsent: Boolean = intent.getBooleanExtra("whatsappConsent", false)

            startOTPAPI(mobileNo, whatsappConsent)
        }
    }

    private fun onVerifyClicked(mobNo: String, view: View?) {
        if (view != null) {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // The text is read before the coroutine starts, so the sent code is what the PinView
        // showed at click time. Its length is not checked here.
        val otpText = findViewById<PinView>(R.id.pinView).text.toString()

        GlobalScope.launch(Dispatchers.Main) {
            startOTPVerification(otpText, mobNo)
        }
    }

    private suspend fun startOTPAPI(mobileNo: String, isWhatsapp: Boolean) {
        // Awaiting right away makes this act like a direct call. sendOTPAPI switches to IO for the
        // request, so the main thread waits without blocking.
        var response = GlobalScope.async(Dispatchers.Main) {
            sendOTPAPI(mobileNo, isWhatsapp)
        }.await()

        // A body that is not JSON (an empty one when the request failed) is a reply without a code.
        val jsonObj = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
        setProgressVisible(false)

        // Only status_code "200" counts as sent. A missing key yields an empty string and leads to
        // the server-error alert.
        if (jsonObj.optString("status_code").equals("200", ignoreCase = true)) {
            Toast.makeText(this, "OTP sent successfully.", Toast.LENGTH_LONG).show()
            // Resend stays disabled until the restarted countdown reaches onFinish.
            setResendEnabled(false)
            countDownTimer?.cancel()
            countDownTimer?.start()
        } else {
            AlertUtil.showAlert(getString(R.string.msg_server_error), this)
        }
    }

    private suspend fun startOTPVerification(otpVal: String, mobileNo: String) {
        setProgressVisible(true)

        var response = GlobalScope.async(Dispatchers.Main) {
            confirmOTPAPI(otpVal, mobileNo)
        }.await()

        // Parsed the same way as in startOTPAPI, so a non-JSON body becomes an empty object.
        val jsonObj = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
        setProgressVisible(false)

        // For any status other than 200 or 401, the progress bar is hidden and nothing else is
        // shown.
        if (jsonObj.optString("status_code").equals("200", ignoreCase = true)) {
            PrefsHelper.savePref(this, "mobileNoBeforeLogin", mobileNo)

            val main = Intent(this@MobileNoOTPActivity, SplashScreen::class.java)
            // CLEAR_TASK combined with NEW_TASK removes this screen and everything beneath it, so
            // Back from SplashScreen cannot return here.
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(main)
            finish()
        } else if (jsonObj.optString("status_code").equals("401", ignoreCase = true)) {
            AlertUtil.showAlert(
                "The entered OTP is not matched!! Please enter correct OTP.",
                this@MobileNoOTPActivity
            )
        }
    }

    private suspend fun sendOTPAPI(mobileNo: String, isWhtsAppConsent: Boolean): String {
        var fcmToken = PrefsHelper.getPref(applicationContext, "fcmToken")
        val jsonObj = JSONObject()
        jsonObj.put("DEVICETYPE", "Android")
        jsonObj.put("OSVERSION", android.os.Build.VERSION.RELEASE)
        jsonObj.put("MODELNAME", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
        jsonObj.put("GCMID", fcmToken)
        jsonObj.put("MOBILENO", mobileNo)
        // ISRESEND is always true, because this method is reached only through the resend link.
        jsonObj.put("ISRESEND", true)
        jsonObj.put("ISWHATSAPPCONSENT", isWhtsAppConsent)

        // The caller resumes with the raw response body as a String.
        return withContext(Dispatchers.IO) { ApiClient().post("UserAgentMobileInfo", jsonObj.toString()) }
    }

    private suspend fun confirmOTPAPI(OTP: String, mobileNo: String): String {
        var fcmToken = PrefsHelper.getPref(applicationContext, "fcmToken")
        val jsonObj = JSONObject()
        jsonObj.put("GCMID", fcmToken)
        jsonObj.put("MOBILENO", mobileNo)
        jsonObj.put("OTP", OTP)

        return withContext(Dispatchers.IO) { ApiClient().post("VerifyUserAgentMobileOTP", jsonObj.toString()) }
    }

    private fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        // Not cancelable, so only the buttons close it: Okay also finishes the activity, while
        // Cancel only dismisses.
        builder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Okay") { dialog, id -> dismissAndFinish(dialog, id) }
            .setNegativeButton("Cancel") { dialog, id -> dismissDialog(dialog, id) }
        val alert = builder.create()
        alert.show()
    }

    private fun dismissAndFinish(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        finish()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun setProgressVisible(isVisible: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setResendEnabled(enable: Boolean) {
        val txtResend = findViewById<TextView>(R.id.txtResendOtp)
        // Both flags are switched and the colour follows them, so the disabled link ignores taps
        // and looks inactive.
        txtResend.isEnabled = enable
        txtResend.isClickable = enable

        if (enable) {
            txtResend.setTextColor(ContextCompat.getColor(this, R.color.resend_enable))
        } else {
            txtResend.setTextColor(ContextCompat.getColor(this, R.color.resend_disable))
        }
    }

    private fun setupViewPager() {
        // advanceSlide cycles this pager through indexes 0 to 2.
        val adImgAdapt=OtpImageAdapter(this);
        val viewPager = findViewById<ViewPager2>(R.id.viewPager);
        viewPager.adapter=adImgAdapt;
        viewPager.orientation=ViewPager2.ORIENTATION_HORIZONTAL;
    }

}
