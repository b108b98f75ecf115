package com.eldevan.guard

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingerTest {

    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val alarm get() = audio.getStreamVolume(AudioManager.STREAM_ALARM)
    private val loudest get() = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)

    @Before
    fun alarmSound() {
        knowTheAlarmSound()
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
    }

    @Test
    fun ringsLoudUntilTheRingScreenStopsIt() {
        Ringer.ring(app)
        Ringer.ring(app)
        idleMain()
        assertEquals(loudest, alarm)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RingActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        val screen = Robolectric.buildActivity(RingActivity::class.java, started).setup().get()
        screen.findViewById<Button>(R.id.btnStop).performClick()
        idleMain()
        assertEquals(3, alarm)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRingStopsByItselfAfterAMinute() {
        Ringer.ring(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(loudest, alarm)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(3, alarm)
    }
}
