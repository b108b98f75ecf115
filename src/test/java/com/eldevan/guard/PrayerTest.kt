package com.eldevan.guard

import com.eldevan.guard.common.PrayerSettings
import com.eldevan.guard.common.PrayerTimes
import com.eldevan.guard.common.PrayerTimes.Method
import com.eldevan.guard.common.RulesData
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrayerTest {

    private val equinox = LocalDate.of(2024, 3, 20)
    private val riyadh = ZoneId.of("Asia/Riyadh")

    @Test
    fun timesForADayAndPlace() {
        val makkah = PrayerTimes.forDay(equinox, 21.4225, 39.8262, Method.UMM_AL_QURA, riyadh)
        // 05:08, 12:28, 15:53 and 18:32 local time, within a minute.
        intArrayOf(308, 748, 953, 1112).forEachIndexed { i, expected ->
            assertTrue("prayer $i: ${makkah[i]}", kotlin.math.abs(makkah[i] - expected) <= 1)
        }
        assertEquals(makkah[PrayerTimes.MAGHRIB] + 90, makkah[PrayerTimes.ISHA])

        val ramadan = PrayerTimes.forDay(equinox, 21.4225, 39.8262, Method.UMM_AL_QURA, riyadh, ramadan = true)
        assertEquals(makkah[PrayerTimes.MAGHRIB] + 120, ramadan[PrayerTimes.ISHA])
        // Only Umm al-Qura lengthens isha in Ramadan; Egypt takes it from the sun's angle.
        val cairo = { r: Boolean -> PrayerTimes.forDay(equinox, 30.04, 31.24, Method.EGYPT, ZoneId.of("Africa/Cairo"), r) }
        assertArrayEquals(cairo(false), cairo(true))
        assertTrue(cairo(false)[PrayerTimes.ISHA] - cairo(false)[PrayerTimes.MAGHRIB] in 60..89)

        // A London summer night is too light for fajr's and isha's angles.
        val london = PrayerTimes.forDay(LocalDate.of(2024, 7, 1), 51.5, -0.12, Method.MWL, ZoneId.of("Europe/London"))
        assertEquals(-1 to -1, london[PrayerTimes.FAJR] to london[PrayerTimes.ISHA])
        assertTrue(london[PrayerTimes.DHUHR] in 780..790)
    }

    @Test
    fun todayIsCachedPerDayAndPlaceAndNowGivesThePrayerInProgress() {
        val settings = PrayerSettings(enabled = true, minutes = 20, place = "Makkah", lat = 21.4225, lng = 39.8262)
        val rules = RulesData(prayer = settings)
        val times = Prayer.today(rules)!!
        assertSame(times, Prayer.today(rules.copy(dailyLimitMinutes = 5)))
        val moved = Prayer.today(RulesData(prayer = settings.copy(lat = 24.47, lng = 39.61)))!!
        assertNotSame(times, moved)
        // Isha is left out: it depends on whether today falls in Ramadan.
        assertArrayEquals(PrayerTimes.forDay(LocalDate.now(), 24.47, 39.61, Method.UMM_AL_QURA).copyOf(4), moved.copyOf(4))
        assertNull(Prayer.today(RulesData(prayer = settings.copy(place = ""))))

        // 1439 minutes after each start cover the whole day; the end wraps past midnight.
        val always = RulesData(prayer = settings.copy(minutes = 1439))
        val (prayer, end) = Prayer.now(always)!!
        val today = Prayer.today(always)!!
        assertEquals(always.prayerAt(today, RulesData.now().second), prayer)
        assertEquals((today[prayer] + 1439) % 1440, end)
        assertNull(Prayer.now(RulesData(prayer = settings.copy(minutes = 0))))
    }
}
