/*
 * Checks what MainActivity sets up at launch. This covers the startup channel's first-frame flag
 * and push, and the test_stage extra that writes marker files. It also covers the window
 * background picked from the saved theme and switched by syncAppTheme, trim-memory levels pushed
 * to Dart and kept for the hardware snapshot, and the full-screen alarm capability. Methods a
 * channel does not know answer not-implemented.
 */
package com.sydetro.sydetro_app

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupChannelTest {
    @Test
    fun firstFrameIsReportedAndPushed() {
        val h = AppHarness()
        // The stub FlutterActivity reports the first frame in onPostResume, so a resumed activity
        // has the flag set and has pushed it exactly once.
        assertEquals(true, h.value("startup", "isFirstFrameDisplayed"))
        assertEquals(1, h.pushes("startup", "onFirstFrameDisplayed").size)
        assertTrue(h.call("startup", "other").isNotImplemented)
    }

    @Test
    fun testStageExtraWritesItsFilesOnCreateAndOnNewIntent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("test_stage", "restore")
        // setup runs create, start and resume, so the extra is handled in onCreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dir = controller.get().filesDir
        assertEquals("restore", File(dir, "sydetro_test_stage.txt").readText())
        // The trigger file is named after the stage value.
        assertEquals("trigger", File(dir, "sydetro_test_trigger_restore.txt").readText())
        controller.newIntent(Intent().putExtra("test_stage", "second"))
        assertEquals("second", File(dir, "sydetro_test_stage.txt").readText())
        // Deleted first, so the check below proves that an empty extra writes nothing.
        File(dir, "sydetro_test_stage.txt").delete()
        controller.newIntent(Intent().putExtra("test_stage", ""))
        assertFalse(File(dir, "sydetro_test_stage.txt").exists())
    }

    @Test
    fun savedThemeChoosesWindowBackgroundAndSyncAppThemeSwitchesIt() {
        val app = RuntimeEnvironment.getApplication()
        // The "flutter." prefixed key in FlutterSharedPreferences is where Flutter's
        // shared_preferences stores its values. commit writes it synchronously before the activity
        // starts and reads it.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.sydetro_theme_mode_v1", "light").commit()
        val h = AppHarness()
        // Throws if the window background is not a plain ColorDrawable.
        fun background() = (h.activity.window.decorView.background as ColorDrawable).color
        assertEquals(app.getColor(R.color.splash_background_light), background())
        // The background switches as soon as syncAppTheme answers true.
        assertEquals(true, h.value("theme", "syncAppTheme", mapOf("mode" to "dark")))
        assertEquals(app.getColor(R.color.splash_background_dark), background())
        assertTrue(h.call("theme", "other").isNotImplemented)
    }

    @Test
    fun trimMemoryIsForwardedAndKeptForTheHardwareSnapshot() {
        val h = AppHarness()
        h.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        h.settle()
        val push = h.pushes("hardware_intelligence", "onTrimMemory").single() as Map<*, *>
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, push["level"])
        val snapshot = h.value("hardware_intelligence", "getHardwareSnapshot") as Map<*, *>
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, snapshot["lastTrimMemoryLevel"])
        // The equal timestamps show that the snapshot keeps the same event that was pushed.
        assertEquals(push["timestampMs"], snapshot["lastTrimMemoryTimestampMs"])
        assertEquals(35, snapshot["apiLevel"])
    }

    @Test
    fun fullScreenIntentCapabilityIsReported() {
        val h = AppHarness()
        // Robolectric's notification service does not grant full-screen intents.
        assertEquals(false, h.value("full_screen_alarm", "canUseFullScreenIntent"))
        assertTrue(h.call("full_screen_alarm", "other").isNotImplemented)
    }
}
