/*
 * Stand-in for the Flutter embedding's MethodChannel: a named channel on a BinaryMessenger, with
 * one handler for calls from Dart and invokeMethod for calls to Dart.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.sendToDart(name, method, arguments, callback)
    }
}
