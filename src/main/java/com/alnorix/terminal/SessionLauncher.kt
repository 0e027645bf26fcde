package com.alnorix.terminal

import com.jcraft.jsch.Session
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.data.Snippet
import kotlinx.coroutines.flow.StateFlow

/**
 * Opens sessions and tabs on behalf of other components. Every member has a
 * no-op default, so an implementation only overrides what it supports.
 */
interface SessionLauncher {
    /**
     * Default `shell` of null leaves the choice of shell to the implementation.
     */
    fun openLocal(shell: LocalShellKind? = null) {}
    fun openHost(host: Host) {}
    fun openTunnel(host: Host) {}

    /** Opens a one-off connection to [target], which is not saved as a host. */
    fun openQuickConnect(target: String) {}

    fun runSnippet(snippet: Snippet) {}

    fun closeAll() {}
    val connectedHostIds: StateFlow<Set<String>> get() = NO_HOSTS

    /**
     * The default returns null, meaning no active connection.
     */
    fun activeSshConnectionFor(host: Host): Session? = null

    /** Total number of open tabs. */
    val tabCount: StateFlow<Int> get() = NO_TABS

    companion object {
        /**
         * These flows never change. The defaults return them, so an implementation without hosts
         * or tabs reports an empty set and zero.
         */
        val NO_HOSTS: StateFlow<Set<String>> = kotlinx.coroutines.flow.MutableStateFlow(emptySet())
        val NO_TABS: StateFlow<Int> = kotlinx.coroutines.flow.MutableStateFlow(0)
    }
}
