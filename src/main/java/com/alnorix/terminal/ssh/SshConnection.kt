package com.alnorix.terminal.ssh

import com.jcraft.jsch.Session
import com.alnorix.terminal.data.Host
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A live connection: the transports that have been opened, in order, with
 * the destination session last.
 */
class SshConnection(val host: Host) {

    /**
     * Copy-on-write, so disconnect can iterate a snapshot while another thread is still adding
     * hops.
     */
    private val chain = CopyOnWriteArrayList<Session>()

    /** The destination: the end of the chain, where the shell runs. */
    val session: Session
        get() = chain.last()

    val isConnected: Boolean
        get() = chain.isNotEmpty() && chain.all { it.isConnected }

    /** Set once [disconnect] has been called, even midway through connecting. */
    @Volatile
    var isCancelled: Boolean = false
        private set

    internal fun add(session: Session) {
        chain += session
        // If the connection was cancelled while this hop was opening, close
        // it too.
        if (isCancelled) disconnect()
    }

    /**
     * Tears the chain down from the destination outward.
     */
    fun disconnect() {
        isCancelled = true
        // Each hop's failure is swallowed so the remaining hops still close.
        for (hop in chain.asReversed()) runCatching { hop.disconnect() }
    }
}
