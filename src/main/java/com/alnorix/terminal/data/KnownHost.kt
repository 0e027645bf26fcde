/*
 * Serializable trusted host key record; addedAt defaults to the current epoch-millisecond time.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class KnownHost(
    val host: String,
    val keyType: String,
    val key: String,
    val fingerprint: String,
    val addedAt: Long = System.currentTimeMillis(),
)
