/*
 * Serializable SSH key record holding public details, an encrypted private key and an optional
 * encrypted passphrase. The id and creation time are filled by default.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class SshKey(
  val id: String = newId(),
  val name: String,
  val type: String,
  val publicKey: String,
  val fingerprint: String,
  val encryptedPrivateKey: String,
  val encryptedPassphrase: String? = null,
  val createdAt: Long = System.currentTimeMillis(),
)
