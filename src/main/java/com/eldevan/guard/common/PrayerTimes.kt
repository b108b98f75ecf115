/*
 * Computes the five daily prayer times from a date, coordinates and a calculation method, as
 * minutes after midnight in the given zone. forDay turns the date into a Julian day shifted by
 * longitude. It then asks sunAngleTime for the moments the sun reaches a given angle below the
 * horizon. sun supplies the declination and equation of time that every step shares, and a time
 * that cannot occur comes back as -1.
 */
package com.eldevan.guard.common

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * حساب أوقات الصلوات الخمس محلياً من الإحداثيات وطريقة الحساب، بالدقائق
 * منذ منتصف الليل حسب المنطقة الزمنية [ZoneId] المحدّدة؛ ويُعاد -1 للوقت
 * الذي لا يمكن حسابه.
 */
object PrayerTimes {

    /**
     * These constants index the array returned by forDay, in this same order.
     */
    const val FAJR = 0
    const val DHUHR = 1
    const val ASR = 2
    const val MAGHRIB = 3
    const val ISHA = 4

    enum class Method(
        val key: String,
        val fajrAngle: Double,
        val ishaAngle: Double,
        val ishaMinutes: Int,
    ) {
        // إن كانت ishaMinutes أكبر من صفر فالعشاء بعد المغرب بهذه الدقائق، وإلا فبزاوية ishaAngle.
        UMM_AL_QURA("umm_al_qura", 18.5, 0.0, 90),
        EGYPT("egypt", 19.5, 17.5, 0),
        MWL("mwl", 18.0, 17.0, 0),
        KUWAIT("kuwait", 18.0, 17.5, 0),
        QATAR("qatar", 18.0, 0.0, 90),
        DUBAI("dubai", 18.2, 18.2, 0),
        KARACHI("karachi", 18.0, 18.0, 0);

        companion object {
            /**
             * An unknown or empty key falls back to UMM_AL_QURA instead of failing.
             */
            fun of(key: String): Method = entries.firstOrNull { it.key == key } ?: UMM_AL_QURA
        }
    }

    fun forDay(
        date: LocalDate,
        lat: Double,
        lng: Double,
        method: Method,
        zone: ZoneId = ZoneId.systemDefault(),
        /** أمّ القرى: إن كان رمضان فتُستعمل مدّة 120 دقيقة بدلاً من الإدخال الثابت. */
        ramadan: Boolean = false,
    ): IntArray {
        // The offset is sampled at local noon of that date, so a daylight-saving shift on that day
        // applies to all five times; a +3 hour zone gives tz = 3.0.
        val tz = zone.rules.getOffset(date.atTime(12, 0).atZone(zone).toInstant())
            .totalSeconds / 3600.0
        val jd = julian(date.year, date.monthValue, date.dayOfMonth) - lng / 360.0

        val maghrib = sunAngleTime(jd, lat, 0.833, 0.75, beforeNoon = false)
        // Only UMM_AL_QURA moves isha to 120 minutes in Ramadan; QATAR keeps 90.
        val ishaMin = if (method == Method.UMM_AL_QURA && ramadan) 120 else method.ishaMinutes
        // With a fixed offset, isha is NaN whenever maghrib is NaN.
        val isha = if (ishaMin > 0) {
            maghrib + ishaMin / 60.0
        } else {
            sunAngleTime(jd, lat, method.ishaAngle, 0.75, beforeNoon = false)
        }

        val utc = doubleArrayOf(
            sunAngleTime(jd, lat, method.fajrAngle, 0.20833333333333334, beforeNoon = true),
            midDay(jd, 0.5),
            asrTime(jd, lat, 0.5416666666666666),
            maghrib,
            isha,
        )
        return IntArray(utc.size) { i ->
            val t = utc[i]
            // Solar hours become zone minutes: t=12.1, tz=3, lng=45 gives (12.1+3-3)*60 = 726, and
            // floorMod wraps a result such as -30 to 1410.
            if (t.isNaN()) -1 else Math.floorMod(((t + tz - lng / 15.0) * 60.0).roundToInt(), 1440)
        }
    }

    private fun midDay(jd: Double, t: Double): Double =
        fix(12 - sun(jd + t).second, 24.0)

    /** beforeNoon = true يعني قبل الزوال (الفجر)، وإلا فبعده. */
    private fun sunAngleTime(
        jd: Double, lat: Double, angle: Double, t: Double, beforeNoon: Boolean,
    ): Double {
        val decl = sun(jd + t).first
        val noon = midDay(jd, t)
        val cosT = (-sin(rad(angle)) - sin(rad(decl)) * sin(rad(lat))) /
            (cos(rad(decl)) * cos(rad(lat)))
        // At high latitudes the sun may never reach this angle that day; the NaN becomes -1 in
        // forDay.
        if (cosT < -1 || cosT > 1) return Double.NaN
        val v = deg(acos(cosT)) / 15.0
        return noon + if (beforeNoon) -v else v
    }

    private fun asrTime(jd: Double, lat: Double, t: Double): Double {
        val decl = sun(jd + t).first
        // The altitude whose cotangent is 1 + tan|lat - decl| is negated, because sunAngleTime
        // measures angles below the horizon.
        val angle = -deg(atan(1.0 / (1.0 + tan(rad(abs(lat - decl))))))
        return sunAngleTime(jd, lat, angle, t, beforeNoon = false)
    }

    /** @return (ميل الشمس، معادلة الوقت) بالدرجات/ساعات، لتاريخ يوليان. */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fix(357.529 + 0.98560028 * d, 360.0)
        val q = fix(280.459 + 0.98564736 * d, 360.0)
        val l = fix(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)), 360.0)
        val e = 23.439 - 0.00000036 * d
        val ra = deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15.0
        return Pair(
            deg(asin(sin(rad(e)) * sin(rad(l)))),
            q / 15.0 - fix(ra, 24.0),
        )
    }

    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        // January and February count as months 13 and 14 of the previous year.
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /**
     * Wraps a into [0, b), e.g. fix(-30.0, 360.0) = 330.0.
     */
    private fun fix(a: Double, b: Double): Double = a - floor(a / b) * b
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
}
