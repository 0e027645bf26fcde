/*
 * Serializable login record with username, optional encrypted password and key id, and creation
 * time.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    val id: String = newId(),
    val name: String,
    val username: String,
    val encryptedPassword: String? = null,
    val keyId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
