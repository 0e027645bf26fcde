/*
 * Navigates to the SFTP screen for the captured host, passing only its id.
 */
package com.alnorix.terminal.ui.hosts

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host

internal class OpenSftpAction(private val container: AppContainer, private val host: Host) : () -> Unit {
    override fun invoke() {
        container.navigator.openSftp(host.id)
    }
}
