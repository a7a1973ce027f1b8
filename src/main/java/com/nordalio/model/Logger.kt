/*
 * Callers hand over both plain text and caught throwables with context.
 */
package com.nordalio.model

/**
 * Writes debug text and exceptions to the program's log.
 */
interface Logger {
    fun log(text: String)
    fun logException(text: String, exc: Throwable)
}
