package com.eldevan.guard

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.eldevan.guard.common.PrayerSettings
import com.eldevan.guard.common.RulesData
import java.security.MessageDigest
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockActivityTest {

    private fun open(reason: BlockReason, pkg: String = "com.game") =
        Robolectric.buildActivity(BlockActivity::class.java, BlockActivity.intent(app, reason, pkg)).setup()

    private fun BlockActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun BlockActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun eachReasonShowsItsTitleAndMessage() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.game"
            applicationInfo = ApplicationInfo().apply { packageName = "com.game"; nonLocalizedLabel = "Super Game" }
        })
        val pause = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 35) }
        val rules = nobedtime.copy(
            pauseUntil = pause.timeInMillis, bedtimeEnd = 7 * 60, studyEnd = 18 * 60,
            appLimits = mapOf("com.game" to 90), dailyLimitMinutes = 45, weekendLimitMinutes = 45,
            prayer = PrayerSettings(enabled = true, minutes = 1439, place = "Makkah", lat = 21.4, lng = 39.8),
        )
        pairedWith(rules)
        val (prayer, end) = Prayer.now(rules)!!
        val prayerName = app.resources.getStringArray(com.eldevan.guard.common.R.array.fg_prayer_names)[prayer]
        val expected = mapOf(
            BlockReason.SETTINGS_LOCKED to ("Settings are locked" to "Ask a parent to enter the PIN to change settings."),
            BlockReason.PAUSED to ("The phone is paused" to "A parent paused the phone until 14:35."),
            BlockReason.BLOCKED_APP to ("Super Game is blocked" to "A parent blocked this app."),
            BlockReason.PENDING_APP to ("Super Game is waiting for approval" to
                "A parent has to approve this app before you can use it."),
            BlockReason.BEDTIME to ("It's bedtime" to "Apps open again at 07:00."),
            BlockReason.PRAYER to ("Time for $prayerName prayer" to "Apps open again at ${RulesData.formatTime(end)}."),
            BlockReason.STUDY_TIME to ("Study time" to "Study time ends at 18:00."),
            BlockReason.APP_LIMIT to ("Time is up for Super Game" to "This app's daily limit of 1 h 30 min is used up."),
            BlockReason.DAILY_LIMIT to ("Screen time is up" to "Today's limit of 45 min is used up."),
        )
        val askable = setOf(BlockReason.BEDTIME, BlockReason.STUDY_TIME, BlockReason.APP_LIMIT, BlockReason.DAILY_LIMIT)
        for ((reason, texts) in expected) {
            val screen = open(reason).get()
            assertEquals(reason.name, texts, screen.text(R.id.tvTitle) to screen.text(R.id.tvMessage))
            assertEquals(reason.name, reason == BlockReason.SETTINGS_LOCKED, screen.shown(R.id.groupPin))
            assertEquals(reason.name, reason in askable, screen.shown(R.id.btnRequestTime))
        }

        // An unknown reason falls back to a blocked app; a new intent binds the screen again.
        val controller = Robolectric.buildActivity(
            BlockActivity::class.java, BlockActivity.intent(app, BlockReason.BEDTIME, "com.x").putExtra("reason", "GONE"),
        ).setup()
        assertEquals("com.x is blocked", controller.get().text(R.id.tvTitle))
        controller.newIntent(BlockActivity.intent(app, BlockReason.BEDTIME, "com.x"))
        assertEquals("It's bedtime", controller.get().text(R.id.tvTitle))
    }

    @Test
    fun homeAndBackLeaveForTheHomeScreen() {
        pairedWith(nobedtime)
        for (leave in listOf<(BlockActivity) -> Unit>(
            { it.findViewById<Button>(R.id.btnHome).performClick() },
            { it.onBackPressedDispatcher.onBackPressed() },
        )) {
            val screen = open(BlockReason.BLOCKED_APP).get()
            leave(screen)
            val home = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_MAIN, home.action)
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
            assertTrue(screen.isFinishing)
        }
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Types [value] into the PIN field, taps Unlock and gives the toast; the field is cleared. */
    private fun enterPin(screen: BlockActivity, value: String): String {
        val pin = screen.findViewById<EditText>(R.id.etPin)
        pin.setText(value)
        screen.findViewById<Button>(R.id.btnUnlock).performClick()
        assertEquals("", pin.text.toString())
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun parentPinUnlocksSettingsAndFiveWrongOnesInARowBlockIt() {
        pairedWith(nobedtime.copy(settingsLock = true, pinSalt = "s4lt", pinHash = sha256("s4lt1234")))
        val screen = open(BlockReason.SETTINGS_LOCKED).get()
        repeat(4) { assertEquals("Wrong PIN", enterPin(screen, "0000")) }
        assertEquals("Settings are unlocked for 10 minutes", enterPin(screen, "1234"))
        assertTrue(screen.isFinishing)
        val until = Prefs(app).settingsUnlockedUntil - System.currentTimeMillis()
        assertTrue(until in 9 * 60_000L..10 * 60_000L)
        assertNull(Rules.evaluate(app, "com.android.settings"))

        // The right PIN reset the count, so four more misses are still only wrong.
        val again = open(BlockReason.SETTINGS_LOCKED).get()
        repeat(4) { assertEquals("Wrong PIN", enterPin(again, "0000")) }
        val blocked = "Too many wrong PINs. Try again in 5 minutes."
        assertEquals(blocked, enterPin(again, "0000"))
        assertEquals(blocked, enterPin(again, "1234"))
        assertFalse(again.isFinishing)
    }

    private fun askForTime(screen: BlockActivity, pick: Int?, why: String) {
        screen.findViewById<Button>(R.id.btnRequestTime).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val first = dialog.findViewById<RadioButton>(1)!!
        pick?.let { dialog.findViewById<RadioButton>(it)!!.performClick() }
        ((first.parent.parent as LinearLayout).getChildAt(1) as EditText).setText(why)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aRequestForMoreTimeReachesTheParent() {
        FakeServer(200).use { server ->
            server.connect()
            pairedWith(nobedtime)
            val screen = open(BlockReason.DAILY_LIMIT).get()
            askForTime(screen, pick = 2, why = "  homework ")
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Request sent to your parent", ShadowToast.getTextOfLatestToast())
            val (path, auth, body) = server.requests.single()
            assertEquals("/api/child/request-time", path)
            assertEquals("Bearer token-1", auth)
            assertEquals(30, body.getInt("minutes"))
            assertEquals("homework", body.getString("reason"))
            assertEquals(Rules.today(), body.getString("date"))
        }
    }

    @Test
    fun aRefusedRequestSaysWhy() {
        pairedWith(nobedtime)
        for ((code, toast) in listOf(
            409 to "A request is already waiting for your parent",
            500 to "The request could not be sent",
        )) {
            FakeServer(code).use { server ->
                server.connect()
                ShadowToast.reset()
                askForTime(open(BlockReason.BEDTIME).get(), pick = null, why = "")
                waitFor { ShadowToast.getTextOfLatestToast() != null }
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
                assertEquals(15, server.requests.single().third.getInt("minutes"))
            }
        }
    }

    @Test
    fun callButtonDialsTheParentOnlyWhenANumberIsSet() {
        pairedWith(nobedtime)
        assertFalse(open(BlockReason.BLOCKED_APP).get().shown(R.id.btnCall))

        pairedWith(nobedtime.copy(parentPhone = "+966 50#1"))
        val screen = open(BlockReason.BLOCKED_APP).get()
        assertTrue(screen.shown(R.id.btnCall))
        screen.findViewById<Button>(R.id.btnCall).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        assertEquals("+966 50#1", dial.data!!.schemeSpecificPart)
    }
}
