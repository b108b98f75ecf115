package com.eldevan.guard

import android.content.Context
import com.eldevan.guard.common.RulesData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Decides whether the given package should be blocked right now, and why.
 */
object Rules {

    /** Packages treated as "Settings" for the settings-lock rule. */
    private val SETTINGS_APPS = setOf(
        "com.android.settings",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.miui.securitycenter",
    )

    fun evaluate(context: Context, pkg: String): BlockReason? {
        val prefs = Prefs(context)

        // Nothing is blocked until the device is paired.
        if (!prefs.paired) return null

        val rules = prefs.rules

        // This is checked before the always-allowed test, so settings packages stay locked even
        // when they count as system apps.
        if (rules.settingsLock
            && pkg in SETTINGS_APPS
            && System.currentTimeMillis() > prefs.settingsUnlockedUntil
        ) {
            return BlockReason.SETTINGS_LOCKED
        }

        if (SystemApps.isAlwaysAllowed(context, pkg)) return null

        // Pause comes before pass, so a pause overrides an active pass.
        if (System.currentTimeMillis() < rules.pauseUntil) return BlockReason.PAUSED

        if (System.currentTimeMillis() < rules.passUntil) return null

        // Pending is checked first, so an app listed in both lists reports PENDING_APP.
        if (rules.pendingApps.contains(pkg)) return BlockReason.PENDING_APP
        if (rules.blockedApps.contains(pkg)) return BlockReason.BLOCKED_APP

        val (day, minute) = RulesData.now()
        if (rules.isBedtime(minute)) return BlockReason.BEDTIME
        if (Prayer.now(rules) != null) return BlockReason.PRAYER

        // Educational apps are exempt from study time and the limits below,
        // but not from bedtime or prayer.
        if (rules.educationalApps.contains(pkg)) return null

        if (rules.isStudyTime(day, minute)) return BlockReason.STUDY_TIME
        // A missing or zero limit means the app has no limit of its own.
        val appLimit = rules.appLimits[pkg] ?: 0
        if (appLimit > 0 && UsageTracker.minutesForApp(context, pkg) >= appLimit) {
            return BlockReason.APP_LIMIT
        }
        val limit = rules.limitToday(day, today())
        // Educational apps are passed in, so their minutes are excluded from the daily total.
        if (limit > 0 && UsageTracker.usedMinutesToday(
                context, rules.educationalApps) >= limit) {
            return BlockReason.DAILY_LIMIT
        }
        return null
    }

    /**
     * Locale.US keeps ASCII digits in the date, whatever the device locale.
     */
    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
