/*
 * The start (host stand-in): runs the app as Android and Flutter would start it. MainActivity goes
 * through Robolectric's lifecycle (create, start, resume, first frame), then each line of standard
 * input is acted on and the main looper runs, so replies and pushes print in order:
 *   <channel> <method> [json arguments]   a call from Dart; prints its reply as one JSON line
 *   listen <event channel>                prints every event as it arrives
 *   grant <permission>...                 the user allows (android.permission. may be left out)
 *   location <provider> <lat> <lng> [accuracy]   a fix from that provider
 *   steps <count>                         a step-counter reading
 *   speech [words]                        the listening recognizer hears the words (none: no match)
 *   broadcast <action> [json extras]      the system sends a broadcast
 *   wait <ms>                             time passes
 * Every invokeMethod that native code makes to Dart prints as a line too, and so does a reply that
 * was printed as pending, once it arrives.
 */
package com.sydetro.host

import android.content.Intent
import android.os.Looper
import com.sydetro.sydetro_app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SydetroStart {
    private fun print(vararg pairs: Pair<String, Any?>) =
        println(JSONObject().apply { pairs.forEach { (k, v) -> put(k, JSONObject.wrap(v)) } })

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartCalls.forEach { (channel, method, args) -> print("toDart" to channel, "method" to method, "arguments" to args) }
        messenger.dartHandler = { channel, call, _ -> print("toDart" to channel, "method" to call.method, "arguments" to call.arguments) }
        fun settle() = AndroidHost.settle(app)
        val pending = mutableListOf<Triple<String, String?, BinaryMessenger.Reply>>()
        fun printReply(channel: String, method: String?, reply: BinaryMessenger.Reply) {
            if (reply.count == 0) pending.add(Triple(channel, method, reply))
            print("channel" to channel, "method" to method, *when {
                reply.isNotImplemented -> arrayOf("notImplemented" to true)
                reply.errorCode != null -> arrayOf("error" to reply.errorCode, "message" to reply.errorMessage)
                reply.count == 0 -> arrayOf("pending" to true)
                else -> arrayOf("reply" to reply.value)
            })
        }
        settle()
        for (line in generateSequence { readLine() }) {
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            if (words[0].isEmpty() || words[0].startsWith("#")) continue
            val rest = line.trim().substringAfter(' ', "").trim()
            when (words[0]) {
                "listen" -> messenger.listenFromDart(rest, object : EventChannel.EventSink {
                    override fun success(event: Any?) = print("event" to rest, "value" to event)
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        print("event" to rest, "error" to errorCode, "message" to errorMessage)
                    override fun endOfStream() = print("event" to rest, "endOfStream" to true)
                }).also { if (!it) print("event" to rest, "error" to "no such event channel") }
                "grant" -> AndroidHost.grant(activity, app, *rest.split(' ').map { if ('.' in it) it else "android.permission.$it" }.toTypedArray())
                "location" -> rest.split(' ').let { AndroidHost.location(app, it[0], it[1].toDouble(), it[2].toDouble(), it.getOrNull(3)?.toFloat()) }
                "steps" -> AndroidHost.steps(app, rest.toFloat())
                "speech" -> AndroidHost.speech(rest)
                "broadcast" -> app.sendBroadcast(Intent(words[1]).apply {
                    (fromJson(words.getOrNull(2)?.let { JSONObject(it) }) as Map<*, *>?)?.forEach { (k, v) ->
                        when (v) { is Int -> putExtra(k as String, v); is Long -> putExtra(k as String, v); is Boolean -> putExtra(k as String, v); else -> putExtra(k as String, v?.toString()) }
                    }
                })
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                else -> {
                    val args = words.getOrNull(2)?.let { fromJson(org.json.JSONTokener(it).nextValue()) }
                    val reply = messenger.callFromDart(words[0], words.getOrElse(1) { "" }, args)
                    AndroidHost.settleUntil(app, 30_000) { reply.count > 0 }
                    printReply(words[0], words.getOrNull(1), reply)
                }
            }
            settle()
            pending.filter { it.third.count > 0 }.forEach { pending.remove(it); printReply(it.first, it.second, it.third) }
        }
        controller.pause().stop().destroy()
        settle()
    }


    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(SydetroStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
