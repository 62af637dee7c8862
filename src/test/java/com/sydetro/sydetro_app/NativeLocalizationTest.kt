/*
 * Tests the native localization helpers: locale normalization, persistence into both the Flutter
 * preferences and the native location store, the fallback chain used to read the locale back, and
 * RTL detection. A second test makes one sync call and checks its effect on every native surface.
 * It covers renamed notification channels, an update intent to the running tracking service,
 * relabelled stored alarm specs, and the application locale set through LocaleManager.
 */
package com.sydetro.sydetro_app

import android.app.LocaleManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.LocaleList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeLocalizationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val native = app.getSharedPreferences("sydetro_native_location_store_v1", Context.MODE_PRIVATE)

    @Test
    fun localeIsNormalizedPersistedAndResolvedThroughTheFallbackChain() {
        // Region suffixes, case and spaces are stripped, e.g. "ar_SA" gives "ar" and "FA-IR" gives
        // "fa"; " PT-br ", empty and null all give "en".
        assertEquals(listOf("ar", "en", "fa", "en", "en"), listOf("ar_SA", " PT-br ", "FA-IR", "", null).map { SydetroNativeLocalization.normalize(it) })
        // persistLocale returns the normalized code and writes it to both the Flutter and native
        // stores.
        assertEquals("fr", SydetroNativeLocalization.persistLocale(app, "FR_ca"))
        assertEquals("fr", flutter.getString("flutter.sydetro_selected_locale_v1", null))
        assertEquals("fr", native.getString("tracking_locale", null))
        assertEquals("fr", SydetroNativeLocalization.resolvePersistedLocale(app))

        flutter.edit().remove("flutter.sydetro_selected_locale_v1").putString("flutter.sydetro_locale_code_v1", "de-AT").commit()
        // With the selected-locale key gone, the locale_code key is used: "de-AT" gives "de".
        assertEquals("de", SydetroNativeLocalization.resolvePersistedLocale(app))
        flutter.edit().putString("flutter.sydetro_selected_locale_v1", "").commit()
        // An empty selected locale does not fall to locale_code; the answer comes from the native
        // store's tracking_locale "fr".
        assertEquals("fr", SydetroNativeLocalization.resolvePersistedLocale(app))
        native.edit().clear().commit()
        // With the native store cleared and the selected locale still empty, resolution ends at
        // "en" even though locale_code holds "de-AT".
        assertEquals("en", SydetroNativeLocalization.resolvePersistedLocale(app))
        assertTrue(SydetroNativeLocalization.isRtl("fa-IR"))
        assertFalse(SydetroNativeLocalization.isRtl("it"))
    }

    @Test
    fun syncRenamesChannelsTellsTrackingRelabelsAlarmsAndSetsTheAppLocale() {
        // Starting the tracking service in English gives it a notification to relabel later.
        val service = Robolectric.buildService(SydetroLocationTrackingService::class.java,
            Intent().setAction("com.sydetro.sydetro_app.action.START_LOCATION_TRACKING").putExtra("locale", "en")).create().startCommand(0, 1)
        // Each alarm is scheduled an hour ahead so its stored spec exists for the sync to rewrite.
        SydetroAlarmReceiver.scheduleAlarm(app, 61, System.currentTimeMillis() + 3_600_000, "Pills", "")
        SydetroAdhanReceiver.scheduleAdhanAlarm(app, 62, System.currentTimeMillis() + 3_600_000, "Fajr", "", "Stop")

        // "ar-EG" normalizes to "ar", the language every check below uses.
        SydetroNativeLocalization.syncAllNativeChannelsAndLocale(app, "ar-EG")

        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(SydetroNativeLocalization.locationChannelName("ar"), nm.getNotificationChannel("sydetro_location_tracking_channel").name)
        assertEquals(SydetroNativeLocalization.alarmChannelName("ar"), nm.getNotificationChannel("sydetro_native_alarm_playback_v2").name)
        assertEquals(SydetroNativeLocalization.adhanChannelDesc("ar"), nm.getNotificationChannel("sydetro_prayer_adhan_channel_v1").description)

        // The sync asks the tracking service to change language by starting it with
        // UPDATE_LOCATION_LOCALE; the test delivers that intent by hand.
        val update = shadowOf(app).nextStartedService
        assertEquals("com.sydetro.sydetro_app.action.UPDATE_LOCATION_LOCALE", update.action)
        assertEquals("ar", update.getStringExtra("locale"))
        service.withIntent(update).startCommand(0, 2)
        assertEquals(SydetroNativeLocalization.locationNotifTitle("ar"),
            shadowOf(nm).getNotification(7301).extras.getString("android.title"))

        // The stored alarm and adhan specs have their stopLabel rewritten in Arabic, replacing the
        // labels given at scheduling.
        val alarm = JSONObject(app.getSharedPreferences("sydetro_native_alarms_v1", Context.MODE_PRIVATE).getString("alarm_spec_61", null)!!)
        assertEquals(SydetroNativeLocalization.stopLabel("ar"), alarm.getString("stopLabel"))
        val adhan = JSONObject(app.getSharedPreferences("sydetro_adhan_alarms_v1", Context.MODE_PRIVATE).getString("alarm_62", null)!!)
        assertEquals(SydetroNativeLocalization.stopAdhanLabel("ar"), adhan.getString("stopLabel"))
        // The application locale ends up as "ar" alone.
        assertEquals(LocaleList.forLanguageTags("ar"), app.getSystemService(LocaleManager::class.java).applicationLocales)
        service.destroy()
    }
}
