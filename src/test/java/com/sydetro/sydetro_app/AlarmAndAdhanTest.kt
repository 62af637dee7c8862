package com.sydetro.sydetro_app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmAndAdhanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarmPrefs = app.getSharedPreferences("sydetro_native_alarms_v1", Context.MODE_PRIVATE)
    private val adhanPrefs = app.getSharedPreferences("sydetro_adhan_alarms_v1", Context.MODE_PRIVATE)
    private val inAnHour = System.currentTimeMillis() + 3_600_000

    @After
    fun silence() {
        SydetroPersistentAlarmPlayer.stop()
        SydetroAdhanPlayer.stop()
    }

    /** Android delivers the next scheduled alarm to its receiver. */
    private fun fireNext() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(notification: Notification, label: String) {
        notification.actions.single { it.title == label }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun actions() = JSONArray(SydetroAlarmReceiver.consumePendingActions(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("action") } }

    private fun spec(id: Int) = alarmPrefs.getString("alarm_spec_$id", null)?.let(::JSONObject)

    @Test
    fun alarmRingsWithItsActionsAndSnoozeDoneStopAreQueued() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true to true, SydetroAlarmReceiver.scheduleAlarm(app, 41, inAnHour, "Pills", "Take 1", "rec-1", "medication", doneLabel = "Taken"))
        assertNotNull(alarms.peekNextScheduledAlarm()!!.alarmClockInfo)
        assertEquals("rec-1", spec(41)!!.getString("recordId"))

        fireNext()
        assertTrue(SydetroPersistentAlarmPlayer.isRinging())
        assertNull(spec(41))
        val ringing = notifications.getNotification(41)
        assertTrue(ringing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Taken", "Snooze 10m", "Stop"), ringing.actions.map { it.title.toString() })

        tap(ringing, "Snooze 10m")
        assertFalse(SydetroPersistentAlarmPlayer.isRinging())
        assertNull(notifications.getNotification(41))
        val snoozed = alarms.peekNextScheduledAlarm()!!
        assertTrue(snoozed.triggerAtMs in System.currentTimeMillis() + 9 * 60_000..System.currentTimeMillis() + 10 * 60_000)
        assertEquals("rec-1", spec(41)!!.getString("recordId"))

        fireNext()
        tap(notifications.getNotification(41), "Stop")
        assertFalse(SydetroPersistentAlarmPlayer.isRinging())
        SydetroAlarmReceiver.scheduleAlarm(app, 42, inAnHour, "Walk", "", "rec-2")
        fireNext()
        tap(notifications.getNotification(42), "Done")
        assertNull(notifications.getNotification(42))
        assertEquals(listOf("snooze", "stop", "done"), actions())
        assertEquals(emptyList<String>(), actions())
    }

    @Test
    fun unansweredAlarmStopsAfterFiveMinutesAsMissed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(true to false, SydetroAlarmReceiver.scheduleAlarm(app, 43, inAnHour, "Water", ""))
        assertNull(alarms.peekNextScheduledAlarm()!!.alarmClockInfo)
        fireNext()
        assertTrue(SydetroPersistentAlarmPlayer.isRinging())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertFalse(SydetroPersistentAlarmPlayer.isRinging())
        assertEquals(listOf("missed"), actions())
        assertTrue(notifications.getNotification(43).flags and Notification.FLAG_ONGOING_EVENT == 0)
    }

    @Test
    fun persistedAlarmsAreRefreshedRescheduledAndCancelled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SydetroAlarmReceiver.scheduleAlarm(app, 44, inAnHour, "Future", "", domain = "medication")
        SydetroAlarmReceiver.scheduleAlarm(app, 45, System.currentTimeMillis() - 60_000, "Past", "", "rec-5")
        SydetroAlarmReceiver.refreshPersistedAlarmActionLabels(app, "ar")
        assertEquals(SydetroNativeLocalization.stopLabel("ar"), spec(44)!!.getString("stopLabel"))
        assertEquals(SydetroNativeLocalization.takenLabel("ar"), spec(44)!!.getString("doneLabel"))
        assertEquals("Stop", spec(45)!!.getString("stopLabel"))

        SydetroAlarmReceiver.reschedulePersistedAlarms(app)
        assertNull(spec(45))
        assertEquals(listOf("missed"), actions())
        assertEquals(inAnHour, spec(44)!!.getLong("triggerAtMillis"))

        // A wall-clock alarm keeps its local time when the time zone changes.
        val zone = TimeZone.getDefault()
        try {
            val local = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
            SydetroAlarmReceiver.scheduleAlarm(app, 46, local.timeInMillis, "Wake", "", localYear = local.get(Calendar.YEAR),
                localMonth = local.get(Calendar.MONTH) + 1, localDay = local.get(Calendar.DAY_OF_MONTH), localHour = 7, localMinute = 30, wallClockFloating = true)
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            SydetroAlarmReceiver.reschedulePersistedAlarms(app, isTimeZoneChange = true)
            val rearmed = Calendar.getInstance().apply { timeInMillis = spec(46)!!.getLong("triggerAtMillis") }
            assertEquals(7 to 30, rearmed.get(Calendar.HOUR_OF_DAY) to rearmed.get(Calendar.MINUTE))
        } finally {
            TimeZone.setDefault(zone)
        }

        SydetroAlarmReceiver.cancelAlarm(app, 44)
        assertNull(spec(44))
        SydetroAlarmReceiver.cancelAllAlarms(app)
        assertTrue(alarmPrefs.all.keys.none { it.startsWith("alarm_spec_") })
    }

    @Test
    fun adhanPlaysOnceWithStopAndIsSilentWhenTheRingerIs() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true to true, SydetroAdhanReceiver.scheduleAdhanAlarm(app, 501, inAnHour, "Dhuhr", "Time for prayer", "Stop Adhan"))
        val scheduled = alarms.peekNextScheduledAlarm()!!.operation!!
        assertTrue(adhanPrefs.contains("alarm_501"))
        fireNext()
        assertTrue(SydetroAdhanPlayer.isPlaying())
        assertEquals("sydetro_adhan", SydetroAdhanPlayer.currentKey())
        assertFalse(adhanPrefs.contains("alarm_501"))
        val posted = notifications.getNotification(501)
        assertEquals(listOf("Stop Adhan"), posted.actions.map { it.title.toString() })

        app.getSystemService(NotificationManager::class.java).cancelAll()
        scheduled.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("a repeat delivery is ignored", notifications.getNotification(501))

        tap(posted, "Stop Adhan")
        assertFalse(SydetroAdhanPlayer.isPlaying())

        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        SydetroAdhanReceiver.scheduleAdhanAlarm(app, 502, inAnHour + 1, "Asr", "", "Stop")
        fireNext()
        assertFalse(SydetroAdhanPlayer.isPlaying())
        assertTrue(notifications.getNotification(502).actions.isNullOrEmpty())
    }

    @Test
    fun persistedAdhanAlarmsAreRelabelledRescheduledAndCancelled() {
        SydetroAdhanReceiver.scheduleAdhanAlarm(app, 503, inAnHour, "Maghrib", "", "Stop")
        SydetroAdhanReceiver.scheduleAdhanAlarm(app, 504, System.currentTimeMillis() - 1, "Old", "", "Stop")
        SydetroAdhanReceiver.refreshPersistedAdhanLabels(app, "ar")
        assertEquals(SydetroNativeLocalization.stopAdhanLabel("ar"), JSONObject(adhanPrefs.getString("alarm_503", null)!!).getString("stopLabel"))
        SydetroAdhanReceiver.reschedulePersistedAlarms(app)
        assertFalse(adhanPrefs.contains("alarm_504"))
        assertTrue(adhanPrefs.contains("alarm_503"))
        SydetroAdhanReceiver.cancelAdhanAlarm(app, 503)
        assertFalse(adhanPrefs.contains("alarm_503"))
        SydetroAdhanReceiver.scheduleAdhanAlarm(app, 505, inAnHour, "Isha", "", "Stop")
        SydetroAdhanReceiver.cancelAllAlarms(app)
        assertTrue(adhanPrefs.all.keys.none { it.startsWith("alarm_") })
    }
}
