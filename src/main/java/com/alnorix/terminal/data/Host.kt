package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

/** A saved, connectable host: where to connect and how to authenticate. */
@Serializable
data class Host(
    val id: String = newId(),
    val label: String = "",
    val hostname: String,
    val port: Int = 22,
    val username: String,
    val group: String = "",
    val tags: List<String> = emptyList(),
    val color: String = "",
    val protocol: Protocol = Protocol.SSH,
    // --- auth ---
    val encryptedPassword: String? = null,
    val keyId: String? = null,
    val identityId: String? = null,          // selected Identity (shared credential)
    val jumpHostId: String? = null,          // host to jump through
    val agentForwarding: Boolean = false,
    // --- connection knobs ---
    val environment: Map<String, String> = emptyMap(),
    val proxy: ProxyConfig? = null,
    val startupCommand: String = "",
    val keepAliveSeconds: Int = 30,
    val compression: Boolean = false,
    val terminalType: String = "xterm-256color",  // TERM
    val themeOverride: String = "",
    val portForwards: List<PortForward> = emptyList(),
    // --- bookkeeping ---
    val createdAt: Long = System.currentTimeMillis(),
    val lastConnectedAt: Long = 0L,
) {
    /** The label, or user@host (just the host without a username) when the label is blank. */
    val displayName: String
        get() = label.ifBlank { if (username.isBlank()) hostname else "$username@$hostname" }

    /** Human address "user@host:port", eliding the port when it's the default. */
    val address: String
        get() {
            // A blank username drops the "@" too, so the address never starts with "@".
            val user = if (username.isBlank()) "" else "$username@"
            // The port is compared with the protocol's own default, not with the field's default
            // of 22, so a host whose protocol changes while its port stays the same may start or
            // stop showing ":port".
            val portPart = if (port == protocol.defaultPort) "" else ":$port"
            // For example, "root", "box" and a non-default port 2222 give "root@box:2222".
            return "$user$hostname$portPart"
        }
}
