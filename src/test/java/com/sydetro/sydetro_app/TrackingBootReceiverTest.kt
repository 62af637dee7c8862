/*
 * Broadcasts BOOT_COMPLETED and checks whether the boot receiver restarts
 * SydetroLocationTrackingService with the START_LOCATION_TRACKING action. A start happens only
 * when tracking is enabled in prefs and both fine and background location are granted. Each
 * missing condition leaves no started service.
 */
package com.sydetro.sydetro_app

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingBootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the queued broadcast so the receiver has acted before started services are
        // inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun restartsTrackingAfterBootWhenEnabledAndAllowed() {
        SydetroLocationTrackingService.setTrackingEnabledInPrefs(app, true)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        boot()
        // Takes the next service start Robolectric recorded, or null if there is none.
        val started = shadowOf(app).nextStartedService
        assertEquals(SydetroLocationTrackingService::class.java.name, started.component?.className)
        assertEquals("com.sydetro.sydetro_app.action.START_LOCATION_TRACKING", started.action)
    }

    @Test
    fun refusesWithoutBackgroundPermissionOrWhenDisabled() {
        SydetroLocationTrackingService.setTrackingEnabledInPrefs(app, true)
        // Fine location alone is not enough.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        boot()
        assertNull(shadowOf(app).nextStartedService)
        SydetroLocationTrackingService.setTrackingEnabledInPrefs(app, false)
        // Both permissions are now held, but tracking is disabled.
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        boot()
        assertNull(shadowOf(app).nextStartedService)
    }
}
