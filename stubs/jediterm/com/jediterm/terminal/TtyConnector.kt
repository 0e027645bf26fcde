// Stand-in for JediTerm's TtyConnector in this project's stubs (written from the callers, not the real library).
// Kotlin rather than Java so that SessionConnector's `override val name` has a property to override.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize

/** The pipe between the terminal widget and a session: the widget reads output and writes keys through it. */
interface TtyConnector {
    val name: String

    /** Blocks until output is there; -1 at the end. */
    fun read(buf: CharArray, offset: Int, length: Int): Int

    fun write(bytes: ByteArray)

    fun write(string: String)

    fun isConnected(): Boolean

    fun resize(termSize: TermSize)

    fun waitFor(): Int

    fun ready(): Boolean

    fun close()
}
