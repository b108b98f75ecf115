package com.eldevan.guard

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import com.eldevan.guard.common.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminSyncTest {

    @Test
    fun enablingAndDisablingTheAdminReportAtOnce() {
        FakeServer(200, """{"paired": true, "rules": {"blockedApps": ["com.game"]}}""").use { server ->
            server.connect()
            val admin = AdminReceiver.component(app)
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
            broadcastAndWait(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
            assertTrue(Prefs(app).paired)
            assertEquals(true, server.requests.single().third.getBoolean("adminActive"))
            assertEquals(setOf("com.game"), Prefs(app).rules.blockedApps)

            AdminReceiver.remove(app)
            assertFalse(AdminReceiver.isActive(app))
            broadcastAndWait(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
            assertEquals(false, server.requests[1].third.getBoolean("adminActive"))
        }
    }

    @Test
    fun theAdminAsksForItselfAndWarnsBeforeItIsDisabled() {
        assertEquals(
            "Your parent will be told that protection was turned off.",
            AdminReceiver().onDisableRequested(app, Intent()).toString(),
        )
        val request = AdminReceiver.requestIntent(app)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        @Suppress("DEPRECATION")
        val admin = request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)
        assertEquals(AdminReceiver::class.java.name, admin!!.className)
        assertEquals(
            "Turn this on so that your parent knows the protection is active.",
            request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION),
        )
    }

    @Test
    fun syncKeepsTheAnswerAndRingsWhenAsked() {
        val answer = """{"paired": true, "ring": true, "rules": {"parentPhone": "123", "dailyLimitMinutes": 30}}"""
        FakeServer(200, answer).use { server ->
            server.connect()
            Sync.runNow(app)
            val (path, auth, body) = server.requests.single()
            assertEquals("/api/child/sync" to "Bearer token-1", path to auth)
            assertEquals(false, body.getBoolean("adminActive"))
            val prefs = Prefs(app)
            assertTrue(prefs.paired)
            assertEquals("123" to 30, prefs.rules.parentPhone to prefs.rules.dailyLimitMinutes)
            assertTrue(System.currentTimeMillis() - prefs.lastSyncAt < 5_000)
            idleMain()
            assertEquals(RingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            Ringer.stop(app)
            idleMain()
        }
    }

    @Test
    fun aRefusedSyncThrowsItsCodeAndKeepsNothing() {
        FakeServer(401, """{"paired": true, "ring": true}""").use { server ->
            server.connect()
            try {
                Sync.runNow(app)
                fail("no error")
            } catch (e: ApiException) {
                assertEquals(401, e.code)
            }
            idleMain()
            assertFalse(Prefs(app).paired)
            assertEquals(0L, Prefs(app).lastSyncAt)
            assertNull(shadowOf(app).nextStartedActivity)
            val audio = app.getSystemService(AudioManager::class.java)
            assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) < audio.getStreamMaxVolume(AudioManager.STREAM_ALARM))
        }
    }
}
