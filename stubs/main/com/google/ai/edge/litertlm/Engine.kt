/*
 * Stand-in for LiteRT-LM's Engine (its Android library holds Android-only native code that cannot
 * run on this JVM). Only what SydetroLiteRtLmEngine calls. initialize() reads the model file, so a
 * missing or unreadable one fails, and the GPU backend fails because this machine has none.
 */
package com.google.ai.edge.litertlm

import java.io.File
import java.io.IOException

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    @Volatile private var initialized = false

    fun initialize() {
        if (engineConfig.backend is Backend.GPU) throw IllegalStateException("No GPU delegate on this device")
        val model = File(engineConfig.modelPath)
        if (!model.isFile || !model.canRead()) throw IOException("Cannot read model file: ${engineConfig.modelPath}")
        model.inputStream().use { it.read() }
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun createConversation(conversationConfig: ConversationConfig): Conversation {
        check(initialized) { "Engine is not initialized" }
        return Conversation(conversationConfig)
    }

    override fun close() {
        initialized = false
    }
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

sealed class Backend {
    class CPU(val numOfThreads: Int? = null) : Backend()
    class GPU : Backend()
}

object ExperimentalFlags {
    @Volatile var enableBenchmark: Boolean = false
}
