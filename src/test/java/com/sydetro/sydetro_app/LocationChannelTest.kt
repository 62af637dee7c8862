/*
 * Tests the location channel under Robolectric: one-shot fixes and their status values, the
 * foreground and background permission flow, settings and maps intents, battery optimization, and
 * the background tracking service. Fixes are injected through AndroidHost.location, and the
 * shadowed main looper is advanced by fixed durations to pass the channel's wait for a live fix.
 * The statuses checked are ok, permission_denied, service_disabled, inaccurate, unavailable and
 * stale. The tracking tests check both the live push of each point and the buffer that
 * drainBufferedPoints empties.
 */
package com.sydetro.sydetro_app

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.sydetro.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationChannelTest {
    private val h = AppHarness()
    private val lm = h.app.getSystemService(LocationManager::class.java)

    /**
     * The locale argument picks the language of the reverse-geocoded names.
     */
    private fun locate(locale: String = "en"): Map<*, *> = h.value("location", "getCurrentLocation", mapOf("locale" to locale)) as Map<*, *>

    private fun startedActivity(): Intent = shadowOf(h.app).nextStartedActivity

    @Test
    fun currentLocationIsAReverseGeocodedFixInEnglishAndArabic() {
        h.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        AndroidHost.location(h.app, "gps", 24.7136, 46.6753, 12f)
        val fix = locate("en")
        assertEquals("ok", fix["status"])
        assertEquals("precise", fix["permission"])
        assertEquals(24.7136, fix["latitude"])
        // The 12f accuracy comes back as the Double 12.0.
        assertEquals(12.0, fix["accuracyMeters"])
        assertEquals("gps", fix["provider"])
        assertEquals("Riyadh", fix["city"])
        assertEquals("Al Olaya, Riyadh, Saudi Arabia", fix["label"])
        // The same fix geocoded with locale "ar" gives Arabic city and country names.
        val arabic = locate("ar")
        assertEquals("الرياض", arabic["city"])
        assertEquals("المملكة العربية السعودية", arabic["country"])
    }

    @Test
    fun permissionIsCheckedAndRequestedWithCoarseOnlyGivingApproximate() {
        assertEquals("denied", h.value("location", "checkPermission"))
        assertEquals("permission_denied", locate()["status"])
        val reply = h.messenger.callFromDart("com.sydetro.sydetro_app/location", "requestPermission")
        // The reply stays unanswered until a permission is granted; count tracks how many answers
        // arrived.
        assertEquals(0, reply.count)
        h.grant(ACCESS_COARSE_LOCATION)
        // Coarse alone yields "approximate", and count 1 shows the pending request was answered
        // once.
        assertEquals("approximate", reply.value)
        assertEquals(1, reply.count)
        h.grant(ACCESS_FINE_LOCATION)
        // Once fine location is held, requestPermission answers "precise" right away.
        assertEquals("precise", h.value("location", "requestPermission"))
    }

    @Test
    fun disabledServiceInaccurateFixAndFallbacksAreReported() {
        h.grant(ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both gps and network providers off the service reads as disabled; turning gps back
        // on is enough to enable it.
        assertEquals(false, h.value("location", "isLocationServiceEnabled"))
        assertEquals("service_disabled", locate()["status"])
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(true, h.value("location", "isLocationServiceEnabled"))

        AndroidHost.location(h.app, "gps", 30.0616, 31.2197, 800f)
        // An 800 m accuracy fix is reported as inaccurate rather than ok.
        assertEquals("inaccurate", locate()["status"])

        // No live fix within 8 s: the freshest last-known fix answers, and an old one is stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val pending = h.messenger.callFromDart("com.sydetro.sydetro_app/location", "getCurrentLocation", mapOf("locale" to "en"))
        // Nine seconds passes the 8 s wait, so the last-known 800 m fix answers, still as
        // inaccurate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        h.settleUntil { pending.count > 0 }
        assertEquals("inaccurate", (pending.value as Map<*, *>)["status"])
    }

    @Test
    fun noFixIsUnavailableAndAnOldLastKnownFixIsStale() {
        h.grant(ACCESS_FINE_LOCATION)
        val reply = h.messenger.callFromDart("com.sydetro.sydetro_app/location", "getCurrentLocation", mapOf("locale" to "en"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        h.settleUntil { reply.count > 0 }
        // With no live or last-known fix, the answer is unavailable, delivered once.
        assertEquals("unavailable", (reply.value as Map<*, *>)["status"])
        assertEquals(1, reply.count)
        // A last-known network fix aged 20 minutes is too old, so the status becomes stale.
        AndroidHost.location(h.app, "network", 30.0616, 31.2197, 20f, ageMs = 20 * 60_000L)
        val stale = h.messenger.callFromDart("com.sydetro.sydetro_app/location", "getCurrentLocation", mapOf("locale" to "en"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        h.settleUntil { stale.count > 0 }
        assertEquals("stale", (stale.value as Map<*, *>)["status"])
        assertEquals(1, stale.count)
    }

    @Test
    fun settingsAndMapsAreOpened() {
        assertEquals(true, h.value("location", "openLocationSettings"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivity().action)
        assertEquals(true, h.value("location", "openAppSettings"))
        assertEquals(Uri.parse("package:com.sydetro.sydetro_app"), startedActivity().data)

        // A blank geoUri is refused before any intent starts.
        assertEquals(false, h.value("location", "openCoordinatesInMaps", mapOf("geoUri" to " ")))
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // geo intent cannot open.
        shadowOf(h.app).checkActivities(true)
        val web = "https://maps.example/?q=24.7,46.6"
        shadowOf(h.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo())
        // The geo intent has no handler, so the web fallback resolved above is opened instead.
        assertEquals(true, h.value("location", "openCoordinatesInMaps", mapOf("geoUri" to "geo:24.7,46.6", "fallbackUri" to web)))
        assertEquals(Uri.parse(web), startedActivity().data)
        // Without a fallbackUri, the unresolvable geo intent makes the call answer false.
        assertEquals(false, h.value("location", "openCoordinatesInMaps", mapOf("geoUri" to "geo:24.7,46.6")))
    }

    @Test
    fun backgroundPermissionAndBatteryOptimization() {
        assertEquals(false, h.value("location", "checkBackgroundPermission"))
        // Without foreground location held, the background request answers false.
        assertEquals(false, h.value("location", "requestBackgroundPermission"))
        h.grant(ACCESS_FINE_LOCATION)
        val reply = h.messenger.callFromDart("com.sydetro.sydetro_app/location", "requestBackgroundPermission")
        // The system prompt asks for ACCESS_BACKGROUND_LOCATION alone.
        assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(h.activity).lastRequestedPermission.requestedPermissions.single())
        h.grant(ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, reply.value)
        assertEquals(true, h.value("location", "checkBackgroundPermission"))
        assertEquals(true, h.value("location", "requestBackgroundPermission"))

        assertEquals(false, h.value("location", "isBatteryOptimizationIgnored"))
        shadowOf(h.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(h.app.packageName, true)
        assertEquals(true, h.value("location", "isBatteryOptimizationIgnored"))
    }

    @Test
    fun backgroundTrackingPushesBuffersAndStops() {
        // Tracking refuses to start with reason permission_denied while no location permission is
        // held.
        assertEquals(mapOf("started" to false, "reason" to "permission_denied"), h.value("location", "startBackgroundTracking", mapOf("locale" to "ar")))
        h.grant(ACCESS_FINE_LOCATION)
        assertEquals(mapOf("started" to true, "reason" to "ok"), h.value("location", "startBackgroundTracking", mapOf("locale" to "ar")))
        assertTrue(SydetroLocationTrackingService.isRunning())
        assertTrue(SydetroLocationTrackingService.isTrackingEnabledInPrefs(h.app))
        AndroidHost.location(h.app, "gps", 24.70, 46.68, 8f)
        // Advancing 31 seconds between fixes lets the second fix be pushed as well as the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        AndroidHost.location(h.app, "gps", 24.71, 46.69, 9f)
        h.settle()
        val pushes = h.pushes("location", "onLocationPoint")
        assertEquals(listOf(24.70, 24.71), pushes.map { (it as Map<*, *>)["latitude"] })
        val status = h.value("location", "isBackgroundTrackingRunning") as Map<*, *>
        assertEquals(true, status["isRunning"])
        // The status reports the timestamp of the newest pushed point.
        assertEquals((pushes.last() as Map<*, *>)["timestampMs"], status["lastFixTimestampMs"])
        assertNull(status["lastError"])
        val drained = h.value("location", "drainBufferedPoints") as List<*>
        assertEquals(listOf(46.68, 46.69), drained.map { (it as Map<*, *>)["longitude"] })
        // Draining returns the buffered points in arrival order and empties the buffer, so a
        // second drain gives an empty list.
        assertEquals(emptyList<Any>(), h.value("location", "drainBufferedPoints"))

        assertEquals(true, h.value("location", "stopBackgroundTracking"))
        assertFalse(SydetroLocationTrackingService.isRunning())
        assertFalse(SydetroLocationTrackingService.isTrackingEnabledInPrefs(h.app))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With every provider off, start reports service_disabled.
        assertEquals("service_disabled", (h.value("location", "startBackgroundTracking") as Map<*, *>)["reason"])
    }
}
