package com.eldevan.guard

import android.icu.util.IslamicCalendar
import com.eldevan.guard.common.PrayerTimes
import com.eldevan.guard.common.RulesData
import java.time.LocalDate

/**
 * Device-side resolution of today's prayer schedule from the local copy of
 * rules.
 */
object Prayer {

    private var cacheKey = ""
    private var cached = IntArray(0)

    /**
     * Today's prayer times (minutes of day), cached per date, location and
     * method, or null if inactive.
     */
    @Synchronized
    fun today(rules: RulesData): IntArray? {
        val p = rules.prayer
        if (!p.active) return null
        val date = LocalDate.now()
        // The date is part of the key, so the cached times are recomputed on the first call of
        // each new day.
        val key = "$date ${p.lat} ${p.lng} ${p.method}"
        if (key != cacheKey) {
            cached = PrayerTimes.forDay(
                date = date,
                lat = p.lat,
                lng = p.lng,
                method = PrayerTimes.Method.of(p.method),
                ramadan = isRamadan(),
            )
            cacheKey = key
        }
        return cached
    }

    /**
     * The index of the prayer in progress right now and the minute its
     * window ends, or null when no prayer is in progress.
     */
    fun now(rules: RulesData): Pair<Int, Int>? {
        val times = today(rules) ?: return null
        // The second value is the minute of the day, 0 to 1439.
        val minute = RulesData.now().second
        val prayer = rules.prayerAt(times, minute)
        if (prayer < 0) return null
        // Windows can run past midnight. A prayer at 1430 with a 20-minute window ends at (1430 +
        // 20) % 1440 = 10.
        val end = (times[prayer] + rules.prayer.minutes) % 1440
        return prayer to end
    }

    private fun isRamadan(): Boolean = try {
        val hijri = IslamicCalendar()
        hijri.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)
        hijri.get(IslamicCalendar.MONTH) == IslamicCalendar.RAMADAN
    } catch (_: Throwable) {
        false
    }
}
