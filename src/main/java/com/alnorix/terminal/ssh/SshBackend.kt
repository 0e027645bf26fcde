package com.alnorix.terminal.ssh

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.Session
import com.alnorix.terminal.backend.TerminalBackend
import com.alnorix.terminal.data.Host
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A terminal backed by an SSH session: either an interactive shell or, as a
 * tunnel-only session, just the host's port forwards.
 */
class SshBackend(
    val host: Host,
    private val connector: SshConnector,
    private val prompts: PromptBroker,
    /**
     * Open no shell — the point of this session is its port forwards alone.
     */
    val tunnelOnly: Boolean = false,
) : TerminalBackend {

    /**
     * Each backend owns its own connection, so closing one tab never tears down another tab's
     * transport.
     */
    private val connection = SshConnection(host)
    /**
     * One daemon thread sends resizes in the order they arrive, off the caller's thread, and never
     * keeps the process alive.
     */
    private val resizeExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ssh-resize").apply { isDaemon = true }
    }

    /** Counted down once the session ends, however it ends — close, hangup, or death. */
    private val ended = CountDownLatch(1)
    /**
     * Written by terminate and close on one thread, and read by start, waitFor and describeExit on
     * others.
     */
    @Volatile private var terminated = false

    @Volatile private var channel: ChannelShell? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    @Volatile private var forwards: ActivePortForwards? = null

    /**
     * Stays at 80 by 24 until start or resize supplies the real size.
     */
    @Volatile private var columns = 80
    @Volatile private var rows = 24

    /** Descriptions of the running port forwards, so the UI can show them. */
    val activeForwards: List<String>
        get() = forwards?.descriptions.orEmpty()

    /**
     * A shell session counts as connected only while its channel is open as
     * well as its transport; a tunnel needs only the transport.
     */
    val isConnected: Boolean
        get() = connection.isConnected && (tunnelOnly || channel?.isConnected == true)

    /** The live top-level `Session`, for opening an SFTP channel on the same transport. */
    val session: Session?
        get() = if (connection.isConnected) connection.session else null

    override fun start(columns: Int, rows: Int, status: TerminalBackend.StatusSink) {
        this.columns = columns
        this.rows = rows
        // Status lines are rendered dim.
        val dimStatus: (String) -> Unit = { status.onStatus(dim(it)) }

        // This blocks while connecting, and terminate may disconnect the connection from another
        // thread meanwhile.
        connector.connect(host, this, dimStatus, connection)
        // A cancel during connect is reported as cancellation rather than as a failure of the
        // session that follows.
        if (terminated) throw ConnectionCancelledException()
        val session = connection.session

        if (host.portForwards.isNotEmpty()) {
            // Forwards start before the tunnel report is built, so the report lists whatever
            // actually started.
            forwards = ActivePortForwards.start(session, host.portForwards, dimStatus)
        }

        if (tunnelOnly) {
            // Nothing to type into: a tunnel's view is what it is forwarding.
            // The stream holds the reader open and ends with the session or
            // the transport.
            val text = activeForwards.let { list ->
                if (list.isEmpty()) {
                    "\r\nConnected, but no port forward could be started.\r\n"
                } else {
                    "\r\n\u001B[1;32mTunnels open:\u001B[0m\r\n" +
                        list.joinToString("") { "  $it\r\n" } +
                        "\r\nClose this tab to stop them.\r\n"
                }
            }
            // The stream's first reads deliver the report. After that it blocks until ended is
            // counted down or the transport drops.
            input = TunnelStatusStream(text.encodeToByteArray(), ended) { connection.isConnected }
            output = OutputStream.nullOutputStream()
            return
        }

        val shell = session.openChannel("shell") as ChannelShell
        // Use the host's configured terminal type, and size the PTY to the
        // current view.
        val termType = host.terminalType.ifBlank { "xterm-256color" }
        // The two zeros are the pixel width and height, which are left unspecified.
        shell.setPtyType(termType, columns, rows, 0, 0)
        shell.setAgentForwarding(host.agentForwarding)
        // Environment variables configured for the host.
        for ((name, value) in host.environment) shell.setEnv(name, value)
        input = shell.inputStream
        output = shell.outputStream
        // Waits up to CHANNEL_TIMEOUT_MS, 15 seconds, for the channel to open.
        shell.connect(CHANNEL_TIMEOUT_MS)
        // The channel is published only once connected. Until then, resize just records the size
        // and isConnected stays false.
        channel = shell
        // Start the shell on a fresh line after the connection output.
        status.onStatus("\r\n")

        // The view may have changed size while we were connecting; settle now
        // before the startup command can render.
        if (this.columns != columns || this.rows != rows) resize(this.columns, this.rows)

        if (host.startupCommand.isNotBlank()) {
            output?.let { out ->
                out.write((host.startupCommand.trimEnd() + "\r").encodeToByteArray())
                out.flush()
            }
        }
    }

    override val inputStream: InputStream
        get() = input ?: throw IOException("Not connected")

    override val outputStream: OutputStream
        get() = output ?: throw IOException("Not connected")

    override fun resize(columns: Int, rows: Int) {
        // Remembered for the channel the session has not opened yet.
        this.columns = columns
        this.rows = rows
        // A resize that fails, or arrives after shutdown, is dropped.
        val ch = channel ?: return
        // Uses the captured arguments rather than the fields. The outer runCatching swallows
        // rejection after shutdown, and the inner one swallows setPtySize failures.
        runCatching { resizeExecutor.execute { runCatching { ch.setPtySize(columns, rows, 0, 0) } } }
    }

    override fun waitFor(): Int {
        val ch = channel
        // A tunnel has no channel; it lasts as long as its transport.
        if (!tunnelOnly && ch == null) return EXIT_UNKNOWN
        // The shell channel closing means the remote shell exited.
        while (connection.isConnected && !terminated && (ch == null || !ch.isClosed)) {
            // Restores the interrupt flag for the caller and stops waiting.
            try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) {
                Thread.currentThread().interrupt(); break
            }
        }
        // Releases a parked tunnel reader however the wait ended.
        ended.countDown()
        return ch?.exitStatus ?: EXIT_UNKNOWN
    }

    override fun terminate() {
        // Set before disconnecting, so waitFor stops and describeExit reports a user disconnect.
        terminated = true
        ended.countDown()
        // Disconnected before the prompts are released, so a connect woken from a prompt already
        // sees the cancel and reports it as one.
        connection.disconnect()
        prompts.cancelAll(this)
    }

    override fun close() {
        terminated = true
        ended.countDown()
        prompts.cancelAll(this) // release any pending prompts
        forwards?.stop()
        // Any later resize is rejected and dropped by the runCatching in resize.
        resizeExecutor.shutdown()
        connection.disconnect()
    }

    override fun describeExit(exitStatus: Int): String {
        val reason = when {
            // Checked first, because a user disconnect also closes the channel and would otherwise
            // read as a remote exit.
            terminated -> "Disconnected"
            tunnelOnly -> "Tunnel connection closed"
            exitStatus >= 0 -> "Session ended (exit $exitStatus)"
            else -> "Connection closed"
        }
        return "\r\n\u001B[2m[$reason — press Enter to reconnect]\u001B[0m\r\n"
    }

    /** Opens an SFTP channel on this backend's transport. */
    fun openSftp(): ChannelSftp {
        if (!connection.isConnected) throw IOException("Not connected")
        val ch = connection.session.openChannel("sftp") as ChannelSftp
        ch.connect(CHANNEL_TIMEOUT_MS)
        return ch
    }

    private fun dim(s: String): String =
        "\u001B[2m" + s.replace("\r\n", "\n").replace("\n", "\r\n") + "\u001B[0m\r\n"

    /**
     * What a tunnel's tab shows instead of a shell: the report, then a stream
     * that never delivers another byte but ends when the session or the
     * transport does.
     */
    private class TunnelStatusStream(
        private val text: ByteArray,
        private val ended: CountDownLatch,
        private val connected: () -> Boolean,
    ) : InputStream() {
        private var position = 0

        // Only bulk reads are supported.
        override fun read(): Int = throw UnsupportedOperationException()

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (position < text.size) {
                // Copies at most length bytes. A 100-byte report read into a 64-byte buffer takes
                // two reads, 64 bytes and then 36.
                val n = minOf(length, text.size - position)
                System.arraycopy(text, position, buffer, offset, n)
                position += n
                return n
            }
            // Then block until the session ends or the transport drops,
            // checking in timed slices.
            while (!ended.await(TUNNEL_CHECK_MS, TimeUnit.MILLISECONDS)) {
                // await returns true once ended is counted down, which exits the loop. On a
                // timeout, the transport is checked instead.
                if (!connected()) break
            }
            // End of stream, so the reader sees the tab close.
            return -1
        }
    }

    private companion object {
        /** Timeout for connecting a channel. */
        const val CHANNEL_TIMEOUT_MS = 15_000

        /** How often a parked tunnel reader checks that its transport is still up. */
        const val TUNNEL_CHECK_MS = 500L

        const val POLL_INTERVAL_MS = 100L
        const val EXIT_UNKNOWN = -1
    }
}
