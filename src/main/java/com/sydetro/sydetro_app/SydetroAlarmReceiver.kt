/*
 * Schedules, fires and answers alarms for reminder and medication records using AlarmManager
 * broadcasts that come back into this same receiver. scheduleAlarm saves each alarm as a JSON spec
 * under an alarm_spec_ key, then sets either an exact alarm clock or an inexact idle alarm. When
 * the alarm fires, onReceive deletes that spec, starts the tone through SydetroPersistentAlarmPlayer
 * and posts an ongoing notification whose Done, Snooze and Stop buttons return here as further
 * broadcasts. Every answer, snooze and missed alarm is appended to a JSON queue in the same
 * preferences file, which consumePendingActions hands over and clears. The saved specs let
 * reschedulePersistedAlarms and refreshPersistedAlarmActionLabels rebuild alarms later.
 */
package com.sydetro.sydetro_app

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state between broadcasts. Everything an alarm needs travels in intent extras, and
 * everything that must outlive a broadcast goes into the PREFS_NAME preferences.
 */
class SydetroAlarmReceiver : BroadcastReceiver() {

    /**
     * Dispatches on the intent action. An intent with no action is dropped, and an action outside
     * the four constants falls through the when and does nothing. The shared extras all have
     * fallbacks so a sparse intent still works: a missing alarm id becomes 89900, a missing domain
     * becomes reminder, and missing record, date and time strings become empty.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val alarmId = intent.getIntExtra(EXTRA_ALARM_ID, 89900)
        val recordId = intent.getStringExtra(EXTRA_RECORD_ID) ?: ""
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: "reminder"
        val dateKey = intent.getStringExtra(EXTRA_DATE_KEY) ?: ""
        val scheduledTime = intent.getStringExtra(EXTRA_SCHEDULED_TIME) ?: ""
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        when (action) {
            // Silences and removes the current alarm, then re-arms the same alarm id snoozeMinutes
            // from now. Because scheduleAlarm writes under the same id, the new spec and fire
            // intent replace whatever was stored for this alarm.
            ACTION_SNOOZE_ALARM -> {
                SydetroPersistentAlarmPlayer.stopIfActive(alarmId)
                notificationManager.cancel(alarmId)
                val locale = SydetroNativeLocalization.resolvePersistedLocale(context)
                // coerceAtLeast keeps the delay positive: a stored 0 or -5 becomes 1, so the alarm
                // fires one minute later rather than at once or in the past.
                val snoozeMinutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 10)
                    .coerceAtLeast(1)
                // The Long factor makes the multiplication happen in Long. For example, 10 minutes
                // gives now plus 600,000 ms.
                val nextTrigger = System.currentTimeMillis() + snoozeMinutes * 60_000L
                val title = intent.getStringExtra(EXTRA_TITLE) ?: SydetroNativeLocalization.alarmDefaultTitle(locale)
                val body = intent.getStringExtra(EXTRA_BODY) ?: ""
                // Labels are rebuilt from the persisted locale instead of being taken from the
                // incoming extras, so a snoozed alarm shows the current language. The snooze label
                // uses the clamped minute count, and medication alarms get the taken label instead
                // of done.
                val snoozeStop = SydetroNativeLocalization.stopLabel(locale)
                val snoozeRepeat = SydetroNativeLocalization.snoozeLabel(locale, snoozeMinutes)
                val snoozeDone = if (domain == "medication")
                    SydetroNativeLocalization.takenLabel(locale)
                else
                    SydetroNativeLocalization.doneLabel(locale)
                // The local wall-clock fields stay at their defaults, so the snoozed alarm is
                // stored as a fixed instant. A later time-zone reschedule therefore keeps its
                // absolute time.
                scheduleAlarm(
                    context,
                    alarmId,
                    nextTrigger,
                    title,
                    body,
                    recordId,
                    domain,
                    snoozeStop,
                    snoozeRepeat,
                    snoozeDone,
                    snoozeMinutes,
                    dateKey = dateKey,
                    scheduledTime = scheduledTime,
                )
                // The snooze entry is timestamped with the new trigger time, not the moment the
                // button was pressed.
                recordPendingAction(context, "snooze", alarmId, recordId, domain, nextTrigger, dateKey, scheduledTime)
            }
            // Done and Stop differ only in the action name queued for the app. Both silence the
            // tone and drop the notification. No spec remains to remove, because the spec was
            // deleted when the alarm fired.
            ACTION_DONE_ALARM -> {
                SydetroPersistentAlarmPlayer.stopIfActive(alarmId)
                notificationManager.cancel(alarmId)
                recordPendingAction(context, "done", alarmId, recordId, domain, dateKey = dateKey, scheduledTime = scheduledTime)
            }
            ACTION_STOP_ALARM -> {
                SydetroPersistentAlarmPlayer.stopIfActive(alarmId)
                notificationManager.cancel(alarmId)
                recordPendingAction(context, "stop", alarmId, recordId, domain, dateKey = dateKey, scheduledTime = scheduledTime)
            }
            ACTION_FIRE_ALARM -> {
                // Deletes this alarm's spec first. As a result, a reschedule pass after firing
                // will neither re-arm it nor report it as missed; a snooze writes a fresh spec
                // later.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(alarmPrefKey(alarmId))
                    .apply()
                val locale = SydetroNativeLocalization.resolvePersistedLocale(context)
                // Unlike the snooze branch, the stored minute count is used without clamping here.
                // It only feeds the fallback snooze label and travels on in the Snooze button's
                // extras, where the snooze branch clamps it.
                val snoozeMinutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 10)
                val title = intent.getStringExtra(EXTRA_TITLE)
                    ?: SydetroNativeLocalization.alarmDefaultTitle(locale)
                val body = intent.getStringExtra(EXTRA_BODY) ?: ""
                // Labels sent with the fire intent take precedence; the locale-based texts are
                // only fallbacks for intents that lack them.
                val stopLabel = intent.getStringExtra(EXTRA_STOP_LABEL)
                    ?: SydetroNativeLocalization.stopLabel(locale)
                val snoozeLabel = intent.getStringExtra(EXTRA_SNOOZE_LABEL)
                    ?: SydetroNativeLocalization.snoozeLabel(locale, snoozeMinutes)
                val doneLabel = intent.getStringExtra(EXTRA_DONE_LABEL)
                    ?: if (domain == "medication") {
                        SydetroNativeLocalization.takenLabel(locale)
                    } else {
                        SydetroNativeLocalization.doneLabel(locale)
                    }
                // The channel is created silent and without vibration because the sound comes from
                // SydetroPersistentAlarmPlayer. Recreating an existing channel id on every fire is
                // allowed by NotificationManager and only updates its name and description.
                val channel = NotificationChannel(
                    ALARM_CHANNEL_ID,
                    SydetroNativeLocalization.alarmChannelName(locale),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = SydetroNativeLocalization.alarmChannelDesc(locale)
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
                notificationManager.createNotificationChannel(channel)
                // Each button gets its own broadcast whose request code is alarmId * 4 + offset.
                // For alarm 7 that is 29 for Stop, 30 for Snooze and 31 for Done. All three carry
                // the full set of extras, so the branch that receives them can re-arm or report
                // without reading preferences.
                val stopIntent = actionPendingIntent(context, alarmId, title, body, recordId, domain, stopLabel, snoozeLabel, doneLabel, snoozeMinutes, dateKey, scheduledTime, ACTION_STOP_ALARM, 1)
                val snoozeIntent =
                    actionPendingIntent(context, alarmId, title, body, recordId, domain, stopLabel, snoozeLabel, doneLabel, snoozeMinutes, dateKey, scheduledTime, ACTION_SNOOZE_ALARM, 2)
                val doneIntent =
                    actionPendingIntent(context, alarmId, title, body, recordId, domain, stopLabel, snoozeLabel, doneLabel, snoozeMinutes, dateKey, scheduledTime, ACTION_DONE_ALARM, 3)
                // This is null when the package has no launch intent, in which case neither
                // notification gets a tap or full-screen target. Its request code is the bare
                // alarm id.
                val launchPending =
                    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                        PendingIntent.getActivity(
                            context,
                            alarmId,
                            it,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                    }

                // Start the alarm tone before posting the notification.
                val appContext = context.applicationContext
                // The callback queues a missed entry and posts an auto-cancelling notification
                // under the same alarmId, so it replaces the ongoing one instead of adding a
                // second. A failure while posting is swallowed, but the missed entry has already
                // been queued by then.
                SydetroPersistentAlarmPlayer.startAlarm(appContext, alarmId) {
                    recordPendingAction(appContext, "missed", alarmId, recordId, domain, dateKey = dateKey, scheduledTime = scheduledTime)
                    // The alarm went unanswered: replace the ongoing prompt with a
                    // dismissable notice.
                    try {
                        val missedBuilder = NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                        if (launchPending != null) missedBuilder.setContentIntent(launchPending)
                        notificationManager.notify(alarmId, missedBuilder.build())
                    } catch (_: Exception) {
                        // Best-effort; missed-marker is not critical.
                    }
                }

                // The notification is ongoing and not auto-cancelled, so it stays until one of the
                // three actions or cancelAlarm cancels it by alarmId. Actions are added in the
                // order Done, Snooze, Stop, which is the order they are shown.
                val notificationBuilder =
                    NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        // Swipe-to-dismiss fires the Stop pending intent.
                        .setDeleteIntent(stopIntent)
                        .addAction(0, doneLabel, doneIntent)
                        .addAction(0, snoozeLabel, snoozeIntent)
                        .addAction(0, stopLabel, stopIntent)
                if (launchPending != null) {
                    notificationBuilder.setContentIntent(launchPending)
                    // The full-screen intent lets the system bring up the app for this alarm
                    // instead of only showing a heads-up notification.
                    notificationBuilder.setFullScreenIntent(launchPending, true)
                }
                // Only SecurityException is caught here. The tone started above keeps playing even
                // if this notification cannot be posted.
                try {
                    notificationManager.notify(alarmId, notificationBuilder.build())
                } catch (error: SecurityException) {
                    // POST_NOTIFICATIONS denied; the alarm tone is already playing.
                    Log.w(
                        TAG,
                        "POST_NOTIFICATIONS denied while posting alarm $alarmId: ${error.message}",
                    )
                }
            }
        }
    }

    /**
     * Holds the intent contract and all preference access. The EXTRA keys are written by
     * scheduleAlarm and actionPendingIntent and read back in onReceive, so renaming a key on one
     * side breaks the other.
     */
    companion object {
        /**
         * These are the actions onReceive dispatches on. They also form the last path segment of
         * each alarm's data URI.
         */
        const val ACTION_FIRE_ALARM = "com.sydetro.sydetro_app.ACTION_FIRE_NATIVE_ALARM"
        const val ACTION_STOP_ALARM = "com.sydetro.sydetro_app.ACTION_STOP_NATIVE_ALARM"
        const val ACTION_SNOOZE_ALARM = "com.sydetro.sydetro_app.ACTION_SNOOZE_NATIVE_ALARM"
        const val ACTION_DONE_ALARM = "com.sydetro.sydetro_app.ACTION_DONE_NATIVE_ALARM"
        const val EXTRA_ALARM_ID = "alarm_id"
        const val EXTRA_RECORD_ID = "record_id"
        const val EXTRA_DOMAIN = "domain"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_STOP_LABEL = "stop_label"
        const val EXTRA_SNOOZE_LABEL = "snooze_label"
        const val EXTRA_DONE_LABEL = "done_label"
        const val EXTRA_SNOOZE_MINUTES = "snooze_minutes"
        const val EXTRA_DATE_KEY = "date_key"
        const val EXTRA_SCHEDULED_TIME = "scheduled_time"
        /**
         * One preferences file holds both the per-alarm specs under alarm_spec_ keys and the
         * pending-action queue under KEY_PENDING_ACTIONS. Passes that walk all keys filter on the
         * prefix to tell the two apart.
         */
        private const val PREFS_NAME = "sydetro_native_alarms_v1"
        private const val ALARM_CHANNEL_ID = "sydetro_native_alarm_playback_v2"
        private const val TAG = "SYDETRO_ALARM"

        /**
         * For request code 42 this gives alarm_spec_42. The refresh, reschedule and cancel-all
         * passes match the same literal prefix, and cancelAllAlarms parses the number back out of
         * it.
         */
        private fun alarmPrefKey(requestCode: Int): String = "alarm_spec_$requestCode"

        /**
         * Builds the broadcast behind one notification button. FLAG_UPDATE_CURRENT replaces the
         * extras of an existing matching pending intent, so a refired alarm's buttons carry the
         * latest title and labels.
         */
        @SuppressLint("ScheduleExactAlarm")
        private fun actionPendingIntent(
            context: Context,
            alarmId: Int,
            title: String,
            body: String,
            recordId: String,
            domain: String,
            stopLabel: String,
            snoozeLabel: String,
            doneLabel: String,
            snoozeMinutes: Int,
            dateKey: String,
            scheduledTime: String,
            action: String,
            requestOffset: Int,
        ): PendingIntent {
            val intent = Intent(context, SydetroAlarmReceiver::class.java).apply {
                this.action = action
                // The data URI contains both the id and the action, so the three buttons of one
                // alarm, and the same button across different alarms, never match as intents.
                data = alarmActionUri(alarmId, action)
                putExtra(EXTRA_ALARM_ID, alarmId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_RECORD_ID, recordId)
                putExtra(EXTRA_DOMAIN, domain)
                putExtra(EXTRA_STOP_LABEL, stopLabel)
                putExtra(EXTRA_SNOOZE_LABEL, snoozeLabel)
                putExtra(EXTRA_DONE_LABEL, doneLabel)
                putExtra(EXTRA_SNOOZE_MINUTES, snoozeMinutes)
                putExtra(EXTRA_DATE_KEY, dateKey)
                putExtra(EXTRA_SCHEDULED_TIME, scheduledTime)
            }
            // Spacing by four leaves room for offsets 1 to 3, so different alarms' buttons also
            // get different request codes. For example, alarm 8 uses 33 to 35, just after alarm
            // 7's 29 to 31.
            return PendingIntent.getBroadcast(
                context,
                alarmId * 4 + requestOffset,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        private fun alarmActionUri(requestCode: Int, action: String): Uri {
            return Uri.parse("sydetro://alarm/$requestCode/$action")
        }

        /**
         * Appends one JSON object to the queue string stored under KEY_PENDING_ACTIONS by reading,
         * extending and writing it back. Any failure is swallowed, so alarm handling continues
         * even when the queue cannot be written.
         */
        private fun recordPendingAction(
            context: Context,
            action: String,
            alarmId: Int,
            recordId: String,
            domain: String,
            timestampMillis: Long = System.currentTimeMillis(),
            dateKey: String = "",
            scheduledTime: String = "",
        ) {
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val jsonStr = prefs.getString(KEY_PENDING_ACTIONS, "[]")
                // A stored value that does not parse as a JSON array is replaced by an empty
                // array, so its earlier entries are dropped when this write lands.
                val queue = try {
                    JSONArray(jsonStr)
                } catch (e: Exception) {
                    JSONArray()
                }
                val item = JSONObject().apply {
                    put("action", action)
                    put("alarmId", alarmId)
                    put("recordId", recordId)
                    put("domain", domain)
                    // timestampMillis defaults to the current time. Snooze passes the new trigger
                    // instead, and reschedule passes the missed trigger.
                    put("timestampMillis", timestampMillis)
                    // dateKey and scheduledTime are added only when non-empty, so whoever reads
                    // the queue must treat them as optional fields.
                    if (dateKey.isNotEmpty()) put("dateKey", dateKey)
                    if (scheduledTime.isNotEmpty()) put("scheduledTime", scheduledTime)
                }
                queue.put(item)
                prefs.edit().putString(KEY_PENDING_ACTIONS, queue.toString()).apply()
            } catch (_: Exception) {}
        }

        private const val KEY_PENDING_ACTIONS = "pending_alarm_actions_v1"

        /**
         * Returns the queued actions as a JSON array string and clears the queue, so each entry is
         * handed over exactly once. An empty or absent queue returns [].
         */
        fun consumePendingActions(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonStr = prefs.getString(KEY_PENDING_ACTIONS, "[]")
            // The read must come before the removal; reversing the two would return [] every time.
            prefs.edit().remove(KEY_PENDING_ACTIONS).apply()
            return jsonStr ?: "[]"
        }

        /**
         * Re-arms every future alarm with action labels in the given locale. Title, body, record
         * and schedule fields are reused, while the Stop, Snooze and Done texts are rebuilt.
         * scheduleAlarm then overwrites the spec and, through FLAG_UPDATE_CURRENT, the fire
         * intent's extras.
         */
        fun refreshPersistedAlarmActionLabels(context: Context, localeCode: String) {
            val locale = SydetroNativeLocalization.normalize(localeCode)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            prefs.all.forEach { (key, value) ->
                if (!key.startsWith("alarm_spec_") || value !is String) return@forEach
                try {
                    val spec = JSONObject(value)
                    val triggerAtMillis = spec.optLong("triggerAtMillis", 0L)
                    // A missing triggerAtMillis reads as 0 and is skipped along with past
                    // triggers, so only alarms still ahead are touched; past ones are left for
                    // reschedulePersistedAlarms.
                    if (triggerAtMillis <= now) return@forEach
                    // getInt throws when requestCode is absent, which sends the row to the catch
                    // and leaves it unchanged.
                    val requestCode = spec.getInt("requestCode")
                    val snoozeMinutes = spec.optInt("snoozeMinutes", 10)
                    val domain = spec.optString("domain", "reminder")
                    val doneLabel = if (domain == "medication") {
                        SydetroNativeLocalization.takenLabel(locale)
                    } else {
                        SydetroNativeLocalization.doneLabel(locale)
                    }

                    // Read back all schedule params from SharedPreferences (preserves local-wall-clock)
                    val title = spec.optString("title", SydetroNativeLocalization.alarmDefaultTitle(locale))
                    val body = spec.optString("body", "")
                    val recordId = spec.optString("recordId", "")
                    val stopLabel = SydetroNativeLocalization.stopLabel(locale)
                    val snoozeLabel = SydetroNativeLocalization.snoozeLabel(locale, snoozeMinutes)
                    // The wall-clock fields are passed through unchanged, so a later time-zone
                    // reschedule can still recompute this alarm from its local date and time.
                    val localYear = spec.optInt("localYear", 0)
                    val localMonth = spec.optInt("localMonth", 0)
                    val localDay = spec.optInt("localDay", 0)
                    val localHour = spec.optInt("localHour", -1)
                    val localMinute = spec.optInt("localMinute", -1)
                    val wallClockFloating = spec.optBoolean("wallClockFloating", false)
                    val dateKey = spec.optString("dateKey", "")
                    val scheduledTime = spec.optString("scheduledTime", "")

                    scheduleAlarm(
                        context,
                        requestCode,
                        triggerAtMillis,
                        title,
                        body,
                        recordId,
                        domain,
                        stopLabel,
                        snoozeLabel,
                        doneLabel,
                        snoozeMinutes,
                        localYear,
                        localMonth,
                        localDay,
                        localHour,
                        localMinute,
                        wallClockFloating,
                        dateKey,
                        scheduledTime,
                    )
                } catch (_: Exception) {
                    // Keep the persisted schedule unchanged if one row is malformed.
                }
            }
        }

        /**
         * Reschedules all persisted native alarms from SharedPreferences.
         *
         * When isTimeZoneChange is true, local-wall-clock alarms (wallClockFloating=true)
         * get their trigger time recomputed from the stored local date and time so
         * that a timezone change does NOT shift the alarm to a different wall-clock hour.
         *
         * Alarms whose trigger time is already past are routed to the "missed"
         * pending-action queue and removed instead of being rescheduled in the past.
         */
        fun reschedulePersistedAlarms(context: Context, isTimeZoneChange: Boolean = false) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            prefs.all.forEach { (key, value) ->
                if (!key.startsWith("alarm_spec_") || value !is String) return@forEach
                try {
                    val spec = JSONObject(value)
                    val storedTrigger = spec.optLong("triggerAtMillis", 0L)
                    val requestCode = spec.optInt("requestCode", 0)
                    // A spec without a usable requestCode is skipped but kept in preferences.
                    if (requestCode == 0) return@forEach

                    val localYear = spec.optInt("localYear", 0)
                    val localMonth = spec.optInt("localMonth", 0)
                    val localDay = spec.optInt("localDay", 0)
                    val localHour = spec.optInt("localHour", -1)
                    val localMinute = spec.optInt("localMinute", -1)
                    val wallClockFloating = spec.optBoolean("wallClockFloating", false)
                    val dateKey = spec.optString("dateKey", "")
                    val scheduledTime = spec.optString("scheduledTime", "")

                    // For wall-clock alarms, recompute epoch from local fields so the
                    // alarm fires at the correct local hour even after a TZ change.
                    val trigger =
                        if (isTimeZoneChange && wallClockFloating &&
                            localYear > 0 && localMonth in 1..12 && localDay in 1..31 &&
                            localHour in 0..23 && localMinute in 0..59
                        ) {
                            // Calendar.getInstance uses the device's current default time zone.
                            // After a zone change that is the new zone, so the same local fields
                            // map to a different epoch instant.
                            val cal = Calendar.getInstance()
                            cal.set(Calendar.YEAR, localYear)
                            // Calendar months are zero-based, so a stored localMonth of 3 (March)
                            // becomes 2.
                            cal.set(Calendar.MONTH, localMonth - 1)
                            cal.set(Calendar.DAY_OF_MONTH, localDay)
                            cal.set(Calendar.HOUR_OF_DAY, localHour)
                            cal.set(Calendar.MINUTE, localMinute)
                            // Seconds and milliseconds are zeroed so the trigger lands at the
                            // start of the stored minute instead of inheriting the current
                            // seconds.
                            cal.set(Calendar.SECOND, 0)
                            cal.set(Calendar.MILLISECOND, 0)
                            cal.timeInMillis
                        } else {
                            // The stored epoch time is kept when there was no zone change, when
                            // the alarm is a fixed instant, or when any local field is out of
                            // range.
                            storedTrigger
                        }

                    // If the newly-computed trigger is in the past, mark alarm missed
                    // in the pending-actions queue and remove the spec.
                    if (trigger <= now) {
                        val recordId = spec.optString("recordId", "")
                        val domain = spec.optString("domain", "reminder")
                        // The missed entry is timestamped with the trigger it would have had, not
                        // the current time.
                        recordPendingAction(context, "missed", requestCode, recordId, domain, trigger, dateKey, scheduledTime)
                        // Removing the spec means a later reschedule will not report the same
                        // alarm twice.
                        prefs.edit().remove(key).apply()
                        return@forEach
                    }

                    // The locale is resolved per spec, so the labels follow the persisted locale
                    // at the moment of rescheduling.
                    val locale = SydetroNativeLocalization.resolvePersistedLocale(context)
                    val snoozeMinutes = spec.optInt("snoozeMinutes", 10)
                    val domain = spec.optString("domain", "reminder")
                    val doneLabel =
                        if (domain == "medication") SydetroNativeLocalization.takenLabel(locale)
                        else SydetroNativeLocalization.doneLabel(locale)
                    val title = spec.optString("title", SydetroNativeLocalization.alarmDefaultTitle(locale))
                    val body = spec.optString("body", "")
                    val recordId = spec.optString("recordId", "")
                    val stopLabel = SydetroNativeLocalization.stopLabel(locale)
                    val snoozeLabel = SydetroNativeLocalization.snoozeLabel(locale, snoozeMinutes)

                    // scheduleAlarm rewrites the spec under the same key, so a recomputed trigger
                    // becomes the stored one.
                    scheduleAlarm(
                        context, requestCode, trigger,
                        title, body, recordId, domain,
                        stopLabel, snoozeLabel, doneLabel, snoozeMinutes,
                        localYear, localMonth, localDay,
                        localHour, localMinute, wallClockFloating,
                        dateKey, scheduledTime,
                    )
                } catch (e: Exception) {
                    // A failure is logged and the spec is left as it is, so one bad row does not
                    // stop the rest.
                    Log.w(TAG, "Failed rescheduling $key: ${e.message}")
                }
            }
        }

        /**
         * Returns a pair: the first value says whether any alarm was set, the second whether it
         * was exact. (true, true) means setAlarmClock was used, (true, false) an inexact idle
         * alarm, and (false, false) nothing. The last case includes a missing AlarmManager, which
         * returns before anything is persisted.
         */
        @SuppressLint("ScheduleExactAlarm")
        fun scheduleAlarm(
            context: Context,
            requestCode: Int,
            triggerAtMillis: Long,
            title: String,
            body: String,
            recordId: String = "",
            domain: String = "reminder",
            stopLabel: String = "Stop",
            snoozeLabel: String = "Snooze 10m",
            doneLabel: String = "Done",
            snoozeMinutes: Int = 10,
            localYear: Int = 0,
            localMonth: Int = 0,
            localDay: Int = 0,
            localHour: Int = -1,
            localMinute: Int = -1,
            wallClockFloating: Boolean = false,
            dateKey: String = "",
            scheduledTime: String = "",
        ): Pair<Boolean, Boolean> {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    ?: return Pair(false, false)

            // Persist the alarm spec (including local-wall-clock descriptor) so it
            // can be rescheduled later, e.g. after a timezone change.
            val spec = JSONObject().apply {
                put("requestCode", requestCode)
                put("triggerAtMillis", triggerAtMillis)
                put("title", title)
                put("body", body)
                put("recordId", recordId)
                put("domain", domain)
                // The reschedule and refresh passes never read these stored labels back; they
                // rebuild them from the locale.
                put("stopLabel", stopLabel)
                put("snoozeLabel", snoozeLabel)
                put("doneLabel", doneLabel)
                put("snoozeMinutes", snoozeMinutes)
                put("localYear", localYear)
                put("localMonth", localMonth)
                put("localDay", localDay)
                put("localHour", localHour)
                put("localMinute", localMinute)
                put("wallClockFloating", wallClockFloating)
                put("dateKey", dateKey)
                put("scheduledTime", scheduledTime)
            }
            // The spec is written before the alarm is set, so it remains even when both scheduling
            // attempts below fail and the method returns (false, false).
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(alarmPrefKey(requestCode), spec.toString())
                .apply()

            val intent = Intent(context, SydetroAlarmReceiver::class.java).apply {
                action = ACTION_FIRE_ALARM
                // The per-id data URI makes fire intents of different alarms distinct as intents.
                // cancelAlarm must build the same action and URI to find this pending intent.
                data = alarmActionUri(requestCode, ACTION_FIRE_ALARM)
                putExtra(EXTRA_ALARM_ID, requestCode)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_RECORD_ID, recordId)
                putExtra(EXTRA_DOMAIN, domain)
                putExtra(EXTRA_STOP_LABEL, stopLabel)
                putExtra(EXTRA_SNOOZE_LABEL, snoozeLabel)
                putExtra(EXTRA_DONE_LABEL, doneLabel)
                putExtra(EXTRA_SNOOZE_MINUTES, snoozeMinutes)
                putExtra(EXTRA_DATE_KEY, dateKey)
                putExtra(EXTRA_SCHEDULED_TIME, scheduledTime)
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return try {
                // canScheduleExactAlarms exists only from API 31, so older versions take the exact
                // path directly. Newer versions without exact-alarm permission use the inexact
                // branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                    // The alarm clock info opens the app; without a launch intent
                    // it falls back to the broadcast itself.
                    val alarmClockInfo = AlarmManager.AlarmClockInfo(
                        triggerAtMillis,
                        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                            PendingIntent.getActivity(
                                context,
                                requestCode xor 0x40000000,
                                it,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            )
                        } ?: pendingIntent
                    )
                    // setAlarmClock fires exactly and lets the system show the upcoming alarm; the
                    // fire broadcast is the operation it runs.
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                    Pair(true, true)
                } else {
                    // Fall back to inexact alarm with allow while idle
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                    Pair(true, false)
                }
            } catch (e: Exception) {
                // Any exception from either branch above drops to one more inexact attempt, and
                // only when that also throws does the method report (false, false).
                Log.w(TAG, "Exact alarm fallback to inexact for $requestCode: ${e.message}")
                // If scheduling failed, try basic setAndAllowWhileIdle as last resort
                try {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                    Pair(true, false)
                } catch (_: Exception) {
                    Pair(false, false)
                }
            }
        }

        /**
         * Tears down everything tied to one request code: the fire alarm, its pending intent, the
         * playing tone, the stored spec and the notification. FLAG_NO_CREATE makes the lookup
         * return null instead of creating a pending intent when none matches, and continue then
         * skips that variant.
         */
        fun cancelAlarm(context: Context, requestCode: Int) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // Cancel across both URI-equipped and bare variants so we kill
            // whichever form was scheduled.
            for (hasUri in listOf(true, false)) {
                val intent = Intent(context, SydetroAlarmReceiver::class.java).apply {
                    action = ACTION_FIRE_ALARM
                    // Extras take no part in intent matching, so only the action, data and request
                    // code decide which pending intent is found.
                    if (hasUri) data = alarmActionUri(requestCode, ACTION_FIRE_ALARM)
                    putExtra(EXTRA_ALARM_ID, requestCode)
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                ) ?: continue
                try {
                    // When the AlarmManager is missing, only the pending intent itself is
                    // cancelled.
                    alarmManager?.cancel(pendingIntent)
                } catch (_: Exception) {
                }
                try {
                    pendingIntent.cancel()
                } catch (_: Exception) {
                }
            }
            // The tone and spec are cleared even when no pending intent was found, so an alarm
            // that has already fired is still silenced.
            SydetroPersistentAlarmPlayer.stopIfActive(requestCode)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(alarmPrefKey(requestCode))
                .apply()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            try {
                notificationManager?.cancel(requestCode)
            } catch (_: Exception) {
            }
        }

        /**
         * Cancels every alarm that has a spec, then calls the player's stop without an id. That
         * final call does not depend on a spec existing, which matters because a firing alarm's
         * spec has already been deleted.
         */
        fun cancelAllAlarms(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.all.keys
                .filter { it.startsWith("alarm_spec_") }
                .forEach { key ->
                    val requestCode = key.removePrefix("alarm_spec_").toIntOrNull()
                    if (requestCode != null) {
                        cancelAlarm(context, requestCode)
                    } else {
                        prefs.edit().remove(key).apply()
                    }
                }
            SydetroPersistentAlarmPlayer.stop()
        }

    }
}
