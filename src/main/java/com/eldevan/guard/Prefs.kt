/*
 * Wraps one private shared-preferences file in typed properties. Each getter reads its key with a
 * fallback and each setter writes through apply(), so nothing is cached here and separate Prefs
 * instances see the same values. Rules are stored as JSON text and parsed again on every read.
 * resetRegistration clears the pairing state in a single edit.
 */
package com.eldevan.guard

import android.content.Context
import android.content.SharedPreferences
import com.eldevan.guard.common.ApiClient
import com.eldevan.guard.common.RulesData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local state kept in shared preferences: who this device belongs to, the
 * last rules received from the server, and a few counters.
 */
class Prefs(context: Context) {

    /**
     * Uses the application context, so a Prefs built from an activity does not hold on to that
     * activity.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("guard_prefs", Context.MODE_PRIVATE)

    /**
     * Falls back to ApiClient.DEFAULT_SERVER_URL when unset, and stored values are trimmed of
     * surrounding whitespace.
     */
    var serverUrl: String
        get() = sp.getString(K.SERVER_URL, null) ?: ApiClient.DEFAULT_SERVER_URL
        set(value) = sp.edit().putString(K.SERVER_URL, value.trim()).apply()

    var childName: String
        get() = sp.getString(K.CHILD_NAME, "") ?: ""
        set(value) = sp.edit().putString(K.CHILD_NAME, value).apply()

    /**
     * Null means unregistered, and writing null through putString removes the key.
     */
    var deviceToken: String?
        get() = sp.getString(K.DEVICE_TOKEN, null)
        set(value) = sp.edit().putString(K.DEVICE_TOKEN, value).apply()

    val isRegistered: Boolean get() = deviceToken != null

    /** Until this is true, the rules block nothing. */
    var paired: Boolean
        get() = sp.getBoolean(K.PAIRED, false)
        set(value) = sp.edit().putBoolean(K.PAIRED, value).apply()

    var pairingCode: String?
        get() = sp.getString(K.PAIRING_CODE, null)
        set(value) = sp.edit().putString(K.PAIRING_CODE, value).apply()

    var pairingCodeExpiresAt: Long
        get() = sp.getLong(K.PAIRING_CODE_EXPIRES, 0)
        set(value) = sp.edit().putLong(K.PAIRING_CODE_EXPIRES, value).apply()

    /**
     * A missing or unparseable value gives a default RulesData instead of throwing, and each read
     * returns a newly parsed object.
     */
    var rules: RulesData
        get() = sp.getString(K.RULES, null)
            ?.let { runCatching { RulesData.fromJson(JSONObject(it)) }.getOrNull() }
            ?: RulesData()
        set(value) = sp.edit().putString(K.RULES, value.toJson().toString()).apply()

    var lastSyncAt: Long
        get() = sp.getLong(K.LAST_SYNC, 0)
        set(value) = sp.edit().putLong(K.LAST_SYNC, value).apply()

    /** Hash of the apps last sent to the server. */
    var sentAppsHash: Int
        get() = sp.getInt(K.SENT_APPS_HASH, 0)
        set(value) = sp.edit().putInt(K.SENT_APPS_HASH, value).apply()

    var lastLocationSentAt: Long
        get() = sp.getLong(K.LAST_LOCATION_SENT, 0)
        set(value) = sp.edit().putLong(K.LAST_LOCATION_SENT, value).apply()

    /** Settings apps stay unlocked until this instant. */
    var settingsUnlockedUntil: Long
        get() = sp.getLong(K.SETTINGS_UNLOCKED_UNTIL, 0)
        set(value) = sp.edit().putLong(K.SETTINGS_UNLOCKED_UNTIL, value).apply()

    /**
     * Counts wrong PIN attempts in a row; Pin.check resets it on a match and when a block starts.
     */
    var pinFailures: Int
        get() = sp.getInt(K.PIN_FAILURES, 0)
        set(value) = sp.edit().putInt(K.PIN_FAILURES, value).apply()

    /**
     * Epoch milliseconds before which Pin.check refuses; 0 means no block.
     */
    var pinBlockedUntil: Long
        get() = sp.getLong(K.PIN_BLOCKED_UNTIL, 0)
        set(value) = sp.edit().putLong(K.PIN_BLOCKED_UNTIL, value).apply()

    /**
     * Builds a new client from the current URL and token on each call.
     */
    fun api(): ApiClient = ApiClient(serverUrl, deviceToken)

    /** Forget the token, pairing and rules but keep the server URL. */
    fun resetRegistration() {
        // Keeps the server URL, child name, timestamps, settings unlock, PIN counters and
        // requests; a cleared hash reads as 0 and cleared rules read as defaults.
        sp.edit()
            .remove(K.DEVICE_TOKEN)
            .remove(K.PAIRED)
            .remove(K.PAIRING_CODE)
            .remove(K.PAIRING_CODE_EXPIRES)
            .remove(K.SENT_APPS_HASH)
            .remove(K.RULES)
            .apply()
    }

    /** Stored requests as a JSON array; empty if missing or unreadable. */
    var requests: JSONArray
        get() = runCatching { JSONArray(sp.getString(K.REQUESTS, "[]")) }.getOrDefault(JSONArray())
        set(value) = sp.edit().putString(K.REQUESTS, value.toString()).apply()

    var lastCallSentAt: Long
        get() = sp.getLong(K.LAST_CALL_SENT, 0)
        set(value) = sp.edit().putLong(K.LAST_CALL_SENT, value).apply()

    /**
     * Renaming a key leaves values stored under the old name unread.
     */
    private object K {
        const val SERVER_URL = "server_url"
        const val CHILD_NAME = "child_name"
        const val DEVICE_TOKEN = "device_token"
        const val PAIRED = "paired"
        const val PAIRING_CODE = "pairing_code"
        const val PAIRING_CODE_EXPIRES = "pairing_code_expires"
        const val RULES = "rules"
        const val LAST_SYNC = "last_sync"
        const val SENT_APPS_HASH = "sent_apps_hash"
        const val LAST_LOCATION_SENT = "last_location_sent"
        const val SETTINGS_UNLOCKED_UNTIL = "settings_unlocked_until"
        const val PIN_FAILURES = "pin_failures"
        const val PIN_BLOCKED_UNTIL = "pin_blocked_until"
        const val REQUESTS = "requests"
        const val LAST_CALL_SENT = "last_call_sent"
    }
}
