/* Stand-in for the Flutter embedding's FlutterUiDisplayListener. */
package io.flutter.embedding.engine.renderer

interface FlutterUiDisplayListener {
    fun onFlutterUiDisplayed()
    fun onFlutterUiNoLongerDisplayed()
}
