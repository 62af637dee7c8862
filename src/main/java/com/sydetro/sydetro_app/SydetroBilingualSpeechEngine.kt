/*
 * Arabic/English speech recognition on Android's SpeechRecognizer for the bilingual_speech
 * channel. Mode "ar" listens in the preferred Arabic locale, "en" in English, and "auto" asks the
 * recognizer to detect which of the two is spoken where the platform can (Android 14+), otherwise
 * it starts in the Arabic locale. Every call runs on the main thread, as SpeechRecognizer requires.
 *
 * Events pushed to Dart on the channel with invokeMethod:
 * - "onSpeechResult": {text, resultType (ResultType name: partial or finalResult), locale, confidence}
 * - "onSpeechStatus": {status: listening, notListening or done}
 * - "onSpeechError": {errorCode, errorMessage}
 */
package com.sydetro.sydetro_app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.renlalia.speech_to_text.ResultType
import io.flutter.plugin.common.MethodChannel

class SydetroBilingualSpeechEngine(
    private val context: Context,
    private val channel: MethodChannel
) {
    private var recognizer: SpeechRecognizer? = null
    private var isListening = false
    private var activeMode: String? = null
    private var activeLocale: String? = null
    private var lastError: String? = null

    fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Answers whether listening started and, when it did not, why; it never throws. */
    fun startListening(mode: String, preferredArabicLocale: String): Map<String, Any?> {
        if (!hasRecordAudioPermission()) return notStarted("permission_denied")
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return notStarted("recognizer_unavailable")
        return try {
            val arabic = preferredArabicLocale.ifBlank { "ar-EG" }
            val locale = if (mode == "en") ENGLISH_LOCALE else arabic
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                if (mode == "auto" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, arrayListOf(arabic, ENGLISH_LOCALE))
                    putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED)
                }
            }
            recognizer?.destroy()
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
                it.startListening(intent)
            }
            activeMode = mode
            activeLocale = locale
            lastError = null
            setListening(true)
            mapOf("started" to true, "mode" to mode, "locale" to locale)
        } catch (e: Exception) {
            notStarted("error: ${e.message}")
        }
    }

    fun stopListening() {
        recognizer?.stopListening()
    }

    fun cancelListening() {
        recognizer?.cancel()
        setListening(false)
    }

    fun getDiagnostics(): Map<String, Any?> = mapOf(
        "recognizerAvailable" to SpeechRecognizer.isRecognitionAvailable(context),
        "hasPermission" to hasRecordAudioPermission(),
        "isListening" to isListening,
        "mode" to activeMode,
        "locale" to activeLocale,
        "lastError" to lastError
    )

    fun destroy() {
        recognizer?.destroy()
        recognizer = null
        isListening = false
    }

    private fun notStarted(reason: String): Map<String, Any?> {
        lastError = reason
        return mapOf("started" to false, "reason" to reason)
    }

    private fun setListening(listening: Boolean) {
        if (isListening == listening) return
        isListening = listening
        channel.invokeMethod("onSpeechStatus", mapOf("status" to if (listening) "listening" else "notListening"), null)
    }

    private fun sendResults(results: Bundle?, type: ResultType) {
        val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return
        val text = texts.firstOrNull() ?: return
        val confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()
        channel.invokeMethod(
            "onSpeechResult",
            mapOf("text" to text, "resultType" to type.name, "locale" to activeLocale, "confidence" to confidence?.toDouble()),
            null
        )
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}

        override fun onBeginningOfSpeech() {}

        override fun onRmsChanged(rmsdB: Float) {}

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            setListening(false)
        }

        override fun onError(error: Int) {
            lastError = "error_$error"
            channel.invokeMethod("onSpeechError", mapOf("errorCode" to error, "errorMessage" to lastError), null)
            setListening(false)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            sendResults(partialResults, ResultType.partial)
        }

        override fun onResults(results: Bundle?) {
            sendResults(results, ResultType.finalResult)
            setListening(false)
            channel.invokeMethod("onSpeechStatus", mapOf("status" to "done"), null)
        }

        override fun onLanguageDetection(results: Bundle) {
            activeLocale = results.getString(SpeechRecognizer.DETECTED_LANGUAGE) ?: activeLocale
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private companion object {
        const val ENGLISH_LOCALE = "en-US"
    }
}
