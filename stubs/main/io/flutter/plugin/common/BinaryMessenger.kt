/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the embedding is not served by any
 * registry reachable here). There is no codec: values pass as they are. It also plays the Dart
 * side: callFromDart invokes a channel's handler as Dart would, listenFromDart subscribes to an
 * event channel, and every invokeMethod that native code makes is kept in dartCalls and handed to
 * dartHandler.
 */
package io.flutter.plugin.common

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** Every native-to-Dart invocation so far: channel, method, arguments. */
    val dartCalls: MutableList<Triple<String, String, Any?>> = Collections.synchronizedList(mutableListOf())

    /** Dart's handler for native-to-Dart invocations; it may answer through the given Result. */
    @Volatile var dartHandler: ((channel: String, call: MethodCall, result: MethodChannel.Result?) -> Unit)? = null

    /** Invokes [method] on [channel] as Dart would; an unhandled channel answers not-implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Subscribes [sink] to the event channel as Dart's listen would; false when none is set up. */
    fun listenFromDart(channel: String, sink: EventChannel.EventSink, arguments: Any? = null): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    internal fun sendToDart(channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?) {
        dartCalls.add(Triple(channel, method, arguments))
        dartHandler?.invoke(channel, MethodCall(method, arguments), callback)
    }

    /** Dart's view of one reply: how many answers came, and the last one. */
    class Reply : MethodChannel.Result {
        @Volatile var count = 0
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var errorMessage: String? = null
        @Volatile var isNotImplemented = false

        override fun success(result: Any?) {
            value = result
            count++
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            count++
        }

        override fun notImplemented() {
            isNotImplemented = true
            count++
        }
    }
}
