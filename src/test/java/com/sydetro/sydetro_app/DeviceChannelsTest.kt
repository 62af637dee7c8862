/*
 * Checks the step sensor and digital card method channels under Robolectric, using the shadowed
 * SensorManager, recorded started activities and external storage to observe each call's effect.
 * The step tests follow permission gating, listener registration and flushing, pushed readings,
 * and listener removal when the activity is destroyed. The card tests check the intent each
 * contact action starts and the refusal of blank arguments. They also cover sharing through the
 * FileProvider and copying into Downloads on both the current SDK and Android 9.
 */
package com.sydetro.sydetro_app

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.sydetro.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    private val h = AppHarness()

    @Test
    fun stepCounterReadingsReachDartAndSurviveANewActivity() {
        assertEquals(true, h.value("step_sensor", "isSensorAvailable"))
        // Without ACTIVITY_RECOGNITION, startListening refuses, and flushSensor stays false while
        // no listener exists.
        assertEquals(false, h.value("step_sensor", "checkPermission"))
        assertEquals(false, h.value("step_sensor", "startListening"))
        // The reply is read only after the grant below, when the pending request answers true.
        val request = h.messenger.callFromDart("com.sydetro.sydetro_app/step_sensor", "requestPermission")
        h.grant(ACTIVITY_RECOGNITION)
        assertEquals(true, request.value)
        assertEquals(false, h.value("step_sensor", "flushSensor"))
        assertEquals(true, h.value("step_sensor", "startListening"))
        // A second start still answers true, and the listener count below stays at one, so
        // repeated starts do not register twice.
        assertEquals(true, h.value("step_sensor", "startListening"))
        val sensors = shadowOf(h.app.getSystemService(SensorManager::class.java))
        assertEquals(1, sensors.listeners.size)
        assertEquals(true, h.value("step_sensor", "flushSensor"))

        AndroidHost.steps(h.app, 4321f)
        h.settle()
        // Counter readings reach Dart as doubles through onRawStepCount.
        assertEquals(listOf(4321.0), h.pushes("step_sensor", "onRawStepCount"))
        val raw = h.value("step_sensor", "getRawSteps") as Map<*, *>
        assertEquals("TYPE_STEP_COUNTER", raw["sensorType"])
        assertEquals(4321.0, raw["rawSteps"])
        val diagnostics = h.value("step_sensor", "getDiagnostics") as Map<*, *>
        assertEquals(true, diagnostics["isPermissionGranted"])
        assertEquals(4321.0, diagnostics["lastRawStepCount"])

        assertEquals(true, h.value("step_sensor", "stopListening"))
        assertEquals(false, h.value("step_sensor", "flushSensor"))
        // A fresh harness after stopListening still reports 4321, so the last raw reading outlives
        // both the stop and the first activity.
        assertEquals(4321.0, (AppHarness().value("step_sensor", "getRawSteps") as Map<*, *>)["rawSteps"])

        assertEquals(true, h.value("step_sensor", "openAppSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(h.app).nextStartedActivity.action)

        assertEquals(true, h.value("step_sensor", "startListening"))
        // Destroying the activity while listening unregisters the sensor listener.
        h.controller.pause().stop().destroy()
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun detectorOnlyDevicePushesPulses() {
        val manager = h.app.getSystemService(SensorManager::class.java)
        // Removing the counter leaves only the step detector, so the channel must fall back to it.
        shadowOf(manager).removeSensor(manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
        h.grant(ACTIVITY_RECOGNITION)
        assertEquals(true, h.value("step_sensor", "startListening"))
        val detector = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, floatArrayOf(1f)).build(), detector)
        h.settle()
        // Each detector event is pushed as an Int pulse of 1 through onStepDetectorPulse, not as a
        // cumulative count.
        assertEquals(listOf(1), h.pushes("step_sensor", "onStepDetectorPulse"))
        val raw = h.value("step_sensor", "getRawSteps") as Map<*, *>
        assertEquals("TYPE_STEP_DETECTOR", raw["sensorType"])
        // In detector mode there is no cumulative reading, so rawSteps is -1.0.
        assertEquals(-1.0, raw["rawSteps"])
        shadowOf(manager).removeSensor(detector)
        // With neither sensor present, isSensorAvailable answers false.
        assertEquals(false, AppHarness().value("step_sensor", "isSensorAvailable"))
    }

    @Test
    fun contactActionsStartTheirIntentsAndRefuseBlankArguments() {
        assertEquals(true, h.value("digital_card", "openUrl", mapOf("url" to "https://sydetro.example/card")))
        assertEquals(Uri.parse("https://sydetro.example/card"), shadowOf(h.app).nextStartedActivity.data)
        assertEquals(true, h.value("digital_card", "sendEmail", mapOf("email" to "a@b.example")))
        val mail = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("mailto:a@b.example"), mail.action to mail.data)
        assertEquals(true, h.value("digital_card", "dialPhone", mapOf("phone" to "+966500000000")))
        val dial = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:+966500000000"), dial.action to dial.data)
        // Whitespace-only values count as blank: each of these five methods answers false, and the
        // method name is the assertion message.
        for ((method, key) in listOf("openUrl" to "url", "sendEmail" to "email", "dialPhone" to "phone", "shareFile" to "filePath", "saveFileToDownloads" to "filePath")) {
            assertEquals(method, false, h.value("digital_card", method, mapOf(key to " ")))
        }
    }

    @Test
    fun shareFileSharesACoveredFileThroughTheFileProvider() {
        val card = File(h.app.cacheDir, "card.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals(true, h.value("digital_card", "shareFile", mapOf("filePath" to card.path, "text" to "My card")))
        val chooser = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Files in cacheDir are shared as a content URI under the fileprovider authority with a
        // "cache" path segment.
        assertEquals(Uri.parse("content://com.sydetro.sydetro_app.fileprovider/cache/card.png"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("My card", share.getStringExtra(Intent.EXTRA_TEXT))
        val outside = File.createTempFile("card", ".png")
        // A file in the system temp directory lies outside the provider's paths, so sharing it
        // answers false.
        assertEquals(false, h.value("digital_card", "shareFile", mapOf("filePath" to outside.path)))
    }

    @Test
    fun saveFileToDownloadsCopiesTheBytesIntoAMediaStoreEntry() {
        val source = File(h.app.filesDir, "export.pdf").apply { writeText("%PDF-card") }
        assertEquals(true, h.value("digital_card", "saveFileToDownloads", mapOf("filePath" to source.path, "fileName" to "card.pdf", "mimeType" to "application/pdf")))
        val saved = File(Environment.getExternalStorageDirectory(), "Download/SYDETRO/card.pdf")
        assertEquals("%PDF-card", saved.readText())
        // Android 9 has no MediaStore Downloads collection; the file goes to the public folder.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to P to take the Android 9 branch and is restored in finally, so a
        // failing assertion cannot leak the level into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(true, h.value("digital_card", "saveFileToDownloads", mapOf("filePath" to source.path, "fileName" to "card9.pdf")))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("%PDF-card", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SYDETRO/card9.pdf").readText())
        // Any method the card channel does not handle is answered as not implemented.
        assertTrue(h.call("digital_card", "other").isNotImplemented)
    }
}
