package com.eldevan.guard

import android.content.Context
import com.eldevan.guard.common.RulesData
import org.json.JSONObject

/** Reports this device's state to the parent server and keeps the answer. */
object Sync {

    /** Runs on a background thread; a failed request throws. */
    fun runNow(context: Context) {
        val prefs = Prefs(context)
        val answer = prefs.api().post(
            "/api/child/sync",
            JSONObject().put("adminActive", AdminReceiver.isActive(context)),
        )
        prefs.paired = answer.optBoolean("paired", prefs.paired)
        answer.optJSONObject("rules")?.let { prefs.rules = RulesData.fromJson(it) }
        prefs.lastSyncAt = System.currentTimeMillis()
        if (answer.optBoolean("ring")) Ringer.ring(context)
    }
}
