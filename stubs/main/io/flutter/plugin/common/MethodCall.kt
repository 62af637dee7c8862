/*
 * Stand-in for the Flutter embedding's MethodCall: the method name and its arguments, which are a
 * map when argument(key) is used.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
