/*
 * Holds a task's id, title and minutes and converts it to and from JSON.
 */
package com.eldevan.guard.common

import org.json.JSONObject

/** مهمّة بمعرّف وعنوان ومدّة بالدقائق. */
data class TaskItem(
    val id: String,
    val title: String,
    val minutes: Int,
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("minutes", minutes)

    companion object {
        // A missing minutes value defaults to 15.
        fun fromJson(o: JSONObject) =
            TaskItem(o.optString("id"), o.optString("title"), o.optInt("minutes", 15))
    }
}
