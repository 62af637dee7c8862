/*
 * Tests the LiteRT-LM channel: request and response calls go to "litertlm", while generation
 * output arrives as events on "litertlm_stream", collected into `events`. A 64-byte file in
 * filesDir serves as the model path, and its size is reported back as modelSizeBytes. Generation
 * is asynchronous: generate answers accepted at once, and then token events and one done event
 * tagged with the requestId follow. For that reason the tests wait until a done event for the id
 * appears before checking its fields.
 */
package com.sydetro.sydetro_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiteRtLmChannelTest {
    private val h = AppHarness()
    private val events = h.listen("litertlm_stream")
    private val model = File(h.app.filesDir, "model.litertlm").apply { writeBytes(ByteArray(64) { it.toByte() }) }

    private fun map(method: String, args: Any? = null) = h.value("litertlm", method, args) as Map<*, *>

    /**
     * Done events for one request id; tests expect exactly one per generation.
     */
    private fun doneEvents(requestId: String) = events.map { it as Map<*, *> }.filter { it["requestId"] == requestId && it["type"] == "done" }

    @Test
    fun loadsOnCpuGeneratesTokensAndUnloads() {
        assertEquals(false, map("isInitialized")["loaded"])
        // Generating before initialize is refused synchronously with engine_not_initialized rather
        // than through a stream event.
        assertEquals(mapOf("accepted" to false, "errorCode" to "engine_not_initialized", "errorMessage" to "LiteRT-LM Engine is not initialized."),
            map("generate", mapOf("requestId" to "r0", "userPrompt" to "hi")))

        val loaded = map("initialize", mapOf("modelPath" to model.path, "maxNumTokens" to 99999, "threads" to 0))
        assertEquals(true, loaded["ok"])
        assertEquals("cpu", loaded["backend"])
        // A requested maxNumTokens of 99999 comes back as 4096, and threads 0 is accepted without
        // failing the load.
        assertEquals(4096, loaded["maxNumTokens"])
        assertEquals(64L, loaded["modelSizeBytes"])
        // Initializing again with the same model path reports reused instead of loading anew.
        assertEquals(true, map("initialize", mapOf("modelPath" to model.path, "maxNumTokens" to 4096))["reused"])
        assertEquals(mapOf("loaded" to true, "backend" to "cpu"), map("isInitialized").filterKeys { it == "loaded" || it == "backend" })
        assertEquals(true, map("isAvailable")["isLoaded"])

        val history = listOf(mapOf("role" to "user", "text" to "one two"), mapOf("role" to "model", "text" to "three"), mapOf("role" to "user", "text" to " "))
        assertEquals(mapOf("accepted" to true, "requestId" to "r1"), map("generate", mapOf("requestId" to "r1", "userPrompt" to "hello on device world", "history" to history)))
        h.settleUntil { doneEvents("r1").isNotEmpty() }
        val tokens = events.map { it as Map<*, *> }.filter { it["requestId"] == "r1" && it["type"] == "token" }.map { it["piece"] }
        // The first piece is the bare word and each later piece carries its leading space, so
        // joining the pieces rebuilds the text.
        assertEquals(listOf("hello", " on", " device", " world"), tokens)
        val done = doneEvents("r1").single()
        assertEquals(true, done["ok"])
        assertEquals("hello on device world", done["text"])
        assertEquals(4, done["decodeTokens"])
        // Prefill counts 3 history words ("one two" and "three"); the blank user turn adds none,
        // and the 4 prompt words make 7.
        assertEquals(3 + 4, done["prefillTokens"])
        assertEquals(false, done["cancelled"])
        assertTrue((done["totalMs"] as Long) > 0)

        val words = (1..20).joinToString(" ") { "w$it" }
        map("generate", mapOf("requestId" to "r2", "userPrompt" to words, "maxOutputTokens" to 16))
        h.settleUntil { doneEvents("r2").isNotEmpty() }
        // maxOutputTokens 16 cuts the 20-word prompt to w1..w16.
        assertEquals(words.split(" ").take(16).joinToString(" "), doneEvents("r2").single()["text"])

        assertEquals(true, map("unload")["ok"])
        assertEquals(false, map("isInitialized")["loaded"])
        // After unload, the backend reads "none" rather than the last one used.
        assertEquals("none", map("isInitialized")["backend"])
    }

    @Test
    fun missingModelIsRejectedAndCancelEndsAGeneration() {
        assertEquals(false, map("initialize", mapOf("modelPath" to File(h.app.filesDir, "none.litertlm").path))["ok"])
        // Both a nonexistent path and an empty path fail with ok false.
        assertEquals(false, map("initialize", mapOf("modelPath" to ""))["ok"])
        assertEquals(true, map("initialize", mapOf("modelPath" to model.path, "preferGpu" to false))["ok"])
        map("generate", mapOf("requestId" to "long", "userPrompt" to (1..200).joinToString(" ") { "w$it" }))
        // Waiting for the first event ensures cancel arrives mid-generation.
        h.settleUntil { events.isNotEmpty() }
        assertEquals(mapOf("ok" to true), map("cancel"))
        h.settleUntil { doneEvents("long").isNotEmpty() }
        // The pause and extra settle let any late events arrive, so single() below proves only one
        // done event was sent.
        Thread.sleep(100)
        h.settle()
        val done = doneEvents("long").single()
        assertEquals(true, done["cancelled"])
        assertEquals("cancelled", done["errorCode"])
        // Fewer than 200 token events shows that cancel stopped decoding before the prompt ran
        // out.
        assertTrue(events.count { (it as Map<*, *>)["type"] == "token" } < 200)
    }
}
