package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code in Envelope.kt can use it.
 */
@Serializable
private data class Envelope<T>(val version: Int, val items: List<T>)
