/*
 * Plays one of three bundled raw sounds at a time through a single MediaPlayer held by this
 * singleton, with every public method synchronized on the object. playRawResource first calls
 * stop. It then resolves the sound name, skips playback on a silent ringer, builds and starts a
 * player under a bounded partial wake lock, and only then records the player and key. Completion
 * and error listeners release their own player and release the wake lock. They clear the shared
 * fields only if that player is still the current one. stop resets everything and can be called
 * repeatedly.
 */
package com.sydetro.sydetro_app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.util.Log

/**
 * Plays bundled raw audio resources through a single shared MediaPlayer.
 * Guard: returns false (and skips) when the device ringer is in silent mode,
 * unless the caller explicitly opts into the alarm stream.
 */
object SydetroAdhanPlayer {

    private const val TAG = "SYDETRO_ADHAN"
    /**
     * Non-null only after a player has been started successfully, and cleared again by stop or by
     * the listeners.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Identifies which sound key the shared MediaPlayer object is tracking
    @Volatile
    private var currentlyPlayingKey: String? = null

    // Short-lived bounded CPU wake-lock held for the playback window.
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Any earlier lock is released first, so at most one lock is tracked. On any failure,
     * including a missing PowerManager, wakeLock stays null and playback continues without a lock.
     */
    private fun acquireBoundedWakeLock(context: Context) {
        releaseWakeLock()
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sydetro:adhan_playback")
            // Without reference counting, a single release() frees the lock no matter how often it
            // was acquired.
            lock.setReferenceCounted(false)
            // Safety cap: never hold the wake lock longer than 5 minutes.
            lock.acquire(300_000L)
            wakeLock = lock
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock acquisition skipped: ${e.message}")
        }
    }

    /**
     * The isHeld check matters because a lock that has already hit its 300000 ms (5 minute)
     * timeout is no longer held. The finally block clears the field either way.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
        } catch (e: Exception) {
            // Wake lock already released or timed out
        } finally {
            wakeLock = null
        }
    }

    /**
     * Exposes which sound key is currently active, or null if silent.
     */
    @Synchronized
    fun currentKey(): String? = if (isPlaying()) currentlyPlayingKey else null

    /**
     * Calling isPlaying on a released or failed player can throw, so any exception is reported as
     * not playing.
     */
    @Synchronized
    fun isPlaying(): Boolean {
        return try {
            mediaPlayer != null && mediaPlayer!!.isPlaying
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Stops any active playback and plays a raw audio resource on the
     * alarm or notification stream.
     *
     * Returns `true` if playback actually started, `false` when it was skipped
     * (silent ringer and the caller did not opt into alarm stream) or failed.
     */
    @Synchronized
    fun playRawResource(
        context: Context,
        soundName: String,
        useAlarmStream: Boolean = false,
        onComplete: (() -> Unit)? = null
    ): Boolean {
        // Because stop runs first, the previous player, key and wake lock are cleared even when
        // this call later returns false.
        stop() // Ensure no overlapping instance

        // An unrecognized name still plays sydetro_notify, but the name itself is what gets stored.
        // For example, "foo" plays sydetro_notify while currentKey() returns "foo".
        val resId = when (soundName) {
            "sydetro_adhan" -> R.raw.sydetro_adhan
            "sydetro_notify" -> R.raw.sydetro_notify
            "sydetro_prayer_tone" -> R.raw.sydetro_prayer_tone
            else -> R.raw.sydetro_notify // Safety fallback
        }

        // AUDIBILITY GUARD: do not play sound on a silent device unless the
        // caller opts into the alarm stream via `useAlarmStream = true`.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Only RINGER_MODE_SILENT blocks playback, so vibrate mode still plays. If no AudioManager
        // is available, the guard is skipped.
        if (!useAlarmStream && audioManager != null &&
            audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
        ) {
            return false
        }

        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(if (useAlarmStream) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                val afd = context.resources.openRawResourceFd(resId) ?: run {
                    release()
                    return false
                }
                try {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                } finally {
                    // Close defensively so a failing close never throws.
                    try {
                        afd.close()
                    } catch (_: Exception) {
                    }
                }
                // The identity check keeps an older player that finishes late from clearing the
                // state of a newer one. onComplete runs outside the lock, and its exceptions are
                // swallowed.
                setOnCompletionListener { mp ->
                    synchronized(this@SydetroAdhanPlayer) {
                        try {
                            mp.release()
                        } catch (_: Exception) {
                        }
                        if (mediaPlayer === mp) {
                            mediaPlayer = null
                            currentlyPlayingKey = null
                        }
                        releaseWakeLock()
                    }
                    try {
                        onComplete?.invoke()
                    } catch (_: Exception) {
                    }
                }
                // The cleanup matches the completion path, except that onComplete is never invoked
                // after an error.
                setOnErrorListener { mp, what, extra ->
                    Log.e(TAG, "MediaPlayer error ($what, $extra) for $soundName")
                    synchronized(this@SydetroAdhanPlayer) {
                        try {
                            mp.release()
                        } catch (_: Exception) {
                        }
                        if (mediaPlayer === mp) {
                            mediaPlayer = null
                            currentlyPlayingKey = null
                        }
                        releaseWakeLock()
                    }
                    true // error handled; suppresses the default OnCompletionListener
                }

                // Keep the CPU awake for the playback window.
                acquireBoundedWakeLock(context)

                // prepare() is synchronous. If it or start() throws, the catch block releases this
                // player and stop() releases the wake lock acquired just above.
                prepare()
                start()
            }

            // State is published only after start() succeeds, so isPlaying and currentKey never
            // observe a half-built player.
            mediaPlayer = player
            currentlyPlayingKey = soundName
            return true
        } catch (e: Exception) {
            try {
                player?.release()
            } catch (_: Exception) {
            }
            Log.e(TAG, "Failed to play $soundName: ${e.javaClass.simpleName}")
            // mediaPlayer was not yet assigned here, so this call mainly releases the wake lock
            // and clears the key.
            stop() // Safety shutdown fallback
            return false
        }
    }

    /**
     * The finally block always clears the player, the key and the wake lock, even when stop() or
     * release() throws.
     */
    @Synchronized
    fun stop() {
        try {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
        } catch (e: Exception) {
            // Safe shutdown guard
        } finally {
            mediaPlayer = null
            currentlyPlayingKey = null
            releaseWakeLock()
        }
    }
}
