/*
 * Drives the bilingual_speech channel as Dart would and uses Robolectric's ShadowSpeechRecognizer
 * to read the recognizer intent and fire recognition callbacks. The first test grants the
 * microphone while a permission request is still open. It then checks locale choice per mode and
 * the diagnostics. Partial, final and error callbacks must reach Dart as onSpeechResult and
 * onSpeechError pushes. The second test shows that without RECORD_AUDIO listening refuses and
 * diagnostics record why.
 */
package com.sydetro.sydetro_app

import android.Manifest.permission.RECORD_AUDIO
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechChannelTest {
    private val h = AppHarness()

    /**
     * One candidate under RESULTS_RECOGNITION, the key recognition listeners read results from.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun listensInTheRightLanguageAndPushesPartialAndFinalResults() {
        val request = h.messenger.callFromDart("com.sydetro.sydetro_app/bilingual_speech", "requestPermission")
        // No answer yet: the request stays open until the permission is granted below.
        assertEquals(0, request.count)
        h.grant(RECORD_AUDIO)
        assertEquals(true, request.value)

        // Auto mode asks for "ar-EG" with language detection enabled.
        val started = h.value("bilingual_speech", "startListening", mapOf("mode" to "auto")) as Map<*, *>
        assertEquals(true, started["started"])
        val autoIntent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
        assertEquals("ar-EG", autoIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(true, autoIntent.getBooleanExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, false))

        // English mode uses "en-US" and ignores preferredArabicLocale.
        h.value("bilingual_speech", "startListening", mapOf("mode" to "en", "preferredArabicLocale" to "ar-SA"))
        // Fetched again after the second start, so the callbacks below go to whichever recognizer
        // was created last.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val diagnostics = h.value("bilingual_speech", "getDiagnostics") as Map<*, *>
        assertEquals(true, diagnostics["isListening"])
        assertEquals("en", diagnostics["mode"])
        assertEquals("en-US", diagnostics["locale"])

        recognizer.triggerOnPartialResults(results("good mor"))
        recognizer.triggerOnResults(results("good morning"))
        h.settle()
        val pushed = h.pushes("bilingual_speech", "onSpeechResult").map { it as Map<*, *> }
        assertEquals(listOf("good mor" to "partial", "good morning" to "finalResult"), pushed.map { it["text"] to it["resultType"] })
        // A final result ends listening.
        assertEquals(false, (h.value("bilingual_speech", "getDiagnostics") as Map<*, *>)["isListening"])
        // stopListening and cancelListening still answer true once nothing is listening.
        assertEquals(true, h.value("bilingual_speech", "stopListening"))
        assertEquals(true, h.value("bilingual_speech", "cancelListening"))

        // An error arriving after cancel is still pushed, with its code.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        h.settle()
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, (h.pushes("bilingual_speech", "onSpeechError").single() as Map<*, *>)["errorCode"])
    }

    @Test
    fun withoutPermissionListeningDoesNotStart() {
        // RECORD_AUDIO is never granted here.
        val answer = h.value("bilingual_speech", "startListening", mapOf("mode" to "ar")) as Map<*, *>
        assertEquals(mapOf("started" to false, "reason" to "permission_denied"), answer)
        val diagnostics = h.value("bilingual_speech", "getDiagnostics") as Map<*, *>
        assertEquals(false, diagnostics["hasPermission"])
        assertEquals("permission_denied", diagnostics["lastError"])
    }
}
