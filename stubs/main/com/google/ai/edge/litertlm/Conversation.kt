/*
 * Stand-in for LiteRT-LM's Conversation. The reply is computed from the prompt: its words, at most
 * maxOutputToken of them, come back one chunk each, on a thread of their own, through the
 * MessageCallback; cancelProcess ends the stream with a CancellationException, and BenchmarkInfo
 * reports the real timings and counts.
 */
package com.google.ai.edge.litertlm

import java.util.concurrent.CancellationException

class Conversation(val conversationConfig: ConversationConfig) : AutoCloseable {
    @Volatile private var cancelled = false
    @Volatile private var benchmarkInfo = BenchmarkInfo(0.0, 0, 0, 0.0, 0.0)

    fun sendMessageAsync(message: String, callback: MessageCallback, maxOutputToken: Int? = null, thinkingConfig: ThinkingConfig? = null) =
        sendMessageAsync(Contents.of(message), callback, maxOutputToken, thinkingConfig)

    fun sendMessageAsync(contents: Contents, callback: MessageCallback, maxOutputToken: Int? = null, thinkingConfig: ThinkingConfig? = null) {
        cancelled = false
        val prompt = contents.contents.filterIsInstance<Content.Text>().joinToString(" ") { it.text }
        val historyWords = conversationConfig.initialMessages.flatMap { it.contents.contents }
            .filterIsInstance<Content.Text>().flatMap { it.text.split(Regex("\\s+")) }.filter { it.isNotEmpty() }
        val words = prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // samplerConfig and systemInstruction never change this reply, while in LiteRT-LM they
        // steer the model's sampling and behaviour.
        val reply = words.take(maxOutputToken ?: words.size)
        Thread({
            val startNs = System.nanoTime()
            var firstNs = 0L
            try {
                for ((index, word) in reply.withIndex()) {
                    Thread.sleep(STEP_MS)
                    if (cancelled) throw CancellationException("Generation cancelled")
                    if (firstNs == 0L) firstNs = System.nanoTime()
                    callback.onMessage(Message.model(if (index == 0) word else " $word"))
                }
                val prefillTokens = historyWords.size + words.size
                val prefillSec = (firstNs.coerceAtLeast(startNs) - startNs) / 1e9
                val decodeSec = (System.nanoTime() - firstNs.coerceAtLeast(startNs)) / 1e9
                benchmarkInfo = BenchmarkInfo(
                    prefillSec,
                    prefillTokens,
                    reply.size,
                    if (prefillSec > 0) prefillTokens / prefillSec else 0.0,
                    if (decodeSec > 0) reply.size / decodeSec else 0.0,
                )
                callback.onDone()
            } catch (e: Throwable) {
                callback.onError(e)
            }
        }, "litertlm-conversation").start()
    }

    fun cancelProcess() {
        cancelled = true
    }

    fun getBenchmarkInfo(): BenchmarkInfo = benchmarkInfo

    override fun close() {
        cancelled = true
    }

    private companion object {
        const val STEP_MS = 20L
    }
}

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ThinkingConfig(val enableThinking: Boolean)

class BenchmarkInfo(
    val timeToFirstTokenInSecond: Double,
    val lastPrefillTokenCount: Int,
    val lastDecodeTokenCount: Int,
    val lastPrefillTokensPerSecond: Double,
    val lastDecodeTokensPerSecond: Double,
)

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}
