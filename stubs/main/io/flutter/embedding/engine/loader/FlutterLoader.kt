/*
 * Stand-in for the Flutter embedding's FlutterLoader: initialization marks it ready, and the app
 * bundle path is the flutter_assets folder of the app's files.
 */
package io.flutter.embedding.engine.loader

import android.content.Context
import java.io.File

class FlutterLoader {
    private var bundlePath: String? = null

    fun startInitialization(applicationContext: Context) {
        bundlePath = File(applicationContext.filesDir, "flutter_assets").absolutePath
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        checkNotNull(bundlePath) { "ensureInitializationComplete must be called after startInitialization" }
    }

    fun findAppBundlePath(): String = checkNotNull(bundlePath) { "FlutterLoader is not initialized" }
}
