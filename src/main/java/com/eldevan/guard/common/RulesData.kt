package com.eldevan.guard.common

import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reglas completas que el padre configura y los dispositivos de los hijos cumplen:
 *   - Límites de pantalla (general y de fin de semana)
 *   - Horario de sueño (bedtime) y horario de estudio
 *   - Apps bloqueadas y bloqueo de sitios web
 *   - Ubicación (activada a la fuerza y compartida con el padre)
 *   - Límites individuales por app
 *   - Aprobación de apps nuevas
 *   - Lugares
 */
data class RulesData(
    val dailyLimitMinutes: Int = 120,
    val weekendLimitMinutes: Int = 180,
    /** Días de fin de semana (0=dom … 6=sáb; por defecto viernes y sábado). */
    val weekendDays: Set<Int> = setOf(5, 6),

    val bedtimeEnabled: Boolean = true,
    val bedtimeStart: Int = 21 * 60,
    val bedtimeEnd: Int = 7 * 60,

    /** Modo estudio: ventana horaria que solo rige fuera del fin de semana. */
    val studyEnabled: Boolean = false,
    val studyStart: Int = 16 * 60,
    val studyEnd: Int = 18 * 60,

    /** Apps que el hijo no puede abrir. */
    val blockedApps: Set<String> = emptySet(),
    /** Apps marcadas como educativas. */
    val educationalApps: Set<String> = emptySet(),

    /** Límites individuales por app en minutos diarios. */
    val appLimits: Map<String, Int> = emptyMap(),
    /** Encendido = las apps nuevas requieren aprobación del padre. */
    val approveNewApps: Boolean = true,
    /** Apps instaladas fuera de la lista del padre, pendientes de aprobación. */
    val pendingApps: List<String> = emptyList(),

    /** Bloquear contenido inapropiado. */
    val safeBrowsing: Boolean = true,
    /** Comparte la ubicación del hijo con los padres. */
    val locationSharing: Boolean = false,
    /** Activa la ubicación a la fuerza en el teléfono del hijo. */
    val locationAuto: Boolean = false,
    /** Mantiene el historial de ubicaciones del hijo. */
    val locationHistory: Boolean = false,
    /** Fuerza Búsqueda segura (SafeSearch) en los buscadores. */
    val safeSearch: Boolean = true,
    /** Restringe YouTube al modo restringido. */
    val youtubeRestricted: Boolean = true,
    /** Sitios donde el hijo no puede entrar. */
    val blockedSites: Set<String> = emptySet(),
    /** Excepciones: dominios que SIEMPRE se permiten. */
    val allowedSites: Set<String> = emptySet(),

    val places: List<Place> = emptyList(),
    /** Tareas asignadas por el padre. */
    val tasks: List<TaskItem> = emptyList(),
    /** Minutos extra válidos solo el día [bonusDate]. */
    val bonusDate: String = "",
    val bonusMinutes: Int = 0,
    /** Bloquear la configuración del teléfono. */
    val settingsLock: Boolean = false,
    /** Sal y hash del PIN de los padres. */
    val pinSalt: String = "",
    val pinHash: String = "",
    /** Leer el registro de llamadas del hijo. */
    val callLog: Boolean = false,
    /** Leer el historial del navegador. */
    val browsingHistory: Boolean = false,
    /** Teléfono del padre. */
    val parentPhone: String = "",
    /** Hasta cuándo rige el pase; 0 = ninguno. */
    val passUntil: Long = 0,
    /** Hasta cuándo rige la pausa; 0 = ninguna. */
    val pauseUntil: Long = 0,
    /** Ajustes del horario de rezo. */
    val prayer: PrayerSettings = PrayerSettings(),
) {
    /** Alguna regla requiere filtrar la navegación. */
    val needsFilter get() = safeBrowsing || safeSearch || youtubeRestricted ||
        blockedSites.isNotEmpty() || browsingHistory

    /** Límite diario de hoy, incluyendo el tiempo extra ganado. */
    fun limitToday(dayOfWeek: Int, date: String): Int {
        val base = limitFor(dayOfWeek)
        // The bonus is added only to a positive base. A limit of 0 or below is returned as is, so
        // a bonus never turns it into time allowed. For example, a base of 120 plus a bonus of 30
        // on the matching date gives 150.
        return if (base <= 0) base else base + (if (date == bonusDate) bonusMinutes else 0)
    }

    /**
     * A day outside the set, including any value outside 0–6, is treated as a weekday and gets
     * dailyLimitMinutes.
     */
    fun isWeekend(dayOfWeek: Int): Boolean = dayOfWeek in weekendDays

    /** Límite diario vigente según el día (use 0=domingo … 6=sábado). */
    fun limitFor(dayOfWeek: Int): Int =
        if (isWeekend(dayOfWeek)) weekendLimitMinutes else dailyLimitMinutes

    /** ¿Está en horario de dormir en este momento del día (minutos desde 00:00)? */
    fun isBedtime(nowMinutes: Int): Boolean {
        if (!bedtimeEnabled) return false
        return inWindow(nowMinutes, bedtimeStart, bedtimeEnd)
    }

    /** ¿Está en horario de estudio? Nunca en fin de semana. */
    fun isStudyTime(dayOfWeek: Int, nowMinutes: Int): Boolean {
        // The weekend check comes first, so study hours never apply on weekend days even when the
        // window matches.
        if (!studyEnabled || isWeekend(dayOfWeek)) return false
        return inWindow(nowMinutes, studyStart, studyEnd)
    }

    /** Índice del rezo activo ahora (−1 si ninguno o la función está apagada).
     *  [times] son las horas de inicio calculadas; un valor negativo se ignora. */
    fun prayerAt(times: IntArray, nowMinutes: Int): Int {
        // When prayer is inactive, the result is −1 whatever times contains.
        if (!prayer.active) return -1
        for (i in times.indices) {
            val start = times[i]
            // A negative start is skipped without reindexing, so the returned index still points
            // into the caller's times array.
            if (start < 0) continue
            // The end wraps modulo 1440. For example, a start of 1430 with 20 minutes gives an end
            // of 10, so the window crosses midnight. A duration of 0 makes start equal end, so the
            // window never matches. If windows overlap, the lowest index wins.
            if (inWindow(nowMinutes, start, (start + prayer.minutes) % 1440)) return i
        }
        return -1
    }

    /**
     * The start minute is inside the window and the end minute is not. When start is greater than
     * end, the window crosses midnight. For example, with 1260–420, 1380 (23:00) and 419 (06:59)
     * are inside, but 420 (07:00) is outside. Equal bounds disable the window completely.
     */
    private fun inWindow(now: Int, start: Int, end: Int): Boolean = when {
        start == end -> false                  // ventana vacía = desactivado
        start < end -> now in start until end  // tramo normal (ej. estudio 16:00-18:00)
        else -> now >= start || now < end      // cruza la medianoche (bedtime 21:00-07:00)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("dailyLimitMinutes", dailyLimitMinutes)
        put("weekendLimitMinutes", weekendLimitMinutes)
        // Sorting keeps the output order stable for the same set of days.
        put("weekendDays", JSONArray(weekendDays.sorted()))
        put("bedtimeEnabled", bedtimeEnabled)
        put("bedtimeStart", bedtimeStart)
        put("bedtimeEnd", bedtimeEnd)
        put("studyEnabled", studyEnabled)
        put("studyStart", studyStart)
        put("studyEnd", studyEnd)
        put("blockedApps", JSONArray(blockedApps.toList()))
        put("educationalApps", JSONArray(educationalApps.toList()))
        put("appLimits", JSONObject(appLimits))
        put("approveNewApps", approveNewApps)
        put("pendingApps", JSONArray(pendingApps))
        put("safeBrowsing", safeBrowsing)
        put("locationSharing", locationSharing)
        put("locationAuto", locationAuto)
        put("locationHistory", locationHistory)
        put("safeSearch", safeSearch)
        put("youtubeRestricted", youtubeRestricted)
        put("blockedSites", JSONArray(blockedSites.toList()))
        put("allowedSites", JSONArray(allowedSites.toList()))
        put("places", JSONArray(places.map { it.toJson() }))
        put("tasks", JSONArray(tasks.map { it.toJson() }))
        // The bonus fields are nested under "bonus", and fromJson reads them from that same nested
        // object.
        put(
            "bonus", JSONObject().apply {
                put("date", bonusDate)
                put("minutes", bonusMinutes)
            },
        )
        put("settingsLock", settingsLock)
        put("pinSalt", pinSalt)
        put("pinHash", pinHash)
        put("callLog", callLog)
        put("browsingHistory", browsingHistory)
        put("parentPhone", parentPhone)
        put("passUntil", passUntil)
        put("pauseUntil", pauseUntil)
        put("prayer", prayer.toJson())
    }

    companion object {
        fun fromJson(o: JSONObject): RulesData {
            // The default instance supplies the fallback for every missing scalar key, so these
            // defaults match the constructor's.
            val d = RulesData()
            return RulesData(
                dailyLimitMinutes = o.optInt("dailyLimitMinutes", d.dailyLimitMinutes),
                weekendLimitMinutes = o.optInt("weekendLimitMinutes", d.weekendLimitMinutes),
                weekendDays = o.optJSONArray("weekendDays")?.let { arr ->
                    (0 until arr.length()).map { arr.getInt(it) }.toSet()
                } ?: d.weekendDays,
                bedtimeEnabled = o.optBoolean("bedtimeEnabled", d.bedtimeEnabled),
                bedtimeStart = o.optInt("bedtimeStart", d.bedtimeStart),
                bedtimeEnd = o.optInt("bedtimeEnd", d.bedtimeEnd),
                studyEnabled = o.optBoolean("studyEnabled", d.studyEnabled),
                studyStart = o.optInt("studyStart", d.studyStart),
                studyEnd = o.optInt("studyEnd", d.studyEnd),
                blockedApps = strings(o.optJSONArray("blockedApps")).toSet(),
                educationalApps = strings(o.optJSONArray("educationalApps")).toSet(),
                appLimits = o.optJSONObject("appLimits")?.let { obj ->
                    obj.keys().asSequence().associateWith { obj.optInt(it) }
                } ?: emptyMap(),
                approveNewApps = o.optBoolean("approveNewApps", d.approveNewApps),
                pendingApps = strings(o.optJSONArray("pendingApps")),
                safeBrowsing = o.optBoolean("safeBrowsing", d.safeBrowsing),
                locationSharing = o.optBoolean("locationSharing", d.locationSharing),
                locationAuto = o.optBoolean("locationAuto", d.locationAuto),
                locationHistory = o.optBoolean("locationHistory", d.locationHistory),
                safeSearch = o.optBoolean("safeSearch", d.safeSearch),
                youtubeRestricted = o.optBoolean("youtubeRestricted", d.youtubeRestricted),
                blockedSites = strings(o.optJSONArray("blockedSites")).toSet(),
                allowedSites = strings(o.optJSONArray("allowedSites")).toSet(),
                places = o.optJSONArray("places")?.let { arr ->
                    (0 until arr.length()).map { Place.fromJson(arr.getJSONObject(it)) }
                } ?: emptyList(),
                tasks = o.optJSONArray("tasks")?.let { arr ->
                    (0 until arr.length()).map { TaskItem.fromJson(arr.getJSONObject(it)) }
                } ?: emptyList(),
                bonusDate = o.optJSONObject("bonus")?.optString("date") ?: "",
                bonusMinutes = o.optJSONObject("bonus")?.optInt("minutes") ?: 0,
                settingsLock = o.optBoolean("settingsLock", false),
                pinSalt = o.optString("pinSalt"),
                pinHash = o.optString("pinHash"),
                callLog = o.optBoolean("callLog", false),
                browsingHistory = o.optBoolean("browsingHistory", false),
                parentPhone = o.optString("parentPhone", d.parentPhone),
                passUntil = o.optLong("passUntil", d.passUntil),
                pauseUntil = o.optLong("pauseUntil", d.pauseUntil),
                prayer = o.optJSONObject("prayer")
                    ?.let { PrayerSettings.fromJson(it) }
                    ?: d.prayer,
            )
        }

        /** 1260 → "21:00" */
        fun formatTime(minutesOfDay: Int): String =
            String.format(Locale.getDefault(), "%02d:%02d", minutesOfDay / 60, minutesOfDay % 60)

        /** (día de la semana con 0=domingo…6=sábado, minutos desde medianoche) */
        fun now(calendar: Calendar = Calendar.getInstance()): Pair<Int, Int> {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives the
            // 0–6 numbering used by weekendDays.
            val day = calendar.get(Calendar.DAY_OF_WEEK) - 1
            // HOUR_OF_DAY is 0–23, so the result is 0–1439, and seconds are dropped. For example,
            // 21:05 gives 1265.
            val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            return day to minutes
        }

        /**
         * A missing array gives an empty list, so absent app and site lists load as empty.
         */
        private fun strings(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            return (0 until array.length()).map { array.getString(it) }
        }
    }
}
