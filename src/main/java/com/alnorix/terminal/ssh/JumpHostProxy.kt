/*
 * Implements JSch's Proxy by opening a direct-tcpip channel on another session to the requested
 * host and port, and serving that channel's streams as the connection.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.Session
import java.net.Socket

/** Routes the inner connection through an already-connected [jump] session. */
internal class JumpHostProxy(private val jump: Session) : com.jcraft.jsch.Proxy {
    private var channel: ChannelDirectTCPIP? = null
    private var input: java.io.InputStream? = null
    private var output: java.io.OutputStream? = null

    override fun connect(
        socketFactory: com.jcraft.jsch.SocketFactory?,
        host: String,
        port: Int,
        timeout: Int,
    ) {
        // The streams are read from the channel before it connects; until connect runs, both
        // stream getters return null.
        channel = (jump.openChannel("direct-tcpip") as ChannelDirectTCPIP).also {
            it.setHost(host)
            it.setPort(port)
            input = it.inputStream
            output = it.outputStream
            it.connect(timeout)
        }
    }

    override fun getInputStream() = input
    override fun getOutputStream() = output
    /**
     * There is no socket, because traffic goes only through the channel streams.
     */
    override fun getSocket(): Socket? = null
    override fun close() { channel?.disconnect() }
}
