/*
 * Stand-in for the Flutter embedding's FlutterActivity: onCreate makes a FlutterEngine and hands it
 * to configureFlutterEngine, the first frame shows once the activity has resumed, and onDestroy
 * destroys the engine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onPostResume() {
        super.onPostResume()
        flutterEngine?.renderer?.onFrameDisplayed()
    }

    override fun onDestroy() {
        super.onDestroy()
        flutterEngine?.destroy()
        flutterEngine = null
    }
}
