package com.eldevan.guard.common

import org.json.JSONObject

/**
 * إعدادات "أوقات الصلاة": التفعيل، المدّة بالدقائق، المكان وإحداثياته،
 * ومفتاح طريقة الحساب. تُحفظ وتُقرأ بصيغة JSON.
 */
data class PrayerSettings(
    /** مفتاح التفعيل العام — الميزة الأصلية "أوقات الصلاة". */
    val enabled: Boolean = false,
    /** المدّة بالدقائق. */
    val minutes: Int = 15,
    /** الموقع (نص) عند توفّر اسم منه؛ إن كان فارغاً لا ميزة (لا أوقات محلية). */
    val place: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    /** مفتاح طريقة الحساب من [PrayerTimes.Method]. */
    val method: String = PrayerTimes.Method.UMM_AL_QURA.key,
) {
    /** الميزة تعمل فعلياً فقط إن مفتاحها مفعّل والمكان غير فارغ. */
    val active: Boolean get() = enabled && place.isNotEmpty()

    /**
     * These keys must match the ones read in fromJson, or the saved values fall back to their
     * defaults.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("minutes", minutes)
        .put("place", place)
        .put("lat", lat)
        .put("lng", lng)
        .put("method", method)

    /**
     * fromJson does not check method. An unknown key only falls back to UMM_AL_QURA where
     * Method.of is used.
     */
    companion object {
        fun fromJson(o: JSONObject): PrayerSettings {
            // A default instance supplies the fallback for each missing key, so the defaults live
            // only in the constructor.
            val d = PrayerSettings()
            return PrayerSettings(
                enabled = o.optBoolean("enabled", d.enabled),
                minutes = o.optInt("minutes", d.minutes),
                place = o.optString("place", d.place),
                lat = o.optDouble("lat", d.lat),
                lng = o.optDouble("lng", d.lng),
                method = o.optString("method", d.method),
            )
        }
    }
}
