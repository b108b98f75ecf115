package com.eldevan.guard

/**
 * Causes of a block, each selecting its own texts and buttons.
 */
enum class BlockReason { SETTINGS_LOCKED, PAUSED, BLOCKED_APP, PENDING_APP, BEDTIME, PRAYER, STUDY_TIME, APP_LIMIT, DAILY_LIMIT }
