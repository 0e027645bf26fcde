/*
 * Bridges JSch SFTP progress callbacks to a caller's lambda and a cancel flag. Each file gets a
 * fresh monitor that adds up chunk sizes and reports the running total. Every monitor reads the
 * same isCancelled, which may be set from another thread. Cancelling is one-way, so each later
 * transfer that uses this object stops at its first chunk.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.SftpProgressMonitor

/**
 * Progress of a transfer: [onProgress] gets the bytes moved so far in the current file and that
 * file's size (-1 when unknown). After [cancel] the running transfer stops at its next chunk.
 */
class TransferProgress(private val onProgress: (transferred: Long, total: Long) -> Unit) {
    @Volatile
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        isCancelled = true
    }

    /** A JSch monitor for one file; its count starts again at zero. */
    fun monitor(): SftpProgressMonitor = object : SftpProgressMonitor {
        private var total = -1L
        private var transferred = 0L

        override fun init(op: Int, src: String?, dest: String?, max: Long) {
            total = max
        }

        // Returning false tells JSch to stop the transfer.
        override fun count(count: Long): Boolean {
            transferred += count
            onProgress(transferred, total)
            return !isCancelled
        }

        override fun end() {}
    }
}
