/*
 * Hosts a single WebView whose page address is built from device identifiers gathered at startup.
 * onCreate sets up the WebView and the tracking and push SDKs, then starts background lookups of
 * the advertising ID and install referrer; each lookup is skipped when SharedPreferences already
 * holds a cached value. Once a OneSignal push token is available, either cached or delivered later
 * to onOSSubscriptionChanged, showWebViewData waits for both lookups and loads the formatted link.
 * Jobs are kept in jobQueue so back-press handling and onDestroy can cancel them, and a double tap
 * or a quick second back press opens the exit dialog.
 */
package com.galromex.nuovi.incontri

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.content.SharedPreferences
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kochava.base.Tracker
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), OSSubscriptionObserver {
    private var mainWebView: WebView? = null
    /**
     * True only during the 300 ms after a first back press; onBackPressed reads it to tell a
     * second press from a first.
     */
    private var doubleBackPressed: Boolean = false
    /**
     * Filled from preferences or from the install referrer lookup; stays empty if the referrer
     * service answers with anything but OK.
     */
    private var referrerUrl: String = ""
    /**
     * Advertising ID placed into the link by showWebViewData; stays empty if the lookup throws.
     */
    private var gaid: String = ""
    private var sharedPref: SharedPreferences? = null
    /**
     * Jobs that onBackPressed and onDestroy cancel: the two lookups when they were started, plus
     * each pending back navigation.
     */
    private val jobQueue: MutableList<Job> = mutableListOf()
    /**
     * Both handles are null when their values came from preferences, so the joins in
     * showWebViewData do not wait on them.
     */
    private var referrerJob: Job? = null
    private var gaidJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val splashScreen = findViewById<ImageView>(R.id.splash_screen)

        mainWebView = findViewById(R.id.main_webview)
        mainWebView?.settings?.javaScriptEnabled = true
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(event: MotionEvent): Boolean {
                showExitDialog()
                return true
            }
        })
        // Returns the detector's result, so a recognised double tap is consumed after opening the
        // exit dialog.
        mainWebView?.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
        mainWebView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs on every finished page load; after the first one the splash is already
                // gone.
                splashScreen?.visibility = View.GONE
            }
        }
        Tracker.configure(Tracker.Configuration(applicationContext)
            .setAppGuid("YOUR_KOCHAVA_APP_GUID"))
        sharedPref = getSharedPreferences(
            getString(R.string.app_preference), Context.MODE_PRIVATE)
        initPushNotifications()
        // The lookups start before the token check so that showWebViewData, on either path, finds
        // gaidJob and referrerJob set and can join them.
        gaidJob = initAdvertisementIdClient(sharedPref)
        gaidJob?.let { jobQueue.add(it) }
        referrerJob = initInstallReferrerClient(sharedPref)
        referrerJob?.let { jobQueue.add(it) }
        initAdjust()
        val pushToken = getOneSignalPushToken(sharedPref)
        // A cached token loads the page at once; otherwise the observer waits for OneSignal to
        // report a user ID.
        if (!pushToken.isNullOrEmpty()) {
            showWebViewData(pushToken)
        } else {
            OneSignal.addSubscriptionObserver(this)
        }
    }

    override fun onPause() {
        Adjust.onPause()
        super.onPause()
    }

    override fun onResume() {
        Adjust.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        mainWebView = null
        jobQueue.forEach {
            it.cancel()
        }
        jobQueue.clear()
        referrerJob = null
        gaidJob = null
        sharedPref = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // A second back press within 300 ms opens the exit dialog
        if (doubleBackPressed) {
            // Cancelling the queued jobs stops the navigation scheduled by the first press, so the
            // second press only opens the dialog.
            jobQueue.forEach { it.cancel() }
            showExitDialog()
        } else {
            doubleBackPressed = true
            // This job is not queued, so the flag is still reset after 300 ms even when the queue
            // is cancelled.
            val waitJob = CoroutineScope(Dispatchers.IO).launch {
                delay(300)
                doubleBackPressed = false
            }
            // Navigation waits for the window to close, so a single press acts only after 300 ms
            // without a second press.
            jobQueue.add(CoroutineScope(Dispatchers.Main).launch {
                waitJob.join()
                mainWebView?.apply {
                    if (this.canGoBack()) {
                        this.goBack()
                    } else {
                        this.evaluateJavascript(
                            getString(R.string.galromex_js_code)
                        ) {
                            // toBoolean() is true only for the text "true" in any letter case, so
                            // any other script result, including "null", opens the exit dialog.
                            if (!it.toBoolean()) showExitDialog()
                        }
                    }
                }
            })
        }
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        stateChanges?.run {
            to?.userId?.let {
                if (it.isNotEmpty()) {
                    // Saved so that later launches take the cached-token path in onCreate.
                    saveInStorage(sharedPref, R.string.preference_push_token_key, it)
                    showWebViewData(it)
                }
            }
        }
    }

    fun showExitDialog() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        // The positive button, labelled with the "no" string, only dismisses the dialog; the
        // neutral "yes" button finishes the activity.
        builder.setTitle(getString(R.string.galromex_exit_dialog_title))
            .setPositiveButton(
                getString(R.string.galromex_exit_dialog_no),
                { di, _ -> di.cancel() })
            .setNeutralButton(
                getString(R.string.galromex_exit_dialog_yes),
                { _, _ -> finish() })
        builder.show()
    }

    private fun getKdId(sharedPref: SharedPreferences?): String {
        // Read once from the Kochava Tracker and then cached; later calls return the stored value.
        return sharedPref?.getString(getString(R.string.preference_kd_id_key), null) ?:
        Tracker.getDeviceId().also { kdId ->
            saveInStorage(sharedPref, R.string.preference_kd_id_key, kdId)
        }
    }

    private fun getOneSignalPushToken(sharedPref: SharedPreferences?): String? {
        return sharedPref?.getString(getString(R.string.preference_push_token_key), null)
    }

    private fun getDeviceId(sharedPref: SharedPreferences?): String {
        // Same read-once-then-cache pattern, using ANDROID_ID.
        return sharedPref?.getString(getString(R.string.preference_device_id_key), null) ?:
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).also { deviceId ->
            saveInStorage(sharedPref, R.string.preference_device_id_key, deviceId)
        }
    }

    private fun initPushNotifications() {
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    private fun initAdjust() {
        Adjust.onCreate(AdjustConfig(
            this,
            "YOUR_ADJUST_APP_TOKEN",
            AdjustConfig.ENVIRONMENT_PRODUCTION))
    }

    private fun initInstallReferrerClient(sharedPref: SharedPreferences?): Job? {
        val ref = sharedPref?.getString(getString(R.string.preference_ref_key), null)
        // Any stored value, even an empty one, skips the lookup, and returning null means no job
        // is queued.
        if (ref != null) {
            referrerUrl = ref
            return null
        }
        return CoroutineScope(Dispatchers.IO).launch {
            val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(
                this@MainActivity).build()
            // The job ends once the service has answered, so joining it waits for the referrer.
            val answered = Job()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // Only OK stores a referrer; for other codes referrerUrl stays empty and
                    // nothing is cached, so the next launch asks again.
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            referrerUrl = referrerClient.installReferrer.installReferrer
                            saveInStorage(sharedPref, R.string.preference_ref_key, referrerUrl)
                        }
                    }
                    referrerClient.endConnection()
                    // Completed for every response code, so the outer job ends and anyone joining
                    // it resumes.
                    answered.complete()
                }
                override fun onInstallReferrerServiceDisconnected() {}
            })
            answered.join()
        }
    }

    private fun initAdvertisementIdClient(sharedPref: SharedPreferences?): Job? {
        val saved = sharedPref?.getString(getString(R.string.preference_gaid_key), null)
        // As with the referrer, any cached value, including an empty one, skips the lookup.
        if (saved != null) {
            gaid = saved
            return null
        }
        return CoroutineScope(Dispatchers.IO).launch {
            try {
                gaid = AdvertisingIdClient
                    .getAdvertisingIdInfo(applicationContext).id.orEmpty()
                saveInStorage(sharedPref, R.string.preference_gaid_key, gaid)
            } catch (e : Exception) { }
        }
    }

    /**
     * Does nothing when sharedPref is null; apply() writes asynchronously, so callers do not wait
     * for the disk.
     */
    private fun saveInStorage(sharedPref: SharedPreferences?, preferenceKey: Int, data: String?) {
        sharedPref?.let {
            with(sharedPref.edit()) {
                putString(getString(preferenceKey), data)
                apply()
            }
        }
    }

    private fun showWebViewData(pushToken: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main thread but suspends, so the UI is not blocked while the lookups
            // finish; a finished or cancelled job returns at once.
            gaidJob?.join()
            referrerJob?.join()
            // The link resource is formatted with five arguments in this order: device ID, push
            // token, the value of getKdId, referrer, advertising ID.
            val link = getString(R.string.galromex_link,
                getDeviceId(sharedPref),
                pushToken,
                getKdId(sharedPref),
                referrerUrl,
                gaid
            )
            mainWebView?.loadUrl(link)
            // Removing the observer keeps later subscription changes from loading the page a
            // second time.
            OneSignal.removeSubscriptionObserver(this@MainActivity)
        }
    }
}
