/*
 * Drives TelnetBackend against a loopback ServerSocket whose connection is handled on a pooled
 * thread, where the server side is scripted byte by byte. The first test checks option
 * negotiation, the first and the resized window size, the terminal-type reply, how typed line
 * endings go out, and the exit text once the server closes. The second test checks the error and
 * the exit text when nothing listens. Both futures get ten seconds, so a stalled exchange fails
 * instead of hanging.
 */
package com.alnorix.terminal.ssh

import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Protocol
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** TelnetBackend against a ServerSocket on 127.0.0.1 that plays a telnet server. */
class TelnetBackendTest {
    /**
     * Maps each int straight to a char, so values up to 255 pass unchanged through the ISO-8859-1
     * encoding in the peer.
     */
    private fun bytes(vararg b: Int) = String(CharArray(b.size) { b[it].toChar() })
    private val iac = 255
    /**
     * Each dimension goes out as a zero high byte and then the value, so this only matches sizes
     * below 256, such as 100 by 30.
     */
    private fun naws(w: Int, h: Int) = bytes(iac, 250, 31, 0, w, 0, h, iac, 240)

    private fun host(port: Int) =
        Host(hostname = "127.0.0.1", port = port, username = "", protocol = Protocol.TELNET, terminalType = "vt100")

    @Test
    fun `a telnet session sends its terminal type and window size and ends when the server closes`() {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection the
        // backend makes.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val peer = CompletableFuture.supplyAsync {
            server.accept().use { s ->
                s.soTimeout = 5_000
                val received = StringBuilder()
                fun send(text: String) = s.getOutputStream().run { write(text.toByteArray(Charsets.ISO_8859_1)); flush() }
                fun await(text: String) {
                    // Reads one byte at a time until the expected text appears anywhere in what
                    // has arrived. A -1 from a closed socket fails the check, and the five-second
                    // socket timeout stops a wait for text that never comes.
                    while (text !in received) received.append(s.getInputStream().read().also { check(it >= 0) }.toChar())
                }
                send(bytes(iac, 253, 24, iac, 253, 31)) // DO TTYPE, DO NAWS
                await(naws(100, 30))
                send(bytes(iac, 250, 24, 1, iac, 240)) // TTYPE SEND
                await(bytes(iac, 250, 24, 0) + "vt100" + bytes(iac, 240))
                send("hello\r\n")
                await(naws(120, 40))
                await("ls\r\npwd\r\n") // a pasted CR LF stays one; a lone CR (Enter) goes out as CR LF at once
            }
        }
        val backend = TelnetBackend(host(server.localPort))
        val status = mutableListOf<String>()
        backend.start(100, 30) { status += it }
        assertTrue("Connecting to 127.0.0.1:${server.localPort} (telnet)…" in status[0])
        assertTrue("Connected to 127.0.0.1:${server.localPort}" in status[1])

        val output = CompletableFuture.supplyAsync {
            val input = backend.inputStream
            val text = StringBuilder()
            while ("hello" !in text) text.append(input.read().toChar())
            backend.resize(120, 40)
            backend.outputStream.run { write("ls\r\n".toByteArray()); write("pwd\r".toByteArray()); flush() }
            // readBytes returns only when the backend's input ends, which happens after the peer's
            // use block closes its socket.
            text.append(String(input.readBytes())).toString()
        }.get(10, TimeUnit.SECONDS)
        peer.get(10, TimeUnit.SECONDS)
        assertEquals("hello\r\n", output)
        assertTrue("[Connection closed — press Enter to reconnect]" in backend.describeExit(backend.waitFor()))
        backend.close()
        server.close()
    }

    @Test
    fun `a refused connection is told, and a closed tab reads as disconnected`() {
        // Binds a free port and frees it at once, so connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val backend = TelnetBackend(host(closed))
        assertTrue(assertThrows<IOException> { backend.start(80, 24) { } }.message!!.startsWith("Cannot connect to 127.0.0.1:$closed"))
        backend.terminate()
        assertTrue("[Disconnected — press Enter to reconnect]" in backend.describeExit(-1))
    }
}
