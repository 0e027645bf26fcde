/*
 * Starts a tunnel for the captured host through the container's launcher when invoked.
 */
package com.alnorix.terminal.ui.hosts

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host

internal class OpenTunnelAction(private val container: AppContainer, private val host: Host) : () -> Unit {
    override fun invoke() {
        container.launcher.openTunnel(host)
    }
}
