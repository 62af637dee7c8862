/*
 * Tests the daily backup worker and the local backup method channel under Robolectric. Most tests
 * set the preference flag that enables backup, install either the worker's static foreground
 * callback or a DartExecutor entrypoint hook, and then run doWork on a separate thread while the
 * main looper is idled. This lets main-thread work that the worker waits on still run. The
 * assertions check how the worker turns disabled, done-today, lock-busy and callback outcomes into
 * WorkManager success, retry or failure. They also check how the channel gates writes, listing,
 * reads and deletes on a persisted tree permission. The @After hook clears both static hooks
 * between tests.
 */
package com.sydetro.sydetro_app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.sydetro.host.AndroidHost
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DailyBackupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file the Flutter side uses; every key the worker reads here carries the
     * "flutter." prefix.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Created up front because the tree URI at the next line names this folder, and assertions
     * read the files written through the tree straight from disk here.
     */
    private val folder = File(Environment.getExternalStorageDirectory(), "SydetroBackups").apply { mkdirs() }
    /**
     * The "primary:SydetroBackups" document id points at the same directory as `folder`, so writes
     * through this tree appear in that File.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:SydetroBackups")
    private val channel = SydetroLocalBackupHelper.CHANNEL_NAME

    /**
     * Both hooks are static, so a callback left set by one test would otherwise answer for the
     * next test's worker or engine.
     */
    @After
    fun clear() {
        SydetroDailyBackupWorker.onForegroundBackupDueCallback = null
        DartExecutor.onEntrypoint = null
    }

    /**
     * commit() writes synchronously, so the flag is already visible when doWork reads it right
     * after.
     */
    private fun enable() = prefs.edit().putBoolean("flutter.sydetro_daily_backup_enabled_v1", true).commit()

    /**
     * Until this runs, the channel reports hasAccess false and refuses writes with
     * local_folder_permission_invalid, as the channel test shows before and after granting.
     */
    private fun grantTree() = app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /** Runs doWork on a worker thread as WorkManager would, with the main looper running meanwhile. */
    private fun doWork(attempt: Int = 0): Result {
        val wm = WorkManagerImpl.getInstance(app)
        val executor = Executors.newSingleThreadExecutor()
        // `attempt` becomes the run attempt count; tests pass 0 and 3 to see the worker switch
        // from retry to a final success or failure.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
            executor, wm.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // Runs on a single background thread, like WorkManager, so the polling loop below keeps
        // the test thread free to idle the host.
        val result = executor.submit<Result> { SydetroDailyBackupWorker(app, params).doWork() }
        // Idling between polls lets anything the worker waits on from the main thread run; without
        // it a worker blocked on such work would never finish.
        while (!result.isDone) {
            AndroidHost.idle()
            Thread.sleep(5)
        }
        // Shut down before get() so the thread does not outlive this call; get() still returns the
        // finished result.
        executor.shutdown()
        return result.get()
    }

    /**
     * Lowercase hex with two digits per byte, e.g. byte 0x0a becomes "0a"; this is the format
     * passed as expectedSha256 and compared with the returned sha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun scheduleAndCancelChangeTheUniqueWork() {
        val wm = WorkManager.getInstance(app)
        SydetroDailyBackupWorker.schedule(app)
        val info = wm.getWorkInfosForUniqueWork(SydetroDailyBackupWorker.UNIQUE_WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // A second schedule must keep the first request's id, so the existing unique work is kept
        // rather than replaced.
        SydetroDailyBackupWorker.schedule(app)
        assertEquals(info.id, wm.getWorkInfosForUniqueWork(SydetroDailyBackupWorker.UNIQUE_WORK_NAME).get().single().id)
        SydetroDailyBackupWorker.cancel(app)
        // Cancelling leaves the single entry in place with state CANCELLED instead of removing it.
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(SydetroDailyBackupWorker.UNIQUE_WORK_NAME).get().single().state)
    }

    @Test
    fun workManagerRunsTheBackupThroughTheForegroundCallback() {
        enable()
        var ran = 0
        // Counts invocations and reports success=true, retryable=false at once, so the worker
        // should finish with success.
        SydetroDailyBackupWorker.onForegroundBackupDueCallback = { done -> ran++; done(true, false) }
        val request = OneTimeWorkRequestBuilder<SydetroDailyBackupWorker>().build()
        val wm = WorkManager.getInstance(app)
        wm.enqueue(request)
        // A 20-second wall-clock cap makes a stuck worker fail the assertion below instead of
        // hanging the test run.
        val deadline = System.currentTimeMillis() + 20_000
        while (!wm.getWorkInfoById(request.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            AndroidHost.idle()
            Thread.sleep(10)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(request.id).get()!!.state)
        assertEquals(1, ran)
    }

    @Test
    fun doWorkSkipsDisabledAndDoneTodayAndHandlesABusyLock() {
        var calls = 0
        SydetroDailyBackupWorker.onForegroundBackupDueCallback = { done -> calls++; done(true, false) }
        // With the enable flag absent, the worker succeeds without writing the wakeup key and
        // without calling the callback.
        assertEquals(Result.success(), doWork())
        assertFalse(prefs.contains("flutter.sydetro_daily_backup_worker_wakeup_utc_v1"))
        enable()
        // Today's date formatted yyyy-MM-dd in the default time zone; stored as the last success
        // date, it makes the worker treat today's backup as done.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        prefs.edit().putString("flutter.sydetro_daily_backup_last_success_date_v1", today).commit()
        assertEquals(Result.success(), doWork())
        // Once enabled, the wakeup key is recorded even though the backup itself is skipped.
        assertTrue(prefs.contains("flutter.sydetro_daily_backup_worker_wakeup_utc_v1"))
        assertEquals(0, calls)

        prefs.edit().remove("flutter.sydetro_daily_backup_last_success_date_v1").commit()
        // Holds the worker's execution lock file open and locked from the test, so the worker
        // finds the lock busy.
        RandomAccessFile(File(app.filesDir, "sydetro_backup_execution.lock"), "rw").use { held ->
            held.channel.lock().use {
                // A busy lock asks for retry on attempt 0 but ends with success on attempt 3, so a
                // persistently held lock never turns into failure.
                assertEquals(Result.retry(), doWork(attempt = 0))
                assertEquals(Result.success(), doWork(attempt = 3))
            }
        }
        // None of the skip or lock paths reached the callback.
        assertEquals(0, calls)
    }

    @Test
    fun foregroundCallbackOutcomesMapToSuccessRetryOrFailure() {
        enable()
        // Each row is (success, retryable) as the callback reports it, the attempt number, and the
        // expected result: success wins, retryable retries at attempt 0 but fails at attempt 3,
        // and non-retryable always fails.
        for ((outcome, attempt, expected) in listOf(
            Triple(true to false, 0, Result.success()),
            Triple(false to true, 0, Result.retry()),
            Triple(false to true, 3, Result.failure()),
            Triple(false to false, 0, Result.failure()),
        )) {
            SydetroDailyBackupWorker.onForegroundBackupDueCallback = { done -> done(outcome.first, outcome.second) }
            // The message names the outcome pair and attempt, so a failing row is identifiable.
            assertEquals("$outcome at attempt $attempt", expected, doWork(attempt))
        }
    }

    @Test
    fun headlessEngineRunsTheDartEntrypointWhichWritesTheBackup() {
        enable()
        grantTree()
        val source = File(app.filesDir, "backup.json").apply { writeText("{\"notes\":[1,2,3]}") }
        val seen = mutableListOf<String>()
        // Acts as the Dart side: it records the entrypoint name, writes the source into the tree
        // with its own hash, and reports success only if the write came back verified.
        DartExecutor.onEntrypoint = { executor, entrypoint ->
            seen.add(entrypoint.dartEntrypointFunctionName)
            val messenger = executor.binaryMessenger
            val written = messenger.callFromDart(channel, "writeBackupToFolder", mapOf("treeUri" to tree.toString(),
                "fileName" to "sydetro_auto_backup_1.livonbackup", "sourceFilePath" to source.path, "expectedSha256" to sha256(source.readBytes()))).value as Map<*, *>
            messenger.callFromDart(channel, "backgroundBackupFinished", mapOf("success" to (written["verified"] == true), "retryable" to true, "reason" to "done"))
        }
        assertEquals(Result.success(), doWork())
        // Exactly one engine run, using that entrypoint name.
        assertEquals(listOf("sydetroBackgroundDailyBackupEntrypoint"), seen)
        assertEquals(source.readText(), File(folder, "sydetro_auto_backup_1.livonbackup").readText())

        // These two runs show that backgroundBackupFinished's retryable flag alone chooses between
        // retry and failure when success is false.
        DartExecutor.onEntrypoint = { executor, _ ->
            executor.binaryMessenger.callFromDart(channel, "backgroundBackupFinished", mapOf("success" to false, "retryable" to true))
        }
        assertEquals(Result.retry(), doWork())
        DartExecutor.onEntrypoint = { executor, _ ->
            executor.binaryMessenger.callFromDart(channel, "backgroundBackupFinished", mapOf("success" to false, "retryable" to false))
        }
        assertEquals(Result.failure(), doWork())
    }

    @Test
    fun backupChannelWritesListsReadsAndDeletesInAGrantedTree() {
        val messenger = BinaryMessenger()
        var finished: Triple<Boolean, Boolean, String>? = null
        // Registers the channel on a bare messenger; the lambda receives the success, retryable
        // and reason from backgroundBackupFinished.
        SydetroLocalBackupHelper.registerBackgroundChannel(app, messenger) { ok, retry, reason -> finished = Triple(ok, retry, reason) }
        fun call(method: String, args: Map<String, Any?>) = messenger.callFromDart(channel, method, args).value

        // 20 000 bytes repeating 0..250 (i mod 251); for example, index 251 holds 0, so the
        // content is not one uniform byte.
        val source = File(app.cacheDir, "export.bin").apply { writeBytes(ByteArray(20_000) { (it % 251).toByte() }) }
        val write: Map<String, Any?> = mapOf("treeUri" to tree.toString(), "fileName" to "sydetro_auto_backup_2.livonbackup", "sourceFilePath" to source.path, "expectedSha256" to sha256(source.readBytes()))
        assertEquals(mapOf("hasAccess" to false), call("checkFolderAccess", mapOf("treeUri" to tree.toString())))
        assertEquals(mapOf("verified" to false, "error" to "local_folder_permission_invalid"), call("writeBackupToFolder", write))
        grantTree()
        assertEquals(mapOf("hasAccess" to true), call("checkFolderAccess", mapOf("treeUri" to tree.toString())))
        val cloud = DocumentsContract.buildTreeDocumentUri("com.google.android.apps.docs.storage", "root")
        // A tree from a different provider authority reports no access even though the local tree
        // is now granted.
        assertEquals(mapOf("hasAccess" to false), call("checkFolderAccess", mapOf("treeUri" to cloud.toString())))

        // A wrong expected hash ("00") yields verified false with error sha256_mismatch.
        assertEquals(mapOf("verified" to false, "error" to "sha256_mismatch"), call("writeBackupToFolder", write.plus("expectedSha256" to "00")))
        val written = call("writeBackupToFolder", write) as Map<*, *>
        assertEquals(true, written["verified"])
        // sizeBytes comes back as a Long, so a plain Int 20000 would not compare equal.
        assertEquals(20_000L, written["sizeBytes"])
        assertEquals(write["expectedSha256"], written["sha256"])
        File(folder, "notes.txt").writeText("not a backup")
        File(folder, "manual.livonbackup").writeText("manual")
        val listed = call("listBackupsInFolder", mapOf("treeUri" to tree.toString())) as List<*>
        // Only names ending in .livonbackup are listed; notes.txt in the same folder is left out.
        assertEquals(listOf("manual.livonbackup", "sydetro_auto_backup_2.livonbackup"), listed.map { (it as Map<*, *>)["displayName"] as String }.sorted())

        val auto = listed.map { it as Map<*, *> }.single { it["displayName"] == "sydetro_auto_backup_2.livonbackup" }["documentUri"]
        val target = File(app.filesDir, "restore/backup.bin")
        assertEquals(true, call("readBackupFromUri", mapOf("documentUri" to auto, "targetFilePath" to target.path)))
        assertTrue(target.readBytes().contentEquals(source.readBytes()))
        // A target path outside the app's own directories is refused with false.
        assertEquals(false, call("readBackupFromUri", mapOf("documentUri" to auto, "targetFilePath" to "/tmp/outside.bin")))

        val manual = listed.map { it as Map<*, *> }.single { it["displayName"] == "manual.livonbackup" }["documentUri"]
        // deleteAutoBackupInFolder refuses a file without the auto-backup name prefix, and
        // deleteBackupInFolder refuses when the name does not start with expectedPrefix.
        assertEquals(false, call("deleteAutoBackupInFolder", mapOf("documentUri" to manual)))
        assertEquals(false, call("deleteBackupInFolder", mapOf("documentUri" to auto, "expectedPrefix" to "other_")))
        assertEquals(true, call("deleteAutoBackupInFolder", mapOf("documentUri" to auto)))
        assertFalse(File(folder, "sydetro_auto_backup_2.livonbackup").exists())
        assertTrue(File(folder, "manual.livonbackup").exists())

        assertEquals(true, call("backgroundBackupFinished", mapOf("success" to true)))
        // Missing retryable and reason arguments reach the callback as false and an empty string.
        assertEquals(Triple(true, false, ""), finished)
    }
}
