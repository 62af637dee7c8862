/*
 * Maps a nullable ToolChoice to the integer type code and optional function-name array for native
 * calls; null yields type 0 with no names.
 */
package com.google.ai.edge.litertlm

internal fun ToolChoice?.toNativeNames(): Array<String>? {
  return when (this) {
    is ToolChoice.ForcedFunction -> arrayOf(name)
    is ToolChoice.AllowedTools -> names.toTypedArray()
    else -> null
  }
}

internal fun ToolChoice?.toNativeType(): Int {
  return when (this) {
    null -> 0
    ToolChoice.Auto -> 1
    ToolChoice.None -> 2
    ToolChoice.Required -> 3
    is ToolChoice.ForcedFunction -> 4
    is ToolChoice.AllowedTools -> if (required) 6 else 5
  }
}
