package com.google.ai.edge.litertlm

/**
 * A runtime exception carrying an error message and an optional cause.
 *
 * @param message The error message.
 * @param cause The underlying cause of the exception.
 */
class ToolException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
