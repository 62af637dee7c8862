/*
 * Host stand-in: plays the parts of Android that Robolectric leaves to the test. The device has a
 * step counter, a step detector, a speech recognition service, location providers, a media
 * player that plays any sound for a minute (Robolectric decodes none), and this machine's memory,
 * storage and 64-bit ABI; services the app starts are created and handed their commands; a
 * pending permission dialog is answered as the user would; the recognizer hears what it is told.
 */
package com.sydetro.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import java.io.File

object AndroidHost {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val answeredRequests = mutableSetOf<Any>()

    /** What the device has before the app starts. */
    fun setUpDevice(app: Application) {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
        val recognizer = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = "com.android.speech"
                name = "com.android.speech.RecognitionService"
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val meminfo = File("/proc/meminfo").readLines().associate { line ->
            line.substringBefore(':') to line.substringAfter(':').trim().substringBefore(' ').toLong() * 1024
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = meminfo.getValue("MemTotal")
            availMem = meminfo.getValue("MemAvailable")
            threshold = File("/proc/sys/vm/min_free_kbytes").readText().trim().toLong() * 1024
            lowMemory = availMem < threshold
        })
        val volume = app.filesDir
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(volume, blocks(volume.totalSpace), blocks(volume.freeSpace), blocks(volume.usableSpace))
        ShadowBuild.setSupportedAbis(arrayOf(if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64-v8a" else "x86_64"))
        services.clear()
        answeredRequests.clear()
    }

    /** Creates each service the app started and hands it its command; a stopped one is destroyed. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices(context: Context) {
        val app = shadowOf(context.applicationContext as Application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                services.remove(name)
            }
        }
    }

    /** The user allows [permissions]; a dialog that asked for any of them is answered. */
    fun grant(activity: Activity?, app: Application, vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        val request = activity?.let { shadowOf(it).lastRequestedPermission } ?: return
        if (request in answeredRequests || request.requestedPermissions.none { it in permissions }) return
        answeredRequests.add(request)
        val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        // Answered the way the system does, so the activity may ask again.
        val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    /** A fix from [provider], taken [ageMs] ago. */
    fun location(context: Context, provider: String, latitude: Double, longitude: Double, accuracy: Float? = null, ageMs: Long = 0) {
        val fix = Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy?.let { this.accuracy = it }
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = maxOf(0L, SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000)
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    }

    /** A step-counter reading of [count] steps since boot. */
    fun steps(context: Context, count: Float) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(count)).build(), sensor)
    }

    /** The listening recognizer hears [words] as its final result; no words is Android's no-match error. */
    fun speech(words: String) {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return)
        if (recognizer.isDestroyed) return
        recognizer.triggerOnEndOfSpeech()
        if (words.isBlank()) recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        else recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the app's started services, then the main looper. */
    fun settle(context: Context) {
        runStartedServices(context)
        idle()
    }

    /** Settles again and again until [done] holds or [timeoutMs] has passed. */
    fun settleUntil(context: Context, timeoutMs: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            settle(context)
            Thread.sleep(5)
        }
    }
}
