/*
 * Bridges the Flutter UI to Android services through a set of method channels that are all
 * registered in configureFlutterEngine: location and background tracking, step sensors, bilingual
 * speech, full-screen alarm capability, hardware stats, theme and contact/share actions. Native
 * events such as step readings, trim-memory signals, the first drawn frame and live location
 * points are pushed back to Dart by posting invokeMethod onto the main looper. Permission requests
 * park the channel Result in a pending field, and onRequestPermissionsResult completes and clears
 * it by request code. Slow work, meaning PDF export and reverse geocoding, runs on one
 * single-thread executor and posts its answer back to the main thread.
 */
package com.sydetro.sydetro_app

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Created in configureFlutterEngine and null until then, so every push through it uses ?. and
     * does nothing before the engine is configured.
     */
    private var startupChannel: MethodChannel? = null
    private var locationChannel: MethodChannel? = null
    private var stepChannel: MethodChannel? = null
    private var bilingualSpeechChannel: MethodChannel? = null
    private var hardwareChannel: MethodChannel? = null
    /**
     * Written by onTrimMemory and read by buildHardwareSnapshot. Together with
     * lastTrimMemoryTimestampMs it is marked volatile so the last values are visible to whichever
     * thread reads them. 0 means no trim signal has arrived yet.
     */
    @Volatile private var lastTrimMemoryLevel: Int = 0
    @Volatile private var lastTrimMemoryTimestampMs: Long = 0L
    /**
     * Built in configureFlutterEngine with the speech channel and released in onDestroy. While it
     * is null, every speech call is answered with an UNAVAILABLE error.
     */
    private var bilingualSpeechEngine: SydetroBilingualSpeechEngine? = null
    /**
     * Registers the litertlm channels on the same messenger in configureFlutterEngine and is
     * released in onDestroy.
     */
    private var liteRtLmEngine: SydetroLiteRtLmEngine? = null
    /**
     * The only background thread here. PDF exports and reverse geocoding share it, so they run one
     * at a time in submission order, and a long export delays a pending location answer.
     */
    private val geocodeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set once by the first-frame listener and never reset. It answers isFirstFrameDisplayed for
     * Dart code that starts listening after the frame has already been drawn.
     */
    private var flutterUiDisplayed = false
    /**
     * Uptime in ms at process start. It is the baseline for every startup delta in the logs and is
     * also returned in the step diagnostics map.
     */
    private var processStartTime: Long = 0L
    /**
     * Holds the Result while the foreground location dialog is showing. onRequestPermissionsResult
     * completes it with getPermissionState and sets it back to null.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Holds the Result while the background location dialog is showing. It is completed with
     * hasBackgroundLocationPermission when the answer arrives.
     */
    private var pendingBgPermissionResult: MethodChannel.Result? = null
    /**
     * Stays null until the first step-channel call. ensureStepSensorInitialized uses that null as
     * its one-time initialisation flag.
     */
    private var sensorManager: SensorManager? = null
    private var stepSensor: Sensor? = null
    private var stepDetectorSensor: Sensor? = null
    /**
     * -1f is the sentinel for no reading yet. A real value comes from a counter event or from the
     * copy persisted in preferences, and it is sent to Dart as a double, so -1.0 still means
     * unknown there.
     */
    private var lastRawStepCount: Float = -1f
    /**
     * Wall-clock ms of the last counter or detector event; 0 means none has been seen or restored.
     */
    private var lastSensorEventTimeMs: Long = 0L
    /**
     * Tracks whether stepListener is registered. It stops startListening from registering twice
     * and lets flushSensor answer false when there is nothing to flush.
     */
    private var isStepListenerRegistered: Boolean = false
    private var pendingStepPermissionResult: MethodChannel.Result? = null
    private var pendingAudioPermissionResult: MethodChannel.Result? = null

    /**
     * One shared listener instance is used for register, flush and unregister. Unregistering
     * matches by this same object, so it must not be replaced.
     */
    private val stepListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            // Skips null events and events without values so that values[0] below cannot throw.
            if (event == null || event.values.isEmpty()) return
            when (event.sensor?.type) {
                Sensor.TYPE_STEP_COUNTER -> {
                    // The step counter reports cumulative steps since the last reboot as a float.
                    // It is stored raw, and any per-day difference is left to the receiver.
                    lastRawStepCount = event.values[0]
                    lastSensorEventTimeMs = System.currentTimeMillis()
                    try {
                        // Persists the reading and its time so ensureStepSensorInitialized can
                        // restore it after the process restarts. apply() writes asynchronously,
                        // and any failure is ignored so a sensor event never crashes.
                        getSharedPreferences("sydetro_native_steps_v1", MODE_PRIVATE).edit()
                            .putFloat("last_raw_steps", lastRawStepCount)
                            .putLong("last_event_ms", lastSensorEventTimeMs)
                            .apply()
                    } catch (_: Exception) {}
                    Log.d("SYDETRO_STEP", "Raw step sensor value updated: $lastRawStepCount")
                    // Channel calls must run on the main thread, so the push is posted there. The
                    // value read inside the lambda is whatever lastRawStepCount holds when the
                    // post runs.
                    Handler(Looper.getMainLooper()).post {
                        stepChannel?.invokeMethod("onRawStepCount", lastRawStepCount.toDouble(), null)
                    }
                }
                // A step detector fires one event per step without a total. Only the timestamp and
                // a pulse of 1 are sent, and lastRawStepCount is untouched, so a detector-only
                // device reports -1 unless an older value was restored.
                Sensor.TYPE_STEP_DETECTOR -> {
                    lastSensorEventTimeMs = System.currentTimeMillis()
                    Handler(Looper.getMainLooper()).post {
                        stepChannel?.invokeMethod("onStepDetectorPulse", 1, null)
                    }
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * The order here matters: the saved theme is read and the window background set before
     * super.onCreate, so the first drawn surface already has the saved colour instead of the
     * default one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Milestone 1: Exact process-to-activity start
        processStartTime = android.os.Process.getStartUptimeMillis()
        // Uses the same uptime clock as getStartUptimeMillis, so the logged difference is real
        // elapsed time since process start.
        val onCreateStart = SystemClock.uptimeMillis()
        Log.i("SYDETRO_STARTUP", "[Milestone 1] Android process start at $processStartTime ms")
        Log.i("SYDETRO_STARTUP", "[Milestone 2] MainActivity.onCreate at $onCreateStart ms (+${onCreateStart - processStartTime} ms from proc start)")

        // Synchronously respect persisted theme preference window background before inflating anything
        try {
            // This reads the store written by the Flutter shared_preferences plugin, whose keys
            // carry the "flutter." prefix. A missing key defaults to "dark", so only the exact
            // string "light" selects the light theme.
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val savedMode = prefs.getString("flutter.sydetro_theme_mode_v1", "dark")
            val isLight = savedMode == "light"

            val splashBgRes = if (isLight) R.color.splash_background_light else R.color.splash_background_dark
            window.setBackgroundDrawableResource(splashBgRes)

            // Align the system night mode with the saved theme when they differ
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val isDarkCurrent = currentNightMode == Configuration.UI_MODE_NIGHT_YES
            // Equal booleans mean a mismatch. For example, saved "light" gives isLight true, and
            // if the system is dark then isDarkCurrent is also true, so night mode is switched
            // off. Saved "dark" on a light system gives false == false, so it is switched on.
            if (isDarkCurrent == isLight) {
                syncApplicationNightMode(isLight)
            }
        } catch (e: Exception) {
            // safe fallback to default values if shared prefs read access fails
        }

        // Splash screen exit: remove the splash view immediately
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On Android 12+ this removes the system splash view at once when it exits,
                // skipping its exit animation. Any failure leaves the default behaviour in place.
                splashScreen.setOnExitAnimationListener { splashScreenView ->
                    splashScreenView.remove()
                }
            } catch (_: Exception) {}
        }

        // Runs only after the theme work, so the Flutter view is created over the already-coloured
        // window.
        super.onCreate(savedInstanceState)
        // Intents that start the activity are checked here, and onNewIntent covers intents
        // delivered to an activity that is already running.
        handleTestIntent(intent)
    }

    /**
     * When the "test_stage" extra is present and non-empty, writes its text and a fixed trigger
     * marker as two files in filesDir. A missing or empty extra does nothing, and write errors are
     * only logged.
     */
    private fun handleTestIntent(intent: Intent?) {
        val testStage = intent?.getStringExtra("test_stage")
        if (!testStage.isNullOrEmpty()) {
            try {
                File(filesDir, "sydetro_test_stage.txt").writeText(testStage)
                File(filesDir, "sydetro_test_trigger_restore.txt").writeText("trigger")
                Log.i("SYDETRO_TEST", "Configured test stage from intent: $testStage")
            } catch (e: Exception) {
                Log.e("SYDETRO_TEST", "Error writing test intent flags: $e")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTestIntent(intent)
    }

    /**
     * Works only on Android 12+, where UiModeManager.setApplicationNightMode exists. On older
     * versions, or if the service call throws, it does nothing and the window background alone
     * reflects the theme.
     */
    private fun syncApplicationNightMode(isLight: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                uiModeManager.setApplicationNightMode(
                    if (isLight) UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_YES
                )
            } catch (_: Exception) {
                // SystemAPI availability safety
            }
        }
    }

    /**
     * Keeps the level and time for buildHardwareSnapshot, then forwards them to Dart. The
     * forwarded timestamp is read from the field when the posted lambda runs.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        lastTrimMemoryLevel = level
        lastTrimMemoryTimestampMs = System.currentTimeMillis()
        Log.i("SYDETRO_MEMORY", "onTrimMemory received: level=$level")

        // Forward trim notification to Dart (best-effort, no-op if engine not ready)
        Handler(Looper.getMainLooper()).post {
            try {
                // hardwareChannel is null until configureFlutterEngine runs, so a trim signal that
                // arrives earlier is only stored, not forwarded.
                hardwareChannel?.invokeMethod(
                    "onTrimMemory",
                    mapOf(
                        "level" to level,
                        "timestampMs" to lastTrimMemoryTimestampMs
                    ),
                    null
                )
            } catch (e: Exception) {
                Log.w("SYDETRO_MEMORY", "Failed to forward onTrimMemory to Flutter: $e")
            }
        }
    }

    /**
     * Every channel is bound to this engine's binary messenger. The channel names and method
     * strings must match the Dart side exactly, and any method not listed falls through to
     * notImplemented.
     */
    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        val flutterEngineConfigured = SystemClock.uptimeMillis()
        Log.i("SYDETRO_STARTUP", "[Milestone 3] Flutter engine configured at $flutterEngineConfigured ms (+${flutterEngineConfigured - processStartTime} ms from proc start)")

        val messenger = engine.dartExecutor.binaryMessenger
        startupChannel = MethodChannel(messenger, "com.sydetro.sydetro_app/startup")
        // The pull half of first-frame detection: Dart can ask for the flag here, and the listener
        // below also pushes onFirstFrameDisplayed.
        startupChannel!!.setMethodCallHandler(MethodCallHandler { call, result ->
            if (call.method == "isFirstFrameDisplayed") {
                result.success(flutterUiDisplayed)
            } else {
                result.notImplemented()
            }
        })

        // Milestone 4.5: first Flutter frame displayed
        engine.renderer.addIsDisplayingFlutterUiListener(object : FlutterUiDisplayListener {
            override fun onFlutterUiDisplayed() {
                // The flag makes the push and log happen only once, even if the UI is shown again
                // after onFlutterUiNoLongerDisplayed.
                if (flutterUiDisplayed) return
                flutterUiDisplayed = true
                val displayedAt = SystemClock.uptimeMillis()
                Log.i("SYDETRO_STARTUP", "[Milestone 4.5] Android onFlutterUiDisplayed at $displayedAt ms (+${displayedAt - processStartTime} ms from proc start)")
                Handler(Looper.getMainLooper()).post {
                    try {
                        startupChannel?.invokeMethod("onFirstFrameDisplayed", null, null)
                    } catch (_: Exception) {}
                }
            }

            override fun onFlutterUiNoLongerDisplayed() {
                // No-op
            }
        })

        // Location Channel
        locationChannel = MethodChannel(messenger, "com.sydetro.sydetro_app/location")
        // Registers a process-wide callback on the tracking service. Each live point is posted to
        // the main thread and forwarded as onLocationPoint, and the callback is cleared again in
        // onDestroy.
        SydetroLocationTrackingService.setLivePointCallback { point ->
          Handler(Looper.getMainLooper()).post {
            try { locationChannel?.invokeMethod("onLocationPoint", point, null) } catch (_: Exception) {}
          }
        }
        locationChannel?.setMethodCallHandler(MethodCallHandler { call, result ->
            when (call.method) {
                "checkPermission" -> result.success(getPermissionState())
                "requestPermission" -> {
                    // When permission is already granted, the current level is returned without
                    // showing a dialog. Otherwise fine and coarse are requested together so the
                    // user can choose approximate, and the answer arrives through
                    // onRequestPermissionsResult.
                    val state = getPermissionState()
                    if (state == "precise" || state == "approximate") {
                        result.success(state)
                    } else {
                        pendingPermissionResult = result
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                            REQUEST_CODE_LOCATION
                        )
                    }
                }
                "getCurrentLocation" -> {
                    // Falls back to the device language code. Only "ar" changes the geocoder
                    // language in reverseGeocode; any other value gives English.
                    val locale = call.argument<String>("locale") ?: Locale.getDefault().language
                    fetchCurrentLocation(locale, result)
                }
                "openLocationSettings" -> {
                    try {
                        // Answers true whether or not the settings screen could be opened.
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (_: Exception) {}
                    result.success(true)
                }
                "isLocationServiceEnabled" -> {
                    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                    // Location counts as on when either the GPS or the network provider is
                    // enabled.
                    val enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                  lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    result.success(enabled)
                }
                "exportDailyLocationPdf" -> {
                    // The safe cast turns any non-map argument into null, which is answered with
                    // INVALID_ARGS. A valid payload is rendered on the executor, and
                    // generateDailyPdf posts the reply back.
                    val payload = call.arguments as? Map<String, Any?>
                    if (payload == null) {
                        result.error("INVALID_ARGS", "Missing PDF payload", null)
                    } else {
                        geocodeExecutor.execute { generateDailyPdf(payload, result) }
                    }
                }
                "exportAnalyticsReportPdf" -> {
                    val payload = call.arguments as? Map<String, Any?>
                    if (payload == null) {
                        result.error("INVALID_ARGS", "Missing Analytics PDF payload", null)
                    } else {
                        geocodeExecutor.execute { generateAnalyticsPdf(payload, result) }
                    }
                }
                "exportCareerCvPdf" -> {
                    val payload = call.arguments as? Map<String, Any?>
                    if (payload == null) {
                        result.error("INVALID_ARGS", "Missing CV PDF payload", null)
                    } else {
                        geocodeExecutor.execute { generateCvPdf(payload, result) }
                    }
                }
                "openAppSettings" -> {
                    openAppDetailsSettings()
                    result.success(true)
                }
                "openCoordinatesInMaps" -> {
                    // Tries geoUri first. Only if starting that activity throws, for example
                    // because no app handles the scheme, is fallbackUri tried. The reply says
                    // whether either one launched, and a blank geoUri returns false without trying
                    // the fallback.
                    val geoUri = call.argument<String>("geoUri")
                    val fallbackUri = call.argument<String>("fallbackUri")
                    if (geoUri.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        var launched = false
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            launched = true
                        } catch (_: Exception) {
                            if (!fallbackUri.isNullOrBlank()) {
                                try {
                                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri))
                                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(fallbackIntent)
                                    launched = true
                                } catch (_: Exception) {}
                            }
                        }
                        result.success(launched)
                    }
                }
                "drainBufferedPoints" -> {
                  // Returns whatever list the tracking service hands back from its buffer for this
                  // context.
                  result.success(SydetroLocationTrackingService.drainBufferedPoints(this))
                }
                "checkBackgroundPermission" -> {
                  // Before Android 10, background location is not a separate permission, so it is
                  // reported as granted.
                  result.success(hasBackgroundLocationPermission())
                }
                "requestBackgroundPermission" -> {
                  // Android allows a background location request only after foreground access is
                  // granted. So it answers true below Android 10 or when already granted, false
                  // when foreground access is denied, and otherwise shows the dialog and parks the
                  // Result.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.success(true)
                  } else {
                    if (hasBackgroundLocationPermission()) {
                      result.success(true)
                    } else {
                      val current = getPermissionState()
                      if (current == "denied") {
                        result.success(false)
                      } else {
                        pendingBgPermissionResult = result
                        ActivityCompat.requestPermissions(
                          this,
                          arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                          REQUEST_CODE_BG_LOCATION
                        )
                      }
                    }
                  }
                }
                "startBackgroundTracking" -> {
                  // The reply map always has started and reason, where reason is
                  // "permission_denied", "service_disabled", "ok" or "error:" plus the exception
                  // message. Only foreground permission is checked here.
                  val backgroundLocale = call.argument<String>("locale") ?: Locale.getDefault().language
                  val currentState = getPermissionState()
                  if (currentState == "denied") {
                    result.success(mapOf("started" to false, "reason" to "permission_denied"))
                  } else {
                    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                    val enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                      lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    if (!enabled) {
                      result.success(mapOf("started" to false, "reason" to "service_disabled"))
                    } else {
                      try {
                        val intent = Intent(this, SydetroLocationTrackingService::class.java).apply {
                          action = "com.sydetro.sydetro_app.action.START_LOCATION_TRACKING"
                          putExtra("locale", backgroundLocale)
                        }
                        // A service started this way must call startForeground within the
                        // platform's time limit. Any exception thrown by the start itself is
                        // reported as an error reason instead of crashing the call.
                        startForegroundService(intent)
                        result.success(mapOf("started" to true, "reason" to "ok"))
                      } catch (e: Exception) {
                        result.success(mapOf("started" to false, "reason" to "error:${e.message}"))
                      }
                    }
                  }
                }
                "stopBackgroundTracking" -> {
                  try {
                    val intent = Intent(this, SydetroLocationTrackingService::class.java).apply {
                      action = "com.sydetro.sydetro_app.action.STOP_LOCATION_TRACKING"
                    }
                    // Sends the STOP action to the service. A failure is ignored, and the
                    // persisted enabled flag below is cleared regardless, so tracking is recorded
                    // as off even if the service could not be reached.
                    startService(intent)
                  } catch (_: Exception) {}
                  SydetroLocationTrackingService.setTrackingEnabledInPrefs(this, false)
                  result.success(true)
                }
                "isBackgroundTrackingRunning" -> {
                  // A snapshot of the service's static state: running flag, time of the last fix
                  // and last error text, as the service reports them.
                  result.success(mapOf(
                    "isRunning" to SydetroLocationTrackingService.isRunning(),
                    "lastFixTimestampMs" to SydetroLocationTrackingService.getLastFixTimestampMs(),
                    "lastError" to SydetroLocationTrackingService.getLastError()
                  ))
                }
                "isBatteryOptimizationIgnored" -> {
                  // True when the user has exempted this package from battery optimizations.
                  val pm = getSystemService(PowerManager::class.java)
                  result.success(pm.isIgnoringBatteryOptimizations(packageName))
                }
                else -> result.notImplemented()
            }
        })

        // Step Sensor Channel
        stepChannel = MethodChannel(messenger, "com.sydetro.sydetro_app/step_sensor")
        // ensureStepSensorInitialized runs on every call but only does work the first time.
        // activeSensor prefers the cumulative counter and uses the detector only when no counter
        // exists.
        stepChannel?.setMethodCallHandler(MethodCallHandler { call, result ->
            ensureStepSensorInitialized() // Lazy-initialize step sensors
            val activeSensor = stepSensor ?: stepDetectorSensor
            when (call.method) {
                "isSensorAvailable" -> result.success(activeSensor != null)
                "checkPermission" -> {
                    // Activity recognition became a runtime permission on Android 10. Earlier
                    // versions report it as granted.
                    val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
                    result.success(granted)
                }
                "openAppSettings" -> {
                    openAppDetailsSettings()
                    result.success(true)
                }
                "requestPermission" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
                        if (hasPermission) {
                            result.success(true)
                        } else {
                            pendingStepPermissionResult = result
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                                REQUEST_CODE_STEP_PERMISSION
                            )
                        }
                    } else {
                        result.success(true)
                    }
                }
                "startListening" -> {
                    val isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
                    if (activeSensor != null && isGranted) {
                        // When the listener is already registered, it is flushed instead of
                        // registered again, so queued events are delivered now and the call still
                        // answers true.
                        if (isStepListenerRegistered) {
                            sensorManager?.flush(stepListener)
                            result.success(true)
                        } else {
                            // The last argument is the maximum report latency in microseconds. At
                            // 0, events are delivered as they happen instead of being batched. If
                            // sensorManager is null, the elvis operator yields false.
                            val registered = sensorManager?.registerListener(
                                stepListener,
                                activeSensor,
                                SensorManager.SENSOR_DELAY_UI,
                                0
                            ) ?: false
                            isStepListenerRegistered = registered
                            if (isStepListenerRegistered) {
                                // The flush asks the sensor to deliver any queued events right
                                // away instead of waiting for the next step.
                                sensorManager?.flush(stepListener)
                            }
                            result.success(isStepListenerRegistered)
                        }
                    } else {
                        // Answers false when there is no step sensor or the permission is missing.
                        // In that case nothing is registered.
                        result.success(false)
                    }
                }
                "stopListening" -> {
                    // Unregisters and clears the flag unconditionally, and always answers true.
                    sensorManager?.unregisterListener(stepListener)
                    isStepListenerRegistered = false
                    result.success(true)
                }
                "getRawSteps" -> {
                    // Reports the cached value rather than a fresh sensor read. rawSteps is -1.0
                    // until a counter event arrives or a persisted value is restored.
                    val found = activeSensor != null
                    val sensorType = if (stepSensor != null) "TYPE_STEP_COUNTER" else if (stepDetectorSensor != null) "TYPE_STEP_DETECTOR" else "NONE"
                    result.success(mapOf(
                        "available" to found,
                        "sensorType" to sensorType,
                        "rawSteps" to lastRawStepCount.toDouble(),
                        "sensorName" to (activeSensor?.name ?: "None")
                    ))
                }
                "flushSensor" -> {
                    // Answers false without touching the sensor when no listener is registered.
                    if (isStepListenerRegistered) {
                        sensorManager?.flush(stepListener)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "getDiagnostics" -> {
                    // Gathers sensor presence, permission, identity and the cached reading into
                    // one map, together with the process start time.
                    val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
                    val diag = mapOf(
                        "isSensorAvailable" to (activeSensor != null),
                        "isPermissionGranted" to permissionGranted,
                        "sensorName" to (activeSensor?.name ?: "None"),
                        "sensorVendor" to (activeSensor?.vendor ?: "None"),
                        "sensorType" to (if (stepSensor != null) "TYPE_STEP_COUNTER" else if (stepDetectorSensor != null) "TYPE_STEP_DETECTOR" else "NONE"),
                        "lastRawStepCount" to lastRawStepCount.toDouble(),
                        "lastSensorEventTimeMs" to lastSensorEventTimeMs,
                        "processStartTime" to processStartTime
                    )
                    result.success(diag)
                }
                else -> result.notImplemented()
            }
        })

        // Bilingual Speech Channel
        bilingualSpeechChannel = MethodChannel(messenger, "com.sydetro.sydetro_app/bilingual_speech")
        // The engine receives the channel so it can push its own events to Dart. The !! cannot
        // fail because the channel was assigned on the previous line.
        bilingualSpeechEngine = SydetroBilingualSpeechEngine(this, bilingualSpeechChannel!!)
        liteRtLmEngine = SydetroLiteRtLmEngine(this, messenger)
        bilingualSpeechChannel?.setMethodCallHandler(MethodCallHandler { call, result ->
            val engine = bilingualSpeechEngine
            if (engine == null) {
                result.error("UNAVAILABLE", "Speech engine not initialized", null)
            } else {
                when (call.method) {
                    "startListening" -> {
                        // Defaults are used when Dart omits an argument. The engine's return value
                        // is passed back to Dart unchanged.
                        val mode = call.argument<String>("mode") ?: "auto"
                        val preferredAr = call.argument<String>("preferredArabicLocale") ?: "ar-EG"
                        result.success(engine.startListening(mode, preferredAr))
                    }
                    "stopListening" -> {
                        engine.stopListening()
                        result.success(true)
                    }
                    "cancelListening" -> {
                        engine.cancelListening()
                        result.success(true)
                    }
                    "getDiagnostics" -> {
                        result.success(engine.getDiagnostics())
                    }
                    "requestPermission" -> {
                        // When the engine already has microphone permission, it answers true at
                        // once. Otherwise the Result is parked, and onRequestPermissionsResult
                        // answers from the first grant entry.
                        if (engine.hasRecordAudioPermission()) {
                            result.success(true)
                        } else {
                            pendingAudioPermissionResult = result
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                REQUEST_CODE_AUDIO_RECORD
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        })

        // Full-Screen Alarm Channel
        MethodChannel(messenger, "com.sydetro.sydetro_app/full_screen_alarm").setMethodCallHandler(MethodCallHandler { call, result ->
            when (call.method) {
                "canUseFullScreenIntent" -> {
                    // NotificationManager.canUseFullScreenIntent exists only from Android 14.
                    // Earlier versions report true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        result.success(nm.canUseFullScreenIntent())
                    } else {
                        result.success(true)
                    }
                }
                else -> result.notImplemented()
            }
        })

        // Hardware Intelligence Channel (RAM/Storage/ABI snapshot)
        val hwChannel = MethodChannel(messenger, "com.sydetro.sydetro_app/hardware_intelligence")
        // Kept in a field so onTrimMemory can push trim signals through the same channel.
        hardwareChannel = hwChannel
        hwChannel.setMethodCallHandler(MethodCallHandler { call, result ->
            when (call.method) {
                "getHardwareSnapshot" -> {
                    result.success(buildHardwareSnapshot())
                }
                else -> result.notImplemented()
            }
        })

        // App-level theme sync
        MethodChannel(messenger, "com.sydetro.sydetro_app/theme").setMethodCallHandler(MethodCallHandler { call, result ->
            when (call.method) {
                "syncAppTheme" -> {
                    // Maps the mode the same way onCreate does: only "light" is light. It changes
                    // night mode and the window background immediately, but does not write the
                    // preference that onCreate reads.
                    val modeString = call.argument<String>("mode") ?: "dark"
                    val isLight = modeString == "light"

                    // Apply application-wide dynamic UI Night Mode (Android 12+)
                    syncApplicationNightMode(isLight)

                    // Sync window background
                    try {
                        val targetRes = if (isLight) R.color.splash_background_light else R.color.splash_background_dark
                        window.setBackgroundDrawableResource(targetRes)
                    } catch (_: Exception) {}

                    result.success(true)
                }
                else -> result.notImplemented()
            }
        })

        // Each action answers false for a blank argument or when starting the activity throws.
        // return@MethodCallHandler leaves the lambda right after that answer, so each call is
        // answered exactly once.
        MethodChannel(messenger, "com.sydetro.sydetro_app/digital_card").setMethodCallHandler(MethodCallHandler { call, result ->
            when (call.method) {
                "openUrl" -> {
                    val url = call.argument<String>("url")
                    if (url.isNullOrBlank()) { result.success(false); return@MethodCallHandler }
                    try {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(i)
                        result.success(true)
                    } catch (e: Exception) { result.success(false) }
                }
                "sendEmail" -> {
                    val email = call.argument<String>("email")
                    if (email.isNullOrBlank()) { result.success(false); return@MethodCallHandler }
                    try {
                        // The address is placed after the mailto: scheme exactly as given, and
                        // SENDTO limits the handlers to apps that accept that scheme.
                        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(i)
                        result.success(true)
                    } catch (e: Exception) { result.success(false) }
                }
                "dialPhone" -> {
                    val phone = call.argument<String>("phone")
                    if (phone.isNullOrBlank()) { result.success(false); return@MethodCallHandler }
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in. It never
                        // places the call, so no call permission is involved.
                        val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(i)
                        result.success(true)
                    } catch (e: Exception) { result.success(false) }
                }
                "shareFile" -> {
                    val filePath = call.argument<String>("filePath")
                    val mimeType = call.argument<String>("mimeType") ?: "image/png"
                    val shareText = call.argument<String>("text")
                    if (filePath.isNullOrBlank()) { result.success(false); return@MethodCallHandler }
                    try {
                        val file = File(filePath)
                        // The authority must match a FileProvider declared as the package name
                        // plus ".fileprovider", and the file must lie in one of its configured
                        // paths. Otherwise getUriForFile throws, and the call answers false.
                        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = mimeType
                            putExtra(Intent.EXTRA_STREAM, uri)
                            if (!shareText.isNullOrBlank()) putExtra(Intent.EXTRA_TEXT, shareText)
                            // Lets the receiving app read the content URI for the duration of the
                            // share.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(Intent.createChooser(share, "Share Digital Business Card").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w("SYDETRO_CARD", "shareFile error: $e")
                        result.success(false)
                    }
                }
                "saveFileToDownloads" -> {
                    val filePath = call.argument<String>("filePath")
                    val fileName = call.argument<String>("fileName") ?: "sydetro_export"
                    val mimeType = call.argument<String>("mimeType") ?: "application/octet-stream"
                    if (filePath.isNullOrBlank()) { result.success(false); return@MethodCallHandler }
                    try {
                        val sourceFile = File(filePath)
                        // On Android 10+ a MediaStore Downloads entry is inserted under
                        // Download/SYDETRO with the given name and MIME type, and the source bytes
                        // are copied into it. A null insert URI answers false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SYDETRO")
                            }
                            val resolver = contentResolver
                            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            if (uri != null) {
                                resolver.openOutputStream(uri)?.use { out ->
                                    sourceFile.inputStream().use { it.copyTo(out) }
                                }
                                result.success(true)
                            } else {
                                result.success(false)
                            }
                        } else {
                            // Below Android 10 the bytes are copied into Download/SYDETRO on shared
                            // storage, which needs WRITE_EXTERNAL_STORAGE; a failed copy answers false.
                            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SYDETRO")
                            dir.mkdirs()
                            sourceFile.copyTo(File(dir, File(fileName).name), overwrite = true)
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        Log.w("SYDETRO_CARD", "saveFileToDownloads error: $e")
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        })
    }

    /**
     * Routes each reply by request code. Location is answered by re-reading getPermissionState
     * instead of grantResults, so granting only coarse gives "approximate". Step and audio use the
     * first grant entry, and an empty array, as after a cancelled dialog, counts as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                pendingPermissionResult?.success(getPermissionState())
                pendingPermissionResult = null
            }
            REQUEST_CODE_BG_LOCATION -> {
              pendingBgPermissionResult?.success(hasBackgroundLocationPermission())
              pendingBgPermissionResult = null
            }
            REQUEST_CODE_STEP_PERMISSION -> {
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                pendingStepPermissionResult?.success(granted)
                pendingStepPermissionResult = null
            }
            REQUEST_CODE_AUDIO_RECORD -> {
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                pendingAudioPermissionResult?.success(granted)
                pendingAudioPermissionResult = null
            }
        }
    }

    /**
     * Clears the static location callback before teardown so the service stops posting into a
     * destroyed activity, unregisters the step listener, and releases the speech and LiteRT-LM
     * engines.
     */
    override fun onDestroy() {
        SydetroLocationTrackingService.setLivePointCallback(null)
        sensorManager?.unregisterListener(stepListener)
        isStepListenerRegistered = false
        bilingualSpeechEngine?.destroy()
        liteRtLmEngine?.destroy()
        super.onDestroy()
    }

    /**
     * A null sensorManager marks the first call. getDefaultSensor returns null for a sensor the
     * device lacks, so either sensor field may stay null.
     */
    private fun ensureStepSensorInitialized() {
        if (sensorManager == null) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            stepDetectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
            // Restore the last persisted raw step reading
            try {
                val prefs = getSharedPreferences("sydetro_native_steps_v1", MODE_PRIVATE)
                // A restored value is used only while no live reading exists, so it never
                // overwrites a counter event that arrived first.
                if (lastRawStepCount < 0f && prefs.contains("last_raw_steps")) {
                    lastRawStepCount = prefs.getFloat("last_raw_steps", -1f)
                    lastSensorEventTimeMs = prefs.getLong("last_event_ms", 0L)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns one of three strings that Dart compares against. Fine access means "precise"; coarse
     * access alone means "approximate"; anything else is "denied".
     */
    private fun getPermissionState(): String {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (fine == PackageManager.PERMISSION_GRANTED) return "precise"
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (coarse == PackageManager.PERMISSION_GRANTED) return "approximate"
        return "denied"
    }

    /**
     * True below Android 10, where background access comes with foreground access.
     */
    private fun hasBackgroundLocationPermission(): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
      return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Opens this app's system details page. Any failure to start it is swallowed.
     */
    private fun openAppDetailsSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (_: Exception) {}
    }

    /**
     * Produces exactly one reply whose status is permission_denied, service_disabled, unavailable,
     * stale, inaccurate or ok. A live fix is requested first, and the last known fix is used when
     * the live request yields nothing, times out or throws.
     */
    private fun fetchCurrentLocation(locale: String, result: MethodChannel.Result) {
        val permissionState = getPermissionState()
        if (permissionState == "denied") {
            result.success(mapOf("status" to "permission_denied", "permission" to permissionState))
            return
        }

        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // A provider whose enabled check throws is treated as disabled.
        val gpsEnabled = try { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (_: Exception) { false }
        val networkEnabled = try { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { false }
        if (!gpsEnabled && !networkEnabled) {
            result.success(mapOf("status" to "service_disabled", "permission" to permissionState))
            return
        }

        // For example, precise access with GPS on picks GPS. Approximate access with network on
        // picks network. When network is off, GPS is used because the check above ensured at least
        // one provider is on. Precise access with GPS off falls to network.
        val preferredProvider = if ((permissionState == "precise" && gpsEnabled) || !networkEnabled) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }

        // Guards the single reply. Live fixes, the timeout and the fallbacks all run on the main
        // thread, through the main executor, looper or handler, so a plain var is enough.
        var completed = false
        val mainHandler = Handler(Looper.getMainLooper())
        val cancellationSignal = CancellationSignal()

        // The first caller wins, and every later call returns at once. That is how a fix that
        // arrives after the timeout fallback is ignored.
        fun finishWithLocation(loc: Location?, isFallback: Boolean) {
            if (completed) return
            completed = true

            if (loc == null) {
                result.success(mapOf("status" to "unavailable", "permission" to permissionState))
                return
            }

            // Check fix freshness and decide corner cases
            val ageMs = System.currentTimeMillis() - loc.time
            if (isFallback && ageMs > MAX_LOCATION_AGE_MS) {
                result.success(mapOf("status" to "stale", "permission" to permissionState, "ageMs" to ageMs))
                return
            }

            // Check accuracy guard if reported
            if (loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_METERS) {
                result.success(mapOf("status" to "inaccurate", "permission" to permissionState, "accuracyMeters" to loc.accuracy.toDouble()))
                return
            }

            // Perform reverse geocoding on background thread to avoid UI thread blocking!
            geocodeExecutor.execute {
                // Runs on the executor. A failed lookup yields an empty map, so the city,
                // district, country and label entries are null in the reply.
                val address = reverseGeocode(loc.latitude, loc.longitude, locale)
                val responseMap = mapOf(
                    "status" to "ok",
                    "permission" to permissionState,
                    "latitude" to loc.latitude,
                    "longitude" to loc.longitude,
                    "accuracyMeters" to (if (loc.hasAccuracy()) loc.accuracy.toDouble() else null),
                    "timestampMs" to loc.time,
                    "provider" to (loc.provider ?: preferredProvider),
                    "isApproximate" to (permissionState == "approximate"),
                    "city" to address["city"],
                    "district" to address["district"],
                    "country" to address["country"],
                    "label" to address["label"]
                )
                // The reply is posted back because channel results must be delivered on the main
                // thread.
                mainHandler.post {
                    result.success(responseMap)
                }
            }
        }

        // Takes the newer of the two providers' last known fixes by timestamp. If both are null,
        // finishWithLocation reports unavailable.
        fun tryFreshLastKnownFallback() {
            val gpsLoc = try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (_: Exception) { null }
            val netLoc = try { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { null }

            val freshest = listOfNotNull(gpsLoc, netLoc).maxByOrNull { it.time }
            finishWithLocation(freshest, true)
        }

        // getCurrentLocation may deliver null when no fix could be obtained, and that case moves
        // to the last-known fallback.
        fun onLocationFetched(loc: Location?) {
            if (loc != null) {
                finishWithLocation(loc, false)
            } else {
                tryFreshLastKnownFallback()
            }
        }

        // Give up on a live fix after 8 seconds and fall back to the last known location
        val timeoutRunnable = Runnable {
            // The runnable is never removed after a successful fix, so the completed check is what
            // makes it do nothing in that case. Cancelling stops the pending live request.
            if (!completed) {
                cancellationSignal.cancel()
                tryFreshLastKnownFallback()
            }
        }
        mainHandler.postDelayed(timeoutRunnable, 8000L)

        try {
            // Android 11+ uses getCurrentLocation with the cancellation signal and main executor.
            // Older versions use a single update on the main looper, which never delivers null, so
            // only the timeout moves them to the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.getCurrentLocation(preferredProvider, cancellationSignal, mainExecutor) { loc ->
                    onLocationFetched(loc)
                }
            } else {
                @Suppress("DEPRECATION")
                lm.requestSingleUpdate(preferredProvider, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        finishWithLocation(location, false)
                    }
                    @Deprecated("Deprecated in interface") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }, Looper.getMainLooper())
            }
        } catch (_: Exception) {
            // A throwing request, for example a provider that is not present, goes straight to the
            // fallback. The timeout still fires later but finds completed already set.
            tryFreshLastKnownFallback()
        }
    }

    /**
     * A blocking lookup, so it is called only on the executor. It returns an empty map when there
     * are no results or any step throws.
     */
    private fun reverseGeocode(lat: Double, lng: Double, locale: String): Map<String, String> {
        return try {
            // Only "ar" gives Arabic names; every other language code gives English.
            val targetLocale = if (locale == "ar") Locale("ar") else Locale.ENGLISH
            val geocoder = Geocoder(this, targetLocale)
            val list = geocoder.getFromLocation(lat, lng, 1)
            if (list.isNullOrEmpty()) return emptyMap()
            val address = list[0]
            // City falls back from locality to subAdminArea to adminArea, and then to an empty
            // string.
            val city = address.locality ?: address.subAdminArea ?: address.adminArea ?: ""
            val district = address.subLocality ?: ""
            val country = address.countryName ?: ""
            // Blank parts are dropped before joining. For example, district "" with city "A" and
            // country "B" gives the label "A, B".
            val label = listOf(district, city, country).filter { it.isNotBlank() }.joinToString(", ")
            mapOf(
                "city" to city,
                "district" to district,
                "country" to country,
                "label" to label
            )
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * Must stay distinct from the other request codes, because onRequestPermissionsResult routes
     * on it to pick the pending Result.
     */
    private val REQUEST_CODE_LOCATION = 4401

    /**
     * Collects a single map of RAM, storage, ABI and trim-memory data. Any part that throws falls
     * back to 0 instead of failing the whole call.
     */
    private fun buildHardwareSnapshot(): Map<String, Any?> {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val processMemory = try {
            // totalPss is this process's proportional set size in kilobytes, as the processPssKb
            // key says. It is 0 if the call throws.
            Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }.totalPss
        } catch (_: Exception) { 0 }

        var availableStorageBytes = 0L
        var totalStorageBytes = 0L
        try {
            // StatFs measures the volume that holds filesDir. Both byte counts stay 0 if it
            // throws.
            val stat = StatFs(filesDir.absolutePath)
            availableStorageBytes = stat.availableBytes
            totalStorageBytes = stat.totalBytes
        } catch (_: Exception) {}

        return mapOf(
            "totalRamBytes" to memoryInfo.totalMem,
            "availableRamBytes" to memoryInfo.availMem,
            "lowMemoryThresholdBytes" to memoryInfo.threshold,
            "lowMemory" to memoryInfo.lowMemory,
            "availableStorageBytes" to availableStorageBytes,
            "totalStorageBytes" to totalStorageBytes,
            "apiLevel" to Build.VERSION.SDK_INT,
            "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
            "processPssKb" to processMemory,
            "lastTrimMemoryLevel" to lastTrimMemoryLevel,
            "lastTrimMemoryTimestampMs" to lastTrimMemoryTimestampMs,
            "isEmulator" to (
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.MODEL.contains("sdk_gphone")
            )
        )
    }

    /**
     * Runs on geocodeExecutor. Both the path and the error are posted back to the main thread, and
     * a null exception message is replaced by fixed text.
     */
    private fun generateDailyPdf(payload: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val pdfPath = SydetroLocationPdfGenerator.INSTANCE.generateDailyReport(this, payload)
            Handler(Looper.getMainLooper()).post {
              result.success(pdfPath)
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
              result.error("PDF_ERROR", e.message ?: "Failed to generate PDF", null)
            }
        }
    }

    /**
     * Same pattern as generateDailyPdf, with the analytics generator and its own fallback error
     * text.
     */
    private fun generateAnalyticsPdf(payload: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val pdfPath = SydetroAnalyticsPdfGenerator.INSTANCE.generateAnalyticsReport(this, payload)
            Handler(Looper.getMainLooper()).post {
                result.success(pdfPath)
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
                result.error("PDF_ERROR", e.message ?: "Failed to generate Analytics PDF", null)
            }
        }
    }

    /**
     * Same pattern again, but with its own CV_PDF_ERROR code. Whatever the CV generator returns is
     * passed to Dart unchanged.
     */
    private fun generateCvPdf(payload: Map<String, Any?>, result: MethodChannel.Result) {
      try {
        val cvPayload = SydetroCvPdfGenerator.INSTANCE.generateCvPdf(this, payload)
        Handler(Looper.getMainLooper()).post {
          result.success(cvPayload)
        }
      } catch (e: Exception) {
        Handler(Looper.getMainLooper()).post {
          result.error("CV_PDF_ERROR", e.message ?: "Failed to generate CV PDF", null)
        }
      }
    }

    /**
     * The request codes are compared only with each other in onRequestPermissionsResult, so each
     * one must stay unique.
     */
    private val REQUEST_CODE_BG_LOCATION = 4403
    private val REQUEST_CODE_STEP_PERMISSION = 4402
    private val REQUEST_CODE_AUDIO_RECORD = 4404

    companion object {
        /**
         * Fixes reporting an accuracy worse than 500 m are answered as inaccurate.
         */
        private const val MAX_ACCURACY_METERS = 500f
        /**
         * 900_000 ms is 15 minutes, the oldest last-known fix accepted as a fallback.
         */
        private const val MAX_LOCATION_AGE_MS = 900_000L
    }
}
