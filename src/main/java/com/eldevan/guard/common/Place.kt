package com.eldevan.guard.common

import org.json.JSONObject

/** A named place of the rules: a circle of [radius] metres around a point. */
data class Place(
    val name: String,
    val lat: Double,
    val lng: Double,
    val radius: Int,
) {
    fun toJson(): JSONObject =
        JSONObject().put("name", name).put("lat", lat).put("lng", lng).put("radius", radius)

    companion object {
        // A missing name becomes empty, missing coordinates 0 and a missing radius 100 m.
        fun fromJson(o: JSONObject) = Place(
            o.optString("name"), o.optDouble("lat", 0.0), o.optDouble("lng", 0.0), o.optInt("radius", 100),
        )
    }
}
