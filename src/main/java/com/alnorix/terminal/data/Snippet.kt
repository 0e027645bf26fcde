/*
 * Serializable named command; id defaults to newId() and createdAt to the current epoch
 * milliseconds.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class Snippet(
    val id: String = newId(),
    val name: String,
    val command: String,
    val runImmediately: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
