/*
 * Stand-in for the Flutter embedding's DartExecutor: it holds the engine's messenger. There is no
 * Dart VM: onEntrypoint, when set, is told which entrypoint starts and plays its Dart code.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        onEntrypoint?.invoke(this, dartEntrypoint)
    }

    class DartEntrypoint(@JvmField val pathToBundle: String, @JvmField val dartEntrypointFunctionName: String)

    companion object {
        @Volatile var onEntrypoint: ((DartExecutor, DartEntrypoint) -> Unit)? = null
    }
}
