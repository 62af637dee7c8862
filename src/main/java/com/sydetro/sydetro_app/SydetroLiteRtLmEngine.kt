/*
 * Runs an on-device LiteRT-LM language model behind two Flutter channels. Method calls for
 * initialize, generate and unload are queued on one worker thread; `isAvailable`, `isInitialized`
 * and `cancel` answer immediately on the main thread. Generated text returns as "token" events and
 * always ends with one "done" event on the stream channel. `engineLock` guards the engine, the
 * loaded-model fields and the active conversation. Initialization tries GPU with vision, then GPU
 * text-only, then CPU with vision, then CPU text-only, keeping the first engine that initializes.
 */
package com.sydetro.sydetro_app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.BenchmarkInfo
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges Flutter method/event channels to a LiteRT-LM Engine: model loading,
 * conversation generation with streamed tokens, cancellation, unloading, and
 * native metrics (TTFT, prefill TPS, decode TPS) from com.google.ai.edge.litertlm.
 */
class SydetroLiteRtLmEngine(
    private val context: Context,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * These channel names are the contract with the Dart side; renaming them on one side only
     * breaks every call.
     */
    companion object {
        const val METHOD_CHANNEL = "com.sydetro.sydetro_app/litertlm"
        const val STREAM_CHANNEL = "com.sydetro.sydetro_app/litertlm_stream"
        private const val TAG = "SYDETRO_LITERTLM"
    }

    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val streamChannel = EventChannel(messenger, STREAM_CHANNEL)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs initialize, generate and unload tasks one at a time, in arrival
     * order. Being a daemon, it does not keep the process alive.
     */
    private val engineExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sydetro-litertlm-worker").apply {
            isDaemon = true
        }
    }
    /**
     * Held for a whole load, a whole generation (including its wait of up to 120 s) and a whole
     * unload. These operations therefore never overlap, even if called from outside the executor.
     */
    private val engineLock = Any()

    /**
     * These fields are written on the worker and read on the main thread by `isAvailable` and
     * `isInitialized`, so they are volatile and not read under the lock.
     */
    @Volatile private var engine: Engine? = null
    @Volatile private var eventSink: EventChannel.EventSink? = null
    @Volatile private var loadedModelPath: String? = null
    @Volatile private var activeBackendName: String = "none"
    /**
     * The starting value matches the default `maxNumTokens` used by "initialize" when the caller
     * passes none.
     */
    @Volatile private var activeMaxTokens: Int = 2048
    @Volatile private var visionEnabled: Boolean = false

    /**
     * Set only while a generation runs, so that "cancel", "unload" and `destroy` can reach the
     * running conversation from the main thread.
     */
    private val activeConversation = AtomicReference<Conversation?>(null)
    private val activeRequestId = AtomicReference<String?>(null)
    /**
     * Raised by cancel, unload and destroy, and reset at the start of each generation. A cancel
     * that arrives before a queued generation starts has no effect on that generation.
     */
    private val cancelRequested = AtomicBoolean(false)

    init {
        methodChannel.setMethodCallHandler(this)
        streamChannel.setStreamHandler(this)
    }

    /**
     * Returns process memory in kB. `pss` is an Int from `Debug.MemoryInfo`, and `rss` and `swap`
     * are Longs from /proc/self/status. Callers cast these exact types, so changing one breaks
     * those casts. Any value that cannot be read stays 0.
     */
    private fun captureProcessMemKb(): Map<String, Any> {
        var pss: Int = 0
        try {
            val memoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(memoryInfo)
            pss = memoryInfo.totalPss
        } catch (_: Throwable) {}

        var rss: Long = 0
        var swap: Long = 0
        try {
            val file = File("/proc/self/status")
            file.useLines { lines ->
                lines.forEach { line ->
                    if (line.startsWith("VmRSS:")) {
                        rss = parseKb(line)
                    } else if (line.startsWith("VmSwap:")) {
                        swap = parseKb(line)
                    }
                }
            }
        } catch (_: Throwable) {}
        return mapOf("pss" to pss, "rss" to rss, "swap" to swap)
    }

    /**
     * Parses the first number after the colon. For example, "VmRSS:   183204 kB" becomes "183204
     * kB", whose first token gives 183204. A malformed line yields 0.
     */
    private fun parseKb(line: String): Long {
        val value = line.substringAfter(':').trim().split(Regex("\\s+")).firstOrNull()
        return value?.toLongOrNull() ?: 0L
    }

    /**
     * Flutter event sinks must be called on the main thread, so every event is posted there. The
     * sink is read when the post runs, so events that land after `onCancel` are dropped silently.
     */
    private fun emitEvent(payload: Map<String, Any?>) {
        mainHandler.post {
            try {
                eventSink?.success(payload)
            } catch (e: Exception) {
                Log.w(TAG, "Stream emit ignored: ${e.message}")
            }
        }
    }

    /**
     * Only one listener is kept; a new `onListen` replaces the previous sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Joins only the text parts of a streamed message with no separator. Image or other content
     * types are ignored, so such a chunk yields "".
     */
    private fun extractMessageText(message: Message): String {
        return message.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
    }

    /**
     * Every branch replies exactly once. Queued branches reply later via `mainHandler`, because
     * `MethodChannel.Result` must be answered on the main thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> {
                val abis = Build.SUPPORTED_ABIS.toList()
                // Reported as available only on 64-bit ARM or x86_64 ABIs. A 32-bit-only device
                // reports false even if a model could be loaded.
                val available = abis.contains("arm64-v8a") || abis.contains("x86_64")
                val currentEngine = engine
                val isLoaded = currentEngine != null && currentEngine.isInitialized()
                result.success(
                    mapOf(
                        "available" to available,
                        "runtime" to "Google LiteRT-LM",
                        "supportedAbis" to abis,
                        "isLoaded" to isLoaded,
                        "backend" to activeBackendName,
                        "maxNumTokens" to activeMaxTokens,
                        "visionSupported" to visionEnabled
                    )
                )
            }

            "initialize" -> {
                val modelPath = call.argument<String>("modelPath") ?: ""
                // Out-of-range requests are clamped rather than rejected. For example, 8192
                // becomes 4096, 256 becomes 512, and 0 threads becomes 1.
                val maxNumTokens = (call.argument<Int>("maxNumTokens") ?: 2048).coerceIn(512, 4096)
                val threads = (call.argument<Int>("threads") ?: 4).coerceIn(1, 8)
                val preferGpu = call.argument<Boolean>("preferGpu") ?: true

                // Rejects a missing file on the main thread before anything is queued, so the
                // current engine stays loaded.
                if (modelPath.isBlank() || !File(modelPath).exists()) {
                    result.success(mapOf("ok" to false, "error" to "Gemma 4 E2B .litertlm model file not found at path."))
                    return
                }

                engineExecutor.execute {
                    val response = initializeInternal(modelPath, maxNumTokens, threads, preferGpu)
                    // The reply is posted back because this lambda runs on the worker thread.
                    mainHandler.post { result.success(response) }
                }
            }

            "generate" -> {
                val requestId = call.argument<String>("requestId") ?: ""
                val systemPrompt = call.argument<String>("systemPrompt") ?: ""
                val userPrompt = call.argument<String>("userPrompt") ?: ""
                // Output budget is clamped to 16..1024, so a request of 2000 is treated as 1024.
                val maxOutputTokens = (call.argument<Int>("maxOutputTokens") ?: 256).coerceIn(16, 1024)
                val enableThinking = call.argument<Boolean>("enableThinking") ?: false
                val imagePath = call.argument<String>("imagePath")
                val history = call.argument<List<Map<String, Any?>>>("history") ?: emptyList()

                // This is only a quick check. The engine can still be unloaded before the queued
                // task runs, which is why `runGenerationInternal` checks it again.
                val currentEngine = engine
                if (currentEngine == null || !currentEngine.isInitialized()) {
                    result.success(
                        mapOf(
                            "accepted" to false,
                            "errorCode" to "engine_not_initialized",
                            "errorMessage" to "LiteRT-LM Engine is not initialized."
                        )
                    )
                    return
                }

                // Acceptance is answered before generation starts. Every later outcome (tokens,
                // errors, cancellation) arrives only on the event stream, tagged with `requestId`.
                result.success(
                    mapOf(
                        "accepted" to true,
                        "requestId" to requestId
                    )
                )

                engineExecutor.execute {
                    runGenerationInternal(
                        requestId = requestId,
                        systemPrompt = systemPrompt,
                        history = history,
                        userPrompt = userPrompt,
                        maxOutputTokens = maxOutputTokens,
                        enableThinking = enableThinking,
                        imagePath = imagePath
                    )
                }
            }

            "cancel" -> {
                // The flag is set first so `onMessage` stops forwarding chunks at once. This call
                // bypasses the executor because the worker is blocked inside the generation it is
                // cancelling.
                cancelRequested.set(true)
                val conversation = activeConversation.get()
                if (conversation != null) {
                    try {
                        conversation.cancelProcess()
                    } catch (e: Exception) {
                        Log.w(TAG, "cancelProcess warning: ${e.message}")
                    }
                }
                result.success(mapOf("ok" to true))
            }

            "unload" -> {
                // Cancels any running generation first. Otherwise the queued unload would wait
                // behind it for up to 120 s on the single worker.
                cancelRequested.set(true)
                val conversation = activeConversation.get()
                if (conversation != null) {
                    try {
                        conversation.cancelProcess()
                    } catch (_: Throwable) {}
                }
                engineExecutor.execute {
                    val unloadStartMs = System.currentTimeMillis()
                    synchronized(engineLock) {
                        unloadInternal()
                    }
                    // `unloadMs` measures only the unload itself, not the time the task spent
                    // queued.
                    val unloadMs = System.currentTimeMillis() - unloadStartMs
                    mainHandler.post {
                        result.success(
                            mapOf(
                                "ok" to true,
                                "unloadMs" to unloadMs
                            )
                        )
                    }
                }
            }

            "isInitialized" -> {
                // Unlike `isAvailable`, this also reports the loaded path, with "" when nothing is
                // loaded.
                val currentEngine = engine
                val isLoaded = currentEngine != null && currentEngine.isInitialized()
                result.success(
                    mapOf(
                        "loaded" to isLoaded,
                        "backend" to activeBackendName,
                        "modelPath" to (loadedModelPath ?: ""),
                        "maxNumTokens" to activeMaxTokens,
                        "visionSupported" to visionEnabled
                    )
                )
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Returns a result map instead of throwing; every failure is reported as ok=false. On success
     * the chosen engine and its path, backend, token limit and vision flag are all published
     * together while `engineLock` is held.
     */
    private fun initializeInternal(
        modelPath: String,
        maxNumTokens: Int,
        threads: Int,
        preferGpu: Boolean
    ): Map<String, Any?> {
        return synchronized(engineLock) {
            val currentEngine = engine
            // Reuse requires the same path and the same `maxNumTokens` only. A call that changes
            // just `threads` or `preferGpu` returns the existing engine with reused=true and
            // initMs 0.
            if (currentEngine != null && currentEngine.isInitialized() && loadedModelPath == modelPath && activeMaxTokens == maxNumTokens) {
                val mem = captureProcessMemKb()
                return@synchronized mapOf(
                    "ok" to true,
                    "backend" to activeBackendName,
                    "initMs" to 0L,
                    "maxNumTokens" to activeMaxTokens,
                    "modelSizeBytes" to File(modelPath).length(),
                    "pssKb" to (mem["pss"] as Int),
                    "rssKb" to (mem["rss"] as Long),
                    "swapKb" to (mem["swap"] as Long),
                    "visionSupported" to visionEnabled,
                    "reused" to true
                )
            }

            // The previous engine is closed before the new one is built, so two models are never
            // held in memory at once. This also means a failed load leaves nothing loaded.
            unloadInternal()

            try {
                // Benchmarking is switched on so that `onDone` can later read `getBenchmarkInfo`
                // for TTFT and tokens-per-second figures.
                ExperimentalFlags.enableBenchmark = true
            } catch (_: Throwable) {}

            // 1. Cache path: probe device storage headroom
            var availableSpace = 0L
            try {
                val stat = StatFs(context.filesDir.absolutePath)
                availableSpace = stat.availableBytes
            } catch (_: Throwable) {}

            val memInfo = ActivityManager.MemoryInfo()
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                am?.getMemoryInfo(memInfo)
            } catch (_: Throwable) {}

            // Native memory baseline before model initialization (not reported)
            captureProcessMemKb()

            // `cacheMode` is only reported to Dart. The engine is steered by `cacheAbsPath`, which
            // is either the no-backup cache directory or ":nocache".
            var cacheMode = "nocache"
            var cacheAbsPath: String? = null

            // Use the on-disk cache only if at least 2200 MiB of storage is free
            if (availableSpace >= 2306867200L) {
                val cacheDir = File(context.noBackupFilesDir, "litertlm_cache")
                cacheDir.mkdirs()
                cacheAbsPath = cacheDir.absolutePath
                cacheMode = "disk_mmap"
            } else {
                // Disable the disk cache
                cacheAbsPath = ":nocache"
            }

            // `gpuStartMs` is taken before any GPU attempt, so the GPU `initMs` includes a failed vision
            // attempt. For example, a 900 ms failed vision try followed by a 1500 ms text-only
            // success reports 2400.
            val gpuStartMs = System.currentTimeMillis()

            // 2. GPU backend
            if (preferGpu && !isEmulator()) {
                // This path is skipped entirely on devices `isEmulator` matches, even when
                // `preferGpu` is true.
                var gpuEngine: Engine? = null
                var gpuVisionActivated = false
                var gpuError: Throwable? = null
                try {
                    // Attempt to initialize GPU backend with Vision support
                    gpuEngine = Engine(
                        EngineConfig(
                            modelPath = modelPath,
                            backend = Backend.GPU(),
                            visionBackend = Backend.GPU(),
                            maxNumTokens = maxNumTokens,
                            maxNumImages = 1,
                            cacheDir = cacheAbsPath
                        )
                    )
                    gpuEngine.initialize()
                    // Vision is marked as active only when the engine initialized with a vision
                    // backend and `maxNumImages` = 1.
                    gpuVisionActivated = true
                } catch (e: Throwable) {
                    // A partly built engine is closed before retrying, so native resources from
                    // the failed attempt are not kept alongside the next one.
                    try {
                        gpuEngine?.close()
                    } catch (_: Throwable) {}
                    gpuEngine = null
                    Log.w(TAG, "GPU vision backend unavailable (${e.message}); retrying GPU text-only.")
                    
                    // Fall back to GPU text-only
                    try {
                        // Same settings, but without `visionBackend` or `maxNumImages`, so image
                        // input will be ignored at generate time.
                        gpuEngine = Engine(
                            EngineConfig(
                                modelPath = modelPath,
                                backend = Backend.GPU(),
                                maxNumTokens = maxNumTokens,
                                cacheDir = cacheAbsPath
                            )
                        )
                        gpuEngine.initialize()
                        gpuVisionActivated = false
                    } catch (e2: Throwable) {
                        try {
                            gpuEngine?.close()
                        } catch (_: Throwable) {}
                        gpuEngine = null
                        gpuError = e2
                    }
                }

                // The instance fields change only after an engine has fully initialized. A failed
                // GPU attempt leaves them as `unloadInternal` set them.
                if (gpuEngine != null) {
                    engine = gpuEngine
                    loadedModelPath = modelPath
                    activeBackendName = "gpu"
                    activeMaxTokens = maxNumTokens
                    visionEnabled = gpuVisionActivated

                    val initMs = System.currentTimeMillis() - gpuStartMs
                    val mem = captureProcessMemKb()
                    
                    return@synchronized mapOf(
                        "ok" to true,
                        "backend" to "gpu",
                        "initMs" to initMs,
                        "maxNumTokens" to maxNumTokens,
                        "modelSizeBytes" to File(modelPath).length(),
                        "pssKb" to (mem["pss"] as Int),
                        "rssKb" to (mem["rss"] as Long),
                        "swapKb" to (mem["swap"] as Long),
                        "visionSupported" to visionEnabled,
                        "cacheMode" to cacheMode
                    )
                } else {
                    // With no GPU engine, control falls through to the CPU path. The GPU failure
                    // message is logged but not returned.
                    Log.w(TAG, "GPU backend unavailable (${gpuError?.message}); falling back to CPU backend.")
                }
            }

            // 3. CPU Fallback Configuration
            val cpuStartMs = System.currentTimeMillis()
            // CPU `initMs` is measured from `cpuStartMs`, so time spent on failed GPU attempts is not
            // included in it.
            var cpuEngine: Engine? = null
            var cpuVisionActivated = false
            var cpuError: Throwable? = null

            // This repeats the GPU sequence (vision first, then text-only) with a CPU backend on
            // the clamped thread count.
            try {
                // Attempt to initialize CPU backend with Vision support
                cpuEngine = Engine(
                    EngineConfig(
                        modelPath = modelPath,
                        backend = Backend.CPU(threads),
                        visionBackend = Backend.CPU(threads),
                        maxNumTokens = maxNumTokens,
                        maxNumImages = 1,
                        cacheDir = cacheAbsPath
                    )
                )
                cpuEngine.initialize()
                cpuVisionActivated = true
            } catch (e: Throwable) {
                try {
                    cpuEngine?.close()
                } catch (_: Throwable) {}
                cpuEngine = null
                Log.w(TAG, "CPU vision backend unavailable (${e.message}); retrying CPU text-only.")
                
                try {
                    cpuEngine = Engine(
                        EngineConfig(
                            modelPath = modelPath,
                            backend = Backend.CPU(threads),
                            maxNumTokens = maxNumTokens,
                            cacheDir = cacheAbsPath
                        )
                    )
                    cpuEngine.initialize()
                    cpuVisionActivated = false
                } catch (e2: Throwable) {
                    try {
                        cpuEngine?.close()
                    } catch (_: Throwable) {}
                    cpuEngine = null
                    cpuError = e2
                }
            }

            // CPU state is published exactly as on the GPU path, with backend "cpu".
            if (cpuEngine != null) {
                engine = cpuEngine
                loadedModelPath = modelPath
                activeBackendName = "cpu"
                activeMaxTokens = maxNumTokens
                visionEnabled = cpuVisionActivated

                val initMs = System.currentTimeMillis() - cpuStartMs
                val mem = captureProcessMemKb()
                
                return@synchronized mapOf(
                    "ok" to true,
                    "backend" to "cpu",
                    "initMs" to initMs,
                    "maxNumTokens" to maxNumTokens,
                    "modelSizeBytes" to File(modelPath).length(),
                    "pssKb" to (mem["pss"] as Int),
                    "rssKb" to (mem["rss"] as Long),
                    "swapKb" to (mem["swap"] as Long),
                    "visionSupported" to visionEnabled,
                    "cacheMode" to cacheMode
                )
            }

            // Only the CPU text-only error is returned. Earlier GPU and vision errors appear only
            // in the log.
            Log.e(TAG, "LiteRT-LM Engine initialization failed: ${cpuError?.message}")
            // Run again so that a failed load always ends with `engine` null and
            // `activeBackendName` "none".
            unloadInternal()
            mapOf(
                "ok" to false,
                "backend" to "none",
                "error" to (cpuError?.message ?: "LiteRT-LM Engine initialization failed.")
            )
        }
    }

    /**
     * Heuristic match on build strings, lowercased first. For example, a fingerprint containing
     * "generic" or a model containing "sdk_gphone" counts as an emulator.
     */
    private fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        return fingerprint.contains("generic") ||
                fingerprint.contains("emulator") ||
                model.contains("emulator") ||
                model.contains("sdk_gphone") ||
                product.contains("sdk_gphone") ||
                product.contains("emulator")
    }

    /**
     * Runs on the worker and always emits exactly one "done" event per call: on success, on a
     * library error, on timeout, on an exception, or when no engine is loaded. A fresh
     * conversation, seeded from `history`, is created for each request and closed at the end.
     */
    private fun runGenerationInternal(
        requestId: String,
        systemPrompt: String,
        history: List<Map<String, Any?>>,
        userPrompt: String,
        maxOutputTokens: Int,
        enableThinking: Boolean,
        imagePath: String? = null
    ) {
        // The lock is held for the whole generation, so an unload or initialize issued meanwhile
        // waits until this method returns.
        synchronized(engineLock) {
            val currentEngine = engine
            // Checked again because an unload queued after "generate" was accepted can run before
            // this task.
            if (currentEngine == null || !currentEngine.isInitialized()) {
                emitEvent(
                    mapOf(
                        "type" to "done",
                        "requestId" to requestId,
                        "ok" to false,
                        "text" to "",
                        "cancelled" to false,
                        "errorCode" to "engine_not_initialized",
                        "errorMessage" to "LiteRT-LM Engine is not initialized."
                    )
                )
                return
            }

            // The flag is cleared here, so only a cancel that arrives after this point stops the
            // request.
            cancelRequested.set(false)
            activeRequestId.set(requestId)

            val genStartMs = System.currentTimeMillis()
            var firstTokenMs: Long = 0L
            val fullBuffer = StringBuilder()
            var conversation: Conversation? = null

            try {
                // Convert history entries into seed messages, skipping empty ones
                val messages = mutableListOf<Message>()

                for (msg in history) {
                    // "role" is used first, then "sender". Only the exact lowercase value "user"
                    // makes a user message; "assistant", "bot" or any other value becomes a model
                    // message, and a missing role counts as user.
                    val role = (msg["role"] ?: msg["sender"])?.toString()?.lowercase() ?: "user"
                    val text = (msg["text"] ?: msg["content"])?.toString()?.trim() ?: ""
                    // Entries whose text is missing or only whitespace are dropped and never sent.
                    if (text.isEmpty()) continue
                    if (role == "user") {
                        messages.add(Message.user(text))
                    } else {
                        messages.add(Message.model(text))
                    }
                }

                // The sampling settings are fixed; no method-call argument changes them.
                val samplerConfig = SamplerConfig(
                    topK = 40,
                    topP = 0.9,
                    temperature = 0.65
                )

                // A blank system prompt becomes no system instruction at all. `maxOutputTokens`
                // caps the reply through each send's `maxOutputToken`.
                val conversationConfig = ConversationConfig(
                    systemInstruction = if (systemPrompt.isNotBlank()) Contents.of(systemPrompt) else null,
                    initialMessages = messages,
                    samplerConfig = samplerConfig
                )

                conversation = currentEngine.createConversation(conversationConfig)
                // Published so that "cancel" and "unload" on the main thread can call
                // `cancelProcess` on this conversation.
                activeConversation.set(conversation)

                // Opened by `onDone` or `onError`, letting the worker wait for the asynchronous
                // send to finish.
                val doneLatch = CountDownLatch(1)
                // Set by whichever of `onDone`, `onError` or the timeout emits the one done event.
                val doneEmitted = AtomicBoolean(false)

                val callback = object : MessageCallback {
                    override fun onMessage(message: Message) {
                        // After a cancel, later chunks are neither buffered nor sent, so the final
                        // text holds only what arrived before it.
                        if (cancelRequested.get()) return

                        val chunk = extractMessageText(message)
                        if (chunk.isNotEmpty()) {
                            // The local TTFT is taken from the first non-empty chunk. It is used
                            // only when no benchmark info is available.
                            if (firstTokenMs == 0L) {
                                firstTokenMs = System.currentTimeMillis() - genStartMs
                            }
                            fullBuffer.append(chunk)

                            emitEvent(
                                mapOf(
                                    "type" to "token",
                                    "requestId" to requestId,
                                    "piece" to chunk
                                )
                            )
                        }
                    }

                    // `ttftMs` prefers the benchmark value, converted from seconds (0.42 s becomes
                    // 420 ms), over the locally measured time. The token counts and rates fall
                    // back to 0 when benchmark info cannot be read.
                    override fun onDone() {
                        if (!doneEmitted.compareAndSet(false, true)) return
                        val doneMs = System.currentTimeMillis() - genStartMs
                        var benchmark: BenchmarkInfo? = null
                        try {
                            // Reads the outer `conversation` variable, which was assigned before
                            // the send started.
                            benchmark = conversation?.getBenchmarkInfo()
                        } catch (_: Throwable) {}

                        emitEvent(
                            mapOf(
                                "type" to "done",
                                "requestId" to requestId,
                                "ok" to true,
                                "text" to fullBuffer.toString().trim(),
                                "cancelled" to cancelRequested.get(),
                                "ttftMs" to (if (benchmark != null) (benchmark.timeToFirstTokenInSecond * 1000.0).toLong() else firstTokenMs),
                                "totalMs" to doneMs,
                                "prefillTokens" to (benchmark?.lastPrefillTokenCount ?: 0),
                                "decodeTokens" to (benchmark?.lastDecodeTokenCount ?: 0),
                                "prefillTokPerSec" to (benchmark?.lastPrefillTokensPerSecond ?: 0.0),
                                "decodeTokPerSec" to (benchmark?.lastDecodeTokensPerSecond ?: 0.0),
                                "backend" to activeBackendName
                            )
                        )
                        doneLatch.countDown()
                    }

                    // A cancellation, whether from the flag or a `CancellationException`, is
                    // reported as ok=true with errorCode "cancelled" and a null message; any other
                    // error is reported as ok=false.
                    override fun onError(throwable: Throwable) {
                        if (!doneEmitted.compareAndSet(false, true)) return
                        val canceled = cancelRequested.get() || throwable is CancellationException
                        val genDoneMs = System.currentTimeMillis() - genStartMs

                        emitEvent(
                            mapOf(
                                "type" to "done",
                                "requestId" to requestId,
                                "ok" to canceled,
                                "text" to fullBuffer.toString().trim(),
                                "cancelled" to canceled,
                                "ttftMs" to firstTokenMs,
                                "totalMs" to genDoneMs,
                                "backend" to activeBackendName,
                                "errorCode" to (if (canceled) "cancelled" else "litertlm_generation_error"),
                                "errorMessage" to (if (canceled) null else (throwable.message ?: "LiteRT-LM generation error."))
                            )
                        )
                        doneLatch.countDown()
                    }
                }

                // Compose user message contents
                if (imagePath != null && imagePath.isNotBlank() && File(imagePath).exists() && visionEnabled) {
                    // An image is attached only when a path is given, the file exists and the
                    // loaded engine has vision. Otherwise the prompt is sent as text alone and the
                    // image is silently dropped.
                    val imgContent = Content.ImageFile(imagePath)
                    val textContent = Content.Text(userPrompt)
                    conversation.sendMessageAsync(
                        Contents.of(listOf(imgContent, textContent)),
                        callback,
                        maxOutputToken = maxOutputTokens,
                        thinkingConfig = ThinkingConfig(enableThinking)
                    )
                } else {
                    // In the text-only send, the plain prompt string goes to `sendMessageAsync` in
                    // place of an explicit `Contents` list.
                    conversation.sendMessageAsync(
                        userPrompt,
                        callback,
                        maxOutputToken = maxOutputTokens,
                        thinkingConfig = ThinkingConfig(enableThinking)
                    )
                }

                // Block the worker thread until the callback completes, or time out after 120 s
                val completed = doneLatch.await(120, TimeUnit.SECONDS)
                // On timeout, processing is cancelled and a "litertlm_timeout" done event is
                // emitted with whatever text had streamed so far, unless a callback emitted first.
                if (!completed && doneEmitted.compareAndSet(false, true)) {
                    try {
                        conversation.cancelProcess()
                    } catch (_: Throwable) {}
                    emitEvent(
                        mapOf(
                            "type" to "done",
                            "requestId" to requestId,
                            "ok" to false,
                            "text" to fullBuffer.toString().trim(),
                            "cancelled" to false,
                            "ttftMs" to firstTokenMs,
                            "totalMs" to (System.currentTimeMillis() - genStartMs),
                            "backend" to activeBackendName,
                            "errorCode" to "litertlm_timeout",
                            "errorMessage" to "LiteRT-LM generation timed out safely after 120s."
                        )
                    )
                }

            } catch (e: Throwable) {
                // Catches failures that happen before or around the send, such as building the
                // conversation or waiting being interrupted. These use errorCode
                // "litertlm_invocation_error" unless a cancel was requested.
                val canceled = cancelRequested.get() || e is CancellationException
                emitEvent(
                    mapOf(
                        "type" to "done",
                        "requestId" to requestId,
                        "ok" to canceled,
                        "text" to fullBuffer.toString().trim(),
                        "cancelled" to canceled,
                        "ttftMs" to firstTokenMs,
                        "totalMs" to (System.currentTimeMillis() - genStartMs),
                        "backend" to activeBackendName,
                        "errorCode" to (if (canceled) "cancelled" else "litertlm_invocation_error"),
                        "errorMessage" to (if (canceled) null else (e.message ?: "LiteRT-LM failed."))
                    )
                )
            } finally {
                // `compareAndSet` clears these only if they still refer to this request. An
                // `unloadInternal` that already swapped them out is left untouched.
                activeConversation.compareAndSet(conversation, null)
                activeRequestId.compareAndSet(requestId, null)
                try {
                    conversation?.close()
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Reentrant under `engineLock`, so `initializeInternal` can call it while already holding the
     * lock. It is safe to call when nothing is loaded.
     */
    private fun unloadInternal() {
        synchronized(engineLock) {
            val conv = activeConversation.getAndSet(null)
            if (conv != null) {
                try {
                    conv.cancelProcess()
                } catch (_: Throwable) {}
                try {
                    conv.close()
                } catch (_: Throwable) {}
            }

            // The fields are cleared before `close`, so even if closing throws, the engine is
            // already reported as unloaded.
            val currentEngine = engine
            engine = null
            loadedModelPath = null
            activeBackendName = "none"
            visionEnabled = false
            if (currentEngine != null) {
                try {
                    currentEngine.close()
                } catch (e: Throwable) {
                    Log.w(TAG, "Engine close warning: ${e.message}")
                }
            }
        }
    }

    /**
     * Detaches both channels first so no further calls or events reach Flutter. It then cancels
     * any running generation and stops the worker.
     */
    fun destroy() {
        cancelRequested.set(true)
        methodChannel.setMethodCallHandler(null)
        streamChannel.setStreamHandler(null)
        eventSink = null
        val conv = activeConversation.get()
        if (conv != null) {
            try {
                conv.cancelProcess()
            } catch (_: Throwable) {}
        }
        try {
            // `shutdownNow` interrupts the worker and discards queued tasks; the wait is capped at
            // 2 s.
            engineExecutor.shutdownNow()
            engineExecutor.awaitTermination(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
        try {
            // Takes `engineLock`, so it waits for a worker still inside a locked section to
            // release it before closing the engine.
            unloadInternal()
        } catch (_: Throwable) {}
    }
}
