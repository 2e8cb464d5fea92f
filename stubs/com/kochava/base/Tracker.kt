// Stand-in for the Kochava tracker (com.kochava.base), which no registry serves: only the members that the
// app calls. Configuring it makes an id for this device, which getDeviceId() then reports.
package com.kochava.base

import android.content.Context
import java.util.UUID

object Tracker {
    private var deviceId: String = ""

    class Configuration(context: Context) {
        /**
         * This stub ignores the GUID, which Kochava's Configuration keeps for the tracker.
         */
        fun setAppGuid(appGuid: String): Configuration = this
    }

    @JvmStatic
    fun configure(configuration: Configuration) {
        deviceId = "KA" + UUID.randomUUID().toString().replace("-", "")
    }

    @JvmStatic
    fun getDeviceId(): String = deviceId
}
