/*
 * Runs a terminal over telnet with commons-net. start registers the option handlers, connects and
 * replays any resize that arrived meanwhile; after that the client's streams are exposed, with
 * output passing through a filter that turns each CR into CR LF. terminate and close may run on
 * another thread while connect is blocked, so start checks terminated after either outcome and
 * reports a cancel instead of a result.
 */
package com.alnorix.terminal.ssh

import com.alnorix.terminal.backend.TerminalBackend
import com.alnorix.terminal.data.Host
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.net.telnet.EchoOptionHandler
import org.apache.commons.net.telnet.SuppressGAOptionHandler
import org.apache.commons.net.telnet.TelnetClient
import org.apache.commons.net.telnet.TerminalTypeOptionHandler
import org.apache.commons.net.telnet.WindowSizeOptionHandler

/** A terminal over a plain telnet connection to the host's hostname and port. */
class TelnetBackend(val host: Host) : TerminalBackend {

    /**
     * A blank terminal type on the host falls back to xterm-256color, and the same string goes to
     * both the client and the terminal-type handler.
     */
    private val termType = host.terminalType.ifBlank { "xterm-256color" }
    private val client = TelnetClient(termType)

    /**
     * Written by terminate and close on one thread, and read by start and describeExit on others.
     */
    @Volatile private var terminated = false
    /**
     * Set once connect returns. Until then the stream getters throw and resize only records the
     * size.
     */
    @Volatile private var connected = false

    @Volatile private var columns = 80
    @Volatile private var rows = 24

    override fun start(columns: Int, rows: Int, status: TerminalBackend.StatusSink) {
        this.columns = columns
        this.rows = rows
        val dimStatus: (String) -> Unit = { status.onStatus(dim(it)) }

        // The server may ask for the terminal type and the window size; echo and suppress-go-ahead
        // let it run a character-at-a-time session that echoes what is typed.
        client.addOptionHandler(TerminalTypeOptionHandler(termType, false, false, true, false))
        // This handler only knows the size at start; later sizes go out through resize.
        client.addOptionHandler(WindowSizeOptionHandler(columns, rows, true, false, true, false))
        client.addOptionHandler(EchoOptionHandler(false, false, false, true))
        client.addOptionHandler(SuppressGAOptionHandler(true, true, true, true))
        client.connectTimeout = CONNECT_TIMEOUT_MS

        dimStatus("Connecting to ${host.address} (telnet)…")
        try {
            client.connect(host.hostname, host.port)
        } catch (e: IOException) {
            // A disconnect from terminate makes the blocked connect fail, and that failure is
            // reported as a cancel rather than as an error.
            if (terminated) throw ConnectionCancelledException()
            throw IOException("Cannot connect to ${host.address}: ${e.message ?: e.javaClass.simpleName}", e)
        }
        connected = true
        // terminate may have run while connect was blocking, before there was anything to close.
        if (terminated) {
            runCatching { client.disconnect() }
            throw ConnectionCancelledException()
        }
        dimStatus("Connected to ${host.address}")
        status.onStatus("\r\n")

        // The view may have changed size while we were connecting.
        if (this.columns != columns || this.rows != rows) resize(this.columns, this.rows)
    }

    override val inputStream: InputStream
        get() = if (connected) client.inputStream else throw IOException("Not connected")

    override val outputStream: OutputStream
        get() = if (connected) lineOutput else throw IOException("Not connected")

    /**
     * The terminal sends a bare CR for Enter, and commons-net holds back what follows a CR until
     * the next write; this sends CR LF at once, and drops the LF of a CR LF that was already sent.
     */
    private val lineOutput by lazy {
        object : FilterOutputStream(client.outputStream) {
            private var afterCr = false

            /**
             * Example: bytes CR LF go out as CR LF only once, because the CR writes CR LF and the
             * LF after it is swallowed. CR CR goes out as CR LF CR LF.
             */
            override fun write(b: Int) {
                if (afterCr && b == LF) { afterCr = false; return }
                afterCr = b == CR
                out.write(b)
                if (afterCr) out.write(LF)
            }
        }
    }

    override fun resize(columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
        // Only sent once the server has agreed to window size reports (RFC 1073).
        if (!connected || !client.getLocalOptionState(NAWS)) return
        // The payload carries each dimension as a big-endian pair of bytes: 300 columns by 40 rows
        // sends 1, 44, 0, 40. A failed send is ignored.
        runCatching { client.sendSubnegotiation(intArrayOf(NAWS, columns shr 8, columns and 0xff, rows shr 8, rows and 0xff)) }
    }

    /** Telnet has no exit status; the session is over once its input stream has ended. */
    override fun waitFor(): Int = EXIT_UNKNOWN

    override fun terminate() {
        terminated = true
        runCatching { client.disconnect() }
    }

    override fun close() {
        terminated = true
        runCatching { client.disconnect() }
    }

    override fun describeExit(exitStatus: Int): String {
        // terminated tells a close asked for on this side apart from the server ending the
        // session.
        val reason = if (terminated) "Disconnected" else "Connection closed"
        return "\r\n\u001B[2m[$reason — press Enter to reconnect]\u001B[0m\r\n"
    }

    /**
     * Wraps status text in dim and reset escapes. CR LF is first folded to LF, so every break ends
     * as exactly one CR LF: "a\r\nb\nc" becomes "a\r\nb\r\nc".
     */
    private fun dim(s: String): String =
        "\u001B[2m" + s.replace("\r\n", "\n").replace("\n", "\r\n") + "\u001B[0m\r\n"

    private companion object {
        const val CONNECT_TIMEOUT_MS = 20_000
        const val NAWS = 31
        const val EXIT_UNKNOWN = -1
        const val CR = '\r'.code
        const val LF = '\n'.code
    }
}
