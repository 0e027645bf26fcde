package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

/**
 * SSH port forwarding rule.
 *
 *  LOCAL:  bind on local `bindAddress:bindPort` and forward to
 *          `destinationHost:destinationPort` from the remote side of the SSH connection.
 *  REMOTE: bind on remote `bindAddress:bindPort` and forward to
 *          `destinationHost:destinationPort` from the local device.
 *  DYNAMIC: open a local SOCKS5 proxy on `bindAddress:bindPort`; the user's app
 *          picks the destination per-connection.
 */
@Serializable
data class PortForward(
    val id: String = newId(),
    val type: ForwardType = ForwardType.LOCAL,
    val bindAddress: String = "127.0.0.1",
    val bindPort: Int,
    val destinationHost: String = "",
    val destinationPort: Int = 0,
    val enabled: Boolean = true,
) {
    fun describe(): String = when (type) {
        ForwardType.LOCAL -> "L $bindAddress:$bindPort → $destinationHost:$destinationPort"
        ForwardType.REMOTE -> "R $bindAddress:$bindPort → $destinationHost:$destinationPort"
        // DYNAMIC ignores destinationHost and destinationPort because the SOCKS5 client picks each
        // target.
        ForwardType.DYNAMIC -> "D SOCKS5 $bindAddress:$bindPort"
    }
}
