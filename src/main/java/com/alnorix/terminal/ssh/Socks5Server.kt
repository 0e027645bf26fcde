/*
 * Runs a SOCKS5 proxy that accepts only unauthenticated CONNECT requests and carries each one over
 * a direct-tcpip channel opened on the given JSch session. The constructor already binds the
 * listening socket, and start() launches the accept loop, which hands every accepted client to its
 * own pool thread running handle(). handle() parses the greeting and request, connects the
 * channel, replies, then relays bytes both ways with pump(), one direction on a second pool
 * thread. Live sockets and channel closers sit in openResources so close() can tear them down
 * after stopping the listener and waiting for the accept loop.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.Session
import com.alnorix.terminal.Log
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A small CONNECT-only SOCKS5 server. Every CONNECT is relayed as a JSch
 * direct-tcpip channel.
 */
class Socks5Server(
    private val session: Session,
    bindAddress: String,
    port: Int,
) : Closeable {
    private val serverSocket =
        ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(bindAddress), port))
        }
    /**
     * The cached pool grows by one thread per connected client plus one per upstream relay; the
     * threads are daemon threads, so they do not keep the process alive.
     */
    private val executor: ExecutorService =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "socks5-$port").apply { isDaemon = true }
        }
    /**
     * Synchronized because handler threads add and remove entries while close() walks the set.
     */
    private val openResources = Collections.synchronizedSet(mutableSetOf<Closeable>())

    @Volatile private var closed = false
    @Volatile private var acceptLoop: Future<*>? = null

    fun start() {
        acceptLoop = executor.submit {
            // accept() throws once close() shuts the socket; closed is already true then, so the
            // loop ends without logging a warning.
            while (!closed) {
                val client =
                    try {
                        serverSocket.accept()
                    } catch (e: IOException) {
                        if (!closed) Log.w(TAG, "SOCKS accept failed", e)
                        return@submit
                    }
                executor.execute { handle(client) }
            }
        }
    }

    private fun handle(client: Socket) {
        openResources += client
        var channel: ChannelDirectTCPIP? = null
        // The lambda reads the var when it runs, so it disconnects whichever channel is assigned
        // later, or does nothing if none was opened yet.
        val channelCloser = Closeable { channel?.disconnect() }
        openResources += channelCloser
        try {
            // A client that stalls mid-handshake gets a SocketTimeoutException after 30 s, which
            // the IOException catch treats as a disconnect.
            client.soTimeout = HANDSHAKE_TIMEOUT_MS
            val input = DataInputStream(client.getInputStream().buffered())
            val output = client.getOutputStream()

            // SOCKS5 greeting: we support only the no-authentication method.
            if (input.readUnsignedByte() != SOCKS_VERSION) return
            val methodCount = input.readUnsignedByte()
            val methods = ByteArray(methodCount).also(input::readFully)
            // Method 0 is "no authentication"; a client offering only [0x02] is answered 05 FF and
            // dropped.
            if (0.toByte() !in methods) {
                output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0xff.toByte()))
                return
            }
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0))

            if (input.readUnsignedByte() != SOCKS_VERSION) return
            val command = input.readUnsignedByte()
            // Reserved byte, read and ignored.
            input.readUnsignedByte()
            val host =
                when (input.readUnsignedByte()) {
                    0x01 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
                    0x03 -> {
                        // Domain form is a length byte (0–255) followed by that many bytes, e.g.
                        // 0x0B then "example.com".
                        val bytes = ByteArray(input.readUnsignedByte()).also(input::readFully)
                        String(bytes, Charsets.US_ASCII)
                    }
                    0x04 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                    else -> {
                        reply(output, REPLY_ADDRESS_TYPE_NOT_SUPPORTED)
                        return
                    }
                }
            // Big-endian, so bytes 0x01 0xBB give 443. The whole request is consumed before the
            // command is rejected.
            val port = input.readUnsignedShort()
            if (command != COMMAND_CONNECT) {
                reply(output, REPLY_COMMAND_NOT_SUPPORTED)
                return
            }

            val directChannel = session.openChannel("direct-tcpip") as ChannelDirectTCPIP
            channel = directChannel
            directChannel.setHost(host)
            directChannel.setPort(port)
            directChannel.setOrgIPAddress(client.inetAddress.hostAddress)
            directChannel.setOrgPort(client.port)
            val remoteInput = directChannel.inputStream
            val remoteOutput = directChannel.outputStream
            try {
                directChannel.connect(CHANNEL_TIMEOUT_MS)
            } catch (_: Exception) {
                reply(output, REPLY_CONNECTION_REFUSED)
                return
            }
            reply(output, REPLY_SUCCEEDED)
            // Relayed connections may sit idle indefinitely, so the handshake timeout is lifted.
            client.soTimeout = 0
            val upstream =
                executor.submit {
                    pump(remoteInput, output)
                    // Half-closing tells the client the remote side has finished, while
                    // client-to-remote traffic can still flow.
                    runCatching { client.shutdownOutput() }
                }
            pump(input, remoteOutput)
            runCatching { remoteOutput.close() }
            // Waits for the other direction to end before finally closes the socket under it.
            runCatching { upstream.get() }
        } catch (_: IOException) {
            // The peer disconnected; closing below is the full cleanup.
        } catch (e: Exception) {
            Log.w(TAG, "SOCKS connection failed", e)
        } finally {
            runCatching { client.close() }
            runCatching { channelCloser.close() }
            openResources.remove(client)
            openResources.remove(channelCloser)
        }
    }

    private fun pump(
        input: InputStream,
        output: OutputStream,
    ) {
        try {
            // Each relay direction uses its own 32 KiB buffer; the flush after every chunk keeps
            // interactive traffic from being held back.
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) return
                output.write(buffer, 0, read)
                output.flush()
            }
        } catch (_: IOException) {
            // Expected when either side shuts down.
        }
    }

    private fun reply(
        output: OutputStream,
        status: Int,
    ) {
        // Ten bytes: version, status, reserved 0, address type 1 (IPv4), then an all-zero bound
        // address and port.
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), status.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
    }

    override fun close() {
        closed = true
        runCatching { serverSocket.close() }
        // A thread blocked in accept keeps the socket listening until it wakes; waiting for the
        // accept loop to end means nothing can connect once close returns.
        runCatching { acceptLoop?.get() }
        // Iterating a synchronizedSet requires holding its lock.
        synchronized(openResources) {
            openResources.forEach { runCatching { it.close() } }
            openResources.clear()
        }
        // Interrupts any pool threads still running.
        executor.shutdownNow()
    }

    private companion object {
        const val TAG = "Socks5Server"
        const val SOCKS_VERSION = 5
        const val COMMAND_CONNECT = 1
        const val REPLY_SUCCEEDED = 0
        const val REPLY_CONNECTION_REFUSED = 5
        const val REPLY_COMMAND_NOT_SUPPORTED = 7
        const val REPLY_ADDRESS_TYPE_NOT_SUPPORTED = 8
        const val HANDSHAKE_TIMEOUT_MS = 30_000
        const val CHANNEL_TIMEOUT_MS = 20_000
    }
}
