/*
 * Checks the blocking decisions of Rules.evaluate and GuardService. Each case first writes a
 * RulesData into Prefs with pairedWith, then asks which BlockReason a package gets, where null
 * means allowed. Most cases start from nobedtime, so the hour of the run cannot trigger bedtime.
 * Timed windows come from windowNow, so they always hold the current minute. The limits case
 * shifts the default time zone with atNoon, and restoreZone puts back the zone saved when the
 * class was built.
 */
package com.eldevan.guard

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import com.eldevan.guard.common.PrayerSettings
import com.eldevan.guard.common.RulesData
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Read once per instance, before any case calls atNoon, so it holds the zone the run started
     * with.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun serviceCoversABlockedAppAndNotAnAllowedOne() {
        pairedWith(nobedtime.copy(blockedApps = setOf("com.game")))
        val service = Robolectric.setupService(GuardService::class.java)

        // An allowed package must start nothing, so the next started activity stays null.
        service.onAccessibilityEvent(windowEvent("com.notes"))
        assertNull(shadowOf(app).nextStartedActivity)

        service.onAccessibilityEvent(windowEvent("com.game"))
        val started = shadowOf(app).nextStartedActivity
        // The service is not an activity, so the block screen can only be started with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The block screen is built from the intent the service sent, so its title shows that the
        // package reached BlockActivity through the intent.
        val screen = Robolectric.buildActivity(BlockActivity::class.java, started).setup().get()
        assertEquals("com.game is blocked", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun nothingIsBlockedBeforePairing() {
        // The rules are stored, but paired stays unset, so evaluate allows everything.
        Prefs(app).rules = nobedtime.copy(blockedApps = setOf("com.game"))
        assertNull(Rules.evaluate(app, "com.game"))
    }

    @Test
    fun settingsLockHoldsUntilThePinUnlocksIt() {
        pairedWith(nobedtime.copy(settingsLock = true))
        assertEquals(BlockReason.SETTINGS_LOCKED, Rules.evaluate(app, "com.android.settings"))
        assertNull(Rules.evaluate(app, "com.notes"))
        // An unlock that ends a minute from now lifts the settings lock until then.
        Prefs(app).settingsUnlockedUntil = System.currentTimeMillis() + 60_000
        assertNull(Rules.evaluate(app, "com.android.settings"))
    }

    @Test
    fun ownAppHomeAndDialerAreAlwaysAllowed() {
        // The shadow package manager answers home and dial queries, so com.launcher resolves as
        // the home app and com.dialer as the tel dialer.
        val pm = shadowOf(app.packageManager)
        fun install(pkg: String, filter: IntentFilter) {
            val component = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, filter)
        }
        install("com.launcher", IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        install("com.dialer", IntentFilter(Intent.ACTION_DIAL).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel")
        })
        val everything = setOf(app.packageName, "com.launcher", "com.dialer", "com.game")
        // Every package is blocked and a pause is running, yet only com.game is refused.
        pairedWith(RulesData(blockedApps = everything, pauseUntil = System.currentTimeMillis() + 60_000))

        assertNull(Rules.evaluate(app, app.packageName))
        assertNull(Rules.evaluate(app, "com.launcher"))
        assertNull(Rules.evaluate(app, "com.dialer"))
        assertEquals(BlockReason.PAUSED, Rules.evaluate(app, "com.game"))
    }

    @Test
    fun pauseOverridesPassAndPassOverridesTheLists() {
        val later = System.currentTimeMillis() + 60_000
        val rules = nobedtime.copy(blockedApps = setOf("com.game"), passUntil = later)
        // With both pause and pass running, even com.notes, which is not on any list, gets PAUSED.
        pairedWith(rules.copy(pauseUntil = later))
        assertEquals(BlockReason.PAUSED, Rules.evaluate(app, "com.notes"))
        // Once the pause is gone, the pass lets the blocked com.game through.
        pairedWith(rules)
        assertNull(Rules.evaluate(app, "com.game"))
    }

    @Test
    fun pendingComesBeforeBlocked() {
        // "a" is both pending and blocked and reports PENDING_APP, while "b" is only blocked.
        pairedWith(nobedtime.copy(blockedApps = setOf("a", "b"), pendingApps = listOf("a")))
        assertEquals(BlockReason.PENDING_APP, Rules.evaluate(app, "a"))
        assertEquals(BlockReason.BLOCKED_APP, Rules.evaluate(app, "b"))
    }

    @Test
    fun bedtimeAndPrayerHoldEvenForEducationalApps() {
        val (start, end) = windowNow()
        val school = nobedtime.copy(educationalApps = setOf("com.school"))
        pairedWith(school.copy(bedtimeEnabled = true, bedtimeStart = start, bedtimeEnd = end))
        assertEquals(BlockReason.BEDTIME, Rules.evaluate(app, "com.school"))

        // A window of 1439 minutes after each start leaves no minute of the day free.
        pairedWith(school.copy(prayer = PrayerSettings(enabled = true, minutes = 1439, place = "Makkah", lat = 21.4, lng = 39.8)))
        assertEquals(BlockReason.PRAYER, Rules.evaluate(app, "com.school"))
    }

    @Test
    fun studyTimeSparesEducationalAppsAndWeekends() {
        val (start, end) = windowNow()
        val study = nobedtime.copy(
            studyEnabled = true, studyStart = start, studyEnd = end,
            weekendDays = emptySet(), educationalApps = setOf("com.school"),
        )
        pairedWith(study)
        assertEquals(BlockReason.STUDY_TIME, Rules.evaluate(app, "com.game"))
        assertNull(Rules.evaluate(app, "com.school"))
        // Marking all seven days (0 to 6) as weekend turns study time off for every day.
        pairedWith(study.copy(weekendDays = (0..6).toSet()))
        assertNull(Rules.evaluate(app, "com.game"))
    }

    @Test
    fun limitsCountTodaysUsageWithoutEducationalApps() {
        // At local noon the usage from 3 hours ago and from 1 minute ago both fall on today.
        atNoon()
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND are deprecated event types.
        @Suppress("DEPRECATION")
        fun used(pkg: String, minutes: Int, endedAgo: Long) {
            // A session is a foreground event minutes before its end, then a background event. For
            // com.game, 50 minutes ending 3 hours before noon runs from 08:10 to 09:00.
            usage.addEvent(pkg, now - endedAgo - minutes * 60_000L, UsageEvents.Event.MOVE_TO_FOREGROUND)
            usage.addEvent(pkg, now - endedAgo, UsageEvents.Event.MOVE_TO_BACKGROUND)
        }
        used("com.game", 50, 3 * 3_600_000L)
        used("com.school", 40, 60_000L)
        // Yesterday's use counts for nothing.
        used("com.video", 100, 24 * 3_600_000L)

        val limits = nobedtime.copy(
            dailyLimitMinutes = 60, weekendLimitMinutes = 60,
            appLimits = mapOf("com.game" to 45, "com.video" to 90),
            educationalApps = setOf("com.school"),
        )
        pairedWith(limits)
        // com.game used 50 minutes against its limit of 45.
        assertEquals(BlockReason.APP_LIMIT, Rules.evaluate(app, "com.game"))
        // com.video has no use today, so it is under its limit of 90, and the daily total of 50
        // (com.game alone) is under 60.
        assertNull(Rules.evaluate(app, "com.video"))
        assertNull(Rules.evaluate(app, "com.school"))

        val tight = limits.copy(dailyLimitMinutes = 40, weekendLimitMinutes = 40)
        pairedWith(tight)
        // The daily total is still 50, and now it exceeds 40. com.school's 40 minutes are not
        // counted.
        assertEquals(BlockReason.DAILY_LIMIT, Rules.evaluate(app, "com.video"))
        pairedWith(tight.copy(bonusDate = Rules.today(), bonusMinutes = 20))
        // A bonus dated today raises the allowance to 40 + 20 = 60, which is above 50.
        assertNull(Rules.evaluate(app, "com.video"))
        pairedWith(tight.copy(dailyLimitMinutes = 0, weekendLimitMinutes = 0))
        // A daily limit of 0 means no daily limit.
        assertNull(Rules.evaluate(app, "com.video"))
    }
}
