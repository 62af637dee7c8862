/*
 * Stand-in for the Flutter embedding's FlutterEngine: a Dart executor with its messenger and a
 * renderer. destroy() detaches every channel handler.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    fun destroy() {
        dartExecutor.binaryMessenger.methodHandlers.clear()
        dartExecutor.binaryMessenger.streamHandlers.clear()
        renderer.onUiNoLongerDisplayed()
    }
}
