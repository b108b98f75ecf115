package com.eldevan.guard

import com.eldevan.guard.common.Place
import com.eldevan.guard.common.PrayerSettings
import com.eldevan.guard.common.RulesData
import com.eldevan.guard.common.TaskItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesDataTest {

    @Test
    fun rulesTravelAsJsonAndMissingKeysTakeTheDefaults() {
        val rules = RulesData(
            dailyLimitMinutes = 90, weekendLimitMinutes = 200, weekendDays = setOf(0, 6),
            bedtimeEnabled = false, bedtimeStart = 1200, bedtimeEnd = 360,
            studyEnabled = true, studyStart = 900, studyEnd = 1000,
            blockedApps = setOf("a"), educationalApps = setOf("e"), appLimits = mapOf("a" to 30),
            approveNewApps = false, pendingApps = listOf("p"), safeBrowsing = false,
            locationSharing = true, locationAuto = true, locationHistory = true, safeSearch = false,
            youtubeRestricted = false, blockedSites = setOf("x.com"), allowedSites = setOf("y.org"),
            places = listOf(Place("School", 24.7, 46.6, 250)), tasks = listOf(TaskItem("t1", "Read", 20)),
            bonusDate = "2026-12-15", bonusMinutes = 25, settingsLock = true, pinSalt = "s", pinHash = "h",
            callLog = true, browsingHistory = true, parentPhone = "555", passUntil = 7, pauseUntil = 8,
            prayer = PrayerSettings(true, 25, "Riyadh", 24.7, 46.7, "egypt"),
        )
        assertEquals(rules, RulesData.fromJson(JSONObject(rules.toJson().toString())))
        assertEquals(RulesData(), RulesData.fromJson(JSONObject()))
    }

    @Test
    fun todaysLimitTakesWeekendsAndTheBonusDay() {
        val rules = RulesData(dailyLimitMinutes = 120, weekendLimitMinutes = 180, bonusDate = "2026-12-15", bonusMinutes = 30)
        assertEquals(120, rules.limitToday(0, "2026-12-14"))
        assertEquals(150, rules.limitToday(0, "2026-12-15"))
        assertEquals(210, rules.limitToday(5, "2026-12-15"))
        assertEquals(180, rules.limitToday(6, "2026-12-14"))
        // No limit stays no limit, bonus or not.
        assertEquals(0, rules.copy(dailyLimitMinutes = 0).limitToday(0, "2026-12-15"))
    }

    @Test
    fun bedtimeAndStudyWindows() {
        val rules = RulesData(bedtimeStart = 1260, bedtimeEnd = 420, studyEnabled = true, studyStart = 960, studyEnd = 1080)
        assertEquals(listOf(true, true, false, false), listOf(1380, 419, 420, 1259).map(rules::isBedtime))
        assertFalse(rules.copy(bedtimeEnabled = false).isBedtime(1380))
        assertFalse(rules.copy(bedtimeEnd = 1260).isBedtime(1260))
        assertEquals(listOf(true, false, false), listOf(960, 1080, 959).map { rules.isStudyTime(1, it) })
        assertFalse(rules.isStudyTime(5, 1000))
    }

    @Test
    fun prayerAtFindsTheWindowInProgress() {
        val rules = RulesData(prayer = PrayerSettings(enabled = true, minutes = 20, place = "Makkah"))
        val times = intArrayOf(-1, 700, 710, 1430, 1200)
        assertEquals(1, rules.prayerAt(times, 715))
        assertEquals(2, rules.prayerAt(times, 725))
        assertEquals(3, rules.prayerAt(times, 5))
        assertEquals(-1, rules.prayerAt(times, 10))
        assertEquals(-1, rules.prayerAt(times, 1429))
        assertEquals(-1, RulesData(prayer = PrayerSettings(enabled = true, minutes = 20)).prayerAt(times, 715))
    }
}
