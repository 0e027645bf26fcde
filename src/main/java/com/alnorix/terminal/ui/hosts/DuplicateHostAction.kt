/*
 * Saves a copy of the captured host under a fresh id, labelled with its display name plus "
 * (copy)".
 */
package com.alnorix.terminal.ui.hosts

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.newId

internal class DuplicateHostAction(private val container: AppContainer, private val host: Host) : () -> Unit {
    override fun invoke() {
        container.hosts.save(host.copy(id = newId(), label = host.displayName + " (copy)"))
    }
}
