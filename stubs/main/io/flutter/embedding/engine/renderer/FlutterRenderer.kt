/*
 * Stand-in for the Flutter embedding's FlutterRenderer: it tells its listeners when the first
 * Flutter frame shows, and a listener added later at once.
 */
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    private val listeners = mutableListOf<FlutterUiDisplayListener>()
    private var isDisplayingFlutterUi = false

    fun addIsDisplayingFlutterUiListener(listener: FlutterUiDisplayListener) {
        listeners.add(listener)
        if (isDisplayingFlutterUi) listener.onFlutterUiDisplayed()
    }

    /** Called by the host when a frame is drawn. */
    fun onFrameDisplayed() {
        if (isDisplayingFlutterUi) return
        isDisplayingFlutterUi = true
        listeners.toList().forEach { it.onFlutterUiDisplayed() }
    }

    fun onUiNoLongerDisplayed() {
        if (!isDisplayingFlutterUi) return
        isDisplayingFlutterUi = false
        listeners.toList().forEach { it.onFlutterUiNoLongerDisplayed() }
    }
}
