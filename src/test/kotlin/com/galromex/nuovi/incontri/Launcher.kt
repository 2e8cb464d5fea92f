/*
 * Launches MainActivity once under Robolectric and prints the URL its WebView was told to load and
 * whether the splash screen is visible after the page-finished callback has run.
 */
package com.galromex.nuovi.incontri

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host would; left out of the test run (README: `-Dtest=Launcher`). */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // The device's part: Robolectric's has no ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.main_webview)!!
        // Runs queued main-looper tasks again and again for up to ten seconds of real time until
        // the WebView has a URL to load; if none comes, url stays null and is still handed to
        // onPageFinished.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(webView).lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        val url = shadowOf(webView).lastLoadedUrl
        // The WebView's part: the page finished loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        println("Loaded: $url")
        // True here means the page-finished callback left the splash visible.
        println("Splash shows: ${activity.findViewById<View>(R.id.splash_screen)!!.visibility == View.VISIBLE}")
    }
}
