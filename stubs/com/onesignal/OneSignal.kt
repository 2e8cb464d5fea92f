// Stand-in for the OneSignal push SDK (com.onesignal), whose server can't be had here, so the served SDK would
// never hand out a user id: only the members that the app calls. Once the app id is set it registers the device
// and, later on the main looper as the service answers, gives it a new user id and tells every subscription
// observer registered by then.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface OSSubscriptionObserver {
    fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?)
}

class OSSubscriptionState(val userId: String?)

class OSSubscriptionStateChanges(val to: OSSubscriptionState?)

object OneSignal {
    private val observers = mutableListOf<OSSubscriptionObserver>()

    @JvmStatic
    fun initWithContext(context: Context) {}

    @JvmStatic
    fun setAppId(appId: String) {
        Handler(Looper.getMainLooper()).post {
            // Each call posts a new random user id.
            val changes = OSSubscriptionStateChanges(OSSubscriptionState(UUID.randomUUID().toString()))
            observers.toList().forEach { it.onOSSubscriptionChanged(changes) }
        }
    }

    @JvmStatic
    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        observers.add(observer)
    }

    @JvmStatic
    fun removeSubscriptionObserver(observer: OSSubscriptionObserver) {
        observers.remove(observer)
    }
}
