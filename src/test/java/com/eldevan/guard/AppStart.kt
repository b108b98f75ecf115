package com.eldevan.guard

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (start.sh), not a test: plays Android's part for the app under Robolectric.
 * It points the app at the server in -Dstart.server, turns the device admin on, then hands
 * GuardService a window-state event for each package in -Dstart.packages.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = System.getProperty("start.server") ?: return
        val packages = System.getProperty("start.packages").orEmpty().split(',').filter { it.isNotBlank() }
        Prefs(app).apply {
            serverUrl = server
            deviceToken = "child-phone-1"
        }
        knowTheAlarmSound()

        // The child turns the device admin on; Android marks it active and tells the receiver.
        val admin = AdminReceiver.component(app)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        broadcastAndWait(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        val prefs = Prefs(app)
        println(if (prefs.lastSyncAt == 0L) "sync failed: no answer from $server" else "synced: paired=${prefs.paired}")
        idleMain()
        if (shadowOf(app).nextStartedActivity?.component?.className == RingActivity::class.java.name) {
            println("the phone rings: the ring screen is open")
            Ringer.stop(app)
            idleMain()
        }

        val service = Robolectric.setupService(GuardService::class.java)
        for (pkg in packages) {
            service.onAccessibilityEvent(windowEvent(pkg))
            val opened = shadowOf(app).nextStartedActivity
            if (opened == null) {
                println("$pkg: allowed")
                continue
            }
            val screen = Robolectric.buildActivity(BlockActivity::class.java, opened).setup().get()
            val title = screen.findViewById<TextView>(R.id.tvTitle).text
            val message = screen.findViewById<TextView>(R.id.tvMessage).text
            println("$pkg: block screen \"$title\" / \"$message\"")
        }
    }
}
