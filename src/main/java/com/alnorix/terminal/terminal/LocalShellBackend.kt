package com.alnorix.terminal.terminal

import com.alnorix.terminal.backend.TerminalBackend
import com.pty4j.Command
import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** A PTY-backed local process. */
class LocalShellBackend(
    private val label: String,
    private val command: Command,
    private val environment: Map<String, String>,
    private val directory: File,
) : TerminalBackend {

    @Volatile private var process: PtyProcess? = null

    @Volatile private var terminated = false

    // Latest emulator geometry, tracked so start() can spawn the PTY at the
    // real size and apply a resize that arrives while the spawn is in flight.
    @Volatile private var columns = 80
    @Volatile private var rows = 24

    /**
     * Geometry is stored before spawning so a concurrent resize() overwrites these fields. The
     * comparison afterwards detects that by checking against the parameters.
     */
    override fun start(columns: Int, rows: Int, status: TerminalBackend.StatusSink) {
        this.columns = columns
        this.rows = rows
        val started = try {
            PtyProcessBuilder(command)
                .setUseWinConPty(true)
                .setEnvironment(environment)
                .setDirectory(directory.takeIf { it.isDirectory }?.absolutePath)
                .setInitialColumns(columns)
                .setInitialRows(rows)
                .start()
        } catch (e: Exception) {
            // Every spawn failure surfaces as IOException. The message falls back to the
            // exception's class name when it has none.
            throw IOException("Cannot start $label: ${e.message ?: e.javaClass.simpleName}", e)
        }
        // The process is published before the terminated check. A terminate() after this line
        // destroys it itself, and one before it saw null, so the check below catches it.
        process = started
        // terminate() or close() could have been called while start() was in flight.
        if (terminated) {
            started.destroy()
            throw IOException("Cancelled")
        }
        // If geometry changed mid-spawn, sync the PTY now.
        if (this.columns != columns || this.rows != rows) {
            resize(this.columns, this.rows)
        }
    }

    override val inputStream: InputStream
        get() = process?.inputStream ?: throw IOException("Not started")

    override val outputStream: OutputStream
        get() = process?.outputStream ?: throw IOException("Not started")

    override fun resize(columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
        process?.let {
            // If the PTY isn't up yet, start() applies the tracked size when it
            // finishes; resize failures are ignored.
            if (it.isAlive) {
                runCatching { it.setWinSize(WinSize(columns, rows)) }
            }
        }
    }

    override fun waitFor(): Int =
        try {
            // -1 means never started or interrupted, and describeExit reports any negative status
            // as "Process ended".
            process?.waitFor() ?: -1
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that waitFor() cleared, so callers can still see it.
            Thread.currentThread().interrupt()
            -1
        }

    override fun terminate() {
        terminated = true
        process?.destroy()
    }

    /**
     * Unlike terminate(), only a process that is still alive is destroyed.
     */
    override fun close() {
        terminated = true
        process?.let { if (it.isAlive) it.destroy() }
    }

    override fun describeExit(exitStatus: Int): String {
        val text =
            if (exitStatus >= 0) "Process exited with code $exitStatus" else "Process ended"
        // Uses CRLF because the text goes straight to the terminal; ESC[2m dims it and ESC[0m
        // resets styling.
        return "\r\n\u001b[2m[$text — press Enter to restart]\u001b[0m\r\n"
    }
}
