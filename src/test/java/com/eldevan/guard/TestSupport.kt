/*
 * Shared helpers for the Robolectric cases. They pair the app with given rules through Prefs and
 * pin time windows and the time zone so timed rules are predictable. They also build the
 * accessibility events GuardService receives and drive the main looper while background work
 * finishes. FakeServer records what the app sends over HTTP, and connect points Prefs at it.
 */
package com.eldevan.guard

import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.eldevan.guard.common.RulesData
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A getter, so every read returns the application Robolectric created for the current case.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Paired rules with bedtime off, so that the hour of the run changes nothing. */
fun pairedWith(rules: RulesData) = Prefs(app).apply {
    paired = true
    this.rules = rules
}

val nobedtime = RulesData(bedtimeEnabled = false)

/** A window of the rules that holds the current minute, whatever the hour of the run. */
fun windowNow(): Pair<Int, Int> = RulesData.now().second.let { it to (it + 2) % 1440 }

/** Moves local time to about noon, so that today has room for the usage a test records. */
fun atNoon() {
    // Epoch milliseconds start at UTC midnight, so this is the minute of the current UTC day, from
    // 0 to 1439.
    val utcMinute = ((System.currentTimeMillis() / 60_000) % 1440).toInt()
    // An offset of 720 minus the UTC minute makes local time 720 minutes, which is noon. At 05:00
    // UTC (minute 300) the offset is +07:00. The range is −11:59 to +12:00.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((720 - utcMinute) * 60)))
}

/** Robolectric's media player plays only sounds that it is told of: tells it of the alarm sound. */
fun knowTheAlarmSound() = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
    ShadowMediaPlayer.MediaInfo(60_000, 0),
)

/** What Android hands GuardService when [pkg] comes to the front. */
fun windowEvent(pkg: String) =
    AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while background work goes on. */
fun waitFor(done: () -> Boolean) {
    // Gives the background work five seconds. It idles the main looper, rechecks, then sleeps 10
    // ms, and throws IllegalStateException when the time runs out.
    val until = System.currentTimeMillis() + 5_000
    while (true) {
        idleMain()
        if (done()) return
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(10)
    }
}

/** Sends [intent] to the app's receiver as Android does and waits until it finishes, goAsync included. */
fun broadcastAndWait(intent: Intent) {
    // The intent must name its receiver class, and exactly one registered receiver must match it,
    // or single throws.
    val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        .single { it.javaClass.name == intent.component!!.className }
    app.sendBroadcast(intent)
    idleMain()
    // The pending result is the one goAsync hands out. Its shadow future completes only when that
    // result is finished.
    val pending = shadowOf(receiver).originalPendingResult
    waitFor { Shadow.extract<ShadowBroadcastPendingResult>(pending).future.isDone }
}

/** A parent server on loopback that records each request and gives one answer. */
class FakeServer(private val code: Int, private val answer: String = "{}") : AutoCloseable {
    /**
     * Synchronized because server threads add while the calling thread reads. Each entry holds the
     * path, the Authorization header and the JSON body.
     */
    val requests = java.util.Collections.synchronizedList(mutableListOf<Triple<String, String?, JSONObject>>())
    /**
     * Port 0 lets the system pick a free port on loopback.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.bufferedReader().readText())
            requests += Triple(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"), body)
            val bytes = answer.toByteArray()
            // Sends every request the same status and body, with the body length declared up
            // front.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            // Closing the body ends the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** Points the app's settings at this server. */
    fun connect() = Prefs(app).apply {
        // Uses the port actually bound, since it is only known after the server starts.
        serverUrl = "http://127.0.0.1:${server.address.port}"
        deviceToken = "token-1"
    }

    /**
     * Stops with no delay for exchanges still running.
     */
    override fun close() = server.stop(0)
}
