/*
 * Holds the per-tab state the Terminals screen renders: the session's identity and kind, its
 * widget, and the Compose-observable title and activity flag. Connection status and the SSH
 * backend are not stored here. They are read live from the SessionConnector, so they always show
 * the connector's current state.
 */
package com.alnorix.terminal.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.ssh.SshBackend
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * One open terminal tab: its session, its widget (null for a tunnel) and what the tab strip
 * shows. [title] and [activity] are Compose state, so the Terminals screen follows them.
 */
class TerminalTab internal constructor(
    val id: String,
    val kind: SessionKind,
    val host: Host?,
    val shell: LocalShellKind?,
    val tunnelOnly: Boolean,
    title: String,
    internal val connector: SessionConnector,
    val widget: NoCapTermWidget?,
) {
    /** Set by the title listener when a remote application retitles the tab. */
    var title by mutableStateOf(title)

    /** Output arrived while the tab was not in view. */
    var activity by mutableStateOf(false)

    /** Refreshes the manager's counts on every status change; cancelled when the tab closes. */
    var statusJob: Job? = null

    /**
     * Delegates to the connector's flow; isRunning reads its current value without collecting it.
     */
    val status: StateFlow<TabStatus> get() = connector.status

    val isRunning: Boolean get() = status.value == TabStatus.RUNNING

    /**
     * Every kind except LOCAL counts as remote.
     */
    val isRemote: Boolean get() = kind != SessionKind.LOCAL

    /** The session's backend when it is SSH; null otherwise or before it exists. */
    val sshBackend: SshBackend? get() = connector.backend as? SshBackend
}
