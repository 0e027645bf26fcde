/*
 * Applies port-forward rules to a connected JSch session and keeps what is needed to report on
 * them. The companion start goes through the enabled rules once, collecting a description and any
 * started SOCKS server for each, then wraps both lists in an instance whose stop closes the
 * servers.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.Session
import com.alnorix.terminal.data.ForwardType
import com.alnorix.terminal.data.PortForward

/** Port forwards live on a running [Session]; this holds their summaries and the SOCKS servers to close. */
class ActivePortForwards(
    val descriptions: List<String>,
    private val socksServers: List<Socks5Server>,
) {
    /**
     * Only the dynamic forwards' SOCKS servers are closed here; this method does not remove local
     * and remote forwards registered on the session.
     */
    fun stop() {
        socksServers.forEach { it.close() }
    }

    companion object {
        fun start(
            session: Session,
            rules: List<PortForward>,
            status: (String) -> Unit,
        ): ActivePortForwards {
            val descriptions = mutableListOf<String>()
            val socksServers = mutableListOf<Socks5Server>()
            rules.filter { it.enabled }.forEach { rule ->
                try {
                    when (rule.type) {
                        ForwardType.LOCAL -> session.setPortForwardingL(
                            rule.bindAddress, rule.bindPort, rule.destinationHost, rule.destinationPort,
                        )
                        ForwardType.REMOTE -> session.setPortForwardingR(
                            rule.bindAddress, rule.bindPort, rule.destinationHost, rule.destinationPort,
                        )
                        ForwardType.DYNAMIC -> {
                            val server = Socks5Server(session, rule.bindAddress, rule.bindPort)
                            server.start()
                            socksServers.add(server)
                        }
                    }
                    descriptions.add(rule.describe())
                    status("Forwarding ${rule.describe()}")
                } catch (e: Exception) {
                    // A failing rule is reported and skipped, so later rules still run; it gets no
                    // entry in descriptions because that add comes after setup.
                    status("Port forward ${rule.describe()} failed: ${e.message}")
                }
            }
            return ActivePortForwards(descriptions, socksServers)
        }
    }
}
