/*
 * Schedules, stores, fires and cancels prayer-time Adhan alarms using AlarmManager,
 * SharedPreferences and a notification. scheduleAdhanAlarm saves each alarm as JSON under
 * "alarm_<requestCode>" in one preferences file. It also sets a broadcast PendingIntent keyed by
 * the same request code, so the cancel, refresh and reschedule helpers can rebuild or remove
 * alarms from storage alone. When an alarm fires, onReceive writes a "fired_" key to the same file
 * to drop repeat deliveries, deletes the stored alarm and starts playback through
 * SydetroAdhanPlayer. It then posts a notification whose STOP action and delete intent come back
 * here as ACTION_STOP_ADHAN.
 */
package com.sydetro.sydetro_app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * Every intent built in this file names this class explicitly, so the same receiver handles both
 * the alarm broadcast and the stop broadcast.
 */
class SydetroAdhanReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_PLAY_ADHAN = "com.sydetro.sydetro_app.ACTION_PLAY_ADHAN"
        const val ACTION_STOP_ADHAN = "com.sydetro.sydetro_app.ACTION_STOP_ADHAN"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_STOP_LABEL = "stop_label"
        const val EXTRA_SOUND_NAME = "sound_name"
        const val EXTRA_NOTIF_ID = "notif_id"
        /**
         * Carried with the alarm so onReceive can build a dedup key that is unique to one
         * occurrence rather than one per day.
         */
        const val EXTRA_TRIGGER_AT_MILLIS = "trigger_at_millis"
        /**
         * This one file holds both the "alarm_" entries and the "fired_" dedup flags.
         */
        private const val ADHAN_PREFS_NAME = "sydetro_adhan_alarms_v1"
        private const val ADHAN_CHANNEL_ID = "sydetro_prayer_adhan_channel_v1"

        /**
         * Writes under a key built from the request code, so scheduling the same code again
         * overwrites the earlier entry and at most one stored alarm exists per code. Failures are
         * only logged, and scheduling still goes ahead.
         */
        private fun persistAlarm(context: Context, requestCode: Int, triggerAtMillis: Long, title: String, body: String, stopLabel: String) {
            try {
                val prefs = context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
                val data = JSONObject().apply {
                    put("requestCode", requestCode)
                    put("triggerAtMillis", triggerAtMillis)
                    put("title", title); put("body", body); put("stopLabel", stopLabel)
                }
                prefs.edit().putString("alarm_$requestCode", data.toString()).apply()
            } catch (e: Exception) {
                Log.w("SYDETRO_ADHAN", "Failed to persist Adhan alarm: ${e.message}")
            }
        }

        /**
         * Errors are swallowed so that a storage failure never stops the AlarmManager cancel that
         * follows.
         */
        private fun removePersistedAlarm(context: Context, requestCode: Int) {
            try {
                context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().remove("alarm_$requestCode").apply()
            } catch (_: Exception) {}
        }

        /**
         * Clears storage first, so the entry is gone even when no live PendingIntent is found. The
         * lookup intent carries no extras because PendingIntent matching uses the action,
         * component and request code, not extras.
         */
        fun cancelAdhanAlarm(context: Context, requestCode: Int) {
            removePersistedAlarm(context, requestCode)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, SydetroAdhanReceiver::class.java).apply { action = ACTION_PLAY_ADHAN }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // FLAG_NO_CREATE returns null when nothing matches. Cancelling the PendingIntent as
            // well as the alarm makes later lookups return null.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }

        /**
         * Only "alarm_" keys are visited, and "fired_" flags are kept. A key whose suffix is not
         * an Int, such as "alarm_x", is deleted without any AlarmManager call.
         */
        fun cancelAllAlarms(context: Context) {
            val prefs = context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
            prefs.all.keys.filter { it.startsWith("alarm_") }.forEach { key ->
                val requestCode = key.removePrefix("alarm_").toIntOrNull()
                if (requestCode != null) cancelAdhanAlarm(context, requestCode)
                else prefs.edit().remove(key).apply()
            }
            // Stops any Adhan that is already sounding, not only the future ones.
            SydetroAdhanPlayer.stop()
        }

        /**
         * Re-arms every future stored alarm so that its stop label matches the new locale. Title
         * and body keep their stored values and fall back to localized defaults only when the
         * fields are missing. Past entries are skipped here but not deleted.
         */
        fun refreshPersistedAdhanLabels(context: Context, localeCode: String) {
            try {
                val normalized = SydetroNativeLocalization.normalize(localeCode)
                val prefs = context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                prefs.all.forEach { (key, value) ->
                    if (!key.startsWith("alarm_") || value !is String) return@forEach

                    try {
                        val data = JSONObject(value)
                        val requestCode = data.getInt("requestCode")
                        val triggerAtMillis = data.getLong("triggerAtMillis")
                        // An alarm at or before now would fire at once if re-armed, so it is left
                        // alone.
                        if (triggerAtMillis <= now) return@forEach

                        // Reuses the same request code, so FLAG_UPDATE_CURRENT swaps the extras of
                        // the existing PendingIntent, the new alarm replaces the old one, and the
                        // JSON is rewritten.
                        scheduleAdhanAlarm(
                            context = context,
                            requestCode = requestCode,
                            triggerAtMillis = triggerAtMillis,
                            title = data.optString("title", SydetroNativeLocalization.prayerDefaultTitle(normalized)),
                            body = data.optString("body", SydetroNativeLocalization.prayerDefaultBody(normalized)),
                            stopLabel = SydetroNativeLocalization.stopAdhanLabel(normalized)
                        )
                    } catch (_: Exception) {
                        // Entries with broken metadata are skipped.
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Re-arms AlarmManager from storage. Expired or unreadable entries are deleted. For
         * example, an entry with triggerAtMillis 1000 when now is 2000 is removed, while one at
         * 5000 is scheduled again.
         */
        fun reschedulePersistedAlarms(context: Context) {
            try {
                val prefs = context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                // One batch editor collects removals only for keys that are not rescheduled, so
                // applying it afterwards never undoes the writes persistAlarm makes.
                val edit = prefs.edit()
                prefs.all.forEach { (key, value) ->
                    if (!key.startsWith("alarm_") || value !is String) return@forEach
                    try {
                        val data = JSONObject(value)
                        val requestCode = data.getInt("requestCode")
                        val triggerAtMillis = data.getLong("triggerAtMillis")
                        if (triggerAtMillis <= now) { edit.remove(key); return@forEach }
                        // Fallback text uses the app's saved locale rather than a locale passed in
                        // by a caller.
                        val locale = SydetroNativeLocalization.resolvePersistedLocale(context)
                        scheduleAdhanAlarm(context, requestCode, triggerAtMillis,
                            data.optString("title", SydetroNativeLocalization.prayerDefaultTitle(locale)),
                            data.optString("body", SydetroNativeLocalization.prayerDefaultBody(locale)),
                            SydetroNativeLocalization.stopAdhanLabel(locale))
                    } catch (_: Exception) { edit.remove(key) }
                }
                edit.apply()
            } catch (e: Exception) {
                Log.e("SYDETRO_ADHAN", "Error restoring persisted Adhan alarms: ${e.message}")
            }
        }

        /**
         * Returns (scheduled, exact). The notification id equals the request code, and that lets
         * onReceive, the stop intent and the cancel helpers all find the same alarm.
         */
        fun scheduleAdhanAlarm(
            context: Context,
            requestCode: Int,
            triggerAtMillis: Long,
            title: String,
            body: String,
            stopLabel: String,
        ): Pair<Boolean, Boolean> {
            // Stored before calling AlarmManager, so an alarm that fails to schedule still has an
            // entry for a later reschedule.
            persistAlarm(context, requestCode, triggerAtMillis, title, body, stopLabel)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, SydetroAdhanReceiver::class.java).apply {
                action = ACTION_PLAY_ADHAN
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_STOP_LABEL, stopLabel)
                putExtra(EXTRA_NOTIF_ID, requestCode)
                putExtra(EXTRA_TRIGGER_AT_MILLIS, triggerAtMillis)
            }
            
            // FLAG_UPDATE_CURRENT replaces the extras on an existing PendingIntent with this
            // request code. AlarmManager treats that PendingIntent as the same alarm and replaces
            // it rather than adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // From Android 12 exact alarms need user permission, and on earlier releases they are
            // always allowed.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            } else true

            // Result pair: (scheduled, exact)
            return try {
                // RTC_WAKEUP wakes the device at wall-clock time, and the AllowWhileIdle variants
                // still fire during Doze.
                if (canExact) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                    Pair(true, true)
                } else {
                    // Without permission the alarm may arrive late, and the caller learns this
                    // from the false second value.
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                    Pair(true, false)
                }
            } catch (se: SecurityException) {
                // Covers the permission being revoked between the check and the call. The code
                // falls back to an inexact alarm and still reports it as scheduled.
                Log.w("SYDETRO_ADHAN", "Exact alarm restricted, falling back to inexact: ${se.message}")
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
                Pair(true, false)
            } catch (e: Exception) {
                // Any other failure reports (false, false), though the JSON entry has already been
                // written.
                Log.e("SYDETRO_ADHAN", "Failed to schedule Adhan alarm: ${e.message}")
                Pair(false, false)
            }
        }

        /**
         * Gives the local date as yyyy-MM-dd. Calendar.MONTH is zero-based, so a MONTH value of 2
         * is written as 03.
         */
        private fun todayDateKey(): String {
            val cal = java.util.Calendar.getInstance()
            return String.format(java.util.Locale.US, "%04d-%02d-%02d",
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH))
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return
        // Used when the extra is absent.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 88500)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Stops playback and removes the notification. This handles both the STOP button and the
        // user dismissing the notification.
        if (action == ACTION_STOP_ADHAN) {
            SydetroAdhanPlayer.stop()
            notificationManager.cancel(notifId)
            return
        }

        if (action == ACTION_PLAY_ADHAN) {
            // DEDUP: Prevent the same alarm from firing its notification twice.
            val dedupPrefs = context.getSharedPreferences(ADHAN_PREFS_NAME, Context.MODE_PRIVATE)
            // A missing extra gives 0, which switches to a per-day key. For example, notifId 7
            // with trigger 1700000000000 gives "fired_7_1700000000000", while a missing trigger
            // allows at most one notification per id per day.
            val triggerMs = intent.getLongExtra(EXTRA_TRIGGER_AT_MILLIS, 0L)
            val firedKey = if (triggerMs > 0L) "fired_${notifId}_$triggerMs" else "fired_${notifId}_${todayDateKey()}"
            if (dedupPrefs.getBoolean(firedKey, false)) {
                // Already fired this exact trigger — skip duplicate
                return
            }
            // Marks the trigger as fired and deletes the stored alarm, because it has now been
            // used and reschedulePersistedAlarms must not arm it again.
            val dedupEdit = dedupPrefs.edit().putBoolean(firedKey, true)
                .remove("alarm_$notifId")
            // Prune old fired_ keys: keep only the last 40
            val oldFiredKeys = dedupPrefs.all.keys.filter { it.startsWith("fired_") }.sorted()
            // Keys are sorted as strings and the last 40 in that order are kept. With 45 existing
            // keys, the first 5 are removed. The key being added now is not yet in the snapshot,
            // so it is not counted.
            if (oldFiredKeys.size > 40) {
                oldFiredKeys.dropLast(40).forEach { dedupEdit.remove(it) }
            }
            dedupEdit.apply()

            // The saved locale supplies the fallback texts and the channel strings when the intent
            // lacks extras.
            val appLocale = SydetroNativeLocalization.resolvePersistedLocale(context)
            val title = intent.getStringExtra(EXTRA_TITLE) ?: SydetroNativeLocalization.prayerDefaultTitle(appLocale)
            val body = intent.getStringExtra(EXTRA_BODY) ?: SydetroNativeLocalization.prayerDefaultBody(appLocale)
            val stopLabel = intent.getStringExtra(EXTRA_STOP_LABEL) ?: SydetroNativeLocalization.stopAdhanLabel(appLocale)
            val soundName = intent.getStringExtra(EXTRA_SOUND_NAME) ?: "sydetro_adhan"

            // The channel itself is silent; the Adhan audio is played by SydetroAdhanPlayer.
            val channel = NotificationChannel(ADHAN_CHANNEL_ID, SydetroNativeLocalization.adhanChannelName(appLocale), NotificationManager.IMPORTANCE_HIGH).apply {
                description = SydetroNativeLocalization.adhanChannelDesc(appLocale)
                setSound(null, null)
                enableVibration(true)
            }
            // Runs on every firing. Creating a channel with an existing id updates its name and
            // description to the current locale, but it does not add a second channel.
            notificationManager.createNotificationChannel(channel)

            val stopIntent = Intent(context, SydetroAdhanReceiver::class.java).apply {
                this.action = ACTION_STOP_ADHAN
                putExtra(EXTRA_NOTIF_ID, notifId)
            }
            // The same PendingIntent serves both as the delete intent and as the STOP action, so
            // swiping the notification away and pressing STOP both stop playback.
            val stopPendingIntent = PendingIntent.getBroadcast(context, notifId + 1000, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // This can be null, and in that case the notification has no tap action.
            val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val contentPendingIntent = openIntent?.let {
                PendingIntent.getActivity(
                    context,
                    notifId,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // The callback replaces the notification with a plain one without the STOP action.
            val playing = SydetroAdhanPlayer.playRawResource(context.applicationContext, soundName, false) {
                // Posts under the same notifId, so it replaces the high-priority notification with
                // a default-priority one. Errors are ignored so that a failure inside the player's
                // callback cannot throw.
                try {
                    val finishedBuilder = NotificationCompat.Builder(context, ADHAN_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                    if (contentPendingIntent != null) {
                        finishedBuilder.setContentIntent(contentPendingIntent)
                    }
                    notificationManager.notify(notifId, finishedBuilder.build())
                } catch (_: Exception) { }
            }

            // Dismissing the notification stops the Adhan; the STOP action is only offered while playing.
            val silentBuilder = NotificationCompat.Builder(context, ADHAN_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setDeleteIntent(stopPendingIntent)
            if (contentPendingIntent != null) {
                silentBuilder.setContentIntent(contentPendingIntent)
            }
            // The STOP button appears only when playRawResource reported that playback started.
            if (playing) {
                silentBuilder.addAction(0, stopLabel, stopPendingIntent)
            }

            // Without notification permission, posting throws SecurityException. Playback has
            // already been requested by this point, and the delete intent is never attached.
            try {
                notificationManager.notify(notifId, silentBuilder.build())
            } catch (e: SecurityException) {
                Log.w("SYDETRO_ADHAN", "POST_NOTIFICATIONS denied while posting Adhan $notifId: ${e.message}")
            }
        }
    }
}
