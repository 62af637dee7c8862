/*
 * Keeps a single alarm sound looping through a MediaPlayer with alarm audio attributes, together
 * with a repeating vibration, a partial wake lock and exclusive transient audio focus. startAlarm
 * first tears down any earlier alarm, picks a sound source, starts playback and schedules an
 * automatic stop on the main thread after MAX_RING_MS. stop() is the one teardown path: it cancels
 * the timer and releases the player, vibrator, audio focus and wake lock, clearing each field. The
 * public methods are synchronized on the object, so calls from different threads do not
 * interleave.
 */
package com.sydetro.sydetro_app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Plays the alarm tone in a native MediaPlayer, looping with vibration
 * until stopped or until MAX_RING_MS has passed.
 */
object SydetroPersistentAlarmPlayer {
    private const val TAG = "SYDETRO_ALARM"
    /**
     * 5 × 60 × 1000 = 300,000 ms; it also sets the wake lock timeout.
     */
    private const val MAX_RING_MS = 5 * 60 * 1000L

    private var mediaPlayer: MediaPlayer? = null
    private var autoStopRunnable: Runnable? = null
    private var vibrator: Vibrator? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The auto-stop timer always runs on the main looper, whatever thread called startAlarm.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var activeAlarmId: Int? = null

    @Synchronized
    fun isRinging(): Boolean =
        try {
            // Any exception from isPlaying counts as not ringing.
            mediaPlayer?.isPlaying == true
        } catch (_: Exception) {
            false
        }

    @Synchronized
    fun startAlarm(
        context: Context,
        alarmId: Int,
        soundName: String = "sydetro_notify",
        onAutoStopped: (() -> Unit)? = null
    ): Boolean {
        // Stopping first means a new alarm replaces the current one instead of playing alongside
        // it.
        stop()
        val appContext = context.applicationContext

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            player.setAudioAttributes(attrs)

            var sourceSet = false
            // Source order is the system alarm sound, then the system notification sound, then a
            // bundled raw resource.
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (alarmUri != null) {
                try {
                    player.setDataSource(appContext, alarmUri)
                    sourceSet = true
                } catch (_: Exception) {
                }
            }

            if (!sourceSet) {
                // soundName only picks the fallback resource: "sydetro_prayer_tone" selects that
                // tone, any other name uses sydetro_notify, and it is ignored whenever a system URI
                // works.
                val resId = if (soundName == "sydetro_prayer_tone") {
                    R.raw.sydetro_prayer_tone
                } else {
                    R.raw.sydetro_notify
                }
                val afd = appContext.resources.openRawResourceFd(resId)
                if (afd != null) {
                    try {
                        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        sourceSet = true
                    } finally {
                        try {
                            afd.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            }

            if (!sourceSet) {
                player.release()
                return false
            }

            player.isLooping = true
            // On a playback error the alarm is torn down through stop(); returning true marks the
            // error as handled.
            player.setOnErrorListener { mp, _, _ ->
                try {
                    mp.release()
                } catch (_: Exception) {
                }
                stop()
                true
            }

            // If prepare or start throws after these calls, the catch block calls stop(), which
            // releases the wake lock and focus again.
            acquireWakeLock(appContext)
            requestAlarmAudioFocus(appContext, attrs)
            player.prepare()
            player.start()
            mediaPlayer = player
            // From here on stop() owns and releases the player.
            player = null
            activeAlarmId = alarmId
            startVibration(appContext)

            // onAutoStopped runs only when the timer fires, not when stop() is called directly.
            autoStopRunnable = Runnable {
                stop()
                onAutoStopped?.invoke()
            }
            mainHandler.postDelayed(autoStopRunnable!!, MAX_RING_MS)
            return true
        } catch (error: Exception) {
            try {
                // player is non-null here only if the failure came before ownership passed to
                // mediaPlayer.
                player?.release()
            } catch (_: Exception) {
            }
            Log.e(TAG, "Failed to start persistent alarm: ${error.javaClass.simpleName}")
            stop()
            return false
        }
    }

    @Synchronized
    fun stop() {
        // Removing the pending timer keeps an earlier alarm's auto-stop from cutting off a later
        // alarm.
        autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
        autoStopRunnable = null
        try {
            mediaPlayer?.let { mp ->
                if (mp.isPlaying) mp.stop()
                mp.release()
            }
        } catch (_: Exception) {
        } finally {
            // Cleared in finally so the object is ready for the next start even if stop or release
            // throws.
            mediaPlayer = null
            activeAlarmId = null
        }
        try {
            vibrator?.cancel()
        } catch (_: Exception) {
        } finally {
            vibrator = null
        }
        abandonAlarmAudioFocus()
        releaseWakeLock()
    }

    @Synchronized
    fun stopIfActive(alarmId: Int) {
        // A mismatched id leaves the current alarm ringing, e.g. with alarm 7 ringing
        // stopIfActive(3) does nothing; a null active id still runs the full teardown.
        if (activeAlarmId == null || activeAlarmId == alarmId) {
            stop()
        }
    }

    private fun requestAlarmAudioFocus(context: Context, attrs: AudioAttributes) {
        try {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            audioManager = manager
            val focusRequest = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .build()
            audioFocusRequest = focusRequest
            // The focus result is not checked; playback goes ahead either way.
            manager.requestAudioFocus(focusRequest)
        } catch (_: Exception) {
        }
    }

    private fun abandonAlarmAudioFocus() {
        try {
            val manager = audioManager ?: return
            val request = audioFocusRequest ?: return
            manager.abandonAudioFocusRequest(request)
        } catch (_: Exception) {
        } finally {
            audioFocusRequest = null
            audioManager = null
        }
    }

    @Suppress("DEPRECATION")
    private fun acquireWakeLock(context: Context) {
        releaseWakeLock()
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "sydetro:alarm_playback"
            )
            // With reference counting off, one release frees the lock; the 310,000 ms timeout
            // outlasts the ring limit by 10 seconds.
            lock.setReferenceCounted(false)
            lock.acquire(MAX_RING_MS + 10_000L)
            wakeLock = lock
        } catch (_: Exception) {
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { lock ->
                if (lock.isHeld) {
                    lock.release()
                }
            }
        } catch (_: Exception) {
        } finally {
            wakeLock = null
        }
    }

    private fun startVibration(context: Context) {
        try {
            // Off 0, on 600, off 400, on 600, off 1000 ms; repeat index 0 loops the whole
            // 2.6-second cycle until cancel.
            val pattern = longArrayOf(0, 600, 400, 600, 1000)
            // From API 31 the vibrator comes from VibratorManager; older versions use the
            // deprecated VIBRATOR_SERVICE.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            val vib = vibrator
            if (vib != null && vib.hasVibrator()) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
            }
        } catch (_: Exception) {
        }
    }
}
