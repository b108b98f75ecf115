package com.eldevan.guard

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Makes the device ring.
 *
 * The ring plays on the alarm stream at maximum volume for at most a minute,
 * and stops early on request. The ring screen opens too, so a dismiss button
 * is in plain sight.
 */
object Ringer {

    /** Longest a ring lasts. */
    private const val DURATION_MS = 60_000L

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /**
     * -1 means no volume is saved. finish() restores the volume only when this is 0 or more.
     */
    private var savedVolume = -1

    /**
     * All work runs on the main looper, so start and finish never overlap and player and
     * savedVolume need no lock. The result says whether the post was queued.
     */
    fun ring(context: Context): Boolean =
        main.post { start(context.applicationContext) }

    fun stop(context: Context): Boolean =
        main.post { finish(context.applicationContext) }

    private fun start(context: Context) {
        // A ring that is already playing ignores new requests. This also keeps savedVolume from
        // being overwritten with the raised volume.
        if (player != null) return
        val audio = context.getSystemService(AudioManager::class.java) ?: return

        // Raise the alarm stream to maximum, remembering the old volume so
        // finish() can put it back. A volume still saved from a ring whose sound failed is kept.
        if (savedVolume < 0) savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        audio.setStreamVolume(
            AudioManager.STREAM_ALARM,
            audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0,
        )

        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: return
        // player stays null if setup throws, and the half-made player is released. The timer below
        // still runs finish() to put the volume back.
        val created = MediaPlayer()
        player = runCatching {
            created.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        }.onFailure { created.release() }.getOrNull()

        // Stop on its own after DURATION_MS. The timer carries this object as its token.
        main.postAtTime({ finish(context) }, this, SystemClock.uptimeMillis() + DURATION_MS)

        // Open the ring screen as well as playing the sound.
        runCatching {
            context.startActivity(
                Intent(context, RingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun finish(context: Context) {
        // Clears the auto-stop timer, so an old timer cannot cut a later ring short. Queued ring
        // and stop requests stay.
        main.removeCallbacksAndMessages(this)
        runCatching {
            player?.apply { stop(); release() }
        }
        player = null
        if (savedVolume >= 0) {
            context.getSystemService(AudioManager::class.java)
                ?.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            savedVolume = -1
        }
    }
}
