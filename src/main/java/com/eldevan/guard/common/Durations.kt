package com.eldevan.guard.common

import android.content.Context

/** Durations in minutes as text, such as "1 h 30 min" or "45 min". */
object Durations {

    fun format(context: Context, minutes: Int): String =
        if (minutes >= 60) {
            context.getString(R.string.fg_duration_hm, minutes / 60, minutes % 60)
        } else {
            context.getString(R.string.fg_duration_m, minutes)
        }
}
