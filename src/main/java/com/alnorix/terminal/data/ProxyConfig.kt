/*
 * Describes a serializable proxy endpoint: its protocol, which defaults to SOCKS5, host, port, an
 * optional username and a nullable stored password.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class ProxyConfig(
    val type: ProxyType = ProxyType.SOCKS5,
    val hostname: String,
    val port: Int,
    val username: String = "",
    /** Encrypted password; null when no password. */
    val encryptedPassword: String? = null,
)
