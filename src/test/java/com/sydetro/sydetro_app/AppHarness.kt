package com.sydetro.sydetro_app

import android.app.Application
import com.sydetro.host.AndroidHost
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app does and talks to its channels as Dart would. */
class AppHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls a method and waits until its one reply, running the main looper and started services. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart("com.sydetro.sydetro_app/$channel", method, arguments)
        settleUntil { reply.count > 0 }
        settle()
        assertEquals("exactly one reply to $method", 1, reply.count)
        return reply
    }

    fun value(channel: String, method: String, arguments: Any? = null): Any? = call(channel, method, arguments).value

    fun settle() = AndroidHost.settle(app)

    fun settleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = AndroidHost.settleUntil(app, timeoutMs, done)

    fun pushes(channel: String, method: String): List<Any?> =
        messenger.dartCalls.filter { it.first == "com.sydetro.sydetro_app/$channel" && it.second == method }.map { it.third }

    fun listen(channel: String): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        messenger.listenFromDart("com.sydetro.sydetro_app/$channel", object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
            override fun endOfStream() {}
        })
        return events
    }

    fun grant(vararg permissions: String) = AndroidHost.grant(activity, app, *permissions)
}
