/*
 * Verifies a PIN by hashing the stored salt followed by the entry with SHA-256 and comparing the
 * lowercase hex against the rules' hash. The failure count and block deadline are kept in Prefs,
 * so they persist across calls. A match resets the count. The fifth wrong attempt in a row sets a
 * five-minute block and restarts the count, and while a block lasts no attempt is checked or
 * counted.
 */
package com.eldevan.guard

import android.content.Context
import com.eldevan.guard.common.RulesData
import java.security.MessageDigest

/**
 * Checks the parent PIN against the salted hash in the rules. After
 * MAX_FAILURES wrong attempts in a row, further checks are refused for
 * BLOCK_MS.
 */
object Pin {

    /** Unlock duration: ten minutes. */
    const val UNLOCK_MS = 10 * 60_000L
    private const val MAX_FAILURES = 5
    private const val BLOCK_MS = 5 * 60_000L

    sealed class Result {
        object Ok : Result()
        object Wrong : Result()
        data class Blocked(val untilMillis: Long) : Result()
    }

    fun check(context: Context, pin: String): Result {
        val prefs = Prefs(context)
        val now = System.currentTimeMillis()

        if (now < prefs.pinBlockedUntil) {
            return Result.Blocked(prefs.pinBlockedUntil)
        }

        val rules = prefs.rules
        // An empty stored hash never matches, so with no PIN set every attempt counts as a
        // failure.
        val match = rules.pinHash.isNotEmpty() &&
            sha256(rules.pinSalt + pin) == rules.pinHash

        if (match) {
            prefs.pinFailures = 0
            return Result.Ok
        }

        prefs.pinFailures = prefs.pinFailures + 1
        return if (prefs.pinFailures >= MAX_FAILURES) {
            prefs.pinFailures = 0
            prefs.pinBlockedUntil = now + BLOCK_MS
            Result.Blocked(prefs.pinBlockedUntil)
        } else {
            Result.Wrong
        }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
