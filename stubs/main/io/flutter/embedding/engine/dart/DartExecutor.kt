/*
 * Stand-in for the Flutter embedding's DartExecutor: it holds the engine's messenger and records
 * which Dart entrypoints it was asked to run. There is no Dart VM: onEntrypoint, when set, plays the
 * Dart code of an entrypoint that starts.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    val executedEntrypoints: MutableList<DartEntrypoint> = mutableListOf()

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        executedEntrypoints.add(dartEntrypoint)
        onEntrypoint?.invoke(this, dartEntrypoint)
    }

    class DartEntrypoint(@JvmField val pathToBundle: String, @JvmField val dartEntrypointFunctionName: String)

    companion object {
        @Volatile var onEntrypoint: ((DartExecutor, DartEntrypoint) -> Unit)? = null
    }
}
