/*
 * Runs a once-a-day local backup under WorkManager, gated by a flag that the app keeps in the
 * Flutter shared-preferences store. doWork checks the flag and the last success date, records a
 * wakeup timestamp, and takes a file lock so only one run proceeds at a time. It then marks today
 * as pending and hands the backup either to a registered foreground callback or to a headless
 * FlutterEngine running a Dart entrypoint. Both paths block the worker thread on a CountDownLatch
 * until the Dart side reports (success, retryAllowed), then map that to success, retry or failure,
 * with retries capped by MAX_RETRY_ATTEMPTS.
 */
package com.sydetro.sydetro_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class SydetroDailyBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "SYDETRO_DAILY_BACKUP"
        private const val FLUTTER_PREFS = "FlutterSharedPreferences"
        /**
         * The "flutter." prefix and the FlutterSharedPreferences file match how the Flutter
         * shared_preferences plugin stores values on Android, so these keys read and write values
         * shared with Dart code.
         */
        private const val KEY_ENABLED = "flutter.sydetro_daily_backup_enabled_v1"
        private const val KEY_LAST_SUCCESS_DATE = "flutter.sydetro_daily_backup_last_success_date_v1"
        private const val KEY_LAST_WORKER_WAKEUP = "flutter.sydetro_daily_backup_worker_wakeup_utc_v1"
        private const val KEY_PENDING_DATE = "flutter.sydetro_daily_backup_pending_date_v1"
        private const val LOCK_FILE_NAME = "sydetro_backup_execution.lock"
        /**
         * Compared against runAttemptCount, which starts at 0, so attempts 0, 1 and 2 may ask for
         * a retry and attempt 3 always returns a final result.
         */
        private const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Name of the top-level Dart function run in the headless engine; it must exist in the app
         * bundle or the engine never reports back and the wait times out.
         */
        private const val BACKGROUND_ENTRYPOINT = "sydetroBackgroundDailyBackupEntrypoint"

        const val UNIQUE_WORK_NAME = "sydetro_daily_local_backup_v1"

        /**
         * When set, the backup is run by the caller instead of a headless engine.
         * The caller reports (success, retryAllowed) through the passed completion.
         */
        @Volatile
        var onForegroundBackupDueCallback: (((Boolean, Boolean) -> Unit) -> Unit)? = null

        /**
         * A 24-hour period with a 2-hour flex lets the run happen anywhere in the last two hours
         * of each period. KEEP leaves already-enqueued work untouched, so repeated calls do not
         * reset the timer.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(true)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<SydetroDailyBackupWorker>(
                24,
                TimeUnit.HOURS,
                2,
                TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .addTag(UNIQUE_WORK_NAME)
                .build()

            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }

    override fun doWork(): Result {
        var lockFile: RandomAccessFile? = null
        var lock: FileLock? = null
        try {
            val prefs = applicationContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_ENABLED, false)) {
                return Result.success()
            }

            // todayIso uses the device's default time zone while nowIso is UTC, so "already done
            // today" follows the local calendar day.
            val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val lastSuccessDate = prefs.getString(KEY_LAST_SUCCESS_DATE, null)

            val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
            // Written before the already-done check, so every wakeup is recorded even when no
            // backup is needed.
            prefs.edit().putString(KEY_LAST_WORKER_WAKEUP, nowIso).apply()

            // Only an exact match with today's local date skips the run; a missing or older date
            // continues to the backup.
            if (lastSuccessDate == todayIso) {
                return Result.success()
            }

            val lockPath = File(applicationContext.filesDir, LOCK_FILE_NAME)
            lockFile = RandomAccessFile(lockPath, "rw")
            // tryLock returns null when another process holds the lock and throws if this process
            // already holds it; both cases are treated as busy.
            lock = try {
                lockFile.channel.tryLock()
            } catch (_: Exception) {
                null
            }

            if (lock == null) {
                // When the lock is busy the worker retries up to the limit, then reports success
                // so that a busy lock never ends as a failure.
                return if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.success()
            }

            // Recorded before dispatch, so the date stays stored even if the backup later fails or
            // times out.
            prefs.edit().putString(KEY_PENDING_DATE, todayIso).apply()

            // The volatile field is read once into a local so the null check and the call see the
            // same value.
            val foregroundCallback = onForegroundBackupDueCallback
            if (foregroundCallback != null) {
                return runForegroundCoordinatedBackup(foregroundCallback)
            }

            return runHeadlessBackgroundBackup()
        } catch (_: Exception) {
            Log.w(TAG, "Daily backup worker encountered transient failure.")
            return if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.failure()
        } finally {
            try {
                lock?.release()
            } catch (_: Exception) {
            }
            try {
                lockFile?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The callback receives a completion that stores both flags and releases the latch; it may be
     * called from any thread, because the atomics make the values visible after await returns. The
     * worker thread blocks for at most 90 seconds.
     */
    private fun runForegroundCoordinatedBackup(
        callback: ((Boolean, Boolean) -> Unit) -> Unit
    ): Result {
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        val retryAllowed = AtomicBoolean(true)

        callback { ok, retry ->
            success.set(ok)
            retryAllowed.set(retry)
            latch.countDown()
        }

        if (!latch.await(90, TimeUnit.SECONDS)) {
            Log.w(TAG, "Foreground backup coordination timed out; will retry or catch up on resume.")
            // A timeout ends in success after the retry limit, unlike the headless path, which
            // ends in failure.
            return if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.success()
        }

        // A reported failure with retry disallowed fails at once, whatever the attempt count.
        return when {
            success.get() -> Result.success()
            retryAllowed.get() && runAttemptCount < MAX_RETRY_ATTEMPTS -> Result.retry()
            else -> Result.failure()
        }
    }

    /**
     * Engine setup is posted to the main looper while the worker thread waits up to 120 seconds
     * for the Dart side to report.
     */
    private fun runHeadlessBackgroundBackup(): Result {
        val mainHandler = Handler(Looper.getMainLooper())
        val success = AtomicBoolean(false)
        val retryAllowed = AtomicBoolean(true)
        val latch = CountDownLatch(1)
        val engineHolder = AtomicReference<FlutterEngine?>(null)

        mainHandler.post {
            try {
                val flutterLoader = FlutterInjector.instance().flutterLoader()
                flutterLoader.startInitialization(applicationContext)
                // Blocks until the loader has finished, which the engine constructor and
                // findAppBundlePath below rely on.
                flutterLoader.ensureInitializationComplete(applicationContext, null)

                val engine = FlutterEngine(applicationContext)
                engineHolder.set(engine)
                val dartExecutor = engine.dartExecutor

                // The third value the helper passes back is ignored here; only ok and retry decide
                // the result.
                SydetroLocalBackupHelper.registerBackgroundChannel(
                    applicationContext,
                    dartExecutor.binaryMessenger
                ) { ok, retry, _ ->
                    success.set(ok)
                    retryAllowed.set(retry)
                    latch.countDown()
                }

                dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        flutterLoader.findAppBundlePath(),
                        BACKGROUND_ENTRYPOINT
                    ),
                    null
                )
            } catch (_: Exception) {
                // Setup failures count as retryable and release the latch at once, so the worker
                // does not sit out the full 120 seconds.
                Log.w(TAG, "Failed to initialize headless backup FlutterEngine.")
                success.set(false)
                retryAllowed.set(true)
                latch.countDown()
            }
        }

        val completed = latch.await(120, TimeUnit.SECONDS)
        // The engine is destroyed on the main thread whether or not the backup finished;
        // getAndSet(null) means destroy runs at most once, and the worker waits up to 10 seconds
        // for it.
        val destroyLatch = CountDownLatch(1)
        mainHandler.post {
            try {
                engineHolder.getAndSet(null)?.destroy()
            } catch (_: Exception) {
            } finally {
                destroyLatch.countDown()
            }
        }
        destroyLatch.await(10, TimeUnit.SECONDS)

        if (!completed) {
            Log.w(TAG, "Headless daily backup timed out; scheduling retry.")
            return if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.failure()
        }

        return when {
            success.get() -> Result.success()
            retryAllowed.get() && runAttemptCount < MAX_RETRY_ATTEMPTS -> Result.retry()
            else -> Result.failure()
        }
    }
}
