/*
 * Exercises MainActivity under Robolectric: the page URL it builds from the device id, push token,
 * tracker id and install referrer, what it keeps in its preferences across launches, and how back
 * presses, double taps and the exit dialog behave. Each test launches the activity through the
 * helpers below, runs the main looper with idle until a condition holds, and then checks the
 * shadow WebView, the preferences and the latest dialog. The tests count on the OneSignal stub
 * posting a user id on the main looper and on the Tracker stub making a new id each time it is
 * configured.
 */
package com.galromex.nuovi.incontri

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.kochava.base.Tracker
import com.onesignal.OSSubscriptionState
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opens the same preference file the app uses, so that the tests can read what the activity
     * stored.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.app_preference), Context.MODE_PRIVATE)

    /**
     * The id set before each test must match the "device-1" that link puts into every expected
     * URL.
     */
    @Before
    fun giveDeviceId() {
        deviceId("device-1")
    }

    private fun deviceId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    /**
     * The do-while runs at least one idle pass, even for idle(0). It stops once until() is true or
     * the real-time deadline passes, so with the default until it keeps idling for the full time.
     */
    private fun idle(millis: Long = 5_000, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + millis
        do shadowOf(Looper.getMainLooper()).idle() while (!until() && System.currentTimeMillis() < deadline)
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.main_webview)!!)

    private fun MainActivity.splash() = findViewById<View>(R.id.splash_screen)!!.visibility

    /**
     * Waits up to five seconds for a load and returns null if there is still none by then.
     */
    private fun MainActivity.loaded(): String? {
        idle { web().lastLoadedUrl != null }
        return web().lastLoadedUrl
    }

    private fun pref(key: Int) = prefs.getString(app.getString(key), null)

    private fun link(pushToken: String?, kdId: String?, referrer: String = "") =
        app.getString(R.string.galromex_link, "device-1", pushToken, kdId, referrer, "")

    /**
     * Fails the test if no dialog has been shown or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun launchEnablesJavaScriptUnderTheSplash() {
        val activity = launch().get()
        assertTrue(activity.findViewById<WebView>(R.id.main_webview)!!.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, activity.splash())
    }

    @Test
    fun personalPageCarriesTheIdsAndHidesTheSplashWhenFinished() {
        val activity = launch().get()
        val url = activity.loaded()
        assertEquals(link(pref(R.string.preference_push_token_key), Tracker.getDeviceId()), url)
        activity.web().webViewClient.onPageFinished(activity.findViewById(R.id.main_webview), url)
        assertEquals(View.GONE, activity.splash())
        // The observer is removed: a later user id from the push service changes nothing.
        OneSignal.setAppId("app")
        idle(100)
        assertEquals(url, link(pref(R.string.preference_push_token_key), Tracker.getDeviceId()))
    }

    @Test
    fun emptyUserIdIsIgnoredAndTheNextOneIsStoredAndOpensThePage() {
        // Only create() runs here, so the empty user id reaches the observer before any later
        // lifecycle step.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState("")))
        assertNull(pref(R.string.preference_push_token_key))
        val url = activity.loaded()
        assertEquals(link(pref(R.string.preference_push_token_key), Tracker.getDeviceId()), url)
    }

    @Test
    fun idsAndPushTokenFromTheFirstLaunchAreKept() {
        val first = launch().get().loaded()
        val pushToken = pref(R.string.preference_push_token_key)
        // The second launch sees device-2 and a new tracker id, yet its URL still equals the first
        // one, which was built with device-1. This shows that the ids stored on the first launch
        // are used again.
        deviceId("device-2")
        val second = launch().get()
        assertNotEquals(pref(R.string.preference_kd_id_key), Tracker.getDeviceId())
        assertEquals(first, second.loaded())
        // Gives the stub's new user id time to arrive, then checks that it did not replace the
        // stored push token.
        idle(100)
        assertEquals(pushToken, pref(R.string.preference_push_token_key))
    }

    @Test
    fun failedLookupsStoreNothingAndAStoredReferrerSkipsTheLookup() {
        launch().get().loaded()
        assertNull(pref(R.string.preference_gaid_key))
        assertNull(pref(R.string.preference_ref_key))
        val pushToken = pref(R.string.preference_push_token_key)
        val kdId = pref(R.string.preference_kd_id_key)
        // The Play Store's part: its package and the referrer service that the client binds to.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            longVersionCode = 80837300
            services = arrayOf(ServiceInfo().apply { packageName = store.packageName; name = store.className })
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store), store,
            object : IGetInstallReferrerService.Stub() {
                // Answers every request with a referrer of utm_source=test.
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=test") }
            })
        // The Play Store answers after the lookup has asked and ended its call: the page still waits for it.
        prefs.edit().putString(app.getString(R.string.preference_gaid_key), "").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Sleeps without idling the main looper and, unlike idle, has no deadline; it ends once
        // some connection has been bound.
        while (shadowOf(app).boundServiceConnections.isEmpty()) Thread.sleep(10)
        Thread.sleep(100)
        assertEquals(link(pushToken, kdId, "utm_source=test"), activity.loaded())
        assertEquals("utm_source=test", pref(R.string.preference_ref_key))
        prefs.edit().putString(app.getString(R.string.preference_ref_key), "").commit()
        assertEquals(link(pushToken, kdId), launch().get().loaded())
    }

    @Test
    fun backWaitsThenGoesBackAndASecondPressOpensTheDialogInstead() {
        val activity = launch().get()
        activity.loaded()
        activity.web().setCanGoBack(true)
        activity.onBackPressed()
        // Fifty ms after the press, goBack has still not run, which shows that the activity delays
        // it.
        idle(50)
        assertEquals(0, activity.web().goBackInvocations)
        idle { activity.web().goBackInvocations > 0 }
        assertEquals(1, activity.web().goBackInvocations)
        // The second press comes before the delayed goBack could run, so the dialog opens, and
        // after 500 ms the goBack count is still 1.
        activity.onBackPressed()
        activity.onBackPressed()
        assertTrue(dialog().isShowing)
        idle(500)
        assertEquals(1, activity.web().goBackInvocations)
    }

    @Test
    fun backWithoutHistoryAsksThePageAndOpensTheDialogUnlessItSaysTrue() {
        val activity = launch().get()
        activity.loaded()
        activity.onBackPressed()
        idle { activity.web().lastEvaluatedJavascript != null }
        assertEquals(app.getString(R.string.galromex_js_code), activity.web().lastEvaluatedJavascript)
        // The same callback is fed two answers: "True" leaves no dialog, while "null" opens one.
        activity.web().lastEvaluatedJavascriptCallback.onReceiveValue("True")
        assertNull(ShadowDialog.getLatestDialog())
        activity.web().lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(dialog().isShowing)
    }

    @Test
    fun doubleTapOpensTheExitDialog() {
        val webView = launch().get().findViewById<WebView>(R.id.main_webview)!!
        val start = SystemClock.uptimeMillis()
        // mapOf keeps insertion order, so the events go out in time order: down at 0 ms, up at 50
        // ms, then a second down 100 ms after the up.
        mapOf(0 to MotionEvent.ACTION_DOWN, 50 to MotionEvent.ACTION_UP, 150 to MotionEvent.ACTION_DOWN).forEach {
            webView.dispatchTouchEvent(MotionEvent.obtain(start, start + it.key, it.value, 10f, 10f, 0))
        }
        assertTrue(dialog().isShowing)
    }

    @Test
    fun exitDialogNoClosesItAndYesFinishes() {
        val activity = launch().get()
        activity.showExitDialog()
        val dialog = dialog()
        assertEquals(app.getString(R.string.galromex_exit_dialog_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button must close the dialog without finishing the activity; assertFalse of
        // the OR checks both at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertFalse(dialog.isShowing || activity.isFinishing)
        activity.showExitDialog()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle(0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeRunAndDestroyCancelsAPendingBack() {
        val controller = launch()
        val activity = controller.get()
        activity.loaded()
        controller.pause().resume()
        activity.web().setCanGoBack(true)
        activity.onBackPressed()
        // The activity is destroyed while the delayed back is still waiting, and 500 ms later
        // goBack has still never been called.
        controller.pause().stop().destroy()
        idle(500)
        assertEquals(0, activity.web().goBackInvocations)
    }
}
