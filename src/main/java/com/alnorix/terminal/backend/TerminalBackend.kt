package com.alnorix.terminal.backend

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The process or connection behind a terminal view: started at a given size,
 * read and written through streams, resizable, and terminated on demand.
 */
interface TerminalBackend {
    /** Opens the backend; [status] receives progress text. */
    fun start(columns: Int, rows: Int, status: StatusSink)

    /**
     * Annotated so that Java callers must handle IOException from the stream getters.
     */
    @get:Throws(IOException::class)
    val inputStream: InputStream
    @get:Throws(IOException::class)
    val outputStream: OutputStream
    fun resize(columns: Int, rows: Int)
    fun waitFor(): Int

    fun terminate()
    fun close()

    /** Human-readable exit description. */
    fun describeExit(exitStatus: Int): String

    /**
     * Declared as a fun interface so that a lambda can serve as the sink.
     */
    fun interface StatusSink { fun onStatus(text: String) }
}
